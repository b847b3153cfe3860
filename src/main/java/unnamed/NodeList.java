package unnamed;

import java.util.Vector;

/**
 * Item holding child entries in a vector with initial capacity five.
 */
public final class NodeList extends BaseItem {
	public Vector items = new Vector(5);

	public NodeList() {
	}

	public NodeList(long age8, int n2, int n3, int n4) {
		super(age8, n2, n3, n4);
	}
}
