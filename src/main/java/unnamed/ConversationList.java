package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Singleton tab panel over items2; selected2 is the selected row index and selected3 caches that
 * row's Conversation.
 */
public final class ConversationList extends ItemPanel {
	public boolean autoSelect = false;
	public boolean ivrBusy;
	private static ConversationList instance;
	public Conversation selected3;
	/**
	 * Set by the lookup methods and consumed by applyPendingSelection; -1 means nothing pending.
	 */
	public int pendingIndex = -1;
	public Vector items2;
	public int[] itemOffsets;
	public int itemHeight = Config.lineHeight;
	public int paddingLeft = 2;
	public int paddingRight = 2;
	public int iconPadding = 2;
	private int labelWidth;
	public int selectedColor = 0xBDEAFD;
	public int selectedTextColor = 0x0;
	public int itemBackground = 0xffffff;
	public int itemTextColor = 0x0;

	private ConversationList() {
		super((byte) 4, "正在会话");
		setBounds(MainMenuPage.tabBounds[0], MainMenuPage.tabBounds[1], MainMenuPage.tabBounds[2], MainMenuPage.tabBounds[3]);
		selected = true;
	}
	
	public static final ConversationList getInstance() {
		if (instance == null)
			instance = new ConversationList();
		return instance;
	}
	
	public final Conversation getCurrent(boolean forceSync) {
		// Reloads the cache only when it is empty or forceSync is set and selected2 is in range;
		// otherwise the old value is kept.
		if ((selected3 == null || forceSync) && items2 != null && items2.size() > 0 && selected2 < items2.size() && selected2 >= 0) {
			selected3 = (Conversation) items2.elementAt(selected2);
		}
		// Adjusts maxLines to the main page's screenType: on 5, a 12 becomes 10 for types 1 and 2;
		// on 4, types 1, 2, 5 and 6 are raised to 12.
		if (MainMenuPage.getInstance().key == 5
				&& (selected3.maxLines == 12)
				) {
			if (selected3.type == 1
					|| selected3.type == 2)
				selected3.maxLines = 10;
		} else if (MainMenuPage.getInstance().key == 4 && selected3.maxLines != 12
				&& (selected3.type == 1
				|| selected3.type == 2
				|| selected3.type == 6
				|| selected3.type == 5)
				) {
			selected3.maxLines = 12;
		}
		return selected3;
	}
	
	public final void applyPendingSelection() {
		if (pendingIndex >= 0) {
			selected2 = pendingIndex;
			// Assumes items2 has not shrunk since pendingIndex was recorded.
			selected3 = (Conversation) items2.elementAt(selected2);
			pendingIndex = -1;
		}
	}
	
	/**
	 * Matches on the timestamp field and records the row in pendingIndex as a side effect.
	 */
	public final Conversation findById(long id) {
		final Vector items = getInstance().items2;
		for (int i = 0; items != null && i < items.size(); i++) {
			Conversation s = (Conversation) items.elementAt(i);
			if (s.timestamp == id) {
				pendingIndex = i;
				return s;
			}
		}
		return null;
	}
	
	/**
	 * With isIvr, only type 4 rows are checked against column 0 of ivrSlots, and the first hit
	 * returns at once; otherwise every non-type-4 row with that contactId is collected and
	 * pendingIndex ends on the last one. Returns null, not an empty Vector, when nothing matches.
	 */
	public final Vector findMatches(String needle, boolean isIvr) {
		if (needle == null)
			return null;
		final Vector items = getInstance().items2;
		Vector matches = null;
		for (int i = 0; items != null && i < items.size(); ++i) {
			final Conversation conv = (Conversation) items.elementAt(i);
			if (isIvr) {
				if (conv.type == 4 && conv.ivrSlots != null) {
					for (int j = 0; j < conv.ivrSlots.length; j++) {
						if (conv.ivrSlots[j][0].equals(needle)) {
							if (matches == null) {
								matches = new Vector();
							}
							matches.addElement(conv);
							pendingIndex = i;
							return matches;
						}
					}
				}
			} else {
				if (conv.type != 4 && conv.contactId.equals(needle)) {
					pendingIndex = i;
					if (matches == null) {
						matches = new Vector();
					}
					matches.addElement(conv);
				}
			}
			
		}
		return matches;
	}
	
