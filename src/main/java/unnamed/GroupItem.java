package unnamed;

import java.util.Vector;

// Item record with names, counters and a member list.
public final class GroupItem extends BaseItem {

    public String name;
    public String groupName;
    /**
     * Defaults of -2 and -1 set only here; nothing in this class reads them.
     */
    public byte flag = -2;
    public String description;
    public int count;
    public int index = -1;
    public String tag;
    public String code;
    public Vector members;

    public GroupItem() {
        super();
    }

    public GroupItem(long uri, int status, int timestamp, int type, int userId) {
        super(uri, status, timestamp, type);
        // The last argument is stored in the inherited statusCode field.
        this.statusCode = userId;
    }
}
