/*
 * Paints one contact row at originY: a blue bar when highlighted, a 19-pixel status icon cut from
 * MainScreen.imageStrips by online state, then the name in white when highlighted or black
 * otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class ContactRow {

	boolean online = false;

	boolean highlighted = false;

	int originY = 0;

	String name;

	private ContactRow() {
	}

	ContactRow(String s) {
		name = s;
	}

	final void paint(Graphics g) {
		if (highlighted) {
			g.setColor(0x899BFF);
			g.fillRect(1, originY, UiConstants.itemWidth -  2, UiConstants.rowHeight);
		}
		g.setColor(0);
		if (online)
			MainScreen.drawImage(MainScreen.imageStrips, 171,
					0, 19, 19, 2,
					originY + 2, g);
		if (!online)
			MainScreen.drawImage(MainScreen.imageStrips, 152,
					0, 19, 19, 2,
					originY + 2, g);
		g.setColor(highlighted ? 0xffffff : 0x000000);
		g.drawString(name, 2 + 2 + UiConstants.textOffset, originY + 2 + 1,
				Graphics.LEFT | Graphics.TOP);
	}
}
