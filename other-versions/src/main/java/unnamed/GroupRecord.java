/*
 * Holds six text fields, a byte type and an int flag word alongside the values kept by the base
 * record.
 */
package unnamed;

/**
 * Data record with text fields, a type and flags.
 */
public final class GroupRecord extends BaseRecord {
    public String name;
    public String phone;
    public String link;
    public String signature;
    public String photo;
    public String status;
    public byte type;
    public int flags;

    public GroupRecord() {
    }

    public GroupRecord(long groupId, int groupType, int accessMode, int seqNum, int memberState) {
        super(groupId, groupType, accessMode, seqNum);
        // The last constructor argument goes to the inherited recordFlags, not to this class's
        // flags field.
        recordFlags = memberState;
    }
}
