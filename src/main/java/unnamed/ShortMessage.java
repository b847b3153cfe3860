/*
 * A short-message item on BaseItem. The full constructor fills title, body, type and sender and
 * leaves extra unset; the empty constructor fills none of them.
 */
package unnamed;

public final class ShortMessage extends BaseItem {
    public byte type;
    public String title;
    public String body;
    public String sender;
    public String extra;

    public ShortMessage() {
    }

    public ShortMessage(long id, int version, int method, int kind, String title, String body, byte type, String sender) {
        super(id, version, method, kind);
        this.title = title;
        this.type = type;
        this.body = body;
        this.sender = sender;
    }
}
