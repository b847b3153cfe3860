package unnamed;

public final class TextItem extends BaseItem {
	public String label;

    public TextItem(long id, int bandId, int bandType, int subBandId, int type, String label) {
		
		super(id, bandId, bandType, subBandId);
		// The type argument is stored in the inherited kind field.
		this.kind = type;
		this.label = label;
	}
}
