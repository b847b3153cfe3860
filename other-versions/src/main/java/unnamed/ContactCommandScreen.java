/*
 * Backs many of the client's soft-key menu windows in one class: winType, fixed at construction,
 * decides which handler gets each menu command and each popup dialog answer. onPositionChanged
 * strips the attribute half of a command id and dispatches, and windows 4 and 5 also branch on the
 * container's style; onDialogResult routes dialog answers the same way. Handlers read form values
 * from container.children by fixed index and call ConfigSession, BuddyTree, SessionManager,
 * ContactSyncManager or GroupManager. Most then set ScreenFlowController.state and call uiLoop to
 * move on. Values shared between windows are written with StringUtil.putParam and read or removed
 * through the static paramMap, and several handlers finish their work on background threads.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance serves one window. Its winType decides which handler every command and dialog
 * answer reaches, so the same class backs many unrelated forms whose children are read by fixed
 * position; changing a form's layout means changing the indexes used here.
 */
public class ContactCommandScreen extends SoftKeyMenu implements ScrollListener, FaceSelectListener, ComponentListener {
   /**
    * Window kind fixed at construction. onPositionChanged and onDialogResult both switch on it,
    * and keyPressed adds paging keys only for 41, so a new value needs a case in both switches to
    * react to anything.
    */
   public byte winType;
   /**
    * Static, so every screen instance shares it and it outlives screen changes. Handlers read keys
    * such as "grp", "opttype", "searchResult", "searchParam", "matchResult", "matchParam",
    * "reapplyGroup", "PGGroupAdd" and "addbuddyApply", and remove them when a flow ends so a later
    * window does not act on stale values.
    */
   public static Hashtable paramMap = new Hashtable();
   /**
    * Parallel to container.children in handleAddToBuddy: a checked box at child index i unblocks
    * contactIds[i], so both must be filled in the same order.
    */
   public String[] contactIds;
   /**
    * Numbers offered for a call or an add. collectPhoneNumbers fills it, and callIvr reloads it
    * from the "choiceNum" entry before indexing it with the chooser's selection.
    */
   private String[] choices;
   /**
    * Records which action waits on the number chooser. With 0 the picked number goes to state 63
    * as part of "curContactor", with 1 it is dialled, and with 2 the flow goes to state 15. It is
    * set before moving to state 62 and read by callIvr after the pick, so it must be set on every
    * path that stores "choiceNum".
    */
   public static int choiceMode;
   /**
    * Set by handleConfigToggle when any of the four config bytes differs from savedConfig. It is
    * cleared after the form leaves, so the next save starts without a pending change notice.
    */
   public boolean configChanged = false;
   /**
    * Baseline that the four config bytes are compared against when the IVR settings form is saved;
    * this class only reads it.
    */
   public static byte[] savedConfig = new byte[4];
   /**
    * Built when the IVR settings form is saved. [0] is 1 when the IVR menu is disabled and 0
    * otherwise, [1] equals the buddy-mode menu index, [2] and [3] are the buddy and IVR menu
    * indexes.
    */
   public static byte[] config = new byte[4];
   /**
    * Receive-mode choice that handleBackOrDefault compares against: 0 goes with the first radio
    * and 1 with the second, and a different pick brings up the change notice.
    */
   public static byte mode = 0;
   /**
    * True only while handleSetPhone stores a changed local name; it is flipped back right after
    * the save calls, so it reads false once that method ends.
    */
   public boolean pending = false;
   /**
    * Row chosen in the group search results; reset to 0 whenever a new search or a next-page
    * request goes out.
    */
   public static int searchIndex;
   /**
    * Category index last applied in the group search form, so picking the same category again does
    * not rebuild the sub-category menu.
    */
   public static int selectedOption;
   /**
    * Row of the match result that was chosen; reset to 0 whenever a new match request goes out.
    */
   public static int matchIndex;
   /**
    * Cleared before the tariff wait dialogs are shown, and set when a dialog on window 40 or 80 is
    * answered.
    */
   public static boolean busy;

   /**
    * super receives the menu items and alignment. type becomes winType, which routes every later
    * command, and title is what paintTitleBar draws.
    */
   public ContactCommandScreen(byte type, byte unused, String title, String[] items, int[] hAlign, int vAlign) {
      super(items, hAlign, vAlign);
      this.winType = type;
      this.title = title;
   }

   /**
    * Only window 41 takes extra keys. Codes 51 and 57 are the MIDP number keys 3 and 9, which page
    * up and down. Returning true marks the key as consumed; every other key goes on to
    * SoftKeyMenu.
    */
   public boolean keyPressed(int code) {
      if(this.winType == 41) {
         if(code == 51) {
            this.scrollUp();
            return true;
         } else if(code == 57) {
            this.scrollDown();
            return true;
         } else {
            return super.keyPressed(code);
         }
      } else {
         return super.keyPressed(code);
      }
   }

   /**
    * Moves the container's scroll offset back by one visible height and asks for a new layout. An
    * empty menu returns at once, before getHeight2 is called.
    */
   private void scrollUp() {
      if(this.childCount == 0) {
         return;
      }

      int total = this.container.getHeight2();
      if(this.container.scrollOffset <= total - this.container.height) {
         this.container.setScrollOffset(this.container.scrollOffset - this.container.height);
         this.container.requestLayout();
      }

   }

   /**
    * Pages forward one visible height while content remains below the view. Example: total 300,
    * height 100 and offset 150 give 150 < 200, so the offset becomes 250; the next press tests 250
    * < 200 and stops.
    */
   private void scrollDown() {
      if(this.childCount == 0) {
         return;
      }

      int total = this.container.getHeight2();
      if(this.container.scrollOffset < total - this.container.height) {
         this.container.setScrollOffset(this.container.scrollOffset + this.container.height);
         this.container.requestLayout();
      }

   }

   // the low 16 bits of commandId are the command, the high 16 bits its attributes
   public final void onPositionChanged(int type, int commandId) {
      new StringBuffer().append("-----------------_winType = ").append(this.winType).append("\ttype = ").append(type)
            .append("\tcommandId = ").append(commandId & 0xffff).append("\tattribute = ").append(commandId >> 16 & 0xffff)
            .toString();
      // Logs whether attribute bit 0x10000 is set; the 65536 tested below is the same bit.
      System.out.println(new StringBuffer()
            .append("(commandId & EWLConstants.CONNECT_ENABLE_ATTRIBUTE) != EWLConstants.NONE_ATTRIBUTE = ")
            .append((commandId & 0x10000) != 0).toString());
      // While a reconnect is under way, commands carrying that attribute are refused with an
      // alert. The Alert check keeps a second alert from replacing one already on screen, and no
      // handler runs.
      if(ConfigSession.reconnecting && StringUtil.hasAttribute(commandId, 65536, 0)) {
         if(!(GameCanvas.display.getCurrent() instanceof Alert)) {
            ScreenFlowController.showAlert("\u6b63\u5728\u65ad\u7ebf\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", (byte)1);
         }
         return;
      }

      // Masking with 65535 keeps only the command half of commandId, so every handler below
      // compares plain command numbers.
      int command = StringUtil.maskBits(commandId, 65535);
      // Every handler receives the masked command. Those that also take type branch on the kind of
      // event as well, so one window can tell a menu change apart from a soft-key press.
      switch(this.winType) {
      case 3:
      case 52:
      case 53:
      case 54:
      case 55:
         this.handleInvitation(command);
         return;
      // Window 4 serves two containers: style 1 is the contact menu, and any other style gets the
      // chat-close menu.
      case 4:
         if(this.container.style == 1) {
            this.handleContactMenu(command);
            return;
         }
         this.handleChatClose(command);
         return;
      // The logged flag is checked before the container style, so while it is true every window 5
      // command goes to handleContactMenu whatever the style.
      case 5:
         Container current = this.container;
         if(ConfigSession.logged) {
            this.handleContactMenu(command);
            return;
         }

         if(current.style == 4) {
            this.handleContactOperation(command);
            return;
         }

         if(current.style == 6) {
            ConversationPanel.getInstance().handleCommand(command);
            MainPage.scrollUp().setView((byte)6);
            MainPage.scrollUp().requestLayout();
            return;
         }

         if(current.style == 3) {
            this.handleGroupCommand(command);
            return;
         }

         if(current.style == 5) {
            this.handleGroupOption(command);
            return;
         }
         // Window 5 containers of any other style ignore the command.
         break;
      case 6:
         handleStartup(command);
         return;
      case 7:
         this.handleUpgrade(command);
         return;
      case 12:
         this.handleSetNote(command);
         return;
      case 13:
         this.saveNewGroup(command);
         return;
      case 14:
         this.renameGroup(command);
         return;
      case 15:
         this.handleMultiSelect(type, command);
         return;
      case 16:
         this.handleProfileEdit(type, command);
         return;
      case 17:
         this.handleGroupMembership(type, command);
         return;
      case 18:
         this.handleSortMode(command);
         return;
      case 20:
         this.handleGroupMemberRemove(type, command);
         return;
      case 21:
         this.handleProfileSave(type, command);
         return;
      case 23:
         this.handleMatchSearch(command);
         return;
      case 24:
         this.handleIicAuth(command);
         return;
      case 25:
         this.handleContactMatch(command);
         return;
      case 30:
         this.handleSetPhone(command);
         return;
      case 32:
         this.handleAddToBuddy(command);
         return;
      case 33:
         this.handleGroupAddConfirm(command);
         return;
      case 35:
         this.handleGroupSearch(command);
         return;
      case 36:
         this.handleGroupAction(command);
         return;
      case 37:
         this.handleBackOrDefault(command);
         return;
      case 38:
         this.handleGoMatch(command);
         return;
      case 39:
      case 65:
         handleSearchReturn(command);
         return;
      case 40:
         this.handleServiceMenu(command);
         return;
      case 41:
      case 42:
      case 43:
         handleBackOrDefault2(command);
         return;
      case 44:
         this.toggleContactFlag(command);
         return;
      case 45:
         this.clearCache(command);
         return;
      case 46:
         this.handleLocate(command);
         return;
      case 47:
         this.handleMultiChatStart(command);
         return;
      case 48:
         this.selectGroupAction(command);
         return;
      case 49:
         this.chooseContactAction(command);
         return;
      case 51:
         this.handleConfigToggle(type, command);
         return;
      case 56:
         this.handleEmoticonClose(command);
         return;
      case 60:
         handleConfirmNav(command);
         return;
      case 61:
         this.saveNotifyFlags(command);
         return;
      case 62:
         handleExit(command);
         return;
      case 64:
         this.setChatTarget(command);
         return;
      case 66:
         this.handleGroupSearchInput(type, command);
         return;
      case 67:
         this.handleDeleteContacts(command);
         return;
      case 68:
         this.handleUpdate(command);
         return;
      case 70:
         this.loadAddressBook(command);
         return;
      case 71:
         this.callIvr(command);
         return;
      case 72:
         this.editContact(command);
         return;
      case 73:
         this.handleSync(command);
         return;
      case 75:
         this.addContact(command);
         return;
      case 76:
         this.reloadAddressBook(command);
         return;
      case 77:
         this.saveBackup(command);
         return;
      case 78:
         this.restoreBackup(command);
         return;
      case 79:
         this.handleChatCommand(command);
         return;
      case 80:
         this.handleEmoticonClose(command);
         return;
      case 81:
         this.handleDownload(command);
         break;
      case 100:
         this.handlePrivacyConfig(type, command);
         return;
      default:
         break;
      }
   }

   /**
    * Only choices 0 and 3 end the application; any other choice leaves the screen unchanged.
    */
   private static void handleExit(int choice) {
      if(choice == 0 || choice == 3) {
         PrinofenMIDlet.shutdown();
      }

   }

