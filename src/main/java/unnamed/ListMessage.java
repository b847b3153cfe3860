package unnamed;

import java.util.Vector;

/**
 * A list-type message. items exists only when the full constructor is used.
 */
public final class ListMessage extends BaseItem {
    public Vector items;

    public ListMessage() {
    }

    public ListMessage(long id, int source, int flags, int time, int kind) {
        super(id, source, flags, time);
        this.statusCode = kind;
        this.items = new Vector();
    }
}
