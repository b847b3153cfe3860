/*
 * Implements a MIDP soft-key screen whose actions are selected by the byte key. Many handlers open
 * a PagedChoiceForm whose answer comes back through onAction with the same command value, so one
 * flow is often split between an onPointer handler and an onAction branch. Handlers read widgets
 * from parent2.items at fixed positions and pass data to other screens through the static
 * sessionParams table and static fields. They send requests through ChatSession and move on by
 * assigning ScreenController.state. The class also paints the title and bottom bars, and formats
 * the contact details it receives through onContactUpdated.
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
 * Screen with a soft-key bar whose behaviour is selected by key. onPointer routes soft-key
 * commands and onAction routes the answers from PagedChoiceForm dialogs, both by switching
 * on key. Most handlers leave by setting ScreenController.state and then calling showState(). The
 * state must be assigned first, because showState() acts on the value it finds.
 */
public class MainScreen extends SoftKeyBar implements PointerListener, ActionHandler, ContactListener
{

	/**
	 * Set to true by onGroupOption command 1, just before the emoticon picker opens, for
	 * conversations that are neither type 4 nor type 5. Nothing in this class reads it back.
	 */
	public static boolean faceRequested;
	/**
	 * Selects the screen's behaviour in onKeyPressed, onPointer and onAction. Most private
	 * handlers take a parameter that is also named key, which shadows this field inside them and
	 * holds the command or the dialog answer instead.
	 */
	public byte key;
	/**
	 * Static table shared by every screen, so its entries outlive the screen that stored them.
	 * Handlers read entries such as grp, opttype, curContactor, searchResult, searchParam,
	 * matchResult, matchParam, PGGroupAdd, reapplyGroup and addbuddyApply, and remove them when a
	 * flow ends. The cast each reader uses must match the type that was stored under that key.
	 */
	public static Hashtable sessionParams = new Hashtable();
	public String[] contactUris;
	/**
	 * Set to false by closeDialog and to true by showHome, just before each of them moves to its
	 * state (9 or 80).
	 */
	public static boolean exitPending;
	/**
	 * Set during a privacy save when any of the four newPrivacy slots differs from savedPrivacy,
	 * which shows the UI_CONFIG notice. It is cleared again at the end of every confirm, so each
	 * save starts from false.
	 */
	public boolean settingsChanged = false;
	/**
	 * Last known privacy choices, laid out slot by slot like newPrivacy. This class only compares
	 * against it and never writes it.
	 */
	public static byte[] savedPrivacy = new byte[4];
	/**
	 * Choices collected by onSettingsSave. Slot 0 is 0 when the drop-down at items[8] is enabled
	 * and 1 when it is not, slot 1 is the index of items[2], and slots 2 and 3 are the indexes of
	 * items[5] and items[8].
	 */
	public static byte[] newPrivacy = new byte[4];
	/**
	 * Compared by onNetworkSettings with the radio that was picked: 0 matches the first radio and
	 * 1 the second. A difference raises the UI_CFG_OFFLINE notice. It is not assigned in this
	 * class.
	 */
	public static byte presenceMode = 0;
	/**
	 * Result of the comparison in onEditContactor. It is flipped back to false once the rename has
	 * been sent, so it is only true while a single save is in progress.
	 */
	public boolean nicknameChanged = false;
	/**
	 * Row chosen among the group search results. onSearchGroup uses it to index the GroupInfo[]
	 * stored as searchResult, and every new search or page resets it to 0.
	 */
	public static int groupResultIndex;
	/**
	 * Category last chosen in the group search form. onGroupSearchOption rebuilds the sub-category
	 * list only when the new choice differs from this value.
	 */
	public static int categoryIndex;
	/**
	 * Row of the last match result opened from onMatchSearch. Each new match query resets it to 0.
	 */
	public static int matchIndex;
	/**
	 * Cleared in onFeeMenu before a request starts. It is set again in onAction when the progress
	 * dialog (key 40) is dismissed or when the disconnect dialog (key 80) is confirmed.
	 */
	public static boolean busyFlag;

	/**
	 * Stores the screen key that chooses the dispatch branch in onPointer and onAction, and the
	 * title that paintMenuBar draws. Labels, commands and selected go to SoftKeyBar.
	 */
	public MainScreen(byte key, byte style, String title, String[] labels, int[] commands, int selected)
	{
		super(labels, commands, selected);
		this.key = key;
		this.title = title;
	}

	/**
	 * Only screen key 41 takes over keys. 51 and 57 are the MIDP codes Canvas.KEY_NUM3 and
	 * KEY_NUM9, and they page the panel up and down. Every other key, and every key on other
	 * screens, goes to SoftKeyBar.
	 */
	public boolean onKeyPressed(int keyCode)
	{
		if (key == 41) {
			switch (keyCode) {
			case 51:
				this.pageUp();
				return true;
			case 57:
				this.pageDown();
				return true;
			default:
				return super.onKeyPressed(keyCode);
			}
		} else {
			return super.onKeyPressed(keyCode);
		}
	}

	/**
	 * Moves parent2 up by one visible height and then calls notifyParent. With no items it does
	 * nothing.
	 */
	private void pageUp()
	{
		if (count == 0)
			return;
		int contentHeight = parent2.getHeight2();
		if (parent2.scrollOffset <= contentHeight - parent2.height) {
			parent2.setScrollOffset(parent2.scrollOffset - parent2.height);
			parent2.notifyParent();
		}

	}

	/**
	 * Moves parent2 down by one visible height while there is content below. Example: content
	 * height 300 and panel height 100 give a limit of 200, so offsets 0 and 100 move to 100 and
	 * 200, and at 200 nothing happens.
	 */
	private void pageDown()
	{
		if (count == 0)
			return;
		int contentHeight = parent2.getHeight2();
		if (parent2.scrollOffset < contentHeight - parent2.height) {
			parent2.setScrollOffset(parent2.scrollOffset + parent2.height);
			parent2.notifyParent();
		}

	}

	/**
	 * Routes a soft-key command by screen key. While ChatSession is reconnecting, a command for
	 * which StringUtil.hasFlag reports 65536 is refused with a notice, which is shown only when no
	 * Alert is already on screen. Other commands are reduced by StringUtil.mask with 65535, and
	 * that result is what every handler receives.
	 */
	public final void onPointer(int source, int command)
	{
		if (ChatSession.reconnecting && StringUtil.hasFlag(command, 65536, 0)) {
			if (!(MainCanvas.display.getCurrent() instanceof Alert))
				ScreenController.showAlert("\u6b63\u5728\u65ad\u7ebf\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", (byte) 1);
			return;
		}
		int index = StringUtil.mask(command, 65535);
		// Each case hands the command to one handler. Case 5 checks ChatSession.loaded first, so
		// while it is set the contact commands win over the panel kind. After that, panel kinds 3,
		// 4, 5 and 6 each pick their own handler.
		switch (key) {
		case 3:
		case 52:
		case 53:
		case 54:
		case 55:
			onCancelOperation(index);
			return;
		case 4:
			if (parent2.kind == 1) {
				onContactCommand(index);
				return;
			}
			onCancelOperation2(index);
			return;
		case 5: {
			ItemPanel panel = parent2;

			if (ChatSession.loaded) {
				onContactCommand(index);
				return;
			}
			if (panel.kind == 4) {
				onPointerAction4(index);
				return;
			}
			if (panel.kind == 6) {
				ArticleBrowser.getInstance().handleAction(index);
				MainMenuPage.getInstance().setMenu((byte) 6);
				MainMenuPage.getInstance().notifyParent();
				return;
			}
			if (panel.kind == 3) {
				onPointerAction3(index);
				return;
			}
			if (panel.kind == 5) {
				onPointerAction5(index);
				return;
			}
			break;
		}
		case 6:
			onSystemMenu(index);
			return;
		case 7:
			openDownload(index);
			return;
		case 12:
			onGroupOptionMenu(index);
			return;
		case 13:
			onRenameContact(index);
			return;
		case 14:
			onRenameGroup(index);
			return;
		case 15:
			onOptionChoice(source, index);
			return;
		case 16:
			onProfileSave(source, index);
			return;
		case 17:
			onAddBuddyApply(source, index);
			return;
		case 18:
			onSelectTab(index);
			return;
		case 20:
			onPresenceMenu(source, index);
			return;
		case 21:
			onPersonalInfo(source, index);
			return;
		case 23:
			onMatchCriteria(index);
			return;
		case 24:
			onPermissionCheck(index);
			return;
		case 25:
			onMatchSearch(index);
			return;
		case 30:
			this.onEditContactor(index);
			return;
		case 32:
			onInviteSelected(index);
			return;
		case 33:
			this.onAddChatBuddy(index);
			return;
		case 35:
			onEditNumber(index);
			return;
		case 36:
			onToggleMode(index);
			return;
		case 37:
			this.onNetworkSettings(index);
			return;
		case 38:
			onMatchStart(index);
			return;
		case 39:
		case 65:
			onSearchResult(index);
			return;
		case 40:
			onFeeMenu(index);
			return;
		case 41:
		case 42:
		case 43:
			onCallMenu(index);
			return;
		case 44:
			this.onSwitchContact(index);
			return;
		case 45:
			onCacheMenu(index);
			return;
		case 46:
			onLocateMenu(index);
			return;
		case 47:
			this.selectMultiMode(index);
			return;
		case 48:
			this.routeToMessage(index);
			return;
		case 49:
			onSearchMenu(index);
			return;
		case 51:
			onSettingsSave(source, index);
			return;
		case 56:
			this.onCancelLogin(index);
			return;
		case 60:
			this.onRetryChoice(index);
			return;
		case 61:
			onVisibility(index);
			return;
		case 62:
			this.onExitConfirm(index);
			return;
		case 64:
			this.chooseItemValue(index);
			return;
		case 66:
			this.onGroupSearchOption(source, index);
			return;
		case 67:
			this.onSearchGroup(index);
			return;
		case 68:
			this.onConfirmJoin(index);
			return;
		case 79:
			onGroupOption(index);
			return;
		case 80:
			this.onCancelLogin(index);
			return;
		case 81:
			openClientDownload(index);
			return;
		case 82:
			// Fee confirmation of the address-list service (state 78): OK subscribes it, as key 38 does for matching.
			if (index == 1)
				ChatSession.getInstance().sendSubscribeService("7");
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
			return;
		case 83:
			// Unlike the other cases this one ends with break, but the effect is the same: state 4
			// is shown and nothing runs after the switch.
			ScreenController.state = 4;
			ScreenController.getInstance().showState();
			break;
		case 100:
			this.onPrivacySettings(source, index);
			return;
		default:
			break;
		}

	}

	/**
	 * Exits on command 0 or 3 and ignores every other value.
	 */
	private void onExitConfirm(int key)
	{
		if (key == 0 || key == 3)
			PrinofenMIDlet.exitApp();
	}

	/**
	 * Command 1 asks the platform to open the configured client link (config client, index 3) and
	 * exits once platformRequest returns. If platformRequest throws, the method returns and the
	 * application keeps running. Any other command exits at once.
	 */
	private void openClientDownload(int key)
	{
		if (key == 1) {
			try {
				String s = null;
				s = ChatSession.getConfigValue("client", (byte) 3);
				PrinofenMIDlet.instance.platformRequest(s);
				PrinofenMIDlet.exitApp();
				return;
			} catch (ConnectionNotFoundException ignored) {
				return;
			} catch (Exception ignored) {
				return;
			}
		}
		PrinofenMIDlet.exitApp();
	}

	private void onRetryChoice(int key)
	{
		if (key == 1) {
			ScreenController.state = 2;
			ScreenController.getInstance().showState();
		} else if (key == 0)
			PrinofenMIDlet.exitApp();
	}

	/**
	 * Command 1 behaves as in openClientDownload, and exits only when platformRequest returns
	 * normally. For any other command, the application exits when ChatSession.upgrade is set.
	 * Otherwise a SplashScreen goes up and request 102 to ChatSession.defaultUrl starts on a new
	 * thread, with its result handed to a NaviConnectionHandler.
	 */
	private void openDownload(int key)
	{
		if (key == 1) {
			try {
				String s = ChatSession.getConfigValue("client", (byte) 3);
				PrinofenMIDlet.instance.platformRequest(s);
				PrinofenMIDlet.exitApp();
			} catch (Exception e) {
			}
			return;
		}
		// 跳过更新提示画面
		if (ChatSession.upgrade) {
			PrinofenMIDlet.exitApp();
			return;
		}
		// The splash screen must be installed before the handler is built. The handler receives
		// whatever MainCanvas now holds as the main screen, or null if that is not a SplashScreen.
		SplashScreen splashScreen = new SplashScreen();
		MainCanvas.setMainScreen(splashScreen);
		NaviConnectionHandler handler = new NaviConnectionHandler(
				MainCanvas.getMainScreen() instanceof SplashScreen ? (SplashScreen) MainCanvas.getMainScreen() : null, null, 0);
		HttpRequestTask task = new HttpRequestTask(102, ChatSession.defaultUrl, handler, ChatSession.mobileNo, "POST",
				HttpRequestTask.useUpCallingLineId, 3);
		Thread httpThread = new Thread(task);
		httpThread.start();
	}

