package unnamed;

public final class GroupEntry extends BaseItem
{
    public String uri;
    public String name;
    public byte status;
    
    public GroupEntry() {
    }
    
    /**
     * Same as the base constructor, plus the status code.
     */
    public GroupEntry(final long id, final int first, final int second, final int third, final int flags) {
        super(id, first, second, third);
        this.statusCode = flags;
    }
}
