/*
 * A BaseItem holding an array of GroupInfo entries, optionally constructed with a status code.
 */
package unnamed;

public final class ArrayItem extends BaseItem {
	public GroupInfo[] entries;

	public ArrayItem() {
		super();
	}
	
	public ArrayItem(long id, int version, int method, int kind, int statusCode) {
		
		super(id, version, method, kind);
		this.statusCode = statusCode;
	}
}
