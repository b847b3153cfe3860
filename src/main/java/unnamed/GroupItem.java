/*
 * Holds a record with names, a code, counters and a member list; the five-argument constructor
 * passes id, version, method and kind to BaseItem and stores statusCode itself.
 */
package unnamed;

import java.util.Vector;

// Item record with names, counters and a member list.
public final class GroupItem extends BaseItem {

    public String name;
    public String groupName;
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

    public GroupItem(long id, int version, int method, int kind, int statusCode) {
        super(id, version, method, kind);
        this.statusCode = statusCode;
    }
}