	/**
	 * Returns null when no non-type-4 row has the key in members.
	 */
	public final Vector findByAttribute(String key) {
		if (key == null)
			return null;
		final Vector items = getInstance().items2;
		Vector matches = null;
		for (int i = 0; items != null && i < items.size(); ++i) {
			final Conversation conv = (Conversation) items.elementAt(i);
			if (conv.type != 4
					&& conv.members != null
					&& conv.members.containsKey(key)) {
				if (matches == null) {
					matches = new Vector();
				}
				matches.addElement(conv);
			}
		}
		return matches;
	}
	
	/**
	 * Rows have uniform height, so offset i is i * itemHeight; with itemHeight 20 that gives 0,
	 * 20, 40.
	 */
	private void recomputeOffsets() {
		if (items2 != null) {
			itemOffsets = new int[items2.size()];
			int offset = 0;
			for (int i = 0; i < items2.size(); ++i) {
				itemOffsets[i] = offset;
				offset += itemHeight;
			}
		}
	}
	
	public final void selectFirstUnread() {
		for (int i = 0; items2 != null && i < items2.size(); i++) {
			Conversation conv = (Conversation) items2.elementAt(i);
			if (conv.newCount > 0) {
				// Clearing the cache makes the next getCurrent reload from selected2.
				selected3 = null;
				selected2 = i;
				return;
			}
		}
	}
	
	public final void paint(Graphics g) {
		final int _x = getAbsoluteX();
		final int _y = getAbsoluteY();
		
		int _cx = g.getClipX();
		int _cy = g.getClipY();
		int _cw = g.getClipWidth();
		int _ch = g.getClipHeight();
		paintBackground(g);
		
		g.clipRect(_x, _y, width, height);
		int tx = g.getClipY();
		int ty = g.getClipHeight();
		// Requires itemOffsets from refresh; rows above the clip are skipped, and since offsets
		// ascend the loop stops at the first row below it.
		for (int i = 0; i < itemOffsets.length; i++) {
			int y = getAbsoluteY() - scrollOffset + itemOffsets[i];
			if (y + itemHeight < tx)
				continue;
			if (y > tx + ty)
				break;
			paintItem(i, g);
		}
		g.setClip(_cx, _cy, _cw, _ch);
		MainMenuPage.getInstance().paintScrollArrows(g);
	}
	
