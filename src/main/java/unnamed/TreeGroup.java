/*
 * Base item that holds a Vector of children; only the four-argument constructor creates it, with
 * capacity six, and the no-argument one leaves it null.
 */
package unnamed;

import java.util.Vector;

public final class TreeGroup extends BaseItem {
	public Vector children;

	public TreeGroup() {
	}

	public TreeGroup(long id, int version, int method, int kind) {
		super(id, version, method, kind);
		this.children = new Vector(6);
	}
}
