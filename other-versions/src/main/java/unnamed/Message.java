/*
 * Holds the fields of one message record on top of BaseRecord. copy builds a fresh instance
 * through the five-argument constructor and then copies each field, while onComplete, as a
 * MessageCallback, sends a cancel for the record's id when messageKind is 70.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Message objects hold the data of a single message.
 */
public final class Message extends BaseRecord implements MessageCallback {

	public static int MODE_IDLE=0;
	public static int MODE_LOADING=1;
	public static int MODE_SENT=2;
	public static int MODE_FAILED=3;
	public static boolean ENABLED=true;
	public static boolean DISABLED=false;

    public int number;

    public String title;

    public String sender;

    public String time;

    public String content;

    public String summary;

    public int kind;
    
    public String voiceUrl;
    
    public String extra;

    public int unreadCount;

    public int status;

    public String path;

    public Vector items;

    public boolean read = false;

    public boolean hasVoice;

	public Message() {
	}

	public Message(long id, int kind, int status, int messageKind, boolean hasVoice) {
		super(id, kind, status, messageKind);
		this.hasVoice = hasVoice;
	}

	/**
	 * Empties the existing list in place; items must already be non-null.
	 */
	public final void clearItems() {
		items.removeAllElements();
	}

	/**
	 * Null or empty title, sender, content and voiceUrl stay null in the copy rather than becoming
	 * empty strings; extra is copied whenever non-null.
	 */
	public final Message copy() {
		Message msg = new Message(id, type, state, messageKind, hasVoice);
		msg.tag = tag;
		msg.id = id;
		msg.number = number;
		if (title != null && title.length() > 0)
			msg.title = new String(title);
		if (sender != null && sender.length() > 0)
			msg.sender = new String(sender);
		if (content != null && content.length() > 0)
			msg.content = new String(content);
		msg.time = time;
		msg.summary = summary;
		msg.kind = kind;
		if (voiceUrl != null && voiceUrl.length() > 0)
			msg.voiceUrl = new String(voiceUrl);
    	if (extra != null)
    		msg.extra = new String(extra);
		msg.read = read;
		msg.status = status;
		msg.path = path;
		msg.unreadCount = unreadCount;
		msg.items = null;
		// The new Vector holds the same element objects, so items are shared between original and
		// copy, but adding or removing in one list leaves the other unchanged.
		if (items != null) {
			msg.items = new Vector();
			for (Enumeration e = items.elements(); e.hasMoreElements(); )
				msg.items.addElement(e.nextElement());
		}
		return msg;
	}

    public final void onComplete() {
    	if (messageKind == 70) {
			ConfigSession.getInstance().sendCancel(this.id);
    	}
    }

    public final void onResult(IncomingEvent event) throws Exception {
    }
}