	private void paintItem(int index, Graphics g) {
		if (items2 == null || index >= items2.size())
			return;
		Conversation c = (Conversation) items2.elementAt(index);
		
		int _x = getAbsoluteX() + paddingLeft;
		int _y = getAbsoluteY() + itemOffsets[index] - scrollOffset;
		if ((selected && index == selected2)
				|| itemBackground != 0xffffff) {
			g.setColor(index == selected2 ? selectedColor : itemBackground);
			g.fillRect(_x, _y, width, itemHeight);
		}
		try {
			// If loading throws, iconLoaded is cleared so getIconWidth returns 0, and this row
			// keeps only its background.
			ResourceManager.loadIconGroup();
		} catch (Exception e) {
			ResourceManager.iconLoaded = false;
			
			return;
		}
		if (ResourceManager.iconLoaded) {
			//paint the icon for the state
			int iconIndex = 0;
			int _cx = 0;
			int _cy = 0;
			int _cw = 0;
			int _ch = 0;
			_cx = g.getClipX();
			_cy = g.getClipY();
			_cw = g.getClipWidth();
			_ch = g.getClipHeight();
			
			short w = ResourceManager.iconGroup[12].frameWidth;
			short h = ResourceManager.iconGroup[12].frameHeight;
			g.clipRect(_x + paddingLeft, _y + (itemHeight - h) / 2, w, h);
			int x = _x + paddingLeft;
			int y = _y + (itemHeight - h) / 2;
			
			// Icon frame: 2 for type 5, 4 for types 2 and 6, 5 for maxLines 12 or 13, else 0.
			if (c.type == 5)
				iconIndex = 2;
			else if (c.type == 2 || c.type == 6)
				iconIndex = 4;
			else if (c.maxLines == 12 || c.maxLines == 13)
				iconIndex = 5;
			ResourceManager.iconGroup[12].drawFrame(g, iconIndex, x, y);
			g.setClip(_cx, _cy, _cw, _ch);

		}
		
		int x = _x
				+ paddingLeft + getIconWidth() + iconPadding;
		int y;
		
		g.setFont(font);
		g.setColor(selected && index == selected2 ? selectedTextColor : itemTextColor);
		
		// Computed once, on first paint, leaving room for a three-digit unread count; later width
		// or icon changes are not picked up.
		if (labelWidth == 0)
			labelWidth = width - paddingLeft - paddingRight - getIconWidth() - iconPadding - font.stringWidth("000");
		String str = c.getTitleText();
		
		str = StringUtil.truncate(str, "", labelWidth, font);
		y = _y + (itemHeight - font.getHeight()) / 2;
		MainCanvas.drawString(g, str, x, y, Graphics.TOP | Graphics.LEFT);
		if (c.newCount > 0) {
			//paint the new count
			MainCanvas.drawString(g, String.valueOf(c.newCount), _x + width
					- paddingRight, y, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	public final int getIconWidth() {
		if (ResourceManager.iconLoaded) {
			return ResourceManager.iconGroup[12].frameWidth;
		} else {
			return 0;
		}
	}
	
	/**
	 * A type 4 conversation replaces every existing type 4 row. Their unread counts come off the
	 * total, and the status messages are rebuilt.
	 */
	public final void addItem(Conversation conv) {
		if (items2 == null)
			items2 = new Vector();
		if (conv.type == 4 && items2 != null) {
			Conversation c1;
			// Walks backwards so removing a row does not skip the next one.
			for (int i = items2.size() - 1; i >= 0; i--) {
				c1 = (Conversation) items2.elementAt(i);
				if (c1.type == 4) {
					if (c1.newCount > 0) {
						// remove from unread count
						Conversation.totalNewCount -= c1.newCount;
						if (Conversation.totalNewCount == 0) {
							MainCanvas.instance.removeItemAt(0);
						} else if (ChatSession.reconnecting) {
							MainCanvas.instance.removeItemAt(0);
							MainCanvas.instance.removeItemAt(0);
							MainCanvas.instance.addItem(StringUtil.concat(new String[] {
									"收到", String.valueOf(Conversation.totalNewCount), "条新消息"
							}), -1);
							MainCanvas.instance.addItem("断线重连...", -1);
						} else {
							MainCanvas.instance.removeItemAt(0);
							MainCanvas.instance.addItem(StringUtil.concat(new String[] {
									"收到",
									String.valueOf(Conversation.totalNewCount),
									"条新消息"
							}), -1);
						}
						
						c1.newCount = 0;
					}
					
					items2.removeElementAt(i);
					selected3 = null;
					// Keeps selected2 within the shrunken list.
					if (selected2 > items2.size() - 1)
						selected2 = items2.size() - 1;
				}
			}
		}

		if (conv.type == 7) {//永远显示在第一条
			items2.insertElementAt(conv, 0);
			// Insertion shifts every other row down, so the selection is reset to the new top row.
			selected2 = 0;
		} else {
			// The same conversation is never listed twice.
			if (!items2.contains(conv))
				items2.addElement(conv);
			// The selection follows the new row only when MessageInputField.mode is 0.
			if (MessageInputField.mode == 0) {
				selected2 = items2.size() - 1;
			}
		}
		if (!(MainCanvas.getMainScreen() instanceof ChatBottomBar)) {
			selected3 = conv;
		}
		// Runs first so that itemOffsets includes the new row before the scroll check.
		refresh(false);
		// Scrolls so the selected row's bottom edge is visible: offset 100, itemHeight 20, height
		// 80 and scrollOffset 0 give a scroll of 40.
		if (itemOffsets != null && itemOffsets.length > 0 && itemOffsets[selected2] + itemHeight > scrollOffset + height) {
			setScrollOffset((itemOffsets[selected2] + itemHeight) - height);
		}
	}
	
	/**
	 * Empties the list, drops the unread total, and hides this tab, switching to tab 1 if it was
	 * showing.
	 */
	public final void clear() {
		if (items2 != null) {
			items2.removeAllElements();
			selected3 = null;
			selected2 = -1;
			scrollOffset = 0;
			if (Conversation.totalNewCount > 0) {
				Conversation.totalNewCount = 0;
				MainCanvas.instance.removeItemAt(0);
			}
			MainMenuPage page = MainMenuPage.getInstance();
			page.tabs[0] = null;
			if (MainMenuPage.currentTab == 0) {
				page.switchTab(1);
			}
			page.notifyParent();
		}
	}
	
	public final void removeItem(Conversation conv) {
		if (conv.newCount > 0) {
			Conversation.totalNewCount -= conv.newCount;
			if (Conversation.totalNewCount == 0) {
				MainCanvas.instance.removeItemAt(0);
			} else if (ChatSession.reconnecting) {
				MainCanvas.instance.removeItemAt(0);
				MainCanvas.instance.removeItemAt(0);
				MainCanvas.instance.addItem(StringUtil.concat(new String[] {
						"收到", String.valueOf(Conversation.totalNewCount), "条新消息"
				}), -1);
				MainCanvas.instance.addItem("断线重连...", -1);
			} else {
				MainCanvas.instance.removeItemAt(0);
				MainCanvas.instance.addItem(StringUtil.concat(new String[] {
						"收到", String.valueOf(Conversation.totalNewCount), "条新消息"
				}), -1);
			}
			
			conv.newCount = 0;
		}
		items2.removeElement(conv);
		selected3 = null;
		// Moves the selection to the row above the removed one.
		moveUp();
		refresh(true);
	}
	
	public final boolean onKeyPressed(int keyCode) {
		if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
			moveUp();
			return true;
		} else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
			moveDown();
			return true;
		}
		return false;
	}
	
	public final boolean onKeyRepeated(int keyCode) {
		// Key repeats are offered to the selected child first.
		if (selected2 != -1 && items[selected2].onKeyRepeated(keyCode)) {
			return true;
		}
		
		if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
			moveUp();
			return true;
		} else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
			moveDown();
			return true;
		}
		return false;
	}
	
	
	/**
	 * At the top row, scrolls up one line instead; otherwise tries to keep the row above the new
	 * selection in view.
	 */
	private void moveUp() {
		int itemIndex = selected2 - 1;
		if (itemIndex < 0) {
			if (scrollOffset > 0) {
				setScrollOffset(scrollOffset - Config.lineHeight);
				notifyParent();
			}

		} else if (itemOffsets[itemIndex] - itemHeight < scrollOffset) {
			if (itemOffsets[itemIndex] >= scrollOffset) {
				if (itemIndex < 1) {
					setScrollOffset(itemOffsets[itemIndex]);
					selected2 = itemIndex;
					notifyParent();
				} else {
					setScrollOffset(itemOffsets[itemIndex] - itemHeight);
					selected2 = itemIndex;
					notifyParent();
				}
			} else {
				setScrollOffset(itemOffsets[itemIndex]);
				selected2 = itemIndex;
				notifyParent();
			}
		} else {
			selected2 = itemIndex;
			notifyParent();
		}
		selected3 = null;
	}
	
	/**
	 * Keeps one row of lookahead below the selection in view, except for the last row, which is
	 * aligned to the bottom edge.
	 */
	private void moveDown() {
		int itemIndex = selected2 + 1;
		int scrollRange = getScrollRange();
		if (itemIndex >= itemOffsets.length) {
			if (scrollOffset < scrollRange - height) {
				setScrollOffset(scrollOffset + Config.lineHeight);
				notifyParent();
			}
		} else {
			// Both the next row and the one after it fit: with offset 40, itemHeight 20,
			// scrollOffset 0 and height 80, 80 <= 80, so only the selection moves.
			if (itemOffsets[itemIndex] + 2 * itemHeight <= scrollOffset + height) {
				// whole item visible, move selection down
				selected2 = itemIndex;
				notifyParent();
			} else if (itemOffsets[itemIndex] + itemHeight <= scrollOffset + height) {
				if (itemIndex < itemOffsets.length - 1) {
					setScrollOffset(itemOffsets[itemIndex] + 2 * itemHeight - height);
					selected2 = itemIndex;
					notifyParent();
				} else {
					setScrollOffset(itemOffsets[itemIndex] + itemHeight - height);
					selected2 = itemIndex;
					notifyParent();
				}
			} else {
				setScrollOffset(itemOffsets[itemIndex] + itemHeight - height);
				selected2 = itemIndex;
				notifyParent();
			}
		}
		selected3 = null;
	}
	
	public final int getHeight2() {
		if (itemOffsets == null || itemOffsets.length == 0)
			return 0;
		// Total content height; the same value as getScrollRange.
		return itemOffsets[itemOffsets.length - 1] + itemHeight;
	}
	
	/**
	 * A non-empty list recomputes offsets and shows this panel as tab 0. An empty list removes the
	 * tab and moves firstVisible and currentTab off 0.
	 */
	private void refresh(boolean notifyParent) {
		if (items2 != null && items2.size() > 0) {
			recomputeOffsets();
			
			MainMenuPage page = MainMenuPage.getInstance();
			if (page != null && page.tabs[0] == null) {
				page.setTab(this, false);
				page.switchTab(0);
			}
		} else {
			MainMenuPage page = MainMenuPage.getInstance();
			page.tabs[0] = null;
			if (BarPanel.firstVisible == 0) {
				BarPanel.firstVisible = 1;
			}
			if (MainMenuPage.currentTab == 0) {
				page.switchTab(1);
			}
		}
		if (notifyParent)
			notifyParent();
	}
	
	public final int getScrollRange() {
		if (itemOffsets == null || itemOffsets.length == 0) {
			return 0;
		}
		return itemOffsets[itemOffsets.length - 1] + itemHeight;
	}
	
	public final int getSelectedIndex() {
		return selected2;
	}
	
	/**
	 * Moves by a page of height / itemHeight rows; going past the first row selects row 0 and
	 * scrolls to the top.
	 */
	public final void pageUp() {
		int visibleItems = height / itemHeight;
		int itemIndex = selected2 - visibleItems;
		if (itemIndex < 0) {
			selected2 = 0;
			if (scrollOffset > 0) {
				setScrollOffset(0);
				notifyParent();
			}
		} else if (itemOffsets[itemIndex] - itemHeight < scrollOffset) {
			if (itemOffsets[itemIndex] >= scrollOffset) {
				if (itemIndex < 1) {
					setScrollOffset(itemOffsets[itemIndex]);
					selected2 = itemIndex;
					notifyParent();
				} else {
					setScrollOffset(itemOffsets[itemIndex] - itemHeight);
					selected2 = itemIndex;
					notifyParent();
				}
			} else {
				setScrollOffset(itemOffsets[itemIndex]);
				selected2 = itemIndex;
				notifyParent();
			}
		} else {
			selected2 = itemIndex;
			notifyParent();
		}
		selected3 = null;
	}
	
	/**
	 * Moves down a page; going past the end selects the last row, but only while content still
	 * extends below the view.
	 */
	public final void pageDown() {
		int visibleItems = height / itemHeight;
		int itemIndex = selected2 + visibleItems;
		int scrollRange = getScrollRange();
		if (itemIndex >= itemOffsets.length) {
			if (scrollOffset < scrollRange - height) {
				setScrollOffset(itemOffsets[itemOffsets.length - 1
				                            - visibleItems] - itemOffsets[0]);
				selected2 = itemOffsets.length - 1;
				notifyParent();
			}
		} else {
			if (itemOffsets[itemIndex] + 2 * itemHeight <= scrollOffset + height) {
				// whole item visible, move selection down
				selected2 = itemIndex;
				notifyParent();
			} else if (itemOffsets[itemIndex] + itemHeight <= scrollOffset + height) {
				if (itemIndex < itemOffsets.length - 1) {
					setScrollOffset(itemOffsets[itemIndex] + 2 * itemHeight - height);
					selected2 = itemIndex;
					notifyParent();
				} else {
					setScrollOffset(itemOffsets[itemIndex] + itemHeight - height);
					selected2 = itemIndex;
					notifyParent();
				}
			} else {
				setScrollOffset(itemOffsets[itemIndex] + itemHeight - height);
				selected2 = itemIndex;
				notifyParent();
			}
		}
		selected3 = null;
	}

}
