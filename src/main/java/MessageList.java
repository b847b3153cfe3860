/*
 * Scrollable list of ListItem rows painted from a y offset. The cursor is three ints: selected
 * indexes items, top is the first index drawn, and row is the highlighted slot on screen, ideally
 * selected minus top. The move and page methods update them without full bounds checks, and paint
 * clamps top and the last row into range before drawing, so paint must run after navigation for
 * the window to settle. Every structural change except append and addAll resets the cursor to the
 * start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MessageList {
    int selected = 0;
    int row = 0;
    int top = 0;
    Vector items = new Vector(1,1);
    private int y;
    boolean visible = true;
    boolean highlight = true;

    public final int getY() {
        return y;
    }
    
    public final void setY(int y) {
        this.y = y;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (items.size() == 0) {
            selected = 0;
            top = 0;
            row = 0;
            return;
        }
        if (top < 0) {
            top = 0;
        }
        int last;
        // Clamp the window to the list end: with 4 visible rows, 10 items and top 8, last becomes
        // 9 and top becomes 6.
        if ((last = top + Ui.visibleRows - 1) > (items.size()-1)) {
            last = items.size() - 1;
            top = last - (Ui.visibleRows - 1);
            if (top < 0) {
                top = 0;
            }
        }
        int y = this.y + 1 + row * (Ui.rowHeight + 1);
        if (highlight) {
            g.setColor(0x899BFF);
            g.fillRect(1,y,126,Ui.highlightHeight);
        }
        int startY = this.y + 1;
        int i;
        ListItem selectedItem = null;
        selectedItem = getSelected();
        // The selected item's flag is raised only for this paint pass and cleared after the loop;
        // items is non-empty here, so getSelected does not return null.
        if (highlight) {
            selectedItem.selected = true;
        }
        for (i=top; i<=last; i++) {
            ListItem item = (ListItem)items.elementAt(i);
            item.paint(1,startY+1,g);
            startY += Ui.rowHeight + 1;
        }
        selectedItem.selected = false;
    }

    public final void addAll(Vector v) {
        items.ensureCapacity(v.size() + items.size());
        for (int i=0; i<v.size(); i++) {
            items.addElement(v.elementAt(i));
        }
    }
    
    public final void addFirst(ListItem o) {
        items.insertElementAt(o,0);
        selected = 0;
        row = 0;
        top = 0;
    }
    
    public final void append(ListItem o) {
        items.addElement(o);
    }

    public final void moveUp() {
        if (selected > 0) {
            selected--;
        }
        if (row > 0) {
            row--;
        } else if (row == 0) {
            // At the first slot, scrolling up moves top instead; top can drop below 0 here, and
            // paint resets it to 0.
            top--;
        }
    }

    public final void moveDown() {
        if (selected < items.size()-1) {
            selected++;
        }
        if (row < Ui.visibleRows - 1) {
            row++;
        } else if (row == Ui.visibleRows - 1) {
            top++;
        }
        // With fewer items than slots, row is pulled back to the last item so the highlight stays
        // on it.
        if (items.size() < Ui.visibleRows) {
            if (selected == items.size() - 1) {
                row = selected;
            }
        }
    }

    public final void pageDown() {
        if (items.size() < Ui.visibleRows) {
            return;
        }
        selected+=Ui.visibleRows;
        top+=Ui.visibleRows;
        // Past the end, snap to the last page: with 10 items and 4 rows, top 4 becomes 8 and is
        // cut to 6, with selected 9 and row 3.
        if (top > items.size() - Ui.visibleRows) {
            top = items.size() - Ui.visibleRows;
            selected = items.size() - 1;
            row = Ui.visibleRows - 1;
        }
    }

    public final void pageUp() {
        if (items.size() < Ui.visibleRows) {
            return;
        }
        selected-=Ui.visibleRows;
        top-=Ui.visibleRows;
        if (top < 0) {
            reset();
        }
    }

    public final void reset() {
        top = 0;
        selected = 0;
        row = 0;
    }

    public final void selectLast() {
        selected = items.size() - 1;
        if (items.size() < Ui.visibleRows) {
            row = selected;
            top = 0;
        } else {
            row = Ui.visibleRows - 1;
            top = items.size() - Ui.visibleRows;
        }
    }

    public final ListItem getSelected() {
        if (items.size() == 0) {
            return null;
        }
        return (ListItem)items.elementAt(selected);
    }

    public final ListItem removeLast() {
        Object lastItem = items.lastElement();
        items.removeElementAt(items.size()-1);
        selected = 0;
        row = 0;
        top = 0;
        return (ListItem)lastItem;
    }

    public final boolean remove(ListItem item) {
        selected = 0;
        row = 0;
        top = 0;
        return items.removeElement(item);
    }

    public final void moveTo(ListItem o,int to) {
        int pos;
        if ((pos = items.indexOf(o)) == -1) {
            return;
        }
        if (pos == to) {
            return;
        }
        Object objectAtPos = items.elementAt(pos);
        items.removeElementAt(pos);
        items.insertElementAt(objectAtPos,to);
        selected = 0;
        row = 0;
        top = 0;
    }

    public final int size() {
        return items.size();
    }

    public final boolean isAtEnd() {
        // An empty list counts as both at end and at start.
        if (selected == size()-1 || size() == 0) {
            return true;
        }
        return false;
    }

    public final boolean isAtStart() {
        if (selected == 0 || size() == 0) {
            return true;
        }
        return false;
    }
}
