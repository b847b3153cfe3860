package unnamed;

import java.util.Vector;

public final class EntryList extends BaseItem {
	public Vector entries;

	public EntryList() {
	}

	/**
	 * Stores statusCode and creates entries with capacity ten; the no-arg constructor leaves
	 * entries null.
	 */
	public EntryList(long id, int version, int method, int kind, int statusCode) {
		super(id, version, method, kind);
		this.statusCode = statusCode;
		entries = new Vector(10);
	}
}
