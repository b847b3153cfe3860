/*
 * Keeps bounds, selection and press state for a UI item and handles pointer input in coordinates
 * local to its own top-left corner. A press on an enabled item inside its bounds marks it active
 * and stores it in the static pressedComponent. A release always clears active, and calls onClick
 * only if it still lands inside. Each change to bounds or to active asks the parent panel to
 * repaint this item. Absolute positions are summed up the parent chain, with each parent's
 * scrollOffset subtracted from y.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item placed in an ItemPanel. x and y are relative to the parent, and width and
 * height bound the area that contains() tests.
 */
public abstract class Component {

    public int x;
    public int y;
    public int width;
    public int height;

    public boolean selected = false;

    public ItemPanel parent;

    public Font font = Config.plainFont;
    public int color = 16777215;
    public int style = 0;

    /**
     * Static, so one pressed item is tracked for all components at once.
     */
    public static Component pressedComponent = null;
    public boolean active = false;

    public boolean isEnabled() {
        return true;
    }

    public void setParent(ItemPanel newParent) {
        parent = newParent;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    public abstract void paint(Graphics g);

    public boolean onKeyPressed(int keyCode) {
        return false;
    }

    public boolean onKeyRepeated(int keyCode) {
        return false;
    }

    public void notifyParent() {
        if (parent != null) {
            parent.repaintItem(this);
        }

    }

    public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
        // onLayout runs before the repaint request, so a subclass can rebuild its content for the
        // new size before it is drawn.
        this.onLayout();
        this.notifyParent();
    }

    public final void setPosition(int newX, int newY, int newWidth) {
        x = newX;
        y = newY;
        width = newWidth;
        this.onLayout();
        this.notifyParent();
    }

    public int getHeight2() {
        return height;
    }

    public void onLayout() {
    }

    public int getAbsoluteX() {
        // Each ancestor's x is added in turn; a root component's position is already absolute.
        return parent == null ? x : parent.getAbsoluteX() + x;
    }

    public int getAbsoluteY() {
        // Each ancestor's scroll is subtracted, e.g. y 40 inside a parent at absolute y 10
        // scrolled by 25 gives 10 - 25 + 40 = 25.
        return parent == null ? y : parent.getAbsoluteY() - parent.scrollOffset + y;
    }

    public final boolean isShowing() {
        // True if this item or any ancestor is the current top screen, which is the overlay when
        // one is open, else the main screen.
        for (Component current = this; current != null; current = current.parent) {
            if (current == MainCanvas.getTopScreen()) {
                return true;
            }
        }

        return false;
    }

    public final Component getRoot() {
        Component current;
        // Walks parent links until one is null; an item with no parent is its own root.
        for (current = this; current.parent != null; current = current.parent) {
        }

        return current;
    }

    public int getValue() {
        return 0;
    }

    public boolean isAlive() {
        return false;
    }

    public boolean contains(int px, int py) {
        // Half-open range: with width 20, px 0 to 19 hit and 20 misses.
        return px >= 0 && px < width && py >= 0 && py < height;
    }

    public boolean onPointerPressed(int px, int py) {
        if (this.isEnabled() && this.contains(px, py)) {
            this.setActive(true);
            pressedComponent = this;
            return true;
        } else {
            return false;
        }
    }

    public void onPointerReleased(int px, int py) {
        // Active is cleared even when the release lands outside, so a press dragged off the item
        // shows no pressed state but fires no click.
        this.setActive(false);
        if (this.contains(px, py)) {
            this.onClick();
        }

    }

    public void onClick() {
    }

    public final void setActive(boolean newActive) {
        if (active != newActive) {
            active = newActive;
            this.notifyParent();
        }

    }
}
