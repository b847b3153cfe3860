/*
 * A list-type item on BaseItem; the full constructor stores the status code and starts with an
 * empty items vector.
 */
package unnamed;

import java.util.Vector;

public final class ListMessage extends BaseItem {
    public Vector items;

    public ListMessage() {
    }

    public ListMessage(long id, int version, int method, int kind, int statusCode) {
        super(id, version, method, kind);
        this.statusCode = statusCode;
        this.items = new Vector();
    }
}
