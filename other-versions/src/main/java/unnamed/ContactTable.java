package unnamed;

import java.util.Hashtable;

/**
 * 联系人表
 */
public final class ContactTable extends BaseRecord {
    /**
     * 存放联系人列表
     */
    public Hashtable entries;
}
