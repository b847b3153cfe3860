/*
 * A BaseItem holding a text label, with status code and label set at construction.
 */
package unnamed;

public final class TextItem extends BaseItem {
	public String label;

    public TextItem(long id, int version, int method, int kind, int statusCode, String label) {
		
		super(id, version, method, kind);
		this.statusCode = statusCode;
		this.label = label;
	}
}
