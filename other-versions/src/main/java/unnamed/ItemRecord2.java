package unnamed;

import java.util.Vector;

/**
 * Data record with text fields, a list of items and counters.
 */
public final class ItemRecord2 extends BaseRecord {
    public String text, url;
    public String title;
    public Vector items;
    public String tag;
    /**
     * Before assignment, state is -2 and position is -1, outside the 0-and-up range of set values.
     */
    public byte state = -2;
    public int count;
    public int position = -1;
    public String remark;

    public ItemRecord2() {
    }

    public ItemRecord2(long id, int contentType, int refCount, int parentId, int flags) {
        super(id, contentType, refCount, parentId);
        recordFlags = flags;
    }
}
