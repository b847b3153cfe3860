package unnamed;

import java.util.Enumeration;
import java.util.Vector;

// List item for a contact, with its display data and a member list.
public final class MessageItem extends BaseItem implements EventListener {

    /**
     * Non-final statics, so any code can reassign them.
     */
    public static int TYPE_UNKNOWN   = 0;
    public static int TYPE_GROUP     = 1;
    public static int TYPE_PRIVATE   = 2;
    public static int TYPE_BROADCAST = 3;

    public static boolean ENABLED = true;
    public static boolean DEBUG = false;

    public int localId;        // local group index
    public String nickname;           // display name
    public String phoneNumber;           // phone number
    public int status;
    public String message;    // latest message text
    public Vector members;       // member vector
    public int unreadCount;
    public String lastMessage;        // preview of latest message
    public boolean selected = false;
    public String extra1;
    public String extra2;
    public int sortKey;
    public String avatarUrl;         // avatar image URL
    public String signature;     // personal motto / signature
    public boolean online;

    public MessageItem() {
    }

    public MessageItem(long id, int version, int method, int kind, boolean online) {
        super(id, version, method, kind);
        this.online = online;
    }

    public final void clearMembers() {
        // members must be non-null here.
        members.removeAllElements();
    }

    // Shallow-copies this contact/item
    public final synchronized MessageItem copy() {
        // The constructor arguments map to the base fields id, version, method and kind.
        MessageItem copy = new MessageItem(id, version, method, kind, online);
        copy.statusCode = statusCode;
        copy.id = id;
        copy.localId = localId;
        // Empty strings are not copied and stay null in the copy. The signature is copied even
        // when empty.
        if (nickname != null && nickname.length() > 0) {
            copy.nickname = new String(nickname);
        }
        if (phoneNumber != null && phoneNumber.length() > 0) {
            copy.phoneNumber = new String(phoneNumber);
        }
        if (message != null && message.length() > 0) {
            copy.message = new String(message);
        }
        copy.status = status;
        if (avatarUrl != null && avatarUrl.length() > 0) {
            copy.avatarUrl = new String(avatarUrl);
        }
        if (signature != null) {
            copy.signature = new String(signature);
        }
        copy.selected = selected;
        copy.unreadCount = unreadCount;
        // extra1 and extra2 are not carried over.
        copy.lastMessage = lastMessage;
        copy.sortKey = sortKey;
        copy.members = null;
        if (members != null) {
            // A new Vector holding the same member objects, so members themselves are shared.
            copy.members = new Vector();
            Enumeration enumeration = members.elements();
            while (enumeration.hasMoreElements()) {
                copy.members.addElement(enumeration.nextElement());
            }
        }
        return copy;
    }

    public final void onEvent(SipMessage message) throws Exception {
    }

    public final void onDone() {
        // Only kind 70 items send a call status when done.
        if (kind == 70) {
            ChatSession.getInstance().sendCallStatus(id);
        }
    }
}
