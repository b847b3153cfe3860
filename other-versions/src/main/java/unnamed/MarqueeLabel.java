/*
 * Single-line ticker item that scrolls a queue of strings right to left and shows a clock when the
 * queue is empty. Text is added with a repeat count. isInteractive acts as the timer tick: it
 * advances scrollOffset, moves to the next string once the current one has fully passed, and drops
 * strings whose repeat count runs out. paint draws the current string at an offset taken from
 * scrollOffset. items and repeatCounts are parallel, one char per item, and must stay the same
 * length.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 跑马灯
 *
 */
public final class MarqueeLabel extends Item {

    public Vector items;
    public int index;
    public int scrollOffset;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    public boolean bordered;
    public int borderColor;
    public int textColor;
    public int scrollDelay; // 滚动间隔
    public int scrollStep;  // 滚动步长
    public long lastTick;
    
    /**
     * A stored 0 means the item repeats forever, because the tick only removes an item when the
     * count minus one equals 0.
     */
    private StringBuffer repeatCounts; // 每条的剩余滚动次数
    public boolean looping;

    public MarqueeLabel() {
        items = new Vector(3);
        index = 0;
        scrollOffset = 0;
        padLeft = 2;
        padRight = 2;
        padTop = 2;
        padBottom = 2;
        bordered = false;
        borderColor = 0x006699;
        textColor = 0x45839D;
        scrollDelay = 100;
        scrollStep = 3;
        lastTick = System.currentTimeMillis();
        repeatCounts = new StringBuffer(128);
        looping = true;
        color = 0xCCCCCC;
        // bordered was just set to false, so this always runs and a new label has zero padding.
        // Setting bordered later does not bring back the 2-pixel values.
        if (!bordered) {
            padLeft = 0;
            padRight = 0;
            padTop = 0;
            padBottom = 0;
        }
    }

    public final void setParent(Tab tab) {
        super.setParent(tab);
    }

    public final boolean isFocusable() {
        return false;
    }

    // row height: font height plus top and bottom padding
    public final int getHeight2() {
        return font.getHeight() + padTop + padBottom;
    }

    public final void paint(Graphics g) {
        int absX = getAbsoluteX();
        int absY = getAbsoluteY();
        // A white background colour skips the fill.
        if (color != 16777215) {
            g.setColor(color);
            g.fillRect(absX, absY, width, height);
        }

        if (bordered) {
            g.setColor(borderColor);
            g.drawRect(absX, absY, width - 1, height - 1);
        }

        // The clip is saved here so it can be restored at the end, because both branches narrow or
        // replace it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (index < items.size()) {
            g.clipRect(absX + padLeft, absY + padTop, width - padLeft - padRight, height - padTop - padBottom);
            g.setFont(font);
            g.setColor(textColor);
            String text;
            font.stringWidth(text = (String) items.elementAt(index));
            // The text starts at the right inner edge and moves left by scrollOffset, so an offset
            // of 30 draws it 30 pixels left of that edge.
            Navigator.drawText(g, text, absX + width - padRight - scrollOffset, absY + padTop, 20);
        } else {
            Graphics g1 = g;
            // With no items, the first five characters of AppConfig's formatted time are drawn
            // bold and white, 22 pixels in from the right padding. The clip is widened to the full
            // screen width at this row.
            String text1 = AppConfig.getInstance().formatTimestamp(null, null, ":").substring(0, 5);
            int x = absX + width - padRight - 22;
            int y = absY + padTop;
            g1.setFont(KeyCodes.boldFont);
            g1.setColor(16777215);
            g1.setClip(0, y, Navigator.width, height);
            Navigator.drawText(g1, text1, x, y, 24);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void addItem(String item, int repeat) {
        items.addElement(item);
        // Negative repeats are clamped to 0, meaning endless. The cast to char keeps only the low
        // 16 bits of larger values.
        repeatCounts.append((char) Math.max(0, repeat));
    }

    /**
     * Keeps index on the same item when an earlier one is removed. Removing the current item
     * leaves index on its successor, or on 0 when it was the last.
     */
    public final void removeItem(int idx) {
        // An index at or past the end is ignored. A negative one throws from deleteCharAt before
        // items is touched.
        if (idx < items.size()) {
            repeatCounts.deleteCharAt(idx);
            items.removeElementAt(idx);
            if (index > idx) {
                index--;
            }
            if (index >= items.size()) {
                index = 0;
            }
        }
    }

    public final String getItem(int idx) {
        if (idx >= 0 && idx < items.size()) {
            return (String) items.elementAt(idx);
        } else {
            return null;
        }
    }

    public final int getCount() {
        return items.size();
    }

    /**
     * Runs one scroll step at most once every scrollDelay milliseconds. It always asks for a
     * repaint and returns looping, so the caller keeps ticking while that flag is true.
     */
    public final boolean isInteractive() {
        long now;
        if (index < items.size() && (now = System.currentTimeMillis()) - lastTick >= scrollDelay) {
            lastTick = now;
            String item;
            int width;
            // The item is finished once the offset exceeds the text width plus the inner width.
            // For 60-pixel text in a 100-pixel box with step 3, that takes 54 steps (offset 162 >
            // 160).
            if (scrollOffset > (width = font.stringWidth(item = (String) items.elementAt(index))) + this.width - padLeft - padRight) {
                scrollOffset = 0;
                int repeat;
                // Count 2 becomes 1 and is stored, then becomes 0 on the next pass and the item is
                // removed. Count 0 gives -1, which is never stored or removed. removeItem already
                // leaves index on the next item, so index is only incremented in the other case.
                if ((repeat = repeatCounts.charAt(index) - 1) == 0) {
                    removeItem(index);
                } else {
                    if (repeat > 0) {
                        repeatCounts.setCharAt(index, (char) repeat);
                    }
                    index++;
                }
                if (index >= items.size()) {
                    index = 0;
                }
            } else {
                scrollOffset += scrollStep;
            }
        }
        Navigator.instance.repaint();
        return looping;
    }
}
