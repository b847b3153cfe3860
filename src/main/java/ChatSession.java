/*
 * Keeps one conversation on an LCDUI Form, either one-to-one (one member, keyed by that member) or
 * a group (several members, keyed by the session name, with a ticker listing the members). update
 * feeds in server changes and new messages, which are shown newest first and capped at 30. Unread
 * counts are kept per session and in the static unreadTotal. The static sessions vector lists
 * sessions with unread messages until show or dispose removes them. Command presses are handed on
 * to MMIDlet, and dispose ends the object's use.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class ChatSession implements CommandListener {

	/**
	 * Handled in commandAction, but the constructor never adds it to the form.
	 */
	public static final Command inviteCommand = new Command("邀请多人", Command.SCREEN, 1);

	/**
	 * Each constructor call adds one and each dispose call subtracts one.
	 */
	public static int sessionCount = 0;

	/** 消息体 */
	public Vector messages;
	
	private Form form;
	private Ticker ticker;

	/** 成员的用户帐号Vector */
	public Vector members;

	private String sessionName;

	/**
	 * Starts at 0 and becomes 2 once a session name is known, in the constructor or in update.
	 * sendMessage adds one per send and refuses to send while it is 1; expire puts a one-to-one
	 * session back to 0.
	 */
	public byte state = 0;
	/**
	 * The member id for one-to-one and the session name for a group; when it changes, the old and
	 * new values go to MMIDlet.moveChatSession.
	 */
	public Object key = null;

	/**
	 * Holds only commands added through addCommand, so removeCommands and addCommands switch those
	 * on and off while back and close stay on the form.
	 */
	private Vector commands = null;
	/**
	 * Set by the ListItem constructor; show copies it into MMIDlet.currentChat.
	 */
	public ListItem lastItem;
	

	/**
	 * members must hold at least one id: buildTitle and elementAt(0) both fail on an empty vector.
	 * With one member the form has no ticker and key is that member.
	 */
	public ChatSession(String sessionName, Vector members) {
		this.sessionName = sessionName;
		if (this.sessionName != null && this.sessionName.length() != 0)
			state = 2;
		messages = new Vector(2);
		this.members = members;
		if (this.members.size() > 1) {
			ticker = new Ticker(buildTitle(this.members));
			form = new Form(ticker.getString());
			form.setTicker(ticker);
			key = sessionName;
		} else {
			form = new Form(buildTitle(this.members));
			key = members.elementAt(0);
		}
		form.setCommandListener(this);
		// Both branches add the same three commands; only the order of adding differs.
		if (MMIDlet.isSamsungModel("MOTO_E6") || MMIDlet.isSamsungModel("MOTO_A780")) {
			commands = new Vector();
			form.addCommand(UiConstants.closeCommand);
			form.addCommand(UiConstants.backCommand);
			addCommand(UiConstants.messageCommand);
		} else {
			commands = new Vector();
			addCommand(UiConstants.messageCommand);
			form.addCommand(UiConstants.backCommand);
			form.addCommand(UiConstants.closeCommand);
		}
		sessionCount++;
	}

	/**
	 * Sessions that got messages while their form was hidden; update adds, show and dispose
	 * remove.
	 */
	public static Vector sessions = new Vector();

	/**
	 * Skips duplicates so the commands vector and the form stay in step.
	 */
	private void addCommand(Command cmd) {
		if (!commands.contains(cmd)) {
			commands.addElement(cmd);
			form.addCommand(cmd);
		}
	}

	private void addCommands() {
		Enumeration e = commands.elements();
		while (e.hasMoreElements())
			form.addCommand((Command) e.nextElement());
	}

	/**
	 * Clears this session's unread count out of the static total before removing it from sessions,
	 * so unreadTotal stays the sum over unread sessions.
	 */
	public final void show(Display display) {
		MMIDlet.instance.currentChatSession = this;
		MMIDlet.currentChat = lastItem;
		unreadTotal -= unreadCount;
		unreadCount = 0;
		sessions.removeElement(this);
		MMIDlet.instance.pushScreen(MMIDlet.mainCanvas);
		display.setCurrent(form);
	}

	/**
	 * Compares the contact's id with the stored member ids; false once a group has been emptied
	 * and members set to null.
	 */
	public final boolean hasMember(Contact user) {
		if (members != null)
			return members.contains(user.id);
		else
			return false;
	}

	public final String getTitle() {
		return form.getTitle();
	}

	/**
	 * The new members vector decides the change. With null, a group is emptied and its commands
	 * removed, while a one-to-one session only loses its session name. Going from one to several
	 * members turns it into a group, and going from several to one turns it back. Either way the
	 * session is moved in MMIDlet under its new key.
	 */
	public final void update(String sessionName, Vector members2, Vector messages) {
		state = 2;
		this.sessionName = sessionName;
		if (members2 == null) {
			// 群组内的成员全部离开了
			if (members.size() > 1) {
				members = null;
				removeCommands();
			} else {
				this.sessionName = null;
			}
		} else {
			if (members.size() == 1 && members2.size() > 1) {
				// 1对1变群组
				String title = buildTitle(members2);
				if (ticker == null) {
					ticker = new Ticker(title);
				}
				form.setTitle(title);
				form.setTicker(ticker);
				Object oldKey = key;
				key = this.sessionName;
				this.members = members2;
				MMIDlet.instance.moveChatSession(oldKey, key);
			} else if (members.size() > 1 && members2.size() == 1) {
				// 群组变1对1
				form.setTitle(buildTitle(members2));
				// The new key is the remaining member's id. If MMIDlet.hasContact reports that id,
				// a notice that the conversation cannot continue goes on top and the ticker stays;
				// otherwise the ticker is dropped and the session is moved from the session name
				// to the member id.
				key = members2.firstElement();
				members = members2;
				if (MMIDlet.hasContact(key.toString())) {
					form.insert(0, new StringItem("", MMIDlet.instance.displayNameOf(key.toString()) + "被加入黑名单，会话不能继续进行。\n"));
					removeCommands();
				} else {
					form.setTicker(null);
					ticker = null;
					MMIDlet.instance.moveChatSession(sessionName, key);
				}
			}
		}

		// Messages are appended in order, each going to the top of the form. They count as unread
		// only while the form is off screen, but the notification plays either way.
		if (messages != null) {
			int n = messages.size();
			if (n > 0) {
				Message m = null;
				for (int i = 0; i < n; i++) {
					m = (Message) messages.elementAt(i);
					appendMessage(m);
				}
				if (!form.isShown()) {
					unreadCount += n;
					unreadTotal += n;
					if (!sessions.contains(this)) {
						sessions.addElement(this);
					}
				}
				MMIDlet.instance.playNotification(this);
			}
		}
	}
	public int unreadCount = 0;
	/**
	 * Sum of unreadCount over all sessions; show and dispose subtract a session's share.
	 */
	public static int unreadTotal = 0;

	/**
	 * Inserting at index 0 keeps the newest message on top. On the 31st message, index 0 of
	 * messages, the oldest, is dropped and the form's bottom item is deleted, which may be a
	 * notice rather than a message.
	 */
	private void appendMessage(Message m) {
		messages.addElement(m);
		form.insert(0, m);
		if (messages.size() > 30) {
			messages.removeElementAt(0);
			form.delete(form.size() - 1);
		}
	}

	/**
	 * One-to-one: if MMIDlet.hasContact is false for the member, the ticker is dropped and the
	 * commands come back. Otherwise the session name is sent through sendList and cleared, the
	 * commands are removed and a ticker notice is shown. A group only refreshes its ticker text.
	 * The title is rebuilt in every case.
	 */
	public final void refresh() {
		if (members.size() == 1) {
			Object s = members.firstElement();
			if (!MMIDlet.hasContact(s.toString())) {
				form.setTicker(null);
				addCommands();
			} else {
				if (sessionName != null) {
					ProtocolHandler.instance.sendList(new String[] { getSessionName() });
					sessionName = null;
				}
				removeCommands();
				if (form.getTicker() == null) {
					Ticker t = new Ticker("该好友在黑名单中，从黑名单解除才能继续该会话。");
					form.setTicker(t);
				} else {
					form.getTicker().setString("该好友在黑名单中，从黑名单解除才能继续该会话。");
				}
			}
		} else {
			if (form.getTicker() != null)
				form.getTicker().setString(buildTitle(members));
		}
		form.setTitle(buildTitle(members));
	}

	private void removeCommands() {
		Enumeration e;
		e = commands.elements();
		while (e.hasMoreElements())
			form.removeCommand((Command) e.nextElement());
	}

	/**
	 * Joins display names with a full-width comma, drops the last comma and appends a suffix; ids
	 * a and b give "A，B - 对话". An empty vector makes deleteCharAt(-1) throw
	 * StringIndexOutOfBoundsException.
	 */
	private static String buildTitle(Vector members) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < members.size(); i++) {
			sb.append(MMIDlet.instance.displayNameOf(members.elementAt(i).toString()));
			sb.append('，');
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(" - 对话");
		return sb.toString();
	}

	/**
	 * Trace: state 0 becomes 1 and sends; while 1, further sends only show a wait notice; after
	 * update sets 2, sends go on as 3, 4 and so on. A sent message is appended locally, shown, and
	 * the write form is emptied.
	 */
	public final void sendMessage(Message m) {
		if (state != 1) {
			state++;
		} else {
			MMIDlet.instance.showInfoForm("当前不能发送消息，请稍候。", (Displayable) null);
			return;
		}
		appendMessage(m);
		ProtocolHandler.instance.sendChatMessage(m.getContent(), this);
		show(MMIDlet.display);
		MMIDlet.instance.writeForm.setString("");
	}

	/**
	 * After this the form is null, so no display method may be called again.
	 */
	public final void dispose() {
		form = null;
		messages = null;
		members = null;
		ticker = null;
		key = null;
		sessionName = null;
		unreadTotal -= unreadCount;
		unreadCount = 0;
		sessions.removeElement(this);
		sessionCount--;
	}

	public final String toString() {
		return " [key=" + key + ",sessionName=" + sessionName + "]";
	}

	public final String getSessionName() {
		return sessionName;
	}

	/**
	 * Inserted at the top, like new messages, so it appears above the newest message.
	 */
	public final void showNetworkError(String content) {
		form.insert(0, new StringItem("网络错误，以下消息无法发送", content));
	}

	/**
	 * Groups, including emptied ones, lose their commands and get an expiry notice. A one-to-one
	 * session resets to state 0 with no session name, so its next send takes the 0-to-1 path
	 * again.
	 */
	public final void expire() {
		if (members == null || members.size() > 1) {
			removeCommands();
			form.insert(0, new StringItem("", "该会话已经过期，请关闭后重新发起会话！\n"));
		} else {
			sessionName = null;
			state = 0;
		}
	}

	/**
	 * Every element of userList must be a Contact or the cast throws ClassCastException; stops at
	 * the first match.
	 */
	public final boolean containsAnyMember(Vector userList) {
		Enumeration e = userList.elements();
		while (e.hasMoreElements()) {
			if (hasMember((Contact) e.nextElement()))
				return true;
		}
		return false;
	}

	/**
	 * Close calls openChatSession with this session before going back. Invite offers the contacts
	 * that filterContacts returns for the members, or inserts a notice when there are none.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command == UiConstants.backCommand) {
			MMIDlet.instance.goBack(screen);
		} else if (command == UiConstants.closeCommand) {
			MMIDlet.instance.openChatSession(this);
			MMIDlet.instance.goBack(screen);
		} else if (command == UiConstants.messageCommand) {
			MMIDlet.instance.showWriteMessage();
		} else if (command == inviteCommand) {
			Vector onlineContacts = MMIDlet.filterContacts(members);
			if (onlineContacts.isEmpty())
				form.insert(0, new StringItem("提示", "现在无法邀请好友加入这个会话\n", StringItem.PLAIN));
			else
				MMIDlet.instance.showContactList(onlineContacts, "邀请多人", 2);
		}
	}
}
