/*
 * A BaseRecord holding a Vector of entries. The five-argument constructor creates the empty Vector
 * and, after super, stores correlateId in category.
 */
package unnamed;

import java.util.Vector;

public final class ItemListData extends BaseRecord {
    public Vector entries;

    public ItemListData() {
    }

    /**
     * @param timestamp
     * @param category
     * @param level
     */
    public ItemListData(long timestamp, int category, int level, int subjectid,
            int correlateId) {
        super(timestamp, category, level, subjectid);
        this.category = correlateId;
        this.entries = new Vector();
    }

}
