package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

/**
 * Holds one contact, or a group entry when built with the two-argument constructor. Every
 * constructor sets the same defaults; a status of -10 means no status has been received, which is
 * what hasStatus tests.
 */
public final class Contact2 {
    public Contact2() {
        status = -10;
        showRemark = true;
        gender = (byte)0;
        email = "";
        phones = new String[3];
        sendFlag = 0;
        isLocked = false;
        displayName = "";
        alias = "";
        location = "";
        company = "";
        school = "";
        lastMessage = null;
    }

    /**
     * The byte parameter named type is stored in sendFlag, and groupId is stored in type. A blank
     * remark leaves remark null. A blank nickname falls back to the id extracted from the URI.
     */
    public Contact2(String contactUri, String nickname, String remark, byte type, byte groupId) {
        this.status = -10;
        this.showRemark = true;
        this.gender = (byte)0;
        this.email = "";
        this.phones = new String[3];
        this.sendFlag = 0;
        this.isLocked = false;
        this.displayName = "";
        this.alias = "";
        this.location = "";
        this.company = "";
        this.school = "";
        this.lastMessage = null;
        this.sipUri = contactUri;
        if (remark != null && remark.trim().length() != 0) {
            this.remark = remark;
        }
        if (nickname == null || nickname.trim().length() == 0) {
            nickname = StringUtil.extractId(contactUri);
        }
        this.nickname = nickname;
        this.sendFlag = type;
        this.type = groupId;
        // Only when groupId is 1 and the URI is non-empty does shortName get the extracted id;
        // otherwise it stays null.
        if (groupId == 1 && contactUri != null && contactUri.length() > 0) {
            this.shortName = StringUtil.extractId(contactUri);
        }
    }

    /**
     * Reorders the last two arguments for the main constructor. The byte cast keeps only the low 8
     * bits of contactType, so 300 becomes 44.
     */
    public Contact2(String contactUri, String nickname, String remark, byte groupId, int contactType) {
        this(contactUri, nickname, remark, (byte)contactType, groupId);
    }

    /**
     * Sets only kind and nickname, so sipUri stays null for entries built this way.
     */
    public Contact2(byte groupType, String groupName) {
        this.status = -10;
        this.showRemark = true;
        this.gender = (byte)0;
        this.email = "";
        this.phones = new String[3];
        this.sendFlag = 0;
        this.isLocked = false;
        this.displayName = "";
        this.alias = "";
        this.location = "";
        this.company = "";
        this.school = "";
        this.lastMessage = null;
        this.kind = groupType;
        this.nickname = groupName;
    }

    /**
     * True when group is null or equals either of the two ConfigSession values.
     */
    public final boolean isVerified() {
        return this.group == null || this.group.equals(ConfigSession.zeroTime) || this.group.equals(ConfigSession.ZERO_DURATION);
    }

    public final String describe() {
        StringResources strings;
        String genderLabel;
        switch (this.gender) {
            case 1:
                strings = PrinofenMIDlet.instance.screen;
                genderLabel = strings.getString("COMPONENT_TEXT.UI_SEX_XIANSHENG");
                break;
            case 2:
                strings = PrinofenMIDlet.instance.screen;
                genderLabel = strings.getString("COMPONENT_TEXT.UI_SEX_NVSHI");
                break;
            default:
                strings = PrinofenMIDlet.instance.screen;
                genderLabel = strings.getString("COMPONENT_TEXT.UI_UNKNOW");
                break;
        }

        // This rewrites the field itself, so age "0" stays replaced with a fixed label after this
        // call.
        if (this.age != null && this.age.equals("0")) {
            this.age = "未设置";
        }

        // Only status 400 reads as online; every other value, including the unset -10, reads as
        // offline.
        return StringUtil.concat(new String[]{
                PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_FXH"),
                '：' + StringUtil.extractId(this.sipUri) + '[',
                (this.status == 400 ? PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ONLINE") :
                        PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_OFFLINE")),
                "]\n",
                PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_NICHENG"),
                '：' + this.nickname + '\n',
                PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_AGE"),
                '：' + this.age + ' ',
                PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XINGBIE"),
                '：' + genderLabel + '\n',
                PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XQDY"),
                '：' + (this.interests == null ? "" : this.interests)});
    }

    /**
     * Entries with type 1 ignore showRemark. Otherwise, showRemark false forces the bare id.
     * Either path stores the id into nickname when the nickname is blank.
     */
    public final String getDisplayName() {
        if (this.type == 1) {
            if (this.remark != null && this.remark.trim().length() != 0) {
                return this.remark;
            }

            if (this.nickname == null || this.nickname.trim().length() == 0) {
                this.nickname = StringUtil.extractId(this.sipUri);
            }

            return this.nickname;
        }

        if (!this.showRemark) {
            return StringUtil.extractId(this.sipUri);
        }

        if (this.remark != null && this.remark.trim().length() != 0) {
            return this.remark;
        }

        if (this.nickname == null || this.nickname.trim().length() == 0) {
            this.nickname = StringUtil.extractId(this.sipUri);
        }

        return this.nickname;
    }

    /**
     * Buckets raw status codes: 100–399 → 100, 400–499 → 400, 500–849 → 600, anything else
     * (including -10) → 0. For example, 450 gives 400.
     */
    public final int getStatusLevel() {
        int current = this.status;
        if (current >= 100 && current < 400) return 100;
        if (current >= 400 && current < 500) return 400;
        if (current >= 500 && current < 850) return 600;
        return 0;
    }

    public final boolean hasStatus() {
        return this.status != -10;
    }

    /**
     * Matches by the prefix of protocolName. A null or unmatched name gives 3.
     */
    public final byte getProtocolType() {
        if (this.protocolName != null) {
            if (this.protocolName.startsWith("PCCL")) return (byte)0;
            if (this.protocolName.startsWith("SMTP")
                    || this.protocolName.startsWith("PCKT")
                    || this.protocolName.startsWith("JTME")
                    || this.protocolName.startsWith("SYBA")
                    || this.protocolName.startsWith("SYMB")) return (byte)1;
            if (this.protocolName.startsWith("JTEA")) return (byte)4;
            if (this.protocolName.startsWith("WAPP")) return (byte)2;
            return (byte)3;
        }
        return (byte)3;
    }

    public String sipUri;
    public String nickname;
    public String remark;
    public String interests;
    public String age;
    public int status;
    public byte type;
    public byte gender;
    public String avatarUrl;
    public byte kind;
    public int groupId;
    public String group;
    public String email;
    public String[] phones;
    public String personalSign;
    public String protocolName;
    public int version;
    public String shortName;
    public int index;
    public int sendFlag;
    public boolean flagged;
    public boolean hasPhoto;
    public boolean isLocked;
    public boolean hidden;
    public boolean selected;
    public boolean isNew;
    public boolean hasNotes;
    public static int counter;
    public boolean showRemark;
    public String displayName;
    public String alias;
    public String location;
    public String company;
    public String school;
    public String lastMessage;
}