	/**
	 * Command 1 opens state 49 for the first list row and state 45 for any other row. With no row
	 * selected the index stays 0, so state 49 is chosen. Any other command returns to state 11.
	 */
	private void routeToMessage(int key)
	{
		if (key == 1) {
			int selected = 0;

			for (int i = 0; i < parent2.items.length; ++i) {
				if (parent2.items[i] != null && parent2.items[i].selected) {
					selected = i;
					break;
				}
			}

			if (selected == 0) {
				ScreenController.state = 49;
				ScreenController.getInstance().showState();
			} else {
				ScreenController.state = 45;
				ScreenController.getInstance().showState();
			}
			return;
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 maps the selected row to a multi-party mode: row 0 multichat, row 1 multiIVR, any
	 * later row multiSms. No selection counts as row 0. The mode is stored as opttype, and when
	 * findRecipients returns anyone the list is stored as sel before state 22 opens the picker.
	 * Otherwise an alert appears. onOptionChoice later reads opttype to decide what the confirmed
	 * selection does.
	 */
	private void selectMultiMode(int choice)
	{
		if (choice == 1) {
			int selected = 0;

			for (int i = 0; i < parent2.items.length; ++i) {
				if (parent2.items[i] != null && parent2.items[i].selected) {
					selected = i;
					break;
				}
			}

			if (selected == 0) {
				StringUtil.putParam("opttype", "multichat");
				Vector recipients;
				if ((recipients = findRecipients("multichat")).size() > 0) {
					StringUtil.putParam("sel", recipients);
					ScreenController.state = 22;
					ScreenController.getInstance().showState();
				} else {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DQMYKYLXR"),
							(byte) 1);
				}
			} else if (selected == 1) {
				StringUtil.putParam("opttype", "multiIVR");
				Vector recipients;
				if ((recipients = findRecipients("multiIVR")).size() > 0) {
					StringUtil.putParam("sel", recipients);
					ScreenController.state = 22;
					ScreenController.getInstance().showState();
				} else {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DQMYYLLXR"),
							(byte) 1);
				}
			} else {
				StringUtil.putParam("opttype", "multiSms");
				Vector recipients;
				if ((recipients = findRecipients("multiSms")).size() > 0) {
					StringUtil.putParam("sel", recipients);
					ScreenController.state = 22;
					ScreenController.getInstance().showState();
				} else {
					ScreenController.showAlert("\u5f53\u524d\u6ca1\u6709\u652f\u6301\u63a5\u6536\u77ed\u4fe1\u7684\u8054\u7cfb\u4eba!",
							(byte) 1);
				}
			}
			return;
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * The selected item must be a TextIconItem; its text is copied into MessageInputField.pendingText.
	 * State 73 is shown whether or not the choice was confirmed.
	 */
	private void chooseItemValue(int key)
	{
		if (key == 1) {
			for (int i = 0; i < parent2.items.length; i++) {
				if (parent2.items[i] != null && parent2.items[i].selected) {
					MessageInputField.pendingText = ((TextIconItem) parent2.items[i]).text;
					break;
				}
			}
		}
		ScreenController.state = 73;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 acts on the selected row, or row 0 when none is selected. Row 0 opens state 15,
	 * row 1 stores opttype locate and opens the picker in state 22, row 2 checks config value
	 * client_config index 1, and any later row opens state 31.
	 */
	private void onLocateMenu(int key)
	{
		if (key == 1) {
			int index = 0;
			for (int i = 0; i < parent2.items.length; i++) {
				if (parent2.items[i] != null && parent2.items[i].selected) {
					index = i;
					break;
				}
			}

			if (index == 0) {
				ScreenController.state = 15;
				ScreenController.getInstance().showState();
			} else if (index == 1) {
				StringUtil.putParam("opttype", "locate");
				ScreenController.state = 22;
				ScreenController.getInstance().showState();
			} else if (index == 2) {
				// Row 2 opens state 24 for a registered session whose config value exists and is
				// not -1. Otherwise a value of 1 opens the UI_BAOQIANNINXUYAO dialog, whose answer
				// comes back with command 1, and any other value falls back to state 31. Example:
				// registered with value 0 gives state 24, and unregistered with value 1 gives the
				// dialog.
				ChatSession.getInstance();
				String configValue = ChatSession.getConfigValue("client_config", (byte) 1);
				if (ChatSession.registered && configValue != null && !configValue.equals("-1")) {
					ScreenController.state = 24;
					ScreenController.getInstance().showState();
				} else if (configValue != null && configValue.equals("1")) {
					PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
							PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BAOQIANNINXUYAO"), this, key);
					alertForm.requestRepaint();
				} else {
					ScreenController.state = 31;
					ScreenController.getInstance().showState();
				}
			} else {
				ScreenController.state = 31;
				ScreenController.getInstance().showState();
			}
			return;
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 opens state 21 for row 0 (or no selection) and state 25 for any other row. Any
	 * other command goes back to state 48.
	 */
	private void onSearchMenu(int key)
	{
		if (key == 1) {
			int index = 0;
			for (int i = 0; i < parent2.items.length; i++) {
				if (parent2.items[i] != null && parent2.items[i].selected) {
					index = i;
					break;
				}
			}
			if (index == 0) {
				ScreenController.state = 21;
				ScreenController.getInstance().showState();
			} else {
				ScreenController.state = 25;
				ScreenController.getInstance().showState();
			}
			return;
		}
		ScreenController.state = 48;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 maps rows 0, 1 and 2 to states 51, 36 and 37. Any later row calls
	 * ChatSession.deleteStores and shows a 2000 ms notice while the screen stays as it is. Other
	 * commands return to state 48.
	 */
	private void onCacheMenu(int key)
	{
		if (key == 1) {
			int i = 0;
			for (int j = 0; j < parent2.items.length; j++) {
				if (parent2.items[j] != null && parent2.items[j].selected) {
					i = j;
					break;
				}
			}

			if (i == 0) {
				ScreenController.state = 51;
				ScreenController.getInstance().showState();
			} else if (i == 1) {
				ScreenController.state = 36;
				ScreenController.getInstance().showState();
			} else if (i == 2) {
				ScreenController.state = 37;
				ScreenController.getInstance().showState();
			} else {
				ChatSession.deleteStores();
				ScreenController.getInstance();
				ScreenController.showTimedAlert("\u672c\u5730\u7f13\u5b58\u6e05\u9664\u6210\u529f", (byte) 1, 2000);
			}
			return;
		}
		ScreenController.state = 48;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 first applies the check box at items[1] to the selected buddy's isVisible flag.
	 * The buddy is added to the blacklist when the box is checked and the flag is not yet set, and
	 * removed when the box is unchecked and the flag is set. The delete request matching
	 * relationType follows: 1 mobile buddy, 2 chat friend, otherwise contact. Both requests go out
	 * before state 11.
	 */
	private void onSwitchContact(int key)
	{
		switch (key) {
		case 0:
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
			break;
		case 1: {
			ContactInfo info = BuddyList.getInstance().getSelectedBuddy();
			CheckBox box = (CheckBox) parent2.items[1];
			if (box.checked && !info.isVisible) {
				Vector v = new Vector();
				v.addElement(info);
				ChatSession.getInstance().sendAddToBlacklist(v);
			} else if (!box.checked && info.isVisible) {
				ChatSession.getInstance().sendRemoveFromBlacklist(info.uri);
			}
			if (info.relationType == 1)
				ChatSession.getInstance().sendDeleteMobileBuddy(info.uri);
			else if (info.relationType == 2)
				ChatSession.getInstance().sendDeleteChatFriend(info.uri);
			else
				ChatSession.getInstance().sendDeleteContact(info.uri);

			ScreenController.state = 11;
			ScreenController.getInstance().showState();
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Runs two switches in a row. The first needs a selected buddy and handles 3 (locate), 81
	 * (open a chat in mode 12) and 82 (place a call). The second always runs and handles 0 (quit
	 * confirmation), 1 (clear ChatSession.loaded and close the overlays) and 2 (set loginPending,
	 * then state 40).
	 */
	private void onContactCommand(int key)
	{
		BuddyList store = BuddyList.getInstance();
		ContactInfo info = null;
		if (store != null) {
			info = store.getSelectedBuddy();
		}

		if (info != null) {
			switch (key) {
			case 3: {
				// The cell at the selected row and column holds an int[]. A first value below 2
				// stores opttype locate and any other value stores locatePimContactor, before the
				// picker opens in state 22.
				Vector row = (Vector) BuddyList.getInstance().rows.elementAt(BuddyList.getInstance().selectedRow);
				int[] index = (int[]) row.elementAt(BuddyList.getInstance().selectedCol);
				if (index[0] < 2) {
					StringUtil.putParam("opttype", "locate");
				} else {
					StringUtil.putParam("opttype", "locatePimContactor");
				}
				ScreenController.state = 22;
				ScreenController.getInstance().showState();
				break;
			}
			case 81:
				// && binds tighter than ||. The operation is refused either when relationType is 1
				// with categoryId other than 1, or when isVisible is set on its own.
				if (info.relationType == 1 && info.categoryId != 1 || info.isVisible) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_DO_THE_OPT"), (byte) 1);
					return;
				}

				StringUtil.putParam("curContactor", info);
				openChat(info, (byte) 12);
				ScreenController.state = 73;
				ScreenController.getInstance().showState();
				break;

			case 82:
				// A relationType 1 entry is dialled through its uri as it stands. Other entries
				// need a non-empty mobile, which is prefixed with tel:, so mobile 5551234 becomes
				// tel:5551234. Without a mobile an alert is shown. A failed platformRequest is
				// ignored.
				try {
					if (info.relationType == 1) {
						ScreenController.midlet.platformRequest(info.uri);
						break;
					}
					if (info.mobile != null && info.mobile.length() > 0) {
						ScreenController.midlet.platformRequest(StringUtil.concat(new String[] { "tel:", info.mobile }));
						break;
					}
					ScreenController.showAlert(
							"\u7531\u4e8e\u5bf9\u65b9\u6ca1\u6709\u516c\u5f00\u624b\u673a\u53f7\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c!",
							(byte) 1);
					break;
				} catch (Exception ce) {
					break;
				}
			default:
				break;
			}
		}

		switch (key) {
		// Quit asks for confirmation first. The answer arrives through onAction with this
		// same command value.
		case 0: {
			PagedChoiceForm dialog = new PagedChoiceForm((byte) 1,
					PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYTCCXM"), this, key);
			dialog.requestRepaint();
			break;
		}
		case 1:
			// loaded must be cleared here: onPointer checks it before the panel kind on screen 5,
			// so while it stays true the contact commands keep taking over.
			ChatSession.loaded = false;
			MainCanvas.instance.closeDialog();
			closeDialog();
			return;

		case 2:
			ScreenController.loginPending = true;
			ScreenController.state = 40;
			ScreenController.getInstance().showState();
			return;

		default:
			break;
		}
	}

	/**
	 * Conversation-panel commands: 30 goes straight to the chat state 73, while 31 and 32 ask for
	 * confirmation before closing the current conversation or all of them. The answer arrives in
	 * onAction with the same command value, where the branches for screen keys 4 and 5 do the
	 * closing.
	 */
	private void onPointerAction4(int key)
	{
		ConversationList list = ConversationList.getInstance();
		switch (key) {
		case 30:
			ScreenController.state = 73;
			ScreenController.getInstance().showState();
			return;

		case 31: {
			list.getCurrent(false);
			PagedChoiceForm alertForm = null;
			// While autoSelect is set (startIvrCall sets it for a pending IVR call), the dialog
			// uses a fixed text instead of the bundle text. Inside this case the bundle key always
			// resolves to UI_QDYGBDQHHM, because key is 31.
			if (ConversationList.getInstance().autoSelect) {
				alertForm = new PagedChoiceForm((byte) 1,
						"\u662f\u5426\u5173\u95ed\u60a8\u7684\u9080\u8bf7\uff0c\u5173\u95ed\u5c06\u53d6\u6d88\u6b64\u6b21\u64cd\u4f5c\u3002",
						this, key);
			} else {
				alertForm = new PagedChoiceForm((byte) 1, PrinofenMIDlet.instance.bundle
						.getString(key == 31 ? "ALERT_TEXT.UI_QDYGBDQHHM" : "ALERT_TEXT.UI_QDYGBQBHHM"), this, key);
			}
			alertForm.requestRepaint();
			return;
		}
		case 32: {
			PagedChoiceForm alertForm1 = null;
			if (ConversationList.getInstance().autoSelect) {
				alertForm1 = new PagedChoiceForm((byte) 1,
						"\u662f\u5426\u5173\u95ed\u60a8\u7684\u9080\u8bf7\uff0c\u5173\u95ed\u5c06\u53d6\u6d88\u6b64\u6b21\u64cd\u4f5c\u3002",
						this, key);
			} else {
				alertForm1 = new PagedChoiceForm((byte) 1, PrinofenMIDlet.instance.bundle
						.getString(key == 31 ? "ALERT_TEXT.UI_QDYGBDQHHM" : "ALERT_TEXT.UI_QDYGBQBHHM"), this, key);
			}
			alertForm1.requestRepaint();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Handles the contact-list menu. The cast requires this screen to be a MainMenuPage whenever
	 * the panel kind is 3. With no current buddy, only keys 1 and 300 (new list), 99 (quit) and 0
	 * are handled, after the main switch.
	 */
	private void onPointerAction3(int key)
	{
		boolean bool = false;
		MainMenuPage menuPage = (MainMenuPage) this;
		ContactInfo cur;
		if ((cur = menuPage.getCurrentBuddy()) != null) {
			BuddyList store = BuddyList.getInstance();
			ContactInfo contactInfo = store.getSelectedBuddy();
			switch (key) {
			case 0: {
				// Logout confirmation. The UI_QDYZXM text is replaced by its CLOSEWINDOWS variant
				// as soon as one open conversation has a type other than 4. The answer, command 0,
				// reaches onGroupAction2, which logs out with false.
				String message = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYZXM");
				Vector conversations;
				if ((conversations = ConversationList.getInstance().items2) != null && conversations.size() > 0) {
					for (byte i = 0; i < conversations.size(); i++) {
						if (((Conversation) conversations.elementAt(i)).type != 4) {
							message = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYZXM_CLOSEWINDOWS");
							break;
						}
					}
				}
				PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1, message, this, key);
				alertForm.requestRepaint();
				return;
			}
			case 10:
				// Commands 10 and 11 open or reuse a chat with the selected buddy, and the command
				// value becomes the conversation's maxLines mode. onGroupOption reads that mode
				// later: 11 blocks invitations, and command 3 toggles between 10 and 11.
				openChat(contactInfo, (byte) 10);
				return;
			case 11:
				openChat(contactInfo, (byte) 11);
				return;
			case 12:
				// A voice call is refused, each case with its own alert, for a buddy without
				// useUriName, for a relationType 1 entry and for a uri ending in t=robot.
				if (!contactInfo.useUriName) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_NO_IIC"), (byte) 1);
					return;
				} else if (contactInfo.relationType == 1) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_DO_THE_OPT"), (byte) 1);
					return;
				} else if (contactInfo.uri.endsWith("t=robot")) {
					ScreenController.showTimedAlert(
							"\u4e0d\u80fd\u7ed9\u673a\u5668\u4eba\u53d1\u8d77\u624b\u673a\u8bed\u804a\uff01", (byte) 1, 2000);
					return;
				} else {
					// A voice call is allowed when the contact is online (status group not 0), or
					// has relationType 2, or has a groupName equal to ChatSession.zeroTime or
					// zeroDuration. In every case client type 4 is excluded.
					if ((contactInfo.getStatusGroup() != 0 || contactInfo.relationType == 2
							|| contactInfo.groupName.equals(ChatSession.zeroTime)
							|| contactInfo.groupName.equals(ChatSession.zeroDuration)) && contactInfo.getClientType() != 4) {
						// checkSmsQuota is consulted only after the contact passes. When it allows
						// the call, startIvrCall gets a one-element uri list; otherwise the quota
						// alert appears.
						if (checkSmsQuota()) {
							// Start ivr call
							Vector uriList = new Vector();
							uriList.addElement(contactInfo.uri);
							startIvrCall(uriList);
						} else {
							ScreenController.getInstance();
							ScreenController.showAlert(
									PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_YFZNBNFQCGSCYSIVR"), (byte) 1);
						}
					} else {
						ScreenController.getInstance();
						ScreenController.showAlert(
								PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BUNENGYUYINLIAOTIAN"), (byte) 1);
					}
				}

				break;
			case 13:
				// A relationType 1 entry has its detail text built locally from the uri number,
				// and state 39 shows it. A buddy with useUriName false gets an alert. Otherwise
				// this screen registers itself for the uri and requests the listed fields.
				// onContactUpdated, below, builds the full ContactorInfo text from such a reply
				// and also opens state 39.
				if (contactInfo.relationType == 1) {
					StringUtil.putParam("ContactorInfo", StringUtil.concat(
							new String[] { "\u624b\u673a\u53f7: ", StringUtil.uriToNumber(contactInfo.uri), "\n" }));
					ScreenController.state = 39;
					ScreenController.getInstance().showState();
				} else if (!contactInfo.useUriName) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_NO_IIC"), (byte) 1);
					return;
				} else {
					MessageHandler.getInstance().registerHandler(contactInfo.uri, this);
					ChatSession.getInstance().sendGetContactsInfo(contactInfo.uri,
							"mobile-no;name;nickname;gender;ivr-enabled;birth-date;birthday-valid;personal-email;work-email;other-email;primary-email;impresa",
							null, null);
				}
				break;

			case 14: {
				PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
						PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYJDQXZ"), this, key);
				alertForm.requestRepaint();
				return;
			}
			case 19:
				ChatSession.getInstance().sendRemoveFromBlacklist(contactInfo.uri);
				return;

			case 21: {
				String str1 = contactInfo.uri;
				// The add request uses the group of the current header row and the own name cut to
				// 10 by StringUtil.truncate. The last argument tells whether the uri contains TEL:
				// in any letter case, so tel:5551234 gives true.
				byte b1 = BuddyList.getInstance().getGroupHeaderBuddy().groupType;
				ChatSession.getInstance();
				String str2 = StringUtil.truncate(ChatSession.selfProfile.name, 10);
				bool = str1.toUpperCase().indexOf("TEL:") >= 0;
				String number = StringUtil.uriToNumber(str1);

				ChatSession.getInstance().sendAddBuddy(number, b1, contactInfo.localName, str2, bool);
				return;
			}
			case 28:
				// Toggles the blacklist: a buddy without isVisible set is added, and one with it
				// set is removed.
				if (!(contactInfo.isVisible)) {
					Vector contactList = new Vector();
					contactList.addElement(contactInfo);
					ChatSession.getInstance().sendAddToBlacklist(contactList);
				} else {
					ChatSession.getInstance().sendRemoveFromBlacklist(contactInfo.uri);
				}
				return;

			case 29:
				// Editing is refused for chat friends, and for an ordinary contact that has
				// neither a mobile nor useUriName. Otherwise the buddy is stored as curContactor
				// and state 30 opens; onEditContactor handles its save.
				if (contactInfo.relationType == 2) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHATFRIEND_INVALID"), (byte) 1);
					return;
				} else if (contactInfo.relationType == 0 && contactInfo.mobile == null && !contactInfo.useUriName) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_FRIEND_INVALID"), (byte) 1);
					return;
				} else {
					StringUtil.putParam("curContactor", contactInfo);
					ScreenController.state = 30;
					ScreenController.getInstance().showState();
					return;
				}

			case 30:
				ScreenController.state = 44;
				ScreenController.getInstance().showState();
				return;

			case 31:
				// Group management is refused in view mode 1 and for chat friends. Otherwise state
				// 20 opens, and onPresenceMenu handles its confirm.
				if (BuddyList.getInstance().viewMode == 1) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_MANAGE_GROUP"), (byte) 1);
					return;
				} else if (contactInfo.relationType == 2) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHATFRIEND_INVALID"), (byte) 1);
					return;
				} else {
					ScreenController.state = 20;
					ScreenController.getInstance().showState();
					return;
				}
			case 50:
				// The uri is stored in ChatSession.pendingText. onPrivacySettings later passes it to
				// sendSetContactPermission when the privacy choices are confirmed.
				ChatSession.pendingText = contactInfo.uri;
				// Fills the defaults that state 100 shows. STATE_NONE (sent as ivr) comes from
				// contactFlags[4] and STATE_ACTIVE (sent as birthday) from contactFlags[1].
				// STATE_IDLE (identity) starts at 0 and STATE_READY (presence) at 1.
				// onPrivacySettings edits these four values and sends them together.
				ChatSession.STATE_NONE = Byte.parseByte(ChatSession.getInstance().contactFlags[4]);
				ChatSession.STATE_IDLE = 0;
				Byte.parseByte(ChatSession.getInstance().contactFlags[0]);
				Byte.parseByte(ChatSession.getInstance().contactFlags[5]);
				ChatSession.STATE_ACTIVE = Byte.parseByte(ChatSession.getInstance().contactFlags[1]);
				ChatSession.STATE_READY = 1;
				Config.logEnabled = false; // a save from an earlier screen skips only the read it left pending
				ScreenController.state = 100;
				ScreenController.getInstance().showState();
				ChatSession.getInstance().sendGetContactPermission(contactInfo.uri); // after screen 100: its reply shows 101
				return;

			case 82:
				try {
					if (contactInfo.relationType == 1) {
						ScreenController.midlet.platformRequest(contactInfo.uri);
					} else if (contactInfo.mobile != null && contactInfo.mobile.length() > 0) {
						String url = StringUtil.concat(new String[] { "tel:", contactInfo.mobile });
						ScreenController.midlet.platformRequest(url);
					} else {
						ScreenController.showAlert(
								"\u7531\u4e8e\u5bf9\u65b9\u6ca1\u6709\u516c\u5f00\u624b\u673a\u53f7\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c!",
								(byte) 1);
						return;
					}

				} catch (Exception ce) {
				}
				break;
			case 99:
				showCloseConfirm();
				return;

			case 100:
				ScreenController.state = 47;
				ScreenController.getInstance().showState();
				return;

			case 200:
				ScreenController.state = 46;
				ScreenController.getInstance().showState();
				return;

			// A current row whose uri is null is stored as grp, and state 12 opens its menu, which
			// onGroupOptionMenu handles. A row with a uri only gets a 2000 ms hint.
			case 300:
				if (BuddyList.getInstance().viewMode == 1) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_MANAGE_GROUP"), (byte) 1);
					return;
				} else if (cur.uri == null) {
					StringUtil.putParam("grp", cur);
					ScreenController.state = 12;
					ScreenController.getInstance().showState();
					return;
				} else {
					ScreenController.showTimedAlert(
							PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHOOSE_BUDDYLIST"), (byte) 1, 2000);
					return;
				}
			case 400:
				ScreenController.state = 18;
				ScreenController.getInstance().showState();
				return;

			case 500:
				ScreenController.state = 33;
				ScreenController.getInstance().showState();
				return;

			case 600:
				ScreenController.state = 48;
				ScreenController.getInstance().showState();
				return;

			case 700:
				ScreenController.loginPending = false;
				ScreenController.state = 40;
				ScreenController.getInstance().showState();
				return;

			default:
				return;
			}
			return;
		}
		// Only these commands work without a current buddy. Commands 1 and 300 both open state 13,
		// whose confirm onRenameContact turns into sendCreateBuddyList.
		if (key == 1 || key == 300) {
			ScreenController.state = 13;
			ScreenController.getInstance().showState();
			return;
		}
		if (key == 99) {
			showCloseConfirm();
			return;
		}
		if (key == 0) {
			PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
					PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYZXM"), this, key);
			alertForm.requestRepaint();
		}
	}

	/**
	 * Builds the group detail text stored as PGGroupInfo for state 57. Every labelled line is
	 * written even when its value is empty: the category is added only when it is not -1, and the
	 * description only when it is not null. withNotice adds the notice line, which stays blank for
	 * status 4 or 5. onSearchGroup passes false and the group list passes true.
	 */
	private void storeGroupInfo(GroupInfo info, boolean withNotice)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\u7fa4\u53f7\u7801\uff1a ");
		buffer.append(StringUtil.uriToNumber(info.groupNumber));
		buffer.append("\n");
		buffer.append("\u7fa4\u540d\u79f0\uff1a ");
		buffer.append(GroupListLoader.getInstance().formatGroupTitle(info));
		buffer.append("\n");
		buffer.append("\u7fa4\u5206\u7c7b\uff1a ");
		if (info.category != -1) {
			buffer.append(GroupListLoader.getInstance().getCategoryLabel(info.category));
		}
		buffer.append("\n");
		buffer.append("\u7b80\u4ecb\uff1a ");
		if (info.description != null) {
			buffer.append(info.description);
		}
		buffer.append("\n");
		if (withNotice) {
			buffer.append("\u516c\u544a\uff1a ");
			if (info.remark != null && info.memberStatus != 4 && info.memberStatus != 5) {
				buffer.append(info.remark);
			}
			buffer.append("\n");
		}
		StringUtil.putParam("PGGroupInfo", buffer.toString());
	}

	/**
	 * Shorter variant holding only the number, the title and the description. It uses the same
	 * PGGroupInfo key, so it replaces any earlier detail text. handleJoinRequest calls it before
	 * state 60.
	 */
	public static final void showGroupSummary(GroupInfo info)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\u7fa4\u53f7\u7801\uff1a ");
		buffer.append(StringUtil.uriToNumber(info.groupNumber));
		buffer.append("\n");
		buffer.append("\u540d\u79f0\uff1a ");
		buffer.append(GroupListLoader.getInstance().formatGroupTitle(info));
		buffer.append("\n");
		buffer.append("\u7b80\u4ecb\uff1a ");
		if (info.description != null) {
			buffer.append(info.description);
		}
		buffer.append("\n");
		StringUtil.putParam("PGGroupInfo", buffer.toString());
	}

	/**
	 * Acts on the GroupInfo at the selected row, which may be null. 11 opens the group chat, 12
	 * shows details, 13 asks before leaving, 14 opens the search unless group data is being
	 * refreshed, 15 applies to join, 16 and 17 work on the group conversation, and 99 asks to
	 * quit.
	 */
	private void onPointerAction5(int key)
	{
		int index = parent2.getSelectedIndex();
		GroupInfo group = GroupListLoader.getInstance().getGroupAt(index);
		if (group != null) {
			StringUtil.uriToNumber(group.groupNumber);
		}
		switch (key) {
		case 11:
			// Members with status 4 or 5 cannot send group messages. An existing conversation is
			// reused. Otherwise, unless reconnecting, one is looked up by group number and added
			// to the list, and state 73 opens in both cases.
			if (group != null && group.memberStatus != 4 && group.memberStatus != 5) {
				Vector conversations;
				if ((conversations = ConversationList.getInstance().findMatches(group.groupNumber, false)) != null
						&& conversations.size() > 0) {
					ConversationList.getInstance().applyPendingSelection();
					ScreenController.state = 73;
					ScreenController.getInstance().showState();
					return;
				}
				if (ChatSession.reconnecting) {
					if (!(MainCanvas.display.getCurrent() instanceof Alert)) {
						ScreenController.showAlert("\u6b63\u5728\u65ad\u7ebf\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002",
								(byte) 1);
					}
					return;
				}
				Conversation conversation = ChatSession.getInstance().findBuddyById(group.groupNumber);
				ConversationList.getInstance().addItem(conversation);
				ScreenController.state = 73;
				ScreenController.getInstance().showState();
				return;
			}
			ScreenController.showAlert("\u60a8\u73b0\u5728\u8fd8\u4e0d\u80fd\u53d1\u9001\u7fa4\u6d88\u606f\uff01", (byte) 1);
			return;
		case 12:
			if (group == null) {
				return;
			}
			storeGroupInfo(group, true);
			ScreenController.state = 57;
			ScreenController.getInstance().showState();
			return;
		case 13: {
			if (group == null) {
				return;
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append(
					"\u4e00\u65e6\u60a8\u9000\u51fa\u8be5\u7fa4\u7ec4\uff0c\u4ee5\u540e\u5c06\u65e0\u6cd5\u83b7\u5f97\u6765\u81ea\u8be5\u7fa4\u7ec4\u7684\u6d88\u606f\u3002\n\u8bf7\u786e\u5b9a\u60a8\u8981\u9000\u51fa\u8be5\u7fa4\u7ec4\u3002");
			PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1, buffer.toString(), this, key);
			alertForm.requestRepaint();
			return;
		}
		case 14:
			if (GroupListLoader.getInstance().needsRefresh) {
				ScreenController.showAlert(
						"\u7fa4\u7ec4\u4fe1\u606f\u6b63\u5728\u66f4\u65b0\u4e2d\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528\u7fa4\u7ec4\u641c\u7d22\u529f\u80fd\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01",
						(byte) 1);
				return;
			}
			ScreenController.state = 58;
			ScreenController.getInstance().showState();
			return;
		case 15:
			handleJoinRequest(group);
			return;
		case 16: {
			ConversationList.getInstance();
			Conversation conversation = ChatSession.getInstance().findBuddyById(group.groupNumber);
			// Increments the conversation's kind counter. It then records a pending BaseItem with
			// code 907 and queues a cancel response; both are built from the same timestamp and
			// the new kind. Nothing happens while reconnecting.
			if (!ChatSession.reconnecting) {
				conversation.kind++;
				BaseItem packet = new BaseItem(conversation.timestamp, conversation.kind, 2, 907);
				ChatSession.getInstance().addPending(packet);
				ConnectionThread sender = ConnectionThread.getInstance();
				ChatSession.getInstance();
				sender.enqueue(MessageFactory.newCancelResponse(ChatSession.userUri, conversation.contactId, conversation.timestamp,
						conversation.kind));
				return;
			}
			return;
		}
		case 17:
			if (!ChatSession.reconnecting) {
				// A group conversation is created only when none exists. The join timestamp
				// returned by sendChatMessage is stored on it for later requests.
				if (ChatSession.getInstance().findBuddyById(group.groupNumber) == null) {
					Conversation created = MessageHandler.getInstance().openSession(0L, group.groupNumber,
							group.groupName);
					ChatSession.getInstance().addBuddy(created);
					created.timestamp = ChatSession.getInstance().sendChatMessage(group.groupNumber, false, false);
				}
				return;
			}
			return;
		case 99:
			showCloseConfirm();
			break;
		default:
			break;
		}
	}

	/**
	 * The answer arrives in onAction with command 99, which logs out with true on both the
	 * contact-list panel (kind 3) and the group panel (kind 5). The text switches to the
	 * CLOSEWINDOWS variant when any open conversation has a type other than 4.
	 */
	private void showCloseConfirm()
	{
		String message = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYZJTCM");
		Vector conversations;
		if ((conversations = ConversationList.getInstance().items2) != null && conversations.size() > 0) {
			for (byte i = 0; i < conversations.size(); i++) {
				if (((Conversation) conversations.elementAt(i)).type != 4) {
					message = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYZJTCM_CLOSEWINDOWS");
					break;
				}
			}
		}
		PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1, message, this, 99);
		alertForm.requestRepaint();
	}

	// Allows at most two more IVR invitations while one timer is active
	private boolean checkSmsQuota()
	{
		// Only the first active DeferredSender found is consulted. When none is active, a new timer is
		// scheduled 59000 ms ahead and the call is allowed. While it stays active, the call is
		// refused once its count has reached 2, and otherwise the count is incremented and the
		// call allowed.
		ChatSession.getInstance();
		Enumeration enumeration;
		if ((enumeration = TimeoutScheduler.callbacks.elements()) != null) {
			while (enumeration.hasMoreElements()) {
				Object element;
				DeferredSender timer;
				if ((element = enumeration.nextElement()) instanceof DeferredSender && (timer = (DeferredSender) element).disabled) {
					// Worked through: a timer whose mode is 0 lets two more calls pass (0 to 1,
					// then 1 to 2) and refuses the next one. This lasts until the loop finds no
					// timer that is flagged disabled.
					if (timer.mode >= 2) {
						return false;
					}
					timer.mode++;
					return true;
				}
			}
			DeferredSender timer = new DeferredSender();
			ChatSession.getInstance().currentCall.registerCallback(new Long(System.currentTimeMillis() + 59000L), timer);
			return true;
		}
		// Reached when callbacks.elements() returns null. It schedules a timer exactly as the
		// fall-through after the loop does.
		DeferredSender timer = new DeferredSender();
		ChatSession.getInstance().currentCall.registerCallback(new Long(System.currentTimeMillis() + 59000L), timer);
		return true;
	}

	/**
	 * Reuses the first existing conversation with this uri and only changes its maxLines (chat mode). An
	 * online contact (status group above 0) gets a chat request. An offline contact gets a local
	 * conversation, created muted and not notified.
	 */
	private void openChat(ContactInfo info, byte mode)
	{
		String uri = info.uri;
		Vector conversations;
		if ((conversations = ConversationList.getInstance().findMatches(uri, false)) != null
				&& conversations.size() > 0) {
			Conversation conversation = (Conversation) conversations.elementAt(0);
			conversation.maxLines = mode;
			ConversationList.getInstance().applyPendingSelection();
			ScreenController.state = 73;
			ScreenController.getInstance().showState();
			return;
		}
		if (info.getStatusGroup() > 0) {
			MessageHandler.getInstance().addNewSession(uri, mode);
		} else {
			Conversation conversation = MessageHandler.getInstance().newSession(ChatSession.currentUri, uri, mode);
			conversation.muted = true;
			conversation.loaded = false;
			ConversationList.getInstance().addItem(conversation);
			if (ChatBottomBar.instance != null) {
				ChatBottomBar.instance.showConversation(conversation);
			}
		}
		// Every path through openChat ends in the chat state 73, so callers such as onOptionChoice
		// return right after calling it.
		ScreenController.state = 73;
		ScreenController.getInstance().showState();
	}

	/**
	 * Allows one IVR invitation at a time. autoSelect on ConversationList is the guard: it is set
	 * here once the conversation is added, and cleared when an IVR conversation is started in
	 * onGroupOption or closed in onAction. Each invitee gets a slot holding the uri at [0], "0" at
	 * [2] and a deadline at [4], plus a DeferredSender registered on the current call for that
	 * deadline.
	 */
	private void startIvrCall(Vector uris)
	{
		if (ConversationList.getInstance().autoSelect) {
			ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_IVRYJCZ"), (byte) 1);
			return;
		}
		Conversation conversation = new Conversation((byte) 0);
		conversation.ivrSlots = new Object[uris.size()][5];
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; conversation.ivrSlots != null && i < conversation.ivrSlots.length; i++) {
			String uri = (String) uris.elementAt(i);
			String number = StringUtil.uriToNumber(uri);
			conversation.ivrSlots[i][0] = uri;
			conversation.ivrSlots[i][2] = "0";
			// Deadlines are 60000 ms ahead plus 100 ms per position, so three invitees started at
			// time t get t+60000, t+60100 and t+60200. This way the Long keys passed to
			// registerCallback differ.
			conversation.ivrSlots[i][4] = new Long(System.currentTimeMillis() + 60000L + i * 100);
			DeferredSender timer = new DeferredSender(uri, conversation);
			ChatSession.getInstance().currentCall.registerCallback((Long) conversation.ivrSlots[i][4], timer);
			conversation.updateMember(true, uri, number);
			buffer.append(BuddyList.getInstance().getDisplayName(uri));
			// The break on the last invitee leaves out the trailing comma, so the names come out
			// as A,B,C.
			if (i == conversation.ivrSlots.length - 1) {
				break;
			}
			buffer.append(",");
		}
		conversation.appendNotice(null,
				new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_KSYQ"))
						.append(",\u7b49\u5f85").append(buffer.toString()).append("\u540c\u610f").toString(),
				true);
		ConversationList.getInstance().addItem(conversation);
		ConversationList.getInstance().autoSelect = true;
		// The value returned by sendBatchRequests is stored as the conversation timestamp, which
		// is the value resetCall receives in onAction.
		conversation.timestamp = ChatSession.getInstance().sendBatchRequests(uris);
		ScreenController.state = 73;
		ScreenController.getInstance().showState();
	}

	/**
	 * Handles dialog answers for the contact-list panel (kind 3). Command 0 logs out with false
	 * and 99 with true. Commands 903 and 904 open the add-list flow only while the address-book service is
	 * not open.
	 */
	private void onGroupAction2(int choice, int command)
	{
		MainMenuPage page;
		if ((page = (MainMenuPage) this).getCurrentBuddy() != null) {
			// For a buddy row, command 5 answered yes opens state 76 with opttype goMatch, and
			// answered no returns to state 11. Command 14 answered yes stores addChat2buddy and
			// the buddy uri and opens state 32; onAddChatBuddy finishes that flow. A list row
			// handles only command 5.
			if (page.getCurrentBuddy().uri != null) {
				ContactInfo info = BuddyList.getInstance().getSelectedBuddy();
				switch (command) {
				case 5:
					if (choice == 1) {
						StringUtil.putParam("opttype", "goMatch");
						ScreenController.state = 76;
						ScreenController.getInstance().showState();
						break;
					}
					ScreenController.state = 11;
					ScreenController.getInstance().showState();
					break;
				case 14:
					if (choice == 1) {
						StringUtil.putParam("opttype", "addChat2buddy");
						StringUtil.putParam("curContactorUri", info.uri);
						ScreenController.state = 32;
						ScreenController.getInstance().showState();
					}
					break;
				default:
					break;
				}
			} else {
				switch (command) {
				case 5:
					if (choice == 1) {
						StringUtil.putParam("opttype", "goMatch");
						ScreenController.state = 76;
						ScreenController.getInstance().showState();
						break;
					}
					ScreenController.state = 11;
					ScreenController.getInstance().showState();
					break;
				default:
					break;
				}
			}
		}
		if (choice == 1 && command == 0) {
			logout(false);
			return;
		}
		if (choice == 1 && command == 99) {
			logout(true);
			return;
		}
		// The stored opttype joins goAddList with the command, giving goAddList903 or
		// goAddList904. onFriendMatch(3) then opens state 79.
		if (choice == 1 && (command == 903 || command == 904) && !ChatSession.isLoggedIn) {
			StringUtil.putParam("opttype", new StringBuffer().append("goAddList").append(command).toString());
			onFriendMatch(3);
		}
	}

	/**
	 * The cast requires this to be a ChatBottomBar. Type 5 and type 4 conversations get their own
	 * reduced command sets and return early. All other types fall through to the full set at the
	 * end.
	 */
	public final void onGroupOption(int command)
	{
		Conversation conversation = ConversationList.getInstance().getCurrent(false);
		MessageInputField input = ((ChatBottomBar) this).getStatusPanel();
		if (conversation != null) {
			if (conversation.type == 5) {
				switch (command) {
				case 0:
					// The draft is saved before leaving. From main-menu screen key 5 the first tab
					// is reselected and state 11 follows; otherwise state 7.
					conversation.draft = input.getText();
					if (MainMenuPage.getInstance().key == 5) {
						ScreenController.state = 11;
						MainMenuPage.getInstance().switchTab(0);
					} else {
						ScreenController.state = 7;
					}
					ScreenController.getInstance().showState();
					break;
				case 1: {
					if (ResourceManager.emotionLoaded) {
						// Opens the emoticon picker, a type 0 PagedChoiceForm. Its answer arrives
						// in onAction under screen key 79 and goes to onChatMenu with the picked
						// index as choice. When ResourceManager has no emoticon images, an alert
						// appears instead.
						PagedChoiceForm faceForm = new PagedChoiceForm((byte) 0, null, this, command);
						faceForm.requestRepaint();
						break;
					}
					ScreenController.getInstance();
					ScreenController.showAlert(
							"\u521b\u5efa\u8868\u60c5\u56fe\u7247\u8d44\u6e90\u5931\u8d25\uff0c\u53ef\u80fd\u7531\u4e8e\u624b\u673a\u8d44\u6e90\u4e0d\u8db3\uff01",
							(byte) 0);
					break;
				}
				case 4:
					input.sendInput();
					break;
				case 6:
					// History opens in state 56 only when the received or the sent history counter
					// is above 0.
					if (MessageInputField.historySize <= 0 && MessageInputField.sendHistorySize <= 0) {
						ScreenController.getInstance();
						ScreenController.showAlert(
								PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY_NO"), (byte) 1);
						break;
					}
					ScreenController.state = 56;
					ScreenController.getInstance().showState();
					break;
				default:
					break;
				}
				return;
			}
			if (conversation.type == 4) {
				switch (command) {
				case 0:
					if (MainMenuPage.getInstance().key == 5) {
						ScreenController.state = 11;
						MainMenuPage.getInstance().switchTab(0);
					} else {
						ScreenController.state = 7;
					}
					ScreenController.getInstance().showState();
					break;
				case 2:
					// IVR conversations: command 2 cancels the pending invitation. Command 4
					// starts it, resets the chat bar menu to type 0 and clears autoSelect, so that
					// another IVR call can be set up.
					conversation.cancelIvr();
					break;
				case 4:
					conversation.startIvr();
					if (ChatBottomBar.instance != null) {
						ChatBottomBar.instance.setMenuType((byte) 0);
					}
					ConversationList.getInstance().autoSelect = false;
					break;
				default:
					break;
				}
				return;
			}
			switch (command) {
			case 0:
				conversation.draft = input.getText();
				if (MainMenuPage.getInstance().key == 5) {
					Counter.resetSelection(true);
					ScreenController.state = 11;
				} else {
					ScreenController.state = 7;
				}
				MainMenuPage.getInstance().switchTab(0);
				ScreenController.getInstance().showState();
				break;
			case 1: {
				faceRequested = true;
				if (ResourceManager.emotionLoaded) {
					PagedChoiceForm faceForm = new PagedChoiceForm((byte) 0, null, this, command);
					faceForm.requestRepaint();
					return;
				}
				ScreenController.getInstance();
				ScreenController.showAlert(
						"\u521b\u5efa\u8868\u60c5\u56fe\u7247\u8d44\u6e90\u5931\u8d25\uff0c\u53ef\u80fd\u7531\u4e8e\u624b\u673a\u8d44\u6e90\u4e0d\u8db3\uff01",
						(byte) 0);
				return;
			}
			case 2:
				// Inviting others is only allowed when maxLines is not 11.
				if (conversation.maxLines != 11) {
					// For a type 1 conversation, each other member must be in buddyMap with
					// blocked set and must be online. An offline member gets the offline alert,
					// and an unknown or non-blocked member gets the cannot-join alert. The loop
					// stops at the first refusal.
					if (conversation.type == 1) {
						Enumeration enumeration = conversation.members.keys();
						while (enumeration.hasMoreElements()) {
							String uri;
							if (!(uri = (String) enumeration.nextElement()).equals(ChatSession.currentUri)) {
								ContactInfo info;
								if ((info = (ContactInfo) BuddyList.getInstance().buddyMap.get(uri)) != null
										&& info.blocked) {
									if (info.getStatusGroup() == 0) {
										ScreenController.showAlert(PrinofenMIDlet.instance.bundle
												.getString("ALERT_TEXT.UI_ATTENDER_OFFLINE_CANT_JOIN_MULTI_TALK"), (byte) 1);
										return;
									}
									continue;
								}
								ScreenController.showAlert(PrinofenMIDlet.instance.bundle
										.getString("ALERT_TEXT.UI_ATTENDER_CANT_JOIN_MULTI_TALK"), (byte) 1);
								return;
							}
						}
					}
					StringUtil.putParam("opttype", "invite2chat");
					Vector recipients;
					// findRecipients leaves out the members already in the conversation, so an
					// empty result means nobody else can be invited.
					if ((recipients = findRecipients("invite2chat")).size() > 0) {
						StringUtil.putParam("sel", recipients);
						ScreenController.state = 22;
						ScreenController.getInstance().showState();
					} else {
						ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DQMYKYLXR"), (byte) 1);
					}
					return;
				}
				ScreenController.showAlert(
						"\u53ea\u6709\u666e\u901a\u6d88\u606f\u6a21\u5f0f\u4e0b\u624d\u80fd\u9080\u8bf7\u5176\u4ed6\u4eba\u52a0\u5165\u4f1a\u8bdd\uff01",
						(byte) 1);
				return;
			case 3:
				// Toggles maxLines between 10 and 11 and leaves any other mode as it is. The bar
				// menu is then rebuilt for the conversation. When the chat bar is the main screen,
				// it is also told that the conversation changed.
				if (conversation.maxLines == 10) {
					conversation.maxLines = 11;
				} else if (conversation.maxLines == 11) {
					conversation.maxLines = 10;
				}
				ChatBottomBar.instance.setMenuForConversation(conversation);
				if (ChatBottomBar.instance != null && MainCanvas.getMainScreen() instanceof ChatBottomBar) {
					ChatBottomBar.instance.onConversationChanged(conversation);
					return;
				}
				break;
			case 4:
				input.sendInput();
				return;
			case 5: {
				// The quota is taken before any member is checked. Each other member must not have
				// a tel: uri and must pass the same test as the single-contact voice call;
				// otherwise the whole call is refused.
				if (checkSmsQuota()) {
					Vector uris = new Vector();
					Enumeration enumeration = conversation.members.keys();
					while (enumeration.hasMoreElements()) {
						String uri;
						if (!(uri = (String) enumeration.nextElement()).equals(ChatSession.currentUri)) {
							if (uri.toLowerCase().startsWith("tel:")) {
								ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BNXSJHYFQYL"),
										(byte) 1);
								return;
							}
							ContactInfo info;
							// The single-contact condition negated. A member is refused when it is
							// unknown, when it is offline with relationType not 2 and a groupName
							// equal to neither zeroTime nor zeroDuration, or when its client type
							// is 4.
							if ((info = (ContactInfo) BuddyList.getInstance().buddyMap.get(uri)) == null || info.getStatusGroup() == 0
									&& info.relationType != 2 && !info.groupName.equals(ChatSession.zeroTime)
									&& !info.groupName.equals(ChatSession.zeroDuration) || info.getClientType() == 4) {
								ScreenController.getInstance();
								ScreenController.showAlert(
										PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BUNENGYUYINLIAOTIAN"), (byte) 1);
								return;
							}
							uris.addElement(info.uri);
						}
					}
					if (uris.size() > 0) {
						// At most pollMode - 1 other attendees are allowed. For example, with
						// a limit of 8, up to 7 may be invited.
						if (uris.size() > Conversation.pollMode - 1) {
							ScreenController.showAlert(new StringBuffer()
									.append(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRIVR_MAX_ATTENDERS"))
									.append(Conversation.pollMode)
									.append(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRIVR_ADD")).toString(), (byte) 1);
							return;
						}
						startIvrCall(uris);
					}
					return;
				}
				ScreenController.getInstance();
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_YFZNBNFQCGSCYSIVR"), (byte) 1);
				return;
			}
			case 6:
				if (MessageInputField.historySize <= 0 && MessageInputField.sendHistorySize <= 0) {
					ScreenController.getInstance();
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY_NO"),
							(byte) 1);
					return;
				}
				ScreenController.state = 56;
				ScreenController.getInstance().showState();
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Only invite2chat needs a conversation, the one held as selected3, so that its members can be
	 * left out. The other types pass null, which collectRecipients never reads for them.
	 */
	private Vector findRecipients(String type)
	{
		Conversation conversation = null;
		if (type.equals("invite2chat")) {
			conversation = ConversationList.getInstance().selected3;
		}
		return collectRecipients(type, conversation);
	}

	/**
	 * Builds the picker candidates from BuddyList.buddyUris, each of which must have an entry in
	 * buddyMap. Buddies with isVisible set are always skipped. multichat and invite2chat take
	 * online buddies with blocked set, and invite2chat also skips current members. multiIVR takes
	 * online or ungrouped category-1 buddies with useUriName that are neither relationType 1 nor 2
	 * and not client type 4. multiSms takes ungrouped category-1 buddies that have relationType 1
	 * or useUriName and are not relationType 2. Any other type gives an empty Vector.
	 */
	public final Vector collectRecipients(String type, Conversation conversation)
	{
		String[] uris = BuddyList.getInstance().buddyUris;
		Hashtable buddies = BuddyList.getInstance().buddyMap;
		Vector recipients = new Vector();
		if (!type.equals("invite2chat") && !type.equals("multichat")) {
			if (type.equals("multiIVR")) {
				for (int i = 0; i < uris.length; i++) {
					ContactInfo info;
					if (!(info = (ContactInfo) buddies.get(uris[i])).isVisible && info.relationType != 1
							&& info.relationType != 2 && info.getClientType() != 4 && info.categoryId == 1 && info.useUriName
							&& (info.getStatusGroup() != 0 || info.isUngrouped())) {
						recipients.addElement(info);
					}
				}
			} else if (type.equals("multiSms")) {
				for (int i = 0; i < uris.length; i++) {
					ContactInfo info;
					if (!(info = (ContactInfo) buddies.get(uris[i])).isVisible && info.categoryId == 1
							&& (info.relationType == 1 || info.useUriName) && info.relationType != 2 && info.isUngrouped()) {
						recipients.addElement(info);
					}
				}
			}
		} else {
			for (int i = 0; i < uris.length; i++) {
				ContactInfo info;
				if (!(info = (ContactInfo) buddies.get(uris[i])).isVisible && info.getStatusGroup() > 0 && info.blocked
						&& (!type.equals("invite2chat") || !conversation.members.containsKey(uris[i]))) {
					recipients.addElement(info);
				}
			}
		}
		return recipients;
	}

	/**
	 * Handles the emoticon picker's answer. choice indexes Config.emoticonCodes, and that entry's
	 * first string is appended to the input. Nothing changes unless the input shows its cursor,
	 * and the result must fit maxLength: 9 characters plus a 3-character code make 12, which is
	 * refused when maxLength is 10. Focus then moves to panel item 2.
	 */
	private void onChatMenu(int choice, int command)
	{
		switch (command) {
		case 1: {
			MessageInputField input = ((ChatBottomBar) this).getStatusPanel();
			String text = new StringBuffer().append(input.getText()).append(Config.emoticonCodes[choice][0]).toString();
			if (input.cursorVisible) {
				if (text.length() <= input.maxLength) {
					input.setText(text);
				} else {
					ScreenController.showAlert("\u7531\u4e8e\u6d88\u606f\u957f\u5ea6\u9650\u5236\uff0c\u65e0\u6cd5\u63d2\u5165\u8868\u60c5\u3002",
							(byte) 1);
				}
				((ChatBottomBar) this).parent2.setSelectedIndex(2, false);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Dialog answers for the group panel (screen 5, kind 5) and for screen 67, acting only on
	 * choice 1. 13 leaves the selected group. 15 applies again to the group stored as
	 * reapplyGroup, and that entry is removed whatever the choice. 17 opens the group
	 * conversation, and 99 logs out with true.
	 */
	private void onOptionAction(int choice, int command)
	{
		GroupInfo group = GroupListLoader.getInstance().getGroupAt(parent2.getSelectedIndex());
		switch (command) {
		case 13:
			if (choice == 1) {
				quitGroup(group);
				return;
			}
			break;
		case 15: {
			if (choice == 1) {
				handleJoinRequest((GroupInfo) sessionParams.get("reapplyGroup"));
				sessionParams.remove("reapplyGroup");
				return;
			}
			sessionParams.remove("reapplyGroup");
			return;
		}
		case 17:
			if (choice == 1) {
				if (!ChatSession.reconnecting) {
					Conversation conversation = MessageHandler.getInstance().openSession(0L, group.groupNumber,
							group.groupName);
					ChatSession.getInstance().addBuddy(conversation);
					conversation.timestamp = ChatSession.getInstance().sendChatMessage(group.groupNumber, false, false);
					String number = null;
					if (group != null) {
						number = StringUtil.uriToNumber(group.groupNumber);
					}
					// After the conversation opens, putGroupSetting gets the group number and
					// false, the group avatars are refreshed and the current main-menu tab is
					// rebuilt.
					ChatSession.getInstance().putGroupSetting(number, false);
					MainMenuPage page = MainMenuPage.getInstance();
					GroupListLoader.getInstance().refreshGroupAvatars();
					page.setMenu(page.tabs[MainMenuPage.currentTab].kind);
					return;
				}
				return;
			}
			break;
		case 99:
			if (choice == 1) {
				logout(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A member with status 1 cannot leave and gets an alert. Otherwise addContact is called with
	 * the group number. An open conversation for the group is then passed to resetCall and removed
	 * from the list.
	 */
	private void quitGroup(GroupInfo group)
	{
		if (group.memberStatus == 1) {
			ScreenController.showAlert(
					"\u8d85\u7ea7\u7ba1\u7406\u5458\u4e0d\u5141\u8bb8\u9000\u51fa\u7fa4\u7ec4\uff0c\u8bf7\u5148\u8f6c\u8ba9\u8d85\u7ea7\u7ba1\u7406\u5458\u8eab\u4efd\uff0c\u518d\u9000\u51fa\u7fa4\uff01",
					(byte) 1);
			return;
		}
		ChatSession.getInstance().addContact(group.groupNumber);
		Vector conversations;
		if ((conversations = ConversationList.getInstance().findMatches(group.groupNumber, false)) != null
				&& conversations.size() > 0) {
			Conversation conversation = (Conversation) conversations.elementAt(0);
			ChatSession.getInstance().resetCall(conversation.timestamp, conversation.contactId);
			ConversationList.getInstance().removeItem(conversation);
		}
	}

	/**
	 * Both logout paths go through onConnectionChanged. The flag is false for the plain logout
	 * (command 0) and true for the quit confirmation (command 99).
	 */
	private void logout(boolean flag)
	{
		ChatSession.getInstance().onConnectionChanged(flag);
	}

	/**
	 * 1 opens state 75. 2 clears the reconnect flag and goes to state 9 through closeDialog. 3
	 * exits, and 4 goes to state 80 through showHome. Other values are ignored.
	 */
	private void onSystemMenu(int key)
	{
		if (key == 1) {
			ScreenController.state = 75;
			ScreenController.getInstance().showState();
			return;
		}
		if (key == 2) {
			ScreenController.reconnecting = false;
			closeDialog();
			return;
		}
		if (key == 3) {
			PrinofenMIDlet.exitApp();
			return;
		}
		if (key == 4) {
			showHome();
		}
	}

	/**
	 * Command 0 asks for confirmation with UI_QDYQXDLCZM. Screens 3 and 52 to 55 return at once in
	 * onAction, so any answer only closes the dialog.
	 */
	private void onCancelOperation(int key)
	{
		if (key == 0) {
			PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
					PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYQXDLCZM"), this, key);
			alertForm.requestRepaint();
		}
	}

	/**
	 * Same confirmation as onCancelOperation, used by screens 56 and 80. On screen 80, onAction
	 * disconnects on choice 1 and closes the overlay on choice 0.
	 */
	private void onCancelLogin(int key)
	{
		if (key == 0) {
			PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
					PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYQXDLCZM"), this, key);
			alertForm.requestRepaint();
		}
	}

	/**
	 * Used on screen 4 when the panel is not kind 1. 30 opens the chat state, while 31 and 32 ask
	 * before closing the current conversation or all of them. The kind-4 branch for screen 4 in
	 * onAction handles the answer.
	 */
	private void onCancelOperation2(int key)
	{
		ConversationList.getInstance().getCurrent(false);
		String errormessage = null;
		switch (key) {
		case 30:
			ScreenController.state = 73;
			ScreenController.getInstance().showState();
			return;

		case 31:
		case 32: {
			if (key == 31) {
				errormessage = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYGBDQHHM");
			} else {
				errormessage = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYGBQBHHM");
			}

			PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1, errormessage, this, key);
			alertForm.requestRepaint();
			break;
		}

		default:
			break;
		}
	}

	public static final void closeDialog()
	{
		exitPending = false;
		ScreenController.state = 9;
		ScreenController.getInstance().showState();
	}

	public static final void showHome()
	{
		exitPending = true;
		ScreenController.state = 80;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 takes the text of items[1] and sends sendCreateBuddyList for it. A blank text gets
	 * an alert and keeps the form. validateGroupName throws for reserved or existing names, and
	 * its message is shown the same way. Only a cancel or a sent request reaches state 11 and
	 * clears pressedComponent.
	 */
	private void onRenameContact(int key)
	{
		if (key == 1) {
			Component item;
			if ((item = parent2.items[1]) instanceof T9TextField) {
				String str;
				if ((str = ((T9TextField) item).getText()) == null || str.trim().length() == 0) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_ZMBNWK"), (byte) 1);
					return;
				}
				try {
					if (validateGroupName(str)) {
						ChatSession.getInstance().sendCreateBuddyList(str);
					}
					ScreenController.state = 11;
					ScreenController.getInstance().showState();
				} catch (Exception ce) {
					ScreenController.showAlert(ce.getMessage(), (byte) 1);
					return;
				}
			}
		} else {
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
		Component.pressedComponent = null;
	}

	/**
	 * Command 1 maps the first checked radio to a presence value: rows 0 to 3 give 400, 600, 100
	 * and 0, and no checked radio also gives 0. Every item before the first checked one must be a
	 * RadioItem. The value goes out with a null text, and state 11 follows for any command.
	 */
	private void onSelectTab(int key)
	{
		if (key == 1) {
			int presence = 0;
			Component[] items = parent2.items;
			for (int i = 0; i < items.length; i++) {
				if (!((RadioItem) items[i]).checked) {
					continue;
				}
				switch (i) {
				case 0:
					presence = 400;
					break;
				case 1:
					presence = 600;
					break;
				case 2:
					presence = 100;
					break;
				case 3:
					presence = 0;
					break;
				default:
					break;
				}
				break;
			}
			ChatSession.getInstance().sendSetPresence(presence, (String) null);
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Menu for the list stored as grp, read as a ContactInfo. Row 0 drops grp and opens state 13.
	 * Row 1 opens the rename form in state 14 unless groupType is 0 or less. Row 2 goes through
	 * deleteGroup. Only the first checked radio counts; with none checked the method returns
	 * without changing state.
	 */
	private void onGroupOptionMenu(int key)
	{
		if (key == 1) {
			Component[] items = parent2.items;

			for (int i = 0; i < items.length; ++i) {
				if (!((RadioItem) items[i]).checked) {
					continue;
				}
				switch (i) {
				case 0:
					sessionParams.remove("grp");
					ScreenController.state = 13;
					ScreenController.getInstance().showState();
					break;

				case 1: {
					ContactInfo info1 = (ContactInfo) sessionParams.get("grp");
					if (info1.groupType <= 0) {
						ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_CHANGE_SYS_GRP"),
								(byte) 1);
						return;
					}
					ScreenController.state = 14;
					ScreenController.getInstance().showState();
					break;
				}
				case 2:
					deleteGroup((ContactInfo) sessionParams.get("grp"));
					sessionParams.remove("grp");
					ScreenController.state = 11;
					ScreenController.getInstance().showState();
					break;

				default:
					break;
				}
				break;
			}
			return;
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Refuses lists with groupType 0 or less, lists that still have members, and the last user
	 * list. visibleBuddies and groupMembership share the row index: the row that matches groupType
	 * and nickname and has a null uri is checked across every buddy column, and one true cell
	 * makes the list non-empty. Example: two lists above 0 give groupcount 2, so an empty one is
	 * deleted; with one, deletion is refused.
	 */
	public final void deleteGroup(ContactInfo contactinfo)
	{
		if (contactinfo.groupType <= 0) {
			ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_CHANGE_SYS_GRP"), (byte) 1);
			return;
		}
		ContactInfo[] groups = BuddyList.getInstance().visibleBuddies;
		int isEmpty = 1;
		int groupcount = 0;
		for (int i = 0; i < groups.length; i++) {
			if (groups[i].groupType > 0) {
				groupcount++;
			}
			if (contactinfo.groupType == groups[i].groupType && contactinfo.nickname.equals(groups[i].nickname)
					&& groups[i].uri == null) {
				for (int k = 0; k < BuddyList.getInstance().buddyUris.length; k++) {
					if (BuddyList.getInstance().groupMembership[i][k]) {
						isEmpty = 0;
						break;
					}
				}
			}
		}
		if (isEmpty == 0) {
			ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_GRP_NOT_EMPTY"), (byte) 1);
			return;
		}
		if (groupcount < 2 && contactinfo.groupType > 0) {
			ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZUIHOUZUBUNENGSHANCHU"),
					(byte) 1);
			return;
		}
		contactinfo.getDisplayName();
		ChatSession.getInstance().sendDeleteBuddyList(contactinfo.groupType);
	}

	/**
	 * Renames the list stored as grp. A blank name keeps the form. An unchanged name just drops
	 * grp and returns to state 11. A reserved or existing name shows the exception text and keeps
	 * both grp and the form.
	 */
	private void onRenameGroup(int key)
	{
		if (key == 1) {
			ContactInfo info = (ContactInfo) sessionParams.get("grp");
			Component item;
			if ((item = parent2.items[1]) instanceof T9TextField) {
				String str;
				if ((str = ((T9TextField) item).getText()) == null || str.trim().length() == 0) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_ZMBNWK"), (byte) 1);
					return;
				}

				if (str.equals(info.getDisplayName())) {
					sessionParams.remove("grp");
					ScreenController.state = 11;
					ScreenController.getInstance().showState();
					return;
				}
				try {
					if (validateGroupName(str))
						ChatSession.getInstance().sendSetBuddyListInfo(info.groupType, str);
					ScreenController.state = 11;
					ScreenController.getInstance().showState();
					sessionParams.remove("grp");
				} catch (Exception ce) {
					ScreenController.showAlert(ce.getMessage(), (byte) 1);
				}
			}
		} else {
			sessionParams.remove("grp");
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
		Component.pressedComponent = null;
	}

	/**
	 * Handles the contact picker (ContactListBox). Source 6 clears the filter. Otherwise command 1
	 * filters by the text of items[1], 2 confirms the selection for the stored opttype, 3 locates
	 * one chosen contact, and any other value cancels.
	 */
	private void onOptionChoice(int key, int key1)
	{
		Vector vl = null;
		if (key == 6) {
			((ContactListBox) parent2).filter("");
			return;
		}

		if (key1 == 1) {
			String str = ((T9TextField) items[1]).getText();
			if (str.length() > 0) {
				((ContactListBox) parent2).filter(str);
			} else {
				((ContactListBox) parent2).filter("");
			}
		} else if (key1 == 2) {
			// str1 holds the uris in the same order as vl, so an index into one is valid for the
			// other.
			vl = ((ContactListBox) parent2).getSelectedItems();
			Vector str1 = new Vector();
			for (int i = 0; vl != null && i < vl.size(); i++) {
				str1.addElement(((ContactInfo) vl.elementAt(i)).uri);
			}
			String type = (String) sessionParams.get("opttype");
			// Multichat rules: nothing chosen, or more than Conversation.maxLineChars, is refused.
			// One contact opens a normal chat in mode 10. With several, only online ones count:
			// none online is refused, and exactly one opens a chat with that contact, found at
			// index1. Two or more send one invitation listing every chosen uri, offline ones
			// included.
			if (type.equals("multichat")) {
				if (str1.size() <= 0) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte) 1);
					return;
				}
				if (str1.size() > Conversation.maxLineChars) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRLT_MAX_ATTENDERS"),
							(byte) 1);
					return;
				}
				if (str1.size() == 1) {
					openChat((ContactInfo) vl.elementAt(0), (byte) 10);
					sessionParams.remove("opttype");
					return;
				}
				int j = 0, index1 = 0;
				Hashtable buddies = BuddyList.getInstance().buddyMap;
				for (int i = 0; i < str1.size(); i++) {
					ContactInfo contactInfo = (ContactInfo) buddies.get(str1.elementAt(i));
					if (contactInfo.getStatusGroup() > 0) {
						j += 1;
						index1 = i;
					}
				}

				if (j == 0) {
					ScreenController.showAlert("\u5f53\u524d\u9009\u4e2d\u7684\u597d\u53cb\u90fd\u5df2\u4e0b\u7ebf", (byte) 1);
					return;
				}
				if (j == 1) {
					openChat((ContactInfo) vl.elementAt(index1), (byte) 10);
					sessionParams.remove("opttype");
					return;
				}
				ChatSession.getInstance().sendInvitation(str1);

			} else if (type.equals("multiIVR")) {
				// IVR needs at least one and at most pollMode - 1 invitees, and checkSmsQuota must
				// allow the call.
				if (str1.size() > (Conversation.pollMode - 1)) {
					ScreenController.showAlert(new StringBuffer()
							.append(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRIVR_MAX_ATTENDERS"))
							.append(Conversation.pollMode)
							.append(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRIVR_ADD")).toString(), (byte) 1);
					return;
				}
				if (str1.size() <= 0) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte) 1);
					return;
				}
				if (checkSmsQuota())
					startIvrCall(str1);
				else {
					ScreenController.getInstance();
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_YFZNBNFQCGSCYSIVR"),
							(byte) 1);
				}
			} else if (type.equals("invite2chat")) {
				// Chosen uris that are already members are dropped first. A type 1 conversation
				// turns into type 2. When its selfKey equals currentUri, contactId joins the list
				// and state 1 invites into the existing session; otherwise a new invitation is
				// sent and requestCounter becomes the timestamp. A type 1 conversation with
				// another selfKey goes through sendBuddyList, and a type 2 conversation only sends
				// the new names.
				Conversation conversation1 = ConversationList.getInstance().selected3;
				Enumeration enume = conversation1.members.keys();
				while (enume.hasMoreElements()) {
					String str2 = enume.nextElement().toString();
					if (str1.contains(str2))
						str1.removeElement(str2);
				}
				if (str1.size() < 1) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte) 1);
					return;
				}

				// New and existing members together must not exceed maxLineChars.
				if ((str1.size() + conversation1.members.size()) > Conversation.maxLineChars) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRLT_MAX_ATTENDERS"),
							(byte) 1);
				} else if (conversation1.type == 1) {
					conversation1.type = 2;
					if (ChatSession.currentUri.equals(conversation1.selfKey)) {
						str1.addElement(conversation1.contactId);
						if (conversation1.state == 1) {
							ChatSession.getInstance().sendInvitationTo(conversation1.timestamp, str1);
						} else {
							ChatSession.getInstance().sendInvitation(str1);
							ConversationList.getInstance().selected3.timestamp = ChatSession.getInstance().requestCounter;
							ConversationList.getInstance().selected3.type = 2;
						}
					} else {
						ChatSession.getInstance().sendBuddyList(conversation1, str1);
					}
				} else if (conversation1.type == 2) {
					ChatSession.getInstance().sendMessagesToBuddy(conversation1, str1);
				}

			} else if (type.equals("multiSms")) {
				if (str1.size() <= 0) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_DRLTXYZSSR"), (byte) 1);
					return;
				}

				// The limit is config parameters index 0, parsed as an int. For example, a value
				// of 10 lets 10 recipients through and refuses 11.
				if (str1.size() > Integer.parseInt(ChatSession.getConfigValue("parameters", (byte) 0))) {
					ScreenController.showAlert(new StringBuffer()
							.append("\u7fa4\u53d1\u77ed\u4fe1\u4eba\u6570\u4e0d\u80fd\u8d85\u8fc7")
							.append(ChatSession.getConfigValue("parameters", (byte) 0)).toString(), (byte) 1);
					return;
				}

				// Group SMS creates a local type 6 conversation in mode 11 that holds the user and
				// each recipient, each named by number, and then opens state 73. It returns at
				// once, before the opttype entry is removed and before pressedComponent is
				// cleared.
				Conversation conversation = new Conversation(0L, 0, "", ChatSession.currentUri, (byte) 6);
				conversation.maxLines = 11;
				String self = ChatSession.currentUri;
				ChatSession.getInstance();
				conversation.updateMember(true, self, ChatSession.selfProfile.name);
				for (int i = 0; i < str1.size(); i++) {
					String string = (String) str1.elementAt(i);
					conversation.updateMember(true, string, StringUtil.uriToNumber(string));
				}
				ConversationList.getInstance().addItem(conversation);
				ScreenController.state = 73;
				ScreenController.getInstance().showState();
				return;
			}
			sessionParams.remove("opttype");
			// Return target: main-menu screen key 4 gives state 7, multichat gives 11, and
			// invite2chat or multiIVR go back to the chat state 73.
			if (MainMenuPage.getInstance().key == 4) {
				ScreenController.state = 7;
			} else if (!type.equals("invite2chat") && !type.equals("multiIVR")) {
				ScreenController.state = 11;
			} else {
				ScreenController.state = 73;
			}
			ScreenController.getInstance().showState();
		} else if (key1 == 3) {
			// Locate accepts exactly one contact, selects it in BuddyList and returns to the list.
			vl = ((ContactListBox) parent2).getSelectedItems();
			if (vl == null || vl.size() == 0) {
				ScreenController.getInstance();
				ScreenController.showAlert("\u6ca1\u6709\u9009\u62e9\u8054\u7cfb\u4eba", (byte) 1);
				return;
			}
			if (vl.size() > 1) {
				ScreenController.getInstance();
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.LOCATE_ONLY_ONE"), (byte) 1);
				return;
			}
			ContactInfo ci = (ContactInfo) vl.elementAt(0);
			BuddyList.getInstance().selectBuddy(ci);
			if (MainMenuPage.getInstance().key == 4) {
				ScreenController.state = 7;
			} else {
				ScreenController.state = 11;
			}
			ScreenController.getInstance().showState();
		} else {
			String type = (String) sessionParams.get("opttype");
			sessionParams.remove("opttype");
			if (MainMenuPage.getInstance().key == 4) {
				ScreenController.state = 7;
			} else if (type.equals("invite2chat")) {
				ScreenController.state = 73;
			} else {
				ScreenController.state = 11;
			}
			ScreenController.getInstance().showState();
		}

		Component.pressedComponent = null;
	}

	/**
	 * Add-buddy form. Source 3 only moves focus to item 3. On command 1, index 0 of the drop-down
	 * at items[1] checks items[3] with validateSid, any other index checks it with validatePhone,
	 * and isPhone records which check ran. The group from items[5], a required intro from items[7]
	 * and an optional name from items[9] then go to sendAddBuddy. After a send, or for other
	 * commands, state 27 follows when matchContactor was stored, else state 11.
	 */
	private void onProfileSave(int onPointerIndex, int key)
	{
		if (onPointerIndex == 3) {
			parent2.setSelectedIndex(3, true);
			return;
		}

		if (key == 1) {
			boolean isPhone = false;
			DropDownBox itemList = (DropDownBox) parent2.items[1];
			int sexIndex = itemList.selectedIndex;

			if (sexIndex == 0)
				isPhone = false;
			else
				isPhone = true;

			String number;
			if (sexIndex == 0) {
				number = ((T9TextField) (parent2.items[3])).getText().trim();
				try {
					if (number.length() > 0) {
						try {
							// Both branches reject input that Long.parseLong cannot read, and
							// clear the field. An empty field passes this check and is caught by
							// the validator.
							Long.parseLong(number);
						} catch (NumberFormatException exception) {
							ScreenController.showAlert(
									"\u98de\u4fe1\u53f7\u7801\u4e2d\u6709\u975e\u6570\u5b57\uff0c\u8bf7\u8f93\u5165\u6570\u5b57\uff01",
									(byte) 1);
							((T9TextField) (parent2.items[3])).setText("");
							return;
						}
					}
					validateSid(number);
				} catch (Exception e) {
					ScreenController.showAlert(e.getMessage(), (byte) 1);
					return;
				}
			} else {
				String phCode;

				number = ((T9TextField) (parent2.items[3])).getText().trim();
				if (number.length() > 0) {
					try {
						Long.parseLong(number);
					} catch (NumberFormatException exception) {
						ScreenController.showAlert(
								"\u624b\u673a\u53f7\u7801\u4e2d\u6709\u975e\u6570\u5b57\uff0c\u8bf7\u8f93\u5165\u6570\u5b57\uff01",
								(byte) 1);
						((T9TextField) (parent2.items[3])).setText("");
						return;
					}
				}
				// Check whether the number meets the criteria
				if (!(phCode = validatePhone(number)).equals("OK")) {
					ScreenController.showAlert(phCode, (byte) 1);
					return;
				}
			}

			byte b = onDynamic((DropDownBox) parent2.items[5]);
			String intro = ((T9TextField) parent2.items[7]).getText();
			// The limit of 10 applies to StringUtil.displayLength, while the empty check uses the
			// plain length.
			int introLength = StringUtil.displayLength(intro);

			if (intro.length() == 0) {
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SELF_INTRO_MISS"), (byte) 1);
				return;
			}
			if (introLength > 10) {
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SELF_INTOR_TOOLONG"), (byte) 1);
				return;
			}
			String nickname = ((T9TextField) parent2.items[9]).getText();
			if (nickname != null && !nickname.equals("")) {
				ChatSession.getInstance().sendAddBuddy(number, b, nickname, intro, isPhone);
			} else {
				ChatSession.getInstance().sendAddBuddy(number, b, null, intro, isPhone);
			}

		}
		ContactInfo match = null;
		if ((match = (ContactInfo) sessionParams.get("matchContactor")) != null) {
			sessionParams.remove("matchContactor");
			ScreenController.state = 27;
			ScreenController.getInstance().showState();
			return;
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Turns the label chosen in a drop-down into a groupType. It takes the first entry of
	 * BuddyList.allBuddies whose display name equals the label; no match gives 0.
	 */
	private byte onDynamic(DropDownBox droplist)
	{
		byte groupType = 0;
		int selectedIndex = droplist.selectedIndex;
		String choice = droplist.items[selectedIndex];
		ContactInfo ci1[] = BuddyList.getInstance().allBuddies;
		for (int i = 0; i < ci1.length; i++) {
			if ((ci1[i].getDisplayName()).equals(choice)) {
				groupType = ci1[i].groupType;
				break;
			}
		}
		return groupType;
	}

	/**
	 * Global privacy form. Source 5 enables the drop-down at items[8] for key 0, and otherwise
	 * disables it and resets it to index 0. While the box at items[0] is unchecked, source 3
	 * replaces items[8] with a drop-down offering only the first key + 1 labels of items[5].
	 * Source 1 with command 1 builds and sends the global permission, and every source-1 command
	 * then returns to state 11.
	 */
	private void onSettingsSave(int onPointerIndex, int key)
	{
		DropDownBox droplist2 = null;

		if (onPointerIndex == 5) {
			if (key == 0) {
				droplist2 = (DropDownBox) parent2.items[8];
				droplist2.enabled = true;
			} else {
				droplist2 = (DropDownBox) parent2.items[8];
				droplist2.enabled = false;
				droplist2.setSelectedIndex(0);
			}
			notifyParent();
			return;
		}
		if (onPointerIndex == 3) {
			CheckBox cb = ((CheckBox) parent2.items[0]);
			if (!cb.checked) {
				DropDownBox droplist3 = (DropDownBox) parent2.items[5];
				droplist2 = (DropDownBox) parent2.items[8];
				// Example: key 1 copies labels 0 and 1. When isMatchingPair accepts the chosen
				// label of items[5] together with the current label of items[8], the new box
				// selects its last entry; otherwise it keeps the old index.
				boolean bool = isMatchingPair(droplist3.items[key], droplist2.items[droplist2.selectedIndex]);
				String strs[] = droplist3.items;
				int k = key;
				String droplist4[] = new String[key + 1];
				System.arraycopy(strs, 0, droplist4, 0, k + 1);
				DropDownBox dl;
				if (bool) {
					dl = new DropDownBox(droplist4, droplist4.length - 1);
				} else {
					dl = new DropDownBox(droplist4, droplist2.selectedIndex);
				}
				dl.width = parent2.width;
				parent2.removeItem(droplist2, false);
				parent2.addItem(dl, true);
				parent2.layoutVertical();
			}
			return;
		}
		if (onPointerIndex == 1) {
			if (key == 1) {
				byte visible1;
				CheckBox cb = (CheckBox) parent2.items[0];
				DropDownBox droplist4 = (DropDownBox) parent2.items[2];
				DropDownBox droplist5 = (DropDownBox) parent2.items[5];
				DropDownBox droplist6 = (DropDownBox) parent2.items[8];

				if (cb.checked) {
					visible1 = 0;
				} else {
					visible1 = 1;
				}
				// Maps the items[2] index to the buddy value: 0 gives 1, 1 gives 2 and 2 gives 0.
				// The raw index is kept in newPrivacy[1].
				int visible2 = 0;
				switch (droplist4.selectedIndex) {
				case 0:
					visible2 = 1;
					newPrivacy[1] = 0;
					break;

				case 1:
					visible2 = 2;
					newPrivacy[1] = 1;
					break;

				case 2:
					visible2 = 0;
					newPrivacy[1] = 2;
					break;

				default:
					break;
				}
				// The two drop-down indexes form a two-digit code, which is mapped: 0 to 0, 10 to
				// 5, 11 to 4, 20 to 3, 21 to 2, and 22 to 1. Example: indexes 2 and 1 make 21,
				// which sends ivr=2. Codes not listed are sent unchanged.
				byte visible3 = (byte) (droplist5.selectedIndex * 10 + droplist6.selectedIndex);
				switch (visible3) {
				case 0:
					visible3 = 0;
					break;

				case 10:
					visible3 = 5;
					break;

				case 11:
					visible3 = 4;
					break;

				case 20:
					visible3 = 3;
					break;

				case 21:
					visible3 = 2;
					break;

				case 22:
					visible3 = 1;
					break;

				default:
					break;
				}

				newPrivacy[2] = (byte) droplist5.selectedIndex;
				newPrivacy[3] = (byte) droplist6.selectedIndex;
				if (droplist6.enabled) {
					newPrivacy[0] = 0;
				} else {
					newPrivacy[0] = 1;
				}
				for (int j = 0; j < 4; j++) {
					if (savedPrivacy[j] != newPrivacy[j]) {
						this.settingsChanged = true;
					}
				}

				if (this.settingsChanged) {
					ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CONFIG"), (byte) 1, 2000);
				}
				// The request is sent even when nothing changed. Example: box checked, items[2] at
				// index 1 and code 21 give contact=0;buddy=2;ivr=2;.
				ChatSession.getInstance().sendSetGlobalPermission(StringUtil.concat(new String[] { "contact=",
						new Byte(visible1).toString(), ";buddy=", new Byte((byte) visible2).toString(), ";ivr=",
						new Byte(visible3).toString(), ";" }));
			}
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
			this.settingsChanged = false;
		}
	}

	/**
	 * True for the items[5] label UI_ASK_ME paired with UI_CALL_ME, or for TEXT_REFUSE paired with
	 * UI_CALL_ME or UI_ASK_ME. Labels are compared as the resolved bundle strings.
	 */
	private boolean isMatchingPair(String str1, String str2)
	{
		boolean value = false;
		if (str1.equals(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ASK_ME"))
				&& str2.equals(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CALL_ME"))) {
			value = true;
		} else if (str1.equals(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_REFUSE"))
				&& ((str2.equals(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CALL_ME"))
						|| (str2.equals(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ASK_ME")))))) {
			value = true;
		}
		return value;
	}

	/**
	 * Sources 5 and 3 only record choices in ChatSession. Nothing is sent until source 1 confirms,
	 * which then sends all four values to the uri stored in ChatSession.pendingText.
	 */
	private void onPrivacySettings(int onPointerIndex, int key)
	{
		if (onPointerIndex == 5) {
			if (key == 0) {
				// Panel rows 0, 1 and 2 set identity, birthday and presence. Key 0 stores 0 and
				// any other key stores 1.
				switch (parent2.getSelectedIndex()) {
				case 0:
					ChatSession.STATE_IDLE = 0;
					break;
				case 1:
					ChatSession.STATE_ACTIVE = 0;
					break;
				case 2:
					ChatSession.STATE_READY = 0;
					break;
				default:
					break;
				}
				return;
			}
			switch (parent2.getSelectedIndex()) {
			case 0:
				ChatSession.STATE_IDLE = 1;
				break;
			case 1:
				ChatSession.STATE_ACTIVE = 1;
				break;
			case 2:
				ChatSession.STATE_READY = 1;
				break;
			default:
				break;
			}
			return;
		}
		// The ivr choice maps key 0 to 0, 1 to 4 and 2 to 1. Other keys leave STATE_NONE
		// unchanged.
		if (onPointerIndex == 3) {
			if (key == 0) {
				ChatSession.STATE_NONE = 0;
				return;
			}
			if (key == 1) {
				ChatSession.STATE_NONE = 4;
				return;
			}
			if (key == 2) {
				ChatSession.STATE_NONE = 1;
				return;
			}
		} else if (onPointerIndex == 1) {
			if (key == 1) {
				// Example: identity 0, birthday 1, presence 1 and ivr 4 give
				// identity=0;birthday=1;presence=1;ivr=4. Config.logEnabled is set back to true
				// only here, after a confirmed send.
				String s4 = StringUtil.concat(new String[] { "identity=", new Byte(ChatSession.STATE_IDLE).toString(),
						";birthday=", new Byte(ChatSession.STATE_ACTIVE).toString(), ";presence=",
						new Byte(ChatSession.STATE_READY).toString(), ";ivr=", new Byte(ChatSession.STATE_NONE).toString() });
				ChatSession.getInstance().sendSetContactPermission(ChatSession.pendingText, s4);
				Config.logEnabled = true;
			}
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * The radios are at items[1] and items[2]. The first sends ChatSession.maxDuration and the
	 * second sends zeroTime, and with neither checked zeroTime is sent. A choice that differs from
	 * presenceMode adds the UI_CFG_OFFLINE notice. Any command ends in state 11.
	 */
	private void onNetworkSettings(int key)
	{
		int offline = 0;
		if (key == 1) {
			String presence = ChatSession.zeroTime;
			RadioItem[] radios = new RadioItem[2];
			for (int i = 0; i < radios.length; i++) {
				radios[i] = (RadioItem) parent2.items[i + 1];
				if (!radios[i].checked) {
					continue;
				}
				switch (i) {
				case 0:
					if (presenceMode != 0) {
						offline = 1;
					}
					presence = ChatSession.maxDuration;
					break;
				case 1:
					if (presenceMode != 1) {
						offline = 1;
					}
					presence = ChatSession.zeroTime;
					break;
				default:
					break;
				}
				break;
			}
			ChatSession.getInstance().sendSetPresence(-1, presence);
			if (offline != 0) {
				ScreenController.showTimedAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CFG_OFFLINE"), (byte) 1, 2000);
			}
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 copies the boxes at items[1] and items[2] into Conversation.vibrateEnabled and
	 * soundEnabled. saveSoundSettings runs for every command, so a cancel saves the values as they
	 * were.
	 */
	private void onVisibility(int key)
	{
		if (key == 1) {
			CheckBox[] boxes = new CheckBox[2];
			boxes[0] = (CheckBox) parent2.items[1];
			if (boxes[0].checked) {
				Conversation.vibrateEnabled = true;
			} else {
				Conversation.vibrateEnabled = false;
			}
			boxes[1] = (CheckBox) parent2.items[2];
			if (boxes[1].checked) {
				Conversation.soundEnabled = true;
			} else {
				Conversation.soundEnabled = false;
			}
		}
		ChatSession.saveSoundSettings();
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * A checked first radio means view mode 0; otherwise the mode is 1. setViewMode is called only
	 * when this differs from the current mode.
	 */
	private void onToggleMode(int key)
	{
		if (key == 1) {
			BuddyList contactstore = BuddyList.getInstance();
			RadioItem radioItem = (RadioItem) parent2.items[0];
			byte b;
			if (radioItem.checked) {
				b = 0;
			} else {
				b = 1;
			}
			if ((b & 0xff) != contactstore.viewMode) {
				contactstore.setViewMode(b);
			}
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Confirms the number for curContactor. A contact with a personalNote may take a replacement
	 * number from ScreenController.numberInput, which is written into its uri, and then opens a
	 * chat in mode 13. Other contacts open mode 12. Cancel goes back to state 11 or 7.
	 */
	private void onEditNumber(int key)
	{
		if (key == 1) {
			ContactInfo info;
			if ((info = (ContactInfo) sessionParams.get("curContactor")).personalNote != null) {
				if (ScreenController.getInstance().numberInput != null) {
					String number;
					if ((number = ScreenController.getInstance().numberInput.getText()).trim().length() == 0) {
						ScreenController.showAlert("\u53f7\u7801\u4e3a\u7a7a,\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c!", (byte) 1);
						return;
					}
					info.uri = number;
				}
				openChat(info, (byte) 13);
			} else {
				openChat(info, (byte) 12);
			}
			return;
		}
		if (MainMenuPage.getInstance().key == 5) {
			ScreenController.state = 11;
		} else {
			ScreenController.state = 7;
		}
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 sends the add request only when opttype is addChat2buddy. It uses curContactorUri,
	 * the group chosen in items[1], the optional name from items[3] and the own name cut to 10.
	 * Both session entries are removed for every command.
	 */
	private void onAddChatBuddy(int key)
	{
		if (key == 1) {
			byte group = onDynamic((DropDownBox) parent2.items[1]);
			String localName = ((T9TextField) parent2.items[3]).getText();
			String type;
			if ((type = (String) sessionParams.get("opttype")).equals("addChat2buddy")) {
				String uri = (String) sessionParams.get("curContactorUri");
				ChatSession.getInstance();
				String nickname = StringUtil.truncate(ChatSession.selfProfile.name, 10);
				if (localName != null && !localName.equals("")) {
					ChatSession.getInstance().sendAddBuddy(uri, group, localName, nickname, false);
				} else {
					ChatSession.getInstance().sendAddBuddy(uri, group, null, nickname, false);
				}
			}
		}
		sessionParams.remove("opttype");
		sessionParams.remove("curContactorUri");
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * contactUris must line up with parent2.items by index. Each checked box removes the buddy at
	 * the same position.
	 */
	private void onInviteSelected(int key)
	{
		if (key == 1) {
			Component[] items = parent2.items;
			boolean bool = false;
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && ((CheckBox) items[i]).checked) {
					ChatSession.getInstance().sendRemoveFromBlacklist(contactUris[i]);
					bool = true;
				}
			}
			// With no box checked, a 2000 ms notice appears and the screen stays; otherwise state
			// 11 follows. Commands other than 0 and 1 are ignored.
			if (!bool) {
				ScreenController.showTimedAlert("\u60a8\u6ca1\u6709\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u8054\u7cfb\u4eba\uff01",
						(byte) 1, 2000);
			} else {
				ScreenController.state = 11;
				ScreenController.getInstance().showState();
			}
			return;
		}
		if (key == 0) {
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Compares the text of items[1] with the buddy's current localName, where an empty text
	 * matches a null name. Only a change stores the new name, sends it and refreshes the buddy
	 * lists. curContactor is removed in every case.
	 */
	private void onEditContactor(int key)
	{
		if (key == 1) {
			T9TextField textfield;
			String nickname = (textfield = (T9TextField) this.parent2.items[1]).getText();
			ContactInfo contactor0 = (ContactInfo) sessionParams.get("curContactor");
			ContactInfo contactor1 = (ContactInfo) BuddyList.getInstance().buddyMap.get(contactor0.uri);
			if (nickname.equals(contactor1.localName) || (nickname.equals("") && contactor1.localName == null))
				nicknameChanged = false;
			else
				nicknameChanged = true;
			if (nicknameChanged) {
				contactor1.localName = nickname;
				// relationType 0 updates the name through sendSetBuddyInfo, and any other relation
				// through sendSetMobileBuddyInfo.
				if (contactor0.relationType == 0) {
					ChatSession.getInstance().sendSetBuddyInfo(contactor0.uri, nickname);
				} else {
					ChatSession.getInstance().sendSetMobileBuddyInfo(contactor0.uri, nickname);
				}
				MessageHandler.refreshBuddyLists(contactor0);
				nicknameChanged = !nicknameChanged;
			}
		}
		sessionParams.remove("curContactor");
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Decides by verifyMode. 1 sends the join request directly, and 2 shows a 3000 ms notice
	 * naming the group and its number. 3, or any other mode once memberStatus is 4 or more, opens
	 * the join form in state 60 with the group stored as PGGroupAdd for onConfirmJoin. Other cases
	 * do nothing.
	 */
	public static final void handleJoinRequest(GroupInfo info)
	{
		if (info.verifyMode == 1) {
			ChatSession.getInstance().sendGroupRequest(info.groupNumber);
			return;
		}
		if (info.verifyMode == 2) {
			ScreenController.showTimedAlertNoTitle(new StringBuffer().append(info.groupName).append('(')
					.append(StringUtil.uriToNumber(info.groupNumber)).append(')')
					.append("\u8bbe\u7f6e\u4e3a\u62d2\u7edd\u6240\u6709\u7533\u8bf7\uff0c\u60a8\u4e0d\u80fd\u52a0\u5165\uff01")
					.toString(), (byte) 1, 3000);
			return;
		}
		if (info.verifyMode == 3 || info.memberStatus >= 4) {
			StringUtil.putParam("PGGroupAdd", info);
			showGroupSummary(info);
			ScreenController.state = 60;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Result-list commands on the selected row of the GroupInfo[] stored as searchResult. 0
	 * applies to join, 1 shows details, 2 fetches the next page, 3 returns to the search form, and
	 * 4 clears both entries and leaves.
	 */
	private void onSearchGroup(int key)
	{
		groupResultIndex = parent2.getSelectedIndex();
		if (key == 0) {
			GroupInfo group = ((GroupInfo[]) sessionParams.get("searchResult"))[groupResultIndex];
			int index;
			// For a group already in the own list, memberStatus 4 or more opens the reapplyGroup
			// dialog, whose answer onOptionAction handles as command 15. A lower status shows an
			// alert instead.
			if ((index = GroupListLoader.getInstance().indexOfGroup(group.groupNumber)) != -1) {
				if (GroupListLoader.getInstance().getGroupAt(index).memberStatus >= 4) {
					StringUtil.putParam("reapplyGroup", group);
					PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
							"\u5df2\u7533\u8bf7\u52a0\u5165\u8be5\u7fa4\uff0c\u662f\u5426\u9700\u8981\u91cd\u65b0\u7533\u8bf7\uff1f",
							this, 15);
					alertForm.requestRepaint();
				} else {
					ScreenController.showAlert("\u60a8\u5df2\u7ecf\u662f\u8be5\u7fa4\u6210\u5458\uff01", (byte) 1);
				}
			} else {
				handleJoinRequest(group);
			}
			return;
		}
		if (key == 1) {
			storeGroupInfo(((GroupInfo[]) sessionParams.get("searchResult"))[groupResultIndex], false);
			ScreenController.state = 57;
			ScreenController.getInstance().showState();
			return;
		}
		if (key == 2) {
			sessionParams.remove("searchResult");
			String[] params = (String[]) sessionParams.get("searchParam");
			// Paging increments selectedIndex and reuses the stored parameters. A new search resets it
			// to 0.
			ChatSession.getInstance().selectedIndex++;
			ChatSession.getInstance().sendSmsInvite(params[0], params[1], params[2], ChatSession.getInstance().selectedIndex);
			groupResultIndex = 0;
			ScreenController.showTimedAlertNoTitle(
					"\u641c\u7d22\u7fa4\u7ec4\u9700\u8981\u4e00\u4e9b\u65f6\u95f4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff0c\u7a0d\u540e\u5c06\u8fd4\u56de\u67e5\u8be2\u7ed3\u679c\u3002",
					(byte) 1, 3000);
			return;
		}
		if (key == 3) {
			sessionParams.remove("searchResult");
			ScreenController.state = 58;
			ScreenController.getInstance().showState();
			return;
		}
		if (key == 4) {
			sessionParams.remove("searchResult");
			sessionParams.remove("searchParam");
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Command 0 sends the join request with the text of items[3] and drops PGGroupAdd. Any command
	 * then returns to the result list (state 59) while searchResult is still stored, otherwise to
	 * state 11.
	 */
	private void onConfirmJoin(int key)
	{
		if (key == 0) {
			String text = ((T9TextField) parent2.items[3]).getText();
			GroupInfo group = (GroupInfo) sessionParams.get("PGGroupAdd");
			ChatSession.getInstance().sendChatInvite(group.groupNumber, text);
			sessionParams.remove("PGGroupAdd");
		}
		if (sessionParams.get("searchResult") == null) {
			ScreenController.state = 11;
		} else {
			ScreenController.state = 59;
		}
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 repeats the query stored in matchParam. Gender 2 sends no gender, 1 sends "1" and
	 * any other value sends "2", and params[4] equal to 1 sets the flag. Command 2 opens the
	 * selected result in state 15; its row index also indexes the matchResult Vector. Command 3
	 * returns to the criteria form, and anything else clears both entries.
	 */
	private void onMatchSearch(int key)
	{
		if (key == 1) {
			sessionParams.remove("matchResult");
			String[] params = (String[]) sessionParams.get("matchParam");
			String keyword = params[0];
			String minAge = params[1];
			String maxAge = params[2];
			int gender = Integer.parseInt(params[3]);
			boolean flag = Integer.parseInt(params[4]) == 1;
			if (gender == 2) {
				ChatSession.getInstance().sendMatchFriends((byte) 5, keyword, minAge, maxAge, null, flag);
			} else {
				ChatSession.getInstance().sendMatchFriends((byte) 5, keyword, minAge, maxAge, gender == 1 ? "1" : "2", flag);
			}
			matchIndex = 0;
			ScreenController.showTimedAlertNoTitle(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_MATCH_HINT"),
					(byte) 1, 5000);
			return;
		}
		if (key == 2) {
			for (int i = 0; i < parent2.items.length; i++) {
				if (parent2.items[i] != null && parent2.items[i].selected) {
					Vector results = (Vector) sessionParams.get("matchResult");
					StringUtil.putParam("matchContactor", (ContactInfo) results.elementAt(i));
					matchIndex = i;
					ScreenController.state = 15;
					ScreenController.getInstance().showState();
				}
			}
			return;
		}
		if (key == 3) {
			sessionParams.remove("matchResult");
			ScreenController.state = 24;
			ScreenController.getInstance().showState();
			return;
		}
		sessionParams.remove("matchResult");
		sessionParams.remove("matchParam");
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Search form layout: a mode drop-down at items[1], category and sub-category drop-downs at
	 * items[3] and items[5], a label at items[6] and the text field at items[7]. Source 3 reacts
	 * to drop-down changes. Any other source with command 1 sends the search, and every command
	 * outside source 3 returns to state 11.
	 */
	private void onGroupSearchOption(int onpointerindex, int key)
	{
		DropDownBox categoryBox = (DropDownBox) parent2.items[3];
		DropDownBox subCategoryBox = (DropDownBox) parent2.items[5];
		int category = categoryBox.selectedIndex;
		int subCategory = subCategoryBox.selectedIndex;
		int selected = parent2.getSelectedIndex();
		if (onpointerindex == 3) {
			// Mode 0 searches by keyword: the category boxes are enabled unless group data is
			// being refreshed, and the field uses Config.typeSwitch. Mode 1 searches by number:
			// both boxes are disabled and reset, and the sub-category list keeps only the
			// placeholder.
			if (selected == 1) {
				if (key == 0) {
					if (!GroupListLoader.getInstance().needsRefresh) {
						((DropDownBox) parent2.items[3]).enabled = true;
						((DropDownBox) parent2.items[5]).enabled = true;
					}
					((TextIconItem) parent2.items[6]).setText("\u8bf7\u8f93\u5165\u5173\u952e\u5b57\uff1a");
					((T9TextField) parent2.items[7]).setText("");
					((T9TextField) parent2.items[7]).inputMode = Config.typeSwitch;
					notifyParent();
					return;
				}
				if (key == 1) {
					((DropDownBox) parent2.items[3]).enabled = false;
					((DropDownBox) parent2.items[5]).enabled = false;
					((TextIconItem) parent2.items[6]).setText("\u8bf7\u8f93\u5165\u7fa4\u53f7\u7801\uff1a");
					((T9TextField) parent2.items[7]).setText("");
					((T9TextField) parent2.items[7]).inputMode = Config.typeText;
					categoryBox.updateIndex(0);
					subCategoryBox.items = new String[] { "\u8bf7\u9009\u62e9" };
					subCategoryBox.updateIndex(0);
					notifyParent();
					return;
				}
			} else if (selected == 3 && categoryIndex != key) {
				categoryIndex = key;
				String[] names;
				if (categoryIndex > 0) {
					// The sub-category names are copied before entry 0 is overwritten with the
					// placeholder, so GroupListLoader's own array keeps its first name. Category 0 gets
					// only the placeholder.
					names = new String[GroupListLoader.getInstance().categoryNames[categoryIndex - 1].length];
					System.arraycopy(GroupListLoader.getInstance().categoryNames[categoryIndex - 1], 0, names, 0,
							GroupListLoader.getInstance().categoryNames[categoryIndex - 1].length);
				} else {
					names = new String[1];
				}
				names[0] = "\u8bf7\u9009\u62e9";
				subCategoryBox.items = names;
				subCategoryBox.updateIndex(0);
				return;
			}
		} else {
			if (key == 1) {
				int mode = ((DropDownBox) parent2.items[1]).selectedIndex;
				String keyword = null;
				String categoryId = null;
				String number = null;
				if (mode == 0) {
					// The category index is lowered by one before the lookup, matching
					// categoryNames[categoryIndex - 1] used for the sub-category list. Index 0
					// therefore passes -1.
					categoryId = GroupListLoader.getInstance().getCategoryIdAsString(category - 1, subCategory);
					keyword = ((T9TextField) parent2.items[7]).getText();
				} else {
					String input;
					// A group number must be 5 to 10 characters long and parse as an int. A
					// 10-digit value above 2147483647 fails the parse and is rejected as well.
					if ((input = ((T9TextField) parent2.items[7]).getText()).length() < 5 || input.length() > 10) {
						ScreenController.showAlert("\u7fa4\u53f7\u7801\u5fc5\u987b\u4e3a5-10\u4f4d\u6570\u5b57", (byte) 1);
						((T9TextField) parent2.items[7]).setText("");
						return;
					}
					try {
						Integer.parseInt(input);
						number = input;
					} catch (NumberFormatException e) {
						ScreenController.showAlert("\u7fa4\u53f7\u7801\u8f93\u5165\u9519\u8bef", (byte) 1);
						((T9TextField) parent2.items[7]).setText("");
						return;
					}
				}
				String[] params = new String[3];
				params[0] = keyword;
				params[1] = categoryId;
				params[2] = number;
				// The three parameters are kept as searchParam so that onSearchGroup can request
				// further pages. The page index restarts at 0 here.
				StringUtil.putParam("searchParam", params);
				ChatSession.getInstance().selectedIndex = 0;
				ChatSession.getInstance().sendSmsInvite(keyword, categoryId, number, ChatSession.getInstance().selectedIndex);
				groupResultIndex = 0;
				ScreenController.showTimedAlertNoTitle(
						"\u641c\u7d22\u7fa4\u7ec4\u9700\u8981\u4e00\u4e9b\u65f6\u95f4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff0c\u7a0d\u540e\u5c06\u8fd4\u56de\u67e5\u8be2\u7ed3\u679c\u3002",
						(byte) 1, 3000);
			}
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Items: keyword at 1, gender drop-down at 3, minimum and maximum age at 5 and 7, and a check
	 * box at 8. Blank texts become null and are not sent. Each age given must be above 0, and the
	 * minimum must not exceed the maximum, so 30 and 20 are refused. The query is stored as
	 * matchParam, with gender as its index and the flag as 1 or 0, so that onMatchSearch can
	 * repeat it.
	 */
	private void onMatchCriteria(int key)
	{
		if (key == 1) {
			String keyword = ((T9TextField) parent2.items[1]).getText();
			DropDownBox genderBox = (DropDownBox) parent2.items[3];
			String minAge = ((T9TextField) parent2.items[5]).getText();
			String maxAge = ((T9TextField) parent2.items[7]).getText();
			boolean flag = ((CheckBox) parent2.items[8]).checked;
			int gender = genderBox.selectedIndex;
			if (keyword.trim().length() == 0) {
				keyword = null;
			}
			if (minAge.trim().length() == 0) {
				minAge = null;
			}
			if (maxAge.trim().length() == 0) {
				maxAge = null;
			}
			int min = 0;
			int max = 0;
			if (minAge != null && (min = Integer.parseInt(minAge)) <= 0) {
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_MINAGE_EQUALS_ZERO"), (byte) 1);
				return;
			}
			if (maxAge != null && (max = Integer.parseInt(maxAge)) <= 0) {
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_MAXAGE_EQUALS_ZERO"), (byte) 1);
				return;
			}
			if (minAge != null && maxAge != null && min > max) {
				ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_MINAGE_LARGETHAN_MAXAGE"),
						(byte) 1);
				return;
			}
			String[] params = new String[5];
			params[0] = keyword;
			params[1] = minAge;
			params[2] = maxAge;
			params[3] = String.valueOf(gender);
			params[4] = flag ? "1" : "0";
			StringUtil.putParam("matchParam", params);
			if (gender == 2) {
				ChatSession.getInstance().sendMatchFriends((byte) 5, keyword, minAge, maxAge, null, flag);
			} else {
				ChatSession.getInstance().sendMatchFriends((byte) 5, keyword, minAge, maxAge, gender == 1 ? "1" : "2", flag);
			}
			matchIndex = 0;
			ScreenController.showTimedAlertNoTitle(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_MATCH_HINT"),
					(byte) 1, 5000);
		} else {
			sessionParams.remove("matchParam");
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	private void onPermissionCheck(int key)
	{
		// Both service flags are read before branching; only the first decides which dialog opens,
		// and the second call's result is not used.
		boolean active = ScreenController.isConfigFlagOne();
		ScreenController.isConfigFlagTwo();
		if (key == 1) {
			// Radio 2 asks with command 2, which onFriendMatch turns into sendUnsubscribeIIC. When
			// the first flag is set, radio 3 asks with command 1 if ChatSession.isOffline is set
			// and 0 otherwise. Without the flag, radio 3 acts like radio 4, which asks with 4
			// (unsubscribe service 7) when logged in or 3 (state 79) when not. onAction screen 24
			// forwards only choice 1.
			if (((RadioItem) parent2.items[2]).checked) {
				PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
						PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDTDIIC"), this, 2);
				alertForm.requestRepaint();
				return;
			}
			if (((RadioItem) parent2.items[3]).checked) {
				if (active) {
					PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
							ChatSession.isOffline ? PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDTDSP")
									: PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BAOQIANNINXUYAO"),
							this, ChatSession.isOffline ? 1 : 0);
					alertForm.requestRepaint();
					return;
				}
				PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
						ChatSession.isLoggedIn ? PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDGBTXLFW")
								: PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDKTTXLFW"),
						this, ChatSession.isLoggedIn ? 4 : 3);
				alertForm.requestRepaint();
				return;
			}
			if (((RadioItem) parent2.items[4]).checked) {
				PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
						ChatSession.isLoggedIn ? PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDGBTXLFW")
								: PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDKTTXLFW"),
						this, ChatSession.isLoggedIn ? 4 : 3);
				alertForm.requestRepaint();
				return;
			}
		} else {
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Only command 0 acts: it returns to the result list (state 59) while searchResult is stored,
	 * otherwise to state 11. Other commands leave the screen as it is.
	 */
	private void onSearchResult(int key)
	{
		if (key == 0) {
			Object obj;
			if ((obj = sessionParams.get("searchResult")) != null) {
				ScreenController.state = 59;
				ScreenController.getInstance().showState();
				return;
			}
			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Command 1 subscribes the FriendMatching service. When the flow began with opttype goMatch it
	 * continues to the criteria form in state 24; otherwise, and for other commands, state 11
	 * follows. Screen 46 passes the dialog choice here from onAction.
	 */
	private void onMatchStart(int i)
	{
		if (i == 1) {
			ChatSession.getInstance().sendSubscribeService("FriendMatching");
			if ("goMatch".equals((String) sessionParams.get("opttype"))) {
				ScreenController.state = 24;
				ScreenController.getInstance().showState();
			} else {
				ScreenController.state = 11;
				ScreenController.getInstance().showState();
			}
			return;
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 goes back to state 7 from main-menu screen key 4, or to state 11 otherwise. Any
	 * other command opens state 40.
	 */
	private void onCallMenu(int key)
	{
		if (key == 1) {
			if (MainMenuPage.getInstance().key == 4) {
				ScreenController.state = 7;
			} else {
				ScreenController.state = 11;
			}
			ScreenController.getInstance().showState();
			return;
		}
		ScreenController.state = 40;
		ScreenController.getInstance().showState();
	}

	/**
	 * Command 1 acts on the first selected of the parent2.count rows. Row 0 opens state 41, and
	 * any row after 2 opens state 43. Rows 1 and 2 open a type 3 progress dialog and call
	 * applyLoginState with a NaviConnectionHandler of mode 1 or 2. Both rows are refused while
	 * reconnecting or while ScreenController.loginPending is set.
	 */
	private void onFeeMenu(int key)
	{
		if (key == 1) {
			int sl = 0;
			for (int i = 0; i < parent2.count; i++) {
				if (parent2.items[i].selected) {
					sl = i;
					break;
				}
			}

			if (ChatSession.reconnecting && (sl == 1 || sl == 2)) {
				if (!(MainCanvas.display.getCurrent() instanceof Alert))
					ScreenController.showAlert("\u6b63\u5728\u65ad\u7ebf\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", (byte) 1);
				return;
			}
			if (sl == 0) {
				ScreenController.state = 41;
				ScreenController.getInstance().showState();
			} else if (sl == 1) {
				if (ScreenController.loginPending) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_IMPS_ALERT"),
							(byte) 2);
				} else {
					// Cleared before the request starts. onAction sets it again when the
					// progress dialog (key 40) is dismissed.
					MainScreen.busyFlag = false;
					PagedChoiceForm alertForm = new PagedChoiceForm((byte) 3,
							"\u6b63\u5728\u83b7\u53d6\u98de\u4fe1\u670d\u52a1\u7684\u8d44\u8d39\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...",
							this, key);
					alertForm.requestRepaint();
					ChatSession.getInstance().applyLoginState(new NaviConnectionHandler(null, null, 1), 2, 1);
				}
			} else if (sl == 2) {
				if (ScreenController.loginPending) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_IMPS_ALERT"),
							(byte) 2);
				} else {
					MainScreen.busyFlag = false;
					PagedChoiceForm alertForm = new PagedChoiceForm((byte) 3,
							"\u6b63\u5728\u83b7\u53d6\u901f\u914d\u670d\u52a1\u7684\u8d44\u8d39\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...",
							this, key);
					alertForm.requestRepaint();
					ChatSession.getInstance().applyLoginState(new NaviConnectionHandler(null, null, 2), 2, 2);
				}
			} else {
				ScreenController.state = 43;
				ScreenController.getInstance().showState();
			}
			return;
		}
		if (MainMenuPage.getInstance().key == 4) {
			ScreenController.state = 7;
		} else {
			ScreenController.state = 11;
		}
		ScreenController.getInstance().showState();
	}

	/**
	 * Reached from onAction screen 24 with the confirmed command, or from onGroupAction2 with 3. 0
	 * opens state 76 and 3 opens state 79. 1, 2 and 4 send their unsubscribe request and then
	 * return to state 11.
	 */
	private void onFriendMatch(int key)
	{
		if (key == 0) {
			ScreenController.state = 76;
			ScreenController.getInstance().showState();
			return;
		}
		if (key == 1) {
			ChatSession.getInstance().sendUnsubscribeService("FriendMatching");
		} else if (key == 2) {
			ChatSession.getInstance().sendUnsubscribeIIC();
		} else if (key == 3) {
			ScreenController.state = 79;
			ScreenController.getInstance().showState();
			return;
		} else if (key == 4) {
			ChatSession.getInstance().sendUnsubscribeService("7");
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Own profile form, whose positions depend on whether selfProfile.address is null
	 * (isRegister). If it is, a check box sits at items[12], the date picker at 14 and the text at
	 * 16; otherwise the picker is at 13 and the text at 15. Source 5 enables the picker by the
	 * box. Source 1 command 1 sends only changed fields, and other source-1 commands refuse to
	 * leave while the own nickname is blank or reserved.
	 */
	private void onPersonalInfo(int onPointerIndex, int key)
	{
		if (onPointerIndex == 5) {
			boolean birthdayField = ((CheckBox) parent2.items[12]).checked;
			if (birthdayField) {
				((DatePickerItem) parent2.items[14]).enabled = true;
			} else {
				((DatePickerItem) parent2.items[14]).enabled = false;
			}
			return;
		}
		if (onPointerIndex == 1) {
			if (key == 1) {
				boolean isRegister = false;
				ChatSession.getInstance();
				if (ChatSession.selfProfile.address == null) {
					isRegister = true;
				}

				boolean flag2 = false;

				String name = ((T9TextField) parent2.items[7]).getText();
				String nickname;
				// The nickname must be non-empty, at most 64 characters long, and not rejected by
				// isBlankOrReserved.
				if ((nickname = ((T9TextField) parent2.items[9]).getText()).length() == 0) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QSRNC"), (byte) 1);
					return;
				}
				if (nickname.length() > 64) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QJNCKZZ16GZFYN"), (byte) 1);
					return;
				}
				if (ChatSession.getInstance().isBlankOrReserved(nickname)) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_NICKNAME_INVALID"), (byte) 1);
					return;
				}
				// The value sent is the drop-down index plus one, so the first entry sends 1.
				int j1 = ((DropDownBox) parent2.items[11]).selectedIndex + 1;
				boolean flag4 = false;
				if (isRegister)
					flag4 = ((CheckBox) parent2.items[12]).checked;
				String dat = null;
				int i2 = -1;
				// A picker that is being edited is committed first. Any result of 0 or more stops
				// the save, and 0, 1 and 2 each show their own warning. The date text is read only
				// when not registering or when the check box is set.
				boolean flag7 = parent2.items[isRegister ? 14 : 13].selected
						&& ((DatePickerItem) parent2.items[isRegister ? 14 : 13]).editing;
				System.out.println("SettingBirthday = " + flag7);
				if (flag7) {
					i2 = ((DatePickerItem) parent2.items[isRegister ? 14 : 13]).commitInput();
				}
				if (!isRegister || flag4)
					dat = ((DatePickerItem) parent2.items[isRegister ? 14 : 13]).dateText.trim();
				if (i2 >= 0) {
					switch (i2) {
					case 0:
						ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_WARN_BIRTHDAY_ERROR"),
								(byte) 1);
						return;

					case 1:
						ScreenController.showAlert(
								PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_WARN_BIRTHDAY_MONTHERROR"), (byte) 1);
						return;

					case 2:
						ScreenController.showAlert(
								PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_WARN_BIRTHDAY_DAYERROR"), (byte) 1);
						break;

					default:
						break;
					}
					return;
				}
				Calendar calendar = ((DatePickerItem) parent2.items[isRegister ? 14 : 13]).calendar;
				String string = ((T9TextField) parent2.items[isRegister ? 16 : 15]).getText();
				ChatSession.getInstance();
				UserProfile sp2 = ChatSession.selfProfile;
				// flag2 is raised when any field differs from selfProfile: items[7] against url,
				// the nickname against name, the drop-down value against kind, the date against
				// the first ten characters of address, and the text against title.
				if (!sp2.url.equals(name))
					flag2 = true;
				if (!sp2.name.equals(nickname))
					flag2 = true;
				if (sp2.kind != j1)
					flag2 = true;

				if (sp2.address == null ? dat != null : !sp2.address.substring(0, 10).equals(dat)) {
					flag2 = true;
					// Check whether the date is reasonable
					Calendar cal1 = Calendar.getInstance();
					Calendar cal2 = Calendar.getInstance();
					Calendar cal3 = Calendar.getInstance();
					Date time = cal1.getTime();
					long l = time.getTime();
					// The upper bound is the current moment less 86400000 ms (24 hours), moved
					// back one year; the lower bound is today with the year moved back 100.
					// Calendar field 1 is YEAR and field 5 is DAY_OF_MONTH. A changed date outside
					// these bounds is refused.
					long l1 = l - 0x5265c00;
					cal1.setTime(new Date(l1));
					cal1.set(1, cal3.get(1) - 1);
					cal2.set(1, cal3.get(1) - 100);// 100年前
					cal2.set(5, cal2.get(5));
					if (calendar.before(cal2) || calendar.after(cal1)) {
						ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_WARN_BIRTHDAY_ERROR"),
								(byte) 1);
						return;
					}
				}
				if (!(sp2.title.equals(string)))
					flag2 = true;
				// Nothing is sent when no field changed. State 11 follows either way.
				if (flag2)
					ChatSession.getInstance().sendSetPersonalInfo(nickname, String.valueOf(j1), string, name, dat, null);

			} else {
				ChatSession chatSession = ChatSession.getInstance();
				ChatSession.getInstance();
				if (chatSession.isBlankOrReserved(ChatSession.selfProfile.name)) {
					ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.MUST_SET_NICKNAME"), (byte) 1);
					return;
				}
			}

			ScreenController.state = 11;
			ScreenController.getInstance().showState();
		}
	}

	/**
	 * Changes the selected buddy's lists and sends the complete new id list, joined with
	 * semicolons such as 1;3;5, through sendSetBuddyLists. With four or more items, the action
	 * drop-down at items[1] and the target list at items[3] decide. A shorter form only removes
	 * the buddy from the current header's list.
	 */
	private void onPresenceMenu(int onPointerIndex, int key)
	{
		if (parent2.count >= 4) {
			DropDownBox droplist2 = (DropDownBox) parent2.items[1];
			if (onPointerIndex == 3) {
				// Source 3 enables the target drop-down and focuses it for every action except the
				// one labelled UI_CZZSS.
				if (!PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CZZSS").equals(droplist2.items[key])) {
					((DropDownBox) parent2.items[3]).enabled = true;
					parent2.setSelectedIndex(3, true);
				} else {
					((DropDownBox) parent2.items[3]).enabled = false;
				}
			} else {
				ContactInfo selected;
				if (key == 1 && (selected = BuddyList.getInstance().getSelectedBuddy()) != null) {
					int visibility = 0;
					// Index 0 gives mode 2, which swaps the current list for the target. Index 1
					// of a three-entry drop-down gives mode 1, which adds the target. Anything
					// else gives mode 0, which removes the current list. Example: lists 1 and 3,
					// current 3, target 5: mode 2 sends 1;5, mode 1 sends 1;3;5, and mode 0 sends
					// 1.
					if (droplist2.selectedIndex == 0) {
						visibility = 2;
					} else if (droplist2.selectedIndex == 1 && droplist2.items.length == 3) {
						visibility = 1;
					}
					byte b = 0;
					if (visibility != 0) {
						b = onDynamic((DropDownBox) parent2.items[3]);
					}
					ContactInfo[] ci = BuddyList.getInstance().getBuddiesByMembership(true);
					ContactInfo contactinfo1 = BuddyList.getInstance().getGroupHeaderBuddy();
					byte groupTypes[];
					if (visibility == 1) {
						// When the header's groupType is -2, only the target list is sent.
						if (contactinfo1.groupType == -2) {
							groupTypes = new byte[1];
							groupTypes[0] = b;
						} else {
							groupTypes = new byte[ci.length + 1];
							for (int j1 = 0; j1 < ci.length; j1++) {
								groupTypes[j1] = ci[j1].groupType;
							}
							groupTypes[groupTypes.length - 1] = b;
						}
					} else {
						if (visibility != 2) {
							if (contactinfo1.groupType != -2 && contactinfo1.groupType != -1) {
								// Sized for exactly one entry of ci carrying the header's
								// groupType. If no list would remain, or the header is -1 or -2,
								// the UI_RMV_FROM_LAST_GRP dialog opens with command 0. Its choice
								// 1 reaches onGroupChatRemove, which then deletes the contact.
								byte[] remaining = new byte[ci.length - 1];
								int j = 0;
								if (remaining.length == 0) {
									PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
											PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_RMV_FROM_LAST_GRP"), this, 0);
									alertForm.requestRepaint();
									return;
								}
								for (int k = 0; k < ci.length; k++) {
									if (ci[k].groupType != contactinfo1.groupType) {
										remaining[j++] = ci[k].groupType;
									}
								}
								String groupIds = "";
								for (int i2 = 0; i2 < remaining.length; i2++) {
									groupIds = new StringBuffer().append(groupIds).append(remaining[i2]).toString();
									if (i2 < remaining.length - 1)
										groupIds = new StringBuffer().append(groupIds).append(";").toString();
								}

								// Only this removal path sets PrinofenMIDlet.hasUpdate before
								// sending.
								PrinofenMIDlet.hasUpdate = true;
								ChatSession.getInstance().sendSetBuddyLists(selected.uri, groupIds);
								ScreenController.state = 11;
								ScreenController.getInstance().showState();
								return;
							}
							PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
									PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_RMV_FROM_LAST_GRP"), this, 0);
							alertForm.requestRepaint();
							return;
						}
						if (ci.length > 0) {
							groupTypes = new byte[ci.length];
							for (int k1 = 0; k1 < ci.length; k1++) {
								if (ci[k1].groupType == contactinfo1.groupType) {
									groupTypes[k1] = b;
								} else {
									groupTypes[k1] = ci[k1].groupType;
								}
							}
						} else {
							groupTypes = new byte[1];
							groupTypes[0] = b;
						}
					}
					String groupIds = "";
					for (int l1 = 0; l1 < groupTypes.length; l1++) {
						groupIds = new StringBuffer().append(groupIds).append(groupTypes[l1]).toString();
						if (l1 < groupTypes.length - 1)
							groupIds = new StringBuffer().append(groupIds).append(";").toString();
					}
					ChatSession.getInstance().sendSetBuddyLists(selected.uri, groupIds);
				}
				ScreenController.state = 11;
				ScreenController.getInstance().showState();
			}
			return;
		}
		ContactInfo contactinfo2 = BuddyList.getInstance().getGroupHeaderBuddy();
		ContactInfo[] ci = BuddyList.getInstance().getBuddiesByMembership(true);
		ContactInfo contactinfo3;
		if (key == 1 && (contactinfo3 = BuddyList.getInstance().getSelectedBuddy()) != null) {
			// Same removal as mode 0 above, but without the check for a -1 or -2 header.
			byte groupTypes[] = new byte[ci.length - 1];
			int k = 0;
			if (groupTypes.length == 0) {
				PagedChoiceForm alertForm = new PagedChoiceForm((byte) 1,
						PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_RMV_FROM_LAST_GRP"), this, 0);
				alertForm.requestRepaint();
				return;
			}
			for (int l = 0; l < ci.length; l++) {
				if (ci[l].groupType != contactinfo2.groupType) {
					groupTypes[k++] = ci[l].groupType;
				}
			}
			String groupIds = "";
			for (int i1 = 0; i1 < groupTypes.length; i1++) {
				groupIds = new StringBuffer().append(groupIds).append(groupTypes[i1]).toString();
				if (i1 < groupTypes.length - 1) {
					groupIds = new StringBuffer().append(groupIds).append(";").toString();
				}
			}
			ChatSession.getInstance().sendSetBuddyLists(contactinfo3.uri, groupIds);
		}
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Answer on screen 20, called with the command first and the choice second. With choice 1,
	 * command 0 deletes the selected contact, and any other command sends the byte[] stored as grp
	 * as the new list ids. onGroupOptionMenu and onRenameGroup read grp as a ContactInfo, so what
	 * this branch finds depends on which flow stored it.
	 */
	private void onGroupChatRemove(int i, int j)
	{
		byte groupTypes[] = null;
		if (j == 1) {
			ContactInfo contactinfo = BuddyList.getInstance().getSelectedBuddy();
			if (i == 0) {
				ChatSession.getInstance().sendDeleteContact(contactinfo.uri);
			} else {
				groupTypes = (byte[]) sessionParams.get("grp");
				String groupIds = "";
				for (int i2 = 0; i2 < groupTypes.length; i2++) {
					groupIds = new StringBuffer().append(groupIds).append(groupTypes[i2]).toString();
					if (i2 < groupTypes.length - 1)
						groupIds = new StringBuffer().append(groupIds).append(";").toString();
				}
				sessionParams.remove("grp");
				ChatSession.getInstance().sendSetBuddyLists(contactinfo.uri, groupIds);
			}
		}

		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Answer to a buddy request stored as addbuddyApply, which holds the uri at [1], the name at
	 * [2] and a Boolean at [3]. Source 3 with choice 0 enables the group box (if it has entries)
	 * and the name field, and any other choice disables both. Command 1 uses the drop-down index:
	 * 0 sends 1 with the group from items[3] when enabled (else -1), 1 sends 0, and later indexes
	 * send 0 and also blacklist the sender.
	 */
	private void onAddBuddyApply(int i, int j)
	{
		DropDownBox dropDown = (DropDownBox) parent2.items[1];
		if (i == 3) {
			if (0 == j) {
				DropDownBox groupBox;
				if ((groupBox = (DropDownBox) parent2.items[3]).items.length > 0) {
					groupBox.enabled = true;
				}
				((T9TextField) parent2.items[5]).cursorVisible = true;
			} else {
				((DropDownBox) parent2.items[3]).enabled = false;
				((T9TextField) parent2.items[5]).cursorVisible = false;
			}
			notifyParent();
			return;
		}
		// The stored array holds the uri at [1] and the name at [2], with a Boolean at [3] that is
		// passed straight to sendHandleContactRequest.
		Object[] apply = (Object[]) sessionParams.get("addbuddyApply");
		byte b3 = -1;
		boolean bool1 = false;
		if (j == 1) {
			int selected = dropDown.selectedIndex;
			byte b;
			if (0 == selected) {
				b = 1;
				DropDownBox groupBox;
				if ((groupBox = (DropDownBox) parent2.items[3]).enabled) {
					b3 = onDynamic(groupBox);
				}
			} else if (1 == selected) {
				b = 0;
			} else {
				b = 0;
				bool1 = true;
			}
			String str2;
			if ((str2 = ((T9TextField) parent2.items[5]).getText()) != null && !str2.equals("")) {
				ChatSession.getInstance().sendHandleContactRequest((String) apply[1], b, str2, b3, ((Boolean) apply[3]).booleanValue());
			} else {
				ChatSession.getInstance().sendHandleContactRequest((String) apply[1], b, null, b3, ((Boolean) apply[3]).booleanValue());
			}
			if (bool1) {
				ContactInfo contactinfo = new ContactInfo((String) apply[1], (String) apply[2], "", (byte) 2, 1);
				Vector contactList = new Vector();
				contactList.addElement(contactinfo);
				ChatSession.getInstance().sendAddToBlacklist(contactList);
			}
		}
		sessionParams.remove("addbuddyApply");
		ScreenController.state = 11;
		ScreenController.getInstance().showState();
	}

	/**
	 * Returns true or throws and never returns false, so the callers' if always passes; the
	 * exception message is what they show. A name equal to an entry of BuddyList.groupTitles, or
	 * to the display name of any visible list, is refused.
	 */
	private boolean validateGroupName(String name) throws Exception
	{
		for (int i = 0; i < BuddyList.groupTitles.length; i++) {
			if (name.equals(BuddyList.groupTitles[i])) {
				throw new Exception(new StringBuffer().append(name)
						.append(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SXTZMBNSY")).toString());
			}
		}
		BuddyList store;
		if ((store = BuddyList.getInstance()) != null) {
			ContactInfo[] groups = store.visibleBuddies;
			for (int i = 0; groups != null && i < groups.length; i++) { // none before a first list
				if (name.equals(groups[i].getDisplayName())) {
					throw new Exception(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_XZMBNHXYZMCF"));
				}
			}
		}
		return true;
	}

	/**
	 * Places the panel between the title bar (Config.minItemHeight) and the bottom bar
	 * (Config.rowHeight) with a 1 pixel border. Example: a 240 by 320 screen with heights 20 and
	 * 24 gives x 1, y 21, width 238 and height 273.
	 */
	public final void layoutCanvas()
	{
		parent2.setBounds(1, 1 + Config.minItemHeight, MainCanvas.screenWidth - 2,
				MainCanvas.screenHeight - 3 - Config.minItemHeight - Config.rowHeight);
	}

	/**
	 * Refuses the own uri, a blank value, and a trimmed length outside 4 to 9, so 123 is too short
	 * and 1234567890 too long. onProfileSave shows the message of the thrown exception.
	 */
	private void validateSid(String sid) throws Exception
	{
		try {
			if (sid.equals(ChatSession.userUri)) {
				throw new Exception(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BNTJZZ"));
			} else if (sid.trim().length() == 0) {
				throw new Exception(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_PLS_INPUT_SID_OR_PHONE"));
			} else if (sid.trim().length() < 4 || sid.trim().length() > 9) {
				throw new Exception(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SID_ERROR"));
			}
		} catch (NumberFormatException ignored) {
			throw new Exception(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SID_ERROR"));
		}
	}

	/**
	 * Returns the literal OK or the alert text to show. The checks run in this order: fewer than
	 * 11 trimmed characters (empty or format error), equal to ChatSession.mobileNo, untrimmed
	 * length other than 11, then the ranges. Config.timestamps is read as pairs of inclusive low
	 * and high bounds. With no table every 11-character number passes; otherwise the number must
	 * fall within one pair.
	 */
	private String validatePhone(String phone)
	{
		long l = 0;
		try {
			if (phone.trim().length() < 11) {
				if (phone.trim().length() == 0) {
					return PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_PLS_INPUT_SID_OR_PHONE");
				} else
					return PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SRSJHGSCW");
			} else if (phone.equals(ChatSession.mobileNo)) {
				return PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_BNTJZZ");
			} else if (phone.length() != 11) {
				return PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SRSJHGSCW");
			} else {
				if (Config.timestamps == null || Config.timestamps.length == 0) {
					return "OK";
				}
				l = Long.parseLong(phone);
				for (byte i = 0; i < Config.timestamps.length; i += 2) {
					if (l >= Config.timestamps[i] && l <= Config.timestamps[i + 1]) {
						return "OK";
					}
				}
				return PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SRDBSYDDSJHM");
			}
		} catch (NumberFormatException exception) {
			return exception.toString();
		}
	}

	/**
	 * Paints, in order: the background colour, an optional icon near the bottom right, the title
	 * bar, the tiled bottom bar with a solid band between its strips, and then the labels and
	 * scroll arrows. If loadIconGroup throws, iconLoaded is cleared and painting stops after the
	 * background.
	 */
	public final void paintBackground(Graphics g)
	{
		g.getClipX();
		int clipY = g.getClipY();
		g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setColor(color);
		g.fillRect(x, y, width, height);

		try {
			ResourceManager.loadIconGroup();
		} catch (Exception exception) {
			ResourceManager.iconLoaded = false;
			return;
		}

		int i1;
		// The icon sits 30 pixels above the bottom and 10 from the right edge, and is drawn only
		// when its rows overlap the clip. Example: screen height 320 and frame height 40 put it at
		// y 250, and it is drawn if the clip covers any row from 250 to 290.
		if (ResourceManager.iconLoaded
				&& (i1 = MainCanvas.screenHeight - ResourceManager.iconGroup[0].frameHeight - 30) + ResourceManager.iconGroup[0].frameHeight >= clipY
				&& i1 <= clipY + clipHeight)
			ResourceManager.iconGroup[0].drawFrame(g, 0,
					MainCanvas.screenWidth - ResourceManager.iconGroup[0].frameWidth - 10, i1);

		paintMenuBar(g);
		// The tile count is the width divided by the frame width, plus one when there is a
		// remainder, and the loop runs down to 0 inclusive. Example: width 240 and frame width 50
		// give 5, so tiles start at x+0 through x+250.
		for (int j1 = width / ResourceManager.iconGroup[28].frameWidth
				+ Math.min(1, width % ResourceManager.iconGroup[28].frameWidth); j1 >= 0; j1--) {
			ResourceManager.iconGroup[28].drawFrame(g, 0, x + j1 * ResourceManager.iconGroup[28].frameWidth, height - Config.rowHeight);
			ResourceManager.iconGroup[29].drawFrame(g, 0, x + j1 * ResourceManager.iconGroup[29].frameWidth,
					height - ResourceManager.iconGroup[29].frameHeight);
		}

		g.setColor(0x28a2ff);
		g.fillRect(x, height - Config.rowHeight + ResourceManager.iconGroup[28].frameHeight, width,
				Config.rowHeight - ResourceManager.iconGroup[28].frameHeight - ResourceManager.iconGroup[29].frameHeight);
		paintLabels(g);
		paintScrollArrows(g);
	}

	/**
	 * Clips to the title bar, tiles frames 26 and 27 as its top and bottom strips, fills the band
	 * between them, draws the title and then restores the caller's clip.
	 */
	public void paintMenuBar(Graphics graphics)
	{
		int i = getAbsoluteX();
		int j = getAbsoluteY();
		int k = graphics.getClipX();
		int l = graphics.getClipY();
		int i1 = graphics.getClipWidth();
		int j1 = graphics.getClipHeight();
		graphics.setClip(i, j, width, Config.minItemHeight);
		for (int k1 = width / ResourceManager.iconGroup[26].frameWidth
				+ Math.min(1, width % ResourceManager.iconGroup[26].frameWidth); k1 >= 0; k1--) {
			ResourceManager.iconGroup[26].drawFrame(graphics, 0, x + k1 * ResourceManager.iconGroup[26].frameWidth, y);
			ResourceManager.iconGroup[27].drawFrame(graphics, 0, x + k1 * ResourceManager.iconGroup[27].frameWidth,
					y + Config.minItemHeight - ResourceManager.iconGroup[27].frameHeight);
		}

		graphics.setColor(0x29a2ff);
		graphics.fillRect(x, y + ResourceManager.iconGroup[26].frameHeight, width,
				Config.minItemHeight - ResourceManager.iconGroup[26].frameHeight - ResourceManager.iconGroup[27].frameHeight);

		if (title != null) {
			graphics.setFont(Config.plainFont);
			graphics.setColor(0xffffff);
			// The title is cut so that, next to the left margin of 4 plus the scroll offset, it
			// leaves room for the first five characters of the formatted time (measured in the
			// bold font) and 10 more pixels.
			MainCanvas.drawString(graphics,
					StringUtil.truncate(title, "",
							MainCanvas.screenWidth - 4 - Config.scrollOffset - Config.boldFont
									.stringWidth(ChatSession.getInstance().formatTimestamp(null, null, ":").substring(0, 5))
									- 10 - 0,
							Config.plainFont),
					4 + Config.scrollOffset, (Config.minItemHeight - graphics.getFont().getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(k, l, i1, j1);
	}

	/**
	 * Finishes the dialogs opened by the handlers above. command is the value the dialog was
	 * created with and choice the button picked, and choice 1 is the answer that carries out the
	 * action in these branches. Screens 3 and 52 to 55 ignore the answer, and screens 4 and 5
	 * branch by panel kind as onPointer does.
	 */
	public final void onAction(int choice, int command)
	{
		switch (key) {
		case 3:
		case 52:
		case 53:
		case 54:
		case 55:
			return;

		case 4: {
			ItemPanel panel = parent2;
			if (panel.kind == 1) {
				// Kind 1 ends the MIDlet directly through notifyDestroyed when command 0 is
				// answered with choice 1.
				if (choice == 1 && command == 0) {
					ScreenController.midlet.notifyDestroyed();
					return;
				}
				break;
			}
			if (panel.kind == 4) {
				switch (command) {
				case 31:
					if (choice == 1) {
						ConversationList conversationList = ConversationList.getInstance();
						Conversation current = conversationList.getCurrent(false);
						// Screen 4 calls resetCall, unless reconnecting, for a current
						// conversation that is unmuted with state 1 or that has type 5. The
						// conversation is removed from the list in every case.
						if (!ChatSession.reconnecting && (!current.muted && current.state == 1 || current.type == 5)) {
							ChatSession.getInstance().resetCall(current.timestamp, current.contactId);
						}
						conversationList.removeItem(current);
					}
					break;

				case 32:
					if (choice == 1) {
						ConversationList.getInstance().clear();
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
			ItemPanel panel = parent2;
			if (panel.kind == 4) {
				switch (command) {
				case 31:
					if (choice == 1) {
						ConversationList conversationList2 = ConversationList.getInstance();
						Conversation c = conversationList2.getCurrent(false);
						// Screen 5 calls resetCall only for an unmuted state-1 conversation that
						// is neither type 7 nor type 5. It also cancels a type 4 conversation
						// whose ivrLevel is not 3 and clears autoSelect so that a new IVR call may
						// start.
						if (!ChatSession.reconnecting && c.type != 7 && !c.muted && c.state == 1 && c.type != 5) {
							ChatSession.getInstance().resetCall(c.timestamp, c.contactId);
						}
						if (c.type == 4 && c.ivrLevel != 3) {
							c.cancelIvr();
							if (ConversationList.getInstance().autoSelect) {
								ConversationList.getInstance().autoSelect = false;
							}
						}
						conversationList2.removeItem(c);
					}
					break;

				case 32:
					if (choice == 1) {
						ConversationList conversationList3 = ConversationList.getInstance();
						conversationList3.getCurrent(false);
						// Closing all resets each conversation and cancels the IVR ones as above,
						// but the loop runs only while not reconnecting. The list is cleared and
						// autoSelect dropped in either case.
						for (int l3 = 0; conversationList3 != null && !ChatSession.reconnecting
								&& conversationList3.items2 != null && l3 < conversationList3.items2.size(); l3++) {
							Conversation obj4 = (Conversation) conversationList3.items2.elementAt(l3);
							if ((obj4.type == 1 && !obj4.muted && obj4.state == 1 || obj4.cancelled) && obj4.type != 6
									&& obj4.type != 5) {
								ChatSession.getInstance().resetCall(obj4.timestamp, obj4.contactId);
							}
							if (obj4.type == 4 && obj4.ivrLevel != 3) {
								obj4.cancelIvr();
							}
						}

						if (ConversationList.getInstance().autoSelect) {
							ConversationList.getInstance().autoSelect = false;
						}
						conversationList3.clear();
					}
					break;

				default:
					break;
				}
				return;
			}
			if (panel.kind == 6) {
				return;
			}
			if (panel.kind == 3) {
				onGroupAction2(choice, command);
				return;
			}
			if (panel.kind == 5) {
				onOptionAction(choice, command);
				return;
			}
			break;
		}
		case 12:
			onGroupOptionMenu(command);
			return;

		case 13:
			onRenameContact(command);
			return;

		case 14:
			onRenameGroup(command);
			return;

		case 15:
			onOptionChoice(1, command);
			return;

		case 18:
			onSelectTab(command);
			return;

		case 20:
			// onGroupChatRemove takes the command first and the choice second.
			onGroupChatRemove(command, choice);
			return;

		case 24:
			if (choice == 1) {
				onFriendMatch(command);
				return;
			}
			return;

		case 40:
			// Dismissing the progress dialog opened in onFeeMenu sets busyFlag again and closes
			// the overlay.
			busyFlag = true;
			MainCanvas.closeOverlay();
			return;

		case 46:
			onMatchStart(choice);
			break;

		case 67:
			onOptionAction(choice, command);
			return;

		case 79:
			onChatMenu(choice, command);
			return;

		case 80:
			if (choice == 1) {
				// Choice 1 disconnects, stores error -100, sets busyFlag and disconnects once more
				// before state 4. Choice 0 only closes the overlay.
				ChatSession.getInstance().disconnect(true);
				StringUtil.putParam("error", "-100");
				busyFlag = true;
				ChatSession.getInstance().disconnect(true);
				ScreenController.state = 4;
				ScreenController.getInstance().showState();
				return;
			}
			if (choice == 0) {
				MainCanvas.closeOverlay();
				return;
			}
			break;

		default:
			break;
		}
	}

	public final void onResultReceived(BaseItem baseitem)
	{
	}

	public final void onContactUpdated(ContactInfo cInfo)
	{
		// A contact the reply marks unknown (useUriName false) gets the not-found alert and no detail page.
		if (!cInfo.useUriName) {
			ScreenController.showAlert(PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_404_ERROR"), (byte) 1);
			return;
		}
		String sexStr;
		// Builds the ContactorInfo text for state 39 from the reply. sex 1 and 2 map to their
		// bundle labels, and any other value maps to UI_UNKNOW.
		switch (cInfo.sex) {
		case 1:
			sexStr = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_XIANSHENG");
			break;
		case 2:
			sexStr = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_NVSHI");
			break;
		default:
			sexStr = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW");
			break;
		}
		// The email field fills the seventh line of the text. A value containing 1900 is shown as
		// unknown. Otherwise the part before the first space is split on / and its pieces are
		// reordered third, first, second, so a/b/c d becomes c-a-b. Without a space it is shown
		// trimmed and unchanged.
		String str5 = cInfo.email;
		if (str5 != null) {
			if (str5.indexOf("1900") >= 0) {
				str5 = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW");
			} else {
				str5 = str5.trim();
				int i = str5.indexOf(" ");
				if (i > 0) {
					String str6 = str5.substring(0, i);
					String[] parts = StringUtil.split(str6, "/");
					str5 = StringUtil.concat(new String[] { parts[2], "-", parts[0], "-", parts[1] });
				}
			}
		}
		String str1 = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW");
		// The eighth line, labelled E-Mail, comes from phones. Index 0 takes the first non-blank
		// entry, and any other index picks phones[index - 1], so index 2 picks phones[1].
		if (cInfo.index == 0) {
			for (int i = 0; i < cInfo.phones.length; ++i) {
				if (cInfo.phones[i] != null && cInfo.phones[i].trim().length() > 0) {
					str1 = cInfo.phones[i];
					break;
				}
			}
		} else {
			str1 = cInfo.phones[cInfo.index - 1];
		}
		String str2 = "\u672a\u77e5";
		Hashtable localHashtable;
		ContactInfo localContactInfo;
		// When the contact is in buddyMap, its level name comes from groupIndex. Its stored mobile
		// is replaced by the reply's, or by an empty string when the reply has none.
		if (BuddyList.getInstance() != null && (localHashtable = BuddyList.getInstance().buddyMap) != null
				&& (localContactInfo = (ContactInfo) localHashtable.get(cInfo.uri)) != null) {
			str2 = StringUtil.levelName(localContactInfo.groupIndex);
			if (cInfo.mobile != null && cInfo.mobile.trim().length() > 0)
				localContactInfo.mobile = cInfo.mobile;
			else {
				localContactInfo.mobile = "";
			}
		}
		StringUtil.putParam("ContactorInfo", StringUtil.concat(new String[] {
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXH"), ": ", StringUtil.uriToNumber(cInfo.uri), "\n",
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NICHENG"), ": ", cInfo.getDisplayName(), "\n",
				"\u59d3\u540d", ": ",
				cInfo.remark != null ? cInfo.remark : PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW"), "\n",
				"\u624b\u673a\u53f7", ": ",
				cInfo.mobile != null ? cInfo.mobile : PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW"), "\n",
				"\u7b49\u7ea7", ": ", str2, "\n",
				"\u6027\u522b", ": ", sexStr, "\n",
				"\u751f\u65e5", ": ",
				str5 != null ? str5 : PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW"), "\n",
				"E-Mail", ": ", str1, "\n",
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XQDY"), ": ",
				cInfo.intro == null ? "" : cInfo.intro, "\n" }));
		ScreenController.state = 39;
		ScreenController.getInstance().showState();
	}

}
