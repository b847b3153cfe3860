/*
 * A notification item on BaseItem with text, url and label strings; the full constructor sets only
 * the base fields and the status code.
 */
package unnamed;

public final class NotifyMessage extends BaseItem {
    public String text;
    public String url;
    public String label;

    public NotifyMessage() {
    }

    public NotifyMessage(long id, int version, int method, int kind, int statusCode) {
        super(id, version, method, kind);
        this.statusCode = statusCode;
    }
}
