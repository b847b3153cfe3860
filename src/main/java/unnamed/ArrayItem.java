package unnamed;

public final class ArrayItem extends BaseItem {
	public GroupInfo[] entries;

	public ArrayItem() {
		super();
	}
	
	public ArrayItem(long id, int bandId, int bandType, int subBandId, int type) {
		
		super(id, bandId, bandType, subBandId);
		// The type argument is stored in the inherited statusCode field.
		this.statusCode = type;
	}
}
