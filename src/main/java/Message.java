/*
 * Makes a chat message that is also an LCDUI StringItem, so it can go straight into a ChatSession
 * form. The StringItem label is replaced from the type code with a display-name prompt or a status
 * line, and the raw sender and content stay readable.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class Message extends StringItem {
	private byte type = 0;
	public String sender;
	private String content;

	/**
	 * The label first set to sender is replaced by updateLabel.
	 */
	public Message(String sender, String content, byte type, Date sendTime, int style) {
		super(sender, content, style);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(sendTime);
		StringBuffer sb = new StringBuffer();
		sb.append(calendar.get(Calendar.MONTH));
		sb.append('-');
		sb.append(calendar.get(Calendar.DATE));
		sb.append(' ');
		sb.append(calendar.get(Calendar.HOUR));
		sb.append(':');
		sb.append(calendar.get(Calendar.MINUTE));
		sb.append(':');
		sb.append(calendar.get(Calendar.SECOND));
		sb.toString();
		this.sender = sender;
		this.content = content;
		this.type = type;
		updateLabel();
	}

	public Message(String sender, String content, byte type, String sendTime) {
		this(sender, content, type, sendTime, StringItem.PLAIN);
	}

	private Message(String sender, String content, byte type, String sendTime, int style) {
		super(sender, content, style);
		this.sender = sender;
		this.content = content;
		this.type = type;
		updateLabel();
	}

	/**
	 * Types 0, 1, 2, 7 and 8 give "name说:", 3 and 4 give send-failure notices, and 5 and 6 give
	 * join and leave lines. Any other type keeps the raw sender as label. Every type gets the
	 * left, newline-after layout.
	 */
	private void updateLabel() {
		switch (type) {
		case 0:
		case 2:
		case 8:
			setLabel(MMIDlet.instance.displayNameOf(sender) + "说:");
			break;
		case 1:
		case 7:
			setLabel(MMIDlet.instance.displayNameOf(sender) + "说:");
			break;
		case 3:
			setLabel("以下消息发送失败:");
			break;
		case 4:
			setLabel("消息发送超时，以下消息可能未抵达好友:");
			break;
		case 5:
			setLabel(MMIDlet.instance.displayNameOf(sender) + "加入此对话。\n");
			break;
		case 6:
			setLabel(MMIDlet.instance.displayNameOf(sender) + "退出了此对话。\n");
			break;
		}
		setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
	}

	public final String toString() {
		return "[" + sender + "]" + "说:" + content;
	}

	public final String getContent() {
		return content;
	}
}
