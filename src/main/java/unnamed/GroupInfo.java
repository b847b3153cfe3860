/*
 * Holds one group's details as public fields and turns them into text for display. describe()
 * builds a multi-line summary of the verification mode, group number, name with member count and
 * limit, and category. getDisplayText() builds the list label and, as a side effect, stores in
 * textWidth how many characters the trailing tag or count takes, so that field is only current
 * after each call.
 */
package unnamed;

public final class GroupInfo extends BaseItem
{
    public int category;
    public int onlineCount;
    public String groupNumber;
    public String groupName;
    public byte role;
    public int memberCount;
    public int maxMembers;
    public String lastMessage;
    public String description;
    public String remark;
    public String owner;
    public byte verifyMode;
    public byte status;
    public byte deleteReason;
    public byte memberStatus;
    public int textWidth;
    
    /**
     * Every constructor sets the same defaults; -1 marks category and role as not set.
     */
    public GroupInfo() {
        this.groupName = "群组";
        this.category = -1;
        this.role = -1;
        this.textWidth = 0;
    }
    
    public GroupInfo(final long id, final int first, final int second, final int third, final int flags) {
        super(id, first, second, third);
        this.groupName = "群组";
        this.category = -1;
        this.role = -1;
        this.textWidth = 0;
        this.statusCode = flags;
    }
    
    public GroupInfo(final long id, final int first, final int second, final int third) {
        super(id, first, second, third);
        this.groupName = "群组";
        this.category = -1;
        this.role = -1;
        this.textWidth = 0;
    }
    
    /**
     * verifyMode 1, 2 and 3 each pick a fixed answer, and any other value leaves str null, which
     * StringBuffer appends as the text null.
     */
    public final String describe() {
        final StringBuffer sb = new StringBuffer();
        String str = null;
        switch (this.verifyMode) {
            case 1: {
                str = "否";
                break;
            }
            case 2: {
                str = "全部拒绝";
                break;
            }
            case 3: {
                str = "是";
                break;
            }
        }
        sb.append("需要验证： ");
        sb.append(str);
        sb.append("\n");
        sb.append("群号码： ");
        sb.append(StringUtil.uriToNumber(this.groupNumber));
        sb.append("\n");
        sb.append("群名称：");
        sb.append(this.groupName);
        sb.append('(');
        sb.append(this.memberCount);
        sb.append('/');
        sb.append(this.maxMembers);
        sb.append(')');
        sb.append("\n");
        sb.append("群分类： ");
        // When category is not set, the text ends with the category label and no value after it.
        if (this.category != -1) {
            sb.append(GroupListLoader.getInstance().getCategoryLabel(this.category));
        }
        return sb.toString();
    }
    
    /**
     * memberStatus 4 or 5 adds a bracketed tag and drops the online/total counts. Every other
     * value gives name(online/members). For example, a group with the default name, 3 online and
     * 10 members gives 群组(3/10): 8 characters with "(" at index 2, so textWidth is 6.
     */
    public final String getDisplayText() {
        this.textWidth = 0;
        String s = "";
        boolean b = false;
        switch (this.memberStatus) {
            case 4: {
                s = "[等待加入]";
                b = true;
                break;
            }
            case 5: {
                s = "[拒绝]";
                b = true;
                break;
            }
        }
        String str;
        if (b) {
            str = new StringBuffer().append(this.groupName).append(s).toString();
        }
        else {
            str = new StringBuffer().append(this.groupName).append(s).append('(').append(this.onlineCount).append('/').append(this.memberCount).append(')').toString();
        }
        if (b) {
            // textWidth counts the characters from the first "[" to the end, measured in
            // characters rather than pixels.
            this.textWidth = str.length() - str.indexOf("[");
        }
        else {
            this.textWidth = str.length() - str.indexOf("(");
        }
        return str;
    }
}
