package unnamed;

// Base of the pending-request and result records: the request's id (I) and sequence (Q), its
// method, its kind (which handler and UI case take it) and the status code of the reply.
public class BaseItem {
    public long id;
    public int version;
    public int method;
    public int kind;
    public int statusCode;

    public BaseItem() {
        this.statusCode = 200; // as below: a pushed list (BN 113 PresenceChanged) is built with this one
    }

    public BaseItem(long id, int version, int method, int kind) {
        this.id = id;
        this.version = version;
        this.method = method;
        this.kind = kind;
        this.statusCode = 200; // pushed items carry no status of their own; MessageHandler takes only 2xx
    }
}
