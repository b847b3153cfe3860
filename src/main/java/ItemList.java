/*
 * Scrolls a seven-row window over a vector of ListItems. topIndex is the first visible item,
 * focusOffset is the selection's row in the window (0 to 6) and selectedIndex is its index in the
 * list. The movement methods change these indexes without full bounds checks, and paint clamps the
 * window before drawing. Changes to the list (insertFirst, remove, removeLast, moveTo) send the
 * view back to the top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ItemList {

	int selectedIndex = 0;

	int focusOffset = 0;

	int topIndex = 0;

	Vector items = new Vector(1, 1);

	private int originY;
	boolean visible = true;
	boolean highlighted = true;

	public final int getOriginY() {
		return originY;
	}

	public final void setOriginY(int originY) {
		this.originY = originY;
	}

	/**
	 * An empty list resets every index and draws nothing.
	 */
	public final void paint(Graphics graphics) {
		if (!visible)
			return;
		if (items.size() == 0) {
			selectedIndex = 0;
			topIndex = 0;
			focusOffset = 0;
			return;
		}

		if (topIndex < 0)
			topIndex = 0;
		int bottomIndex;
		// Pulls the window back so it ends at the last item. With 10 items and topIndex 5,
		// bottomIndex 11 becomes 9 and topIndex becomes 3.
		if ((bottomIndex = topIndex + 6) > items.size() - 1) {
			bottomIndex = items.size() - 1;
			if ((topIndex = bottomIndex - 6) < 0)
				topIndex = 0;
		}
		// The highlight bar sits focusOffset rows down, at the same textOffset + 2 pitch the item
		// loop uses.
		int y = originY + 1 + focusOffset
				* (UiConstants.textOffset + 2);
		if (highlighted) {
			graphics.setColor(0x899BFF);
			graphics.fillRect(1, y, UiConstants.itemWidth - 2,
					UiConstants.rowHeight);
		}
		y = originY + 1 + 2;
		ListItem itm = getSelected();
		if (highlighted) {
			// Marks the selected item only for this paint so ListItem draws it in white; the flag
			// is cleared after the loop.
			itm.selected = true;
		}
		ListItem item;
		for (int i = topIndex; i <= bottomIndex; i++) {
			item = (ListItem) items.elementAt(i);
			item.paint(1, y, graphics);
			y += UiConstants.textOffset + 2;
		}
		itm.selected = false;
	}

	public final void addAll(Vector collection) {
		items.ensureCapacity(collection.size() + items.size());
		for (int i = 0; i < collection.size(); i++)
			items.addElement(collection.elementAt(i));
	}

	public final void insertFirst(ListItem item) {
		items.insertElementAt(item, 0);
		topIndex = focusOffset = selectedIndex = 0;
	}

	public final void append(ListItem item) {
		items.addElement(item);
	}

	/**
	 * At focusOffset 0 the window shifts up by one, and topIndex may reach -1 until paint clamps
	 * it to 0.
	 */
	public final void moveUp() {
		if (selectedIndex > 0)
			selectedIndex--;
		if (focusOffset > 0) {
			focusOffset--;
		} else if (focusOffset == 0) {
			topIndex--;
		}
	}

	/**
	 * With fewer than 7 items, selecting the last item pins focusOffset to it. With 3 items and
	 * index 2 selected, focusOffset stays 2 however often this is called.
	 */
	public final void moveDown() {
		if (selectedIndex < items.size() - 1)
			selectedIndex++;
		if (focusOffset < 6)
			focusOffset++;
		else if (focusOffset == 6)
			topIndex++;
		if (items.size() < 7) {
			if (selectedIndex == items.size() - 1)
				focusOffset = selectedIndex;
		}
	}

	public final boolean remove(ListItem item) {
		topIndex = focusOffset = selectedIndex = 0;
		return items.removeElement(item);
	}

	/**
	 * Jumps a whole window. With 20 items and topIndex 10, topIndex 17 is past 13, so topIndex
	 * becomes 13, selectedIndex 19 and focusOffset 6.
	 */
	public final void pageDown() {
		if (items.size() < 7)
			return;
		selectedIndex += 7;
		topIndex += 7;
		if (topIndex > items.size() - 7) {
			topIndex = items.size() - 7;
			selectedIndex = items.size() - 1;
			focusOffset = 6;
		}
	}

	public final void pageUp() {
		if (items.size() < 7)
			return;
		selectedIndex -= 7;
		topIndex -= 7;
		if (topIndex < 0) {
			reset();
		}
	}

	public final void reset() {
		topIndex = selectedIndex = focusOffset = 0;
	}

	public final void scrollToEnd() {
		selectedIndex = items.size() - 1;
		if (items.size() < 7) {
			focusOffset = selectedIndex;
			topIndex = 0;
		} else {
			focusOffset = 6;
			topIndex = items.size() - 7;
		}
	}

	public final ListItem getSelected() {
		return items.size() == 0 ? null : ((ListItem) items
				.elementAt(selectedIndex));
	}

	/**
	 * Needs a non-empty list, since Vector.lastElement throws NoSuchElementException on an empty
	 * one.
	 */
	public final ListItem removeLast() {
		Object obj = items.lastElement();
		items.removeElementAt(items.size() - 1);
		topIndex = focusOffset = selectedIndex = 0;
		return (ListItem) obj;
	}

	/**
	 * Does nothing when the item is absent or already at index.
	 */
	public final void moveTo(ListItem item, int index) {
		int index2;
		if ((index2 = items.indexOf(item)) != -1 && index2 != index) {
			Object obj = items.elementAt(index2);
			items.removeElementAt(index2);
			items.insertElementAt(obj, index);
			topIndex = focusOffset = selectedIndex = 0;
		}
	}

	public final int size() {
		return items.size();
	}

	/**
	 * True on an empty list as well; isAtFirst works the same way.
	 */
	public final boolean isAtLast() {
		return selectedIndex == size() - 1 || size() == 0 ? true : false;
	}

	public final boolean isAtFirst() {
		return selectedIndex == 0 || size() == 0 ? true : false;
	}
}
