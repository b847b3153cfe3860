/*
 * Paints one checkbox-style menu row at its y offset: an optional highlight bar, then an icon
 * chosen by checked, then the text, which is white on the bar and black otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {

    String text;

    boolean checked=false;

    boolean highlighted=false;

    int y = 0;

    private MenuItem() {
    }

    MenuItem(String text) {
        this.text=text;
    }

    final void paint(Graphics g) {
        if (highlighted) {
            g.setColor(0x899BFF);
            g.fillRect(1,y,126,Ui.highlightHeight);
        }
        g.setColor(0x000000);
        if (checked) {
            GameCanvas.drawRegion(GameCanvas.iconSheet,9 * Ui.iconSize,0,Ui.iconSize,Ui.iconSize,2,y + 2,g);
        }
        if (!checked) {
            GameCanvas.drawRegion(GameCanvas.iconSheet,8 * Ui.iconSize,0,Ui.iconSize,Ui.iconSize,2,y + 2,g);
        }
        if (highlighted) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x000000);
        }
        // The text starts rowHeight + 4 pixels in, past the 14-pixel icon drawn at x 2.
        g.drawString(text,4 + Ui.rowHeight,y + 2 + 0,Graphics.LEFT|Graphics.TOP);
    }
}
