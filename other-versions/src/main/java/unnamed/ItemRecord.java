/*
 * Record holding title, subtitle and link text; the second constructor also sets the inherited
 * flags.
 */
package unnamed;

public final class ItemRecord 
extends BaseRecord {

    public String title;
    public String subtitle;
    public String link;

    public ItemRecord() {
    }

    public ItemRecord(long what, int type, int id, int arg1, int flag) {
        super(what, type, id, arg1);
        this.flags = flag;
    }
}
