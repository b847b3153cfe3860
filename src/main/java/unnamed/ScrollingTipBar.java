/*
 * Marquee bar that scrolls queued text messages from right to left, one at a time. Each message
 * sits in items with a matching character in labelBuffer, and addMessage and removeMessage keep
 * the two in step. Each isAlive call advances the scroll when scrollDelay has passed, moves on or
 * drops a message once it has fully crossed the bar, and requests a repaint. paint draws the
 * selected message at scrollOffset or, when none is queued, may draw the time.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollingTipBar extends Component {
	public Vector items = new Vector(3);
	public int selectedIndex = 0;
	public int scrollOffset = 0;
	public int paddingLeft = 2;
	public int paddingRight = 2;
	public int paddingTop = 2;
	public int paddingBottom = 2;
	public boolean bordered = false;
	public int borderColor = 0x6699;
	public int textColor = 0x45839d;
	public int scrollDelay = 100;
	public int scrollStep = 3;
	public long lastScrollTime = System.currentTimeMillis();
	// one char per message: how many more times it scrolls by (0 = forever)
	private StringBuffer labelBuffer = new StringBuffer(128);
	public boolean scrolling = true;
	
	/**
	 * Since bordered is still false here, padding always starts at zero; setting bordered later
	 * does not restore it.
	 */
	public ScrollingTipBar() {
		color = 0xcccccc;
		if (!bordered) {
			paddingLeft = 0;
			paddingRight = 0;
			paddingTop = 0;
			paddingBottom = 0;
		}
	}
	
	public final void setParent(ItemPanel parent) {
		super.setParent(parent);
	}
	
	public final boolean isEnabled() {
		return false;
	}
	
	public final int getHeight2() {
		return font.getHeight() + paddingTop + paddingBottom;
	}
	
	public final void paint(Graphics g) {
		int _x = getAbsoluteX();
		int _y = getAbsoluteY();
		if (color != 0xffffff) {
			g.setColor(color);
			g.fillRect(_x, _y, width, height);
		}
		
		if (bordered) {
			g.setColor(borderColor);
			g.drawRect(_x, _y, width - 1, height - 1);
		}
		// Saved so the clip can be restored at the end after clipRect narrows it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		if (selectedIndex < items.size()) {
			g.clipRect(_x + paddingLeft, _y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
			g.setFont(font);
			g.setColor(textColor);
			String text = (String) items.elementAt(selectedIndex);
			font.stringWidth(text);
			// The left edge starts at the inner right edge and moves left by scrollOffset; with
			// width 100 and offset 30, text starts at _x + 70.
			MainCanvas.drawString(g, text, _x + width - paddingRight - scrollOffset, _y + paddingTop, Graphics.TOP | Graphics.LEFT);
		} else if (ScreenController.state != 4 && PrinofenMIDlet.vibrateOn) {
			g.setFont(Config.boldFont);
			g.setColor(0x0);
			// The clock may use the full screen width, not just the padded inner area.
			g.setClip(0, _y + paddingTop, MainCanvas.screenWidth, height);
			// current time, first five characters only
			MainCanvas.drawString(g, ChatSession.getInstance().formatTimestamp(null, null, ":").substring(0, 5), (_x + width - paddingRight - 0), _y + paddingTop, Graphics.RIGHT | Graphics.TOP);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public final void addMessage(String s, int priority) {
		items.addElement(s);
		// Negative priorities become 0, so the message repeats forever.
		int c = Math.max(0, priority);
		labelBuffer.append((char) c);
	}
	
	/**
	 * An index below the selected one shifts selectedIndex down so the same message stays
	 * selected.
	 */
	public final void removeMessage(int index) {
		if (index < items.size()) {
			labelBuffer.deleteCharAt(index);
			items.removeElementAt(index);
			if (selectedIndex > index) {
				selectedIndex--;
			}
			if (selectedIndex >= items.size()) {
				selectedIndex = 0;
			}
		}
	}
	
	public final String getMessage(int index) {
		if (index >= 0 && index < items.size()) {
			return (String) items.elementAt(index);
		} else {
			return null;
		}
	}
	
	public final int getMessageCount() {
		return items.size();
	}
	
	public final boolean isAlive() {
		// No messages or too little time: nothing moves, but a repaint is still requested.
		if (selectedIndex >= items.size()) {
		} else {
			long curTime = System.currentTimeMillis();
			if (curTime - lastScrollTime < scrollDelay) {

			} else {
				lastScrollTime = curTime;
				String s = (String) items.elementAt(selectedIndex);
				
				int scrollTextWidth;
				scrollTextWidth = font.stringWidth(s);
				
				// Fully scrolled off: with text width 60, width 100 and no padding, reset happens
				// once the offset passes 160.
				if (scrollOffset > scrollTextWidth + width - paddingLeft - paddingRight) {
					scrollOffset = 0;
					// A priority of 2 gives repeats 1, stored back for one more pass; next time
					// repeats is 0 and the message is removed.
					int repeats = labelBuffer.charAt(selectedIndex) - 1;
					if (repeats == 0) {
						// removeMessage leaves selectedIndex on the following message, so no
						// increment is needed.
						removeMessage(selectedIndex);
					} else {
						if (repeats > 0) {
							labelBuffer.setCharAt(selectedIndex, (char) repeats);
						}
						selectedIndex++;
					}
					if (selectedIndex >= items.size()) {
						selectedIndex = 0;
					}
				} else {
					scrollOffset += scrollStep;
				}
			}
		}
		MainCanvas.instance.repaint();
		return scrolling;
	}

}
