/*
 * Shows a scrollable list of contacts with optional check boxes, a text filter and a checked-first
 * reordering. setItems stores the full array in items3 with two parallel flag arrays, selected4
 * for checked and included for filter matches. filter and sortSelectedFirst rebuild visibleItems,
 * with itemIndices mapping each visible row back to its items3 position, and then call
 * layoutVertical to give each visible item one fixed-height row. Key and pointer handlers move
 * selected2 (the current visible row) and scrollOffset, then call notifyParent. setItems must run
 * before painting or filtering, and layoutVertical must follow any change to visibleItems, because
 * paint, navigation and getHeight2 all read layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ContactListBox extends ItemPanel {

    /**
     * Full contact array as passed to setItems; selected4 and included are indexed in parallel
     * with it, while visibleItems, layout and itemIndices are indexed by visible row.
     */
    public ContactInfo[] items3;
    // 表示第i项是否被挑选

    public boolean[] selected4;
    /**
     * Set by filter for unchecked contacts that matched the key and cleared for those that did
     * not; checked contacts are skipped by filter, and sortSelectedFirst sets it for every
     * unchecked contact.
     */
    public boolean[] included;
    // 过滤之后当前的可见的项

    public ContactInfo[] visibleItems;
    // 各条目的显示位置

    public int[][] layout;
    /**
     * For each visible row, its position in items3, so paintItem can read that contact's checked
     * flag from selected4.
     */
    public int[] itemIndices;
    /**
     * Set only in multi-select mode; while null, no check box is drawn and getIconWidth returns 0,
     * so the text starts nearer the left edge.
     */
    private Image checkImage;
    /**
     * 0 makes the icon column as wide as checkImage; any other value supplies the width in bits 8
     * to 15, e.g. 0x0C00 gives 12.
     */
    public int iconStyle = 0;
    public int rowHeight = Config.lineHeight;
    /**
     * Computed once on the first paintItem call and reused afterwards, so a later change to width
     * or padding does not resize the text.
     */
    private int textWidth;
    /**
     * Must be set before setItems, which decides from it whether to load checkImage; in
     * single-select mode toggling is ignored and getSelectedItems returns the current row.
     */
    public boolean singleSelect = false;
    public int leftPadding = 2;
    public int rightPadding = 2;
    public int iconGap = 2;
    public int selectedBackground = 0xbdeafd;
    public int selectedTextColor = 0;
    /**
     * With the default white, rows are filled only when highlighted; any other colour makes
     * paintItem fill every row.
     */
    public int itemBackground = 0xffffff;
    public int textColor = 0;

    /**
     * Resets the view to all contacts in original order, none checked, all included; layout is not
     * rebuilt here, so layoutVertical, filter or sortSelectedFirst must follow before painting. An
     * empty array leaves selected2 unchanged.
     */
    public final void setItems(ContactInfo[] items) {
        items3 = items;
        visibleItems = items;
        if (items.length > 0) {
            selected2 = 0;
        }

        selected4 = new boolean[items3.length];
        for (int i = 0; i < selected4.length; i++) {
            selected4[i] = false;
        }

        itemIndices = new int[visibleItems.length];
        for (int i = 0; i < itemIndices.length; i++) {
            itemIndices[i] = i;
        }

        included = new boolean[items3.length];
        for (int i = 0; i < included.length; i++) {
            included[i] = true;
        }

        // Takes the sheet at index 1 of iconGroup, so ResourceManager.loadIconGroup must have run
        // before a multi-select list gets its items.
        if (!singleSelect) {
            checkImage = ResourceManager.iconGroup[1].image;
        }

    }

    /**
     * Stacks one [x, y, width, height] rectangle per visible row from y = 0, e.g. with rowHeight
     * 20 row 2 starts at y 40, then returns scroll and current row to the top.
     */
    public final void layoutVertical() {
        int y = 0;
        layout = new int[visibleItems.length][];
        for (int i = 0; i < visibleItems.length; i++) {
            layout[i] = new int[4];
            layout[i][0] = 0;
            layout[i][1] = y;
            layout[i][2] = width;
            layout[i][3] = rowHeight;
            y += rowHeight;
        }
        setScrollOffset(0);
        selected2 = 0;
    }

    public final int getIconWidth() {
        if (checkImage != null) {
            if (iconStyle == 0) {
                return checkImage.getWidth();
            }

            // Non-zero iconStyle: the second byte is taken as the icon width.
            return (iconStyle >> 8) & 0xFF;
        }

        return 0;
    }

    /**
     * The caller's clip is saved first and restored at the end, so narrowing it to the panel does
     * not clip anything painted after this list.
     */
    public final void paint(Graphics g) {

        int x = getAbsoluteX();
        int y = getAbsoluteY();

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        this.paintBackground(g);
        g.clipRect(x, y, width, height);

        // Read after clipRect, these bounds are the overlap of the caller's clip and the panel,
        // which decides the rows worth drawing.
        int listClipY = g.getClipY();
        int listClipH = g.getClipHeight();

        if (layout != null && layout.length > 0) {
            for (int i = 0; i < layout.length; i++) {
                int itemY = getAbsoluteY() - scrollOffset + layout[i][1];

                // Skips rows entirely above or below the visible band; e.g. panel at y 0,
                // scrollOffset 40, rowHeight 20, clip 0 to 100: row 0 lies at -40 and ends at -20,
                // so it is skipped.
                if (itemY + layout[i][3] < listClipY || itemY > listClipY + listClipH) {
                    continue;
                }

                this.paintItem(i, g);
            }
        } else {
            int px = x + leftPadding;
            int py = y + leftPadding;
            // The empty-list message uses its own width and leaves textWidth unset.
            int messageWidth = width - leftPadding - rightPadding;

            String text = StringUtil.truncate("没有符合条件的联系人", "", messageWidth, font);

            int originalColor = g.getColor();
            g.setColor(textColor);

            MainCanvas.drawString(g, text, px, py, Graphics.TOP | Graphics.LEFT);

            g.setColor(originalColor);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    // 绘制第i个条目
    private void paintItem(int i, Graphics g) {

        // Layout holds content coordinates; adding the panel origin and subtracting scrollOffset
        // gives screen coordinates.
        int itemX = this.getAbsoluteX() + layout[i][0];
        int itemY = this.getAbsoluteY() + layout[i][1] - scrollOffset;

        int textX = itemX + leftPadding + this.getIconWidth() + iconGap;

        // The highlight is drawn for the current row while the panel is focused; when
        // itemBackground is non-white every row is filled, and the current row then gets
        // selectedBackground even without focus.
        if ((selected && i == selected2) || itemBackground != 0xFFFFFF) {
            g.setColor(i == selected2 ? selectedBackground : itemBackground);
            g.fillRect(itemX, itemY, width, rowHeight);
        }

        if (checkImage != null) {

            int iconRgnX = 0;
            int iconRgnY = 0;
            int iconRgnW = 0;
            int iconRgnH = 0;
            int rgn = 0;

            // 图标区域按字节打包: x, y, 宽, 高
            if (itemIndices[i] != -1 && selected4[itemIndices[i]]) {
                // The two packed values differ only in the y byte, so a checked row shows a region
                // of checkImage lower in the image than an unchecked row.
                rgn = 0x000A0A0A;
            } else {
                rgn = 0x00000A0A;
            }

            int iconTransform = Sprite.TRANS_NONE;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Unpacks the four bytes from high to low; e.g. 0x000A0A0A yields x 0, y 10, width 10,
            // height 10.
            iconRgnX = (rgn >> 24) & 0xFF;
            iconRgnY = (rgn >> 16) & 0xFF;
            iconRgnW = (rgn >> 8) & 0xFF;
            iconRgnH = rgn & 0xFF;


            // Clips to a window the size of the region, centred vertically in the row, then draws
            // the whole image shifted by the region's x and y so that only that region appears
            // inside the window.
            g.clipRect(itemX + leftPadding, itemY + (rowHeight - iconRgnH) / 2, iconRgnW, iconRgnH);

            int ix = itemX + leftPadding - iconRgnX;
            int iy = itemY + (rowHeight - iconRgnH) / 2 - iconRgnY;

            g.drawImage(checkImage, ix, iy, Graphics.LEFT | Graphics.TOP);

            g.setClip(clipX, clipY, clipW, clipH);
        }

        g.setFont(font);
        g.setColor(selected && i == selected2 ? selectedTextColor : textColor);

        // Lazily fixes the text width as the row width minus both paddings, the icon column and
        // the gap.
        if (textWidth == 0) {
            textWidth = width - leftPadding - rightPadding - this.getIconWidth() - iconGap;
        }

        // Truncates names wider than textWidth, then centres the text vertically, e.g. rowHeight
        // 20 and font height 14 put it 3 pixels below the row top.
        String text = StringUtil.truncate(visibleItems[i].getDisplayName(), "", textWidth, font);

        MainCanvas.drawString(g, text, textX,
                itemY + (rowHeight - font.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Returns whether the key was consumed: UP only when moveUp actually moved, '3' and '9' page
     * up and down, and DOWN and FIRE are always consumed except as noted below.
     */
    public final boolean onKeyPressed(int keyCode) {
        if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
            return this.moveUp();
        } else if (keyCode == '3') {
            return this.pageUp();
        } else if (keyCode == '9') {
            this.pageDown();
            return true;
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
            this.moveDown();
            return true;
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) {
            // Soft keys that report the FIRE game action are returned unhandled, so they reach the
            // caller instead of toggling the row.
            if (keyCode == Config.keySoftLeft || keyCode == Config.keySoftRight) {
                return false;
            }
            this.toggleSelected();
            return true;
        }

        return false;
    }

    // 切换当前项的选中状态
    private void toggleSelected() {
        // Ignored in single-select mode and when there are no rows; otherwise the current row's
        // contact is found in items3 by reference and its checked and included flags are flipped
        // together.
        if (this.singleSelect
                || (layout == null || layout.length <= 0)) {
            return;
        }

        ContactInfo item = visibleItems[selected2];

        for (int i = 0; i < items3.length; i++) {
            if (item != items3[i]) {
                continue;
            }

            included[i] = !included[i];
            selected4[i] = !selected4[i];


            if (selected4[i]) {
            }

            // Stops at the first matching reference, so a contact object placed twice in items3
            // only has its first entry flipped.
            break;
        }

        this.notifyParent();
    }

    /**
     * Multi-select returns the checked contacts in items3 order. Single-select returns only the
     * current row (none when the filter left no rows), and returns null while the panel is not
     * focused.
     */
    public final Vector getSelectedItems() {
        Vector ret = null;

        if (!singleSelect || selected) {
            ret = new Vector();

            // The items3 null check keeps this loop empty before setItems has run.
            if (!singleSelect) {
                for (int i = 0; items3 != null && i < items3.length; i++) {
                    if (selected4[i]) {
                        ret.addElement(items3[i]);
                    }
                }
            } else if (selected2 < visibleItems.length) {
                ret.addElement(visibleItems[selected2]);
            }
        }

        return ret;
    }

    /**
     * Only held UP and DOWN repeat, so holding a key scrolls row by row; paging and toggling never
     * repeat.
     */
    public final boolean onKeyRepeated(int keyCode) {
        if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
            return this.moveUp();
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
            this.moveDown();
            return true;
        }

        return false;
    }

    public final void select() {
        selected = true;
    }

    public final boolean isEnabled() {
        // The panel accepts focus only while some row is visible, so a filter that matches nothing
        // makes it unfocusable.
        if (visibleItems != null && visibleItems.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Neither range-checks the index nor scrolls to it; passing the current index returns without
     * notifying.
     */
    public final void setSelectedIndex(int index, boolean notify) {
        if (index == selected2) {
            return;
        }

        selected2 = index;

        if (notify) {
            this.notifyParent();
        }
    }

    /**
     * Keeps one row of context above the current one. At the top row it scrolls up if the content
     * is scrolled, and otherwise returns false so focus can move elsewhere. An index beyond the
     * layout jumps to the last row.
     */
    private boolean moveUp() {

        if (visibleItems == null || visibleItems.length == 0) {
            return false;
        }

        int i;

        if ((i = this.selected2 - 1) < 0) {
            if (scrollOffset <= 0) {
                return false;
            }

            this.setScrollOffset(scrollOffset - rowHeight);
            this.notifyParent();
        } else if (i >= layout.length) {
            if (layout.length <= 0) {
                return false;
            }

            if ((i = layout.length - 1) < 0) {
                i = 0;
            }

            this.setScrollOffset(layout[i][1]);
            this.selected2 = i;

            this.notifyParent();
        } else {

            // Example with rowHeight 20 and scrollOffset 40: moving to row 3 (y 60) only moves the
            // selection, since 40 is visible; moving to row 2 (y 40) scrolls to 20 so row 1 shows
            // above it.
            if (layout[i][1] - rowHeight >= scrollOffset) {
                this.selected2 = i;
                this.notifyParent();
            } else if (layout[i][1] >= scrollOffset && i >= 1) {
                this.setScrollOffset(layout[i][1] - rowHeight);
                this.selected2 = i;
                this.notifyParent();
            } else {
                this.setScrollOffset(layout[i][1]);
                this.selected2 = i;
                this.notifyParent();
            }
        }

        return true;
    }

    /**
     * Mirrors moveUp with one row of context below. Past the last row it scrolls by
     * Config.lineHeight until the content bottom reaches the panel bottom, then pins the last row.
     */
    private void moveDown() {

        if (visibleItems == null || visibleItems.length == 0) {
            return;
        }

        int i = this.selected2 + 1;
        int sh = this.getHeight2();

        if (i >= visibleItems.length) {
            if (scrollOffset < sh - height) {
                this.setScrollOffset(scrollOffset + Config.lineHeight);
            } else {
                if (layout.length > 0) {
                    this.selected2 = layout.length - 1;
                    this.setScrollOffset(layout[selected2][1]);
                } else {
                    this.setScrollOffset(0);
                }
            }

            this.notifyParent();
            return;
        }


        // Example with height 100, rowHeight 20 and scrollOffset 0: row 3 (y 60) fits with a row
        // below it (60 + 40 <= 100), so only the selection moves; row 4 (y 80) scrolls to 80 + 40
        // - 100 = 20 so row 5 shows beneath it.
        if (layout[i][1] + 2 * rowHeight <= scrollOffset + height) {
            this.selected2 = i;
            this.notifyParent();
            return;
        }

        if (layout[i][1] + rowHeight <= scrollOffset + height
                && i < layout.length - 1) {
            this.setScrollOffset(layout[i][1] + 2 * rowHeight - height);
            this.selected2 = i;
            this.notifyParent();
            return;
        }


        // Otherwise the new row's bottom edge is aligned with the panel's bottom.
        this.setScrollOffset(layout[i][1] + rowHeight - height);
        this.selected2 = i;

        this.notifyParent();
        return;
    }

    /**
     * Walks up from the current row while a row lies within one panel height above scrollOffset;
     * the topmost such row becomes both the current row and the top of the view. E.g. scrollOffset
     * 200, height 100, rowHeight 20, current row 10: rows down to y 100 qualify, so row 5 is
     * selected and scrolled to 100.
     */
    private boolean pageUp() {

        if (visibleItems == null || visibleItems.length == 0) {
            return false;
        }

        int sl = scrollOffset;

        int se = 0;

        int j = 0;

        for (int i = selected2; i >= 0; i--) {
            if (sl - layout[i][1] > height) {
                break;
            }

            se = layout[i][1];
            j = i;
        }


        this.setScrollOffset(se);
        this.selected2 = j;
        this.notifyParent();
        return true;
    }

    /**
     * Finds the first row from the current one whose bottom lies below the panel and scrolls it to
     * the top; if that passes the maximum scroll (content height minus panel height), the last row
     * is selected instead. Nothing changes when no row extends past the bottom.
     */
    private void pageDown() {

        if (visibleItems == null || visibleItems.length == 0) {
            return;
        }

        int sl = scrollOffset;

        int se = 0;

        int j = 0;

        for (int i = selected2; i < layout.length; i++) {
            if (layout[i] == null) {
                continue;
            }

            if (layout[i][1] + rowHeight - sl > height) {
                se = layout[i][1];
                j = i;

                setScrollOffset(se);

                int sh = getHeight2();

                if (se > (sh > height ? sh - height : 0)) {
                    for (int p = layout.length - 1; p >= 0; p--) {
                        if (layout[p] != null) {
                            selected2 = p;
                            break;
                        }
                    }
                } else {
                    selected2 = j;
                }

                this.notifyParent();

                return;
            }
        }
    }

    /**
     * Total content height, e.g. 5 rows of 20 give 80 + 20 = 100; 0 before any layout.
     */
    public final int getHeight2() {
        if (layout == null || layout.length == 0) {
            return 0;
        }

        return layout[layout.length - 1][1] + rowHeight;
    }

    /**
     * Matches the key case-insensitively as a substring of the name, nickname, number from the
     * uri, mobile, title, province, city or company; the name and nickname are also tried with
     * spaces removed. Checked contacts are kept regardless of the key and listed first. key must
     * not be null, and an empty key matches every contact that has a display name.
     */
    public final void filter(String key) {
        key = key.toUpperCase();
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        ContactInfo contact = null;
        for (int i = 0; selected4 != null && i < selected4.length; i++) {
            if (selected4[i]) {
                vector1.addElement(items3[i]);
                vector2.addElement(new Integer(i));
            }
        }

        for (int i = 0; included != null && i < included.length; i++) {
            if (selected4[i]) {
                continue;
            }

            contact = items3[i];

            if ((contact.getDisplayName() != null
                    && (contact.getDisplayName().toUpperCase().indexOf(key) >= 0
                    || stripSpaces(contact.getDisplayName().toUpperCase()).indexOf(key) >= 0))
                    || (contact.nickname != null
                    && (contact.nickname.toUpperCase().indexOf(key) >= 0
                    || stripSpaces(contact.nickname.toUpperCase()).indexOf(key) >= 0))
                    || (StringUtil.uriToNumber(contact.uri).toUpperCase().indexOf(key) >= 0)
                    || (contact.mobile != null
                    && (contact.mobile.toUpperCase().indexOf(key) >= 0))
                    || (contact.title != null
                    && (contact.title.toUpperCase().indexOf(key) >= 0))
                    || (contact.province != null
                    && (contact.province.toUpperCase().indexOf(key) >= 0))
                    || (contact.city != null
                    && (contact.city.toUpperCase().indexOf(key) >= 0))
                    || (contact.company != null
                    && (contact.company.toUpperCase().indexOf(key) >= 0))) {
                included[i] = true;
                vector1.addElement(items3[i]);
                vector2.addElement(new Integer(i));
            } else {
                included[i] = false;
            }
        }

        // The collected order becomes the new visible order; layoutVertical then resets scroll and
        // selection to the top.
        visibleItems = new ContactInfo[vector1.size()];
        itemIndices = new int[vector2.size()];

        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = (ContactInfo) vector1.elementAt(i);
            itemIndices[i] = ((Integer) vector2.elementAt(i)).intValue();
        }

        this.layoutVertical();
        this.notifyParent();
    }

    public static final String stripSpaces(String str) {
        char ret[] = new char[str.toCharArray().length];
        char cs[] = str.toCharArray();
        int index = 0;
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] != ' ') {
                ret[index] = cs[i];
                index++;
            }
        }

        return new String(ret).trim();
    }

// 已选择的置顶处理
    public final void sortSelectedFirst() {
        // Lists checked contacts first in items3 order, then every other contact, undoing any
        // filter. The second pass takes contacts whose included flag is set; toggleSelected clears
        // that flag when checking, which keeps checked contacts from being listed twice.
        visibleItems = new ContactInfo[items3.length];
        int index = 0;
        itemIndices = new int[visibleItems.length];

        for (int i = 0; selected4 != null && i < selected4.length; i++) {
            if (selected4[i]) {
                visibleItems[index] = items3[i];
                itemIndices[index] = i;
                index++;
            } else {
                included[i] = true;
            }
        }

        for (int i = 0; included != null && i < included.length; i++) {
            if (included[i]) {
                visibleItems[index] = items3[i];
                itemIndices[index] = i;
                index++;
            }
        }

        this.layoutVertical();
        this.notifyParent();
    }

    /**
     * py is relative to the panel; taps below the last row or the panel are ignored but still
     * reported as consumed. Setting selected2 to -1 on an unfocused panel makes the first tap only
     * pick a row, while a tap on the current row toggles it. E.g. py 35, scrollOffset 20,
     * rowHeight 20 gives row 2.
     */
    public final boolean onPointerPressed(int px, int py) {

        if (py >= 0 && py < Math.min(this.getHeight2(), height)) {
            if (!selected) {
                selected2 = -1;
                this.select();
            }
            int i = (py + scrollOffset) / rowHeight;

            if (i == selected2) {
                this.toggleSelected();
            } else {
                selected2 = i;
            }
            this.notifyParent();
        }

        return true;
    }
}
