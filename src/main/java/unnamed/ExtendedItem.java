/*
 * A BaseItem carrying a name, child ContactInfo entries, labels, an attribute table and a
 * two-dimensional flag grid, with enabled starting true.
 */
package unnamed;

import java.util.Hashtable;

public final class ExtendedItem extends BaseItem {
	public String name;
	public boolean enabled = true;
	public ContactInfo[] children;
	public String[] labels;
	public Hashtable attributes;
	public boolean[][] flags;

	public ExtendedItem() {
		super();
	}
	
	public ExtendedItem(long id, int version, int method, int kind, int statusCode) {
		
		super(id, version, method, kind);
		// The no-argument constructor leaves statusCode as BaseItem sets it.
		this.statusCode = statusCode;
	}
}
