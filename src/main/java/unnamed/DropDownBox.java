/*
 * Draws a single-line selection box that shows one entry of a string array and opens a ScrollMenu
 * overlay listing all entries. The overlay opens on a click, or on fire, left or right while no
 * overlay is showing. The selected index is kept here and read on every paint, so an out-of-range
 * index simply leaves the box without text. setSelectedIndex reports the change to the
 * PointerListener with code 3, while updateIndex stores it silently; both then ask the parent to
 * refresh.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DropDownBox
        extends Component {
    public int focusColor = 0xBDEAFD;
    public ScrollMenu popup;
    public boolean enabled = true;
    public PointerListener listener;
    public int selectedIndex;
    public String[] items;
    public int disabledColor = 0x808080;

    public DropDownBox(String[] items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public final void setSelectedIndex(int aIndex) {
        if (selectedIndex != aIndex) {
            // The listener is called before the field changes, so during the callback
            // selectedIndex still holds the old value while aIndex carries the new one.
            notifyChanged(aIndex);
            selectedIndex = aIndex;
            notifyParent();
        }
    }

    /**
     * Used when a change must not be reported: the listener is skipped, but the parent is still
     * told to refresh.
     */
    public final void updateIndex(int aIndex) {
        if (selectedIndex != aIndex) {
            selectedIndex = aIndex;
            notifyParent();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int getHeight2() {
        return font.getHeight() + 4;
    }

    public final void paint(Graphics g) {
        int curX = getAbsoluteX();
        int curY = getAbsoluteY();
        if (color != 0xFFFFFF) {
            g.setColor(color);
            g.fillRect(curX, curY, width, height);
        }
        if (selected) {
            g.setColor(focusColor);
            g.fillRect(curX + 1, curY + 1, width - 2, height - 2);
        }
        // A disabled box draws its border and arrow in disabledColor. An enabled, active box gets
        // an orange border, but the arrow is then drawn in the normal line color.
        int lineColor = this.enabled ? style : disabledColor;
        g.setColor(lineColor);
        if (this.enabled && active) {
            g.setColor(0xFF6633);
        }

        g.drawRect(curX, curY, width - 1, height - 1);
        g.setColor(lineColor);
        // drop-down arrow
        int arrowX = curX + width - 10 - 1;
        int arrowY = curY + height / 2 - 1 - 1;
        g.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
        g.drawLine(arrowX + 1, arrowY + 1, arrowX + 5, arrowY + 1);
        g.drawLine(arrowX + 2, arrowY + 2, arrowX + 4, arrowY + 2);
        g.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 3);


        try {
            if (selectedIndex < 0 || selectedIndex >= items.length) {
                return;
            }
            int textX = curX + 1 * 2 + 1;
            int textY = curY + height / 2 - font.getHeight() / 2;
            // This leaves out both borders, the 10-pixel arrow area and a 3-pixel gap; for
            // example, a box 100 pixels wide gets 83 pixels for text.
            int contentWidth = width - 2 * 2 - 10 - 3;
            String currentText = items[selectedIndex];
            currentText = fitText(currentText, font, contentWidth);
            MainCanvas.drawString(g, currentText, textX, textY, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }
        
    }

    public final boolean onKeyPressed(int keyCode) {
        if (super.onKeyPressed(keyCode)) {
            return true;
        }
        // Fire opens the list unless the key is a soft key that maps to fire; left and right also
        // open it.
        if ((((MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) && (keyCode != Config.keySoftLeft) && (keyCode != Config.keySoftRight)) || (MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) || (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT)) && MainCanvas.getOverlay() == null) {
            openOptions();
            return true;
        }
        return false;
    }
    


    public final String fitText(String text, Font font, int width) {
         if(text==null){
             return "";
         }
         if (font.stringWidth(text) > width) {
            if (width <= font.stringWidth("...") + font.charWidth(text.charAt(0))) {
                return text;
            }
             
            width -= font.stringWidth("...");
            int i = 0;            
            // Each pass spends one character's width, and the character that takes the budget to
            // zero or below is dropped by i-1. For example, width 30, an ellipsis of 9 and 6-pixel
            // characters go 21, 15, 9, 3, -3, ending at i=4, which keeps three characters plus
            // "..." for 27 pixels.
            while(width>0){
                width -= font.charWidth(text.charAt(i++));
            }
            if(i>1)
                return text.substring(0, i-1)+"...";
         } 
         return text;
     }

    public final boolean onKeyRepeated(int keyCode) {
        if (super.onKeyRepeated(keyCode)) {
            return true;
        }
        // Held keys that would open the list are consumed without acting, so auto-repeat neither
        // reopens it nor passes the key on.
        if (((MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) && (keyCode != Config.keySoftLeft) && (keyCode != Config.keySoftRight)) || (MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) || (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT)) {
            return true;
        }
        return false;
    }
 
    public final void openOptions() {
        if (items.length == 0) {
            return;
        }
        popup = new ScrollMenu(this);
        popup.parent2.scrollToItem(selectedIndex);
        MainCanvas.setOverlay(popup);
    }

    public final void notifyChanged(int aIndex) {
        if (listener != null) {
            listener.onPointer(3, aIndex);
        }
    }

    public final void onClick() {
        openOptions();
    }

};
