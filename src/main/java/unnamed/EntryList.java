package unnamed;

import java.util.Vector;

public final class EntryList extends BaseItem {
	public Vector entries;

	public EntryList() {
	}

	/**
	 * Stores n5 as statusCode and creates entries with capacity ten; the no-arg constructor leaves
	 * entries null.
	 */
	public EntryList(long age8, int n2, int n3, int n4, int n5) {
		super(age8, n2, n3, n4);
		this.statusCode = n5;
		entries = new Vector(10);
	}
}
