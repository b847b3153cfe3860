/*
 * Holds one contact's profile and presence fields or, through the two-argument constructor, a
 * group header row whose name sits in nickname. When the local name and nickname are blank, the
 * name constructors and getDisplayName fall back to the number taken from the URI, and they write
 * that fallback into nickname. Presence is kept as a raw code where -10 means none: getStatusGroup
 * buckets it, hasPresence tests for the sentinel and buildInfoText turns it into online or offline
 * text. The remaining methods only read fields, except that buildInfoText replaces an age of "0"
 * in place.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

/**
 * 联系人信息
 */
public final class ContactInfo
{
    public boolean isVisible = false;
    public boolean hidden;
    public byte groupType;                                  // 组别
    public String uri;                                      // 联系人URI
    public String nickname = "";                            // 昵称
    public String localName;                                // 本地昵称
    public String email;
    public byte relationType;                               // 关系类型
    public int flags;
    public int lastSeen;
    /**
     * hasPresence tests for exactly this initial value, so clearing presence means setting -10
     * again; getStatusGroup maps it to 0.
     */
    public int presenceStatus = -10;                        // 在线状态 (-10表示无在线信息)
    public String intro;                                    // 心情短语
    public String clientTag;                                // 客户端标签
    public boolean pendingAdd;
    public boolean ready;
    public int groupIndex = -1;
    /**
     * Only getDisplayName reads this, and only for relation types other than 1; false makes those
     * contacts show the URI number even when they have names.
     */
    public boolean useUriName = true;                       // 是否使用昵称显示
    public String groupName;                                // 所在组名
    public String mobile;                                   // 手机号
    public byte sex = 0;                                    // 性别 (0未知,1男,2女)
    public boolean blocked;
    public String avatarUrl = "";
    public String[] phones = new String[3];
    public int index;
    public String hometown;
    public int categoryId = 0;                              // 分类ID
    public String age;                                      // 年龄
    public boolean modified = false;
    public String title = "";
    public String userId = "";
    public String contactListVersion = "";
    public String prinofenId = "";
    public String remark = "";
    public String personalNote = null;
    public String province;
    public String city;
    public String company;

    public ContactInfo() { }

    /**
     * 构造联系人
     * @param uri 联系人URI
     * @param nickname 昵称
     * @param localName 本地昵称
     * @param categoryId 分类ID
     * @param relationType 关系类型
     */
    public ContactInfo(String uri, String nickname, String localName, byte categoryId, byte relationType) {
        this.uri = uri;
        // A blank or whitespace-only local name leaves the field null; getDisplayName treats null
        // and blank the same way.
        if (localName != null && localName.trim().length() != 0) {
            this.localName = localName;
        }
        if (nickname != null && nickname.trim().length() != 0) {
            this.nickname = nickname;
        } else {
            // A missing or blank nickname falls back to the number derived from the URI, so the
            // entry still has a label to show.
            this.nickname = StringUtil.uriToNumber(uri);
        }
        this.categoryId = categoryId;
        this.relationType = relationType;
        // Only relation type 1 with a non-empty URI also fills mobile from that number; other
        // contacts keep mobile null.
        if (relationType == 1 && uri != null && uri.length() > 0) {
            mobile = StringUtil.uriToNumber(uri);
        }
    }

    /**
     * 构造联系人
     * @param uri 联系人URI
     * @param nickname 昵称
     * @param localName 本地昵称
     * @param relationType 关系类型
     * @param categoryId 分类ID
     */
    public ContactInfo(String uri, String nickname, String localName, byte relationType, int categoryId) {
        // The arguments arrive in the other order and are reordered for the main constructor; the
        // int category is narrowed to byte first, so 300 is stored as 44.
        this(uri, nickname, localName, (byte) categoryId, relationType);
    }

    /**
     * 构造分组信息项
     * @param groupType 组别
     * @param groupName 组名
     */
    public ContactInfo(byte groupType, String groupName) {
        // In the group-header form the name is stored in nickname and uri stays null, so with the
        // default useUriName getDisplayName returns that name when it is non-blank.
        this.groupType = groupType;
        this.nickname = groupName;
    }

