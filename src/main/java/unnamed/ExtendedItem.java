package unnamed;

import java.util.Hashtable;

/**
 * A BaseItem carrying a name, ContactInfo children, labels, attributes and flags.
 */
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
	
	public ExtendedItem(long id, int bandId, int bandType, int subBandId, int type) {
		
		super(id, bandId, bandType, subBandId);
		// statusCode is taken from type; the no-argument constructor leaves it as BaseItem sets it.
		this.statusCode = type;
	}
}
