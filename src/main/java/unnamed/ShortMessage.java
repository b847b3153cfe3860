package unnamed;

/**
 * A text message. extra is never set by either constructor.
 */
public final class ShortMessage extends BaseItem {
    public byte type;
    public String title;
    public String body;
    public String sender;
    public String extra;

    public ShortMessage() {
    }

    public ShortMessage(long id, int source, int flags, int time, String title, String body, byte type, String sender) {
        super(id, source, flags, time);
        this.title = title;
        this.type = type;
        this.body = body;
        this.sender = sender;
    }
}
