/*
 * A BaseRecord that holds a title, an enabled flag that starts true, arrays of items, labels and
 * flags, and a Hashtable cache.
 */
package unnamed;

import java.util.Hashtable;

public final class ConfigData extends BaseRecord {
    /** 标题. */
    public String title;
    public boolean enabled = true;
    /** 列表项. */
    public Contact2[] items;
    /** 列表状态. */
    public String[] labels;
    /** 列表标志. */
    public boolean[][] flags;
    
    public Hashtable cache;

    public ConfigData() {
    }

    /**
     * @param timestamp
     * @param category
     * @param level
     */
    public ConfigData(long timestamp, int category, int level, int subjectid, int correlateId) {
        super(timestamp, category, level, subjectid);
        // This runs after super(...), so category ends up holding correlateId, whatever the
        // superclass did with its category argument.
        this.category = correlateId;
    }

}