   /**
    * Choice 1 opens the client URL from config section "client", item 3, through platformRequest,
    * then exits. If the request throws, the method returns and the application keeps running. Any
    * other choice exits at once.
    */
   private void handleDownload(int choice) {
      if(choice == 1) {
         try {
            String url = ConfigSession.getConfig("client", (byte)3);
            PrinofenMIDlet.instance.platformRequest(url);
            PrinofenMIDlet.shutdown();
            return;
         } catch (ConnectionNotFoundException e) {
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }

      PrinofenMIDlet.shutdown();
   }

   /**
    * Choice 1 moves to state 2, choice 0 exits, and other values do nothing.
    */
   private static void handleConfirmNav(int choice) {
      if(choice == 1) {
         ScreenFlowController.state = 2;
         ScreenFlowController.getInstance().uiLoop();
      } else if(choice == 0) {
         PrinofenMIDlet.shutdown();
      }

   }

   /**
    * Choice 1 works like handleDownload but only prints a failure. Declining exits when
    * versionOutdated is set. Otherwise a splash screen is shown and an HTTP task with id 102 is
    * POSTed to serverUrl with the mobile number on a new thread, so the UI thread does not wait on
    * the network.
    */
   private void handleUpgrade(int choice) {
      if(choice == 1) {
         try {
            String url = ConfigSession.getConfig("client", (byte)3);
            PrinofenMIDlet.instance.platformRequest(url);
            PrinofenMIDlet.shutdown();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if(ConfigSession.versionOutdated) {
         PrinofenMIDlet.shutdown();
      } else {
         GameCanvas.setCurrent(new SplashScreen());
         // The handler gets the splash only if it is still the current screen right after
         // setCurrent; otherwise it gets null.
         HttpDataHandler handler = new HttpDataHandler(GameCanvas.getCurrent() instanceof SplashScreen ? (SplashScreen)GameCanvas.getCurrent() : null, null, 0);
         new Thread(new HttpTask(102, ConfigSession.serverUrl, handler, ConfigSession.mobileNo, "POST", true, 3)).start();
      }

   }

   /**
    * Choice 1 adds the selected contact as a stranger on a worker thread, and that thread
    * navigates after the add. Any other choice navigates at once.
    */
   private void handleSync(int choice) {
      if(choice == 1) {
         new Thread() {
            public final void run() {
               Contact2 selected = BuddyTree.getInstance().getSelected();
               BuddyTree.getInstance().addStranger(selected);
               // Shared return rule used throughout this class: state 11 when the main page's
               // winType is 5, else state 7.
               ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
               ScreenFlowController.getInstance().uiLoop();
            }
         }.start();
         return;
      }

      ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 1 needs a non-empty name in children[1]; otherwise an alert is shown and the form
    * stays. The save runs on a worker thread while navigation back happens at once on the calling
    * thread, so the list can be shown before the entry is stored.
    */
   private void addContact(int choice) {
      if(choice == 1) {
         if(((MultiTapTextField)this.container.children[1]).getText().length() < 1) {
            ScreenFlowController.showAlert("联系人姓名不能为空", (byte)0);
            return;
         }

         new Thread() {
            private final ContactCommandScreen owner;

            {
               this.owner = ContactCommandScreen.this;
            }

            public final void run() {
               // Slot 0 holds the name and later slots the supported attributes in a fixed order:
               // mobile, work, home, other. index counts only supported ones, so fields are read
               // at children[index * 2 + 1]. Example: with mobile unsupported but work and home
               // supported, work comes from children[3] into values[1] and home from children[5]
               // into values[2].
               String[] values = new String[ContactSyncManager.supportedAttrCount + 1];
               int index = 1;
               values[0] = ((MultiTapTextField)this.owner.container.children[1]).getText();
               Contact2 entry = new Contact2("", values[0], "", (byte)1, (byte)3);
               if(ContactSyncManager.supportsMobile) {
                  values[1] = ((MultiTapTextField)this.owner.container.children[3]).getText();
                  // Mobile is kept in displayName, work in location, home in alias and other in
                  // company. editContact and collectPhoneNumbers use the same mapping.
                  entry.displayName = values[1];
                  index++;
               }

               if(ContactSyncManager.supportsWork) {
                  values[index] = ((MultiTapTextField)this.owner.container.children[index * 2 + 1]).getText();
                  entry.location = values[index];
                  index++;
               }

               if(ContactSyncManager.supportsHome) {
                  values[index] = ((MultiTapTextField)this.owner.container.children[index * 2 + 1]).getText();
                  entry.alias = values[index];
                  index++;
               }

               if(ContactSyncManager.supportsOther) {
                  values[index] = ((MultiTapTextField)this.owner.container.children[index * 2 + 1]).getText();
                  entry.company = values[index];
               }

               // addEntry returns the id of the stored entry, which is kept in lastMessage so that
               // editContact can address the same entry later.
               String entryId = ContactSyncManager.getInstance().addEntry(entry);
               Vector rows;
               // The entry is added to the tree only when the last tree section starts with a node
               // whose first value is 2, strangers are shown and addEntry returned an id;
               // otherwise it is stored without being added to the tree, and only then is the
               // success alert shown.
               if((rows = (Vector)BuddyTree.getInstance().treeRows.lastElement()).size() > 0 && ((int[])rows.firstElement())[0] == 2
                     && BuddyTree.getInstance().showStrangers && entryId != null) {
                  entry.lastMessage = entryId;
                  BuddyTree.getInstance().addAddressBookEntry(entry, true);
                  ScreenFlowController.showAlert("添加联系人操作成功", (byte)1);
               }
            }
         }.start();
      }

      ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 1 runs the edit on a worker thread, which also navigates back when it is done; cancel
    * navigates at once.
    */
   private void editContact(int choice) {
      if(choice == 1) {
         new Thread() {
            private final ContactCommandScreen owner;

            {
               this.owner = ContactCommandScreen.this;
            }

            public final void run() {
               Contact2 selected = BuddyTree.getInstance().getSelected();
               // Works on a copy, so the selected contact changes only after updateEntry reports
               // success.
               Contact2 edited = new Contact2();
               edited.lastMessage = selected.lastMessage;
               edited.nickname = selected.nickname;
               edited.displayName = selected.displayName;
               edited.location = selected.location;
               edited.alias = selected.alias;
               edited.company = selected.company;
               int index = 1;
               // changed becomes 1 as soon as any field's text differs from the stored value; if
               // nothing differs, no update request is made.
               int changed = 0;
               String[] values = new String[ContactSyncManager.supportedAttrCount + 1];
               values[0] = ((MultiTapTextField)this.owner.container.children[1]).getText();
               if(!values[0].equals(edited.nickname)) {
                  changed = 1;
                  edited.nickname = values[0];
               }

               if(ContactSyncManager.supportsMobile) {
                  values[1] = ((MultiTapTextField)this.owner.container.children[3]).getText();
                  if(!values[1].equals(edited.displayName)) {
                     changed = 1;
                     edited.displayName = values[1];
                  }

                  index++;
               }

               if(ContactSyncManager.supportsWork) {
                  // Same position rule as addContact: the field for the n-th supported attribute
                  // is at children[n * 2 + 1], and index advances only past supported attributes.
                  values[index] = ((MultiTapTextField)this.owner.container.children[index * 2 + 1]).getText();
                  if(!values[index].equals(edited.location)) {
                     changed = 1;
                     edited.location = values[index];
                  }

                  index++;
               }

               if(ContactSyncManager.supportsHome) {
                  values[index] = ((MultiTapTextField)this.owner.container.children[index * 2 + 1]).getText();
                  if(!values[index].equals(edited.alias)) {
                     changed = 1;
                     edited.alias = values[index];
                  }

                  index++;
               }

               if(ContactSyncManager.supportsOther) {
                  values[index] = ((MultiTapTextField)this.owner.container.children[index * 2 + 1]).getText();
                  if(!values[index].equals(edited.company)) {
                     changed = 1;
                     edited.company = values[index];
                  }
               }

               // On success the shown contact is refreshed from values, and attributes the device
               // does not support are blanked. position walks values in the same order they were
               // filled, so the mobile, work, home and other slots line up.
               if(changed != 0 && ContactSyncManager.getInstance().updateEntry(edited.lastMessage, edited)) {
                  selected.nickname = values[0];
                  int position = 1;
                  if(ContactSyncManager.supportsMobile) {
                     selected.displayName = values[1];
                     position++;
                  } else {
                     selected.displayName = "";
                  }

                  if(ContactSyncManager.supportsWork) {
                     selected.location = values[position];
                     position++;
                  } else {
                     selected.location = "";
                  }

                  if(ContactSyncManager.supportsHome) {
                     selected.alias = values[position];
                     position++;
                  } else {
                     selected.alias = "";
                  }

                  if(ContactSyncManager.supportsOther) {
                     selected.company = values[position];
                  } else {
                     selected.company = "";
                  }
               }

               ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
               ScreenFlowController.getInstance().uiLoop();
            }
         }.start();
         return;
      }

      ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 1 takes the number picked in the PopupMenu at children[2] from the "choiceNum" list
    * and stores it in selected.school, then finishes the action choiceMode names. With 1 it dials
    * a tel: URL built from the digits that StringUtil.extractNumber returns, with 0 it goes to
    * state 63 with the contact as "curContactor", and any other value goes to state 15. Cancel
    * returns to the list.
    */
   private void callIvr(int choice) {
      ScreenFlowController flow;
      byte nextState;
      if(choice == 1) {
         Contact2 selected = BuddyTree.getInstance().getSelected();
         int index = ((PopupMenu)this.container.children[2]).selectedIndex;
         selected.school = (this.choices = (String[])paramMap.get("choiceNum"))[index];
         if(choiceMode == 1) {
            try {
               ScreenFlowController.midlet.platformRequest(StringUtil.concat(new String[]{"tel:", StringUtil.extractNumber(selected.school)}));
            } catch (Exception e) {
               // A failed dial shows the error text together with the exception message, and the
               // flow still returns to the list.
               ScreenFlowController.showAlert(new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.IVR_ERROR")).append("\n")
                     .append(e.getMessage()).toString(), (byte)1);
            }

            ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
            flow = ScreenFlowController.getInstance();
         } else {
            if(choiceMode == 0) {
               StringUtil.putParam("curContactor", selected);
               nextState = 63;
            } else {
               nextState = 15;
            }

            ScreenFlowController.state = nextState;
            flow = ScreenFlowController.getInstance();
         }
      } else {
         nextState = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
         ScreenFlowController.state = nextState;
         flow = ScreenFlowController.getInstance();
      }

      flow.uiLoop();
   }

   /**
    * Choice 1 shows a progress dialog and then starts the restore on a worker thread. State 11 is
    * set at once whatever the choice, and a failure while building the dialog does not stop the
    * restore.
    */
   private void restoreBackup(int choice) {
      if(choice == 1) {
         try {
            PopupDialog progress = new PopupDialog(GameCanvas.width, GameCanvas.height, 16777215, 255, "\u51c6\u5907\u6062\u590d\uff0c\u8bf7\u7a0d\u7b49\uff01",
                  26265, ImageStore.loadImage("gauge2.png", false), UiConstants.font, 4, this);
            ContactSyncManager.getInstance().setProgressDialog(progress);
            ContactSyncManager.getInstance().refreshProgress();
         } catch (Exception e) {
            new StringBuffer().append("doDownloadList() e=").append(e).toString();
         }

         new Thread() {
            public final void run() {
               // cancelled is cleared first so a cancel left over from an earlier run does not
               // stop this one at once.
               ContactSyncManager.cancelled = false;
               ContactSyncManager.getInstance().restore();
            }
         }.start();
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * A backup needs the address book to be loaded (showStrangers) and to hold at least one entry;
    * a failed check only shows an alert. Every path returns to state 11.
    */
   private void saveBackup(int choice) {
      if(choice == 1) {
         BuddyTree tree;
         if(!(tree = BuddyTree.getInstance()).showStrangers) {
            ScreenFlowController.showAlert("\u8bf7\u5148\u901a\u8fc7\u5355\u51fb\"\u901a\u8baf\u5f55\"\u7ec4\u8282\u70b9\uff0c\u5c06\u624b\u673a\u901a\u8baf\u5f55\u4e0a\u7684\u8054\u7cfb\u4eba\u52a0\u8f7d\u5230\u98de\u4fe1\u901a\u8baf\u5f55\u4e0a",
                  (byte)1);
         } else if(tree.addressBook.length < 1) {
            ScreenFlowController.showAlert("\u901a\u8baf\u5f55\u662f\u7a7a\u540d\u5355!", (byte)1);
         } else {
            try {
               PopupDialog progress = new PopupDialog(GameCanvas.width, GameCanvas.height, 16777215, 255, "\u51c6\u5907\u5907\u4efd\uff0c\u8bf7\u7a0d\u7b49\uff01",
                     26265, ImageStore.loadImage("gauge2.png", false), UiConstants.font, 4, this);
               ContactSyncManager.getInstance().setProgressDialog(progress);
               ContactSyncManager.getInstance().refreshProgress();
            } catch (Exception e) {
               new StringBuffer().append("doSaveList() e=").append(e).toString();
            }

            new Thread() {
               public final void run() {
                  ContactSyncManager.cancelled = false;
                  ContactSyncManager.getInstance().backup();
               }
            }.start();
         }
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 1 clears the address book, keeps only the first element of the last tree row, resets
    * Contact2.count and then calls loadAddressBook(1), which navigates. Cancel returns straight to
    * the list.
    */
   public final void reloadAddressBook(int choice) {
      if(choice == 1) {
         BuddyTree tree;
         (tree = BuddyTree.getInstance()).clearAddressBook(true);
         tree.addressBook = null;
         tree.addressBook = new Contact2[0];
         Vector rows = new Vector();
         rows.addElement(((Vector)tree.treeRows.lastElement()).firstElement());
         tree.treeRows.setElementAt(rows, tree.treeRows.size() - 1);
         Contact2.count = 0;
         this.loadAddressBook(1);
         return;
      }

      ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 1 marks strangers as shown, loads entries on a worker thread and returns to the list
    * at once. When the thread ends it refreshes the tree and, if the main page is still current,
    * navigates again so the list shows the new entries.
    */
   private void loadAddressBook(int choice) {
      if(choice == 1) {
         try {
            PopupDialog progress = new PopupDialog(GameCanvas.width, GameCanvas.height, 16777215, 255, "\u51c6\u5907\u5237\u65b0\uff0c\u8bf7\u7a0d\u7b49\uff01",
                  26265, ImageStore.loadImage("gauge2.png", false), UiConstants.font, 4, this);
            ContactSyncManager.getInstance().setProgressDialog(progress);
            ContactSyncManager.getInstance().refreshProgress();
         } catch (Exception e) {
            new StringBuffer().append("doAddressBookLoad() e=").append(e).toString();
         }

         BuddyTree.getInstance().showStrangers = true;
         new Thread() {
            public final void run() {
               ContactSyncManager.cancelled = false;
               try {
                  Vector entries;
                  // loadEntries may return null or an empty vector; in both cases nothing is
                  // added.
                  if((entries = ContactSyncManager.getInstance().loadEntries(false, 30)) != null && entries.size() > 0) {
                     for(int i = 0; i < entries.size(); i++) {
                        BuddyTree.getInstance().addAddressBookEntry((Contact2)entries.elementAt(i), false);
                     }
                  }
               } catch (OutOfMemoryError e) {
                  new StringBuffer().append("doAddressBookLoad").append(e.toString()).toString();
                  // After an OutOfMemoryError an alert is shown and run returns, but the finally
                  // block still refreshes, navigates and calls finish on the sync manager.
                  ScreenFlowController.showAlert("\u5185\u5b58\u4e0d\u8db3", (byte)1);
                  return;
               } finally {
                  BuddyTree.getInstance().refresh();
                  if(GameCanvas.getCurrent() == MainPage.scrollUp()) {
                     ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
                     ScreenFlowController.getInstance().uiLoop();
                  }

                  ContactSyncManager.getInstance().finish();
               }
            }
         }.start();
         BuddyTree.getInstance().refresh();
      }

      ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Uses the first non-null child that has focus, or 0 when none does. Index 0 leads to state 49
    * and any other index to 45; cancel goes to 11.
    */
   private void selectGroupAction(int choice) {
      byte next;
      if(choice == 1) {
         int selected = 0;
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               selected = i;
               break;
            }
         }

         next = selected == 0 ? (byte)49 : (byte)45;
      } else {
         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Focus 0 starts a multi chat, 1 a multi IVR and anything else a multi SMS. Each stores
    * "opttype" for the picker, gathers candidates with selectableContacts and stores them as "sel"
    * before state 22. With no candidates an alert is shown and the form stays.
    */
   private void handleMultiChatStart(int choice) {
      byte next;
      if(choice == 1) {
         int selected = 0;
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               selected = i;
               break;
            }
         }

         if(selected == 0) {
            StringUtil.putParam("opttype", "multichat");
            Vector candidates;
            if((candidates = this.selectableContacts("multichat")).size() <= 0) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQMYKYLXR"), (byte)1);
               return;
            }

            StringUtil.putParam("sel", candidates);
            next = 22;
         } else if(selected == 1) {
            StringUtil.putParam("opttype", "multiIVR");
            Vector candidates;
            if((candidates = this.selectableContacts("multiIVR")).size() <= 0) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQMYYLLXR"), (byte)1);
               return;
            }

            StringUtil.putParam("sel", candidates);
            next = 22;
         } else {
            StringUtil.putParam("opttype", "multiSms");
            Vector candidates;
            if((candidates = this.selectableContacts("multiSms")).size() <= 0) {
               ScreenFlowController.showAlert("\u5f53\u524d\u6ca1\u6709\u652f\u6301\u63a5\u6536\u77ed\u4fe1\u7684\u8054\u7cfb\u4eba!", (byte)1);
               return;
            }

            StringUtil.putParam("sel", candidates);
            next = 22;
         }
      } else {
         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * On confirm, the focused row's Label value becomes InputBox.target. The chat screen (state 73)
    * opens whatever the choice.
    */
   private void setChatTarget(int choice) {
      if(choice == 1) {
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               InputBox.target = ((Label)this.container.children[i]).value;
               break;
            }
         }
      }

      ScreenFlowController.state = 73;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Focus 0 goes to state 15, 1 opens the picker in locate mode, and 3 or higher goes to 31. For
    * focus 2 a matching subscriber goes to 24; otherwise client_config item 1 equal to "1" shows a
    * dialog and stays, and any other value goes to 31.
    */
   private void handleLocate(int choice) {
      byte next;
      if(choice == 1) {
         int selected = 0;
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               selected = i;
               break;
            }
         }

         if(selected == 0) {
            next = 15;
         } else if(selected == 1) {
            StringUtil.putParam("opttype", "locate");
            next = 22;
         } else if(selected == 2) {
            ConfigSession.getInstance();
            String blacklist = ConfigSession.getConfig("client_config", (byte)1);
            new StringBuffer()
                  .append("\u5bfc\u822a\u8bfb\u53d6\u7684\u9ed1\u540d\u5355\u914d\u7f6e\u4fe1\u606f\u4e3a\uff1a[")
                  .append(blacklist).append("]").toString();
            if(!ConfigSession.matchSubscribed) {
               if(blacklist != null && blacklist.equals("1")) {
                  new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BAOQIANNINXUYAO"), this, choice).show();
                  return;
               }

               next = 31;
            } else {
               next = 24;
            }
         } else {
            next = 31;
         }
      } else {
         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Focus 0 leads to state 21 and anything else to 25; cancel goes to 48.
    */
   private void chooseContactAction(int choice) {
      byte next;
      if(choice == 1) {
         int selected = 0;
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               selected = i;
               break;
            }
         }

         next = selected == 0 ? (byte)21 : (byte)25;
      } else {
         next = 48;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Focus 0, 1 and 2 lead to states 51, 36 and 37. Any higher focus clears the local cache and
    * shows a five-second notice without leaving the form. Cancel goes to 48.
    */
   private void clearCache(int choice) {
      byte next;
      if(choice == 1) {
         int selected = 0;
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               selected = i;
               break;
            }
         }

         if(selected != 0) {
            if(selected == 1) {
               next = 36;
            } else {
               if(selected != 2) {
                  ConfigSession.clearLocalCache();
                  ScreenFlowController.getInstance();
                  ScreenFlowController.showTimedAlert("\u672c\u5730\u7f13\u5b58\u6e05\u9664\u6210\u529f", (byte)1, 5000);
                  return;
               }

               next = 37;
            }
         } else {
            next = 51;
         }
      } else {
         next = 48;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 0 returns to the list. Choice 1 first brings the contact's block state in line with
    * the check box at children[1], then deletes the contact by kind. Other choices do nothing.
    */
   private void toggleContactFlag(int choice) {
      switch(choice) {
      case 0:
         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
         System.out.println("press soft2");
         break;
      case 1: {
         Contact2 selected = BuddyTree.getInstance().getSelected();
         CheckBox blockBox;
         if((blockBox = (CheckBox)this.container.children[1]).checked && !selected.blocked) {
            Vector uris;
            (uris = new Vector()).addElement(selected);
            ConfigSession.getInstance().blockContacts(uris);
         } else if(!blockBox.checked && selected.blocked) {
            ConfigSession.getInstance().unblockContact(selected.uri);
         }

         // A kind 2 contact is deleted as a chat friend unless the box is checked and
         // selected.blocked is still false. Kind 1 uses the mobile-buddy delete and every other
         // kind uses deleteBuddy.
         if(selected.type == 2) {
            if(!blockBox.checked || selected.blocked) {
               ConfigSession.getInstance().deleteChatFriend(selected.uri);
            }
         } else if(selected.type == 1) {
            ConfigSession.getInstance().deleteMobileBuddy(selected.uri);
         } else {
            ConfigSession.getInstance().deleteBuddy(selected.uri);
         }

         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
         return;
      }
      default:
         break;
      }
   }

   /**
    * Two switches run in turn: the first only when the tree has a selected contact, the second
    * always. So commands 0, 1, 2, 901 and 902 work even with nothing selected; the two sets of
    * cases do not overlap.
    */
   private void handleContactMenu(int command) {
      BuddyTree tree = BuddyTree.getInstance();
      Contact2 selected = null;
      if(tree != null) {
         selected = tree.getSelected();
      }

      if(selected != null) {
         switch(command) {
         case 3: {
            // The node at the current group and item row picks the picker mode: a first value
            // below 2 gives "locate", higher values "locatePimContactor".
            Vector row = (Vector)BuddyTree.getInstance().treeRows.elementAt(BuddyTree.getInstance().currentGroupRow);
            int[] node = (int[])row.elementAt(BuddyTree.getInstance().currentItemRow);
            String key;
            String value;
            if(node[0] < 2) {
               key = "opttype";
               value = "locate";
            } else {
               key = "opttype";
               value = "locatePimContactor";
            }

            StringUtil.putParam(key, value);
            ScreenFlowController.state = 22;
            ScreenFlowController.getInstance().uiLoop();
            break;
         }
         case 15:
            // Allowed when a contact of non-zero kind has a public mobile, or when any mobile
            // number is stored; otherwise a two-second notice is shown and the flow returns to
            // state 7.
            if(selected.type != 0 && selected.mobilePublic || selected.mobileNo != null && selected.mobileNo.length() > 0) {
               ScreenFlowController.state = 72;
               ScreenFlowController.getInstance().uiLoop();
               break;
            }

            ScreenFlowController.showTimedAlert("\u8be5\u8054\u7cfb\u4eba\u6ca1\u6709\u516c\u5f00\u624b\u673a\u53f7\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002",
                  (byte)1, 2000);
            ScreenFlowController.state = 7;
            ScreenFlowController.getInstance().uiLoop();
            break;
         case 33:
            // All four stored numbers are candidates. A single number skips the chooser, several
            // go to state 62 with choiceMode 0 so callIvr can finish the action, and none shows an
            // alert and returns to the list.
            this.choices = this.collectPhoneNumbers(selected, true);
            if(this.choices != null && this.choices.length >= 1) {
               if(this.choices.length == 1) {
                  selected.school = this.choices[0];
                  StringUtil.putParam("curContactor", selected);
                  ScreenFlowController.state = 63;
                  ScreenFlowController.getInstance().uiLoop();
                  break;
               }

               StringUtil.putParam("choiceNum", this.choices);
               choiceMode = 0;
               ScreenFlowController.state = 62;
               ScreenFlowController.getInstance().uiLoop();
               break;
            }

            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQLXRMYYDSJH"), (byte)1);
            ScreenFlowController.state = 7;
            ScreenFlowController.getInstance().uiLoop();
            return;
         // Same as command 33 but with choiceMode 1, and a single number is dialled at once
         // through a tel: URL.
         case 34:
            this.choices = this.collectPhoneNumbers(selected, true);
            if(this.choices != null && this.choices.length >= 1) {
               if(this.choices.length == 1) {
                  selected.school = this.choices[0];
                  try {
                     ScreenFlowController.midlet.platformRequest(StringUtil.concat(new String[]{"tel:", StringUtil.extractNumber(selected.school)}));
                  } catch (Exception e) {
                     ScreenFlowController.showAlert(new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.IVR_ERROR"))
                           .append("\n").append(e.getMessage()).toString(), (byte)1);
                  }

                  ScreenFlowController.state = 7;
                  ScreenFlowController.getInstance().uiLoop();
                  break;
               }

               StringUtil.putParam("choiceNum", this.choices);
               choiceMode = 1;
               ScreenFlowController.state = 62;
               ScreenFlowController.getInstance().uiLoop();
               break;
            }

            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQLXRMYYDSJH"), (byte)1);
            ScreenFlowController.state = 7;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 35:
            ScreenFlowController.state = 65;
            ScreenFlowController.getInstance().uiLoop();
            break;
         case 37:
            ScreenFlowController.state = 66;
            ScreenFlowController.getInstance().uiLoop();
            break;
         case 81:
            // Kind 1 contacts whose relationStatus is not 1, and blocked contacts, get an alert
            // instead of a conversation.
            if(selected.type == 1 && selected.relationStatus != 1 || selected.blocked) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_DO_THE_OPT"), (byte)1);
               return;
            }

            StringUtil.putParam("curContactor", selected);
            this.openConversation(selected, (byte)12);
            ScreenFlowController.state = 73;
            ScreenFlowController.getInstance().uiLoop();
            break;
         // A kind 1 contact has a URI that is passed straight to platformRequest. Others are
         // dialled by mobile number, and without one an alert is shown. A platformRequest failure
         // shows its message.
         case 82:
            try {
               if(selected.type == 1) {
                  ScreenFlowController.midlet.platformRequest(selected.uri);
                  break;
               }

               if(selected.mobileNo != null && selected.mobileNo.length() > 0) {
                  ScreenFlowController.midlet.platformRequest(StringUtil.concat(new String[]{"tel:", selected.mobileNo}));
                  break;
               }

               ScreenFlowController.showAlert("\u7531\u4e8e\u5bf9\u65b9\u6ca1\u6709\u516c\u5f00\u624b\u673a\u53f7\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c!",
                     (byte)1);
               break;
            } catch (Exception e) {
               ScreenFlowController.showAlert(new StringBuffer().append("\n").append(e.getMessage()).toString(), (byte)1);
               break;
            }
         default:
            break;
         }
      }

      switch(command) {
      // The command value 0 is passed as the dialog id, so onDialogResult sees id 0 when the
      // question is answered.
      case 0:
         new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYTCCXM"), this, command).show();
         break;
      // Local sign-out: the logged flag is cleared and the heartbeat stopped before returning to
      // the login screen.
      case 1:
         ConfigSession.logged = false;
         GameCanvas.heartbeat.stop();
         backToLogin();
         return;
      case 2:
         ScreenFlowController.offlineHelp = true;
         ScreenFlowController.state = 40;
         ScreenFlowController.getInstance().uiLoop();
         return;
      case 901:
         ScreenFlowController.state = 68;
         ScreenFlowController.getInstance().uiLoop();
         return;
      case 902:
         ScreenFlowController.state = 69;
         ScreenFlowController.getInstance().uiLoop();
         return;
      default:
         break;
      }
   }

   /**
    * Command 30 opens the chat screen. Commands 31 and 32 ask for confirmation with the command as
    * the dialog id, which onDialogResult turns into closing the current session or all sessions.
    * While an IVR call is active a different question is shown.
    */
   private void handleContactOperation(int command) {
      SessionManager manager = SessionManager.getInstance();
      PopupDialog dialog;
      switch(command) {
      case 30:
         ScreenFlowController.state = 73;
         ScreenFlowController.getInstance().uiLoop();
         return;
      case 31:
         manager.getCurrent(false);
         dialog = SessionManager.getInstance().ivrActive
               ? new PopupDialog((byte)1,
               "\u662f\u5426\u5173\u95ed\u60a8\u7684\u9080\u8bf7\uff0c\u5173\u95ed\u5c06\u53d6\u6d88\u6b64\u6b21\u64cd\u4f5c\u3002",
               this, command)
               : new PopupDialog((byte)1,
               PrinofenMIDlet.instance.screen.getString(command == 31 ? "ALERT_TEXT.UI_QDYGBDQHHM" : "ALERT_TEXT.UI_QDYGBQBHHM"), this,
               command);
         break;
      case 32:
         dialog = SessionManager.getInstance().ivrActive
               ? new PopupDialog((byte)1,
               "\u662f\u5426\u5173\u95ed\u60a8\u7684\u9080\u8bf7\uff0c\u5173\u95ed\u5c06\u53d6\u6d88\u6b64\u6b21\u64cd\u4f5c\u3002",
               this, command)
               : new PopupDialog((byte)1,
               PrinofenMIDlet.instance.screen.getString(command == 31 ? "ALERT_TEXT.UI_QDYGBDQHHM" : "ALERT_TEXT.UI_QDYGBQBHHM"), this,
               command);
         break;
      default:
         return;
      }

      dialog.show();
   }

   /**
    * Acts only when the main page has a selected node; most commands then work on the tree's
    * selected contact. Commands that break out of the switch set next and share the navigation at
    * the end, and the rest navigate or alert themselves. With no node, only commands 0 and 1 are
    * handled.
    */
   private void handleGroupCommand(int command) {
      Contact2 node;
      if((node = MainPage.getSelectedNode()) != null) {
         Contact2 selected = BuddyTree.getInstance().getSelected();
         byte next;
         switch(command) {
         // The question switches to the close-windows text as soon as any open session has a type
         // other than 4. Its dialog id 0 leads to logout(false) in handleBuddyDialogResult.
         case 0: {
            String message = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYZXM");
            Vector sessions;
            if((sessions = SessionManager.getInstance().sessions) != null && sessions.size() > 0) {
               for(byte i = 0; i < sessions.size(); i++) {
                  if(((ChatSession)sessions.elementAt(i)).type != 4) {
                     message = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYZXM_CLOSEWINDOWS");
                     break;
                  }
               }
            }

            new PopupDialog((byte)1, message, this, command).show();
            return;
         }
         case 10:
            this.openConversation(selected, (byte)10);
            return;
         case 11:
            this.openConversation(selected, (byte)11);
            return;
         // Starting an IVR call with one contact is refused for unregistered contacts, kind 1,
         // URIs ending in "t=robot", contacts of client type 4, and offline contacts other than
         // kind 2 whose receiveMode matches neither accepted mode. canStartIvr then limits how
         // often invitations start.
         case 12: {
            if(!selected.registered) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_NO_IIC"), (byte)1);
               return;
            }

            if(selected.type == 1) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_DO_THE_OPT"), (byte)1);
               return;
            }

            if(selected.uri.endsWith("t=robot")) {
               ScreenFlowController.showTimedAlert("\u4e0d\u80fd\u7ed9\u673a\u5668\u4eba\u53d1\u8d77\u624b\u673a\u8bed\u804a\uff01",
                     (byte)1, 2000);
               return;
            }

            StringUtil.concat(new String[]{"INVITE AN IVR TALK.", selected.receiveMode});
            if(selected.getPresence() == 0 && selected.type != 2 && !selected.receiveMode.equals(ConfigSession.receiveModeDefault)
                  && !selected.receiveMode.equals(ConfigSession.receiveModeAlternate) || selected.getClientType() == 4) {
               ScreenFlowController.getInstance();
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BUNENGYUYINLIAOTIAN"), (byte)1);
               return;
            }

            if(canStartIvr()) {
               Vector uris;
               (uris = new Vector()).addElement(selected.uri);
               startIvrCall(uris);
               return;
            }

            ScreenFlowController.getInstance();
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_YFZNBNFQCGSCYSIVR"), (byte)1);
            return;
         }
         // Kind 1 contacts only show their number, in state 39. For registered contacts the
         // profile fields are requested from the server, with this screen passed to
         // requestContactInfo.
         case 13:
            if(selected.type == 1) {
               StringUtil.putParam("ContactorInfo",
                     StringUtil.concat(new String[]{"\u624b\u673a\u53f7: ", StringUtil.extractNumber(selected.uri), "\n"}));
               ScreenFlowController.state = 39;
               ScreenFlowController.getInstance().uiLoop();
               return;
            }

            if(!selected.registered) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_NO_IIC"), (byte)1);
               return;
            }

            ChatHelper.getInstance().requestContactInfo(selected.uri, this);
            ConfigSession.getInstance().getContactInfo(selected.uri,
                  "mobile-no;name;nickname;gender;ivr-enabled;birth-date;birthday-valid;personal-email;work-email;other-email;primary-email;impresa",
                  null);
            return;
         case 14:
            new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYJDQXZ"), this, command).show();
            return;
         case 15:
            if(selected.type != 0 && selected.mobilePublic || selected.mobileNo != null && selected.mobileNo.length() > 0) {
               ScreenFlowController.state = 72;
               ScreenFlowController.getInstance().uiLoop();
               return;
            }

            ScreenFlowController.showTimedAlert("\u8be5\u8054\u7cfb\u4eba\u6ca1\u6709\u516c\u5f00\u624b\u673a\u53f7\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002",
                  (byte)1, 2000);
            ScreenFlowController.state = 11;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 19:
            StringUtil.concat(new String[]{PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JIANG"), "[", selected.getName(), "]",
                  PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JCZZ")});
            ConfigSession.getInstance().unblockContact(selected.uri);
            return;
         // Adds the contact as a buddy in the selected group. isTel is true when the URI contains
         // "tel:" in any letter case, and the own nickname is cut to 10 characters for the
         // request.
         case 21: {
            String uri = selected.uri;
            byte groupId = BuddyTree.getInstance().getSelectedGroup().groupId;
            ConfigSession.getInstance();
            String nickname = StringUtil.truncate(ConfigSession.selfProfile.nickname, 10);
            boolean isTel = uri.toUpperCase().indexOf("TEL:") >= 0;
            String number = StringUtil.extractNumber(uri);
            ConfigSession.getInstance().addBuddy(number, groupId, selected.localName, nickname, isTel);
            return;
         }
         // Toggles blocking: an unblocked contact is blocked, a blocked one is unblocked.
         case 28:
            if(!selected.blocked) {
               StringUtil.concat(new String[]{PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JIANG"), "[", selected.getName(), "]",
                     PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JRZZ")});
               Vector contacts;
               (contacts = new Vector()).addElement(selected);
               ConfigSession.getInstance().blockContacts(contacts);
               return;
            }

            StringUtil.concat(new String[]{PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JIANG"), "[", selected.getName(), "]",
                  PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JCZZ")});
            ConfigSession.getInstance().unblockContact(selected.uri);
            return;
         // Chat friends (kind 2), and kind 0 contacts with no mobile number that are not
         // registered, are refused. Others go to state 30 as "curContactor".
         case 29:
            if(selected.type == 2) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHATFRIEND_INVALID"), (byte)1);
               return;
            }

            if(selected.type == 0 && selected.mobileNo == null && !selected.registered) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_FRIEND_INVALID"), (byte)1);
               return;
            }

            StringUtil.putParam("curContactor", selected);
            ScreenFlowController.state = 30;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 30:
            ScreenFlowController.state = 44;
            ScreenFlowController.getInstance().uiLoop();
            return;
         // Group management is refused in viewMode 1 and for chat friends.
         case 31:
            if(BuddyTree.getInstance().viewMode == 1) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_MANAGE_GROUP"), (byte)1);
               return;
            }

            if(selected.type == 2) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHATFRIEND_INVALID"), (byte)1);
               return;
            }

            ScreenFlowController.state = 20;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 33:
            this.choices = this.collectPhoneNumbers(selected, true);
            if(this.choices != null && this.choices.length >= 1) {
               if(this.choices.length == 1) {
                  selected.school = this.choices[0];
                  StringUtil.putParam("curContactor", selected);
                  ScreenFlowController.state = 63;
                  ScreenFlowController.getInstance().uiLoop();
                  return;
               }

               StringUtil.putParam("choiceNum", this.choices);
               choiceMode = 0;
               ScreenFlowController.state = 62;
               ScreenFlowController.getInstance().uiLoop();
               return;
            }

            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQLXRMYYDSJH"), (byte)1);
            ScreenFlowController.state = 11;
            ScreenFlowController.getInstance().uiLoop();
            return;
         // Like command 33 but dials. A single number is called at once, and both the single and
         // several-number outcomes set next for the shared navigation.
         case 34:
            this.choices = this.collectPhoneNumbers(selected, true);
            if(this.choices != null && this.choices.length >= 1) {
               if(this.choices.length == 1) {
                  selected.school = this.choices[0];
                  try {
                     ScreenFlowController.midlet.platformRequest(StringUtil.concat(new String[]{"tel:", StringUtil.extractNumber(selected.school)}));
                  } catch (Exception e) {
                     ScreenFlowController.showAlert(new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.IVR_ERROR"))
                           .append("\n").append(e.getMessage()).toString(), (byte)1);
                  }

                  next = 11;
                  break;
               }

               StringUtil.putParam("choiceNum", this.choices);
               choiceMode = 1;
               next = 62;
               break;
            }

            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQLXRMYYDSJH"), (byte)1);
            ScreenFlowController.state = 11;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 35:
            next = 65;
            break;
         // Only numbers that pass checkMobileNumber count here. Several go to the chooser with
         // choiceMode 2, one goes straight to state 15 after being stored in school, and none
         // shows an alert and returns.
         case 36:
            this.choices = this.collectPhoneNumbers(selected, false);
            if(this.choices != null && this.choices.length >= 1) {
               if(this.choices.length == 1) {
                  selected.school = this.choices[0];
                  next = 15;
                  break;
               }

               StringUtil.putParam("choiceNum", this.choices);
               choiceMode = 2;
               next = 62;
               break;
            }

            ScreenFlowController.showAlert("\u8be5\u8054\u7cfb\u4eba\u6ca1\u6709\u79fb\u52a8\u624b\u673a\u53f7\uff0c\u65e0\u6cd5\u5b8c\u6210\u6dfb\u52a0\u597d\u53cb\u64cd\u4f5c",
                  (byte)1);
            next = 11;
            break;
         case 37:
            next = 66;
            break;
         // Fills the privacy statics before state 100: privacyIvr from entry 4, privacyBirthday
         // from entry 1, identity 0 and presence 1. Entries 0 and 5 must also parse as bytes, or
         // Byte.parseByte throws a NumberFormatException here. handlePrivacyConfig later edits and
         // sends these values.
         case 50:
            ConfigSession.privacyUri = selected.uri;
            ConfigSession.privacyIvr = Byte.parseByte(ConfigSession.getInstance().privacyValues[4]);
            ConfigSession.privacyIdentity = 0;
            Byte.parseByte(ConfigSession.getInstance().privacyValues[0]);
            Byte.parseByte(ConfigSession.getInstance().privacyValues[5]);
            ConfigSession.privacyBirthday = Byte.parseByte(ConfigSession.getInstance().privacyValues[1]);
            ConfigSession.privacyPresence = 1;
            ConfigSession.getInstance().loadPrivacy(selected.uri);
            ScreenFlowController.state = 100;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 82:
            try {
               if(selected.type == 1) {
                  ScreenFlowController.midlet.platformRequest(selected.uri);
                  return;
               }

               if(selected.mobileNo != null && selected.mobileNo.length() > 0) {
                  ScreenFlowController.midlet.platformRequest(StringUtil.concat(new String[]{"tel:", selected.mobileNo}));
                  return;
               }

               ScreenFlowController.showAlert("\u7531\u4e8e\u5bf9\u65b9\u6ca1\u6709\u516c\u5f00\u624b\u673a\u53f7\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c!",
                     (byte)1);
               return;
            } catch (Exception e) {
               ScreenFlowController.showAlert(new StringBuffer().append("\n").append(e.getMessage()).toString(), (byte)1);
               return;
            }
         case 99:
            this.confirmLogout();
            return;
         case 100:
            ScreenFlowController.state = 47;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 200:
            ScreenFlowController.state = 46;
            ScreenFlowController.getInstance().uiLoop();
            return;
         // Group nodes have a null uri, and only they can be edited (state 12 with "grp");
         // choosing this on a contact node shows a notice asking to pick a group.
         case 300:
            if(BuddyTree.getInstance().viewMode == 1) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_MANAGE_GROUP"), (byte)1);
               return;
            }

            if(node.uri == null) {
               StringUtil.putParam("grp", node);
               ScreenFlowController.state = 12;
               ScreenFlowController.getInstance().uiLoop();
               return;
            }

            ScreenFlowController.showTimedAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHOOSE_BUDDYLIST"), (byte)1, 2000);
            return;
         case 400:
            ScreenFlowController.state = 18;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 500:
            ScreenFlowController.state = 33;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 600:
            ScreenFlowController.state = 48;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 700:
            ScreenFlowController.offlineHelp = false;
            ScreenFlowController.state = 40;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 901:
            ScreenFlowController.state = 68;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 902:
            ScreenFlowController.state = 69;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 903:
            ScreenFlowController.state = 70;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 904:
            ScreenFlowController.state = 71;
            ScreenFlowController.getInstance().uiLoop();
            return;
         case 905:
            StringUtil.putParam("opttype", "locatePimContactor");
            ScreenFlowController.state = 22;
            ScreenFlowController.getInstance().uiLoop();
            return;
         default:
            return;
         }

         ScreenFlowController.state = next;
         ScreenFlowController.getInstance().uiLoop();
         return;
      }

      // Without a selected node, command 1 goes to state 13 and command 0 asks to confirm
      // sign-out.
      if(command == 1) {
         ScreenFlowController.state = 13;
         ScreenFlowController.getInstance().uiLoop();
         return;
      }

      if(command == 0) {
         new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYZXM"), this, command).show();
      }
   }

   // all: every stored number, otherwise only those that pass the mobile number check
   private String[] collectPhoneNumbers(Contact2 contact, boolean all) {
      // Candidates are taken in the order displayName, alias, company, location. null is returned
      // rather than an empty array, and every field must be non-null because length() is called on
      // it.
      Vector numbers = new Vector();
      if(contact.displayName.length() > 0 && (all || checkMobileNumber(contact.displayName).equals("OK"))) {
         numbers.addElement(contact.displayName);
      }

      if(contact.alias.length() > 0 && (all || checkMobileNumber(contact.alias).equals("OK"))) {
         numbers.addElement(contact.alias);
      }

      if(contact.company.length() > 0 && (all || checkMobileNumber(contact.company).equals("OK"))) {
         numbers.addElement(contact.company);
      }

      if(contact.location.length() > 0 && (all || checkMobileNumber(contact.location).equals("OK"))) {
         numbers.addElement(contact.location);
      }

      if(numbers.size() == 0) {
         return null;
      }

      String[] result = new String[numbers.size()];
      for(int i = 0; i < result.length; i++) {
         result[i] = numbers.elementAt(i).toString();
      }

      return result;
   }

   /**
    * Builds the group description line by line and stores it as "PGGroupInfo" for the info screen.
    * A category of -1, a null intro or a null bulletin leave the label without a value, and the
    * bulletin line appears only when withBulletin is true.
    */
   private static void buildGroupInfo(GroupInfo group, boolean withBulletin) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("\u7fa4\u53f7\u7801\uff1a ");
      buffer.append(StringUtil.extractGroupId(group.uri));
      buffer.append("\n");
      buffer.append("\u7fa4\u540d\u79f0\uff1a ");
      GroupManager.getInstance();
      buffer.append(GroupManager.getGroupName(group));
      buffer.append("\n");
      buffer.append("\u7fa4\u5206\u7c7b\uff1a ");
      if(group.category != -1) {
         buffer.append(GroupManager.getInstance().getCategoryName(group.category));
      }

      buffer.append("\n");
      buffer.append("\u7b80\u4ecb\uff1a ");
      if(group.intro != null) {
         buffer.append(group.intro);
      }

      buffer.append("\n");
      if(withBulletin) {
         buffer.append("\u516c\u544a\uff1a ");
         if(group.bulletin != null) {
            buffer.append(group.bulletin);
         }

         buffer.append("\n");
      }

      StringUtil.putParam("PGGroupInfo", buffer.toString());
   }

   /**
    * Shorter description for the join form, with number, name and intro only, stored under the
    * same key.
    */
   public static void buildGroupSummary(GroupInfo group) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("\u7fa4\u53f7\u7801\uff1a ");
      buffer.append(StringUtil.extractGroupId(group.uri));
      buffer.append("\n");
      buffer.append("\u540d\u79f0\uff1a ");
      GroupManager.getInstance();
      buffer.append(GroupManager.getGroupName(group));
      buffer.append("\n");
      buffer.append("\u7b80\u4ecb\uff1a ");
      if(group.intro != null) {
         buffer.append(group.intro);
      }

      buffer.append("\n");
      StringUtil.putParam("PGGroupInfo", buffer.toString());
   }

   /**
    * The group is looked up by the container's selected row and may be null. Command 11 opens or
    * reuses the group chat, 12 shows info (state 57), 13 asks to quit with dialog id 13, 14 goes
    * to state 58, 15 requests to join and 99 asks to sign out.
    */
   private void handleGroupOption(int command) {
      int index = this.container.getSelectedIndex();
      GroupInfo group = GroupManager.getInstance().getGroup(index);
      switch(command) {
      case 11:
         // Roles 4 and 5 may not send group messages. An existing session for the group is reused.
         // A new one is refused while reconnecting; otherwise it is registered first and its
         // callId is taken from startGroupChat.
         if(group != null && group.role != 4 && group.role != 5) {
            Vector sessions;
            if((sessions = SessionManager.getInstance().findSessions(group.uri, false)) != null && sessions.size() > 0) {
               SessionManager.getInstance().showCurrent();
               ScreenFlowController.state = 73;
               ScreenFlowController.getInstance().uiLoop();
               return;
            }

            if(ConfigSession.reconnecting) {
               if(!(GameCanvas.display.getCurrent() instanceof Alert)) {
                  ScreenFlowController.showAlert("\u6b63\u5728\u65ad\u7ebf\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002",
                        (byte)1);
               }
               return;
            }

            ChatHelper.getInstance();
            ChatSession session = ChatHelper.createGroupSession(0L, group.uri, group.name);
            SessionManager.getInstance().add(session);
            session.callId = ConfigSession.getInstance().startGroupChat(group.uri, false, false);
            ScreenFlowController.state = 73;
            ScreenFlowController.getInstance().uiLoop();
            return;
         }

         ScreenFlowController.showAlert("\u60a8\u73b0\u5728\u8fd8\u4e0d\u80fd\u53d1\u9001\u7fa4\u6d88\u606f\uff01", (byte)1);
         return;
      case 12:
         if(group == null) {
            return;
         }

         buildGroupInfo(group, true);
         ScreenFlowController.state = 57;
         ScreenFlowController.getInstance().uiLoop();
         return;
      case 13: {
         if(group == null) {
            return;
         }

         StringBuffer buffer;
         (buffer = new StringBuffer()).append("\u60a8\u9000\u51fa\u7684\u7fa4\u662f\uff1a");
         buffer.append(group.name);
         buffer.append("\n\u4e00\u65e6\u60a8\u9000\u51fa\u8be5\u7fa4\u7ec4\uff0c\u4ee5\u540e\u5c06\u65e0\u6cd5\u83b7\u5f97\u6765\u81ea\u8be5\u7fa4\u7ec4\u7684\u6d88\u606f\u3002\n\u8bf7\u786e\u5b9a\u60a8\u8981\u9000\u51fa\u8be5\u7fa4\u7ec4\u3002");
         new PopupDialog((byte)1, buffer.toString(), this, command).show();
         return;
      }
      case 14:
         ScreenFlowController.state = 58;
         ScreenFlowController.getInstance().uiLoop();
         return;
      case 15:
         requestJoin(group);
         return;
      case 99:
         this.confirmLogout();
         break;
      default:
         break;
      }
   }

   /**
    * The question switches to the close-windows text when any session has a type other than 4.
    * Dialog id 99 makes a confirmed answer call logout(true).
    */
   private void confirmLogout() {
      String message = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYZJTCM");
      Vector sessions;
      if((sessions = SessionManager.getInstance().sessions) != null && sessions.size() > 0) {
         for(byte i = 0; i < sessions.size(); i++) {
            if(((ChatSession)sessions.elementAt(i)).type != 4) {
               message = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYZJTCM_CLOSEWINDOWS");
               break;
            }
         }
      }

      new PopupDialog((byte)1, message, this, 99).show();
   }

   // counts IVR invitations against a pending timer entry; a new entry is scheduled when none exists
   private static boolean canStartIvr() {
      // Only the first counter timer in ConnectionBase.timers is used: below 2 it is incremented
      // and the call allowed, and at 2 the call is refused. Without such a timer a new IvrTimer is
      // scheduled 59000 ms ahead and the call allowed; the same happens when the enumeration is
      // null.
      ConfigSession.getInstance();
      Enumeration timers;
      if((timers = ConnectionBase.timers.elements()) != null) {
         while(timers.hasMoreElements()) {
            Object entry;
            IvrTimer timer;
            if((entry = timers.nextElement()) instanceof IvrTimer && (timer = (IvrTimer)entry).isCounter) {
               if(timer.count >= 2) {
                  return false;
               }

               timer.count++;
               return true;
            }
         }

         IvrTimer timer = new IvrTimer();
         ConfigSession.getInstance();
         ConnectionBase.addTimer(new Long(System.currentTimeMillis() + 59000L), timer);
         return true;
      }

      IvrTimer timer = new IvrTimer();
      ConfigSession.getInstance();
      ConnectionBase.addTimer(new Long(System.currentTimeMillis() + 59000L), timer);
      return true;
   }

   /**
    * An existing session for the URI is reused with its messageMode replaced. Otherwise an online
    * contact gets a session from ChatHelper.openSession, and an offline one gets a locally created
    * session marked offline, registered and pushed to the open chat screen. State 73 follows on
    * every path.
    */
   private void openConversation(Contact2 contact, byte messageMode) {
      String uri = contact.uri;
      Vector sessions;
      if((sessions = SessionManager.getInstance().findSessions(uri, false)) != null && sessions.size() > 0) {
         ((ChatSession)sessions.elementAt(0)).messageMode = messageMode;
         SessionManager.getInstance().showCurrent();
         ScreenFlowController.state = 73;
         ScreenFlowController.getInstance().uiLoop();
         return;
      }

      if(contact.getPresence() > 0) {
         ChatHelper.getInstance();
         ChatHelper.openSession(uri, messageMode);
      } else {
         ChatHelper.getInstance();
         ChatSession session;
         (session = ChatHelper.createSession(uri, messageMode)).offline = true;
         session.peerOnline = false;
         SessionManager.getInstance().add(session);
         if(ChatScreen.current != null) {
            ChatScreen.current.update(session);
         }
      }

      ScreenFlowController.state = 73;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Only one IVR call at a time: when ivrActive is set the request is refused. Each participant
    * row holds the URI at [0], "0" at [2] and a deadline at [4], which is also registered as an
    * IvrTimer.
    */
   private static void startIvrCall(Vector uris) {
      if(SessionManager.getInstance().ivrActive) {
         ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_IVRYJCZ"), (byte)1);
         return;
      }

      ChatSession session;
      (session = new ChatSession((byte)0)).ivrParticipants = new Object[uris.size()][5];
      StringBuffer names = new StringBuffer();
      for(int i = 0; session.ivrParticipants != null && i < session.ivrParticipants.length; i++) {
         String uri;
         String number = StringUtil.extractNumber(uri = (String)uris.elementAt(i));
         session.ivrParticipants[i][0] = uri;
         session.ivrParticipants[i][2] = "0";
         // Deadlines are 60 s ahead plus 100 ms per participant, so rows get distinct times.
         // Example: three URIs started at time t get t+60000, t+60100 and t+60200.
         session.ivrParticipants[i][4] = new Long(System.currentTimeMillis() + 60000L + i * 100);
         IvrTimer timer = new IvrTimer(uri, session);
         ConfigSession.getInstance();
         ConnectionBase.addTimer((Long)session.ivrParticipants[i][4], timer);
         session.addParticipant(true, uri, number);
         names.append(BuddyTree.getInstance().getDisplayName(uri));
         // Names are joined with commas, and the loop stops before adding a trailing one: three
         // contacts give "A,B,C".
         if(i == session.ivrParticipants.length - 1) {
            break;
         }

         names.append(",");
      }

      session.addMessage(null,
            new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_KSYQ")).append(",\u7b49\u5f85")
            .append(names.toString()).append("\u540c\u610f").toString(), true);
      SessionManager.getInstance().add(session);
      // The session is registered and ivrActive set before startIvr, whose return value becomes
      // the session's callId.
      SessionManager.getInstance().ivrActive = true;
      session.callId = ConfigSession.getInstance().startIvr(uris);
      ScreenFlowController.state = 73;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * When the selected node is a contact (non-null uri), dialog 5 starts the match flow or
    * returns, and a confirmed dialog 14 goes to state 32 to add the chat friend as a buddy; for a
    * group node only dialog 5 is handled. Separately, a confirmed dialog 0 signs out with
    * logout(false) and a confirmed dialog 99 with logout(true).
    */
   private void handleBuddyDialogResult(int button, int dialogId) {
      if(MainPage.getSelectedNode() != null) {
         if(MainPage.getSelectedNode().uri != null) {
            Contact2 selected = BuddyTree.getInstance().getSelected();
            switch(dialogId) {
            case 5:
               if(button == 1) {
                  System.out.println("\u901f\u914d\u5f00\u59cb\u63d0\u793a");
                  StringUtil.putParam("opttype", "goMatch");
                  ScreenFlowController.state = 76;
                  ScreenFlowController.getInstance().uiLoop();
                  break;
               }

               ScreenFlowController.state = 11;
               ScreenFlowController.getInstance().uiLoop();
               break;
            case 14:
               if(button == 1) {
                  StringUtil.putParam("opttype", "addChat2buddy");
                  StringUtil.putParam("curContactorUri", selected.uri);
                  ScreenFlowController.state = 32;
                  ScreenFlowController.getInstance().uiLoop();
               }
               break;
            default:
               break;
            }
         } else {
            switch(dialogId) {
            case 5: {
               byte next;
               if(button == 1) {
                  System.out.println("\u901f\u914d\u5f00\u59cb\u63d0\u793a");
                  StringUtil.putParam("opttype", "goMatch");
                  next = 76;
               } else {
                  next = 11;
               }

               ScreenFlowController.state = next;
               ScreenFlowController.getInstance().uiLoop();
               break;
            }
            default:
               break;
            }
         }
      }

      boolean exit;
      if(button == 1 && dialogId == 0) {
         exit = false;
      } else {
         if(button != 1 || dialogId != 99) {
            return;
         }

         exit = true;
      }

      logout(exit);
   }

   /**
    * Casts this to ChatScreen, so it only works for chat windows (winType 79). Session type 5 gets
    * a reduced menu and type 4 an IVR menu; every other type uses the full switch, whose breaking
    * cases fall through to uiLoop at the end.
    */
   private void handleChatCommand(int command) {
      ChatSession session = SessionManager.getInstance().getCurrent(false);
      InputBox input = ((ChatScreen)this).getInputBox();
      VoicePanel voicePanel = ((ChatScreen)this).getVoicePanel();
      if(session != null) {
         if(session.type == 5) {
            String message;
            byte alertType;
            switch(command) {
            case 0:
               // The input text is kept in draftText before leaving; tab 0 is selected on the main
               // page when returning to window 5.
               session.draftText = input.getText();
               if(MainPage.scrollUp().winType == 5) {
                  ScreenFlowController.state = 11;
                  MainPage.scrollUp().setTab(0);
               } else {
                  ScreenFlowController.state = 7;
               }

               ScreenFlowController.getInstance().uiLoop();
               return;
            case 1:
               if(ImageStore.emotionsLoaded) {
                  // Dialog id 1 comes back through onDialogResult to handleEmotionSelected, with
                  // the picked emoticon passed as the button.
                  new PopupDialog((byte)0, null, this, command).show();
                  return;
               }

               ScreenFlowController.getInstance();
               message = "\u521b\u5efa\u8868\u60c5\u56fe\u7247\u8d44\u6e90\u5931\u8d25\uff0c\u53ef\u80fd\u7531\u4e8e\u624b\u673a\u8d44\u6e90\u4e0d\u8db3\uff01";
               alertType = 0;
               break;
            case 4:
               input.openEditor();
               return;
            case 6:
               if(InputBox.historyCount <= 0 && InputBox.sessionHistoryCount <= 0) {
                  System.out.println("\u65e0\u5386\u53f2\u5bf9\u8bdd");
                  ScreenFlowController.getInstance();
                  message = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY_NO");
                  alertType = 1;
                  break;
               }

               System.out.println("\u5f39\u51fa\u5bf9\u8bdd\u9009\u62e9\u6846");
               ScreenFlowController.state = 56;
               ScreenFlowController.getInstance().uiLoop();
               return;
            default:
               return;
            }

            ScreenFlowController.showAlert(message, alertType);
            return;
         }

         // For IVR sessions, command 2 hangs up, and 4 leaves the call, resets the chat screen
         // mode and clears ivrActive.
         if(session.type == 4) {
            switch(command) {
            case 0:
               if(MainPage.scrollUp().winType == 5) {
                  ScreenFlowController.state = 11;
                  MainPage.scrollUp().setTab(0);
               } else {
                  ScreenFlowController.state = 7;
               }

               ScreenFlowController.getInstance().uiLoop();
               break;
            case 2:
               session.hangUp();
               return;
            case 4:
               session.leave();
               if(ChatScreen.current != null) {
                  ChatScreen.current.setMode((byte)0);
               }

               SessionManager.getInstance().ivrActive = false;
               return;
            default:
               break;
            }
            return;
         }

         switch(command) {
         case 0: {
            // Unlike the type-5 branch, playback is stopped on the way back to window 5, and tab 0
            // is selected in both cases.
            session.draftText = input.getText();
            byte next;
            if(MainPage.scrollUp().winType == 5) {
               VoiceClip.stopPlayback(true);
               next = 11;
            } else {
               next = 7;
            }

            ScreenFlowController.state = next;
            MainPage.scrollUp().setTab(0);
            break;
         }
         case 1:
            if(ImageStore.emotionsLoaded) {
               new PopupDialog((byte)0, null, this, command).show();
               return;
            }

            ScreenFlowController.getInstance();
            ScreenFlowController.showAlert("\u521b\u5efa\u8868\u60c5\u56fe\u7247\u8d44\u6e90\u5931\u8d25\uff0c\u53ef\u80fd\u7531\u4e8e\u624b\u673a\u8d44\u6e90\u4e0d\u8db3\uff01",
                  (byte)0);
            return;
         // Inviting works only outside messageMode 11. In a one-to-one session (type 1), every
         // other participant must be a known contact that supports multi chat and is online; then
         // the picker opens in invite2chat mode.
         case 2:
            if(session.messageMode != 11) {
               if(session.type == 1) {
                  Enumeration keys = session.participants.keys();
                  while(keys.hasMoreElements()) {
                     String uri;
                     if(!(uri = (String)keys.nextElement()).equals(ConfigSession.selfUri)) {
                        Contact2 member;
                        if((member = (Contact2)BuddyTree.getInstance().contacts.get(uri)) != null && member.supportsMultiChat) {
                           if(member.getPresence() == 0) {
                              ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_ATTENDER_OFFLINE_CANT_JOIN_MULTI_TALK"),
                                    (byte)1);
                              return;
                           }
                           continue;
                        }

                        ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_ATTENDER_CANT_JOIN_MULTI_TALK"), (byte)1);
                        return;
                     }
                  }
               }

               StringUtil.putParam("opttype", "invite2chat");
               Vector candidates;
               if((candidates = this.selectableContacts("invite2chat")).size() > 0) {
                  StringUtil.putParam("sel", candidates);
                  ScreenFlowController.state = 22;
                  break;
               }

               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DQMYKYLXR"), (byte)1);
               return;
            }

            ScreenFlowController.showAlert("\u53ea\u6709\u666e\u901a\u6d88\u606f\u6a21\u5f0f\u4e0b\u624d\u80fd\u9080\u8bf7\u5176\u4ed6\u4eba\u52a0\u5165\u4f1a\u8bdd\uff01",
                  (byte)1);
            return;
         // Switches between message modes 10 and 11; any other mode stays. The title is updated,
         // and the view is refreshed only while a chat screen is on display.
         case 3:
            if(session.messageMode == 10) {
               session.messageMode = 11;
            } else if(session.messageMode == 11) {
               session.messageMode = 10;
            }

            ChatScreen.current.updateTitle(session);
            if(ChatScreen.current != null && GameCanvas.getCurrent() instanceof ChatScreen) {
               ChatScreen.current.refresh(session);
               return;
            }
            return;
         case 4:
            input.openEditor();
            return;
         // canStartIvr is called first, so a call refused by a later check has still taken a slot.
         // Every other participant must be a known contact able to take voice, with no tel: URIs.
         // At most maxIvrAttenders - 1 others are accepted, since the own URI is left out: with a
         // maximum of 5, four are allowed.
         case 5:
            if(canStartIvr()) {
               Vector uris = new Vector();
               Enumeration keys = session.participants.keys();
               while(keys.hasMoreElements()) {
                  String uri;
                  if(!(uri = (String)keys.nextElement()).equals(ConfigSession.selfUri)) {
                     if(uri.toLowerCase().startsWith("tel:")) {
                        ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BNXSJHYFQYL"), (byte)1);
                        return;
                     }

                     Contact2 member;
                     if((member = (Contact2)BuddyTree.getInstance().contacts.get(uri)) == null || member.getPresence() == 0 && member.type != 2
                           && !member.receiveMode.equals(ConfigSession.receiveModeDefault)
                           && !member.receiveMode.equals(ConfigSession.receiveModeAlternate) || member.getClientType() == 4) {
                        ScreenFlowController.getInstance();
                        ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BUNENGYUYINLIAOTIAN"), (byte)1);
                        return;
                     }

                     uris.addElement(member.uri);
                  }
               }

               if(uris.size() > 0) {
                  if(uris.size() > ChatSession.maxIvrAttenders - 1) {
                     ScreenFlowController.showAlert(new StringBuffer()
                           .append(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRIVR_MAX_ATTENDERS"))
                           .append(ChatSession.maxIvrAttenders).append(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRIVR_ADD"))
                           .toString(), (byte)1);
                     return;
                  }

                  startIvrCall(uris);
                  return;
               }
               return;
            }

            ScreenFlowController.getInstance();
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_YFZNBNFQCGSCYSIVR"), (byte)1);
            return;
         // History needs at least one stored entry in either counter; state 56 then shows the
         // list.
         case 6:
            if(InputBox.historyCount <= 0 && InputBox.sessionHistoryCount <= 0) {
               System.out.println("\u65e0\u5386\u53f2\u5bf9\u8bdd");
               ScreenFlowController.getInstance();
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY_NO"), (byte)1);
               return;
            }

            System.out.println("\u5f39\u51fa\u5bf9\u8bdd\u9009\u62e9\u6846");
            ScreenFlowController.state = 56;
            break;
         case 10:
            VoiceRecorder.getInstance().stop();
            return;
         case 11:
            VoiceRecorder.getInstance().cancel();
            if(ChatScreen.current != null) {
               ChatScreen.current.setMode((byte)0);
            }

            InputBox.recordState = 0;
            return;
         case 12:
            voicePanel.show(false);
            return;
         // Sends the clip at clipIndex and marks its status with the sending text. The upload URL
         // carries FileSize, To as "<peer number>;<own number>" and Action=voiceclip, and is
         // POSTed as request 114.
         case 13: {
            VoiceClip clip = (VoiceClip)session.voiceClips.elementAt(session.clipIndex);
            session.setClipStatus(clip.id, PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_SENDING"));
            StringUtil.sendRequest(new VoiceUploadHandler(clip, session), 114,
                  StringUtil.concat(new String[]{ConfigSession.voiceClipUrl, "?FileSize=", Integer.toString(clip.getData().length), "&To=",
                  new StringBuffer().append(StringUtil.extractNumber(session.peerUri)).append(';').toString(), StringUtil.extractNumber(ConfigSession.selfUri),
                  "&Action=voiceclip"}), "POST", 3);
            return;
         }
         case 14:
            InputBox.recordState = 0;
            AudioPlayer.getInstance().stop();
            session.playingIndex = -1;
            if(ChatScreen.current != null) {
               ChatScreen.current.update(session);
               return;
            }
            return;
         // Recording needs voice enabled and supported, a one-to-one session that is not offline,
         // and a known, online peer. In sessionMode 1 recording starts only if the capabilities
         // allow voice, the peer is online and no recording is running; in other modes a voice
         // chat is requested first and a wait message is added.
         case 15: {
            Contact2 peer = (Contact2)BuddyTree.getInstance().contacts.get(session.peerUri);
            if(ChatSession.voiceEnabled && session.type == 1 && ChatSession.voiceSupported && !session.offline && peer != null && peer.getPresence() != 0) {
               if(session.sessionMode == 1) {
                  if(ConfigSession.supportsVoice(session.capabilities) && session.peerOnline) {
                     if(InputBox.recordState == 0) {
                        VoiceRecorder.getInstance().start();
                        return;
                     }
                     return;
                  }

                  session.addMessage(null, "\u5f53\u524d\u4f1a\u8bdd\u4e0d\u652f\u6301\u8bed\u97f3\u6d88\u606f", true);
                  return;
               }

               session.addMessage(null, "\u8bf7\u7b49\u5f85...", true);
               session.requestVoiceChat(null, true);
               return;
            }

            session.addMessage(null, "\u5f53\u524d\u4f1a\u8bdd\u4e0d\u652f\u6301\u8bed\u97f3\u6d88\u606f", true);
            return;
         }
         case 16:
            voicePanel.play();
            return;
         case 17:
            VoiceClip.stopPlayback(true);
            if(ChatScreen.current != null) {
               ChatScreen.current.update(session);
               return;
            }
            return;
         default:
            return;
         }

         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Only invite2chat passes the current session, so its present participants can be excluded.
    */
   private Vector selectableContacts(String operation) {
      ChatSession session = null;
      if(operation.equals("invite2chat")) {
         session = SessionManager.getInstance().current;
      }

      return this.filterContacts(operation, session);
   }

   /**
    * Walks contactUris and looks each one up in contacts, so every URI there must have an entry.
    * Blocked contacts never qualify, and an unknown operation returns an empty vector.
    */
   public final Vector filterContacts(String operation, ChatSession session) {
      String[] uris = BuddyTree.getInstance().contactUris;
      Hashtable contacts = BuddyTree.getInstance().contacts;
      Vector result = new Vector();
      // multiIVR takes kinds other than 1 and 2 with client type not 4, relationStatus 1,
      // registered, and online or SMS-online. multiSms takes relationStatus 1, kind 1 or
      // registered, not kind 2, and SMS-online or online.
      if(!operation.equals("invite2chat") && !operation.equals("multichat")) {
         if(operation.equals("multiIVR")) {
            for(int i = 0; i < uris.length; i++) {
               Contact2 contact;
               if(!(contact = (Contact2)contacts.get(uris[i])).blocked && contact.type != 1 && contact.type != 2 && contact.getClientType() != 4
                     && contact.relationStatus == 1 && contact.registered && (contact.getPresence() != 0 || contact.isSmsOnline())) {
                  result.addElement(contact);
               }
            }
         } else if(operation.equals("multiSms")) {
            for(int i = 0; i < uris.length; i++) {
               Contact2 contact;
               if(!(contact = (Contact2)contacts.get(uris[i])).blocked && contact.relationStatus == 1 && (contact.type == 1 || contact.registered)
                     && contact.type != 2 && (contact.isSmsOnline() || contact.getPresence() != 0)) {
                  result.addElement(contact);
               }
            }
         }
      } else {
         // invite2chat and multichat take online contacts that support multi chat; invite2chat
         // also skips URIs already in the session.
         for(int i = 0; i < uris.length; i++) {
            Contact2 contact;
            if(!(contact = (Contact2)contacts.get(uris[i])).blocked && contact.getPresence() > 0 && contact.supportsMultiChat
                  && (!operation.equals("invite2chat") || !session.participants.containsKey(uris[i]))) {
               result.addElement(contact);
            }
         }
      }

      return result;
   }

   /**
    * The button carries the emoticon index. Its text UiConstants.emotions[index][0] is appended
    * only when the input box is editable, and focus then moves back to child 2.
    */
   private void handleEmotionSelected(int index, int dialogId) {
      switch(dialogId) {
      case 1: {
         StringUtil.concat(new String[]{"\u9009\u62e9\u7b2c[", Integer.toString(index), "]\u4e2a\u8868\u60c5"});
         InputBox input;
         if((input = ((ChatScreen)this).getInputBox()).editable) {
            input.setText(new StringBuffer().append(input.getText()).append(UiConstants.emotions[index][0]).toString());
            ((ChatScreen)this).container.setFocus(2, false);
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * A confirmed dialog 13 quits the selected group. Dialog 15 reapplies to the group stored as
    * "reapplyGroup", which is removed whatever the answer. A confirmed 99 signs out with
    * logout(true).
    */
   private void handleGroupDialogResult(int button, int dialogId) {
      GroupInfo group = GroupManager.getInstance().getGroup(this.container.getSelectedIndex());
      switch(dialogId) {
      case 13:
         if(button == 1) {
            quitGroup(group);
            return;
         }
         break;
      case 15:
         if(button == 1) {
            requestJoin((GroupInfo)paramMap.get("reapplyGroup"));
            paramMap.remove("reapplyGroup");
            return;
         }

         paramMap.remove("reapplyGroup");
         return;
      case 99:
         if(button == 1) {
            logout(true);
         }
         break;
      default:
         break;
      }
   }

   /**
    * A member with role 1 cannot leave and gets an alert. Otherwise the leave request is sent, and
    * the first open session for the group gets a BYE and is closed.
    */
   private static void quitGroup(GroupInfo group) {
      if(group.role == 1) {
         ScreenFlowController.showAlert("\u8d85\u7ea7\u7ba1\u7406\u5458\u4e0d\u5141\u8bb8\u9000\u51fa\u7fa4\u7ec4\uff0c\u8bf7\u5148\u8f6c\u8ba9\u8d85\u7ea7\u7ba1\u7406\u5458\u8eab\u4efd\uff0c\u518d\u9000\u51fa\u7fa4\uff01",
               (byte)1);
         return;
      }

      ConfigSession.getInstance().leaveGroup(group.uri);
      Vector sessions;
      if((sessions = SessionManager.getInstance().findSessions(group.uri, false)) != null && sessions.size() > 0) {
         ChatSession session = (ChatSession)sessions.elementAt(0);
         ConfigSession.getInstance();
         ConfigSession.sendBye(session.callId, session.peerUri);
         SessionManager.getInstance().close(session);
      }
   }

   /**
    * exit is passed to signOut: the plain sign-out passes false, and the exit confirmations pass
    * true.
    */
   private static void logout(boolean exit) {
      ConfigSession.getInstance().signOut(exit);
   }

   /**
    * Choice 1 goes to state 75, 2 returns to login, and 3 exits.
    */
   private static void handleStartup(int choice) {
      if(choice == 1) {
         ScreenFlowController.state = 75;
         ScreenFlowController.getInstance().uiLoop();
         return;
      }

      if(choice == 2) {
         backToLogin();
         return;
      }

      if(choice == 3) {
         PrinofenMIDlet.shutdown();
      }
   }

   /**
    * Only choice 0 asks for confirmation; onDialogResult ignores the answers for these windows.
    */
   private void handleInvitation(int choice) {
      if(choice == 0) {
         new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYQXDLCZM"), this, choice).show();
      }
   }

   /**
    * Only choice 0 asks for confirmation; onDialogResult acts on the answer only for window 80.
    */
   private void handleEmoticonClose(int choice) {
      if(choice == 0) {
         new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDYQXDLCZM"), this, choice).show();
      }
   }

   /**
    * Like handleContactOperation, but the question does not change during an IVR call.
    */
   private void handleChatClose(int command) {
      SessionManager.getInstance().getCurrent(false);
      switch(command) {
      case 30:
         ScreenFlowController.state = 73;
         ScreenFlowController.getInstance().uiLoop();
         return;
      case 31:
      case 32:
         new PopupDialog((byte)1,
               PrinofenMIDlet.instance.screen.getString(command == 31 ? "ALERT_TEXT.UI_QDYGBDQHHM" : "ALERT_TEXT.UI_QDYGBQBHHM"), this,
               command).show();
         break;
      default:
         break;
      }
   }

   /**
    * The login and reconnect flags are cleared before state 9, so the login screen does not see a
    * login or reconnect still in progress.
    */
   public static void backToLogin() {
      LoginState.loggingIn = false;
      ReconnectState.active = false;
      ScreenFlowController.state = 9;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * The name must be non-blank after trimming, and checkGroupName throws with the alert text for
    * reserved or existing names. If children[1] is not a text field, nothing happens.
    */
   private void saveNewGroup(int choice) {
      if(choice == 1) {
         Component item;
         if((item = this.container.children[1]) instanceof MultiTapTextField) {
            String name;
            if((name = ((MultiTapTextField)item).getText()) != null && name.trim().length() != 0) {
               try {
                  if(checkGroupName(name)) {
                     ConfigSession.getInstance().createGroup(name);
                  }

                  ScreenFlowController.state = 11;
                  ScreenFlowController.getInstance().uiLoop();
                  return;
               } catch (Exception e) {
                  ScreenFlowController.showAlert(e.getMessage(), (byte)1);
                  return;
               }
            }

            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_ZMBNWK"), (byte)1);
            return;
         }
      } else {
         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   // radio options map to presence codes 400, 600, 100 and 0
   private void handleSortMode(int choice) {
      // The first selected radio decides. With none selected, or with one past index 3, presence
      // stays 0. updatePresence runs with a null second argument, and the list opens on every
      // path.
      if(choice == 1) {
         int presence = 0;
         Component[] items = this.container.children;
         int i = 0;
         search:
         while(i < items.length) {
            if(!((RadioButton)items[i]).selected) {
               i++;
               continue;
            }

            int code;
            switch(i) {
            case 0:
               code = 400;
               break;
            case 1:
               code = 600;
               break;
            case 2:
               code = 100;
               break;
            case 3:
               code = 0;
               break;
            default:
               break search;
            }

            presence = code;
            break;
         }

         ConfigSession.getInstance().updatePresence(presence, (String)null);
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * The first selected radio decides: 0 creates a group (state 13) and drops "grp", 1 renames it
    * (state 14) unless its groupId is 0 or less, and 2 deletes it. With no radio selected, nothing
    * happens.
    */
   private void handleSetNote(int choice) {
      if(choice == 1) {
         Component[] items = this.container.children;
         for(int i = 0; i < items.length; i++) {
            if(((RadioButton)items[i]).selected) {
               byte next;
               switch(i) {
               case 0:
                  paramMap.remove("grp");
                  next = 13;
                  break;
               case 1:
                  if(((Contact2)paramMap.get("grp")).groupId <= 0) {
                     ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_CHANGE_SYS_GRP"), (byte)1);
                     return;
                  }

                  next = 14;
                  break;
               case 2:
                  deleteGroup((Contact2)paramMap.get("grp"));
                  paramMap.remove("grp");
                  next = 11;
                  break;
               default:
                  return;
               }

               ScreenFlowController.state = next;
               ScreenFlowController.getInstance().uiLoop();
               return;
            }
         }
      } else {
         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Refused for system groups (groupId 0 or less), for groups that still have a member, and for
    * the last user group. Example: groups with ids -1, 1 and 2 give userGroups 2, so an empty
    * group 2 can be deleted; with only -1 and 1, deleting group 1 is refused.
    */
   public static void deleteGroup(Contact2 group) {
      if(group.groupId <= 0) {
         ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_CHANGE_SYS_GRP"), (byte)1);
         return;
      }

      Contact2[] groups = BuddyTree.getInstance().groups;
      int empty = 1;
      int userGroups = 0;
      for(int i = 0; i < groups.length; i++) {
         if(groups[i].groupId > 0) {
            userGroups++;
         }

         // The tree row must match both id and nickname and have a null uri; groupMembership[i][j]
         // marks contact j as a member of group row i.
         if(group.groupId == groups[i].groupId && group.nickname.equals(groups[i].nickname) && groups[i].uri == null) {
            for(int j = 0; j < BuddyTree.getInstance().contactUris.length; j++) {
               if(BuddyTree.getInstance().groupMembership[i][j]) {
                  empty = 0;
                  break;
               }
            }
         }
      }

      if(empty == 0) {
         ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_GRP_NOT_EMPTY"), (byte)1);
         return;
      }

      if(userGroups < 2 && group.groupId > 0) {
         ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ZUIHOUZUBUNENGSHANCHU"), (byte)1);
         return;
      }

      group.getName();
      ConfigSession.getInstance().deleteGroup(group.groupId);
   }

   /**
    * Uses the group stored as "grp". An unchanged name just closes the form; a non-blank new name
    * must pass checkGroupName before renameBuddyGroup. If children[1] is not a text field, nothing
    * happens.
    */
   private void renameGroup(int choice) {
      if(choice == 1) {
         Contact2 group = (Contact2)paramMap.get("grp");
         Component item;
         if((item = this.container.children[1]) instanceof MultiTapTextField) {
            String name;
            if((name = ((MultiTapTextField)item).getText()) != null && name.trim().length() != 0) {
               if(name.equals(group.getName())) {
                  paramMap.remove("grp");
                  ScreenFlowController.state = 11;
                  ScreenFlowController.getInstance().uiLoop();
                  return;
               }

               try {
                  if(checkGroupName(name)) {
                     ConfigSession.getInstance().renameBuddyGroup(group.groupId, name);
                  }

                  ScreenFlowController.state = 11;
                  ScreenFlowController.getInstance().uiLoop();
                  paramMap.remove("grp");
                  return;
               } catch (Exception e) {
                  ScreenFlowController.showAlert(e.getMessage(), (byte)1);
                  return;
               }
            }

            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_ZMBNWK"), (byte)1);
            return;
         }
      } else {
         paramMap.remove("grp");
         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Serves the contact picker. type 6 clears the filter, command 1 filters by the text in
    * items[1] (empty text clears it), 2 confirms the checked contacts according to "opttype", 3
    * locates one contact, and any other command cancels. onDialogResult passes the dialog id as
    * the command.
    */
   private void handleMultiSelect(int type, int command) {
      if(type == 6) {
         ((ContactPicker)this.container).clearFilter();
         return;
      }

      if(command == 1) {
         String filter;
         if((filter = ((MultiTapTextField)this.items[1]).getText()).length() > 0) {
            ((ContactPicker)this.container).applyFilter(filter);
            return;
         }

         ((ContactPicker)this.container).clearFilter();
         return;
      }

      if(command == 2) {
         Vector checked = ((ContactPicker)this.container).getCheckedContacts();
         Vector uris = new Vector();
         for(int i = 0; checked != null && i < checked.size(); i++) {
            uris.addElement(((Contact2)checked.elementAt(i)).uri);
         }

         String operation;
         // For multichat, none checked or more than maxChatAttenders is refused, and a single
         // contact opens a plain chat. Otherwise online contacts are counted: none shows an alert,
         // one opens a chat with that contact only, and two or more call startMultiChat with every
         // checked URI.
         if((operation = (String)paramMap.get("opttype")).equals("multichat")) {
            if(uris.size() <= 0) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte)1);
               return;
            }

            if(uris.size() > ChatSession.maxChatAttenders) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRLT_MAX_ATTENDERS"), (byte)1);
               return;
            }

            if(uris.size() == 1) {
               this.openConversation((Contact2)checked.elementAt(0), (byte)10);
               paramMap.remove("opttype");
               return;
            }

            int online = 0;
            int lastOnline = 0;
            Hashtable contacts = BuddyTree.getInstance().contacts;
            for(int i = 0; i < uris.size(); i++) {
               if(((Contact2)contacts.get(uris.elementAt(i))).getPresence() > 0) {
                  online++;
                  lastOnline = i;
               }
            }

            new StringBuffer().append("onLineMem==").append(online).toString();
            if(online == 0) {
               ScreenFlowController.showAlert("\u5f53\u524d\u9009\u4e2d\u7684\u597d\u53cb\u90fd\u5df2\u4e0b\u7ebf", (byte)1);
               return;
            }

            if(online == 1) {
               this.openConversation((Contact2)checked.elementAt(lastOnline), (byte)10);
               paramMap.remove("opttype");
               return;
            }

            ConfigSession.getInstance().startMultiChat(uris);
         } else if(operation.equals("multiIVR")) {
            if(uris.size() > ChatSession.maxIvrAttenders - 1) {
               ScreenFlowController.showAlert(new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRIVR_MAX_ATTENDERS")).append(ChatSession.maxIvrAttenders)
                     .append(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRIVR_ADD")).toString(), (byte)1);
               return;
            }

            if(uris.size() <= 0) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte)1);
               return;
            }

            if(canStartIvr()) {
               startIvrCall(uris);
            } else {
               ScreenFlowController.getInstance();
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_YFZNBNFQCGSCYSIVR"), (byte)1);
            }
         } else if(operation.equals("invite2chat")) {
            // Contacts already in the current session are dropped first; the rest plus the present
            // participants may not exceed maxChatAttenders.
            ChatSession current;
            Enumeration keys = (current = SessionManager.getInstance().current).participants.keys();
            while(keys.hasMoreElements()) {
               String uri = keys.nextElement().toString();
               if(uris.contains(uri)) {
                  uris.removeElement(uri);
               }
            }

            if(uris.size() < 1) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte)1);
               return;
            }

            if(uris.size() + current.participants.size() > ChatSession.maxChatAttenders) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRLT_MAX_ATTENDERS"), (byte)1);
            } else if(current.type == 1) {
               // A one-to-one session becomes type 2. When this user owns it the peer joins the
               // list: in sessionMode 1 they are invited into the existing call, otherwise a new
               // multi chat starts and lastCallId replaces the session's callId. A session owned
               // by the peer goes through convertToMultiChat.
               current.type = 2;
               if(ConfigSession.selfUri.equals(current.ownerUri)) {
                  uris.addElement(current.peerUri);
                  if(current.sessionMode == 1) {
                     ConfigSession.getInstance().inviteToSession(current.callId, uris);
                  } else {
                     ConfigSession.getInstance().startMultiChat(uris);
                     SessionManager.getInstance().current.callId = ConfigSession.getInstance().lastCallId;
                     SessionManager.getInstance().current.type = 2;
                  }
               } else {
                  ConfigSession.getInstance().convertToMultiChat(current, uris);
               }
            } else if(current.type == 2) {
               ConfigSession.getInstance().inviteToMultiChat(current, uris);
            }
         } else if(operation.equals("multiSms")) {
            if(uris.size() <= 0) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte)1);
               return;
            }

            // The limit is "parameters" item 0 read as an int. A type 6 session in messageMode 11
            // is built with the own nickname first and each recipient named by its number.
            if(uris.size() > Integer.parseInt(ConfigSession.getConfig("parameters", (byte)0))) {
               ScreenFlowController.showAlert(new StringBuffer().append("\u7fa4\u53d1\u77ed\u4fe1\u4eba\u6570\u4e0d\u80fd\u8d85\u8fc7")
                     .append(ConfigSession.getConfig("parameters", (byte)0)).toString(), (byte)1);
               return;
            }

            ChatSession smsSession;
            (smsSession = new ChatSession(0L, 0, "", ConfigSession.selfUri, (byte)6)).messageMode = 11;
            String selfUri = ConfigSession.selfUri;
            ConfigSession.getInstance();
            smsSession.addParticipant(true, selfUri, ConfigSession.selfProfile.nickname);
            for(int i = 0; i < uris.size(); i++) {
               String uri = (String)uris.elementAt(i);
               smsSession.addParticipant(true, uri, StringUtil.extractNumber(uri));
            }

            SessionManager.getInstance().add(smsSession);
            ScreenFlowController.state = 73;
            ScreenFlowController.getInstance().uiLoop();
            return;
         }

         paramMap.remove("opttype");
         // Returns to state 7 from window 4, to 73 for invite2chat and multiIVR, and to 11
         // otherwise.
         ScreenFlowController.state = MainPage.scrollUp().winType == 4 ? (byte)7 : !operation.equals("invite2chat") && !operation.equals("multiIVR") ? (byte)11 : (byte)73;
         ScreenFlowController.getInstance().uiLoop();
      } else if(command == 3) {
         // Exactly one checked contact can be located; none or several show an alert and the
         // picker stays.
         Vector checked;
         if((checked = ((ContactPicker)this.container).getCheckedContacts()) == null || checked.size() == 0) {
            ScreenFlowController.getInstance();
            ScreenFlowController.showAlert("\u6ca1\u6709\u9009\u62e9\u8054\u7cfb\u4eba", (byte)1);
            return;
         }

         if(checked.size() > 1) {
            ScreenFlowController.getInstance();
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.LOCATE_ONLY_ONE"), (byte)1);
            return;
         }

         Contact2 contact = (Contact2)checked.elementAt(0);
         BuddyTree.getInstance().locate(contact);
         ScreenFlowController.state = MainPage.scrollUp().winType == 4 ? (byte)7 : (byte)11;
         ScreenFlowController.getInstance().uiLoop();
      } else {
         String operation = (String)paramMap.get("opttype");
         paramMap.remove("opttype");
         ScreenFlowController.state = MainPage.scrollUp().winType == 4 ? (byte)7 : operation.equals("invite2chat") ? (byte)73 : (byte)11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * type 3 moves focus to child 3. On confirm the account in children[3] is checked as a sid for
    * kind 0 and as a mobile number for any other kind, the group comes from children[5], the intro
    * in children[7] must be non-empty and at most 10 by StringUtil.textLength, and an empty local
    * name from children[9] is sent as null. A pending "matchContactor" returns to state 27.
    */
   private void handleProfileEdit(int type, int command) {
      if(type == 3) {
         this.container.setFocus(3, true);
         return;
      }

      if(command == 1) {
         int kind;
         boolean byMobile = (kind = ((PopupMenu)this.container.children[1]).selectedIndex) != 0;
         String account;
         if(kind == 0) {
            account = ((MultiTapTextField)this.container.children[3]).getText();
            try {
               checkSid(account);
            } catch (Exception e) {
               ScreenFlowController.showAlert(e.getMessage(), (byte)1);
               return;
            }
         } else {
            String error;
            if(!(error = checkMobileNumber(account = ((MultiTapTextField)this.container.children[3]).getText())).equals("OK")) {
               ScreenFlowController.showAlert(error, (byte)1);
               return;
            }
         }

         byte groupId = selectedGroupId((PopupMenu)this.container.children[5]);
         String intro;
         int introLength = StringUtil.textLength(intro = ((MultiTapTextField)this.container.children[7]).getText());
         if(intro.length() == 0) {
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SELF_INTRO_MISS"), (byte)1);
            return;
         }

         if(introLength > 10) {
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SELF_INTOR_TOOLONG"), (byte)1);
            return;
         }

         String localName;
         if((localName = ((MultiTapTextField)this.container.children[9]).getText()) == null || localName.equals("")) {
            localName = null;
         }

         ConfigSession.getInstance().addBuddy(account, groupId, localName, intro, byMobile);
      }

      byte next;
      if(paramMap.get("matchContactor") != null) {
         paramMap.remove("matchContactor");
         next = 27;
      } else {
         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Matches the menu's selected text against the selectableGroups names. The first match wins,
    * and no match gives 0.
    */
   private static byte selectedGroupId(PopupMenu menu) {
      byte groupId = 0;
      String name = menu.items[menu.selectedIndex];
      for(int i = 0; i < BuddyTree.getInstance().selectableGroups.length; i++) {
         if(BuddyTree.getInstance().selectableGroups[i].getName().equals(name)) {
            groupId = BuddyTree.getInstance().selectableGroups[i].groupId;
            break;
         }
      }

      return groupId;
   }

   /**
    * A conflict is when the buddy setting is ask-me and the IVR setting call-me, or when the buddy
    * setting is refuse and IVR is call-me or ask-me.
    */
   private static boolean isIvrConflict(String buddySetting, String ivrSetting) {
      boolean conflict = false;
      if(buddySetting.equals(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ASK_ME"))
            && ivrSetting.equals(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_CALL_ME"))
            || buddySetting.equals(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_REFUSE"))
            && (ivrSetting.equals(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_CALL_ME"))
            || ivrSetting.equals(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ASK_ME")))) {
         conflict = true;
      }

      return conflict;
   }

   /**
    * type 5: command 0 enables the IVR menu at children[8], and any other command disables it and
    * selects its first item. type 3 rebuilds the IVR menu, and type 1 saves the form.
    */
   private void handleConfigToggle(int type, int command) {
      if(type == 5) {
         if(command == 0) {
            ((PopupMenu)this.container.children[8]).enabled = true;
         } else {
            PopupMenu ivrMenu;
            (ivrMenu = (PopupMenu)this.container.children[8]).enabled = false;
            ivrMenu.select(0);
         }

         this.requestLayout();
         return;
      }

      // Skipped while the box at children[0] is ticked. The replacement menu holds the first
      // command + 1 items of the buddy menu; on conflict its last item is selected, otherwise the
      // old IVR index is kept. Example: command 1 gives a two-item menu.
      if(type == 3) {
         if(((CheckBox)this.container.children[0]).checked) {
            return;
         }

         PopupMenu buddyMenu = (PopupMenu)this.container.children[5];
         PopupMenu ivrMenu = (PopupMenu)this.container.children[8];
         boolean conflict = isIvrConflict(buddyMenu.items[command], ivrMenu.items[ivrMenu.selectedIndex]);
         String[] source = buddyMenu.items;
         String[] options = new String[command + 1];
         System.arraycopy(source, 0, options, 0, command + 1);
         PopupMenu replacement;
         (replacement = conflict ? new PopupMenu(options, options.length - 1) : new PopupMenu(options, ivrMenu.selectedIndex)).width = this.container.width;
         this.container.removeItem(ivrMenu, false);
         this.container.addItem(replacement, true);
         this.container.layoutItems();
         return;
      }

      if(type == 1) {
         if(command == 1) {
            CheckBox contactBox = (CheckBox)this.container.children[0];
            PopupMenu buddyMode = (PopupMenu)this.container.children[2];
            PopupMenu buddyMenu = (PopupMenu)this.container.children[5];
            PopupMenu ivrMenu = (PopupMenu)this.container.children[8];
            // contact is 0 when ticked and 1 otherwise; buddy-mode indexes 0, 1 and 2 send 1, 2
            // and 0.
            byte contactValue = (byte)(contactBox.checked ? 0 : 1);
            int buddyValue = 0;
            switch(buddyMode.selectedIndex) {
            case 0:
               buddyValue = 1;
               config[1] = 0;
               break;
            case 1:
               buddyValue = 2;
               config[1] = 1;
               break;
            case 2:
               buddyValue = 0;
               config[1] = 2;
               break;
            default:
               break;
            }

            byte ivrValue;
            // The IVR value is coded from buddy index times 10 plus IVR index: 0 gives 0, 10 gives
            // 5, 11 gives 4, 20 gives 3, 21 gives 2, 22 gives 1, and other pairs keep the raw
            // code. Example: box unticked, buddy-mode 2, buddy 2, IVR 1 send
            // "contact=1;buddy=0;ivr=2;".
            switch(ivrValue = (byte)(buddyMenu.selectedIndex * 10 + ivrMenu.selectedIndex)) {
            case 0:
               ivrValue = 0;
               break;
            case 10:
               ivrValue = 5;
               break;
            case 11:
               ivrValue = 4;
               break;
            case 20:
               ivrValue = 3;
               break;
            case 21:
               ivrValue = 2;
               break;
            case 22:
               ivrValue = 1;
               break;
            default:
               break;
            }

            config[2] = (byte)buddyMenu.selectedIndex;
            config[3] = (byte)ivrMenu.selectedIndex;
            if(ivrMenu.enabled) {
               config[0] = 0;
            } else {
               config[0] = 1;
            }

            // The notice shows only when some byte differs from savedConfig; the settings are sent
            // either way.
            for(int i = 0; i < 4; i++) {
               if(savedConfig[i] != config[i]) {
                  this.configChanged = true;
               }
            }

            if(this.configChanged) {
               ScreenFlowController.showTimedAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CONFIG"), (byte)1, 2000);
            }

            ConfigSession.getInstance().updateUserSettings(StringUtil.concat(new String[]{"contact=", new Byte(contactValue).toString(), ";buddy=",
                  new Byte((byte)buddyValue).toString(), ";ivr=", new Byte(ivrValue).toString(), ";"}));
         }

         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
         this.configChanged = false;
      }
   }

   /**
    * type 5 sets the flag of the selected row (0 identity, 1 birthday, 2 presence) to 0 for
    * command 0 and to 1 otherwise. type 3 maps IVR choices 0, 1 and 2 to 0, 4 and 1. type 1 with
    * confirm sends a string such as "identity=0;birthday=1;presence=1;ivr=4" for privacyUri, and
    * both type 1 answers return to the list.
    */
   private void handlePrivacyConfig(int type, int command) {
      if(type == 5) {
         if(command == 0) {
            switch(this.container.getSelectedIndex()) {
            case 0:
               ConfigSession.privacyIdentity = 0;
               return;
            case 1:
               ConfigSession.privacyBirthday = 0;
               return;
            case 2:
               ConfigSession.privacyPresence = 0;
               break;
            default:
               break;
            }
            return;
         }

         switch(this.container.getSelectedIndex()) {
         case 0:
            ConfigSession.privacyIdentity = 1;
            return;
         case 1:
            ConfigSession.privacyBirthday = 1;
            return;
         case 2:
            ConfigSession.privacyPresence = 1;
            break;
         default:
            break;
         }
         return;
      }

      if(type == 3) {
         if(command == 0) {
            ConfigSession.privacyIvr = 0;
            return;
         }

         if(command == 1) {
            ConfigSession.privacyIvr = 4;
            return;
         }

         if(command == 2) {
            ConfigSession.privacyIvr = 1;
            return;
         }
      } else if(type == 1) {
         if(command == 1) {
            String settings = StringUtil.concat(new String[]{"identity=", new Byte(ConfigSession.privacyIdentity).toString(), ";birthday=",
                  new Byte(ConfigSession.privacyBirthday).toString(), ";presence=", new Byte(ConfigSession.privacyPresence).toString(), ";ivr=",
                  new Byte(ConfigSession.privacyIvr).toString()});
            ConfigSession.getInstance().setPrivacy(ConfigSession.privacyUri, settings);
         }

         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * The radios are children[1] (offline mode) and children[2] (default mode); the first selected
    * one decides, and with none the default mode is kept. The notice shows only when the pick
    * differs from mode, and updatePresence is called with -1 and the chosen mode.
    */
   private void handleBackOrDefault(int choice) {
      int changed = 0;
      if(choice == 1) {
         String receiveMode = ConfigSession.receiveModeDefault;
         RadioButton[] options = new RadioButton[2];
         int i = 0;
         search:
         while(i < options.length) {
            options[i] = (RadioButton)this.container.children[i + 1];
            if(!options[i].selected) {
               i++;
               continue;
            }

            String value;
            switch(i) {
            case 0:
               if(mode != 0) {
                  changed = 1;
               }

               value = ConfigSession.receiveModeOffline;
               break;
            case 1:
               if(mode != 1) {
                  changed = 1;
               }

               value = ConfigSession.receiveModeDefault;
               break;
            default:
               break search;
            }

            receiveMode = value;
            break;
         }

         ConfigSession.getInstance().updatePresence(-1, receiveMode);
         if(changed != 0) {
            ScreenFlowController.showTimedAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CFG_OFFLINE"), (byte)1, 2000);
         }
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * children[1] sets the sound flag and children[2] vibration. The settings are saved even on
    * cancel.
    */
   private void saveNotifyFlags(int choice) {
      if(choice == 1) {
         CheckBox[] boxes;
         (boxes = new CheckBox[2])[0] = (CheckBox)this.container.children[1];
         ChatSession.soundAlert = boxes[0].checked;
         boxes[1] = (CheckBox)this.container.children[2];
         ChatSession.vibrateAlert = boxes[1].checked;
      }

      ConfigSession.saveSettings();
      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * The first radio selected means view mode 0, anything else 1; setViewMode runs only when the
    * mode actually changes.
    */
   private void handleGroupAction(int choice) {
      if(choice == 1) {
         BuddyTree tree = BuddyTree.getInstance();
         int viewMode;
         if((viewMode = ((RadioButton)this.container.children[0]).selected ? 0 : 1) != tree.viewMode) {
            tree.setViewMode((byte)viewMode);
         }
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * A contact whose lastMessage is set (addContact keeps the address book entry id there) opens
    * in message mode 13, and a non-blank number typed in numberField replaces its uri first. Other
    * contacts open in mode 12. Cancel returns to the list.
    */
   private void handleGroupSearch(int choice) {
      if(choice == 1) {
         Contact2 contact;
         if((contact = (Contact2)paramMap.get("curContactor")).lastMessage != null) {
            if(ScreenFlowController.getInstance().numberField != null) {
               String number;
               if((number = ScreenFlowController.getInstance().numberField.getText()).trim().length() == 0) {
                  ScreenFlowController.showAlert("\u53f7\u7801\u4e3a\u7a7a,\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c!", (byte)1);
                  return;
               }

               contact.uri = number;
            }

            this.openConversation(contact, (byte)13);
            return;
         }

         this.openConversation(contact, (byte)12);
         return;
      }

      ScreenFlowController.state = MainPage.scrollUp().winType == 5 ? (byte)11 : (byte)7;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Only the addChat2buddy operation adds a buddy, using the group menu at children[1], the own
    * nickname cut to 10 characters and the local name from children[3], with an empty name sent as
    * null. Both keys are removed and the list opens whatever the choice.
    */
   private void handleGroupAddConfirm(int choice) {
      if(choice == 1) {
         byte groupId = selectedGroupId((PopupMenu)this.container.children[1]);
         String localName = ((MultiTapTextField)this.container.children[3]).getText();
         String operation;
         if((operation = (String)paramMap.get("opttype")).equals("addChat2buddy")) {
            String uri = (String)paramMap.get("curContactorUri");
            ConfigSession.getInstance();
            String nickname = StringUtil.truncate(ConfigSession.selfProfile.nickname, 10);
            if(localName != null && !localName.equals("")) {
               ConfigSession.getInstance().addBuddy(uri, groupId, localName, nickname, false);
            } else {
               ConfigSession.getInstance().addBuddy(uri, groupId, null, nickname, false);
            }
         }
      }

      paramMap.remove("opttype");
      paramMap.remove("curContactorUri");
      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Each checked box unblocks the matching contactIds entry. With none checked a notice shows and
    * the form stays. Choices other than 0 and 1 do nothing.
    */
   private void handleAddToBuddy(int choice) {
      int anySelected = 0;
      byte next;
      if(choice == 1) {
         Component[] items = this.container.children;
         for(int i = 0; i < items.length; i++) {
            if(items[i] != null && ((CheckBox)items[i]).checked) {
               ConfigSession.getInstance().unblockContact(this.contactIds[i]);
               anySelected = 1;
            }
         }

         if(anySelected == 0) {
            ScreenFlowController.showTimedAlert("\u60a8\u6ca1\u6709\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u8054\u7cfb\u4eba\uff01", (byte)1, 2000);
            return;
         }

         next = 11;
      } else {
         if(choice != 0) {
            return;
         }

         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * A change is made when the new name differs from the stored localName, except for an empty
    * name while none is stored. Example: stored null and input "" send nothing. Kind 0 contacts
    * use the buddy call, others the mobile-buddy call, and the contact's view is refreshed.
    */
   private void handleSetPhone(int choice) {
      if(choice == 1) {
         String name = ((MultiTapTextField)this.container.children[1]).getText();
         Contact2 current = (Contact2)paramMap.get("curContactor");
         Contact2 stored = (Contact2)BuddyTree.getInstance().contacts.get(current.uri);
         this.pending = !name.equals(stored.localName) && (!name.equals("") || stored.localName != null);
         if(this.pending) {
            stored.localName = name;
            if(current.type == 0) {
               ConfigSession.getInstance().setBuddyLocalName(current.uri, name);
            } else {
               ConfigSession.getInstance().setMobileBuddyLocalName(current.uri, name);
            }

            ChatHelper.refreshContact(current);
            this.pending = !this.pending;
         }
      }

      paramMap.remove("curContactor");
      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * joinPolicy 1 joins directly, and 2 shows a three-second refusal notice. Policy 3, or a role
    * of 4 or more, opens the application form (state 60) with the group and its summary stored.
    * Any other policy with a role below 4 does nothing.
    */
   public static void requestJoin(GroupInfo group) {
      if(group.joinPolicy == 1) {
         ConfigSession.getInstance().joinGroup(group.uri);
         return;
      }

      if(group.joinPolicy == 2) {
         ScreenFlowController.showNotice(new StringBuffer().append(group.name).append('(').append(StringUtil.extractGroupId(group.uri)).append(')')
               .append("\u8bbe\u7f6e\u4e3a\u62d2\u7edd\u6240\u6709\u7533\u8bf7\uff0c\u60a8\u4e0d\u80fd\u52a0\u5165\uff01")
               .toString(), (byte)1, 3000);
         return;
      }

      if(group.joinPolicy == 3 || group.role >= 4) {
         StringUtil.putParam("PGGroupAdd", group);
         buildGroupSummary(group);
         ScreenFlowController.state = 60;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Serves the group search results. The selected row is saved first, so every choice refers to
    * it. Choice 0 joins, or asks to reapply (dialog 15) for a group already held with role 4 or
    * more; a plain member gets an alert. 1 shows info, 2 requests the next page, 3 starts a new
    * search, and 4 closes.
    */
   private void handleDeleteContacts(int choice) {
      searchIndex = this.container.getSelectedIndex();
      if(choice == 0) {
         GroupInfo group = ((GroupInfo[])paramMap.get("searchResult"))[searchIndex];
         int index;
         if((index = GroupManager.getInstance().indexOf(group.uri)) != -1) {
            if(GroupManager.getInstance().getGroup(index).role >= 4) {
               StringUtil.putParam("reapplyGroup", group);
               new PopupDialog((byte)1,
                     "\u5df2\u7533\u8bf7\u52a0\u5165\u8be5\u7fa4\uff0c\u662f\u5426\u9700\u8981\u91cd\u65b0\u7533\u8bf7\uff1f",
                     this, 15).show();
               return;
            }

            ScreenFlowController.showAlert("\u60a8\u5df2\u7ecf\u662f\u8be5\u7fa4\u6210\u5458\uff01", (byte)1);
            return;
         }

         requestJoin(group);
         return;
      }

      byte next;
      if(choice == 1) {
         buildGroupInfo(((GroupInfo[])paramMap.get("searchResult"))[searchIndex], false);
         next = 57;
      } else {
         if(choice == 2) {
            paramMap.remove("searchResult");
            String[] params = (String[])paramMap.get("searchParam");
            // The saved parameters are sent again with searchSeq increased by one, and searchIndex
            // restarts at 0.
            ConfigSession.getInstance().searchSeq++;
            ConfigSession.getInstance().searchGroups(params[0], params[1], params[2], ConfigSession.getInstance().searchSeq);
            searchIndex = 0;
            ScreenFlowController.showNotice("\u641c\u7d22\u7fa4\u7ec4\u9700\u8981\u4e00\u4e9b\u65f6\u95f4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff0c\u7a0d\u540e\u5c06\u8fd4\u56de\u67e5\u8be2\u7ed3\u679c\u3002",
                  (byte)1, 3000);
            return;
         }

         if(choice == 3) {
            paramMap.remove("searchResult");
            next = 58;
         } else {
            if(choice != 4) {
               return;
            }

            paramMap.remove("searchResult");
            paramMap.remove("searchParam");
            next = 11;
         }
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 0 sends the application with the note from children[3]. The flow returns to the result
    * list (59) while one is stored, otherwise to 11.
    */
   private void handleUpdate(int choice) {
      if(choice == 0) {
         String note = ((MultiTapTextField)this.container.children[3]).getText();
         GroupInfo group = (GroupInfo)paramMap.get("PGGroupAdd");
         ConfigSession.getInstance().applyToGroup(group.uri, note);
         paramMap.remove("PGGroupAdd");
      }

      ScreenFlowController.state = paramMap.get("searchResult") == null ? (byte)11 : (byte)59;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Choice 1 repeats the stored match request and shows a hint. 2 opens the add form (state 15)
    * for the focused row, using the entry with the same index in "matchResult" and keeping that
    * index. 3 goes back to the match form (24), and any other choice clears both keys and returns.
    */
   private void handleContactMatch(int choice) {
      if(choice == 1) {
         paramMap.remove("matchResult");
         String[] params;
         String area = (params = (String[])paramMap.get("matchParam"))[0];
         String minAge = params[1];
         String maxAge = params[2];
         // Gender index 2 sends no filter, 1 sends "1" and 0 sends "2"; params[4] equal to 1
         // becomes the boolean flag.
         int gender = Integer.parseInt(params[3]);
         boolean flag = Integer.parseInt(params[4]) == 1;
         if(gender == 2) {
            ConfigSession.getInstance().matchFriends((byte)5, area, minAge, maxAge, null, flag);
         } else {
            ConfigSession.getInstance().matchFriends((byte)5, area, minAge, maxAge, gender == 1 ? "1" : "2", flag);
         }

         matchIndex = 0;
         ScreenFlowController.showNotice(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MATCH_HINT"), (byte)1, 5000);
         return;
      }

      if(choice == 2) {
         for(int i = 0; i < this.container.children.length; i++) {
            if(this.container.children[i] != null && this.container.children[i].focused) {
               StringUtil.putParam("matchContactor", (Contact2)((Vector)paramMap.get("matchResult")).elementAt(i));
               matchIndex = i;
               ScreenFlowController.state = 15;
               ScreenFlowController.getInstance().uiLoop();
            }
         }
      } else {
         byte next;
         if(choice == 3) {
            paramMap.remove("matchResult");
            next = 24;
         } else {
            paramMap.remove("matchResult");
            paramMap.remove("matchParam");
            next = 11;
         }

         ScreenFlowController.state = next;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Group search form: children[1] is the search type, [3] the category, [5] the sub-category,
    * [6] the prompt label and [7] the input. type 3 reacts to menu changes; other types submit or
    * cancel.
    */
   private void handleGroupSearchInput(int type, int command) {
      PopupMenu category = (PopupMenu)this.container.children[3];
      PopupMenu subCategory = (PopupMenu)this.container.children[5];
      int categoryIndex = category.selectedIndex;
      int subCategoryIndex = subCategory.selectedIndex;
      int focused = this.container.getSelectedIndex();
      if(type == 3) {
         // Keyword mode (0) enables the category menus when categories are loaded. Number mode (1)
         // disables them, resets both and switches the field to numeric input.
         if(focused == 1) {
            if(command == 0) {
               if(GroupManager.getInstance().categoriesLoaded) {
                  ((PopupMenu)this.container.children[3]).enabled = true;
                  ((PopupMenu)this.container.children[5]).enabled = true;
               }

               ((Label)this.container.children[6]).setText("\u8bf7\u8f93\u5165\u5173\u952e\u5b57\uff1a");
               ((MultiTapTextField)this.container.children[7]).setText("");
               ((MultiTapTextField)this.container.children[7]).inputMode = UiConstants.inputModeAny;
               this.requestLayout();
               return;
            }

            if(command == 1) {
               ((PopupMenu)this.container.children[3]).enabled = false;
               ((PopupMenu)this.container.children[5]).enabled = false;
               ((Label)this.container.children[6]).setText("\u8bf7\u8f93\u5165\u7fa4\u53f7\u7801\uff1a");
               ((MultiTapTextField)this.container.children[7]).setText("");
               ((MultiTapTextField)this.container.children[7]).inputMode = UiConstants.inputModeNumeric;
               category.setSelection(0);
               subCategory.items = new String[]{"\u8bf7\u9009\u62e9"};
               subCategory.setSelection(0);
               this.requestLayout();
               return;
            }
         } else if(focused == 3 && selectedOption != command) {
            selectedOption = command;
            String[] options;
            if(selectedOption > 0) {
               options = new String[GroupManager.getInstance().subCategories[selectedOption - 1].length];
               System.arraycopy(GroupManager.getInstance().subCategories[selectedOption - 1], 0, options, 0, GroupManager.getInstance().subCategories[selectedOption - 1].length);
            } else {
               options = new String[1];
            }

            options[0] = "\u8bf7\u9009\u62e9";
            subCategory.items = options;
            subCategory.setSelection(0);
            return;
         }
      } else {
         if(command == 1) {
            int searchType = ((PopupMenu)this.container.children[1]).selectedIndex;
            String categoryCode = null;
            String keyword = null;
            String groupNumber = null;
            // Keyword mode asks for the code at (category - 1, sub-category). Number mode needs 5
            // to 10 characters that parse as an int; a ten-digit value above Integer.MAX_VALUE
            // also fails to parse and gets the input-error alert.
            if(searchType == 0) {
               categoryCode = GroupManager.getInstance().getCategoryCode(categoryIndex - 1, subCategoryIndex);
               keyword = ((MultiTapTextField)this.container.children[7]).getText();
            } else {
               String input;
               if((input = ((MultiTapTextField)this.container.children[7]).getText()).length() < 5 || input.length() > 10) {
                  ScreenFlowController.showAlert("\u7fa4\u53f7\u7801\u5fc5\u987b\u4e3a5-10\u4f4d\u6570\u5b57", (byte)1);
                  return;
               }

               try {
                  Integer.parseInt(input);
                  groupNumber = input;
               } catch (NumberFormatException e) {
                  ScreenFlowController.showAlert("\u7fa4\u53f7\u7801\u8f93\u5165\u9519\u8bef", (byte)1);
                  return;
               }
            }

            String[] params;
            (params = new String[3])[0] = keyword;
            params[1] = categoryCode;
            params[2] = groupNumber;
            StringUtil.putParam("searchParam", params);
            // A new search restarts searchSeq at 0 and keeps the parameters as "searchParam" for
            // paging.
            ConfigSession.getInstance().searchSeq = 0;
            ConfigSession.getInstance().searchGroups(keyword, categoryCode, groupNumber, ConfigSession.getInstance().searchSeq);
            searchIndex = 0;
            ScreenFlowController.showNotice("\u641c\u7d22\u7fa4\u7ec4\u9700\u8981\u4e00\u4e9b\u65f6\u95f4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff0c\u7a0d\u540e\u5c06\u8fd4\u56de\u67e5\u8be2\u7ed3\u679c\u3002",
                  (byte)1, 3000);
         }

         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Blank fields become null, meaning no filter. Ages must parse as ints (a non-number throws out
    * of this method), be positive and keep min no larger than max. All five values are stored as
    * strings in "matchParam" so that handleContactMatch can repeat the request.
    */
   private void handleMatchSearch(int choice) {
      if(choice == 1) {
         String area = ((MultiTapTextField)this.container.children[1]).getText();
         PopupMenu genderMenu = (PopupMenu)this.container.children[3];
         String minAge = ((MultiTapTextField)this.container.children[5]).getText();
         String maxAge = ((MultiTapTextField)this.container.children[7]).getText();
         boolean flag = ((CheckBox)this.container.children[8]).checked;
         int gender = genderMenu.selectedIndex;
         if(area.trim().length() == 0) {
            area = null;
         }

         if(minAge.trim().length() == 0) {
            minAge = null;
         }

         if(maxAge.trim().length() == 0) {
            maxAge = null;
         }

         int min = 0;
         int max = 0;
         if(minAge != null && (min = Integer.parseInt(minAge)) <= 0) {
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MINAGE_EQUALS_ZERO"), (byte)1);
            return;
         }

         if(maxAge != null && (max = Integer.parseInt(maxAge)) <= 0) {
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MAXAGE_EQUALS_ZERO"), (byte)1);
            return;
         }

         if(minAge != null && maxAge != null && min > max) {
            ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MINAGE_LARGETHAN_MAXAGE"), (byte)1);
            return;
         }

         String[] params;
         (params = new String[5])[0] = area;
         params[1] = minAge;
         params[2] = maxAge;
         params[3] = String.valueOf(gender);
         params[4] = flag ? "1" : "0";
         StringUtil.putParam("matchParam", params);
         if(gender == 2) {
            ConfigSession.getInstance().matchFriends((byte)5, area, minAge, maxAge, null, flag);
         } else {
            ConfigSession.getInstance().matchFriends((byte)5, area, minAge, maxAge, gender == 1 ? "1" : "2", flag);
         }

         matchIndex = 0;
         ScreenFlowController.showNotice(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MATCH_HINT"), (byte)1, 5000);
      } else {
         paramMap.remove("matchParam");
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * With radio children[2]: a matching subscriber gets dialog 1, client_config item 1 equal to
    * "1" gives dialog 0, and everyone else gets dialog 2. Radio children[3] gives dialog 2.
    * handleMatchDialog acts on confirmed answers, and with neither radio selected nothing happens.
    */
   private void handleIicAuth(int choice) {
      if(choice == 1) {
         if(((RadioButton)this.container.children[2]).selected) {
            if(ConfigSession.matchSubscribed) {
               new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDTDSP"), this, 1).show();
               return;
            }

            ConfigSession.getInstance();
            if("1".equals(ConfigSession.getConfig("client_config", (byte)1))) {
               new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BAOQIANNINXUYAO"), this, 0).show();
               return;
            }

            new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDTDIIC"), this, 2).show();
            return;
         }

         if(((RadioButton)this.container.children[3]).selected) {
            new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QDTDIIC"), this, 2).show();
            return;
         }
      } else {
         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Only choice 0 acts: it returns to the results (59) while they exist, otherwise to 11.
    */
   private static void handleSearchReturn(int choice) {
      if(choice == 0) {
         ScreenFlowController.state = paramMap.get("searchResult") != null ? (byte)59 : (byte)11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Confirm subscribes to FriendMatching and continues to the match form (24) only when "opttype"
    * is "goMatch".
    */
   private void handleGoMatch(int choice) {
      byte next;
      if(choice == 1) {
         ConfigSession.getInstance().subscribe("FriendMatching");
         next = "goMatch".equals((String)paramMap.get("opttype")) ? (byte)24 : (byte)11;
      } else {
         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Confirm returns to state 7 from window 4 or to 11 otherwise; any other choice goes to state
    * 40.
    */
   private static void handleBackOrDefault2(int choice) {
      if(choice == 1) {
         ScreenFlowController.state = MainPage.scrollUp().winType == 4 ? (byte)7 : (byte)11;
      } else {
         ScreenFlowController.state = 40;
      }

      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Finds the focused child among the count children. While reconnecting, rows 1 and 2, which
    * send requests, are refused. Row 0 goes to 41. Rows 1 and 2 request tariff information (types
    * 1 and 2) behind a wait dialog, but are refused in offline help mode. Any higher row goes to
    * 43.
    */
   private void handleServiceMenu(int choice) {
      byte next;
      if(choice == 1) {
         int selected = 0;
         for(int i = 0; i < this.container.count; i++) {
            if(this.container.children[i].focused) {
               selected = i;
               break;
            }
         }

         if(ConfigSession.reconnecting && (selected == 1 || selected == 2)) {
            if(!(GameCanvas.display.getCurrent() instanceof Alert)) {
               ScreenFlowController.showAlert("\u6b63\u5728\u65ad\u7ebf\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", (byte)1);
            }
            return;
         }

         if(selected == 0) {
            next = 41;
         } else {
            if(selected == 1) {
               if(ScreenFlowController.offlineHelp) {
                  ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HELP_IMPS_ALERT"), (byte)2);
                  return;
               }

               busy = false;
               new PopupDialog((byte)3,
                     "\u6b63\u5728\u83b7\u53d6\u98de\u4fe1\u670d\u52a1\u7684\u8d44\u8d39\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...",
                     this, choice).show();
               ConfigSession.getInstance();
               ConfigSession.requestTariff(new HttpDataHandler(null, null, 1), 2, 1);
               return;
            }

            if(selected == 2) {
               if(ScreenFlowController.offlineHelp) {
                  ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HELP_IMPS_ALERT"), (byte)2);
                  return;
               }

               busy = false;
               new PopupDialog((byte)3,
                     "\u6b63\u5728\u83b7\u53d6\u901f\u914d\u670d\u52a1\u7684\u8d44\u8d39\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...",
                     this, choice).show();
               ConfigSession.getInstance();
               ConfigSession.requestTariff(new HttpDataHandler(null, null, 2), 2, 2);
               return;
            }

            next = 43;
         }
      } else {
         next = MainPage.scrollUp().winType == 4 ? (byte)7 : (byte)11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Dialog 0 goes to state 76. Dialog 1 unsubscribes FriendMatching and dialog 2 calls
    * unsubscribeIic before returning to the list.
    */
   private void handleMatchDialog(int dialogId) {
      if(dialogId == 0) {
         ScreenFlowController.state = 76;
         ScreenFlowController.getInstance().uiLoop();
         return;
      }

      if(dialogId == 1) {
         ConfigSession.getInstance().unsubscribe("FriendMatching");
      } else if(dialogId == 2) {
         ConfigSession.getInstance().unsubscribeIic();
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * type 5 enables the birthday field at children[12] when the box at children[10] is ticked. For
    * type 1 the layout depends on whether the profile already has a birth date: without one the
    * box at 10 comes first, so the birthday field is at 12 and impresa at 14; with one they are at
    * 11 and 13.
    */
   private void handleProfileSave(int type, int command) {
      if(type == 5) {
         if(((CheckBox)this.container.children[10]).checked) {
            ((BirthdayField)this.container.children[12]).enabled = true;
            return;
         }

         ((BirthdayField)this.container.children[12]).enabled = false;
         return;
      }

      if(type == 1) {
         if(command == 1) {
            int noBirthday = 0;
            ConfigSession.getInstance();
            if(ConfigSession.selfProfile.birthDate == null) {
               noBirthday = 1;
            }

            int changed = 0;
            String realName = ((MultiTapTextField)this.container.children[5]).getText();
            String nickname;
            // The nickname must be non-empty, at most 64 characters and accepted by
            // isInvalidNickname. Gender is the menu index plus one, so index 0 sends 1.
            if((nickname = ((MultiTapTextField)this.container.children[7]).getText()).length() == 0) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QSRNC"), (byte)1);
               return;
            }

            if(nickname.length() > 64) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_QJNCKZZ16GZFYN"), (byte)1);
               return;
            }

            ConfigSession.getInstance();
            if(ConfigSession.isInvalidNickname(nickname)) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_NICKNAME_INVALID"), (byte)1);
               return;
            }

            int gender = ((PopupMenu)this.container.children[9]).selectedIndex + 1;
            boolean showBirthday = false;
            if(noBirthday != 0) {
               showBirthday = ((CheckBox)this.container.children[10]).checked;
            }

            String birthdayText = null;
            int error = -1;
            // The date is validated only if its field is focused and edited. Codes 0, 1 and 2 pick
            // the general, month and day alerts; any other non-negative code returns without an
            // alert.
            if(this.container.children[noBirthday != 0 ? 12 : 11].focused && ((BirthdayField)this.container.children[noBirthday != 0 ? 12 : 11]).edited) {
               error = ((BirthdayField)this.container.children[noBirthday != 0 ? 12 : 11]).validate();
            }

            // The birthday text is sent when the profile had a date or the box is ticked;
            // otherwise null is sent.
            if(noBirthday == 0 || showBirthday) {
               birthdayText = ((BirthdayField)this.container.children[noBirthday != 0 ? 12 : 11]).text.trim();
            }

            if(error >= 0) {
               TextResource resource;
               String key;
               switch(error) {
               case 0:
                  resource = PrinofenMIDlet.instance.screen;
                  key = "ALERT_TEXT.UI_WARN_BIRTHDAY_ERROR";
                  break;
               case 1:
                  resource = PrinofenMIDlet.instance.screen;
                  key = "ALERT_TEXT.UI_WARN_BIRTHDAY_MONTHERROR";
                  break;
               case 2:
                  resource = PrinofenMIDlet.instance.screen;
                  key = "ALERT_TEXT.UI_WARN_BIRTHDAY_DAYERROR";
                  break;
               default:
                  return;
               }

               ScreenFlowController.showAlert(resource.getString(key), (byte)1);
               return;
            }

            Calendar birthDate = ((BirthdayField)this.container.children[noBirthday != 0 ? 12 : 11]).date;
            String impresa = ((MultiTapTextField)this.container.children[noBirthday != 0 ? 14 : 13]).getText();
            ConfigSession.getInstance();
            SelfProfile profile;
            if(!(profile = ConfigSession.selfProfile).realName.equals(realName)) {
               changed = 1;
            }

            if(!profile.nickname.equals(nickname)) {
               changed = 1;
            }

            if(profile.gender != gender) {
               changed = 1;
            }

            // A changed date must lie between earliest, today's date 100 years back, and latest,
            // yesterday's date one year back. Calendar field 1 is YEAR and 5 is DAY_OF_MONTH.
            // Example: on day D of year Y, any date after day D-1 of year Y-1 is rejected.
            if(((BirthdayField)this.container.children[noBirthday != 0 ? 12 : 11]).dateChanged) {
               changed = 1;
               Calendar latest = Calendar.getInstance();
               Calendar earliest = Calendar.getInstance();
               Calendar now = Calendar.getInstance();
               long yesterday = latest.getTime().getTime() - 86400000L;
               latest.setTime(new Date(yesterday));
               latest.set(1, now.get(1) - 1);
               logDate(latest);
               earliest.set(1, now.get(1) - 100);
               earliest.set(5, earliest.get(5));
               logDate(earliest);
               logDate(birthDate);
               logDate(now);
               if(birthDate.before(earliest) || birthDate.after(latest)) {
                  ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_WARN_BIRTHDAY_ERROR"), (byte)1);
                  return;
               }
            }

            if(!profile.impresa.equals(impresa)) {
               changed = 1;
            }

            // The update is sent only when some value differs from selfProfile.
            if(changed != 0) {
               ConfigSession.getInstance().updateProfile(nickname, String.valueOf(gender), impresa, realName, birthdayText, null);
            }
         } else {
            // Cancel is allowed only when the stored nickname is valid, so a profile without a
            // valid nickname cannot be left this way.
            ConfigSession.getInstance();
            ConfigSession.getInstance();
            if(ConfigSession.isInvalidNickname(ConfigSession.selfProfile.nickname)) {
               ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.MUST_SET_NICKNAME"), (byte)1);
               return;
            }
         }

         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }
   }

   /**
    * Prints year-month-day; Calendar months start at 0, hence the + 1.
    */
   private static void logDate(Calendar calendar) {
      System.out.println(StringUtil.concat(new String[]{Integer.toString(calendar.get(1)), "-",
            Integer.toString(calendar.get(2) + 1), "-", Integer.toString(calendar.get(5))}));
   }

   /**
    * Forms with four or more children have an action menu at children[1] and a group menu at
    * children[3]; smaller forms can only remove the contact from its current group. type 3 enables
    * and focuses the group menu unless the action text matches UI_CZZSS, which disables it.
    */
   private void handleGroupMemberRemove(int type, int command) {
      byte next;
      if(this.container.count >= 4) {
         PopupMenu action = (PopupMenu)this.container.children[1];
         if(type == 3) {
            if(!PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_CZZSS").equals(action.items[command])) {
               ((PopupMenu)this.container.children[3]).enabled = true;
               this.container.setFocus(3, true);
               return;
            }

            ((PopupMenu)this.container.children[3]).enabled = false;
            return;
         }

         Contact2 selected;
         if(command == 1 && (selected = BuddyTree.getInstance().getSelected()) != null) {
            // Action 0 is operation 2, replacing the current group with the chosen one. Action 1
            // of a three-item menu is operation 1, adding the chosen group. Anything else is
            // operation 0, removing the contact from the current group.
            int operation = 0;
            if(action.selectedIndex == 0) {
               operation = 2;
            } else if(action.selectedIndex == 1 && action.items.length == 3) {
               operation = 1;
            }

            byte groupId = 0;
            if(operation != 0) {
               groupId = selectedGroupId((PopupMenu)this.container.children[3]);
            }

            Contact2[] groups = BuddyTree.getInstance().getContactGroups(true);
            Contact2 currentGroup = BuddyTree.getInstance().getSelectedGroup();
            byte[] groupIds;
            // For group -2, adding means only the chosen group; otherwise the chosen id is
            // appended to the contact's groups. The ids are then joined with ";": ids 1, 3 and 4
            // give "1;3;4".
            if(operation == 1) {
               if(currentGroup.groupId == -2) {
                  (groupIds = new byte[1])[0] = groupId;
               } else {
                  groupIds = new byte[groups.length + 1];
                  for(int i = 0; i < groups.length; i++) {
                     groupIds[i] = groups[i].groupId;
                  }

                  groupIds[groupIds.length - 1] = groupId;
               }
            } else {
               if(operation != 2) {
                  // Removing is refused from groups -1 and -2 and from the contact's only group;
                  // those cases ask with dialog 0 instead, which handleGroupRemoveConfirm turns
                  // into deleting the buddy.
                  if(currentGroup.groupId != -2 && currentGroup.groupId != -1) {
                     // remaining has one slot fewer than groups, which assumes the current group
                     // is among them.
                     byte[] remaining = new byte[groups.length - 1];
                     int count = 0;
                     if(remaining.length == 0) {
                        new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_RMV_FROM_LAST_GRP"), this, 0).show();
                        return;
                     }

                     for(int i = 0; i < groups.length; i++) {
                        if(groups[i].groupId != currentGroup.groupId) {
                           remaining[count++] = groups[i].groupId;
                        }
                     }

                     String list = "";
                     for(int i = 0; i < remaining.length; i++) {
                        list = new StringBuffer().append(list).append(remaining[i]).toString();
                        if(i < remaining.length - 1) {
                           list = new StringBuffer().append(list).append(";").toString();
                        }
                     }

                     ConfigSession.getInstance().moveToGroups(selected.uri, list);
                     ScreenFlowController.state = 11;
                     ScreenFlowController.getInstance().uiLoop();
                     return;
                  }

                  new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_RMV_FROM_LAST_GRP"), this, 0).show();
                  return;
               }

               // Replacing swaps the current group's id for the chosen one; when the contact has
               // no groups, the chosen one stands alone.
               if(groups.length > 0) {
                  groupIds = new byte[groups.length];
                  for(int i = 0; i < groups.length; i++) {
                     if(groups[i].groupId == currentGroup.groupId) {
                        groupIds[i] = groupId;
                     } else {
                        groupIds[i] = groups[i].groupId;
                     }
                  }
               } else {
                  (groupIds = new byte[1])[0] = groupId;
               }
            }

            String list = "";
            for(int i = 0; i < groupIds.length; i++) {
               list = new StringBuffer().append(list).append(groupIds[i]).toString();
               if(i < groupIds.length - 1) {
                  list = new StringBuffer().append(list).append(";").toString();
               }
            }

            ConfigSession.getInstance().moveToGroups(selected.uri, list);
         }

         next = 11;
      } else {
         Contact2 currentGroup = BuddyTree.getInstance().getSelectedGroup();
         Contact2[] groups = BuddyTree.getInstance().getContactGroups(true);
         Contact2 selected;
         if(command == 1 && (selected = BuddyTree.getInstance().getSelected()) != null) {
            byte[] remaining = new byte[groups.length - 1];
            int count = 0;
            if(remaining.length == 0) {
               new PopupDialog((byte)1, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_RMV_FROM_LAST_GRP"), this, 0).show();
               return;
            }

            for(int i = 0; i < groups.length; i++) {
               if(groups[i].groupId != currentGroup.groupId) {
                  remaining[count++] = groups[i].groupId;
               }
            }

            String list = "";
            for(int i = 0; i < remaining.length; i++) {
               list = new StringBuffer().append(list).append(remaining[i]).toString();
               if(i < remaining.length - 1) {
                  list = new StringBuffer().append(list).append(";").toString();
               }
            }

            ConfigSession.getInstance().moveToGroups(selected.uri, list);
         }

         next = 11;
      }

      ScreenFlowController.state = next;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * A confirmed dialog 0 deletes the buddy. Other ids move the contact to the groups stored as a
    * byte array under "grp", which is then removed. Every answer returns to the list.
    */
   private void handleGroupRemoveConfirm(int dialogId, int button) {
      if(button == 1) {
         Contact2 selected = BuddyTree.getInstance().getSelected();
         if(dialogId == 0) {
            ConfigSession.getInstance().deleteBuddy(selected.uri);
         } else {
            byte[] groupIds = (byte[])paramMap.get("grp");
            String list = "";
            for(int i = 0; i < groupIds.length; i++) {
               list = new StringBuffer().append(list).append(groupIds[i]).toString();
               if(i < groupIds.length - 1) {
                  list = new StringBuffer().append(list).append(";").toString();
               }
            }

            paramMap.remove("grp");
            ConfigSession.getInstance().moveToGroups(selected.uri, list);
         }
      }

      ScreenFlowController.state = 11;
      ScreenFlowController.getInstance().uiLoop();
   }

   /**
    * Answers a buddy application: reply menu at children[1], group menu at [3], local name at [5].
    * type 3 enables the group menu (when it has items) and the name field for choice 0 only. On
    * submit, 0 accepts into the chosen group (-1 when the menu is disabled), 1 declines, and 2
    * declines and blocks. application[1] is the applicant URI, [2] the name, and [3] a Boolean
    * passed along.
    */
   private void handleGroupMembership(int type, int command) {
      PopupMenu reply = (PopupMenu)this.container.children[1];
      if(type == 3) {
         System.out.println(command);
         MultiTapTextField nameField;
         boolean editable;
         if(0 == command) {
            PopupMenu groups;
            if((groups = (PopupMenu)this.container.children[3]).items.length > 0) {
               groups.enabled = true;
            }

            nameField = (MultiTapTextField)this.container.children[5];
            editable = true;
         } else {
            ((PopupMenu)this.container.children[3]).enabled = false;
            nameField = (MultiTapTextField)this.container.children[5];
            editable = false;
         }

         nameField.editable = editable;
         this.requestLayout();
      } else {
         Object[] application = (Object[])paramMap.get("addbuddyApply");
         byte groupId = -1;
         boolean block = false;
         if(command == 1) {
            int selected = reply.selectedIndex;
            System.out.println(selected);
            int accept;
            if(0 == selected) {
               accept = 1;
               PopupMenu groups;
               if((groups = (PopupMenu)this.container.children[3]).enabled) {
                  groupId = selectedGroupId(groups);
               }
            } else if(1 == selected) {
               accept = 0;
            } else {
               accept = 0;
               block = true;
            }

            String localName;
            if((localName = ((MultiTapTextField)this.container.children[5]).getText()) == null || localName.equals("")) {
               localName = null;
            }

            ConfigSession.getInstance().replyBuddyApplication((String)application[1], (byte)accept, localName, groupId, ((Boolean)application[3]).booleanValue());
            new StringBuffer().append("\u963b\u6b62\u5bf9\u65b9\uff1f").append(block).toString();
            if(block) {
               Contact2 applicant = new Contact2((String)application[1], (String)application[2], "", (byte)2, 1);
               Vector contacts;
               (contacts = new Vector()).addElement(applicant);
               ConfigSession.getInstance().blockContacts(contacts);
            }
         }

         paramMap.remove("addbuddyApply");
         ScreenFlowController.state = 11;
         ScreenFlowController.getInstance().uiLoop();
      }

      // Runs after both branches, so any running sync job's progress is refreshed after this form.
      if(ContactSyncManager.isBusy()) {
         ContactSyncManager.getInstance().refreshProgress();
      }
   }

   /**
    * Reserved names are tested first, then current group names; each failure throws with the alert
    * text, and success always returns true.
    */
   private static boolean checkGroupName(String name) throws Exception {
      for(int i = 0; i < BuddyTree.reservedGroupNames.length; i++) {
         if(name.equals(BuddyTree.reservedGroupNames[i])) {
            throw new Exception(new StringBuffer().append(name).append(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SXTZMBNSY"))
                  .toString());
         }
      }

      BuddyTree tree;
      if((tree = BuddyTree.getInstance()) != null) {
         Contact2[] groups = tree.groups;
         for(int i = 0; i < groups.length; i++) {
            if(name.equals(groups[i].getName())) {
               throw new Exception(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_XZMBNHXYZMCF"));
            }
         }
      }

      return true;
   }

   /**
    * The content area sits 1 px in from the left, right and top edges, just below the title bar,
    * and ends above the soft-key bar, leaving 3 px of vertical margin in total.
    */
   public final void layoutChildren() {
      this.container.setBounds(1, 1 + UiConstants.titleHeight, GameCanvas.width - 2, GameCanvas.height - 3 - UiConstants.titleHeight - UiConstants.softBarHeight);
   }

   /**
    * Rejects the own sid, a blank value and a trimmed length outside 4 to 9; each failure throws
    * with its alert text.
    */
   private static void checkSid(String sid) throws Exception {
      try {
         if(sid.equals(ConfigSession.sid)) {
            throw new Exception(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BNTJZZ"));
         }

         if(sid.trim().length() == 0) {
            throw new Exception(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_PLS_INPUT_SID_OR_PHONE"));
         }

         if(sid.trim().length() < 4 || sid.trim().length() > 9) {
            throw new Exception(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SID_ERROR"));
         }
      } catch (NumberFormatException e) {
         throw new Exception(PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SID_ERROR"));
      }
   }

   // returns "OK" for an acceptable mobile number, otherwise the error text
   private static String checkMobileNumber(String number) {
      // Checks run in order: a trimmed length under 11 gives the blank or format error, the own
      // number is rejected, and then exactly 11 untrimmed characters are required. With
      // mobileRanges set the value must fall in one of its ranges; without them any 11-character
      // value passes. A non-digit value returns the exception text, and longer input the format
      // error.
      try {
         if(number.trim().length() < 11) {
            if(number.trim().length() == 0) {
               return PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_PLS_INPUT_SID_OR_PHONE");
            }

            return PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SRSJHGSCW");
         }

         if(number.equals(ConfigSession.mobileNo)) {
            return PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BNTJZZ");
         }

         if(number.length() == 11) {
            if(UiConstants.mobileRanges != null && UiConstants.mobileRanges.length != 0) {
               long value = Long.parseLong(number);
               // Ranges are read as pairs: entries 0 and 1 bound the first range, 2 and 3 the
               // second, each inclusive at both ends.
               for(byte i = 0; i < UiConstants.mobileRanges.length; i += 2) {
                  if(value >= UiConstants.mobileRanges[i] && value <= UiConstants.mobileRanges[i + 1]) {
                     return "OK";
                  }
               }

               return PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SRDBSYDDSJHM");
            }

            return "OK";
         }

         return PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_SRSJHGSCW");
      } catch (NumberFormatException e) {
         return e.toString();
      }
   }

   /**
    * The background is filled first. If loading the background image throws, it is marked as not
    * loaded and painting stops there. The logo frame is drawn 10 px from the right and 30 px above
    * the bottom, and only when its rows meet the clip.
    */
   public final void paint(Graphics graphics) {
      graphics.getClipX();
      int clipY = graphics.getClipY();
      graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(this.left, this.top, this.width, this.height);
      try {
         ImageStore.loadBackground();
      } catch (Exception e) {
         ImageStore.backgroundLoaded = false;
         return;
      }

      int logoY;
      if(ImageStore.backgroundLoaded && (logoY = GameCanvas.height - ImageStore.images[0].frameHeight - 30) + ImageStore.images[0].frameHeight >= clipY && logoY <= clipY + clipHeight) {
         ImageStore.images[0].drawFrame(graphics, ImageStore.images[0].frameIndex, GameCanvas.width - ImageStore.images[0].frameWidth - 10, logoY);
      }

      this.paintTitleBar(graphics);
      // Tiles run from width / tileWidth, plus one when there is a remainder, down to 0 inclusive,
      // so at least one extra tile covers the edge. Example: width 240 with 16 px tiles gives i
      // from 15 down to 0, which is 16 tiles.
      for(int i = this.width / ImageStore.images[28].frameWidth + Math.min(1, this.width % ImageStore.images[28].frameWidth); i >= 0; i--) {
         ImageStore.images[28].drawFrame(graphics, 0, this.left + i * ImageStore.images[28].frameWidth, this.height - UiConstants.softBarHeight);
         ImageStore.images[29].drawFrame(graphics, 0, this.left + i * ImageStore.images[29].frameWidth, this.height - ImageStore.images[29].frameHeight);
      }

      graphics.setColor(2663167);
      // Fills the band between the top and bottom strips of the soft-key bar.
      graphics.fillRect(this.left, this.height - UiConstants.softBarHeight + ImageStore.images[28].frameHeight, this.width, UiConstants.softBarHeight - ImageStore.images[28].frameHeight - ImageStore.images[29].frameHeight);
      this.paintContent(graphics);
      this.paintSoftKeys(graphics);
   }

   /**
    * Painting is clipped to the title band, and the previous clip is restored at the end. The
    * title width is the screen width minus 4, the icon, the width of the first five characters of
    * the formatted time, and 32 more. Anchor 20 is TOP | LEFT, and the text is centred vertically.
    */
   public void paintTitleBar(Graphics graphics) {
      int x = this.getX();
      int y = this.getY();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, this.width, UiConstants.titleHeight);
      for(int i = this.width / ImageStore.images[26].frameWidth + Math.min(1, this.width % ImageStore.images[26].frameWidth); i >= 0; i--) {
         ImageStore.images[26].drawFrame(graphics, 0, this.left + i * ImageStore.images[26].frameWidth, this.top);
         ImageStore.images[27].drawFrame(graphics, 0, this.left + i * ImageStore.images[27].frameWidth, this.top + UiConstants.titleHeight - ImageStore.images[27].frameHeight);
      }

      graphics.setColor(2728703);
      graphics.fillRect(this.left, this.top + ImageStore.images[26].frameHeight, this.width, UiConstants.titleHeight - ImageStore.images[26].frameHeight - ImageStore.images[27].frameHeight);
      if(this.title != null) {
         graphics.setFont(UiConstants.font);
         graphics.setColor(16777215);
         GameCanvas.drawText(graphics,
               StringUtil.fitText(this.title, "", GameCanvas.width - 4 - UiConstants.titleIconWidth - UiConstants.smallFont.stringWidth(ConfigSession.getInstance().formatTime(null, null, ":").substring(0, 5)) - 10 - 22,
               UiConstants.font), 4 + UiConstants.titleIconWidth, (UiConstants.titleHeight - graphics.getFont().getHeight()) / 2, 20);
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Routes dialog answers by winType, the same way onPositionChanged routes commands. Windows 3
    * and 52 to 55 ignore answers.
    */
   public final void onDialogResult(int button, int dialogId) {
      switch(this.winType) {
      case 3:
      case 52:
      case 53:
      case 54:
      case 55:
         return;
      case 4: {
         Container current;
         if((current = this.container).style == 1) {
            if(button == 1 && dialogId == 0) {
               ScreenFlowController.midlet.notifyDestroyed();
               return;
            }
            break;
         }

         // A confirmed dialog 31 sends BYE for the current session, unless reconnecting, when it
         // is online in sessionMode 1 or of type 5, and then closes it. A confirmed dialog 32
         // closes all sessions.
         if(current.style == 4) {
            switch(dialogId) {
            case 31:
               if(button == 1) {
                  SessionManager manager;
                  ChatSession session = (manager = SessionManager.getInstance()).getCurrent(false);
                  if(!ConfigSession.reconnecting && (!session.offline && session.sessionMode == 1 || session.type == 5)) {
                     ConfigSession.getInstance();
                     ConfigSession.sendBye(session.callId, session.peerUri);
                  }

                  manager.close(session);
                  return;
               }
               break;
            case 32:
               if(button == 1) {
                  SessionManager.getInstance().closeAll();
               }
               break;
            default:
               break;
            }
            return;
         }
         break;
      }
      case 5: {
         Container current;
         if((current = this.container).style == 4) {
            switch(dialogId) {
            case 31:
               if(button == 1) {
                  SessionManager manager;
                  ChatSession session = (manager = SessionManager.getInstance()).getCurrent(false);
                  // Window 5 adds IVR handling: type 7 sessions get no BYE, and a type 4 session
                  // not in ivrState 3 is hung up and ivrActive cleared before closing.
                  if(!ConfigSession.reconnecting && session.type != 7 && (!session.offline && session.sessionMode == 1 || session.type == 5)) {
                     ConfigSession.getInstance();
                     ConfigSession.sendBye(session.callId, session.peerUri);
                  }

                  if(session.type == 4 && session.ivrState != 3) {
                     session.hangUp();
                     if(SessionManager.getInstance().ivrActive) {
                        SessionManager.getInstance().ivrActive = false;
                     }
                  }

                  manager.close(session);
                  return;
               }
               break;
            case 32:
               if(button == 1) {
                  SessionManager manager;
                  (manager = SessionManager.getInstance()).getCurrent(false);
                  // While reconnecting the loop body never runs, so no BYE or hang-up goes out,
                  // but every session is still closed. Otherwise online one-to-one sessions in
                  // mode 1, inviting sessions and type 5 sessions get a BYE.
                  for(int i = 0; manager != null && !ConfigSession.reconnecting && manager.sessions != null && i < manager.sessions.size(); i++) {
                     ChatSession session;
                     if((session = (ChatSession)manager.sessions.elementAt(i)).type == 1 && !session.offline && session.sessionMode == 1 || session.inviting
                           || session.type == 5) {
                        ConfigSession.getInstance();
                        ConfigSession.sendBye(session.callId, session.peerUri);
                     }

                     if(session.type == 4 && session.ivrState != 3) {
                        session.hangUp();
                     }
                  }

                  if(SessionManager.getInstance().ivrActive) {
                     SessionManager.getInstance().ivrActive = false;
                  }

                  manager.closeAll();
               }
               break;
            default:
               break;
            }
            return;
         }

         if(current.style == 6) {
            return;
         }

         if(current.style == 3) {
            this.handleBuddyDialogResult(button, dialogId);
            return;
         }

         if(current.style == 5) {
            this.handleGroupDialogResult(button, dialogId);
            return;
         }
         break;
      }
      case 12:
         this.handleSetNote(dialogId);
         return;
      case 13:
         this.saveNewGroup(dialogId);
         return;
      case 14:
         this.renameGroup(dialogId);
         return;
      // The dialog id is passed to the picker as its command.
      case 15:
         this.handleMultiSelect(1, dialogId);
         return;
      case 18:
         this.handleSortMode(dialogId);
         return;
      case 20:
         this.handleGroupRemoveConfirm(dialogId, button);
         return;
      case 24:
         if(button == 1) {
            this.handleMatchDialog(dialogId);
            return;
         }
         return;
      case 40:
         busy = true;
         GameCanvas.goBack();
         return;
      case 46:
         this.handleGoMatch(button);
         break;
      case 67:
         this.handleGroupDialogResult(button, dialogId);
         return;
      // Progress dialogs of the sync windows: the progress is refreshed, and button 0 cancels the
      // running job.
      case 70:
      case 76:
      case 77:
      case 78:
         ContactSyncManager.getInstance().refreshProgress();
         if(button == 0) {
            ContactSyncManager.getInstance().cancel();
            return;
         }
         break;
      case 79:
         this.handleEmotionSelected(button, dialogId);
         return;
      // Confirm records error "-100", disconnects and goes to state 4; button 0 goes back to the
      // previous screen.
      case 80:
         if(button == 1) {
            StringUtil.putParam("error", "-100");
            busy = true;
            ConfigSession.getInstance().disconnect(true);
            ScreenFlowController.state = 4;
            ScreenFlowController.getInstance().uiLoop();
            return;
         }

         if(button == 0) {
            GameCanvas.goBack();
            return;
         }
         break;
      default:
         break;
      }
   }

   public final void handleEvent(UiEvent event) {}

   /**
    * Unregistered contacts get the not-found alert. Otherwise the fields are formatted into
    * "ContactorInfo" for state 39, and missing values show the unknown text.
    */
   public final void showContactInfo(Contact2 contact) {
      if(!contact.registered) {
         ScreenFlowController.showAlert(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_404_ERROR"), (byte)1);
         return;
      }

      TextResource resource;
      String key;
      switch(contact.gender) {
      case 1:
         resource = PrinofenMIDlet.instance.screen;
         key = "COMPONENT_TEXT.UI_SEX_XIANSHENG";
         break;
      case 2:
         resource = PrinofenMIDlet.instance.screen;
         key = "COMPONENT_TEXT.UI_SEX_NVSHI";
         break;
      default:
         resource = PrinofenMIDlet.instance.screen;
         key = "COMPONENT_TEXT.UI_UNKNOW";
         break;
      }

      String genderText = resource.getString(key);
      String birthday;
      // A birth date containing "1900" counts as unknown. One with a time part has its date part
      // reordered from month/day/year to year-month-day, so "M/D/Y hh:mm" becomes "Y-M-D".
      if((birthday = contact.birthDate) != null) {
         if(birthday.indexOf("1900") >= 0) {
            birthday = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_UNKNOW");
         } else {
            int space;
            if((space = (birthday = birthday.trim()).indexOf(" ")) > 0) {
               String[] parts = StringUtil.split(birthday.substring(0, space), "/");
               birthday = StringUtil.concat(new String[]{parts[2], "-", parts[0], "-", parts[1]});
            }
         }
      }

      String email = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_UNKNOW");
      // primaryEmail 0 takes the first non-blank address; any other value is a 1-based index into
      // emails.
      if(contact.primaryEmail == 0) {
         for(int i = 0; i < contact.emails.length; i++) {
            if(contact.emails[i] != null && contact.emails[i].trim().length() > 0) {
               email = contact.emails[i];
               break;
            }
         }
      } else {
         email = contact.emails[contact.primaryEmail - 1];
      }

      Hashtable contacts;
      Contact2 known;
      // A mobile number fetched here is copied into the tree's own contact, so later actions that
      // need a number can use it.
      if(contact.mobileNo != null && BuddyTree.getInstance() != null && (contacts = BuddyTree.getInstance().contacts) != null
            && (known = (Contact2)contacts.get(contact.uri)) != null && contact.mobileNo != null && contact.mobileNo.trim().length() > 0) {
         known.mobileNo = contact.mobileNo;
      }

      StringUtil.putParam("ContactorInfo",
            StringUtil.concat(new String[]{PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_FXH"), ": ", StringUtil.extractNumber(contact.uri), "\n",
            PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_NICHENG"), ": ", contact.getName(), "\n", "\u59d3\u540d", ": ",
            contact.realName != null ? contact.realName : PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_UNKNOW"), "\n", "\u624b\u673a\u53f7", ": ",
            contact.mobileNo != null ? contact.mobileNo : PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_UNKNOW"), "\n", "\u6027\u522b", ": ", genderText,
            "\n", "\u751f\u65e5", ": ", birthday != null ? birthday : PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_UNKNOW"), "\n",
            "E-Mail", ": ", email, "\n", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XQDY"), ": ", contact.impresa == null ? "" : contact.impresa,
            "\n"}));
      ScreenFlowController.state = 39;
      ScreenFlowController.getInstance().uiLoop();
   }
}
