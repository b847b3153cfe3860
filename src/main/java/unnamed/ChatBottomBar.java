/*
 * Runs the chat screen for one conversation at a time. A single shared instance stacks a scrolling
 * tip bar, a chat view and an input field in its panel, picks softkey menus from static tables,
 * and paints its own title bar and scroll arrows. showConversation is the entry point: it stores
 * the conversation in a static field and then updates the input state, the menu and the inline
 * notice. The other update methods act only when they are passed that same conversation. The tip
 * bar is shown by showText and hidden by resetPanel, and both re-run layoutVertical so the chat
 * view takes whatever height the tip bar and input field leave.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor is private, so instances come only from showConversation, which keeps one and
 * reuses it for the rest of the run.
 */
public final class ChatBottomBar extends MainScreen {
	// Softkey menu labels, paired by index with the command ids in menuFlags
	public static final String[][] menuLabels = {
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INVITE_JOIN_CHAT"), "强制短信", PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CANCEL_INVITE"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_START_NOW"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")},
			{"播放", "重新发送"},
			{"播放"},
			{"", PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INVITE_JOIN_CHAT"), "普通消息", PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), "发送短信"},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG")},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), "发送短信"},
			{"停止"},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG")},
			{"停止", "重新发送"},
			{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INVITE_JOIN_CHAT"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG")}};

	/**
	 * Rows here are chosen separately from the label rows by setMenuType and
	 * setMenuForConversation. From label row 9 on, a label row can go with a different flags row:
	 * label row 9 with flags row 0, label row 11 with flags row 10 or 4, and label row 13 with
	 * flags row 12.
	 */
	public static final int[][] menuFlags = {{1, 65541, 6, 2, 3, 0, 65540}, {65538, 0}, {65540, 0}, {0}, {1, 6, 0, 65540},
			{65546, 11}, {12, 65549}, {12}, {65535, 14}, {6, 0, 65540}, {1, 6, 0, 65540}, {17}, {1, 65541, 6, 0, 65540},
			{17, 65549}, {1, 65541, 6, 2, 0, 65540}};

	/**
	 * Static, so it is shared across calls. It is set by the constructor and by each
	 * showConversation call, and every update method compares against it by reference to ignore
	 * other conversations.
	 */
	private static Conversation currentConversation;

	/**
	 * Copied from the input field's maxLength at the end of updateSendLimit; it holds 255 until
	 * that method first runs.
	 */
	public int smsLimit = 255;

	/**
	 * Created lazily by showConversation with the first conversation and reused afterwards.
	 * openMessageView reads it directly, so showConversation must have run before that is called.
	 */
	public static ChatBottomBar instance = null;

	public final Conversation getCurrentConversation() {
		return currentConversation;
	}

	/**
	 * Shows text as the only message in the tip bar at slot 0 of the panel; a null text changes
	 * nothing. When the bar was empty, it is sized to the full width and registered with the
	 * canvas, and only then is layout redone, because a bar already on screen keeps its height.
	 */
	public final void showText(final String text) {
		if (text != null) {
			boolean flag = false;
			// Slot 0 holds the tip bar because the constructor adds it first.
			final ScrollingTipBar tipBar = (ScrollingTipBar) parent2.items[0];
			if (tipBar.items.size() == 0) {
				flag = true;
				tipBar.setBounds(0, 0, parent2.width, tipBar.getHeight2());
				MainCanvas.addComponent(tipBar);
			} else {
				// Replaces the previous notice rather than queueing a second one.
				tipBar.items.removeAllElements();
			}
			tipBar.addMessage(text, -1);
			// Restarts the scroll position at the panel's full width for each new message.
			tipBar.scrollOffset = parent2.width;
			if (flag) {
				layoutVertical();
				notifyParent();
			}
		}
	}

	/**
	 * Hides the tip bar: it clears the messages, takes the bar off the canvas and zeroes its
	 * bounds, so the next layoutVertical gives it height 0 and the chat view starts at the top.
	 * onConversationChanged calls this first, so each notice path starts from a hidden bar.
	 */
	public final void resetPanel() {
		final ScrollingTipBar tipBar = (ScrollingTipBar) parent2.items[0];
		tipBar.items.removeAllElements();
		MainCanvas.instance.components.removeElement(tipBar);
		tipBar.setBounds(0, 0, 0, 0);
		layoutVertical();
		notifyParent();
	}

	/**
	 * Switches the shared screen to conv and returns it. The static field is set before the input
	 * field is attached, and the menu is built from that field. Then onConversationChanged picks
	 * the notice, and the input field at slot 2 takes focus if the conversation is visible. Type 4
	 * instead disables input and focuses the chat view at slot 1.
	 */
	public static final ChatBottomBar showConversation(final Conversation conv) {
		if (instance == null) {
			instance = new ChatBottomBar(conv);
		}
		// While reconnecting, every conversation except maxLines 13 is hidden, which below
		// disables input and leads to the back-only menu.
		if (ChatSession.reconnecting && conv.maxLines != 13) {
			conv.visible = false;
		}
		// A failed emotion load does not stop the screen opening; it only leaves the loaded flag
		// false.
		try {
			ResourceManager.loadEmotionGroup();
		} catch (final Exception e) {
			ResourceManager.emotionLoaded = false;
		}
		instance.title2 = conv.getTitleText();
		currentConversation = conv;
		instance.getInputPanel().clearSelection();
		instance.getStatusPanel().attach(currentConversation);
		if (conv.type == 4) {
			instance.getStatusPanel().enabled = false;
			instance.getStatusPanel().cursorVisible = false;
			currentConversation.visible = false;
			instance.parent2.setSelectedIndex(1, false);
		} else {
			instance.getStatusPanel().enabled = currentConversation.visible;
			instance.getStatusPanel().cursorVisible = currentConversation.visible;
		}
		instance.setMenuForConversation(currentConversation);
		// Jumps to the newest lines only when there are unread ones.
		if (currentConversation.newCount > 0) {
			instance.getInputPanel().scrollToEnd(currentConversation, true);
		}
		instance.onConversationChanged(currentConversation);
		if (currentConversation.visible) {
			instance.parent2.setSelectedIndex(2, false);
		}
		return instance;
	}

	/**
	 * Builds the panel with its three children in a fixed order: tip bar at slot 0, chat view at
	 * 1, input field at 2. getInputPanel, getStatusPanel, layoutVertical and showText all index by
	 * these slots, so the order must stay. The screen is also set as its own listener.
	 */
	private ChatBottomBar(final Conversation conversation) {
		super((byte) 79, (byte) 11, conversation.getTitleText(), null, null, -1);
		currentConversation = conversation;
		attachTo(new ItemPanel());
		layoutCanvas();
		listener = this;
		final ScrollingTipBar tipBar = new ScrollingTipBar();
		final ChatView chatView = new ChatView();
		final MessageInputField messageInputField = new MessageInputField();
		parent2.addItem(tipBar, false);
		parent2.addItem(chatView, false);
		parent2.addItem(messageInputField, false);
		layoutVertical();
	}

	/**
	 * Picks the inline notice, acting only for the current conversation and a type other than 7;
	 * input limits are refreshed first. Checks run in order. A type 1 chat whose contact is in the
	 * session cache gets a fixed alert. An invisible chat of type 1 with no buddy entry gets a
	 * not-found alert. An invisible chat of another type (not 4 or 5) gets the fixed alert when
	 * its other members are all cached. A chat with a visible cursor, or any chat while
	 * reconnecting, gets a notice chosen below. Anything else stays hidden.
	 */
	public final void onConversationChanged(final Conversation conversation) {
		// Hides any earlier notice, so a path that shows nothing leaves the bar closed.
		resetPanel();
		if (currentConversation == conversation && conversation.type != 7) {
			updateSendLimit(currentConversation);
			if (currentConversation.type == 1 && ChatSession.cache.get(conversation.contactId) != null) {
				showText(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS2"));
			} else if (!conversation.visible && conversation.type != 4 && conversation.type != 5) {
				if (conversation.type == 1) {
					if (BuddyList.getInstance().getBuddy(conversation.contactId) == null) {
						showText(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BUDDY_NOT_EXIST"));
					}
				} else {
					// The alert shows when every member other than the current user is in the
					// session cache; the loop stops at the first uncached member. With no members,
					// allCached stays true and the alert shows.
					boolean allCached = true;
					Enumeration enumeration;
					for (enumeration = conversation.members.keys(); enumeration.hasMoreElements(); ) {
						final String member = (String) enumeration.nextElement();
						if (!member.equals(ChatSession.currentUri) && !ChatSession.cache.containsKey(member)) {
							allCached = false;
							break;
						}
					}
					if (allCached) {
						showText(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS2"));
					}
				}
			} else if (getStatusPanel().cursorVisible || ChatSession.reconnecting) {
				// A main menu key of 4 always gets the fixed literal notice, whatever the
				// conversation type.
				if (MainMenuPage.getInstance().key == 4) {
					showText("此消息通过手机短信发送，将产生短信资费。");
				} else if (currentConversation.type == 1 || currentConversation.type == 2) {
					// maxLines selects the notice. 10 defers to the contact's status, 11 builds a
					// limit message, and 12 and 13 show the fixed literal notice. Other values
					// leave the bar as the earlier reset left it.
					switch (currentConversation.maxLines) {
					case 10:
						showSmsNotice();
						break;
					case 11:
						ChatSession.getInstance();
						final String limit;
						// The per-message limit is read from config key 5 of "parameters" and
						// falls back to 180 when unset.
						if ((limit = ChatSession.getConfigValue("parameters", (byte) 5)) != null) {
							showText(new StringBuffer().append("您的信息将会以短信发送到对方手机，每条信息最多").append(limit).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString());
						} else {
							showText(new StringBuffer().append("您的信息将会以短信发送到对方手机，每条信息最多").append(180).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString());
						}
						break;
					case 12:
					case 13:
						showText("此消息通过手机短信发送，将产生短信资费。");
						break;
					}
				} else {
					resetPanel();
				}
			} else {
				resetPanel();
			}
		}
	}

	/**
	 * Builds a notice for a type 1 chat from its buddy-list entry. It does nothing when the
	 * contact id is null or the contact is missing from buddyMap. Status group 0 picks a text by
	 * relationType, grouping and useUriName, with the limit from config key 5 or 180. Groups 850,
	 * 600 and 100 name the contact and a status label, and group 400 hides the bar. Any other
	 * group, or relationType 2 under group 0, leaves str null, and showText(null) changes nothing.
	 */
	private void showSmsNotice() {
		if (currentConversation.contactId != null && currentConversation.type == 1) {
			final ContactInfo contactInfo;
			if ((contactInfo = (ContactInfo) BuddyList.getInstance().buddyMap.get(currentConversation.contactId)) != null) {
				String str = null;
				if (contactInfo.getStatusGroup() == 0) {
					if (contactInfo.relationType != 2) {
						if (contactInfo.relationType == 1) {
							ChatSession.getInstance();
							final String limit;
							if ((limit = ChatSession.getConfigValue("parameters", (byte) 5)) != null) {
								str = new StringBuffer().append("对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多").append(limit).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
							} else {
								str = new StringBuffer().append("对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多").append(180).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
							}
						} else if (!contactInfo.isUngrouped() || !contactInfo.useUriName) {
							str = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_OFFLINE_MSG_HINT");
						} else {
							final String limit;
							if ((limit = ChatSession.getConfigValue("parameters", (byte) 5)) != null) {
								// With a configured limit, ScreenController state 7 selects the
								// literal SMS-mode text, which also appends a hint once the
								// session is loaded. Any other state uses the offline text.
								// Without a configured limit, the offline text with 180 is used
								// regardless of state.
								if (ScreenController.state == 7) {
									str = new StringBuffer().append("您当前处于短信模式下，您的消息将会以短信方式发送到对方手机，每条消息最多").append(limit).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).append(ChatSession.loaded ? PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SMS_HINT") : "").toString();
								} else {
									str = new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")).append(limit).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
								}
							} else {
								str = new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")).append(180).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
							}
						}
					}
				} else if (contactInfo.getStatusGroup() == 850) {
					str = new StringBuffer().append(contactInfo.getDisplayName()).append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KNWFHF")).append("\"").append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_MEETING")).append("\"。").toString();
				} else if (contactInfo.getStatusGroup() == 400) {
					// Group 400 shows no notice and hides the bar.
					resetPanel();
					return;
				} else if (contactInfo.getStatusGroup() == 0) {
					if (!contactInfo.isUngrouped() || !contactInfo.useUriName) {
						if (contactInfo.relationType == 1) {
							ChatSession.getInstance();
							final String limit;
							if ((limit = ChatSession.getConfigValue("parameters", (byte) 5)) != null) {
								str = new StringBuffer().append("对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多").append(limit).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
							} else {
								str = new StringBuffer().append("对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多").append(180).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
							}
						} else {
							str = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_OFFLINE_MSG_HINT");
						}
					} else {
						ChatSession.getInstance();
						final String limit;
						if ((limit = ChatSession.getConfigValue("parameters", (byte) 5)) != null) {
							str = new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")).append(limit).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
						} else {
							str = new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")).append(180).append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")).toString();
						}
					}
				} else if (contactInfo.getStatusGroup() == 600) {
					str = new StringBuffer().append(contactInfo.getDisplayName()).append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KNWFHF")).append("\"").append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_BUSY")).append("\"。").toString();
				} else if (contactInfo.getStatusGroup() == 100) {
					str = new StringBuffer().append(contactInfo.getDisplayName()).append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KNWFHF")).append("\"").append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_AWAY")).append("\"。").toString();
				}
				showText(str);
			}
		}
	}

	/**
	 * Sets the softkey menu from the line under the current conversation's scroll cursor, and
	 * state -1 gives the back-only menu. With the cursor in range and the conversation visible, a
	 * dirty Counter gives type 6 when it is active and on the highlighted line, 2 when active
	 * elsewhere, and 3 when inactive. A clean one gives 7 on the highlighted line and 4 otherwise.
	 * Example: cursor 3, highlightIndex 3 and an active dirty counter give 6.
	 */
	public final void updateMenuState(final Conversation conversation) {
		if (currentConversation == conversation) {
			if (conversation.state == -1) {
				setMenuType((byte) 8);
				return;
			}
			// A cursor of -1 or past the last element, or a hidden conversation, falls back to the
			// conversation's own menu.
			if (conversation.scrollCursor >= 0 && conversation.scrollCursor < conversation.lineStyles.size() && conversation.visible) {
				final Counter counter;
				if ((counter = (Counter) conversation.lineStyles.elementAt(conversation.scrollCursor)).dirty) {
					byte menuType;
					if (counter.isActive()) {
						if (conversation.scrollCursor == conversation.highlightIndex) {
							menuType = 6;
						} else {
							menuType = 2;
						}
					} else {
						menuType = 3;
					}
					setMenuType(menuType);
				} else {
					setMenuType((conversation.scrollCursor == conversation.highlightIndex) ? (byte) 7 : (byte) 4);
				}
			} else {
				setMenuType((byte) 0);
			}
		}
	}

	/**
	 * Enables or disables input for the current conversation and sets its maximum length from
	 * config. Key 4 of "parameters" (default 300) applies to a maxLines 10 chat whose contact is
	 * missing or not at status group 0. It also applies when the status is 0 and relationType is
	 * neither 1 nor 2, if the contact is grouped or not using its URI name. Key 5 (default 180)
	 * covers other maxLines and the remaining status-0 contacts. A status-0 contact with
	 * relationType 2 keeps the previous maxLength.
	 */
	public final void updateSendLimit(final Conversation conversation) {
		if (conversation != currentConversation) {
			return;
		}
		final MessageInputField statusPanel = getStatusPanel();
		if (conversation.visible) {
			// Re-enables and focuses the input field only when it was disabled, so a field that is
			// already enabled is not refocused.
			if (!statusPanel.enabled) {
				statusPanel.cursorVisible = true;
				statusPanel.enabled = true;
				parent2.setSelectedIndex(2, false);
			}
			if (conversation.maxLines == 10) {
				final ContactInfo buddy;
				if ((buddy = BuddyList.getInstance().getBuddy(conversation.contactId)) != null && buddy.getStatusGroup() == 0) {
					if (buddy.relationType != 2) {
						if (buddy.relationType != 1 && (!buddy.isUngrouped() || !buddy.useUriName)) {
							try {
								ChatSession.getInstance();
								// Integer.parseInt throws NumberFormatException on a null or
								// non-numeric value, which is what selects the default in each
								// catch.
								statusPanel.maxLength = Integer.parseInt(ChatSession.getConfigValue("parameters", (byte) 4));
							} catch (NumberFormatException e) {
								statusPanel.maxLength = 300;
							}
						} else {
							try {
								ChatSession.getInstance();
								statusPanel.maxLength = Integer.parseInt(ChatSession.getConfigValue("parameters", (byte) 5));
							} catch (NumberFormatException e) {
								statusPanel.maxLength = 180;
							}
						}
					}
				} else {
					try {
						ChatSession.getInstance();
						statusPanel.maxLength = Integer.parseInt(ChatSession.getConfigValue("parameters", (byte) 4));
					} catch (NumberFormatException e) {
						statusPanel.maxLength = 300;
					}
				}
			} else {
				try {
					ChatSession.getInstance();
					statusPanel.maxLength = Integer.parseInt(ChatSession.getConfigValue("parameters", (byte) 5));
				} catch (NumberFormatException e) {
					statusPanel.maxLength = 180;
				}
			}
		} else {
			// A hidden conversation moves focus to the chat view, locks the input field and
			// notifies the parent to redraw.
			parent2.setSelectedIndex(1, false);
			statusPanel.cursorVisible = false;
			statusPanel.enabled = false;
			statusPanel.notifyParent();
		}
		// Runs on both branches, so smsLimit mirrors maxLength even when input is disabled.
		smsLimit = statusPanel.maxLength;
	}

	/**
	 * Stacks the three children over the panel: the tip bar at the top with its current height,
	 * the input field at the bottom with its preferred height, and the chat view filling the gap.
	 * Example: panel height 300, tip bar 20 and input 40 put the chat view at y 20 with height
	 * 240. After resetPanel the tip bar height is 0 and the chat view starts at y 0.
	 */
	public final void layoutVertical() {
		final Component tipBar = parent2.items[0];
		final int titleHeight = tipBar.height;
		tipBar.setBounds(0, 0, parent2.width, titleHeight);
		final Component component = parent2.items[2];
		final int height2 = component.getHeight2();
		component.setBounds(0, parent2.height - height2, parent2.width, height2);
		final Component component2 = parent2.items[1];
		final int n2 = parent2.height - titleHeight - height2;
		component2.setBounds(0, titleHeight, parent2.width, n2);
	}

	/**
	 * Sets labels, commandIds and defaultCommand for one menu type, clears any open submenu and
	 * repaints. Type 0 rebuilds the conversation menu and type 8 is back only. A type outside 0 to
	 * 8 only clears the submenu and repaints.
	 */
	public final void setMenuType(final byte b) {
		super.subMenu = null;
		switch (b) {
		case 0:
			setMenuForConversation(currentConversation);
			break;
		case 1:
			labels = menuLabels[5];
			commandIds = menuFlags[5];
			defaultCommand = commandIds[0];
			break;
		case 2:
			labels = menuLabels[6];
			commandIds = menuFlags[6];
			defaultCommand = commandIds[0];
			break;
		case 3:
			// Type 3 keeps only the first entry of row 6, in fresh arrays, and leaves
			// defaultCommand at its previous value.
			labels = new String[]{ menuLabels[6][0] };
			commandIds = new int[]{ menuFlags[6][0] };
			break;
		case 4:
			labels = menuLabels[7];
			commandIds = menuFlags[7];
			defaultCommand = commandIds[0];
			break;
		case 5:
			labels = menuLabels[8];
			commandIds = menuFlags[8];
			// Row 8 of menuFlags is {65535, 14}, so the default is 14, the second entry.
			defaultCommand = commandIds[1];
			break;
		case 6:
			labels = menuLabels[14];
			commandIds = menuFlags[13];
			defaultCommand = commandIds[0];
			break;
		case 7:
			// Label row 12 and flags row 11 each hold one entry.
			labels = menuLabels[12];
			commandIds = menuFlags[11];
			defaultCommand = commandIds[0];
			break;
		case 8:
			labels = menuLabels[3];
			commandIds = menuFlags[3];
			defaultCommand = commandIds[0];
			break;
		}
		MainCanvas.instance.repaint();
	}

	/**
	 * Type 4 menus follow ivrLevel: 0 cancel invite, 1 start now, 2 or 3 back only.
	 */
	public final void setMenuForConversation(final Conversation conversation) {
		// State -1 gives the back-only menu before anything else is checked. The chain then tests
		// type 4, then visibility, then types 6, 5, 1 and 2 in turn. A type 4 ivrLevel outside 0
		// to 3, or a type not listed, leaves the menu as it was.
		if (conversation.state == -1) {
			setMenuType((byte) 8);
			return;
		}
		if (conversation != null && conversation.type == 4) {
			switch (conversation.ivrLevel) {
			case 0:
				labels = menuLabels[1];
				commandIds = menuFlags[1];
				defaultCommand = -1;
				break;
			case 1:
				labels = menuLabels[2];
				commandIds = menuFlags[2];
				defaultCommand = -1;
				break;
			case 2:
			case 3:
				labels = menuLabels[3];
				commandIds = menuFlags[3];
				defaultCommand = commandIds[0];
				break;
			}
		} else if (!conversation.visible) {
			labels = menuLabels[3];
			commandIds = menuFlags[3];
			defaultCommand = commandIds[0];
		} else if (conversation.type == 6) {
			if (conversation.maxLines == 12) {
				labels = menuLabels[3];
				commandIds = menuFlags[3];
				defaultCommand = commandIds[0];
			} else {
				labels = menuLabels[11];
				commandIds = menuFlags[10];
				defaultCommand = -1;
			}
		} else if (conversation != null && conversation.type == 5) {
			if (conversation.maxLines == 12) {
				labels = menuLabels[3];
				commandIds = menuFlags[3];
				defaultCommand = commandIds[0];
			} else {
				labels = menuLabels[4];
				commandIds = menuFlags[4];
				defaultCommand = -1;
			}
		} else if (conversation.type == 1) {
			if (conversation.maxLines == 10) {
				final ContactInfo contactInfo;
				// A missing buddy entry or relationType 2 gets row 4's menu and returns early,
				// which skips the submenu reset at the end.
				if ((contactInfo = (ContactInfo) BuddyList.getInstance().buddyMap.get(conversation.contactId)) == null || contactInfo.relationType == 2) {
					labels = menuLabels[4];
					commandIds = menuFlags[4];
					defaultCommand = -1;
					return;
				}
				// A grouped contact at status group 0 gets label row 13. Otherwise, categoryId 0
				// picks row 4 and any other category picks the full row 0 menu.
				if (!contactInfo.isUngrouped() && contactInfo.getStatusGroup() == 0) {
					labels = menuLabels[13];
					commandIds = menuFlags[12];
					defaultCommand = -1;
				} else if (contactInfo.categoryId == 0) {
					labels = menuLabels[4];
					commandIds = menuFlags[4];
					defaultCommand = -1;
				} else {
					labels = menuLabels[0];
					commandIds = menuFlags[0];
					defaultCommand = -1;
				}
			} else if (conversation.maxLines == 11) {
				final ContactInfo contactInfo;
				if ((contactInfo = (ContactInfo) BuddyList.getInstance().buddyMap.get(conversation.contactId)) == null || contactInfo.relationType == 2) {
					labels = menuLabels[4];
					commandIds = menuFlags[4];
					defaultCommand = -1;
					return;
				}
				// For maxLines 11, relationType 1 gets label row 13 with flags row 12; any other
				// relation gets label row 9 with the full flags row 0.
				if (contactInfo.relationType != 1) {
					labels = menuLabels[9];
					commandIds = menuFlags[0];
					defaultCommand = -1;
				} else {
					labels = menuLabels[13];
					commandIds = menuFlags[12];
					defaultCommand = -1;
				}
			} else if (conversation.maxLines == 12 || conversation.maxLines == 13) {
				final ContactInfo contactInfo2;
				// A grouped contact at status 0 hides the conversation and leaves the menu
				// unchanged; other contacts get label row 11 with flags row 4.
				if ((contactInfo2 = (ContactInfo) BuddyList.getInstance().buddyMap.get(conversation.contactId)) != null && !contactInfo2.isUngrouped() && contactInfo2.getStatusGroup() == 0) {
					conversation.setVisible(false);
				} else {
					labels = menuLabels[11];
					commandIds = menuFlags[4];
					// For kind 13 the send entry, 65540 at index 3, becomes 4 after the mask
					// below, in a copy: the shared menuFlags[4] keeps 65540 for other chats.
					if (conversation.maxLines == 13) {
						commandIds = new int[menuFlags[4].length];
						System.arraycopy(menuFlags[4], 0, commandIds, 0, commandIds.length);
						// keep only the low 16 bits (the command id) of the send entry
						commandIds[3] &= 0xFFFF;
					}
					defaultCommand = -1;
				}
			}
		} else if (conversation.type == 2) {
			if (conversation.maxLines == 12) {
				labels = menuLabels[3];
				commandIds = menuFlags[3];
				defaultCommand = commandIds[0];
			} else if (conversation.maxLines == 10) {
				labels = menuLabels[0];
				commandIds = menuFlags[0];
				defaultCommand = -1;
			} else if (conversation.maxLines == 11) {
				labels = menuLabels[9];
				commandIds = menuFlags[0];
				defaultCommand = -1;
			}
		}
		// The submenu is cleared only on paths that did not return early.
		if (super.subMenu != null) {
			super.subMenu = null;
		}
	}

	/**
	 * Updates the title only for the current conversation, then notifies the parent so the bar is
	 * repainted.
	 */
	public final void refreshTitle(final Conversation conversation) {
		if (currentConversation == conversation) {
			title2 = conversation.getTitleText();
			notifyParent();
		}
	}

	public static final void refreshIfCurrent(final Conversation conversation) {
		// Forwards only when the canvas's main screen is this chat screen; otherwise nothing
		// happens.
		if (MainCanvas.getMainScreen() instanceof ChatBottomBar) {
			((ChatBottomBar) MainCanvas.getMainScreen()).refreshTitle(conversation);
		}
	}

	/**
	 * Draws the title bar, clipping to a strip Config.minItemHeight tall at the screen's position.
	 * Edge tiles from icon groups 26 and 27 repeat along the top and bottom, the band between them
	 * is filled with a solid colour, and the title is drawn in white, vertically centred.
	 */
	public final void paintMenuBar(final Graphics graphics) {
		final int absoluteX = this.getAbsoluteX();
		final int absoluteY = this.getAbsoluteY();
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(absoluteX, absoluteY, width, Config.minItemHeight);
		// The loop counts down from width / frameWidth, plus one when there is a remainder, to 0,
		// so it draws one tile more than the rounded-up count. Example: width 250 with 16-pixel
		// frames gives 15 + 1 = 16, so 17 tiles in all, and the clip trims the overhang.
		for (int i = width / ResourceManager.iconGroup[26].frameWidth + Math.min(1, width % ResourceManager.iconGroup[26].frameWidth); i >= 0; --i) {
			ResourceManager.iconGroup[26].drawFrame(graphics, 0, x + i * ResourceManager.iconGroup[26].frameWidth, y);
			ResourceManager.iconGroup[27].drawFrame(graphics, 0, x + i * ResourceManager.iconGroup[27].frameWidth, y + Config.minItemHeight - ResourceManager.iconGroup[27].frameHeight);
		}
		graphics.setColor(2728703);
		// The fill covers only the band between the top tile row and the bottom tile row.
		graphics.fillRect(x, y + ResourceManager.iconGroup[26].frameHeight, width, Config.minItemHeight - ResourceManager.iconGroup[26].frameHeight - ResourceManager.iconGroup[27].frameHeight);
		if (title2 != null) {
			graphics.setFont(Config.plainFont);
			graphics.setColor(16777215);
			// The title is cut to the screen width minus the left margin, scrollOffset, the width
			// of the first five timestamp characters and 30 more.
			MainCanvas.drawString(graphics, StringUtil.truncate(title2, "", MainCanvas.screenWidth - 4 - Config.scrollOffset - Config.boldFont.stringWidth(ChatSession.getInstance().formatTimestamp(null, null, ":").substring(0, 5)) - 30 - 0, Config.plainFont), 4 + Config.scrollOffset, (Config.minItemHeight - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the clip saved at entry so later painting is not confined to the bar.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Opens an overlay menu built from the current labels and commandIds under the "ChatMessage"
	 * key. It needs instance to have been set by showConversation.
	 */
	public static final void openMessageView() {
		MainCanvas.setOverlay(new ScrollMenu(instance, "ChatMessage", instance.labels, instance.commandIds));
	}

	/**
	 * Returns the ChatView at slot 1, the second child added by the constructor.
	 */
	public final ChatView getInputPanel() {
		return (ChatView) parent2.items[1];
	}

	/**
	 * Returns the MessageInputField at slot 2, the last child added by the constructor.
	 */
	public final MessageInputField getStatusPanel() {
		return (MessageInputField) parent2.items[2];
	}

	/**
	 * Draws two small arrows in the bottom row when the screen's first item extends past the panel
	 * height, and stores each arrow's rectangle in fields. Colours follow the scroll position: the
	 * first arrow shifts from white toward blue and the second from blue toward white. Any
	 * exception while painting ends the method quietly.
	 */
	public final void paintScrollArrows(final Graphics graphics) {
		try {
			graphics.getClipX();
			graphics.getClipY();
			graphics.getClipWidth();
			graphics.getClipHeight();
			final ItemPanel itemPanel;
			if ((itemPanel = parent2) == null) {
				return;
			}
			final int overflow;
			// overflow is how far the first item's bottom edge lies below the panel. Nothing is
			// drawn when it is 0 or less, which also keeps the division below from dividing by
			// zero.
			if ((overflow = items[0].y + items[0].height - itemPanel.height) > 0) {
				// arrow colours fade with the scroll position
				final int ratio = itemPanel.scrollOffset * 255 / overflow;
				final int firstColor = (255 - ratio << 16) + (255 - ratio << 8) + 255;
				final int secondColor = (ratio << 16) + (ratio << 8) + 255;
				final int fontHeight = graphics.getFont().getHeight();
				// Arrow size comes from the font height. Example: height 18 gives 15*3/5 = 9, so
				// each arrow is 9 wide and 18 tall, and a width of 240 puts firstX at (240 - 13 -
				// 1)/2 = 113.
				final int arrowSize = (fontHeight - 3) * 3 / 5;
				final int firstX = (width - arrowSize * 3 / 2 - 1) / 2;
				final int firstTop = height - Config.rowHeight + (Config.rowHeight - arrowSize * 2 - 1) / 2;
				this.downArrowX = firstX - arrowSize / 2;
				this.arrowTop = firstTop;
				this.arrowWidth = arrowSize;
				this.arrowHeight = arrowSize * 2;
				// With Config.busy set, an outline is drawn around the arrow when
				// MainCanvas.pointerX falls within its horizontal span.
				if (Config.busy && MainCanvas.pointerX >= this.downArrowX && MainCanvas.pointerX <= this.downArrowX + this.upArrowWidth) {
					graphics.setColor(16737843);
					graphics.drawRect(this.downArrowX - 2, this.arrowTop, this.arrowWidth + 4, this.arrowHeight);
				}
				graphics.setColor(firstColor);
				// Each row's half-width is row/3, so the first arrow widens downward from a point
				// at firstTop.
				for (int row = 0; row < arrowSize * 2; row++) {
					graphics.drawLine(firstX - row / 3, firstTop + row, firstX + row / 3, firstTop + row);
				}
				// The second arrow sits about five quarters of a size to the right (secondX 125 in
				// the example above) and is drawn upward from secondBottom, so its point is at the
				// bottom.
				final int secondBottom = firstTop + 2 * arrowSize;
				final int secondX = firstX + arrowSize * 5 / 4 + 1;
				this.upArrowX = secondX - arrowSize / 2;
				this.upArrowTop = secondBottom - 2 * arrowSize;
				this.upArrowWidth = arrowSize;
				this.upArrowHeight = arrowSize * 2;
				if (Config.busy && MainCanvas.pointerX >= this.upArrowX && MainCanvas.pointerX <= this.upArrowX + this.upArrowWidth) {
					graphics.setColor(16737843);
					graphics.drawRect(this.upArrowX - 2, this.upArrowTop, this.upArrowWidth + 4, this.upArrowHeight);
				}
				graphics.setColor(secondColor);
				for (int row = 0; row < arrowSize * 2; row++) {
					graphics.drawLine(secondX - row / 3, secondBottom - row, secondX + row / 3, secondBottom - row);
				}
				return;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
}
