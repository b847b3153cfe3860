/*
 * Record carrying a GroupInfo array; the second constructor also sets the inherited flags.
 */
package unnamed;

public final class GroupListResponse
    extends BaseRecord {

    public GroupInfo[] groups;

    public GroupListResponse() {
    }

    public GroupListResponse(long what, int type, int id, int arg1, int flag) {
        super(what, type, id, arg1);
        this.flags = flag;
    }

}
