/*
 * Base item that holds a Vector of items, which both constructors create with an initial capacity
 * of five.
 */
package unnamed;

import java.util.Vector;

public final class NodeList extends BaseItem {
	public Vector items = new Vector(5);

	public NodeList() {
	}

	public NodeList(long id, int version, int method, int kind) {
		super(id, version, method, kind);
	}
}
