package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 全局消息分发：接收 BaseRecord 消息，更新好友、群组与会话，并驱动界面跳转。 */
public final class MessageDispatcher implements ComponentListener, FaceSelectListener {

	private static MessageDispatcher instance;
	private Hashtable handlers = new Hashtable();

	private MessageDispatcher() {
		ConfigSession.getInstance().listener = this;
	}

	public static MessageDispatcher getInstance() {
		if (instance == null) {
			instance = new MessageDispatcher();
		}
		return instance;
	}

	/** 全局消息总线入口 —— 根据消息类型分发到各 handler */
	public final void onAppMessage(BaseRecord message) {
		StringUtil.concat(new String[]{"收到AppMsg[", message.toString(), "]，消息类型是：[",
				Integer.toString(message.type), "]，消息state是：[", Integer.toString(message.state), "]"});

		if (message.state < 200 || message.state >= 300) {
			handleError(message);
		} else {
			switch (message.type) {
				case -3 :
					break;
				case 0 :
					showStatusText("正在获取有效信息");
					break;
				case 1 :
					cacheMyInfo(message);
					break;
				case 2 : {
					ConfigData configData = (ConfigData) message;
					if (configData.enabled) {
						applyLogin(configData);
					}
					if (!PrinofenMIDlet.ready) {
						ScreenFlowController.getInstance();
						ScreenFlowController.start();
					}
					GameCanvas.instance.setState(0);
					if (ConfigSession.reconnecting) {
						GameCanvas.instance.removeLine("断线重连...");
						ConfigSession.reconnecting = false;
					}
					GameCanvas.clearOverlay();
					break;
				}
				case 3 :
					break;
				case 6 :
					dispatchToHandlers(message);
					break;
				case 7 :
				case 8 :
				case 9 :
					handleBuddyListChange((TextItem) message);
					break;
				case 10 :
					processQueue((NotificationQueue) message);
					break;
				case 11 :
					handleNewBuddy(message);
					break;
				case 12 :
					addBuddyFromMessage(message, (byte) 0);
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							"ALERT_TEXT.UI_ADDBUDY"),
						(byte) 1,
						2000);
					break;
				case 14 :
				case 15 :
				case 16 : {
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							message.type == 15
								? "ALERT_TEXT.UI_DELBUDY_CHA"
								: message.type == 14
								? "ALERT_TEXT.UI_DELBUDY_FRI"
								: "ALERT_TEXT.UI_DELBUDY_MOB"),
						(byte) 1,
						2000);
					ItemRecord2 itemRecord2 = (ItemRecord2) message;
					String sipUri = itemRecord2.type == 16
						? itemRecord2.url
						: itemRecord2.text;
					Contact2 contact =
						new Contact2(sipUri, "", null, (byte) 0, itemRecord2.count);
					BuddyTree.getInstance().changeGroupMembership(contact, (byte) -1, false);
					BuddyTree.getInstance().cleanupSpecialGroups();
					BuddyTree.getInstance();
					updateSessionsForBuddy(contact.sipUri); //这里实现更新删除好友的状态信息
					break;
				}
				case 17 :
					updateBuddies(message);
					break;
				case 18 :
					ScreenFlowController.showAlert(
						PrinofenMIDlet.instance.screen.getString(
							"COMPONENT_TEXT.UI_MOD_SELF_INFO")
							+ "成功",
						(byte) 1);
					break;
				case 19 : {
					ItemRecord2 itemRecord22 = (ItemRecord2) message;
					ConfigSession.getInstance();
					ConfigSession.personalInfo.flags = itemRecord22.position;
					setMyInfoState(itemRecord22.position);
					GameCanvas.instance.repaint();
					break;
				}
				case 20 : {
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							"ALERT_TEXT.UI_SET_BUDDYGROUP"),
						(byte) 1,
						2000);
					ItemRecord message22 = (ItemRecord) message;
					String sipUri = message22.subtitle;
					String destination = message22.link;
					String override = message22.title;
					BuddyTree.getInstance().setBuddyGroups(sipUri, destination, override);
					BuddyTree.getInstance().cleanupSpecialGroups();
					break;
				}
				case 21 :
				case 23 :
					handleBuddyBlock(message);
					break;
				case 25 :
					addBuddyFromMessage(message, (byte) 2);
					break;
				case 26 :
					addBuddyFromMessage(message, (byte) 1);
					ScreenFlowController.showAlertTimed("添加手机好友成功。",
						(byte) 1, 2000);
					break;
				case 27 :
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							"SERVER_TEXT.SYS_UNSUBCRIBEIIC"),
						(byte) 1,
						5000);
					try {
						Thread.sleep(5000L);
					} catch (Exception exception2) {
						exception2.printStackTrace();
					}

					ConfigSession.getInstance();
					ConfigSession.resetSession();
					getInstance().logout();
					PrinofenMIDlet.shutdown();
					break;
				case 28 : {
					ItemRecord2 record = (ItemRecord2) message;
					if (record.text.equals("FriendMatching")) {
						ScreenFlowController.showAlert(
							PrinofenMIDlet.instance.screen.getString(
								"SERVER_TEXT.SYS_INFO_FRIENDMATCHING_ENABLED"),
							(byte) 1);
						ConfigSession.isPrivateMode = true;
						if ("goMatch".equals(
							(String) ContactCommandScreen.paramMap.get("opttype"))) {
							ScreenFlowController.state = 24;
							ScreenFlowController.getInstance().uiLoop();
						}
						else {
							ScreenFlowController.state = 11;
							ScreenFlowController.getInstance().uiLoop();
						}
					}
					break;
				}
				case 29 : {
					ItemRecord2 record = (ItemRecord2) message;
					if (record.text.equals("FriendMatching")) {
						ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString(
							"SERVER_TEXT.SYS_INFO_FRIENDMATCHING_UNSUBSCRIBE_SUCCEED"),
							(byte) 1);
						ConfigSession.isPrivateMode = false;
					}
					break;
				}
				case 30 : {
					ItemList list = (ItemList) message;
					if (list.items != null && list.items.size() > 0) {
						StringUtil.putParam("matchResult", list.items);
						ScreenFlowController.state = 27;
						ScreenFlowController.getInstance().uiLoop();
					}
					else {
						ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString(
							"ALERT_TEXT.UI_MSPDHY"),
							(byte) 1);
						ScreenFlowController.state = 24;
						ScreenFlowController.getInstance().uiLoop();
					}
					break;
				}
				case 31 :
				case 32 : {
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							"ALERT_TEXT.UI_SET_BUDDYNAME"),
						(byte) 1,
						2000);
					ContactInfoList contactList = (ContactInfoList) message;
					boolean bool = false;
					for (int i = 0; contactList.contacts != null
							&& i < contactList.contacts.size();
						i++) {
						Contact2 contact22 =
							(Contact2) contactList.contacts.elementAt(i);
						if (mergeBuddy(contact22))
							bool = true;
					}
					if (bool) {
						BuddyTree.getInstance().saveAndRefresh();
						BuddyTree.getInstance().rebuildRows(-1, 0, false);
						BuddyTree.getInstance().refreshView();
					}
					break;
				}
				case 33 :
					handleInvitationResult(message);
					break;
				case 34 :
					break;
				case 35 :
					handleSessionAck(message);
					break;
				case 36 :
					break;
				case 38 :
					handleBuddyInvite(message);
					break;
				case 42 : {
					Chat chat2;
					(chat2 = new Chat((byte) 3)).refresh();
					chat2.addMessage(
						null,
						PrinofenMIDlet.instance.screen.getString(
							"SERVER_TEXT.UI_IVR_KSIVR")
							+ ConfigSession.pushUrl
							+ StringUtil.toDisplayName(((ItemRecord2) message).text)
							+ PrinofenMIDlet.instance.screen.getString(
								"SERVER_TEXT.UI_IVR_DLD"),
						false);
					ChatView.getInstance().addMessage(chat2);
					if (TextInputField.mode == 0
						&& !ContactSyncManager.isBusy()) {
						ScreenFlowController.state = 73;
						ScreenFlowController.getInstance().uiLoop();
					}
					break;
				}
				case 43 :
					break;
				case 45 :
					GameCanvas.clearOverlay();
					if (!ConfigSession.getInstance().active) {
						ScreenFlowController.showTimedAlert(
							PrinofenMIDlet.instance.screen.getString(
								"SERVER_TEXT.UI_IVR_DFQXYQ"),
							(byte) 1,
							3000);
					}
					break;
				case 46 :
					GameCanvas.clearOverlay();
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							"SERVER_TEXT.UI_IVR_DFYQCS"),
						(byte) 1,
						2000);
					break;
				case 47 :
					updateBuddyFields(((ContactTable) message).entries);
					break;
				case 48 : {
					ItemRecord2 itemRecord231 = (ItemRecord2) message;
					BuddyTree.getInstance().renameBuddy(
						itemRecord231.url,
						itemRecord231.text);
					break;
				}
				case 49 : {
					ItemRecord2 itemRecord232 = (ItemRecord2) message;
					BuddyTree.getInstance().renameGroup(
						itemRecord232.text,
						itemRecord232.url);
					break;
				}
				case 50 : {
					GroupListResponse groupListResponse =
						(GroupListResponse) message;
					GroupCategoryList.getInstance().setGroups(
						groupListResponse.groups);
					break;
				}
				case 51 : {
					GroupListResponse groupListResponse1 =
						(GroupListResponse) message;
					if (groupListResponse1.groups != null
						&& groupListResponse1.groups.length > 0) {
						StringUtil.putParam(
							"searchResult",
							groupListResponse1.groups);
						ScreenFlowController.state = 59;
						ScreenFlowController.getInstance().uiLoop();
					} else {
						ScreenFlowController.showAlert(
							"没有搜索到符合条件的群组",
							(byte) 1);
						ScreenFlowController.state = 58;
						ScreenFlowController.getInstance().uiLoop();
					}
					break;
				}
				case 54 :
					updateGroupMember(message);
					break;
				case 56 : {
					GroupInfo groupInfo22 = (GroupInfo) message;
					GroupCategoryList.getInstance().addOrRemoveGroup(
						groupInfo22,
						false);
					break;
				}
				case 60 : {
					GroupInfo groupInfo2 = (GroupInfo) message;
					GroupCategoryList.getInstance().updateGroup(groupInfo2);
					int storedIndex = GroupCategoryList.getInstance().
						indexOfGroup(groupInfo2.groupNumber);
					GroupInfo storedGroup = storedIndex >= 0
						? GroupCategoryList.getInstance().groups[storedIndex]
						: groupInfo2;
					if (groupInfo2 != null && groupInfo2.memberStatus == 3
						&& groupInfo2.role == 1) {
						ScreenFlowController.showAlert(
							"欢迎加入群:"
								+ storedGroup.groupName
								+ '('
								+ StringUtil.formatId(groupInfo2.groupNumber)
								+ ")！",
							(byte) 1);
						Vector vector =
							ChatView.getInstance().findByKey(
								groupInfo2.groupNumber,
								false);
						if (vector != null && vector.size() > 0) {
							Chat chat2 = (Chat) vector.elementAt(0);
							if (chat2.key.equals(groupInfo2.groupNumber)) {
								chat2.addMessage(null, "再次加入群", true);
								chat2.setVisible(true);
							}
						}
					}
					break;
				}
				case 61 : {
					StringBuffer stringBuffer = new StringBuffer();
					GroupInfo groupInfo4222 = (GroupInfo) message;
					GroupCategoryList.getInstance().addOrRemoveGroup(
						groupInfo4222,
						false);
					Vector vector =
						ChatView.getInstance().findByKey(
							groupInfo4222.groupNumber,
							false);
					stringBuffer.append(groupInfo4222.groupName);
					stringBuffer.append('(');
					stringBuffer.append(
						StringUtil.formatId(groupInfo4222.groupNumber));
					stringBuffer.append(')');
					stringBuffer.append("已经被删除！");
					boolean bool = false;
					if (vector != null && vector.size() > 0) {
						Chat chat2 = (Chat) vector.elementAt(0);
						if (chat2.key.equals(groupInfo4222.groupNumber)) {
							chat2.addMessage(
								null,
								stringBuffer.toString(),
								true);
							chat2.setVisible(false);
							bool = true;
						}
					}
					if (!bool)
						ScreenFlowController.showAlert(
							stringBuffer.toString(),
							(byte) 1);
					break;
				}
				case 62 : {
					StringBuffer stringBuffer1 = new StringBuffer();
					GroupInfo groupInfo42221 = (GroupInfo) message;
					if (ConfigSession.localUser.equals(groupInfo42221.remark)) {
						GroupCategoryList.getInstance().addOrRemoveGroup(
							groupInfo42221,
							false);
						Vector vector =
							ChatView.getInstance().findByKey(
								groupInfo42221.groupNumber,
								false);
						stringBuffer1.append("您已被");
						stringBuffer1.append(groupInfo42221.groupName);
						stringBuffer1.append('(');
						stringBuffer1.append(
							StringUtil.formatId(groupInfo42221.groupNumber));
						stringBuffer1.append(')');
						stringBuffer1.append("的管理员移除！");
						boolean bool = false;
						if (vector != null && vector.size() > 0) {
							Chat chat2 = (Chat) vector.elementAt(0);
							if (chat2.key.equals(groupInfo42221.groupNumber)) {
								chat2.addMessage(
									null,
									stringBuffer1.toString(),
									true);
								chat2.setVisible(false);
								bool = true;
							}
						}
						if (!bool)
							ScreenFlowController.showAlert(
								stringBuffer1.toString(),
								(byte) 1);
					}
					break;
				}
				case 65 : {
					GroupInfo groupInfo42222 = (GroupInfo) message;
					GroupCategoryList.getInstance();
					GroupCategoryList.notifyAdminRemoved(groupInfo42222);
					break;
				}
				case 66 : {
					GroupListResponse groupListResponse66 =
						(GroupListResponse) message;
					GroupCategoryList.getInstance().updateFromList(
						groupListResponse66);
					break;
				}
				case 68 :
					updateVoiceClip(message);
					break;
				case 901 :
					onVoiceStart(message);
					break;
				case 903 :
					handleSessionOpen(message);
					break;
				case 906 :
					handleChatMessage(message);
					break;
				case 909 :
					break;
				case 915 :
					processPendingMessages(message);
					break;
				case 923 :
					ScreenFlowController.showAlertTimed(
						PrinofenMIDlet.instance.screen.getString(
							"ALERT_TEXT.UI_REGISTRATION"),
						(byte) 1,
						5000);
					getInstance().logout();
					break;
				case 925 :
					showSendResult(message, true);
					break;
				case 926 :
					resendMessage(message);
					break;
				default :
					break;
			}
		}
	}

	/** 缓存个人信息 */
	private void cacheMyInfo(BaseRecord message) {
		StringUtil.putParam("myInfo", message);
		showStatusText("正在获取有效信息");
	}

	private static void setMyInfoState(int state) {
		GroupRecord groupRecord22 =
			(GroupRecord) ContactCommandScreen.paramMap.get("myInfo");
		groupRecord22.state = state;
		StringUtil.putParam("myInfo", groupRecord22);
	}

	private static void updateGroupMember(BaseRecord message) {
		GroupInfo groupInfo = (GroupInfo) message;
		int groupIndex =
			GroupCategoryList.getInstance().indexOfGroup(
				groupInfo.groupNumber);
		if (groupIndex != -1) {
			GroupCategoryList.getInstance().updateGroup(groupInfo);
			return;
		}
		GroupCategoryList.getInstance().addOrRemoveGroup(groupInfo, true);
	}

	private void addBuddyFromMessage(BaseRecord contacts, byte type) {
		ItemRecord2 itemRecord2 = (ItemRecord2) contacts;
		Contact2 contact2, contact3;
		BuddyTree buddyTree;
		String sipUri;
		if (type == 1) {
			contact3 =
				new Contact2(
					itemRecord2.url,
					StringUtil.toDisplayName(itemRecord2.url),
					null,
					type,
					itemRecord2.count);
			buddyTree = BuddyTree.getInstance();
			sipUri = itemRecord2.url;
		} else {
			int i = type == 2 ? 1 : itemRecord2.count;
			contact3 =
				new Contact2(
					itemRecord2.text,
					StringUtil.toDisplayName(itemRecord2.text),
					null,
					type,
					i);
			buddyTree = BuddyTree.getInstance();
			sipUri = itemRecord2.text;
		}
		contact2 = buddyTree.getBuddy(sipUri);
		contact3.remark = itemRecord2.tag;
		if (contact2 != null) {
			contact2.level = itemRecord2.count;
			contact2.remark = itemRecord2.tag;
			if (itemRecord2.remark != null
				&& itemRecord2.remark.trim().length() > 0)
				contact2.shortName = itemRecord2.remark;
			BuddyTree.getInstance().setBuddyGroup(
				contact2.sipUri,
				itemRecord2.state);
			return;
		}
		BuddyTree.getInstance().onEnter();
		if (ConfigSession.buddyIndex != null
				&& ConfigSession.buddyIndex.containsKey(contact3.sipUri)) {
			contact3.selected = true;
		}
		if (type == 2) {
			BuddyTree.getInstance().ensureSpecialGroup(true, (byte) 0);
			BuddyTree.getInstance().changeGroupMembership(contact3, (byte) -1, true);
			ConfigSession.getInstance().sendGroupMessage(
				contact3.sipUri,
				"nickname;gender;device-type",
				contact3.location);
		} else {
			if (itemRecord2.state == -2)
				BuddyTree.getInstance().ensureSpecialGroup(true, (byte) 1);
			contact3.level = itemRecord2.count;
			if (itemRecord2.remark != null
					&& itemRecord2.remark.trim().length() > 0) {
				contact3.shortName = itemRecord2.remark;
			} else if (type == 1) {
				contact3.shortName =
					StringUtil.toDisplayName(contact3.sipUri);
			}
			BuddyTree.getInstance().changeGroupMembership(
				contact3,
				itemRecord2.state,
				true);
			if (itemRecord2.count == 1 && !contact3.selected) {
				showSessionsFor(contact3.sipUri);
			}
		}
		BuddyTree.getInstance();
	}

	private void updateBuddies(BaseRecord message) {
		boolean bool = false;
		BuddyList list = (BuddyList) message;
		java.util.Hashtable table =
			BuddyTree.getInstance().buddyMap;
		Contact2 orignalBuddy = null;
		Vector incomingEntries = list.entries;
		Contact2 incomingBuddy = null;
		for (int i = 0;
			incomingEntries != null && i < incomingEntries.size();
			i++) {
			incomingBuddy = (Contact2) incomingEntries.elementAt(i);
			if (incomingBuddy == null)
				continue;
			orignalBuddy = (Contact2) table.get(incomingBuddy.sipUri);
			if (orignalBuddy == null)
				continue;
			if (incomingBuddy.nickname != null
					&& incomingBuddy.nickname.trim().length() > 0
					&& !incomingBuddy.nickname.equals(orignalBuddy.nickname)) {
				orignalBuddy.nickname = incomingBuddy.nickname;
				//更新聊天窗口的好友名称
				if (orignalBuddy.remark == null) {
					bool = true;
					refreshChatWindows(orignalBuddy);
				}
			}
			if (incomingBuddy.email != null
					&& incomingBuddy.email.trim().length() > 0)
				orignalBuddy.email = incomingBuddy.email;
			if (incomingBuddy.protocolName != null
					&& incomingBuddy.protocolName.trim().length() > 0
					&& orignalBuddy.type != 2) {
				orignalBuddy.protocolName = incomingBuddy.protocolName;
			}
			if (incomingBuddy.group != null
					&& incomingBuddy.group.trim().length() > 0
					&& !incomingBuddy.group.equals(orignalBuddy.group)) {
				orignalBuddy.group = incomingBuddy.group;
				if (!incomingBuddy.hasStatus()
						&& orignalBuddy.getStatusLevel() == 0)
					updateOnlineStatus(orignalBuddy);
				bool = true;
				BuddyTree.getInstance().updateSpecialFlags(orignalBuddy);
			}
			if (incomingBuddy.shortName != null
					&& incomingBuddy.shortName.trim().length() > 0)
				orignalBuddy.shortName = incomingBuddy.shortName;
			if (incomingBuddy.hasStatus()
					&& orignalBuddy.type != 2
					&& orignalBuddy.getStatusLevel()
						!= incomingBuddy.getStatusLevel()) {
				//从离线到在线时需要通知
				if (orignalBuddy.getStatusLevel() == 0
						&& Chat.vibrate)
					BuddyTree.notifyPending = true;
				orignalBuddy.status = incomingBuddy.getStatusLevel();
				updateOnlineStatus(orignalBuddy);
				bool = true;
				BuddyTree.getInstance().updateSpecialFlags(orignalBuddy);
			}
			if (!incomingBuddy.showRemark) {
				orignalBuddy.showRemark = false;
				updateOnlineStatus(orignalBuddy);
				bool = true;
				BuddyTree.getInstance().updateSpecialFlags(orignalBuddy);
			}
			if (incomingBuddy.hidden) {
				orignalBuddy.hasNotes = incomingBuddy.hasNotes;
			}
		}
		if (bool) {
			BuddyTree.getInstance().onEnter();
		}
		BuddyTree.getInstance().refreshView();
	}

	/** 更新聊天窗口的好友状态信息 */
	public static void refreshChatWindows(Contact2 contact) {
		Vector sessions;
		Chat chat;
		sessions = ChatView.getInstance().sessions;
		for (int i = 0; sessions != null && i < sessions.size(); i++) {
			try {
				chat = (Chat) sessions.elementAt(i);
				if (chat != null && contact != null && chat.values != null) {
					if (chat.values.containsKey(contact.sipUri)) {
						chat.values.put(
							contact.sipUri,
							contact.getDisplayName());
						if (!chat.visible && chat.kind == 1) {
							if (!ConfigSession.buddyIndex.containsKey(
								contact.sipUri)) {
								chat.setVisible(true);
								if (SendMessageScreen.instance != null
									&& GameCanvas.getCurrent()
										instanceof SendMessageScreen) {
									SendMessageScreen.instance.onClose(chat);
								}
							}
						}
						if (SendMessageScreen.instance != null) {
							SendMessageScreen.instance.refreshTitle(chat);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/** 好友在线状态发生变化 */
	private static void updateOnlineStatus(Contact2 b) {
		Vector sessions;
		Chat session;
		ChatView screen = ChatView.getInstance();
		sessions = screen.sessions;
		String sipUri = b.sipUri;
		int status = b.getStatusLevel();
		for (int i = 0; sessions != null && i < sessions.size(); i++) {
			session = (Chat) sessions.elementAt(i);
			if (sipUri.equals(session.key) && session.kind == 1) {
				if (session.flag && status > 0) {
					session.flag = false;
					if (session.count > 0) {
						if (!ConfigSession.buddyIndex.containsKey(
							session.key)) {
							session.timestamp =
								ConfigSession.getInstance().sendSms(
									session.key,
									Chat.amrSupported
											&& ConfigSession
												.isAmrParameter(
												session.audioPath),
									false);
						}
					}
					if (SendMessageScreen.instance != null) {
						SendMessageScreen.instance.onItemChanged(session);
					}
				} else if (!session.flag && status == 0) {
					session.flag = true;
					session.voiceReady = false;
					if (SendMessageScreen.instance != null) {
						if (TextInputField.mode == 1) {
							SendMessageScreen.instance.setStatus(
								0,
								11);
						}
						SendMessageScreen.instance.onItemChanged(session);
					}
					ConfigSession.getInstance();
					ConfigSession.endSession(
						session.timestamp,
						session.key);
				}
				if (SendMessageScreen.instance != null
						&& GameCanvas.getCurrent()
							instanceof SendMessageScreen) {
					SendMessageScreen.instance.onClose(session);
				}
			}
		}
	}

	private void onVoiceStart(BaseRecord message) {
		ChatMessage chatMessage = (ChatMessage) message;
		Chat chat = ChatView.getInstance().findBySessionId(message.sessionId);
		if (chat != null) {
			// 会话建立后补发暂存的消息
			if (chat.pendingTexts != null) {
				for (int i = 0; i < chat.pendingTexts.size(); i++) {
					ConfigSession.getInstance().sendMessage(chat.timestamp, (String) chat.pendingTexts.elementAt(i));
				}
				chat.pendingTexts.removeAllElements();
			}
			if (chatMessage.voiceRequested && chat.kind == 1) {
				if (ConfigSession.isAmrParameter(chat.audioPath) && chat.voiceReady) {
					if (GameCanvas.getCurrent() instanceof SendMessageScreen
							&& ChatView.getInstance().getActiveChat(false) == chat) {
						VoiceRecorder.getInstance().start();
					}
				} else {
					chat.addMessage(null, "当前会话不支持语音消息", true);
				}
			}
			chat.count = 1;
			chat.flag = false;
		}
	}

	private void onSessionFailed(BaseRecord message) {
		ChatMessage chatMessage = (ChatMessage) message;
		Chat chat = ChatView.getInstance().findBySessionId(message.sessionId);
		if (chat != null) {
			chat.count = 0;
			chat.flag = true;
			chat.voiceReady = false;
			if (chat.kind == 1 && chatMessage.voiceRequested) {
				chat.addMessage(null, "当前会话不支持语音消息", true);
			}
			if (SendMessageScreen.instance != null) {
				SendMessageScreen.instance.onItemChanged(chat);
			}
			// 会话失败时暂存的消息改为离线发送
			if (chat.pendingTexts != null) {
				if (chat.kind != 5) {
					for (int i = 0; i < chat.pendingTexts.size(); i++) {
						ConfigSession.getInstance().sendOfflineMessage(chat.key, (String) chat.pendingTexts.elementAt(i));
					}
				}
				chat.pendingTexts.removeAllElements();
			}
		}
	}

	public static Chat openSession(String sipUri, byte source) {
		Chat chat;
		(chat = new Chat(0L, 0, sipUri, ConfigSession.localUser, (byte) 1)).source = source;
		chat.refresh();
		return chat;
	}

	private void dispatchToHandlers(BaseRecord message) {
		boolean changed = false;
		try {
			ContactInfoList contactList = (ContactInfoList) message;
			for (int i = 0; contactList.contacts != null && i < contactList.contacts.size(); i++) {
				Contact2 contact = (Contact2) contactList.contacts.elementAt(i);
				String sipUri = contact.sipUri;
				if (handlers.containsKey(contact.sipUri)) {
					try {
						ComponentListener listener = (ComponentListener) handlers.get(sipUri);
						listener.onContactLoaded(contact);
						handlers.remove(sipUri);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (mergeBuddy(contact)) {
						changed = true;
					}
					Vector vector = ChatView.getInstance().findByKey(contact.sipUri, false);
					if (vector != null && vector.size() > 0) {
						for (int j = 0; j < vector.size(); j++) {
							((Chat) vector.elementAt(j)).updateMember(true, contact.sipUri, contact.getDisplayName());
						}
					}
				}
			}
			if (changed) {
				BuddyTree.getInstance().onEnter();
			}
			BuddyTree.getInstance().refreshView();
		} catch (Exception e) {
		}
	}

	private void handleChatMessage(BaseRecord message) {
		ChatMessage chatMessage = (ChatMessage) message;
		Chat chat;
		Vector vector;
		if ((chat = ChatView.getInstance().findBySessionId(message.sessionId)) == null
				&& (vector = ChatView.getInstance().findByKey(chatMessage.peerUri, false)) != null
				&& vector.size() > 0) {
			(chat = (Chat) vector.elementAt(0)).timestamp = message.sessionId;
		}
		boolean isCurrent = false;
		if (chat != null && chat.kind != 4 && chat.kind != 6) {
			if (ChatView.getInstance().currentView() == ChatView.getInstance().view) {
				isCurrent = true;
			}
			if (chatMessage.state == -1) {
				chat.addMessage(null,
					PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_MSG_TIMEOUT1")
						+ chatMessage.content
						+ PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_MSG_TIMEOUT2"),
					isCurrent);
				return;
			}
			if (chatMessage.peerName != null) {
				chat.values.put(chatMessage.peerUri, chatMessage.peerName);
			}
			String sender;
			if (chatMessage.msgType != ChatMessage.TYPE_INSTANT && chatMessage.msgType != ChatMessage.TYPE_OFFLINE) {
				if (chatMessage.msgType == ChatMessage.TYPE_SYSTEM) {
					chat.addMessage(null, chatMessage.content, isCurrent);
					return;
				}
				if (!chat.visible) {
					return;
				}
				sender = chatMessage.fromUri;
			} else {
				if (chatMessage.type == 926) {
					chat.addAttachmentMessage(chatMessage.peerUri, chatMessage.content, chatMessage.extraType, null, 2,
						isCurrent, false, chatMessage.extra);
					return;
				}
				sender = chatMessage.peerUri;
			}
			chat.addMessage(sender, chatMessage.content, isCurrent);
			TextInputField.notifyMessage(chatMessage.content, false);
			return;
		}
		if (chatMessage.msgType == ChatMessage.TYPE_INSTANT) {
			Chat newChat = new Chat(chatMessage.sessionId, chatMessage.sequence, chatMessage.peerUri, null, (byte) 1);
			ChatMessage voiceClip;
			if ((voiceClip = (ChatMessage) ContactCommandScreen.paramMap.get("voice_clip")) != null
					&& voiceClip.sessionId == newChat.timestamp) {
				newChat.audioPath = voiceClip.audioPath;
				newChat.voiceReady = true;
				ContactCommandScreen.paramMap.remove("voice_clip");
			}
			if (SendMessageScreen.instance != null) {
				SendMessageScreen.instance.onItemChanged(newChat);
			}
			if (chatMessage.contentType != 0 && chatMessage.contentType == 94) {
				newChat.kind = 7;
			} else {
				newChat.refresh();
			}
			newChat.count = 1;
			if (chatMessage.type == 926) {
				newChat.addAttachmentMessage(chatMessage.peerUri, chatMessage.content, chatMessage.extraType, null, 2,
					true, false, chatMessage.extra);
			} else {
				newChat.addMessage(chatMessage.peerUri, chatMessage.content, true);
				if (newChat.kind != 7) {
					TextInputField.notifyMessage(chatMessage.content, false);
				}
			}
			ChatView.getInstance().addMessage(newChat);
			if (GameCanvas.getCurrent() instanceof MainScreen && !ContactSyncManager.isBusy()) {
				ScreenFlowController.state = 73;
				ScreenFlowController.getInstance().uiLoop();
			}
			if (newChat.kind == 7) {
				newChat.setVisible(false);
			}
		}
	}

	private void resendMessage(BaseRecord message) {
		ChatMessage chatMessage;
		(chatMessage = (ChatMessage) message).content = StringUtil.concat(new String[]{UiResources.faceCodes[39][0],
				new StringBuffer().append('\0').append(chatMessage.extra).append('\u0001').toString()});
		chatMessage.msgType = ChatMessage.TYPE_INSTANT;
		chatMessage.contentType = 0;
		handleChatMessage(chatMessage);
	}

	private static void updateVoiceClip(BaseRecord message) {
		ChatMessage chatMessage = (ChatMessage) message;
		Vector vector;
		if ((vector = ChatView.getInstance().findByKey(chatMessage.peerUri, false)) != null && vector.size() > 0) {
			for (int i = 0; i < vector.size(); i++) {
				((Chat) vector.elementAt(i)).audioPath = chatMessage.audioPath;
			}
		}
	}

	private static void showSendResult(BaseRecord message, boolean success) {
		ChatMessage chatMessage = (ChatMessage) message;
		long sessionId = chatMessage.sessionId;
		Chat chat;
		if ((chat = ChatView.getInstance().findBySessionId(sessionId)) != null) {
			chat.setMessageStatus(chatMessage.messageId, PrinofenMIDlet.instance.screen.getString(
				success ? "COMPONENT_TEXT.TEXT_SEND_OK" : "COMPONENT_TEXT.TEXT_SEND_FAIL"));
		}
	}

	private void processPendingMessages(BaseRecord message) {
		ChatMessage chatMessage;
		Vector changes = (chatMessage = (ChatMessage) message).memberChanges;
		while (changes != null && 0 < changes.size()) {
			String[] change;
			String sipUri = (change = (String[]) changes.elementAt(0))[1];
			String s1 = "";
			boolean joined = false;
			String displayName = StringUtil.toDisplayName(sipUri);
			changes.removeElementAt(0);
			Chat chat;
			if ((chat = ChatView.getInstance().findBySessionId(message.sessionId)) != null) {
				new StringBuffer()
						.append("当前会话在显示中，更新新加入的会话内容：")
						.append(s1).toString();
				if (change[0].equals(String.valueOf(ChatMessage.MEMBER_JOINED))) {
					joined = true;
				} else if (change[0].equals(String.valueOf(ChatMessage.MEMBER_LEFT))) {
					if (!chat.visible || chat.kind == 4 || chat.values == null || !chat.values.containsKey(sipUri)) {
						continue;
					}
					chat.addMessage(null,
						new StringBuffer().append(chat.values.get(sipUri))
							.append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LIKAIHUIHUA")).toString(),
						true);
					joined = false;
					boolean noOthers = true;
					Enumeration enumeration = chat.values.keys();
					while (enumeration.hasMoreElements()) {
						String member;
						if ((member = (String) enumeration.nextElement()).equals(sipUri)
								|| member.equals(ConfigSession.localUser)
								|| ConfigSession.buddyIndex.containsKey(member)) {
							continue;
						}
						// 只剩一位对方时转为一对一会话
						if (chat.values.size() == 3) {
							ConfigSession.getInstance();
							ConfigSession.endSession(chat.timestamp, chat.key);
							chat.count = 0;
							chat.key = member;
							chat.kind = 1;
							chat.timestamp = 0L;
							chat.sequence = 1;
						}
						noOthers = false;
						break;
					}
					if (noOthers) {
						noOthers = false;
						chat.addMessage(null,
							PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS2"), true);
						chat.setVisible(false);
					}
					if (noOthers) {
						if (!chat.flag && chat.count == 1) {
							ConfigSession.getInstance();
							ConfigSession.endSession(chat.timestamp, chat.key);
						}
						ChatView.getInstance().removeChat(chat);
						return;
					}
				}
				chat.updateMember(joined, sipUri, displayName);
				if (chat.values.size() == 1 && !joined) {
					chat.count = 0;
					chat.key = sipUri;
					chat.kind = 1;
					chat.timestamp = 0L;
					chat.sequence = 1;
					chat.refresh();
				}
				SendMessageScreen.updateMembers(chat);
				if (SendMessageScreen.instance != null) {
					SendMessageScreen.instance.onItemChanged(chat);
				}
			}
		}
	}

	private static void handleSessionAck(BaseRecord message) {
		ItemRecord2 record = (ItemRecord2) message;
		Chat chat;
		Vector vector;
		if ((chat = ChatView.getInstance().findBySessionId(message.sessionId)) == null
				&& (vector = ChatView.getInstance().findByKey(record.text, true)) != null && vector.size() > 0) {
			chat = (Chat) vector.elementAt(0);
		}
		if (chat != null && chat.kind == 4) {
			chat.setInviteState(record.text, (byte) 4, record.sessionId);
		}
	}

	private void handleInvitationResult(BaseRecord message) {
		ChatMessage chatMessage = (ChatMessage) message;
		Chat chat;
		Vector vector;
		if ((chat = ChatView.getInstance().findBySessionId(message.sessionId)) == null
				&& (vector = ChatView.getInstance().findByKey(chatMessage.peerUri, true)) != null
				&& vector.size() > 0) {
			Chat first;
			if ((first = (Chat) vector.elementAt(0)).inviteState != 3) {
				first.inviteState = 1;
				first.setInviteState(chatMessage.peerUri, (byte) 1, message.sessionId);
			}
			return;
		}
		if (chat != null && chat.inviteState != 3) {
			chat.inviteState = 1;
			chat.setInviteState(chatMessage.peerUri, (byte) 1, message.sessionId);
		}
	}

	private void handleBuddyInvite(BaseRecord message) {
		ContactSyncManager.cancelSync();
		ChatMessage chatMessage = (ChatMessage) message;
		String name;
		InviteDialog dialog;
		if ((name = BuddyTree.getInstance().findDisplayName(chatMessage.callerUri)) == null) {
			// 名称未知时先查询昵称，结果回来后再显示
			dialog = new InviteDialog((byte) 2, "", this, 0);
			ConfigSession.getInstance().sendGroupMessage(chatMessage.callerUri, "nickname", null);
			getInstance().registerHandler(chatMessage.callerUri, dialog);
		} else {
			(dialog = new InviteDialog((byte) 2,
				new StringBuffer().append(StringUtil.fitText(name, "", InviteDialog.font, UiResources.screenWidth))
					.append(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_JDYQ")).toString(),
				this, 0)).show();
		}
		dialog.sessionId = chatMessage.sessionId;
		dialog.sequence = chatMessage.sequence;
		dialog.callerUri = chatMessage.callerUri;
	}

	private void handleSessionOpen(BaseRecord message) {
		ChatMessage chatMessage = (ChatMessage) message;
		Chat chat;
		if ((chat = ChatView.getInstance().findBySessionId(chatMessage.sessionId)) != null) {
			chat.sequence = chatMessage.sequence;
			chat.key = chatMessage.peerUri;
			chat.count = 1;
			return;
		}
		Chat newChat;
		(newChat = createGroupSession(chatMessage.sessionId, chatMessage.peerUri, chatMessage.fromUri)).timestamp =
			chatMessage.sessionId;
		newChat.sequence = chatMessage.sequence;
		newChat.count = 1;
		ChatView.getInstance().addMessage(newChat);
		if (GameCanvas.getCurrent() instanceof MainScreen && !ContactSyncManager.isBusy()) {
			ScreenFlowController.state = 73;
			ScreenFlowController.getInstance().uiLoop();
		}
	}

	/** 以 sipUri 启动聊天会话 */
	public static void openChat(String sipUri, byte b) {
			getInstance();
			Chat session = openSession(sipUri, b);

			ChatView screen = ChatView.getInstance();
			screen.addMessage(session);
	}

	private static Chat createGroupSession(long sessionId, String sipUri, String owner) {
		Chat chat;
		(chat = new Chat(sessionId, 0, sipUri, owner, (byte) 2)).refresh();
		return chat;
	}

	public static Chat createSession(long sessionId, String sipUri, String owner) {
		Chat chat;
		(chat = new Chat(sessionId, sipUri, owner)).timestamp = sessionId;
		chat.refresh();
		return chat;
	}

	private void handleBuddyBlock(BaseRecord message) {
		ItemRecord2 record = (ItemRecord2) message;
		Hashtable table = BuddyTree.getInstance().buddyMap;
		for (int i = 0; record.uriList != null && i < record.uriList.size(); i++) {
			String sipUri = (String) record.uriList.elementAt(i);
			Contact2 contact = (Contact2) table.get(sipUri);
			if (message.type == 21) {
				if (contact != null) {
					contact.selected = true;
					ConfigSession.buddyIndex.put(sipUri, contact.getDisplayName());
				} else if (sipUri.equals(ConfigSession.getInstance().lastContact[0])
						&& ConfigSession.getInstance().lastContact[1] != null) {
					ConfigSession.buddyIndex.put(sipUri, ConfigSession.getInstance().lastContact[1]);
				} else {
					ConfigSession.buddyIndex.put(sipUri, StringUtil.toDisplayName(sipUri));
				}
				updateSessionsForBuddy(sipUri);
			} else if (message.type == 23) {
				if (contact != null) {
					contact.selected = false;
				}
				ConfigSession.buddyIndex.remove(sipUri);
				showSessionsFor(sipUri);
			}
		}
		BuddyTree.getInstance();
		BuddyTree.getInstance().refreshView();
	}

	/** 隐藏与该好友相关的会话 */
	private static void updateSessionsForBuddy(String sipUri) {
		ChatView.getInstance();
		Vector vector = ChatView.findByMember(sipUri);
		byte index = 0;
		while (true) {
			byte current = index;
			if (vector == null || current >= vector.size()) {
				return;
			}
			Chat chat;
			if ((chat = (Chat) vector.elementAt(current)).kind != 1) {
				if (chat.kind == 2 || chat.kind == 6) {
					Enumeration enumeration = chat.values.keys();
					boolean noOthers = true;
					while (enumeration.hasMoreElements()) {
						String member;
						if (!(member = (String) enumeration.nextElement()).equals(sipUri)
								&& !member.equals(ConfigSession.localUser)
								&& !ConfigSession.buddyIndex.containsKey(member)) {
							noOthers = false;
							break;
						}
					}
					if (chat.values.size() == 2) {
						noOthers = true;
					}
					if (noOthers) {
						chat.setVisible(false);
					}
				}
			} else {
				chat.setVisible(false);
			}
			index = (byte) (current + 1);
		}
	}

	/** 重新显示与该好友相关的会话 */
	private void showSessionsFor(String sipUri) {
		ChatView.getInstance();
		Vector vector;
		if ((vector = ChatView.findByMember(sipUri)) != null && vector.size() > 0) {
			for (int i = 0; i < vector.size(); i++) {
				((Chat) vector.elementAt(i)).setVisible(true);
			}
		}
	}

	private static void handleNewBuddy(BaseRecord message) {
		ItemRecord2 record;
		if ((record = (ItemRecord2) message).count == 1) {
			Contact2 contact = new Contact2(record.text, StringUtil.toDisplayName(record.text), record.tag, (byte) 0,
				record.count);
			BuddyTree.getInstance().changeGroupMembership(contact, record.state, true);
			BuddyTree.getInstance();
		}
	}

	public final void logout() {
		ConfigSession.getInstance();
		String saved = ConfigSession.loadRecord("parameters", (byte) 14);
		String current = ConfigSession.getInstance().getParametersVersion();
		if ((saved == null || current == null || !current.equals(saved)) && !GroupCategoryList.getInstance().parametersSaved) {
			ConfigSession.getInstance().saveGroupParameters(GroupCategoryList.getInstance().categories,
				GroupCategoryList.getInstance().groupNumbers, GroupCategoryList.getInstance().groupNames);
		}
		resetBuddyStatus(true);
		if (BuddyTree.getInstance() != null && BuddyTree.getInstance().groupNodes != null) {
			for (int i = 0; i < BuddyTree.getInstance().groupNodes.length; i++) {
				BuddyTree.getInstance().groupNodes[i].count = 0;
			}
		}
		if (MainScreen.getInstance().currentTab == 5) {
			BuddyTree.getInstance().setMode((byte) 0);
			MainScreen.getInstance().resetTab();
		}
		ConfigSession.getInstance().disconnect(true);
		GameCanvas.clearOverlay();
		ScreenFlowController.state = 7;
		ChatView chatView;
		if ((chatView = ChatView.getInstance()).sessions != null) {
			// 只保留一对一会话
			for (int i = 0; i < chatView.sessions.size(); i++) {
				Chat chat;
				if ((chat = (Chat) chatView.sessions.elementAt(i)).kind != 1) {
					chatView.removeChat(chat);
					i--;
				}
			}
		}
		ScreenFlowController.getInstance().uiLoop();
	}

	public static void resetBuddyStatus(boolean offline) {
		BuddyTree buddyTree;
		if ((buddyTree = BuddyTree.getInstance()) != null) {
			for (int i = 0; i < buddyTree.buddyKeys.length; i++) {
				Contact2 contact = (Contact2) buddyTree.buddyMap.get(buddyTree.buddyKeys[i]);
				if (offline) {
					contact.status = 0;
				}
			}
		}
	}

	private static boolean mergeBuddy(Contact2 contact) {
		boolean changed = false;
		if (!contact.hasInfo) {
			return false;
		}
		try {
			Hashtable table;
			if (BuddyTree.getInstance() != null && (table = BuddyTree.getInstance().buddyMap) != null) {
				Contact2 stored;
				if ((stored = (Contact2) table.get(contact.sipUri)) != null) {
					if (contact.shortName != null && contact.shortName.trim().length() > 0) {
						stored.shortName = contact.shortName;
					}
					if (contact.nickname != null && contact.nickname.trim().length() > 0) {
						stored.nickname = contact.nickname;
						changed = true;
					}
					if (contact.showRemark != stored.showRemark) {
						stored.showRemark = contact.showRemark;
						BuddyTree.getInstance().updateSpecialFlags(stored);
					}
					stored.signature = contact.signature;
					stored.portrait = contact.portrait;
					if (contact.location != null && contact.location.trim().length() > 0) {
						stored.location = contact.location;
					}
					if (contact.hasRemark) {
						stored.remark = contact.remark;
						changed = true;
						refreshChatWindows(stored);
					}
				}
				if (ConfigSession.buddyIndex.get(contact.sipUri) != null) {
					ConfigSession.buddyIndex.put(contact.sipUri, contact.getDisplayName());
				}
			}
		} catch (Exception e) {}
		return changed;
	}

	private static void updateBuddyFields(Hashtable hashtable) {
		Enumeration enumeration = hashtable.keys();
		while (enumeration.hasMoreElements()) {
			String sipUri = (String) enumeration.nextElement();
			if (BuddyTree.getInstance().buddyMap.containsKey(sipUri)) {
				((Contact2) BuddyTree.getInstance().buddyMap.get(sipUri)).remark = ((String[]) hashtable.get(sipUri))[1];
				continue;
			}
			if (ConfigSession.buddyIndex.containsKey(sipUri)) {
				String[] values = (String[]) hashtable.get(sipUri);
				ConfigSession.buddyIndex.put(sipUri, values[1]);
			}
		}
	}

	private void processQueue(NotificationQueue queue) {
		boolean changed = false;
		while (queue.notices != null && queue.notices.size() > 0) {
			ContactCommandScreen current;
			if (GameCanvas.getCurrent() instanceof ContactCommandScreen
					&& (current = (ContactCommandScreen) GameCanvas.getCurrent()).pageType == 17) {
				// 正在显示的加好友申请仍在队列中时暂不处理
				Object[] shown = (Object[]) ContactCommandScreen.paramMap.get("addbuddyApply");
				byte shownType = (Byte) shown[0];
				String shownUri = (String) shown[1];
				for (int i = 0; queue.notices != null && i < queue.notices.size(); i++) {
					Object[] notice = (Object[]) queue.notices.elementAt(i);
					if (((Byte) notice[0]).byteValue() == shownType && shownUri.equals((String) notice[1])) {
						return;
					}
				}
			}
			Object[] notice;
			switch ((Byte) (notice = (Object[]) queue.notices.elementAt(0))[0]) {
				case -11:
					ContactSyncManager.cancelSync();
					final Object[] request = notice;
					// The request waits for the main screen on its own thread, so the notices
					// behind it are not held up; the lock still shows requests one at a time.
					new Thread() {
						public final void run() {
							synchronized (MessageDispatcher.class) {
								while (!(GameCanvas.getCurrent() instanceof MainScreen)) {
									try {
										Thread.sleep(2000L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								StringUtil.putParam("addbuddyApply", request);
								ScreenFlowController.state = 16;
								ScreenFlowController.getInstance().uiLoop();
							}
						}
					}.start();
					break;
				case -7: {
					String sipUri = (String) notice[2];
					Contact2 contact;
					if ((contact = BuddyTree.getInstance().getBuddy(sipUri)) != null && contact.type == 2) {
						Contact2 removed = new Contact2(sipUri, "", "", (byte) 2, 1);
						BuddyTree.getInstance().changeGroupMembership(removed, (byte) -1, false);
						BuddyTree.getInstance();
						BuddyTree.getInstance().cleanupSpecialGroups();
						break;
					}
					return;
				}
				case -6: {
					String sipUri = (String) notice[2];
					Contact2 removed = new Contact2(sipUri, "", "", (byte) 1, 1);
					BuddyTree.getInstance().changeGroupMembership(removed, (byte) -1, false);
					BuddyTree.getInstance();
					break;
				}
				case -5: {
					String sipUri = (String) notice[2];
					byte level = (Byte) notice[3];
					BuddyTree.getInstance().getBuddy(sipUri).level = level;
					BuddyTree.getInstance();
					if (level == 1) {
						ConfigSession.getInstance().subscribePresence(sipUri);
					}
					changed = true;
					break;
				}
				case -4: {
					String sipUri = (String) notice[2];
					byte level = (Byte) notice[3];
					BuddyTree.getInstance().getBuddy(sipUri).level = level;
					BuddyTree.getInstance();
					changed = true;
					break;
				}
				case -2:
				case -1: {
					byte level = (Byte) notice[4];
					String sipUri = (String) notice[2];
					Contact2 contact;
					if ((contact = BuddyTree.getInstance().getBuddy(sipUri)) == null && ((Byte) notice[0]).byteValue() == -2) {
						return;
					}
					if (contact == null) {
						break;
					}
					contact.level = level;
					contact.selected = (Boolean) notice[6];
					if (level == 1) {
						String uri = (String) notice[2];
						BuddyTree.getInstance();
						if (!contact.selected) {
							showSessionsFor(uri);
						} else {
							ConfigSession.getInstance().sendGroupMessage(uri, "nickname", contact.location);
						}
					}
					changed = true;
					break;
				}
				default:
					break;
			}
			queue.notices.removeElementAt(0);
		}
		if (changed) {
			BuddyTree.getInstance().onEnter();
		}
	}

	private static void handleBuddyListChange(TextItem item) {
		Contact2 group = new Contact2(item.id, item.name);
		switch (item.type) {
			case 7: {
				BuddyTree buddyTree;
				if ((buddyTree = BuddyTree.getInstance()) != null) {
					buddyTree.addGroup(group);
				}
				ScreenFlowController.showAlertTimed(
					PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CREATE_BUDDYLIST"), (byte) 1, 2000);
				ConfigSession.getInstance().syncBuddyLists();
				break;
			}
			case 8:
				BuddyTree.getInstance().updateGroup(group);
				ScreenFlowController.showAlertTimed(
					PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SET_BUDDYLIST"), (byte) 1, 2000);
				break;
			case 9:
				BuddyTree.getInstance().getBuddy(item.id);
				ScreenFlowController.showAlertTimed(
					PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DEL_BUDDYLIST"), (byte) 1, 2000);
				break;
			default:
				break;
		}
		BuddyTree.getInstance();
	}

	private static void showStatusText(String text) {
		if (GameCanvas.getCurrent() instanceof LoadingScreen) {
			((LoadingScreen) GameCanvas.getCurrent()).message = new StringBuffer().append(text).append("...").toString();
		}
	}

	private static String timeoutText(BaseRecord message) {
		String key;
		switch (message.type) {
			case 0:
				key = "COMPONENT_TEXT.UI_REG_LOGIN";
				break;
			case 4:
				key = "COMPONENT_TEXT.UI_LOGON_HQGRXX";
				break;
			case 6:
				key = "COMPONENT_TEXT.UI_LOGON_HQHYLB";
				break;
			case 7:
				key = "COMPONENT_TEXT.UI_CREATE_GROUP";
				break;
			case 8:
				key = "COMPONENT_TEXT.UI_MODIFY_GRP";
				break;
			case 9:
				key = "COMPONENT_TEXT.UI_DEL_GRP";
				break;
			case 11:
			case 12:
			case 13:
			case 26:
				key = "COMPONENT_TEXT.UI_XZHY";
				break;
			case 14:
			case 15:
			case 16:
				key = "COMPONENT_TEXT.UI_DEL_BUDDY";
				break;
			case 18:
			case 19:
			case 37:
				key = "COMPONENT_TEXT.UI_MOD_SELF_INFO";
				break;
			case 20:
			case 31:
			case 32:
				key = "COMPONENT_TEXT.UI_MOD_BUDDY";
				break;
			case 21:
				key = "COMPONENT_TEXT.UI_BLOCK_BUDDY";
				break;
			case 23:
				key = "COMPONENT_TEXT.CANCEL_BLOCK";
				break;
			case 27:
			case 29:
				key = "COMPONENT_TEXT.CLOSE_IIC";
				break;
			case 28:
				key = "COMPONENT_TEXT.OPEN_IIC";
				break;
			case 30:
				key = "COMPONENT_TEXT.UI_MATCH_FRIEND";
				break;
			case 33:
				key = "COMPONENT_TEXT.INVITE_CHAT";
				break;
			default:
				key = "COMPONENT_TEXT.SERVER";
				break;
		}
		String action = PrinofenMIDlet.instance.screen.getString(key);
		return new StringBuffer().append(action).append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.REQ_TIME_OUT")).toString();
	}

	private void handleError(BaseRecord message) {
		String code = Integer.toString(message.state);
		byte nextState;
		if (message.state == -1) {
			if (message instanceof ChatMessage) {
				ChatMessage chatMessage;
				if ((chatMessage = (ChatMessage) message).type == 906) {
					handleChatMessage(chatMessage);
					return;
				}
				if (chatMessage.type == 900) {
					onSessionFailed(message);
					return;
				}
				if (chatMessage.type == 925) {
					showSendResult(message, false);
					return;
				}
				return;
			}
			if (message.type != 0) {
				ScreenFlowController.showAlert(timeoutText(message), (byte) 1);
				return;
			}
			// 登录连续超时两次才跳转
			ConfigSession.timeoutCount++;
			if (ConfigSession.timeoutCount < 2) {
				return;
			}
			ConfigSession.timeoutCount = 0;
			nextState = 53;
		} else {
			if (message.type == 901) {
				onSessionFailed(message);
				return;
			}
			if (message.type == 33) {
				ChatMessage chatMessage = (ChatMessage) message;
				Chat chat;
				Vector vector;
				if ((chat = ChatView.getInstance().findBySessionId(message.sessionId)) == null
						&& (vector = ChatView.getInstance().findByKey(chatMessage.peerUri, true)) != null
						&& vector.size() > 0) {
					Chat first;
					if ((first = (Chat) vector.elementAt(0)).inviteState != 3) {
						first.setInviteState(chatMessage.peerUri, (byte) 2, chatMessage.sessionId);
					}
					return;
				}
				if (chat != null && chat.inviteState != 3) {
					chat.setInviteState(chatMessage.peerUri, (byte) 2, chatMessage.sessionId);
					return;
				}
				return;
			}
			if (message.type == 925) {
				showSendResult(message, false);
				return;
			}
			if (message.type == 905) {
				ChatMessage chatMessage = (ChatMessage) message;
				if (message.state != 480 && message.state != 481) {
					boolean isCurrent = false;
					Chat chat;
					if ((chat = ChatView.getInstance().findBySessionId(chatMessage.sessionId)) != null) {
						if (ChatView.getInstance().currentView() == ChatView.getInstance().view) {
							isCurrent = true;
						}
						chat.addMessage(null,
							new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_MSG_TIMEOUT1"))
								.append(chatMessage.content)
								.append(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_MSG_TIMEOUT2")).toString(),
							isCurrent);
						return;
					}
					return;
				}
				// 对方不在线时改为短信发送
				Chat chat;
				if ((chat = ChatView.getInstance().findBySessionId(message.sessionId)) != null) {
					chat.count = 0;
				}
				ConfigSession.getInstance().sendAsSms(chatMessage.content);
				return;
			}
			if (message.type == -2) {
				if (message.state == StatusCode.FATAL_ERROR) {
					ScreenFlowController.showAlert(((ErrorRecord) message).message, (byte) 1);
					ConfigSession.getInstance();
					ConfigSession.resetSession();
					getInstance().logout();
					PrinofenMIDlet.shutdown();
					return;
				}
				if (message.state != StatusCode.NEED_RELOGIN && message.state != StatusCode.TOKEN_EXPIRED) {
					ScreenFlowController.showAlert(((ErrorRecord) message).message, (byte) 1);
					getInstance().logout();
					return;
				}
				ConfigSession.token = null;
				if (!PrinofenMIDlet.ready) {
					ConfigSession.getInstance().disconnect(true);
					nextState = 4;
				} else {
					nextState = 53;
				}
			} else {
				if (!(message instanceof ErrorRecord)) {
					return;
				}
				ErrorRecord error;
				if ((error = (ErrorRecord) message).message != null) {
					ScreenFlowController.showErrorAlert(error.message, (byte) 1, code);
					if (message.type != 30 && message.type != 28) {
						return;
					}
					nextState = 11;
				} else {
					String text;
					if (message.state == 404) {
						text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_404_ERROR");
						ScreenFlowController.showErrorAlert(text, (byte) 1, code);
					} else if (message.state >= 400 && message.state < 500) {
						text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_BAD_REQUEST");
						ScreenFlowController.showErrorAlert(text, (byte) 1, code);
					} else if (message.state == 504) {
						text = timeoutText(message);
						ScreenFlowController.showErrorAlert(text, (byte) 1, code);
					} else if (message.state >= 500 && message.state < 600) {
						text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SERVER_INTERNAL_ERROR");
						ScreenFlowController.showErrorAlert(text, (byte) 1, code);
					}
					if (message.type != 30 && message.type != 28) {
						return;
					}
					nextState = 11;
				}
			}
		}
		ScreenFlowController.state = nextState;
		ScreenFlowController.getInstance().uiLoop();
	}

	private static void applyLogin(ConfigData configData) {
		BuddyTree.loadLoginData(configData.groups, configData.contacts, configData.mobileContacts,
			configData.chatContacts, configData.blocked);
	}

	public final void registerHandler(String sipUri, ComponentListener listener) {
		handlers.put(sipUri, listener);
	}

	public final void onContactLoaded(Contact2 contact) {}

	public final void onSelected(int index, int value) {}
}
