/*
 * Turns WBXML token streams from a WbxmlReader into model objects: profiles, contact lists, group
 * records, notices and settings. Each reader method pulls events with reader.next() until it
 * returns false, and picks fields by the event's token, parentToken and kind, so one token number
 * can mean different things under different parents. Some methods keep state across events in
 * locals, such as the last field name or the ContactInfo being built, and append it when a kind 2
 * event with a set token arrives; others let readUntil gather one record's tags into a Hashtable
 * at a time. Several methods also write this class's own fields (contactFlags, sessionType) or its
 * static STATE_ bytes, which every instance shares. readPayload routes a message to one of the
 * readers by its type.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatSession implements EventListener, Runnable {

    public Vector items;
    public EventQueueExecutor executor;
    public static UserProfile currentProfile;
    public static ServerNoticePager pager;

    private static ChatSession instance;

    public static String zeroTime = "00:00:00";
    public static String zeroDuration = "0.0:0:0";
    public static String maxDuration = "36500.00:00:00";

    public boolean running;

    public static String separator = "\u007f";

    /**
     * Not final: readLevels overwrites STATE_NONE, STATE_IDLE, STATE_ACTIVE and STATE_READY from
     * server values, and because they are static the new values apply to every instance; until
     * then these initializers hold.
     */
    public static byte STATE_NONE = -1;
    public static byte STATE_IDLE = 0;
    public static byte STATE_ACTIVE = 1;
    public static byte STATE_READY = 1;

    /**
     * readContacts compares each entry's uri to this to find the user's own entry; while it is
     * null, String.equals returns false and no entry is treated as the user's own.
     */
    public static String currentUri;
    /**
     * Set from element 1 of findBuddyGroups' result, cast to Byte, when an "sms" value is read for
     * the own entry in readContacts or in applySettingResponse.
     */
    public byte sessionType;
    private Vector pending;

    /**
     * Six slots in the order phone, birthday, contact, buddy, ivr, email, as filled by
     * readContactFlags, which replaces the whole array rather than editing it.
     */
    public String[] contactFlags = {"0", "1", "1", "2", "2", "1"};

    private static String[] labels;

    /**
     * Copies text from kind 3 events whose parent token is 735170 into the profile and skips every
     * other event. A null text leaves the field as it was; kind goes through Byte.parseByte, so a
     * non-numeric or out-of-range value such as "200" throws NumberFormatException out of the
     * method.
     */
    public final void readProfile(UserProfile profile, WbxmlReader reader) {
        while (reader.next()) {
            if (reader.parentToken == 735170 && reader.kind == 3) {
                        if (reader.token == 735129) {
                            if (reader.text != null) {
                            }
                        } else if (reader.token == 735104) {
                            if (reader.text != null) {
                                profile.name = reader.text;
                            }
                        } else if (reader.token == 735105) {
                            if (reader.text != null) {
                                profile.url = reader.text;
                            }
                        } else if (reader.token == 735106) {
                            if (reader.text != null) {
                                profile.kind = Byte.parseByte(reader.text);
                            }
                        } else if (reader.token == 735107) {
                            if (reader.text != null) {
                                profile.title = reader.text;
                            }
                        } else if (reader.token == 735108) {
                            if (reader.text != null) {
                                profile.address = reader.text;
                            }
                        } else if (reader.token == 735113) {
                            if (reader.text != null) {
                            }
                        }
                    }
        }
    }

    /**
     * Builds one ContactInfo per entry: a uri event under parent 216772 starts it, the events that
     * follow fill it, and a kind 2 event with token 216772 appends it to contacts.items. fieldName
     * and skipFlag live across events, so each kind 4 value is read against the most recent field
     * name event.
     */
    public final void readContacts(NodeList contacts, WbxmlReader reader) {
        String fieldName = null;
        int skipFlag = 0;
        ContactInfo info = null;

        while (reader.next()) {
            if (reader.kind == 3) {
                if (reader.parentToken == 216772) {
                    if (reader.token == 216705) {
                        // Matching currentUri sets skipFlag instead of starting a ContactInfo, so
                        // the events handled below update this session rather than a contact.
                        if (reader.text.equals(currentUri)) {
                            // the user's own entry
                            skipFlag = 1;
                        } else {
                            info = new ContactInfo();
                            info.uri = reader.text;
                        }
                    } else if (reader.token == 216706) {
                        String status = reader.text;
                        // Only "404" and "200" change useUriName; any other status leaves the
                        // ContactInfo default.
                        if (status.equals("404")) {
                            info.useUriName = false;
                        } else if (status.equals("200")) {
                            info.useUriName = true;
                        }
                    }
                }

                // While skipFlag is set, only field names and the group event are looked at, and
                // the continue keeps these events out of the contact branch below, where info
                // would be written.
                if (skipFlag != 0) {
                    if (reader.parentToken == 216775) {
                        if (reader.token == 216704) {
                            fieldName = reader.text;
                        }
                    } else if (reader.parentToken == 216773) {
                        if (reader.token == 216711) {
                            if (reader.text != null && reader.text.trim().length() != 0) {
                                String groupVal = reader.text;
                                groupVal.indexOf("temp-group");
                            }
                        }
                    }
                    continue;
                }

                if (skipFlag == 0) {
                    if (reader.parentToken == 216773) {
                        if (reader.token == 216707) {
                            info.clientTag = reader.text;
                        } else if (reader.token == 216708) {
                            // Integer.parseInt of the text, so a non-numeric status throws out of
                            // the method.
                            info.presenceStatus = Integer.parseInt(reader.text);
                        } else if (reader.token == 216709) {
                        } else if (reader.token == 216711) {
                            // A non-blank group value marks pendingAdd and sets blocked when it
                            // contains "temp-group": "temp-group" gives blocked true, "friends"
                            // gives false. A blank or null value clears blocked but leaves
                            // pendingAdd untouched.
                            if (reader.text != null && reader.text.trim().length() != 0) {
                                String groupVal = reader.text;
                                info.pendingAdd = true;
                                info.blocked = groupVal.indexOf("temp-group") != -1;
                            } else {
                                info.blocked = false;
                            }
                        }
                    } else if (reader.parentToken == 216774) {
                        if (reader.token == 216712) {
                            info.nickname = reader.text;
                        } else if (reader.token == 216713) {
                            info.intro = reader.text;
                        } else if (reader.token == 216714) {
                        }
                    } else if (reader.parentToken == 216775) {
                        if (reader.token == 216704) {
                            fieldName = reader.text;
                        }
                    } else if (reader.parentToken == 216777) {
                    }
                }
            } else if (reader.kind == 4) {
                // A kind 4 event carries the value for the last field name read; "sms" goes to
                // sessionType for the own entry or to groupName otherwise, while "mobile-no" and
                // "score-level" only apply to other contacts.
                if (fieldName != null) {
                    if (fieldName.equals("sms")) {
                        if (skipFlag != 0) {
                            sessionType = ((Byte) findBuddyGroups(reader.text)[1]).byteValue();
                        } else {
                            info.groupName = reader.text;
                        }
                    } else if (fieldName.equals("mobile-no")) {
                        if (skipFlag == 0) {
                            info.mobile = reader.text;
                        }
                    } else if (fieldName.equals("score-level")) {
                        if (skipFlag == 0) {
                            String levelStr = reader.text;
                            // Blank levels are skipped; other text goes through Integer.parseInt
                            // and throws NumberFormatException if it is not numeric.
                            if (levelStr != null && levelStr.trim().length() > 0) {
                                info.groupIndex = Integer.parseInt(levelStr);
                            }
                        }
                    }
                }
            } else if (reader.kind == 2 && reader.token == 216772) {
                contacts.items.addElement(info);
            }
        }
    }

    /**
     * Parses "key=value" pairs separated by ";" from text under either of two parent tokens.
     * Example: "phone=3;email=0" yields {"3","1","1","2","2","0"}; unknown keys are ignored.
     */
    public final void readContactFlags(WbxmlReader reader) throws Exception {
        String flagStr = null;
        // Starts from fresh defaults on every call, so a key missing from this response reverts to
        // its default instead of keeping the previous contactFlags value.
        String[] fields = {"0", "1", "1", "2", "2", "1"};

        while (reader.next()) {
            if (reader.parentToken == 741314 || reader.parentToken == 741826) {
                if (reader.kind == 3 && (reader.token == 741250 || reader.token == 741760)) {
                    flagStr = reader.text;
                    if (flagStr == null) continue;
                    String[] entries = StringUtil.split(flagStr, ";");
                    for (byte i = 0; i < entries.length; i = (byte)(i + 1)) {
                        String[] kv = StringUtil.split(entries[i], "=");
                        if (kv[0].equals("phone")) {
                            fields[0] = kv[1];
                        } else if (kv[0].equals("birthday")) {
                            fields[1] = kv[1];
                        } else if (kv[0].equals("contact")) {
                            fields[2] = kv[1];
                        } else if (kv[0].equals("buddy")) {
                            fields[3] = kv[1];
                        } else if (kv[0].equals("ivr")) {
                            fields[4] = kv[1];
                        } else if (kv[0].equals("email")) {
                            fields[5] = kv[1];
                        }
                    }
                }
            }
        }
        // Assigned only after the whole stream is read; if anything above throws, contactFlags
        // keeps its old array.
        contactFlags = fields;
    }

    /**
     * Reads the same ";"-separated "key=value" format and writes the static STATE_ bytes, so the
     * result is seen by every ChatSession. Example: "ivr=2;presence=0" sets STATE_NONE to 2 and
     * STATE_READY to 0 and leaves the other two as they were.
     */
    public final void readLevels(WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.parentToken == 741571) {
                if (reader.kind == 3) {
                    if (reader.token == 741507) {
                        if (reader.text != null) {
                            String[] entries = StringUtil.split(reader.text, ";");
                            for (short i = 0; i < entries.length; i = (short)(i + 1)) {
                                String[] kv = StringUtil.split(entries[i], "=");
                                if (kv[0].equals("ivr")) {
                                    STATE_NONE = Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("identity")) {
                                    STATE_IDLE = Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("phone")) {
                                    // The phone and email values are parsed and discarded, so a
                                    // non-numeric value still throws NumberFormatException and
                                    // ends the parse.
                                    Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("email")) {
                                    Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("birthday")) {
                                    STATE_ACTIVE = Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("presence")) {
                                    STATE_READY = Byte.parseByte(kv[1]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads one record per readUntil call, each bounded by limitToken, and appends a ContactInfo
     * for every record until readUntil returns false. A result of "200" with token 736665 equal to
     * "0", or any result other than "200", yields a bare entry holding only uri, with useUriName
     * false and modified true.
     */
    public final void readResponses(ListMessage resultList, WbxmlReader reader, int limitToken) throws Exception {
        String uri = null;
        String resultCount = null;
        String avatarUrl = null;

        Hashtable tagMap = new Hashtable();
        boolean p;
        while (true) {
            // Cleared before each record so tags from an earlier record never fill fields of the
            // next one.
            tagMap.clear();
            p = reader.readUntil(limitToken, tagMap);
            if (!p) return;

            uri = (String) tagMap.get(new Integer(736642));
            resultCount = (String) tagMap.get(new Integer(736645));
            if (resultCount.equals("200")) {
                ContactInfo info;
                String disabled = (String) tagMap.get(new Integer(736665));
                if (disabled != null && disabled.equals("0")) {
                    info = new ContactInfo();
                    info.uri = uri;
                    info.useUriName = false;
                    info.modified = true;
                    resultList.items.addElement(info);
                } else {
                    info = new ContactInfo();
                    avatarUrl = (String) tagMap.get(new Integer(736643));
                    info.avatarUrl = avatarUrl;
                    info.uri = uri;

                    // modified stays false only when the buddy list already holds this uri with an
                    // equal avatarUrl; a new uri or a changed avatar sets it.
                    ContactInfo existing = (ContactInfo) BuddyList.getInstance().buddyMap
                            .get(info.uri);
                    if (existing != null && existing.avatarUrl.equals(info.avatarUrl)) {
                        // avatars match — no modification
                    } else {
                        info.modified = true;
                    }

                    info.mobile = (String) tagMap.get(new Integer(736647));
                    info.nickname = (String) tagMap.get(new Integer(736648));
                    info.remark = (String) tagMap.get(new Integer(736646));
                    info.intro = (String) tagMap.get(new Integer(736655));

                    info.phones[0] = (String) tagMap.get(new Integer(736669));
                    info.phones[1] = (String) tagMap.get(new Integer(736670));
                    info.phones[2] = (String) tagMap.get(new Integer(736671));

                    String zone = (String) tagMap.get(new Integer(736672));
                    // A blank or missing zone leaves index at its default; other text that is not
                    // a number throws NumberFormatException out of the method.
                    if (zone != null && zone.trim().length() > 0) {
                        info.index = Integer.parseInt(zone);
                    }

                    String showMail = (String) tagMap.get(new Integer(736651));
                    // email is copied only when token 736651 is "1"; otherwise it stays unset even
                    // if the address is present.
                    if (showMail != null && showMail.equals("1")) {
                        info.email = (String) tagMap.get(new Integer(736650));
                    }

                    String genderStr = (String) tagMap.get(new Integer(736649));
                    if (genderStr != null && genderStr.trim().length() > 0) {
                        try {
                            info.sex = Byte.parseByte(genderStr);
                        } catch (NumberFormatException ex) {
                            // bad value — ignore
                        }
                    }

                    // ready is set only when the tag is present, "1" giving true and anything else
                    // false.
                    String rtv = (String) tagMap.get(new Integer(736664));
                    if (rtv != null) {
                        info.ready = rtv.equals("1");
                    }

                    resultList.items.addElement(info);
                }
            } else {
                ContactInfo info = new ContactInfo();
                info.uri = uri;
                info.useUriName = false;
                info.modified = true;
                resultList.items.addElement(info);
            }
        }
    }

    /**
     * Token checks ignore kind and parentToken, so every event carrying a listed token overwrites
     * its field and the last one wins. Blank type text is skipped and non-numeric type text is
     * swallowed, leaving group.type as it was.
     */
    public final void readSummary(GroupEntry group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 738690) {
                group.number = reader.text;
            } else if (reader.token == 739456 || reader.token == 739200 || reader.token == 738946) {
                String typeStr = reader.text;
                try {
                    if (typeStr.trim().length() > 0) {
                        group.type = Byte.parseByte(typeStr);
                    }
                } catch (NumberFormatException ex) {
                    // bad type
                }
            } else if (reader.token == 739457 || reader.token == 738944) {
                group.name = reader.text;
            }
        }
    }

    /**
     * count goes through Byte.parseByte, so it must lie in -128..127; "200" throws
     * NumberFormatException, which is not caught here. flag gets -100 when its text is blank or
     * null, which records that no value came.
     */
    public final void readDetails(GroupItem group, WbxmlReader reader) throws Exception {
        String maxStr = null;
        while (reader.next()) {
            if (reader.token == 739977) {
                group.name = reader.text;
            } else if (reader.token == 739968) {
                group.groupName = reader.text;
            } else if (reader.token == 739969) {
                maxStr = reader.text;
                if (maxStr.trim().length() > 0) {
                    group.count = Byte.parseByte(maxStr);
                }
            } else if (reader.token == 739970) {
                group.description = reader.text;
            } else if (reader.token == 739971) {
                String s = reader.text;
                if (s != null && s.trim().length() > 0) {
                    group.flag = Byte.parseByte(s);
                } else {
                    group.flag = -100;
                }
            }
        }
    }

    /**
     * Each event is handled inside its own try, so a NumberFormatException from flag or count
     * skips just that event and the loop goes on.
     */
    public final void readInfo(GroupItem group, WbxmlReader reader) throws Exception {
        String temp;
        while (reader.next()) {
            try {
                if (reader.token == 737161) {
                    group.name = reader.text;
                }

                // Token 737152 means different things by parent: under 737220 it sets type 12 and
                // groupName, under 737222 it sets type 26 and code, and under any other parent it
                // is skipped.
                if (reader.token == 737152) {
                    if (reader.parentToken == 737220) {
                        group.type = 12;
                        group.groupName = reader.text;
                    } else {
                        if (reader.parentToken != 737222) continue;
                        group.type = 26;
                        group.code = reader.text;
                    }
                } else if (reader.token == 737153) {
                    group.description = reader.text;
                } else if (reader.token == 737154) {
                    if (reader.text != null && reader.text.trim().length() > 0) {
                        group.flag = StringUtil.toByte(reader.text);
                    }
                } else if (reader.token == 737162) {
                    temp = reader.text;
                    if (temp.trim().length() > 0) {
                        group.count = Integer.parseInt(temp);
                    }
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }
    }

    /**
     * Like the methods that follow it, maps a pair of tokens onto the group, and later events
     * overwrite earlier ones.
     */
    public final void applyGroupResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 737409) {
                group.name = reader.text;
            } else if (reader.token == 737408) {
                group.groupName = reader.text;
            }
        }
    }

    public final void applyBuddyResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 737665) {
                group.name = reader.text;
            } else if (reader.token == 737664) {
                group.groupName = reader.text;
            }
        }
    }

    /**
     * Stores the second token in code, not in groupName as the two methods above do.
     */
    public final void applyBlockResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 737921) {
                group.name = reader.text;
            } else if (reader.token == 737920) {
                group.code = reader.text;
            }
        }
    }

    /**
     * Fills text, url and label of the notice from three tokens; absent tokens leave those fields
     * unchanged.
     */
    public final void readLink(NotifyMessage notify, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 738690) {
                notify.text = reader.text;
            } else if (reader.token == 738688) {
                notify.url = reader.text;
            } else if (reader.token == 738689) {
                notify.label = reader.text;
            }
        }
    }

    /**
     * members is created only on a kind 1 event with token 740547 or 740803, and an existing
     * Vector is reused without clearing, so member tokens append to whatever it already holds.
     * Member tokens need that vector to exist before they arrive.
     */
    public final void applyUnblockResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 740482 || reader.token == 740737) {
                group.name = reader.text;
            } else if (reader.kind == 1 && (reader.token == 740547 || reader.token == 740803)) {
                if (group.members == null) {
                    group.members = new Vector(3);
                }
            } else if (reader.token == 740480 || reader.token == 740736) {
                group.members.addElement(reader.text);
            }
        }
    }

    /**
     * index comes from parent 735939; under parent 735940 a field name event is followed by a kind
     * 4 value, and only the "sms" value is used, written to sessionType as readContacts does.
     */
    public final void applySettingResponse(GroupItem group, WbxmlReader reader) throws Exception {
        String field = null;
        while (reader.next()) {
            if (reader.parentToken == 735939) {
                if (reader.kind == 3 && reader.token == 735872) {
                    group.index = Integer.parseInt(reader.text);
                }
            } else if (reader.parentToken == 735940) {
                if (reader.kind == 3 && reader.token == 735874) {
                    field = reader.text;
                } else if (reader.kind == 4 && field != null && field.equals("sms")) {
                    sessionType = ((Byte) findBuddyGroups(reader.text)[1]).byteValue();
                }
            }
        }
    }

    /**
     * Each field accepts either of two tokens, and the last matching event wins.
     */
    public final void applyProfileResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 733569 || reader.token == 733825) {
                group.name = reader.text;
            } else if (reader.token == 733568 || reader.token == 733824) {
                group.groupName = reader.text;
            }
        }
    }

    /**
     * Each record bounded by token 744902 becomes one ContactInfo appended to entries.entries; the
     * loop ends when readUntil returns false.
     */
    public final void readSubscriptions(EntryList entries, WbxmlReader reader) throws Exception {
        String key;
        ContactInfo info;
        Hashtable tagMap = new Hashtable();
        boolean p;
        while (true) {
            tagMap.clear();
            p = reader.readUntil(744902, tagMap);
            if (!p) return;

            key = null;
            info = new ContactInfo();
            info.uri = StringUtil.getString(tagMap, 744842);
            info.nickname = StringUtil.getString(tagMap, 744833);
            String genderStr = StringUtil.getString(tagMap, 744836);
            info.sex = StringUtil.toByte(genderStr);
            info.age = StringUtil.getString(tagMap, 744843);
            info.intro = StringUtil.getString(tagMap, 744844);
            key = StringUtil.getString(tagMap, 744840);
            // Only "0" gives presenceStatus 400; any other value, including a missing one, gives
            // 0, and calling equals on the constant does not fail on null.
            if ("0".equals(key)) {
                info.presenceStatus = 400;
            } else {
                info.presenceStatus = 0;
            }
            entries.entries.addElement(info);
        }
    }

    /**
     * Builds one ContactInfo and appends it on the kind 2 event with token 738244, then returns at
     * once and leaves later events in the reader; if the stream ends first, nothing is appended.
     */
    public final void readNote(ListMessage notify, WbxmlReader reader) throws Exception {
        ContactInfo info = new ContactInfo();

        while (reader.next()) {
            if (reader.token == 738194) {
                info.avatarUrl = reader.text;
            } else if (reader.token == 738176) {
                info.uri = reader.text;
            } else if (reader.token == 738177) {
                info.localName = reader.text;
                // hidden becomes true whenever a local name is present, even an empty one.
                if (info.localName != null) {
                    info.hidden = true;
                }
            } else if (reader.kind == 2 && reader.token == 738244) {
                notify.items.addElement(info);
                return;
            }
        }
    }

    /**
     * Maps role to memberStatus: 1 gives 3, 2 gives 5 and 3 gives 4; any other role leaves
     * memberStatus unchanged. A non-numeric role throws NumberFormatException.
     */
    public final void readStatus(GroupInfo group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 746371) {
                group.role = Byte.parseByte(reader.text);
                switch (group.role) {
                    case 1:
                        group.memberStatus = 3;
                        break;
                    case 2:
                        group.memberStatus = 5;
                        break;
                    case 3:
                        group.memberStatus = 4;
                        break;
                }
            } else if (reader.token == 746368) {
                group.groupNumber = reader.text;
            }
        }
    }

    /**
     * Collects tag texts into tagMap and, on each kind 2 event under parent 745666, turns them
     * into a GroupInfo and clears the map for the next row. At the end it copies the rows, in
     * order, into container.entries; no rows gives a zero-length array.
     */
    public final void readTable(ArrayItem container, WbxmlReader reader) throws Exception {
        Vector groups = new Vector();
        Hashtable tagMap = new Hashtable();
        while (reader.next()) {
            if (reader.token == 745606) {
                // These two values are parsed and discarded, so non-numeric text throws
                // NumberFormatException.
                Integer.parseInt(reader.text);
            } else if (reader.token == 745607) {
                Integer.parseInt(reader.text);
            }

            if (reader.token == 745608) {
                tagMap.put(new Integer(745608), reader.text);
            } else if (reader.token == 745609) {
                tagMap.put(new Integer(745609), reader.text);
            } else if (reader.token == 745601) {
                tagMap.put(new Integer(745601), reader.text);
            } else if (reader.token == 745610) {
                tagMap.put(new Integer(745610), reader.text);
            } else if (reader.token == 745613) {
                tagMap.put(new Integer(745613), reader.text);
            } else if (reader.token == 745614) {
                tagMap.put(new Integer(745614), reader.text);
            } else if (reader.token == 745611) {
                tagMap.put(new Integer(745611), reader.text);
            } else if (reader.token == 745612) {
                tagMap.put(new Integer(745612), reader.text);
            }

            if (reader.kind == 2 && reader.parentToken == 745666) {
                GroupInfo group = new GroupInfo();
                group.groupNumber = StringUtil.getString(tagMap, 745608);
                group.groupName = StringUtil.getString(tagMap, 745609);
                String catCode = StringUtil.getString(tagMap, 745601);
                // category, memberCount and maxMembers go through Integer.parseInt, so a
                // non-numeric value in any row throws and ends the whole table before
                // container.entries is set.
                group.category = Integer.parseInt(catCode);
                group.description = StringUtil.getString(tagMap, 745610);
                String verifyModeStr = StringUtil.getString(tagMap, 745613);
                group.verifyMode = StringUtil.toByte(verifyModeStr);
                StringUtil.getString(tagMap, 745614);
                String memberCountStr = StringUtil.getString(tagMap, 745611);
                group.memberCount = Integer.parseInt(memberCountStr);
                String maxMembersStr = StringUtil.getString(tagMap, 745612);
                group.maxMembers = Integer.parseInt(maxMembersStr);
                groups.addElement(group);
                // Clearing here keeps one row's tags from carrying into the next.
                tagMap.clear();
            }
        }

        // Sized from the vector, so the array holds exactly the rows seen.
        container.entries = new GroupInfo[groups.size()];
        int idx = 0;
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            container.entries[idx] = (GroupInfo) e.nextElement();
            idx++;
        }
    }

    /**
     * Works like readNote with its own tokens: it appends on the kind 2 event with token 738500
     * and returns.
     */
    public final void readMessage(ListMessage notify, WbxmlReader reader) throws Exception {
        ContactInfo info = new ContactInfo();

        while (reader.next()) {
            if (reader.token == 738449) {
                info.avatarUrl = reader.text;
            } else if (reader.token == 738432) {
                info.uri = reader.text;
            } else if (reader.token == 738433) {
                info.localName = reader.text;
                if (info.localName != null) {
                    info.hidden = true;
                }
            } else if (reader.kind == 2 && reader.token == 738500) {
                notify.items.addElement(info);
                return;
            }
        }
    }

    /**
     * Dispatches on msg.type: 915 goes to readInfo and 927 to applyGroupResponse; for any other
     * type the reader is left unread.
     */
    public final void readPayload(BaseItem msg, WbxmlReader reader) throws Exception {
        int kind = msg.type;
        if (kind == 915) {
            readInfo(msg, reader);
        } else if (kind == 927) {
            applyGroupResponse(msg, reader);
        }
    }

}
