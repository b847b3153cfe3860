package unnamed;

import java.util.Vector;

public final class TreeGroup extends BaseItem {
	public Vector children;

	public TreeGroup() {
	}

	/**
	 * Only this constructor creates children, with capacity six; the no-arg constructor leaves it
	 * null.
	 */
	public TreeGroup(long age8, int n2, int n3, int n4) {
		super(age8, n2, n3, n4);
		this.children = new Vector(6);
	}
}
