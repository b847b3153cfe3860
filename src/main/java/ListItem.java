/*
 * Wraps either a Contact or a ChatSession as one row of an ItemList. The constructors link the
 * wrapped object back to the row. paint draws a contact or a session depending on which was given.
 * Both kinds draw a 19-pixel icon from MainScreen.imageStrips, then text shortened to fit the row
 * width.
 */
import javax.microedition.lcdui.Graphics;

public final class ListItem {
	public static byte TYPE_USER = 0;
	public static byte TYPE_SESSION = 1;

	public byte type = TYPE_USER;
	Contact user;
	ChatSession session;

	boolean selected;

	/**
	 * Stores this row in the contact's status field, so the contact can reach its row.
	 */
	public ListItem(Contact u) {
		type = TYPE_USER;
		user = u;
		user.status = this;
	}

	/**
	 * Stores this row as the session's lastItem; ChatSession.show passes it on as
	 * MMIDlet.currentChat.
	 */
	public ListItem(ChatSession s) {
		session = s;
		session.lastItem = this;
		type = TYPE_SESSION;
	}

	public final void paint(int x, int y, Graphics g) {
		if (user != null) {
			paintUser(x, y, g);
		} else {
			paintSession(x, y, g);
		}
	}

	/**
	 * Gray text and no icon once members is null; otherwise the icon shows one-to-one or group.
	 * Unread counts add a red "[n新消息]" prefix, and selection turns the text white.
	 */
	private void paintSession(int x, int y, Graphics g) {
		g.setColor(0x000000);
		if (session.members == null) {
			g.setColor(0x666666);
		} else {
			if (session.members.size() == 1)
				MainScreen.drawImage(MainScreen.imageStrips, 76, 0, 19, 19, x, y, g);
			else
				MainScreen.drawImage(MainScreen.imageStrips, 95, 0, 19, 19, x, y, g);
		}

		StringBuffer name = new StringBuffer();
		if (session.unreadCount > 0) {
			g.setColor(0xFF0000);
			name.append('[');
			name.append(session.unreadCount);
			name.append("新消息");
			name.append(']');
		}
		if (selected)
			g.setColor(0xffffff);
		name.append(session.getTitle());
		int maxLen = UiConstants.itemWidth - 19 - 2;
		String text;
		text = truncateString(name.toString(), maxLen);
		internalPaint(g, x + 19, y, text, null);
	}

	/**
	 * Shortens the string to fit within maxLen pixels, appending "..." when cut.
	 */
	private static String truncateString(String str, int maxLen) {
		int textWidth = MMIDlet.defaultFont.stringWidth(str);
		if (textWidth > maxLen) {
			int dotLen = MMIDlet.defaultFont.stringWidth("...");
			int len = str.length();
			while (textWidth > maxLen && len > 0) {
				len--;
				textWidth = dotLen + MMIDlet.defaultFont.stringWidth(str.substring(0, len));
			}
			return str.substring(0, len) + "...";
		}
		return str;
	}

	/**
	 * Icon and color come from the account checks; offline always turns the text gray and
	 * selection turns it white. The name gets the row width left after the icon and the
	 * right-aligned status text. A marked contact gets an extra icon drawn over the first one.
	 */
	private void paintUser(int x, int y, Graphics g) {
		if (user.isPremium()) {
			MainScreen.drawImage(MainScreen.imageStrips, 0, 0, 19, 19, x, y, g);
			g.setColor(0x000000);
			if (!user.isSilver()) {
				if (user.isHighLevel())
					MainScreen.drawImage(MainScreen.imageStrips, 209, 0, 19, 19, x, y, g);
				else
					MainScreen.drawImage(MainScreen.imageStrips, 228, 0, 19, 19, x, y, g);
			}
		} else {
			if (user.isOnline()) {
				MainScreen.drawImage(MainScreen.imageStrips, 0, 0, 19, 19, x, y, g);
				g.setColor(0xffbb00);
			} else {
				MainScreen.drawImage(MainScreen.imageStrips, 19, 0, 19, 19, x, y, g);
				g.setColor(0x666666);
			}
		}
		if (user.isOffline()) {
			g.setColor(0x666666);
		}
		if (selected)
			g.setColor(0xffffff);
		String status = user.getStatusText();
		String text;
		int maxLen = UiConstants.itemWidth - 19 - MMIDlet.defaultFont.stringWidth(status) - 2;
		text = truncateString(user.getFullName(), maxLen);
		internalPaint(g, x + 19, y, text, status);
		if (user.isMarked())
			MainScreen.drawImage(MainScreen.imageStrips, 133, 0, 19, 19, x, y, g);
	}

	/**
	 * sub, when present, is right-aligned at the row's right edge on the same line.
	 */
	private void internalPaint(Graphics g, int x, int y, String text, String sub) {
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		if (sub != null)
			g.drawString(sub, UiConstants.itemWidth - 2, y + 1, Graphics.RIGHT
					| Graphics.TOP);
	}

	/**
	 * Returns by type, so a row built from a contact gives the Contact and one built from a
	 * session gives the ChatSession.
	 */
	public final Object getItem() {
		return type == TYPE_USER ? user : session;
	}
}
