package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageHandler implements ContactListener, ActionHandler {

   private static MessageHandler instance;
   private Hashtable handlers = new Hashtable();
   private static Hashtable pendingBuddies = new Hashtable();

   private MessageHandler() {
      ChatSession.getInstance().connection = this;
   }

   public static final MessageHandler getInstance() {
      if (instance == null) instance = new MessageHandler();
      return instance;
   }

   public final void onResultReceived(BaseItem result) {
      if (result.statusCode >= 200 && result.statusCode < 300) {
         switch (result.kind) {
            case 0: this.showLoadingText("\u6b63\u5728\u83b7\u53d6\u6709\u6548\u4fe1\u606f"); break;
            case 1: this.saveMyInfo(result); break;
            case 2: {
               ExtendedItem ext;
               if ((ext = (ExtendedItem)result).enabled) this.saveBuddyData(ext);
               try {
                  Thread.sleep(1000L);
               } catch (InterruptedException ex) {
               }

               ChatSession.getInstance().connected = true;
               if (ChatSession.getInstance().contacts != null) {
                  for (byte i = 0; i < ChatSession.getInstance().contacts.size(); ++i) {
                     ChatSession.getInstance().outbox.addElement(ChatSession.getInstance().contacts.elementAt(i));
                  }

                  ChatSession.getInstance().contacts.removeAllElements();
                  ChatSession.getInstance().contacts = null;
               }

               if (!PrinofenMIDlet.networkBusy) ScreenController.getInstance().onSessionReady((byte)4);
               MainCanvas.instance.removeItemAt(0);
               if (ChatSession.reconnecting) {
                  MainCanvas.instance.removeItem("\u65ad\u7ebf\u91cd\u8fde...");
                  ChatSession.reconnecting = false;
               }

               MainCanvas.closeOverlay();
               break;
            }
            case 6: this.handleBuddyStatus(result); break;
            case 7: case 8: case 9: this.handleBuddyListChange((GroupEntry)result); break;
            case 10: this.handlePendingQueue((TreeGroup)result); break;
            case 11: this.handleBuddyAdd(result); break;
            case 12: this.handleBuddyInfo(result, (byte)0); ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_ADDBUDY"), (byte)1, 2000); break;
            case 14: case 15: case 16: {
               GroupItem groupItem = (GroupItem)result;
               String contactUri = groupItem.kind == 16 ? groupItem.code : groupItem.groupName;
               ContactInfo buddy = new ContactInfo(contactUri, "", (String)null, (byte)0, groupItem.count);
               if (BuddyList.getInstance().containsBuddy(buddy)) ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString(result.kind == 15 ? "ALERT_TEXT.UI_DELBUDY_CHA" : (result.kind == 14 ? "ALERT_TEXT.UI_DELBUDY_FRI" : "ALERT_TEXT.UI_DELBUDY_MOB")), (byte)1, 2000);
               BuddyList.getInstance().updateBuddyPresence(buddy, (byte)-1, false);
               BuddyList.getInstance().pruneSpecialGroups();
               BuddyList.getInstance();
               this.handleBuddyRemoveNotice(buddy.uri);
               break;
            }
            case 17: {
               System.currentTimeMillis();
               this.updateBuddies(result);
               System.currentTimeMillis();
               break;
            }
            case 18: ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MOD_SELF_INFO") + "成功", (byte)1); break;
            case 19: {
               GroupItem gi = (GroupItem)result;
               ChatSession.getInstance();
               ChatSession.selfProfile.score = gi.index;
               this.updateMyInfoState(gi.index);
               MainCanvas.instance.repaint();
               break;
            }
            case 20: {
               if (PrinofenMIDlet.hasUpdate) {
                  PrinofenMIDlet.hasUpdate = false;
                  ScreenController.showTimedAlert("从该组删除好友成功", (byte)1, 2000);
               } else {
                  ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SET_BUDDYGROUP"), (byte)1, 2000);
               }

               String newGroupName = ((NotifyMessage)result).url;
               String oldGroupName = ((NotifyMessage)result).label;
               String ccpGroupId = ((NotifyMessage)result).text;
               BuddyList.getInstance().setBuddyGroups(newGroupName, oldGroupName, ccpGroupId);
               BuddyList.getInstance().pruneSpecialGroups();
               break;
            }
            case 21: case 23: {
               this.handleBuddyBlockChange(result);
               break;
            }
            case 25: this.handleBuddyInfo(result, (byte)2); break;
            case 26: this.handleBuddyInfo(result, (byte)1);
            ScreenController.showTimedAlert("添加手机好友成功。", (byte)1, 2000);
            break;
            case 27: {
               ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_UNSUBCRIBEIIC"), (byte)1, 5000);

               try {
                  Thread.sleep(5000L);
               } catch (Exception ex) {
               }

               ChatSession.getInstance();
               ChatSession.deleteStores();
               MessageHandler.getInstance().logout(false);
               PrinofenMIDlet.exitApp();
               break;
            }
            case 28: {
               GroupItem gi = (GroupItem)result;
               if (gi.method == 11) {
                  String messageText = null;
                  switch (gi.statusCode) {
                     case 200: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_WAIT_AFTER_COMMIT_REQUEST"); break;
                     case 400: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_BAD_REQUEST"); break;
                     case 401: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVERERROR_USER_HAVENOT_PERMISSION"); break;
                     case 404: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVICE_NOT_EXIST"); break;
                     case 409: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_FRIENDMATCHING_PAUSED"); break;
                     case 505: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SERVER_INTERNAL_ERROR"); break;
                     default: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVEREXCEPTION_SUBSCRIBE_SERVICE") + gi.statusCode;
                  }

                  ScreenController.showAlert(messageText, (byte)1);
               } else if (gi.method == 3) {
                  String messageText = null;
                  switch (gi.statusCode) {
                     case 200:
                        if (gi.groupName.equals("1") || gi.groupName.equals("FriendMatching")) {
                           ChatSession.registered = true;
                           ChatSession.isOffline = true;
                        } else if (gi.groupName.equals("7")) {
                           ChatSession.isPaused = true;
                           ChatSession.isLoggedIn = true;
                        }
                        break;
                     case 400:
                        messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_CLIENTERROR_UNSUBSCRIBEORSUBSCRIBLE_FAILED");
                        ScreenController.showAlert(messageText, (byte)1);
                        break;
                     case 500:
                        messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVERERROR_UNSUBSCRIBEORSUBSCRIBLE_FAILED");
                        ScreenController.showAlert(messageText, (byte)1);
                  }
               }
               break;
            }
            case 29: {
               GroupItem gi = (GroupItem)result;
               String messageText = null;
               if (gi.method == 11) {
                  switch (gi.statusCode) {
                     case 200: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_WAIT_AFTER_COMMIT_REQUEST"); break;
                     case 400: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_BAD_REQUEST"); break;
                     case 404: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_USER_NOTEXIST"); break;
                     case 500: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SERVER_INTERNAL_ERROR"); break;
                     default: messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVEREXCEPTION_UNSUBSCRIBE_SERVICE") + gi.statusCode;
                  }

                  ScreenController.showAlert(messageText, (byte)1);
               } else if (gi.method == 3) {
                  switch (gi.statusCode) {
                     case 200:
                        if (gi.groupName.equals("1") || gi.groupName.equals("FriendMatching")) {
                           ChatSession.registered = false;
                           ChatSession.isOffline = false;
                        } else if (gi.groupName.equals("7")) {
                           ChatSession.isPaused = false;
                           ChatSession.isLoggedIn = false;
                        }
                        break;
                     case 400:
                        messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_CLIENTERROR_UNSUBSCRIBEORSUBSCRIBLE_FAILED");
                        ScreenController.showAlert(messageText, (byte)1);
                        break;
                     case 500:
                        messageText = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVERERROR_UNSUBSCRIBEORSUBSCRIBLE_FAILED");
                        ScreenController.showAlert(messageText, (byte)1);
                  }
               }
               break;
            }
            case 30: {
               EntryList eList = (EntryList)result;
               if (eList.entries != null && eList.entries.size() > 0) {
                  StringUtil.putParam("matchResult", eList.entries);
                  ScreenController.state = 27;
                  ScreenController.getInstance().showState();
               } else {
                  ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_MSPDHY"), (byte)1);
                  ScreenController.state = 24;
                  ScreenController.getInstance().showState();
               }
               break;
            }
            case 31: case 32: {
               ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SET_BUDDYNAME"), (byte)1, 2000);
               ListMessage e = (ListMessage)result;
               boolean needRefresh = false;

               for (int i = 0; e.items != null && i < e.items.size(); ++i) {
                  if (this.updateBuddyInfo((ContactInfo)e.items.elementAt(i))) {
                     needRefresh = true;
                  }
               }

               if (needRefresh) {
                  BuddyList.getInstance().saveBuddyData();
                  BuddyList.getInstance().rebuildRows(-1, 0, false);
                  BuddyList.getInstance().notifyParent();
               }
               break;
            }
            case 33: this.handleInviteRequest(result); break;
            case 35: this.handleSessionSetup(result); break;
            case 38: this.showIncomingInvite(result); break;
            case 42: {
               Conversation ivrSession = new Conversation((byte)3);
               ivrSession.initMembers();
               ivrSession.appendNotice((String)null, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_KSIVR") + ChatSession.portalUrl + StringUtil.uriToNumber(((GroupItem)result).groupName) + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_DLD"), false);
               ConversationList.getInstance().addItem(ivrSession);
               if (MessageInputField.mode != 1) {
                  ScreenController.state = 73;
                  ScreenController.getInstance().showState();
               }
               break;
            }
            case 45: {
               Config.debugEnabled = true;
               MainCanvas.closeOverlay();
               if (!ChatSession.getInstance().busy2) ScreenController.showTimedAlertNoTitle(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_DFQXYQ"), (byte)1, 3000);
               break;
            }
            case 46: MainCanvas.closeOverlay();
            ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_DFYQCS"), (byte)1, 2000);
            break;
            case 47: this.applyBuddyUpdates(((TableResponse)result).table); break;
            case 48: {
               GroupItem gi = (GroupItem)result;
               BuddyList.getInstance().setBuddyUri(gi.code, gi.groupName);
               break;
            }
            case 49: {
               GroupItem gi = (GroupItem)result;
               BuddyList.getInstance().convertToLocalBuddy(gi.groupName, gi.code);
               break;
            }
            case 50: {
               ArrayItem result1 = (ArrayItem)result;
               GroupListLoader.getInstance().setGroups(result1.entries);
               break;
            }
            case 51: {
               ArrayItem arr = (ArrayItem)result;
               if (arr.entries != null && arr.entries.length > 0) {
                  StringUtil.putParam("searchResult", arr.entries);
                  ScreenController.state = 59;
                  ScreenController.getInstance().showState();
               } else {
                  ScreenController.showAlert("没有搜索到符合条件的群组", (byte)1);
                  ScreenController.state = 58;
                  ScreenController.getInstance().showState();
               }
               break;
            }
            case 54: this.syncGroup(result); break;
            case 56: {
               GroupInfo groupInfo = (GroupInfo)result;
               GroupListLoader.getInstance().updateGroupList(groupInfo, false);
               break;
            }
            case 60: {
               GroupInfo groupInfo = (GroupInfo)result;
               GroupListLoader.getInstance().updateGroup(groupInfo);
               int idx = GroupListLoader.getInstance().indexOfGroup(groupInfo.groupNumber);
               GroupInfo groupInfo1 = idx >= 0 ? GroupListLoader.getInstance().groups[idx] : groupInfo;
               if (groupInfo != null && groupInfo.memberStatus == 3 && groupInfo.role == 1) {
                  ScreenController.showAlert("欢迎加入群:" + groupInfo1.groupName + '(' + StringUtil.uriToNumber(groupInfo.groupNumber) + ")！", (byte)1);
                  Vector matches = null;
                  if ((matches = ConversationList.getInstance().findMatches(groupInfo.groupNumber, false)) != null && matches.size() > 0) {
                     Conversation conv = (Conversation)matches.elementAt(0);
                     if (conv.contactId.equals(groupInfo.groupNumber)) {
                        conv.appendNotice((String)null, "再次加入群", true);
                        conv.setVisible(true);
                     }
                  }
               }
               break;
            }
            case 61: {
               StringBuffer sb = new StringBuffer();
               GroupInfo groupInfo = (GroupInfo)result;
               GroupListLoader.getInstance().updateGroupList(groupInfo, false);
               Vector matches = null;
               matches = ConversationList.getInstance().findMatches(groupInfo.groupNumber, false);
               Conversation conv = null;
               boolean rtn = false;
               sb.append(groupInfo.groupName);
               sb.append('(');
               sb.append(StringUtil.uriToNumber(groupInfo.groupNumber));
               sb.append(')');
               sb.append("已经被删除！");
               if (matches != null && matches.size() > 0) {
                  conv = (Conversation)matches.elementAt(0);
                  if (conv.contactId.equals(groupInfo.groupNumber)) {
                     conv.appendNotice((String)null, sb.toString(), true);
                     conv.setVisible(false);
                     rtn = true;
                  }
               }

               if (!rtn) {
                  ScreenController.showAlert(sb.toString(), (byte)1);
               }
               break;
            }
            case 62: {
               StringBuffer sb = new StringBuffer();
               GroupInfo groupInfo = (GroupInfo)result;
               if (ChatSession.currentUri.equals(groupInfo.owner)) {
                  GroupListLoader.getInstance().updateGroupList(groupInfo, false);
                  Vector matches = null;
                  matches = ConversationList.getInstance().findMatches(groupInfo.groupNumber, false);
                  Conversation conv = null;
                  boolean rtn = false;
                  sb.append("您已被");
                  sb.append(groupInfo.groupName);
                  sb.append('(');
                  sb.append(StringUtil.uriToNumber(groupInfo.groupNumber));
                  sb.append(')');
                  sb.append("的管理员移除！");
                  if (matches != null && matches.size() > 0) {
                     conv = (Conversation)matches.elementAt(0);
                     if (conv.contactId.equals(groupInfo.groupNumber)) {
                        conv.appendNotice((String)null, sb.toString(), true);
                        conv.setVisible(false);
                        rtn = true;
                     }
                  }

                  Conversation groupChat = ChatSession.getInstance().findBuddyById(groupInfo.groupNumber);
                  if (groupChat != null) ChatSession.getInstance().removeBuddy(groupChat);
                  ChatSession.getInstance().putGroupSetting(StringUtil.uriToNumber(groupInfo.groupNumber), false);
                  if (!rtn) ScreenController.showAlert(sb.toString(), (byte)1);
               }
               break;
            }
            case 65: {
               GroupInfo groupInfo = (GroupInfo)result;
               GroupListLoader.getInstance().notifyGroupDeleted(groupInfo);
               break;
            }
            case 66: {
               ArrayItem result1 = (ArrayItem)result;
               GroupListLoader.getInstance().mergeGroups(result1);
               break;
            }
            case 68: this.updateSessionFlag(result); break;
            case 901: this.handleSessionOpen(result); break;
            case 903: this.handleSessionUpdate(result); break;
            case 906: this.handleIncomingMessage(result); break;
            case 907: {
               MainMenuPage mainmenu = MainMenuPage.getInstance();
               GroupListLoader.getInstance().refreshGroupAvatars();
               mainmenu.setMenu(mainmenu.tabs[MainMenuPage.currentTab].kind);
               break;
            }
            case 915: this.handleLikeMessages(result); break;
            case 923: {
               ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_REGISTRATION"), (byte)1, 5000);
               MessageHandler.getInstance().logout(true);
               break;
            }
            case 925: this.handleSendResult(result, true); break;
            case 926: this.handleTimeoutRetry(result); break;
            default: break;
         }
      } else {
         this.handleFailure(result);
      }

   }

   private void saveMyInfo(BaseItem result) {
      StringUtil.putParam("myInfo", result);
      String text = "\u6b63\u5728\u83b7\u53d6\u6709\u6548\u4fe1\u606f";
      this.showLoadingText(text);
   }

   private void updateMyInfoState(int state) {
      UserProfile userInfo = (UserProfile)MainScreen.sessionParams.get("myInfo");
      userInfo.score = state;
      StringUtil.putParam("myInfo", userInfo);
   }

   private void syncGroup(BaseItem result) {
      GroupInfo groupInfo = (GroupInfo)result;
      int index;
      if ((index = GroupListLoader.getInstance().indexOfGroup(groupInfo.groupNumber)) != -1) {
         GroupListLoader.getInstance().updateGroup(groupInfo);
      } else {
         GroupListLoader.getInstance().updateGroupList(groupInfo, true);
      }

   }

   private void handleBuddyInfo(BaseItem result, byte contactType) {
      GroupItem gi = (GroupItem)result;
      ContactInfo item = null;
      if (contactType == 0 && pendingBuddies.containsKey(gi.groupName)) {
         gi.tag = ((ContactInfo)pendingBuddies.get(gi.groupName)).mobile;
         pendingBuddies.remove(gi.groupName);
      }

      ContactInfo buddy;
      if (contactType == 1) {
         item = new ContactInfo(gi.code, StringUtil.uriToNumber(gi.code), (String)null, contactType, gi.count);
         buddy = BuddyList.getInstance().getBuddy(gi.code);
      } else {
         item = new ContactInfo(gi.groupName, StringUtil.uriToNumber(gi.groupName), (String)null, contactType, contactType == 2 ? 1 : gi.count);
         buddy = BuddyList.getInstance().getBuddy(gi.groupName);
      }

      item.localName = gi.description;
      if (buddy != null) {
         buddy.categoryId = gi.count;
         buddy.localName = gi.description;
         if (gi.tag != null && gi.tag.trim().length() > 0) buddy.mobile = gi.tag;
         BuddyList.getInstance().setBuddyGroup(buddy.uri, gi.flag);
      } else {
         BuddyList.getInstance().startPolling();
         if (ChatSession.cache != null && ChatSession.cache.containsKey(item.uri)) item.blocked = true;
         if (contactType == 2) {
            BuddyList.getInstance().toggleSpecialGroup(true, (byte)0);
            BuddyList.getInstance().updateBuddyPresence(item, (byte)-1, true);
            ChatSession.getInstance().sendGetContactsInfo(item.uri, "nickname;gender;device-type", (String)null, item.avatarUrl);
         } else {
            if (gi.flag == -2) BuddyList.getInstance().toggleSpecialGroup(true, (byte)1);
            item.categoryId = gi.count;
            if (gi.tag != null && gi.tag.trim().length() > 0) {
               item.mobile = gi.tag;
            } else if (contactType == 1) {
               item.mobile = StringUtil.uriToNumber(item.uri);
            }

            BuddyList.getInstance().updateBuddyPresence(item, gi.flag, true);
            if (gi.count == 1 && !item.blocked) {
               this.handleBuddyAddNotice(item.uri);
            }
         }

         BuddyList.getInstance();
      }

   }

   private void updateBuddies(BaseItem result) {
      boolean isModified = false;
      NodeList list = (NodeList)result;
      Hashtable updated = BuddyList.getInstance().buddyMap;
      ContactInfo buddy = null;
      Vector contacts = list.items;
      ContactInfo info = null;

      int i;
      for (i = 0; contacts != null && i < contacts.size(); ++i) {
         if ((info = (ContactInfo)contacts.elementAt(i)) != null && (buddy = (ContactInfo)updated.get(info.uri)) != null) {
            if (info.nickname != null && info.nickname.trim().length() > 0 && !info.nickname.equals(buddy.nickname)) {
               buddy.nickname = info.nickname;
               if (buddy.localName == null) {
                  isModified = true;
                  refreshBuddyLists(buddy);
               }
            }

            if (buddy.groupIndex != info.groupIndex && info.groupIndex != -1) buddy.groupIndex = info.groupIndex;
            if (info.intro != null && info.intro.trim().length() > 0) buddy.intro = info.intro;
            if (info.clientTag != null && info.clientTag.trim().length() > 0 && buddy.relationType != 2) buddy.clientTag = info.clientTag;
            if (info.groupName != null && info.groupName.trim().length() > 0 && !info.groupName.equals(buddy.groupName)) {
               buddy.groupName = info.groupName;
               if (!info.hasPresence() && buddy.getStatusGroup() == 0) this.updateBuddyOnline(buddy);
               isModified = true;
               BuddyList.getInstance().refreshStatusRow(buddy);
            }

            if (info.mobile != null && info.mobile.trim().length() > 0) buddy.mobile = info.mobile;
            if (info.hasPresence() && buddy.relationType != 2 && buddy.getStatusGroup() != info.getStatusGroup()) {
               if (buddy.getStatusGroup() == 0 && Conversation.vibrateEnabled) BuddyList.notifyPending = true;
               buddy.presenceStatus = info.getStatusGroup();
               this.updateBuddyOnline(buddy);
               isModified = true;
               BuddyList.getInstance().refreshStatusRow(buddy);
            }

            if (!info.useUriName) {
               buddy.useUriName = false;
               this.updateBuddyOnline(buddy);
               isModified = true;
               BuddyList.getInstance().refreshStatusRow(buddy);
            }

            if (info.pendingAdd) buddy.blocked = info.blocked;
         }
      }

      if (isModified) BuddyList.getInstance().startPolling();
      BuddyList.getInstance().notifyParent();
   }

   public static final void refreshBuddyLists(ContactInfo buddy) {
      Vector onUpdated = ConversationList.getInstance().items2;

      for (int i = 0; onUpdated != null && i < onUpdated.size(); ++i) {
         try {
            Conversation item = (Conversation)onUpdated.elementAt(i);
            if (item != null && buddy != null && item.members != null && item.members.containsKey(buddy.uri)) {
               item.members.put(buddy.uri, buddy.getDisplayName());
               if (!item.visible && item.type == 1 && !ChatSession.cache.containsKey(buddy.uri)) {
                  item.setVisible(true);
                  if (ChatBottomBar.instance != null && MainCanvas.getMainScreen() instanceof ChatBottomBar) {
                     ChatBottomBar.instance.onConversationChanged(item);
                  }
               }

               if (ChatBottomBar.instance != null) {
                  ChatBottomBar.instance.refreshTitle(item);
               }
            }
         } catch (Exception ex) {
         }
      }

   }

   public final void updateBuddyOnline(ContactInfo buddy) {
      ConversationList convList = ConversationList.getInstance();
      Vector onUpdated = convList.items2;
      String uri = buddy.uri;
      int status = buddy.getStatusGroup();

      for (int i = 0; onUpdated != null && i < onUpdated.size(); ++i) {
         Conversation item = (Conversation)onUpdated.elementAt(i);
         if (uri.equals(item.contactId) && item.type == 1) {
            if (item.muted && status > 0) {
               item.muted = false;
               if (item.state > 0 && !ChatSession.cache.containsKey(item.contactId)) {
                  item.timestamp = ChatSession.getInstance().sendChatMessage(item.contactId, false, false);
               }

               if (ChatBottomBar.instance != null) {
                  ChatBottomBar.instance.updateMenuState(item);
               }
            } else if (!item.muted && status == 0) {
               item.muted = true;
               item.loaded = false;
               if (ChatBottomBar.instance != null) {
                  if (MessageInputField.mode == 1)
                     ChatBottomBar.instance.onPointer(0, 11);
                  ChatBottomBar.instance.updateMenuState(item);
               }

               ChatSession.getInstance().resetCall(item.timestamp, item.contactId);
            }

            if (ChatBottomBar.instance != null && MainCanvas.getMainScreen() instanceof ChatBottomBar) {
               ChatBottomBar.instance.onConversationChanged(item);
            }
         }
      }

   }

   private void handleSessionOpen(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      Conversation session;
      if ((session = ConversationList.getInstance().findById(result.id)) == null && result.kind == 901) {
         session = ChatSession.getInstance().findBuddyByKey(msg.id);
         MainMenuPage mainmenu = MainMenuPage.getInstance();
         GroupListLoader.getInstance().refreshGroupAvatars();
         mainmenu.setMenu(mainmenu.tabs[MainMenuPage.currentTab].kind);
      }

      if (session != null) {
         if (session.pendingNotices != null) {
            for (int i = 0; i < session.pendingNotices.size(); ++i) {
               ChatSession.getInstance().sendCallText(session.timestamp, (String)session.pendingNotices.elementAt(i));
            }

            session.pendingNotices.removeAllElements();
         }

         if (msg.online && session.type == 1) {
            if (ChatSession.hasAmrMode(session.groupName) && session.loaded) {
               if (MainCanvas.getMainScreen() instanceof ChatBottomBar)
                  ConversationList.getInstance().getCurrent(false);
            } else {
               session.appendNotice((String)null, "\u5f53\u524d\u4f1a\u8bdd\u4e0d\u652f\u6301\u8bed\u97f3\u6d88\u606f\u534f\u8bae\u5931\u8d25", true);
            }
         }

         session.state = 1;
         session.muted = false;
      }

   }

   private void handleSessionClose(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      Conversation session;
      if ((session = ConversationList.getInstance().findById(result.id)) != null) {
         session.state = 0;
         session.muted = true;
         session.loaded = false;
         if (session.type == 1 && msg.online) {
            session.appendNotice((String)null, "\u5f53\u524d\u4f1a\u8bdd\u4e0d\u652f\u6301\u8bed\u97f3\u6d88\u606f", true);
         }

         if (ChatBottomBar.instance != null) {
            ChatBottomBar.instance.updateMenuState(session);
         }

         if (session.pendingNotices != null) {
            if (session.type != 5) {
               for (int i = 0; i < session.pendingNotices.size(); ++i) {
                  ChatSession.getInstance().sendGroupLeave(session.contactId, (String)session.pendingNotices.elementAt(i));
               }
            }

            session.pendingNotices.removeAllElements();
         }
      }

   }

   public final Conversation newSession(String key, String signature, byte type) {
      Conversation session = new Conversation(0L, 0, signature, ChatSession.currentUri, (byte)1);
      session.maxLines = type;
      session.initMembers();
      return session;
   }

   private void handleBuddyStatus(BaseItem result) {
      boolean isModified = false;

      try {
         ListMessage arrItem = (ListMessage)result;

         for (int i = 0; arrItem.items != null && i < arrItem.items.size(); ++i) {
            ContactInfo info = (ContactInfo)arrItem.items.elementAt(i);
            String uri = info.uri;
            if (this.handlers.containsKey(info.uri)) {
               // a registered listener takes this contact's details instead of the buddy list
               try {
                  ContactListener listener = (ContactListener)this.handlers.get(uri);
                  listener.onContactUpdated(info);
                  this.handlers.remove(uri);
               } catch (Exception ex) {
               }
            } else {
               if (this.updateBuddyInfo(info)) isModified = true;
               Vector matches = null;
               if ((matches = ConversationList.getInstance().findMatches(info.uri, false)) != null && matches.size() > 0) {
                  for (int j = 0; j < matches.size(); ++j) {
                     Conversation item = (Conversation)matches.elementAt(j);
                     item.updateMember(true, info.uri, info.getDisplayName());
                  }
               }
            }
         }

         if (isModified) BuddyList.getInstance().startPolling();
         BuddyList.getInstance().notifyParent();
      } catch (Exception ex) {
      }

   }

   private void handleIncomingMessage(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      boolean isSelected = false;
      Conversation session = null;
      session = ConversationList.getInstance().findById(result.id);
      if (session == null && (session = ChatSession.getInstance().findBuddyByKey(msg.id)) != null) {
         ConversationList.getInstance().addItem(session);
         if (ScreenController.state != 27 && ScreenController.state != 59 && ConversationList.getInstance().selected3 == session) {
            ScreenController.state = 73;
            ScreenController.getInstance().showState();
         }
      }

      Vector matches = null;
      if (session == null && (matches = ConversationList.getInstance().findMatches(msg.phoneNumber, false)) != null && matches.size() > 0) {
         session = (Conversation)matches.elementAt(0);
         session.timestamp = result.id;
      }

      if (session != null && session.type != 4 && session.type != 6) {
         if (ConversationList.getInstance().getSelectedIndex() == ConversationList.getInstance().pendingIndex) isSelected = true;
         if (msg.statusCode == -1) {
            String text = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_MSG_TIMEOUT1") + msg.message + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_MSG_TIMEOUT2");
            session.appendNotice((String)null, text, isSelected);
         } else {
            if (msg.extra1 != null) session.members.put(msg.phoneNumber, msg.extra1);
            if (msg.localId != MessageItem.TYPE_UNKNOWN && msg.localId != MessageItem.TYPE_BROADCAST) {
               if (msg.localId == MessageItem.TYPE_PRIVATE) {
                  session.appendNotice((String)null, msg.message, isSelected);
               } else if (session.visible) {
                  session.appendNotice(msg.nickname, msg.message, isSelected);
                  MessageInputField.addToHistory(msg.message, false);
               }
            } else if (msg.kind == 926) {
               session.appendMediaNotice(msg.phoneNumber, msg.message, msg.signature, (byte[])null, 2, isSelected, false, msg.extra2);
            } else {
               session.appendNotice(msg.phoneNumber, msg.message, isSelected);
               MessageInputField.addToHistory(msg.message, false);
            }
         }
      } else {
         if (msg.localId == MessageItem.TYPE_UNKNOWN) {
            Conversation conv = new Conversation(msg.id, msg.version, msg.phoneNumber, (String)null, (byte)1);
            MessageItem voiceClip;
            if ((voiceClip = (MessageItem)MainScreen.sessionParams.get("voice_clip")) != null && voiceClip.id == conv.timestamp) {
               conv.groupName = voiceClip.lastMessage;
               conv.loaded = true;
               MainScreen.sessionParams.remove("voice_clip");
            }

            if (ChatBottomBar.instance != null) {
               ChatBottomBar.instance.updateMenuState(conv);
            }

            if (msg.status != 0 && msg.status == 94) {
               conv.type = 7;
            } else {
               conv.initMembers();
            }

            conv.state = 1;
            if (msg.kind == 926) {
               conv.appendMediaNotice(msg.phoneNumber, msg.message, msg.signature, (byte[])null, 2, true, false, msg.extra2);
            } else {
               conv.appendNotice(msg.phoneNumber, msg.message, true);
               if (conv.type != 7) {
                  MessageInputField.addToHistory(msg.message, false);
               }
            }

            ConversationList.getInstance().addItem(conv);
            if (MainCanvas.getMainScreen() instanceof MainMenuPage) {
               ScreenController.state = 73;
               ScreenController.getInstance().showState();
            }

            if (conv.type == 7) {
               conv.setVisible(false);
            }
         }
      }

   }

   private void handleTimeoutRetry(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      msg.message = StringUtil.concat(new String[]{Config.emoticonCodes[39][0], new StringBuffer().append('\0').append(msg.extra2).append('\u0001').toString()});
      msg.localId = MessageItem.TYPE_UNKNOWN;
      msg.status = 0;
      this.handleIncomingMessage(msg);
   }

   private void updateSessionFlag(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      Vector matches = null;
      if ((matches = ConversationList.getInstance().findMatches(msg.phoneNumber, false)) != null && matches.size() > 0) {
         for (int i = 0; i < matches.size(); ++i) {
            Conversation item = (Conversation)matches.elementAt(i);
            item.groupName = msg.lastMessage;
         }
      }

   }

   private void handleSendResult(BaseItem result, boolean isSucceed) {
      MessageItem msg = (MessageItem)result;
      long sessionId = msg.id;
      Conversation session;
      if ((session = ConversationList.getInstance().findById(sessionId)) != null) {
         session.parseProtocolFields(msg.sortKey, PrinofenMIDlet.instance.bundle.getString(isSucceed ? "COMPONENT_TEXT.TEXT_SEND_OK" : "COMPONENT_TEXT.TEXT_SEND_FAIL"));
      }

   }

   private void handleLikeMessages(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      Vector infoList = msg.members;

      while (infoList != null && 0 < infoList.size()) {
         String[] members = (String[])infoList.elementAt(0);
         String uri = members[1];
         boolean isJoin = false;
         String name = StringUtil.uriToNumber(uri);
         infoList.removeElementAt(0);

         Conversation session;
         if ((session = ConversationList.getInstance().findById(result.id)) != null) {
            if (members[0].equals(String.valueOf(MessageItem.ENABLED))) {
               isJoin = true;
            } else if (members[0].equals(String.valueOf(MessageItem.DEBUG))) {
               if (!session.visible || session.type == 4 || session.members == null || !session.members.containsKey(uri)) {
                  continue;
               }

               session.appendNotice((String)null, session.members.get(uri) + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LIKAIHUIHUA"), true);
               isJoin = false;
               boolean isClose = true;
               Enumeration enm = session.members.keys();

               // a remaining member that is neither the leaver, the user nor blocked keeps the session open
               while (enm.hasMoreElements()) {
                  String k = (String)enm.nextElement();
                  if (!k.equals(uri)) {
                     if (k.equals(ChatSession.currentUri)) {
                        continue;
                     }

                     if (!ChatSession.cache.containsKey(k)) {
                        if (session.members.size() == 3) {
                           ChatSession.getInstance().resetCall(session.timestamp, session.contactId);
                           session.state = 0;
                           session.contactId = k;
                           session.type = 1;
                           session.timestamp = 0L;
                           session.kind = 1;
                        }

                        isClose = false;
                        break;
                     }
                  }
               }

               if (isClose) {
                  isClose = false;
                  session.appendNotice((String)null, PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS2"), true);
                  session.setVisible(false);
               }

               if (isClose) {
                  if (!session.muted && session.state == 1) {
                     ChatSession.getInstance().resetCall(session.timestamp, session.contactId);
                  }

                  ConversationList.getInstance().removeItem(session);
                  return;
               }
            }

            session.updateMember(isJoin, uri, name);
            if (session.members.size() == 1 && !isJoin) {
               session.state = 0;
               session.contactId = uri;
               session.type = 1;
               session.timestamp = 0L;
               session.kind = 1;
               session.initMembers();
            }

            ChatBottomBar.refreshIfCurrent(session);
            if (ChatBottomBar.instance != null) {
               ChatBottomBar.instance.updateMenuState(session);
            }
         }
      }

   }

   private void handleSessionSetup(BaseItem result) {
      GroupItem response = (GroupItem)result;
      Conversation session = null;
      session = ConversationList.getInstance().findById(result.id);
      if (session == null) {
         Vector ivrSession = null;
         if ((ivrSession = ConversationList.getInstance().findMatches(response.groupName, true)) != null && ivrSession.size() > 0)
            session = (Conversation)ivrSession.elementAt(0);
      }

      if (session != null && session.type == 4) {
         session.onIvrResponse(response.groupName, (byte)4, response.id);
      }

   }

   private void handleInviteRequest(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      Conversation session = null;
      session = ConversationList.getInstance().findById(result.id);
      Vector ivrSession;
      if (session == null && (ivrSession = ConversationList.getInstance().findMatches(msg.phoneNumber, true)) != null && ivrSession.size() > 0) {
         Conversation conversation;
         if ((conversation = (Conversation)ivrSession.elementAt(0)).ivrLevel != 3) {
            conversation.ivrLevel = 1;
            conversation.onIvrResponse(msg.phoneNumber, (byte)1, result.id);
         }
      } else if (session != null && session.ivrLevel != 3) {
         session.ivrLevel = 1;
         session.onIvrResponse(msg.phoneNumber, (byte)1, result.id);
      }

   }

   private void showIncomingInvite(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      String inviterName;
      PagedChoiceForm dialog;
      if ((inviterName = BuddyList.getInstance().getDisplayName(msg.nickname)) == null) {
         // name is unknown yet: ask for it and fill the dialog once it arrives
         dialog = new PagedChoiceForm((byte)2, "", this, 0);
         ChatSession.getInstance().sendGetContactsInfo(msg.nickname, "nickname", (String)null, (String)null);
         MessageHandler.getInstance().registerHandler(msg.nickname, dialog);
      } else {
         dialog = new PagedChoiceForm((byte)2, StringUtil.truncate(inviterName, "", PagedChoiceForm.panelWidth, Config.plainFont) + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_JDYQ"), this, 0);
         dialog.requestRepaint();
      }

      PrinofenMIDlet.loggedIn = true;
      dialog.requestId = msg.id;
      dialog.subId = msg.version;
      dialog.extra = msg.nickname;
   }

   private synchronized void handleSessionUpdate(BaseItem result) {
      MessageItem msg = (MessageItem)result;
      Conversation session;
      if ((session = ConversationList.getInstance().findById(msg.id)) != null) {
         session.kind = msg.version;
         session.contactId = msg.phoneNumber;
         session.state = 1;
         return;
      }

      Conversation created = this.newMultiSession(msg.id, msg.phoneNumber, msg.nickname);
      created.timestamp = msg.id;
      created.kind = msg.version;
      created.state = 1;
      ConversationList.getInstance().addItem(created);
      if (MainCanvas.getMainScreen() instanceof MainMenuPage) {
         ScreenController.state = 73;
         ScreenController.getInstance().showState();
      }

   }

   public final void addNewSession(String uri, byte kind) {
      Conversation session = MessageHandler.getInstance().newSession(ChatSession.currentUri, uri, kind);
      ConversationList.getInstance().addItem(session);
   }

   public final Conversation newMultiSession(long id, String contactId, String ownerUri) {
      Conversation session = new Conversation(id, 0, contactId, ownerUri, (byte)2);
      session.initMembers();
      return session;
   }

   public final Conversation openSession(long id, String contactId, String ownerUri) {
      Conversation session = new Conversation(id, contactId, ownerUri);
      session.timestamp = id;
      session.initMembers();
      return session;
   }

   private void handleBuddyBlockChange(BaseItem result) {
      GroupItem gi = (GroupItem)result;
      Hashtable updated = BuddyList.getInstance().buddyMap;

      for (int i = 0; gi.members != null && i < gi.members.size(); ++i) {
         String uri = (String)gi.members.elementAt(i);
         ContactInfo buddy = (ContactInfo)updated.get(uri);
         if (result.kind == 21) {
            if (buddy != null) {
               buddy.isVisible = true;
               ChatSession.cache.put(uri, buddy.getDisplayName());
            } else if (uri.equals(ChatSession.getInstance().contactNames[0]) && ChatSession.getInstance().contactNames[1] != null) {
               ChatSession.cache.put(uri, ChatSession.getInstance().contactNames[1]);
            } else {
               ChatSession.cache.put(uri, StringUtil.uriToNumber(uri));
            }

            this.handleBuddyRemoveNotice(uri);
         } else if (result.kind == 23) {
            if (buddy != null) {
               buddy.isVisible = false;
            }

            ChatSession.cache.remove(uri);
            this.handleBuddyAddNotice(uri);
         }
      }

      BuddyList.getInstance();
      BuddyList.getInstance().notifyParent();
   }

   public final void handleBuddyRemoveNotice(String buddyUri) {
      Vector matches = ConversationList.getInstance().findByAttribute(buddyUri);

      for (byte i = 0; matches != null && i < matches.size(); ++i) {
         Conversation conversation;
         if ((conversation = (Conversation)matches.elementAt(i)).type == 1) {
            conversation.setVisible(false);
         } else if (conversation.type == 2 || conversation.type == 6) {
            boolean isMulti = true;
            Enumeration enm = conversation.members.keys();

            while (enm.hasMoreElements()) {
               String key1 = (String)enm.nextElement();
               if (!key1.equals(buddyUri) && !key1.equals(ChatSession.currentUri) && !ChatSession.cache.containsKey(key1)) {
                  isMulti = false;
                  break;
               }
            }

            if (conversation.members.size() == 2) {
               isMulti = true;
            }

            if (isMulti) {
               conversation.setVisible(false);
            }
         }
      }

   }

   public final void handleBuddyAddNotice(String buddyUri) {
      Vector matches = null;
      if ((matches = ConversationList.getInstance().findByAttribute(buddyUri)) != null && matches.size() > 0) {
         for (int i = 0; i < matches.size(); ++i) {
            Conversation item = (Conversation)matches.elementAt(i);
            item.setVisible(true);
         }
      }

   }

   private void handleBuddyAdd(BaseItem result) {
      GroupItem gi = (GroupItem)result;
      if (gi.count == 1) {
         ContactInfo buddy = new ContactInfo(gi.groupName, StringUtil.uriToNumber(gi.groupName), gi.description, (byte)0, gi.count);
         BuddyList.getInstance().updateBuddyPresence(buddy, gi.flag, true);
         BuddyList.getInstance();
      }

   }

   public final void logout(boolean isModalForm) {
      ChatSession.getInstance();

      String oldGroupId = ChatSession.getConfigValue("parameters", (byte)14);
      String currentGroupId = ChatSession.getInstance().getGroupName();
      if ((oldGroupId == null || currentGroupId == null || !currentGroupId.equals(oldGroupId)) && !GroupListLoader.getInstance().needsRefresh) {
         ChatSession.getInstance().saveGroups(GroupListLoader.getInstance().version, GroupListLoader.getInstance().categoryNames, GroupListLoader.getInstance().categoryIds);
      }

      this.clearBuddyStatus(true);
      if (BuddyList.getInstance() != null && BuddyList.getInstance().visibleBuddies != null) {
         for (int i = 0; i < BuddyList.getInstance().visibleBuddies.length; ++i) {
            BuddyList.getInstance().visibleBuddies[i].lastSeen = 0;
         }
      }

      if (MainMenuPage.getInstance().key == 5) {
         BuddyList.getInstance().setViewMode((byte)0);
         MainMenuPage.getInstance().resetTabs();
      }

      ChatSession.getInstance().disconnect(true);
      MainCanvas.closeOverlay();
      ScreenController.state = 7;
      ConversationList convList;
      if ((convList = ConversationList.getInstance()).items2 != null) {
         for (int i = 0; i < convList.items2.size(); ++i) {
            Conversation conversation;
            if ((conversation = (Conversation)convList.items2.elementAt(i)).type != 1) {
               convList.removeItem(conversation);
               --i;
            }
         }
      }

      ScreenController.getInstance().showState();
   }

   public final void clearBuddyStatus(boolean isInit) {
      BuddyList bList;
      if ((bList = BuddyList.getInstance()) != null) {
         for (int i = 0; i < bList.buddyUris.length; ++i) {
            ContactInfo buddy = (ContactInfo)bList.buddyMap.get(bList.buddyUris[i]);
            if (isInit) buddy.presenceStatus = 0;
         }
      }

   }

   private boolean updateBuddyInfo(ContactInfo info) {
      boolean isModified = false;
      if (!info.modified) {
         return false;
      } else {
         try {
            Hashtable buddyMap;
            if (BuddyList.getInstance() != null && (buddyMap = BuddyList.getInstance().buddyMap) != null) {
               ContactInfo buddy;
               if ((buddy = (ContactInfo)buddyMap.get(info.uri)) != null) {
                  if (info.mobile != null && info.mobile.trim().length() > 0) buddy.mobile = info.mobile;
                  if (info.nickname != null && info.nickname.trim().length() > 0) {
                     buddy.nickname = info.nickname;
                     isModified = true;
                  }

                  if (info.useUriName != buddy.useUriName) {
                     buddy.useUriName = info.useUriName;
                     BuddyList.getInstance().refreshStatusRow(buddy);
                  }

                  buddy.age = info.age;
                  buddy.isVisible = info.isVisible;
                  if (info.avatarUrl != null && info.avatarUrl.trim().length() > 0) buddy.avatarUrl = info.avatarUrl;
                  if (info.hidden) {
                     buddy.localName = info.localName;
                     isModified = true;
                     refreshBuddyLists(buddy);
                  }
               }

               if (ChatSession.cache.get(info.uri) != null) ChatSession.cache.put(info.uri, info.getDisplayName());
            }
         } catch (Exception ex) {
         }

         return isModified;
      }
   }

   private void applyBuddyUpdates(Hashtable localNames) {
      Enumeration enm = localNames.keys();

      while (true) {
         while (enm.hasMoreElements()) {
            String uri = (String)enm.nextElement();
            if (BuddyList.getInstance().buddyMap.containsKey(uri)) {
               ((ContactInfo)BuddyList.getInstance().buddyMap.get(uri)).localName = ((String[])((String[])localNames.get(uri)))[1];
            } else if (ChatSession.cache.containsKey(uri)) {
               String[] name;
               ChatSession.cache.put(uri, (name = (String[])((String[])localNames.get(uri)))[1]);
            }
         }

         return;
      }
   }

   private void handlePendingQueue(TreeGroup group) {
      boolean handled = false;

      while (group.children != null && group.children.size() > 0) {
         // leave the queue alone while the apply screen for a queued request is open
         if (MainCanvas.getMainScreen() instanceof MainScreen) {
            MainScreen scr;
            if ((scr = (MainScreen)MainCanvas.getMainScreen()).key == 17) {
               Object[] pending = (Object[])((Object[])MainScreen.sessionParams.get("addbuddyApply"));
               byte type = (Byte)pending[0];
               String buddyUri = (String)pending[1];

               for (int k = 0; group.children != null && k < group.children.size(); ++k) {
                  Object[] buddyData = (Object[])((Object[])group.children.elementAt(k));
                  byte cmd = (Byte)buddyData[0];
                  if (cmd == type && buddyUri.equals((String)buddyData[1])) {
                     return;
                  }
               }
            }
         }

         Object[] buddyData = null;
         String uri;
         ContactInfo buddy;
         switch ((Byte)(buddyData = (Object[])((Object[])group.children.elementAt(0)))[0]) {
            case -11:
               final Object[] request = buddyData;
               // The request waits for the main page on its own thread, so the notices behind it
               // are not held up; the lock still shows requests one at a time.
               new Thread() {
                  public final void run() {
                     synchronized (MessageHandler.class) {
                        while (!(MainCanvas.getMainScreen() instanceof MainMenuPage)) {
                           try {
                              Thread.sleep(2000L);
                           } catch (InterruptedException ex) {
                           }
                        }

                        StringUtil.putParam("addbuddyApply", request);
                        ScreenController.state = 16;
                        ScreenController.getInstance().showState();
                     }
                  }
               }.start();
               break;
            case -7:
               String uri2 = (String)buddyData[2];
               ContactInfo wantedBuddy = BuddyList.getInstance().getBuddy(uri2);
               if (wantedBuddy == null || wantedBuddy.relationType != 2) {
                  return;
               }

               pendingBuddies.put(uri2, wantedBuddy);
               ContactInfo blacklistedBuddy = new ContactInfo(uri2, "", "", (byte)2, 1);
               BuddyList.getInstance().updateBuddyPresence(blacklistedBuddy, (byte)-1, false);
               BuddyList.getInstance();
               BuddyList.getInstance().pruneSpecialGroups();
               break;
            case -6:
               ContactInfo buddy1 = new ContactInfo((String)buddyData[2], "", "", (byte)1, 1);
               BuddyList.getInstance().updateBuddyPresence(buddy1, (byte)-1, false);
               BuddyList.getInstance();
               break;
            case -5:
               uri = (String)buddyData[2];
               byte category = (Byte)buddyData[3];
               BuddyList.getInstance().getBuddy(uri).categoryId = category;
               BuddyList.getInstance();
               if (category == 1) {
                  ChatSession.getInstance().sendInviteMobileUser(uri);
               }

               handled = true;
               break;
            case -4:
               uri = (String)buddyData[2];
               byte targetGroup = (Byte)buddyData[3];
               BuddyList.getInstance().getBuddy(uri).categoryId = targetGroup;
               BuddyList.getInstance();
               handled = true;
               break;
            case -2:
            case -1:
               byte relation = (Byte)buddyData[4];
               uri = (String)buddyData[2];
               if ((buddy = BuddyList.getInstance().getBuddy(uri)) == null && (Byte)buddyData[0] == -2) {
                  return;
               }

               if (buddy == null) {
                  break;
               }

               buddy.categoryId = relation;
               buddy.blocked = (Boolean)buddyData[6];
               if (relation == 1) {
                  String memberUri = (String)buddyData[2];
                  BuddyList.getInstance();
                  if (!buddy.blocked) {
                     this.handleBuddyAddNotice(memberUri);
                  } else {
                     ChatSession.getInstance().sendGetContactsInfo(memberUri, "nickname", (String)null, buddy.avatarUrl);
                  }
               }

               handled = true;
               break;
            default:
               break;
         }

         group.children.removeElementAt(0);
      }

      if (handled) {
         BuddyList.getInstance().startPolling();
      }

   }

   private void handleBuddyListChange(GroupEntry result) {
      ContactInfo info = new ContactInfo(result.status, result.name);
      BuddyList bList;
      switch (result.kind) {
         case 7:
            if ((bList = BuddyList.getInstance()) != null) {
               bList.addBuddy(info);
            }

            String text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CREATE_BUDDYLIST");
            ScreenController.showTimedAlert(text, (byte)1, 2000);
            ChatSession.getInstance().flushPending();
            break;
         case 8:
            BuddyList.getInstance().updateBuddy(info);
            String text2 = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SET_BUDDYLIST");
            ScreenController.showTimedAlert(text2, (byte)1, 2000);
            break;
         case 9:
            BuddyList.getInstance().removeBuddy(result.status);
            String text3 = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DEL_BUDDYLIST");
            ScreenController.showTimedAlert(text3, (byte)1, 2000);
      }

      bList = BuddyList.getInstance();
   }

   private void showLoadingText(String text) {
      if (MainCanvas.getMainScreen() instanceof SplashScreen) {
         ((SplashScreen)MainCanvas.getMainScreen()).message = text + "...";
      }

   }

   private String getTimeoutText(BaseItem result) {
      String messageText = null;
      switch (result.kind) {
         case 0: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_REG_LOGIN"); break;
         case 4: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LOGON_HQGRXX"); break;
         case 6: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LOGON_HQHYLB"); break;
         case 7: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CREATE_GROUP"); break;
         case 8: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MODIFY_GRP"); break;
         case 9: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_GRP"); break;
         case 11: case 12: case 13: case 26: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZHY"); break;
         case 14: case 15: case 16: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"); break;
         case 18: case 19: case 37: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MOD_SELF_INFO"); break;
         case 20: case 31: case 32: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MOD_BUDDY"); break;
         case 21: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BLOCK_BUDDY"); break;
         case 23: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.CANCEL_BLOCK"); break;
         case 27: case 29: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.CLOSE_IIC"); break;
         case 28: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.OPEN_IIC"); break;
         case 30: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MATCH_FRIEND"); break;
         case 33: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.INVITE_CHAT"); break;
         default: messageText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.SERVER");
      }

      messageText = messageText + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.REQ_TIME_OUT");
      return messageText;
   }

   private void handleFailure(BaseItem result) {
      String statusText = Integer.toString(result.statusCode);
      if (result.statusCode == -1) {
         if (result instanceof MessageItem) {
            MessageItem msg;
            if ((msg = (MessageItem)result).kind == 906) {
               this.handleIncomingMessage(msg);
            } else if (msg.kind == 900) {
               this.handleSessionClose(result);
            } else if (msg.kind == 925) {
               this.handleSendResult(result, false);
            }
         } else if (result.kind != 0) {
            String text = this.getTimeoutText(result);
            ScreenController.showAlert(text, (byte)1);
         } else {
            ++ChatSession.mode;
            if (ChatSession.mode >= 1) {
               ChatSession.mode = 0;
               ScreenController.state = 53;
               ScreenController.getInstance().showState();
            }
         }
      } else if (result.kind == 901) {
         this.handleSessionClose(result);
      } else if (result.kind == 33) {
         MessageItem msg = (MessageItem)result;
         Conversation session = null;
         session = ConversationList.getInstance().findById(result.id);
         Vector ivrSession;
         if (session == null && (ivrSession = ConversationList.getInstance().findMatches(msg.phoneNumber, true)) != null && ivrSession.size() > 0) {
            Conversation conversation;
            if ((conversation = (Conversation)ivrSession.elementAt(0)).ivrLevel != 3) {
               conversation.onIvrResponse(msg.phoneNumber, (byte)2, msg.id);
            }
         } else if (session != null && session.ivrLevel != 3) {
            session.onIvrResponse(msg.phoneNumber, (byte)2, msg.id);
         }
      } else if (result.kind == 925) {
         this.handleSendResult(result, false);
      } else {
         MessageItem msg;
         if (result.kind == 905) {
            msg = (MessageItem)result;
            if (result.statusCode != 480 && result.statusCode != 481) {
               boolean isSelected = false;
               Conversation session;
               if ((session = ConversationList.getInstance().findById(msg.id)) != null) {
                  if (ConversationList.getInstance().getSelectedIndex() == ConversationList.getInstance().pendingIndex) {
                     isSelected = true;
                  }

                  String text = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_MSG_TIMEOUT1");
                  text = text + msg.message;
                  text = text + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_MSG_TIMEOUT2");
                  session.appendNotice((String)null, text, isSelected);
               }
            } else {
               Conversation session = ConversationList.getInstance().findById(result.id);
               if (session != null) session.state = 0;
               ChatSession.getInstance().sendText(msg.message);
            }
         } else {
            if (result.kind == -2) {
               if (result.statusCode == SipMessage.KIND_ERROR) {
                  TextItem text;
                  ScreenController.showAlert((text = (TextItem)result).label, (byte)1);
                  ChatSession.getInstance();
                  ChatSession.deleteStores();
                  MessageHandler.getInstance().logout(false);
                  PrinofenMIDlet.exitApp();
               } else if (result.statusCode != SipMessage.KIND_REQUEST && result.statusCode != SipMessage.KIND_RESPONSE) {
                  TextItem text;
                  ScreenController.showAlert((text = (TextItem)result).label, (byte)1);
                  MessageHandler.getInstance().logout(true);
               } else {
                  ChatSession.sessionToken = null;
                  if (!PrinofenMIDlet.networkBusy) {
                     ChatSession.getInstance().disconnect(true);
                     ScreenController.state = 4;
                     ScreenController.getInstance().showState();
                  } else {
                     ScreenController.state = 53;
                     ScreenController.getInstance().showState();
                  }
               }
            } else if (result instanceof TextItem) {
               TextItem text;
               if ((text = (TextItem)result).label != null) {
                  ScreenController.showErrorCodeAlert(text.label, (byte)1, statusText);
                  if (result.kind == 30 || result.kind == 28) {
                     ScreenController.state = 11;
                     ScreenController.getInstance().showState();
                  }
               } else {
                  if (result.statusCode == 404) {
                     ScreenController.showErrorCodeAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_404_ERROR"), (byte)1, statusText);
                  } else if (result.statusCode >= 400 && result.statusCode < 500) {
                     if (result.statusCode != 420) {
                        ScreenController.showErrorCodeAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_BAD_REQUEST"), (byte)1, statusText);
                     }
                  } else if (result.statusCode == 504) {
                     String text2 = this.getTimeoutText(result);
                     ScreenController.showErrorCodeAlert(text2, (byte)1, statusText);
                  } else if (result.statusCode >= 500 && result.statusCode < 600) {
                     ScreenController.showErrorCodeAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SERVER_INTERNAL_ERROR"), (byte)1, statusText);
                  }

                  if (result.kind == 30 || result.kind == 28) {
                     ScreenController.state = 11;
                     ScreenController.getInstance().showState();
                  }
               }
            }
         }
      }

   }

   private void saveBuddyData(ExtendedItem tree) {
      BuddyList.loadBuddyList(tree.children, tree.labels, tree.attributes, tree.flags, tree.name);
   }

   public final void registerHandler(String uri, ContactListener handler) {
      this.handlers.put(uri, handler);
   }

   public final void onContactUpdated(ContactInfo contact) {
   }

   public final void onAction(int total, int complete) {
   }
}
