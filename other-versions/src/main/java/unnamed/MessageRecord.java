package unnamed;

public final class MessageRecord extends BaseRecord {
    public String target;
    public String body;
    public String tag;
    public String title;
    public byte kind;

    public MessageRecord() {
    }

    /**
     * The first four arguments go to BaseRecord. tag is never set here and stays null.
     */
    public MessageRecord(final long createTime, final int messageId, final int visibility, final int targetId, final String title, final String target, final byte kind, final String body) {
    	super(createTime, messageId, visibility, targetId);
    	this.title = title;
    	this.kind = kind;
    	this.target = target;
    	this.body = body;
    }
}
