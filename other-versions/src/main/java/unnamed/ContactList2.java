/*
 * Shows a scrolling list of contacts, one fixed-height row each, with focus movement, a selection
 * toggle and text filtering. setContacts stores the contact array with per-contact selected and
 * checked flags. filter and selectNext rebuild visible and rowIndex from those flags, and
 * layoutStacked turns visible into row rectangles. Painting, key handling and paging all read
 * rows, scrollOffset and selectedIndex, so layoutStacked must run after visible changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactList2 extends Container {
	public Contact2[] visible;
	/**
	 * Maps each visible row to its index in contacts, where selected and checked are kept.
	 */
	public int[] rowIndex;
	public boolean[] selected;
	/**
	 * Set by filter for unselected contacts that match; selectNext lists the checked ones after
	 * the selected ones.
	 */
	public boolean[] checked;
	public Contact2[] contacts;
	private Image icon;
	/**
	 * One {x, y, width, height} entry per visible row, with y measured before scrolling.
	 */
	public int[][] rows;
	/**
	 * 0 uses the icon's own width; otherwise bits 8 to 15 give the width.
	 */
	public int iconMode = 0;
	public int rowHeight = UiConstants.lineHeight;
	private int textWidth;
	public boolean multiSelect = false;
	public int padding = 2;
	public int bottomGap = 2;
	public int gap = 2;
    public int focusColor = 0xBDEAFD;
    public int selectedTextColor = 0;
    public int bgColor = 0xffffff;
    public int textColor = 0;
	
	/**
	 * Resets per-contact state for a new array: nothing selected, every contact checked, and
	 * rowIndex the identity map. rows is not rebuilt here, and selectedIndex changes only for a
	 * non-empty array.
	 */
	public final void setContacts(Contact2[] contacts){
		this.contacts = contacts;
		
		visible = contacts;
		if (contacts.length > 0)
			selectedIndex = 0;
		
		selected = new boolean[this.contacts.length];
		for (int i = 0; i < selected.length; i++) 
			selected[i] = false;
		
		rowIndex = new int[visible.length];
		for (int i = 0; i < rowIndex.length; i++)
			rowIndex[i] = i;
		
		checked = new boolean[this.contacts.length];
		for (int i = 0; i < checked.length; i++) 
			checked[i] = true;

		if (!multiSelect)
			icon = MediaManager.iconImages[1].image;
	}
	
	/**
	 * Row i gets y = i * rowHeight, so with rowHeight 20 row 3 starts at 60; scroll and focus
	 * return to the first row.
	 */
	public final void layoutStacked(){
		rows = new int[visible.length][];
		int offset = 0;
		
		for (int idx = 0; idx < visible.length; idx++) {
			rows[idx] = new int[4];
			rows[idx][0] = 0;
			rows[idx][1] = offset;
			rows[idx][2] = width;
			rows[idx][3] = rowHeight;
			offset += rowHeight;
		}
		setScrollOffset(0);
		selectedIndex = 0;
	}
	
	/**
	 * With iconMode 0x1400, (0x1400 >> 8) & 0xff reserves 20 pixels whatever the image width.
	 */
	private int getIconWidth(){
		if (icon != null)
			return iconMode == 0 ? icon.getWidth() : ((iconMode >> 8) & 0xff);
		else
			return 0;
	}
	
	public final void paint(final Graphics window){
		final int orgX = getAbsoluteX(), top = getAbsoluteY();
		final int clipX = window.getClipX();
		final int clipY = window.getClipY();
		final int innerClipW = window.getClipWidth();
		final int innerClipH = window.getClipHeight();
		
		paintBackground(window);

		window.clipRect(orgX, top, width, height);

		final int clipTop = window.getClipY();
		final int clipH = window.getClipHeight();
		
		if (rows != null && rows.length > 0) {
			for (int i = 0; i < rows.length; i++) {
				int y = getAbsoluteY() - scrollOffset + rows[i][1];
				// Only rows overlapping the clip are drawn: with clipTop 100 and clipH 50, a
				// 20-high row at y 90 passes because 110 >= 100 and 90 <= 150.
				if ((y + rows[i][3] >= clipTop)
				&& (y <= clipTop + clipH)) {
					paintRow(i, window);
				}
			}
		}
		else{ //没有符合条件的联系人
			int x = orgX + padding;
			int y = top + padding;
	    	int messageWidth = width - padding - bottomGap;
	    	String message = StringUtil.ellipsize("没有符合条件的联系人", font, messageWidth);
	    	int c = window.getColor();
			window.setColor(textColor);
			GameCanvas.drawText(window, message, x, y, Graphics.TOP | Graphics.LEFT);
			window.setColor(c);
		}
		window.setClip(clipX, clipY, innerClipW, innerClipH);
	}
	
	private void paintRow(final int idx, final Graphics window){
		int x = getAbsoluteX() + rows[idx][0];
		int y = getAbsoluteY() + rows[idx][1] - scrollOffset;
		int textX = x + padding + getIconWidth() + gap;
		
	    // A row is filled when it is focused in an active list, or every row is filled when
	    // bgColor is not white; in that case the focused row gets focusColor even when inactive.
	    if ((active && idx == selectedIndex) || bgColor != 0xffffff) {
	        window.setColor(idx == selectedIndex ? focusColor : bgColor);
	        window.fillRect(x, y, width, rowHeight);
	    }
		
		if (icon != null) {
			int iconX = 0;
	        
			//选择块图：从高字节起依次为图内偏移x、偏移y、宽、高
	        final int imgInfo = rowIndex[idx] != -1 && selected[rowIndex[idx]] ? 0x000A0A0A : 0x00000A0A;
	        final int clipX = window.getClipX();
	        final int clipY = window.getClipY();
	        final int clipW = window.getClipWidth();
	        final int clipH = window.getClipHeight();
	        // Selected rows use a non-zero y offset, so the same-size clip shows a different part
	        // of the icon.
	        final int rx1 = imgInfo >> 24 & 0xFF;
	        final int ry1 = imgInfo >> 16 & 0xFF;
	        final int rw = imgInfo >> 8 & 0xFF;
	        final int rh = imgInfo & 0xFF;
	        
	        window.clipRect(x + padding, y + (rowHeight - rh)/2 , rw, rh);
	        iconX = x + padding - rx1;

			int iconY = y + (rowHeight - rh)/2 - ry1;
	        window.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
	        window.setClip(clipX, clipY, clipW, clipH);
		
		}
		
	    //选择块文字
	    window.setFont(font);
	    window.setColor( ( active && idx == selectedIndex) ? selectedTextColor : textColor);
	    
	    // textWidth is computed once and kept. The empty-list message uses its own width and
	    // leaves it unset.
	    if( textWidth == 0)
	    	textWidth = width - padding - bottomGap - getIconWidth() - gap;
	    String message = StringUtil.ellipsize(visible[idx].getDisplayName(), font, textWidth);
	    GameCanvas.drawText( window, message, textX, y + ( rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Returns true when the key was used; UP passes on moveUp's result so focus can leave from the
	 * first row. FIRE toggles only when the key is not a soft key.
	 */
	public final boolean keyPressed(int keyCode) {
		if (GameCanvas.instance.getGameAction(keyCode) == Canvas.UP)
			return moveUp();
		else if (keyCode == '3') {
			return pageUp();
		}
		else if (keyCode == '9') {
			pageDown();
			return true;
		}
		else if (GameCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
			moveDown();
			return true;
		}
		else if (GameCanvas.instance.getGameAction(keyCode) == Canvas.FIRE
				&& keyCode != UiConstants.leftSoftKey
				&& keyCode != UiConstants.rightSoftKey) {
			toggleSelect();
			return true;
		}
		return false;
	}
	
	/**
	 * Acts only in single-select mode. The focused row's contact is found by reference in contacts
	 * and both its flags flip, so from setContacts' start (unselected, checked) they stay
	 * opposite.
	 */
	private void toggleSelect(){
		if (!multiSelect){
			if (rows != null && rows.length > 0){
				Contact2 temp = visible[selectedIndex];
				for (int i = 0; i < contacts.length; i++) {
					if (temp == contacts[i]){
						checked[i] = !checked[i];
						selected[i] = !selected[i];
						if (selected[i]){
							new StringBuffer().append("选中联系人：").append(temp.getDisplayName()).toString();
						}
						else{
							new StringBuffer().append("取消联系人：").append(temp.getDisplayName()).toString();
						}
						break;
					}
				}
				requestLayout();
			}
		}
	}
	
	/**
	 * Returns null in multiSelect mode when inactive. Otherwise it returns the selected contacts
	 * in contacts order, or in multiSelect mode just the focused row (none when no row is left).
	 */
	public final Vector selectPrevious() {
		Vector list = null;
		if (!multiSelect || active) {
			list = new Vector();
			if (!multiSelect) {
				for (int i = 0; contacts != null && i < contacts.length; i++)
					if (selected[i])
						list.addElement(contacts[i]);
			}
			else if (selectedIndex < visible.length) {
				list.addElement(visible[selectedIndex]);
			}
			new StringBuffer().append("选中联系人个数：").append(list.size()).toString();
		}
		return list;
	}
	
	public final boolean keyReleased(final int keyCode){
		if (GameCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
			return moveUp();
		}
		else if (GameCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
			moveDown();
			return true;
		}
		return false;
	}
	
	public final void activate(){
		active = true;
	}
	
	public final boolean isFocusable(){
		if (visible != null && visible.length > 0)
			return true;
		return false;
	}
	
	public final void setSelectedIndex(int index, boolean flag){
		if (index == selectedIndex) //不改变
			return;
		
		selectedIndex = index;
		if (flag)
			requestLayout();
	}
	
	/**
	 * Returns false only from the first row with scrollOffset already 0, letting the caller move
	 * focus away; from the first row otherwise it scrolls up one row.
	 */
	private boolean moveUp(){
		if (visible != null && visible.length != 0){
			int i = selectedIndex - 1;
            if ( i < 0) {
                if (scrollOffset > 0) {
                    //已在首行，只向上滚动一行
                	setScrollOffset(scrollOffset - rowHeight);
                } else {
                    return false;
                }
            }
            else {
                if (i >= rows.length) {
                    if (rows.length > 0) {
                        i = rows.length - 1;
                        if (i < 0) {
                            i = 0;
                        }
                    	setScrollOffset(rows[i][1]);
                    } else {
                        return false;
                    }
                } else if (rows[i][1] - rowHeight < scrollOffset) {
                    if (rows[i][1] < scrollOffset || i < 1) {
                       setScrollOffset(rows[i][1]);
                    } else {
                    	setScrollOffset(rows[i][1] - rowHeight);
                    }
                }
                selectedIndex = i;
            }
            requestLayout();
            return true;
		}
		return false;
	}
	
	/**
	 * Past the last row it scrolls by UiConstants.lineHeight while content remains below the view,
	 * then focuses the last row and scrolls to its top.
	 */
	private void moveDown(){
		if (visible != null && visible.length != 0){
			int i = selectedIndex + 1;
            int v = getHeight2();
            if (i >= visible.length) {
            	if(scrollOffset < v - height){
            		setScrollOffset(scrollOffset + UiConstants.lineHeight);
            	} else {
            	    if ( rows.length > 0) {
                    	selectedIndex = rows.length -1;
                        setScrollOffset(rows[ selectedIndex][1]);
            	    } else {
            	        setScrollOffset(0);
            	    }
                }
            }
            else{
                // Keeps one row below the focus in view: with height 100, rowHeight 20 and
                // scrollOffset 0, moving to row 4 at 80 gives 120 > 100, so it scrolls to 80 + 40
                // - 100 = 20.
                if (rows[i][1] + 2 * rowHeight > scrollOffset + height) {
                    if (rows[i][1] + rowHeight <= scrollOffset + height &&
                    		i < rows.length - 1) {
                    	setScrollOffset(rows[i][1] + 2 * rowHeight - height);
                    } else {
                        setScrollOffset(rows[i][1] + rowHeight - height);
                    }
                }
                selectedIndex = i;
            }
            requestLayout();
		}
	}
	
	/**
	 * Walks up from the focus while a row starts at most one view height above scrollOffset, then
	 * focuses the topmost such row and scrolls to it. Example: scrollOffset 200, height 100,
	 * rowHeight 20, focus 12: rows down to row 5 at 100 qualify, so both focus and scroll go to
	 * row 5.
	 */
	private boolean pageUp(){
        if (visible != null && visible.length != 0) {
			int j = 0;
			int g = this.scrollOffset;
			int t = 0;
			for (int i = selectedIndex; i >= 0 && g - rows[i][1] <= height; i--) {
				t = i;
				j = rows[i][1];
			}
			setScrollOffset(j);
			selectedIndex = t;
			requestLayout();
			return true;
		}
		return false;
	}
	
	/**
	 * Focuses the first row from the focus whose bottom passes the view and scrolls it to the top,
	 * or focuses the last row if that top exceeds the deepest useful scroll; if all rows fit,
	 * nothing changes. Example: height 100, rowHeight 20, 10 rows, scrollOffset 0: row 5 ends at
	 * 120, so it scrolls to 100.
	 */
	private void pageDown(){
        if (visible != null && visible.length != 0) {
			int i = scrollOffset;
			int t = 0;
			
			for (int j = selectedIndex; j < rows.length; j++) {
				if (rows[j] == null)
					continue;
				
				if (rows[j][1] + rowHeight - i > height) {
					t = j;
					setScrollOffset(rows[j][1]);
					if (rows[j][1] > (getHeight2() > height ? getHeight2() - height : 0)) {
						for (j = rows.length - 1; j >= 0; j--)
							if (rows[j] != null) {
								t = j;
								break;
							}
					}
					selectedIndex = t;
					requestLayout();
					return;
				}
			}
			
		}
	}
	
	public final int getHeight2(){
		if (rows == null || rows.length == 0)
			return 0;
		
		return rows[rows.length - 1][1] + rowHeight;
	}
	
	/**
	 * Selected contacts come first, then unselected ones whose name, nickname, sipUri or other
	 * text fields contain key, ignoring case; name and nickname also match with spaces removed. An
	 * empty key matches every unselected contact, as indexOf of an empty string returns 0.
	 */
	public final void filter(String key) {
		key = key.toUpperCase();
		
		Vector tempVisble = new Vector();
		Vector tempIndex = new Vector();

		for (int i = 0; selected != null && i < selected.length; i++)
			if (selected[i]){
				tempVisble.addElement(contacts[i]);
				tempIndex.addElement(new Integer(i));
			}
		
		for (int i = 0; checked != null && i < checked.length; i++)
			if (!selected[i]) {
				Contact2 contact = contacts[i];
				if (
					(
						(
							contact.getDisplayName() != null
							&& (contact.getDisplayName().toUpperCase().indexOf(key) >= 0
								|| stripSpaces(contact.getDisplayName().toUpperCase()).indexOf(key) >= 0
							)
						)
						|| (
							contact.nickname != null
							&& (contact.nickname.toUpperCase().indexOf(key) >= 0
								|| stripSpaces(contact.nickname.toUpperCase()).indexOf(key) >= 0
							)
						)
						|| StringUtil.normalize(contact.sipUri).toUpperCase().indexOf(key) >= 0
						|| (contact.shortName != null && contact.shortName.toUpperCase().indexOf(key) >= 0)
						|| (contact.displayName != null && contact.displayName.toUpperCase().indexOf(key) >= 0)
						|| (contact.alias != null && contact.alias.toUpperCase().indexOf(key) >= 0)
						|| (contact.location != null && contact.location.toUpperCase().indexOf(key) >= 0)
						|| (contact.company != null && contact.company.toUpperCase().indexOf(key) >= 0)
					)
				) {
					checked[i] = true;
					tempVisble.addElement(contacts[i]);
					tempIndex.addElement(new Integer(i));
				} else {
					checked[i] = false;
				}
			}
	
		visible = new Contact2[tempVisble.size()];
		rowIndex = new int[tempIndex.size()];
		for(int i = 0; i < visible.length; i++){
			visible[i] = (Contact2)tempVisble.elementAt(i);
			rowIndex[i] = ((Integer)tempIndex.elementAt(i)).intValue();
		}

		layoutStacked();
		requestLayout();
	}
	
	/**
	 * Unused trailing slots stay zero chars, which trim removes, so "A B" gives "AB".
	 */
	private static String stripSpaces(final String text) {
		final char[] chars = text.toCharArray();
		final char[] stripped = new char[chars.length];
		int idx = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != ' ') {
				stripped[idx++] = chars[i];
			}
		}
		return new String(stripped).trim();
	}

	/**
	 * All unselected contacts are marked checked first, so visible becomes the selected contacts
	 * followed by the rest, in contacts order; unfilled slots stay null.
	 */
	public final void selectNext() {
		visible = new Contact2[contacts.length];
		rowIndex = new int[visible.length];
		int temp = 0;
		for (int i = 0; selected != null && i < selected.length; i++)
			if (selected[i]){
				visible[temp] = contacts[i];
				rowIndex[temp] = i;
				temp++;
			}
			else
				checked[i] = true;
		
		for (int i = 0; checked != null && i < checked.length; i++)
			if (checked[i]) {
				visible[temp] = contacts[i];
				rowIndex[temp] = i;
				temp++;
			}

		layoutStacked();
		requestLayout();
	}

}
