package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Popup menu widget with bounded height, auto-sizing, and scroll-enabled state.
 */
public final class PopupMenu
        extends RoundedPanel implements ScrollListener {

    /** Reference to parent soft-key menu. */
    public SoftKeyMenu listener;

    /** Link to the parent MenuNode. */
    public MenuNode parentNode = null;

    /**
     * Number of selectable items in the menu.
     */
    private int itemCount = 0;

    /**
     * visibleHeight rounds the space left after 22 pixels of bars and border down to whole lines.
     * Example: screen height 320 and lineHeight 20 give maxHeight 192, then 8 lines, so 182.
     */
    private final int maxHeight = GameCanvas.height * 3 / 5;
    private final int visibleHeight = ((maxHeight - 16 - 6) / UiConstants.lineHeight)
            * UiConstants.lineHeight + 16 + 6;

    /**
     * Constructs a PopupMenu from a SoftKeyMenu which contains label and
     * action arrays.
     *
     * @param menuContainer The SoftKeyMenu providing item definitions.
     */
    public PopupMenu(SoftKeyMenu menuContainer) {
        listener = menuContainer;
        color = 4555677;
        // The width is at least half the screen, widened to the widest label plus 6.
        int menuW = GameCanvas.width >> 1;
        for (int i = 0; i < listener.labels.length; i++) {
            int tw = UiConstants.smallFont.stringWidth(listener.labels[i]) + 6;
            menuW = tw > menuW ? tw : menuW;
        }
        width = menuW;
        setBounds(0, 0, menuW, height);
        attachTo(new Container());
        parent2.setBounds(1, 11, width - 2, height - 2);
        parent2.color--;
        // The last label gets no item, and actions needs at least labels.length - 1 entries.
        itemCount = listener.labels.length - 1;
        for (int i = 0; i < itemCount; i++) {
            TextLabel item = new TextLabel(null, listener.labels[i],
                    listener.actions[i]);
            item.width = parent2.width;
            parent2.addChild(item, false);
            item.listener = this;
            item.alignment2 = 1;
        }

        parent2.layoutStacked();
        parent2.setSelectedIndex(0, false);
        selectNext();
        // The bottom edge is aligned to the top of the soft-key bar, using the height set by
        // selectNext.
        top = GameCanvas.height - UiConstants.barHeight - height;
    }

    /**
     * Constructs a centered PopupMenu from explicit label/action arrays.
     *
     * @param menuContainer The SoftKeyMenu receiving the chosen actions.
     * @param labels Labels to show.
     * @param actions Corresponding action numbers.
     */
    public PopupMenu(SoftKeyMenu menuContainer,
                     String[] labels, int[] actions) {
        listener = menuContainer;
        color = 4555677;

        // Two thirds of the screen width, for example 240 gives 160.
        int menuW = GameCanvas.width << 1;
        menuW = menuW / 3;
        setBounds(1, 1, menuW, 10);

        attachTo(new Container());
        parent2.setBounds(1, 11, width - 2, height - 2 - 10);
        parent2.color--;

        itemCount = labels.length;
        // actions must have at least as many entries as labels.
        for (int i = 0; i < itemCount; i++) {
            TextLabel item = new TextLabel(null, labels[i],
                    actions[i]);
            item.width = parent2.width;

            parent2.addChild(item, false);
            item.listener = this;
        }

        parent2.layoutStacked();
        parent2.setSelectedIndex(0, false);

        selectNext();

        // The menu is centred only after selectNext has fixed its height.
        left = (GameCanvas.width - width) / 2;
        top = (GameCanvas.height - height) / 2;
    }

    /**
     * Constructs a drop-down PopupMenu listing the options of a MenuNode,
     * placed below the node.
     *
     * @param targetNode The MenuNode to attach the popup menu to.
     */
    public PopupMenu(MenuNode targetNode) {
        this.color = 0;

        // The node's root must be a SoftKeyMenu, or this cast throws.
        this.listener = (SoftKeyMenu) targetNode.getRoot();
        parentNode = targetNode;
        // The popup starts one pixel above the node's bottom edge, so the two overlap.
        setBounds(targetNode.getAbsoluteX(), targetNode.getAbsoluteY()
                + targetNode.height - 1, targetNode.width, 50);

        attachTo(new Container());
        parent2.setBounds(1, 11, width - 2, height - 2);
        parent2.color--;
        itemCount = targetNode.options.length;

        for (int i = 0; i < itemCount; i++) {
            // option items carry action ids offset by 1000
            TextLabel item = new TextLabel(null,
                    targetNode.options[i], 1000 + i);
            item.width = parent2.width;
            item.alignment2 = 1;
            parent2.addChild(item, false);
            item.listener = this;
        }
        parent2.layoutStacked();
        // An out-of-range selectedIndex falls back to the first option.
        parent2.setSelectedIndex(targetNode.selectedIndex
                >= 0 && targetNode.selectedIndex < targetNode.options.length
                ? targetNode.selectedIndex : 0, false);
        int contentHeight = getHeight2();
        height = contentHeight < listener.getTopY() - 20 ? contentHeight
                : listener.getTopY() - 20;
        parent2.height = height - 2;
        selectNext();
        // The popup is moved up so its bottom does not pass the top of the soft-key menu.
        if (top + height > listener.getTopY()) {
            top = listener.getTopY() - height;
        }
    }

    /**
     * Sizes the popup menu from the number of items, capped at maxHeight
     * by using visibleHeight.
     */
    private void selectNext() {
        // 22 covers two 10-pixel bars and a 2-pixel border. Example: 5 items at lineHeight 20 give
        // 122 when under maxHeight.
        int menuH = itemCount * UiConstants.lineHeight;

        menuH += 22;
        if (menuH < maxHeight) {
            height = menuH;
            parent2.height = height - 2 - 10 - 10;
        } else {
            height = visibleHeight;
            parent2.height = height - 2 - 10 - 10;
        }

    }

    /**
     * Repaints popup-menu areas.
     *
     * Also draws scroll arrows in the bars above and below the items.
     *
     * @param g Graphics context for rendering.
     */
    public final void paint(Graphics g) {
        int oldX = getAbsoluteX();
        int oldY = getAbsoluteY();
        int oldclipX = g.getClipX();
        int oldclipY = g.getClipY();
        int oldclipW = g.getClipWidth();
        int oldclipH = g.getClipHeight();
        paintBackground(g);
        // clipRect intersects with the caller's clip, and the original clip is restored at the
        // end.
        g.clipRect(oldX, oldY, width, height);
        PopupMenu pm = this;

        int newY = g.getClipY();
        int newH = g.getClipHeight();

        for (int y = 0; y < pm.childCount; y++) {
            Widget item = pm.children[y];
            int itemAbsY = item.getAbsoluteY();
            int itemH = item.height;
            // Items lying wholly under the top bar, or starting within the last 20 pixels of the
            // clip, are skipped. Partly visible items are still painted.
            if (itemAbsY + itemH < newY + 10 || itemAbsY
                    > newY + newH - 20) {
                continue;
            }
            item.paint(g);
        }
        // The bars are drawn after the items so they cover items scrolled beneath them.
        g.setColor(0x1E7AC7);
        g.fillRect(pm.left, pm.top, pm.width, 10);
        g.setColor(0x1E7AC7);
        g.fillRect(pm.left,
                pm.top + pm.height - 10, pm.width, 10);

        // scroll arrows
        g.setColor(0x71CDF2);
        g.fillTriangle(pm.left + pm.width / 2, pm.top + 1,
                pm.left + pm.width / 2 - 3, pm.top + 5,
                pm.left + pm.width / 2 + 3, pm.top + 5);

        g.setColor(0x71CDF2);
        g.fillTriangle(pm.left + pm.width / 2 - 3,
                pm.top + pm.height - 5,
                pm.left + pm.width / 2 + 3,
                pm.top + pm.height - 5,
                pm.left + pm.width / 2,
                pm.top + pm.height - 1);

        g.setClip(oldclipX, oldclipY, oldclipW, oldclipH);
    }

    public final int getHeight2() {
        // Plus 2 for the border around the inner container.
        return parent2.getHeight2() + 2;
    }

    /** Delegates repaint notifications to SoftKeyMenu. */
    public final void requestParentRepaint(Container container) {
        listener.requestParentRepaint(container);
    }

    /**
     * Dispatches the chosen item's action to the soft-key menu, or to the
     * menu node as an option index.
     *
     * @param oldIndex Unused.
     * @param newIndex Action id of the chosen item.
     */
    public final void onPositionChanged(int oldIndex, int newIndex) {
        // The overlay is cleared before dispatch, so the action can open a new popup.
        GameCanvas.clearOverlay();

        if (parentNode == null) {
            listener.notifyAction(newIndex);
        } else {
            // This removes the 1000 offset to recover the option index.
            parentNode.selectOption(newIndex - 1000);
        }
    }

    /**
     * Dispatches the action of the currently selected item, if any.
     */
    public final void selectPrevious() {
        // Nothing happens when no item is selected.
        if (parent2.getSelectedChild() != null) {
            GameCanvas.clearOverlay();
            int act = ((TextLabel) parent2.getSelectedChild()).actionId;
            if (parentNode == null) {
                listener.notifyAction(act);
            } else {
                parentNode.selectOption(act - 1000);
            }
        }
    }

    /**
     * Sets the layout of the popup menu.
     */
    public final void onLayout() {
        // setBounds in the constructors calls onLayout before attachTo creates parent2, so parent2
        // can still be null here.
        if (parent2 != null) {
            parent2.setBounds(1, 1, width - 2, height - 2);
        }
    }

    /**
     * Soft keys go to the soft-key menu; other keys are handled by the panel.
     *
     * @param keyCode the keyCode of the pressed key
     */
    public final boolean keyPressed(int keyCode) {
        if (keyCode == UiConstants.leftSoftKey
                || keyCode == UiConstants.rightSoftKey) {
            return listener.keyPressed(keyCode);
        }

        return super.keyPressed(keyCode);
    }

    /**
     * Soft keys go to the soft-key menu; for other keys the menu's focus is
     * reset before the panel handles them.
     *
     * @param keyCode the keyCode of the released key
     */
    public final boolean keyReleased(int keyCode) {
        if (keyCode == UiConstants.leftSoftKey
                || keyCode == UiConstants.rightSoftKey) {
            return listener.keyReleased(keyCode);
        } else {
            // Any non-soft key first resets the soft-key menu's focus to 0.
            listener.setFocus(0);
        }

        return super.keyReleased(keyCode);
    }
}
