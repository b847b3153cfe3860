package unnamed;

public final class TextItem extends BaseItem {
	public String label;

    public TextItem(long id, int bandId, int bandType, int subBandId, int type, String label) {
		
		super(id, bandId, bandType, subBandId);
		// The type argument is stored in the inherited statusCode field.
		this.statusCode = type;
		this.label = label;
	}
}