    /**
     * 所在组是否为空或默认组
     * @return true表示组名为空或是默认值
     */
    public final boolean isUngrouped() {
        // A null value and the two no-time-left strings zeroTime and zeroDuration all count as default.
        return groupName == null || groupName.equals(ChatSession.zeroTime) || groupName.equals(ChatSession.zeroDuration);
    }

    /**
     * 构造个人基本信息文本
     * @return 信息文本
     */
    public final String buildInfoText() {
        String sexDesc = "";
        // Sex 1 and 2 pick the two gendered bundle strings; 0 and any other value show the unknown
        // text.
        switch (this.sex) {
        case 1:
            sexDesc = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_XIANSHENG");
            break;
        case 2:
            sexDesc = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_NVSHI");
            break;
        default:
            sexDesc = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_UNKNOW");
            break;
        }
        // The placeholder replaces age in the field itself, so later readers of age see it rather
        // than "0".
        if (this.age != null && this.age.equals("0")) {
            this.age = "未设置";
        }
        // The lines read label：number[status], label：nickname, label：age label：sex, label：intro.
        // Only presenceStatus exactly 400 shows online, so 450, which getStatusGroup puts with
        // 400, still shows offline.
        return StringUtil.concat(new String[] {
            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXH"),
            '\uFF1A' + StringUtil.uriToNumber(this.uri) + '[',
            this.presenceStatus == 400 ?
                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ONLINE") :
                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_OFFLINE"),
            "]\n",
            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NICHENG"),
            '\uFF1A' + this.nickname + '\n',
            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_AGE"),
            '\uFF1A' + this.age + ' ',
            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XINGBIE"),
            '\uFF1A' + sexDesc + '\n',
            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XQDY"),
            '\uFF1A' + (this.intro == null ? "" : this.intro)
        });
    }

    /**
     * 取显示名称 (本地名称优先，其次昵称，最后为URI号码)
     * @return 显示名称
     */
    public final String getDisplayName() {
        // Relation type 1 ignores useUriName. Both branches then prefer a non-blank localName,
        // else a non-blank nickname, else the URI number, which is also saved into nickname.
        if (this.relationType == 1) {
            if (this.localName == null || this.localName.trim().length() == 0) {
                if (this.nickname == null || this.nickname.trim().length() == 0) {
                    this.nickname = StringUtil.uriToNumber(this.uri);
                }
                return this.nickname;
            }
            return this.localName;
        }
        if (!this.useUriName) {
            return StringUtil.uriToNumber(this.uri);
        }
        if (this.localName == null || this.localName.trim().length() == 0) {
            if (this.nickname == null || this.nickname.trim().length() == 0) {
                this.nickname = StringUtil.uriToNumber(this.uri);
            }
            return this.nickname;
        }
        return this.localName;
    }

    /**
     * 取presenceStatus归类后的状态 (100-399为100,400-499为400,500-849为600,其余为0)
     * @return 状态码
     */
    public final int getStatusGroup() {
        // The ranges are half-open: 250 gives 100, 450 gives 400 and 700 gives 600, while 850, 99
        // and the -10 no-presence value give 0.
        int status = this.presenceStatus;
        int result = 0;
        if (status >= 100 && status < 400) {
            result = 100;
        }
        else if (status >= 400 && status < 500) {
            result = 400;
        }
        else if (status >= 500 && status < 850) {
            result = 600;
        }
        return result;
    }

    /**
     * 是否存在在线信息
     * @return true表示存在
     */
    public final boolean hasPresence() {
        return this.presenceStatus != -10;
    }

    /**
     * 取客户端标签对应的客户端类型
     * @return 0:PCCL 1:其他 2:WAPP 3:无标签 4:JTEA
     */
    public final byte getClientType() {
        // Prefixes are tested in the order PCCL, JTEA, WAPP, so a tag like "WAPP1" gives 2, any
        // other non-null tag gives 1 and a null tag gives 3.
        if (this.clientTag != null) {
            if (this.clientTag.startsWith("PCCL")) {
                return (byte) 0;
            }
            if (this.clientTag.startsWith("JTEA")) {
                return (byte) 4;
            }
            if (this.clientTag.startsWith("WAPP")) {
                return (byte) 2;
            }
            return (byte) 1;
        }
        return (byte) 3;
    }
}
