package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Root of a widget hierarchy. Defines position, bounds management, focus handling, 
 * and input dispatching. Subclasses must implement paint().
 */
public abstract class Widget {
    public int left, top;           // position relative to parent
    public int width, height;       // bounds
    public boolean active = false;  // internal flag for widget-specific activation
    public Container parent;

    public Font font = UiConstants.smallFont; 
    public int color = 0xffffff;
    public int alignment = 0;
    /**
     * Shared by all widgets; at most one focus exists at a time.
     */
    public static Widget currentFocus = null;
    public boolean needsRepaint = false;

    public boolean isFocusable() {
        return true;
    }

    /** Assigns the logical parent container. */
    public void setParent(Container newParent) {
        parent = newParent;
    }

    /**
     * Marks this widget as active.
     */
    public void activate() {
        active = true;
    }

    /**
     * Marks this widget as inactive.
     */
    public void deactivate() {
        active = false;
    }

    /** Renders the widget to the provided graphics context. */
    public abstract void paint(Graphics g);

    /**
     * Processes key press events. Returns true if the event is consumed.
     */
    public boolean keyPressed(int key) {
        return false;
    }

    /** Processes key release events. Returns true if the event is consumed. */
    public boolean keyReleased(int key) {
        return false;
    }

    /**
     * Notifies the parent container that this widget requires a repaint.
     * Default implementation triggers repaint if parent exists.
     */
    public void requestLayout() {
        // A widget without a parent does nothing here, so changes made before attaching are not
        // repainted.
        if (parent != null) {
            parent.repaintChild(this);
        }
    }

    /**
     * Updates position and size, then triggers layout and repaint.
     */
    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        // onLayout runs before requestLayout, so the repaint sees the updated internal layout.
        onLayout();
        requestLayout();
    }

    /**
     * Updates position and width only, then triggers layout and repaint.
     */
    public final void setPositionAndWidth(int x, int y, int w) {
        // Height is left unchanged; only position and width are replaced.
        left = x;
        top = y;
        width = w;
        onLayout();
        requestLayout();
    }

    /** Returns the current height of the widget. */
    public int getHeight2() {
        return height;
    }

    /**
     * Invoked when bounds change. Subclasses should override to adjust child/internal layout.
     */
    public void onLayout() {
    }

    /**
     * Explicitly sets the active state and optionally triggers repaint.
     */
    public final void setActive(boolean isActive, boolean requestRepaint) {
        active = isActive;
        if (requestRepaint) {
            requestLayout();
        }
    }

    /** Returns the absolute X coordinate within the screen coordinate space. */
    public int getAbsoluteX() {
        if (parent == null) return left;
        return parent.getAbsoluteX() + left;
    }

    /** Returns the absolute Y coordinate within the screen coordinate space. */
    public int getAbsoluteY() {
        if (parent == null) {
            return top;
        }
        // Unlike X, Y subtracts each parent's scrollOffset, so a scrolled child reports where it
        // is drawn on screen.
        return parent.getAbsoluteY() - parent.scrollOffset + top;
    }

    /**
     * Walks up the parent chain to determine if this widget is currently attached to the root screen.
     */
    public final boolean isAttachedToRoot() {
        for (Widget current = this; current != null; current = current.parent) {
            // A widget that is itself the active screen counts as attached; a detached subtree
            // returns false.
            if (current == GameCanvas.getActiveScreen()) return true;
        }
        return false;
    }

    /** Traverses up the parent chain to find the topmost container. */
    public final Widget getRoot() {
        Widget current = this;
        // A widget with no parent is its own root.
        while (current.parent != null) {
            current = current.parent;
        }
        return current;
    }

    public int getContentWidth() {
        return 0;
    }

    /** Returns whether this widget is interactive; false by default. */
    public boolean isInteractive() {
        return false;
    }
}
