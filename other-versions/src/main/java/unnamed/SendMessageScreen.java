/*
 * Runs a single shared chat screen for one Conversation at a time, stacking a scrolling tip bar
 * (child 0), the message history Screen (child 1) and a TextInputField (child 2) top to bottom.
 * open() builds the screen once, repoints the static currentWindow at the given conversation, then
 * sets up input visibility, the soft-key menu and the tip. The menu comes from the parallel
 * menuLabels/menuCommands tables, chosen by conversation kind, maxLines, ivrState and buddy
 * status, with setMenuMode swapping in voice-clip menus. onClose and showOfflineSmsHint pick a tip
 * string, which getChatCandidates shows and canSendIvr hides. onClose, onItemChanged,
 * updateSendDelay and updateTitle ignore any conversation other than currentWindow.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * 会话界面
 */
final public class SendMessageScreen extends ContactCommandScreen {

	/**
	 * Label rows for the soft-key menu, one of which is paired with a menuCommands row at a time.
	 * Rows 0 to 8 pair with the command row of the same index. Label row 9 is an eight-entry
	 * variant that reuses command row 0. From row 10 on, label row n pairs with command row n-1
	 * (for example labels 14 with commands 13), so any insertion must shift both tables together.
	 */
	public static final String[][] menuLabels = new String[][] {
			new String[] {
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), "发送语音消息", 
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SJYL"), 
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"),
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INVITE_JOIN_CHAT"), 
					"强制短信", 
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"), 
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG")
				},
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_CANCEL_INVITE"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK") },
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_START_NOW"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK") },
			new String[] { "", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK") },
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"),  PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG") },
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_CANCEL") },
			new String[] { "播放", "重新发送" },
			new String[] { "播放", "保存" },
			new String[] { "", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_CANCEL") },
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), "发送语音消息", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), 
				PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INVITE_JOIN_CHAT"), "普通消息", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"),  "发送短信",},
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG") },
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"),  PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG") },	
			new String[] { "停止", "保存" },
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), "发送语音消息", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), 
				 PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"),  PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG"), },
			new String[] { "停止", "重新发送" },	
			new String[] { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INPUT_EMOTION"), "发送语音消息", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SJYL"), PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), 
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INVITE_JOIN_CHAT"),   PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"),  PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG") },
	};

	/**
	 * Command codes, in the same order and count as the paired label row. selectedAction is either
	 * one element of the active row or -1.
	 */
	public static final int[][] menuCommands = new int[][]{
				new int[] { 1, 65551, 65541, 6, 2, 3, 0, 65540 },
				new int[] { 65538, 0 },
				new int[] { 65540, 0 },
				new int[] { 65535, 0 },
				new int[] { 1, 6, 0, 65540 },
				new int[] { 65546, 11 },
				new int[] { 12, 65549 },
				new int[] { 12, 16 },
				new int[] { 65535, 14 },
				new int[] { 6, 0, 65540 },
				new int[] { 1, 6, 0, 65540 },
				new int[] { 17, 16 },
				new int[] { 1, 65551, 65541, 6, 0, 65540 },
				new int[] { 17, 65549 },
				new int[] { 1, 65551, 65541, 6, 2, 0, 65540 },
	};

	/**
	 * Static, so every method that checks "currentWindow != item" compares against the
	 * conversation most recently passed to open().
	 */
	private static Conversation currentWindow;

	public static Conversation getCurrentWindow() {
		return currentWindow;
	}

	/**
	 * Shows text in the tip bar at child 0; null text does nothing. When the bar is empty, it is
	 * sized to full width and its own height, registered with GameCanvas, and the screen is relaid
	 * out so the history list shrinks to make room. When the bar already has text, the old text is
	 * replaced in place and no relayout is needed. Each new text restarts its scroll offset at the
	 * container width.
	 */
	private void getChatCandidates(String text) {
		if (text != null) {
			boolean f;
			MarqueeLabel msg = null;

			msg = (MarqueeLabel) container.children[0];
			if (msg.items.size() == 0) {
				f = true;
				msg.setBounds(0, 0, container.width, msg.getHeight2());

				GameCanvas.addTask(msg);
			} else {
				msg.items.removeAllElements();
				f = false;
			}
			msg.addItem(text, -1);
			msg.scrollOffset = container.width;

			if (f) {
				layoutStacked();
				requestLayout();
			}
		}
	}

	/**
	 * Hides the tip bar by clearing its text, removing it from GameCanvas's pending tasks and
	 * zeroing its bounds. layoutStacked then reads its height as 0 and gives that row back to the
	 * history list. A later getChatCandidates sees the bar empty again and re-registers it.
	 */
	private void canSendIvr() {
		MarqueeLabel msg;

		msg = (MarqueeLabel) container.children[0];
		msg.items.removeAllElements();
		GameCanvas.instance.pending.removeElement(msg);
		msg.setBounds(0, 0, 0, 0);
		layoutStacked();
		requestLayout();
	}

	public static SendMessageScreen instance = null;

	/**
	 * The screen is built only on the first call. Later calls reuse it and just switch the
	 * conversation.
	 */
	public static SendMessageScreen open(Conversation items) {
		if (instance == null) {
			instance = new SendMessageScreen(items);
		}

		// While reconnecting, only conversations with maxLines 13 stay sendable.
		if (AppConfig.reconnecting && items.maxLines != 13) {
			items.visible = false;
		}

		// If Scheduler.prepare throws, the screen still opens, with Scheduler.ready cleared
		// instead of the error propagating.
		try {
			Scheduler.prepare();
		} catch (Exception ex) {
			Scheduler.ready = false;
		}

		instance.title = items.getTitle();
		// Must be set before the calls below, because updateMenu, onClose and the input rely on
		// currentWindow being this conversation.
		currentWindow = items;
		instance.getScrollUp().resetSelection();
		instance.getTextInput().attachSession(currentWindow);
		// Kind 4 never gets a usable input: it is hidden, the conversation is marked not visible,
		// and focus goes to the history list at index 1. Because visible is now false, the focus
		// step at the end leaves focus on the list.
		if (items.kind == 4) {
			instance.getTextInput().sendVisible = false;
			instance.getTextInput().sendEnabled = false;
			currentWindow.visible = false;
			instance.container.setSelectedIndex(1, false);

		} else {
			instance.getTextInput().sendVisible = currentWindow.visible;
			instance.getTextInput().sendEnabled = currentWindow.visible;
		}
		instance.updateMenu(currentWindow);

		if (currentWindow.unread > 0) {
			instance.getScrollUp().addChild(currentWindow, true);
		}
		// onClose also runs updateSendDelay, which sets the input's visibility and maxSendLength,
		// and chooses the tip text.
		instance.onClose(currentWindow);

		if (currentWindow.visible) {
			instance.container.setSelectedIndex(2, false);
		}

		return instance;
	}

	/**
	 * Children must be added in this order, because the accessors and layoutStacked address them
	 * by index 0, 1 and 2.
	 */
	private SendMessageScreen(Conversation currentChatWindow) {
		super((byte) 79, (byte) 11,
				currentChatWindow.getTitle(), null, null, -1);
		currentWindow = currentChatWindow;

		attachTo(new Container());
		initialize();

		activeScreen = this;

		MarqueeLabel msg = new MarqueeLabel();
		final Screen record = new Screen();
		final TextInputField input = new TextInputField();
		container.addChild(msg, false);
		container.addChild(record, false);
		container.addChild(input, false);

		layoutStacked();
	}

	/**
	 * Recomputes the tip bar for the conversation. The bar is hidden first, so each branch below
	 * either shows a tip or leaves it hidden. Conversations that are not current, and kind 7, stop
	 * right after hiding it.
	 */
	public final void onClose(Conversation item) {

		canSendIvr();

		if (currentWindow != item || item.kind == 7) {
			return;
		}
		updateSendDelay(currentWindow);
		// Kind 1 whose key is present in AppConfig.buddyIndex gets the multi-close-window alert
		// before any visibility check.
		if (currentWindow.kind == 1
				&& AppConfig.buddyIndex.get(item.key) != null) {
			getChatCandidates(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS2"));
		} else if (!item.visible && item.kind != 4 && item.kind != 5) {
			if (item.kind == 1) {
				if (AppContext.getInstance().getBuddy(item.key) == null) {
					getChatCandidates(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BUDDY_NOT_EXIST"));
				}
			} else {
				boolean closeWinAlert = true;
				// The alert is shown only when every member key is either the local user or
				// present in buddyIndex. An empty member table also shows it, because the loop
				// never clears the flag.
				Enumeration membersOnWindow = item.values.keys();
				while (membersOnWindow.hasMoreElements()) {
					Object key = membersOnWindow.nextElement();
					if (!((String) key).equals(AppConfig.localUser)
							&& !AppConfig.buddyIndex.containsKey((String) key)) {
						closeWinAlert = false;
						break;
					}
				}
				if (closeWinAlert) {
					getChatCandidates(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS2"));
				}
			}

		} else {
			// Tips about sending are shown only when the input can send, or during reconnect.
			if (getTextInput().sendEnabled || AppConfig.reconnecting) {

				// Tab 4 shows the SMS-fee notice for any conversation kind and skips the
				// per-maxLines choice.
				if (TabScreen.getInstance().currentTab == 4) {
					getChatCandidates("此消息通过手机短信发送，将产生短信资费。");
					return;
				}
				if (currentWindow.kind == 1) {
					String tip = null;
					switch (currentWindow.maxLines) {
					case 10:
						showOfflineSmsHint();
					
						break;
					// Parameter 5 is inserted as the per-message length in the tip, falling back
					// to "180" when it is unset.
					case 11:{
						
						String smsParaValue=AppConfig.getInstance().readParameter("parameters",
								 (byte) 5);
						String length="180";
						if(smsParaValue!=null){
							length=smsParaValue;
						}
						tip = "您的信息将会以短信发送到对方手机，每条信息最多"
								+ length
								+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
						getChatCandidates(tip);
						break;
					}
					case 12:
					case 13:
						getChatCandidates("此消息通过手机短信发送，将产生短信资费。");
						break;
					default:
						break;
					}
					// Kind 1 always returns here, even for other maxLines values, so only
					// non-kind-1 conversations reach the hide below.
					return;
				}
			}
			canSendIvr();
		}
	}

	/** 显示离线短信提示及对方状态提示 */
	private void showOfflineSmsHint() {
		// Does nothing for a buddy missing from buddyMap, and the bar stays hidden because onClose
		// already hid it. Status 0 picks an offline or SMS wording by buddy type and verification,
		// and type 2 gets no tip. Statuses 850, 600 and 100 name the buddy's state. Status 400
		// explicitly hides the bar. Any other status leaves tip null, which getChatCandidates
		// ignores.
		if(currentWindow.key!=null
				&&currentWindow.kind==1){
			String tip = null;

			ContactEntry buddy = (ContactEntry) AppContext.getInstance().buddyMap
					.get(currentWindow.key);
			if (buddy != null) {
				if (buddy.getStatusLevel() == 0) {
					if (buddy.type != 2) {
						// Type 1 gets the phone-contact SMS wording, with parameter 5 or 180 as
						// the length.
						if (buddy.type == 1) {
							String length=AppConfig.getInstance().readParameter("parameters",
									 (byte) 5);
							if (length != null) {
								tip = "对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多"
										+ length
										+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
							} else {
								tip = "对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多180"
										+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
							}
						} else if (!buddy.isVerified() || !buddy.showRemark) {
							tip = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MSG_HINT");
						} else {
							String length = AppConfig.readParameter("parameters",
									(byte) 5);
							if (length != null) {
								// In MessageDisplay mode 7 the SMS-mode wording is used, with an
								// extra hint appended only when AppConfig.logged is set.
								if (MessageDisplay.mode == 7) {
									tip = "您当前处于短信模式下，您的消息将会以短信方式发送到对方手机，每条消息最多"
											+ length
											+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1")
											+ (AppConfig.logged ? PrinofenMIDlet.instance.screen
													.getString("ALERT_TEXT.UI_SMS_HINT")
													: "");
								} else {
									tip = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")
											+ length
											+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
								}
							} else {
								tip = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")
										+ 180
										+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
							}
						}
					}
				} else if (buddy.getStatusLevel() == 850) {
					tip = "" + buddy.getDisplayName()
							+ PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_KNWFHF") + "\""
							+ PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_STATE_MEETING") + "\"。";
				} else if (buddy.getStatusLevel() == 400) {// 隐身
					canSendIvr();
					return;
				} else if (buddy.getStatusLevel() == 0) {
					if (buddy.isVerified() && buddy.showRemark) {
						String length = AppConfig.getInstance().readParameter("parameters",
								(byte) 5);
						if (length != null) {
							tip = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")
									+ length
									+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
						} else {
							tip = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MSG_SMS")+ 180
									+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
						}
					} else if (buddy.type == 1) {
						String length=AppConfig.getInstance().readParameter("parameters",
								 (byte) 5);
						if (length != null) {
							tip = "对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多"
									+ length
									+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
						} else {
							tip = "对方是您的手机好友，您的信息将会以短信发送到对方手机，每条信息最多180"
									+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_SENDSMS_MESSAGE_1");
						}
					} else {
						tip = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MSG_HINT");
					}
				} else if (buddy.getStatusLevel() == 600) {
					tip = "" + buddy.getDisplayName()
							+ PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_KNWFHF") + "\""
							+ PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_STATE_BUSY") + "\"。";
				} else if (buddy.getStatusLevel() == 100) {
					tip = "" + buddy.getDisplayName()
							+ PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_KNWFHF") + "\""
							+ PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_STATE_AWAY") + "\"。";
				}
				getChatCandidates(tip);
			}
		}
	}

	/**
	 * Chooses the soft-key mode for the selected history item, which is cast to VoiceClip. Per
	 * setMenuMode's labels, an enabled, loaded clip gets stop/resend (6) at lastIndex and
	 * play/resend (2) elsewhere. An enabled clip that is not loaded gets play only (3). A disabled
	 * clip gets stop/save (7) at lastIndex and play/save (4) elsewhere.
	 */
	public final void onItemChanged(Conversation items) {
		if (currentWindow != items) {
			return;
		}

		if (items.state == -1) {
			setMenuMode((byte) 8);
			return;
		}

		// With no valid selection or a non-sendable conversation, mode 0 restores the normal menu.
		if (items.cursor < 0 || items.cursor >= items.items.size()
				|| !items.visible) {
			setMenuMode((byte) 0);

			return;
		}

		byte mode;
		VoiceClip clip;

		if ((clip = (VoiceClip) items.items.elementAt(items.cursor)).enabled) {
			if (clip.isLoaded()) {
				mode = items.cursor == items.lastIndex ? (byte) 6 : (byte) 2;
			} else {
				mode = 3;
			}
		} else {
			mode = items.cursor == items.lastIndex ? (byte) 7 : (byte) 4;
		}

		setMenuMode(mode);
	}

	/**
	 * Despite its name, this sets the input's visibility, focus and maxSendLength. Focus moves to
	 * the input only when it turns from hidden to visible, so an existing focus is not disturbed
	 * on repeat calls.
	 */
	public final void updateSendDelay(Conversation last) {
		if (last != currentWindow) {
			return;
		}

		final TextInputField input = getTextInput();
		if (!last.visible) {
			container.setSelectedIndex(1, false);
			input.sendEnabled = input.sendVisible = false;

			input.requestLayout();
			return;
		}
		if (!input.sendVisible) {
			input.sendEnabled = input.sendVisible = true;

			container.setSelectedIndex(2, false);
		}

		// Any maxLines other than 10 uses parameter 5. If that parameter is null or not numeric,
		// parseInt throws NumberFormatException and the limit becomes 180.
		if(last.maxLines!=10){
			try {
				String length=AppConfig.getInstance().readParameter("parameters",
						(byte) 5);
				input.maxSendLength=Integer.parseInt(length);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				input.maxSendLength=180;
			}
			return;
		}
		ContactEntry contact = AppContext.getInstance()
				.getBuddy(last.key);
		// Only an offline buddy (status 0) can get the SMS limit. Type 2 keeps whatever limit was
		// set before, type 1 or a verified buddy with showRemark uses parameter 5 (default 180),
		// and others use parameter 4 (default 400).
		if (contact != null
				&& contact.getStatusLevel() == 0) {
			if (contact.type == 2) {
				return;
			}
			if (contact.type == 1 || 
					(contact.isVerified() && contact.showRemark))
				{
					try {
						String length=AppConfig.getInstance().readParameter("parameters",
								(byte) 5);
						input.maxSendLength=Integer.parseInt(length);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						input.maxSendLength=180;
					}
				}else{
					try {
						String length=AppConfig.getInstance().readParameter("parameters",
								(byte) 4);
						input.maxSendLength=Integer.parseInt(length);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						input.maxSendLength=400;
					}
				}
		}else{
			// A missing contact or one with a non-zero status uses parameter 4, falling back to
			// 400.
			try {
				String length=AppConfig.getInstance().readParameter("parameters",
						(byte) 4);
				input.maxSendLength=Integer.parseInt(length);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				input.maxSendLength=400;
			}
		}
	}

	/**
	 * The bar keeps its current height (0 after canSendIvr), the input takes its preferred height
	 * at the bottom, and the history list fills the gap. For example, container height 300, bar 20
	 * and input 40 put the list at y=20 with height 240.
	 */
	public final void layoutStacked() {
		// 0, title bar
		// 1, history list
		// 2, input field
		int x, y, w, h;
		x = y = w = h = 0;

		// 0
		Widget child = container.children[0];
		h = child.height;
		child.setBounds(0, 0, container.width, h);
		y = h;

		// 2
		child = container.children[2];
		h = child.getHeight2();

		child.setBounds(0, container.height - h, container.width, h);
		h = container.height - y - h;

		// 1
		final Widget display = container.children[1];
		display.setBounds(0, y, container.width, h);
	}

	/**
	 * Every mode clears popup and repaints. Mode 0 rebuilds the normal menu through updateMenu.
	 * Mode 3 replaces labels and actions with the single play entry and keeps the previous
	 * selectedAction. Unknown modes change nothing but the popup.
	 */
	public final void setMenuMode(byte mode) {

		switch (mode) {
		case 0:
			updateMenu(currentWindow);

			popup = null;
			GameCanvas.instance.repaint();
			return;
		case 1:
			// send/cancel
			labels = menuLabels[5];
			actions = menuCommands[5];
			selectedAction = actions[0];
			break;
		case 2:
			// play/resend
			labels = menuLabels[6];
			actions = menuCommands[6];
			selectedAction = actions[0];
			break;
		case 3:
			labels = new String[] { menuLabels[6][0] };
			actions = new int[] { menuCommands[6][0] };

			popup = null;
			GameCanvas.instance.repaint();
			return;

		case 4:
			// play/save
			labels = menuLabels[7];
			actions = menuCommands[7];
			selectedAction = actions[0];
			break;
		case 5:
			labels = menuLabels[8];
			actions = menuCommands[8];
			// Modes 5 and 8 preselect the second command, since their first label is empty.
			selectedAction = actions[1];
			break;
		case 6:
			// stop/resend
			labels = menuLabels[14];
			actions = menuCommands[13];
			selectedAction = actions[0];
			break;
		case 7:
			// stop/save
			labels = menuLabels[12];
			actions = menuCommands[11];
			selectedAction = actions[0];
			break;
		case 8:
			labels = menuLabels[3];
			actions = menuCommands[3];
			selectedAction = actions[1];
			break;
		default:
			popup = null;
			GameCanvas.instance.repaint();
			return;
		}

		popup = null;
		GameCanvas.instance.repaint();
	}

	/**
	 * Picks labels, actions and selectedAction for a conversation. state -1 and non-sendable
	 * conversations get the back-only row. Kind 4 follows ivrState, and values outside 0 to 3
	 * leave the menu unchanged. Kinds 5 and 6 switch on maxLines 12. Kinds 1 and 2 switch on
	 * maxLines and, for kind 1, on the buddy record.
	 */
	public final void updateMenu(Conversation items) {
		if (items.state == -1) {
			setMenuMode((byte) 8);
			return;
		}

		if (items != null && items.kind == 4) {
			switch (items.ivrState) {
			case 0:
				labels = menuLabels[1];
				actions = menuCommands[1];
				selectedAction = -1;
				break;

			case 1:
				labels = menuLabels[2];
				actions = menuCommands[2];
				selectedAction = -1;
				break;
			case 2:
			case 3:
				labels = menuLabels[3];
				actions = menuCommands[3];
				selectedAction = actions[1];
				break;
			}

		} else {

			if (!items.visible) {
				labels = menuLabels[3];
				actions = menuCommands[3];
				selectedAction = actions[1];
			} else if (items.kind == 6) {
				if (items.maxLines == 12) {
					labels = menuLabels[3];
					actions = menuCommands[3];
					selectedAction = actions[1];
				} else {
					labels = menuLabels[11];
					actions = menuCommands[10];
					selectedAction = -1;
				}
			} else if (items != null && items.kind == 5) {
				if (items.maxLines == 12) {
					labels = menuLabels[3];
					actions = menuCommands[3];
					selectedAction = actions[1];
				} else {
					labels = menuLabels[4];
					actions = menuCommands[4];
					selectedAction = -1;
				}
			} else {
				switch (items.kind) {
				case 1:
					switch (items.maxLines) {
					case 10: {
						ContactEntry buddy = (ContactEntry) AppContext
								.getInstance().buddyMap.get(items.key);
						if (buddy == null || buddy.type == 2) {
							labels = menuLabels[4];
							actions = menuCommands[4];
							selectedAction = -1;
							return;
						}
						// An unverified offline buddy gets the menu without invite, which pairs
						// label row 13 with command row 12.
						if (!buddy.isVerified()
								&& (buddy.getStatusLevel() == 0)) {
							labels = menuLabels[13];
							actions = menuCommands[12];
							selectedAction = -1;

						} else if (buddy.sendFlag == 0) {
							labels = menuLabels[4];
							actions = menuCommands[4];
							selectedAction = -1;
						} else {
							labels = menuLabels[0];
							actions = menuCommands[0];
							selectedAction = -1;
						}
						break;
					}

					case 11: {
						ContactEntry buddy = (ContactEntry) AppContext
								.getInstance().buddyMap.get(items.key);
						if (buddy == null || buddy.type == 2) {
							labels = menuLabels[4];
							actions = menuCommands[4];
							selectedAction = -1;
			
							return;
						}

						if (buddy.type == 1) {
							labels = menuLabels[13];
							actions = menuCommands[12];
							selectedAction = -1;
						} else {
							labels = menuLabels[9];
							actions = menuCommands[0];
							selectedAction = -1;
						}
						break;
					}
					case 12:
					case 13: {
						ContactEntry buddy = (ContactEntry) AppContext
								.getInstance().buddyMap.get(items.key);
						if (buddy != null && !buddy.isVerified()
								&& (buddy.getStatusLevel() == 0)) {
							// Here the conversation is made non-sendable and the menu is left as
							// it was.
							items.setVisible(false);
						} else {
							labels = menuLabels[4];
							actions = menuCommands[4];
							if (items.maxLines == 13) {
								// change a copy so the shared menu table stays intact
								int[] copy = new int[actions.length];
								System.arraycopy(actions, 0, copy, 0, copy.length);
								// Clears the upper 16 bits of the send entry. For example, 65540 &
								// 0xffff gives 4.
								copy[3] &= 0xffff;
								actions = copy;
							}
							selectedAction = -1;
						}
						break;
					}
					default:
						break;
					}
					break;
				case 2:

					if (items.maxLines == 12) {
						labels = menuLabels[3];
						actions = menuCommands[3];
						selectedAction = actions[1];
					} else if (items.maxLines == 10) {
						labels = menuLabels[0];
						actions = menuCommands[0];
						selectedAction = -1;
					} else if (items.maxLines == 11) {
						labels = menuLabels[9];
						actions = menuCommands[0];
						selectedAction = -1;
					}
					break;

				default:
					break;
				}
			}

		}

		// A stale popup built from the old menu is dropped.
		if (popup != null) {
			popup = null;
		}
	}

	public final void updateTitle(Conversation items) {
		if (currentWindow == items) {
			title = items.getTitle();

			requestLayout();
		}
	}

	/**
	 * Updates the title only when the screen currently shown by GameCanvas is this class.
	 */
	public static void notifyUpdate(Conversation items) {
		if (GameCanvas.getCurrent() instanceof SendMessageScreen) {
			((SendMessageScreen) GameCanvas.getCurrent()).updateTitle(items);
		}
	}

	/**
	 * Draws the header band and restores the caller's clip afterwards. Tile count is width /
	 * tileWidth, plus 1 if there is a remainder, and the loop draws that many plus one. For
	 * example, width 240 and tile 50 give 4+1=5, so tiles 0 to 5 are drawn, covering 300 pixels.
	 */
	public final void paintHeader(Graphics g) {
		int x = getAbsoluteX();
		int y = getAbsoluteY();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(x, y, this.width, UiConstants.rowHeight);

		int i = this.width / Scheduler.images[26].width
				+ Math.min(1, this.width % Scheduler.images[26].width);

		for (; i >= 0; i--) {
			Scheduler.images[26]
					.draw(g, 0, this.left + i
							* Scheduler.images[26].width,
							this.top);
			Scheduler.images[27]
					.draw(g, 0, this.left + i
							* Scheduler.images[27].width,
							this.top
									+ UiConstants.rowHeight
									- Scheduler.images[27].height);
		}

		// Fills the strip between the top and bottom tile rows.
		g.setColor(0x29a2ff);
		g.fillRect(this.left, this.top
				+ Scheduler.images[26].height, this.width,
				UiConstants.rowHeight
						- Scheduler.images[26].height
						- Scheduler.images[27].height);

		if (title != null) {
			String content = null;
			// The title is truncated to the space left after the face area, the width of a
			// five-character "HH:MM" time in bold, and fixed margins of 4, 10 and 22 pixels.
			content = StringUtil.truncate(this.title, "",
					GameCanvas.width - 4 - UiConstants.faceIndex
							- UiConstants.boldFont.stringWidth(AppConfig.getInstance().formatTimestamp(null,
									null, ":").substring(0, 5)) - 10 - 22,
					UiConstants.smallFont);
			g.setFont(UiConstants.smallFont);
			g.setColor(0xffffff);
			GameCanvas.drawText(g, content, UiConstants.faceIndex + 4,
					(UiConstants.rowHeight - g.getFont().getHeight()) / 2, 20);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Relies on the history Screen being the second child added by the constructor.
	 */
	public final Screen getScrollUp() {
		return (Screen) container.children[1];
	}

	/**
	 * Relies on the input being the third child.
	 */
	public final TextInputField getTextInput() {
		return (TextInputField) container.children[2];
	}
}
