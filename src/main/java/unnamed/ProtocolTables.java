/*
 * Maps Integer ids to protocol strings in five Hashtables: SIP method names, SIP code letters,
 * service names, element names and attribute names. One shared object holds them. The first
 * getInstance call runs the constructor, which creates the five tables and then calls initTables
 * to fill them, so every table is full before any caller receives the object. Afterwards callers
 * read the tables through the public fields. sipMethods can also be read through getSipMethod,
 * which turns a byte id into a method string or a fixed error text. No code in this class removes
 * or changes entries once initTables has run.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Final, with a private constructor, so objects come only from getInstance inside this class and
 * no subclass can replace initTables or add tables.
 */
public final class ProtocolTables {
    /**
     * Null until the first getInstance call stores the object built there. Later calls hand back
     * this same object, so all callers share one set of five tables, and an entry any caller puts
     * into a public table is seen by the rest.
     */
    public static ProtocolTables instance;
    /**
     * Keys are Integer ids 1 to 14 plus the two TokenFlags constants. Every value put here is a
     * String literal, which lets getSipMethod cast the result of get without a type check.
     */
    public Hashtable sipMethods; // id -> SIP method name
    /**
     * Integer keys 16 to 36 with one entry each, 21 in all, holding one- or two-letter Strings.
     * Letters such as A and C are also values in sipMethods, but the two Hashtables are separate,
     * so the same id means different things in each.
     */
    public Hashtable sipCodes; // id -> SIP code letter
    /**
     * Keys are six-digit Integers, and one name can sit under many keys. For example, version is
     * stored under 589953, 733569 and 734848, so a key gives one name but a name does not lead
     * back to a single key.
     */
    public Hashtable xmlNames; // id -> attribute name
    /**
     * Keys run from 48 to 95 with one entry each, 48 entries in all. Only sipMethods has an
     * accessor in this class, so callers read this table through the field with Hashtable.get,
     * which returns null for any id outside that range.
     */
    public Hashtable serviceNames; // id -> service name
    /**
     * Keys are six-digit Integers, and initTables does not put them in ascending order. Hashtable
     * lookup uses only each key's hashCode and equals, so reordering these puts would not change
     * any result as long as no key is put twice.
     */
    public Hashtable elementNames; // id -> element name

    private ProtocolTables() {
        // All five tables must exist before initTables runs, because it puts into each one.
        // Calling initTables before these assignments would throw NullPointerException at its
        // first put, on sipMethods.
        sipMethods = new Hashtable();
        sipCodes = new Hashtable();
        xmlNames = new Hashtable();
        serviceNames = new Hashtable();
        elementNames = new Hashtable();
        // Runs once for each constructed object, after all five fields are set. When the
        // constructor returns, every table holds its full set of entries.
        initTables();
    }

    /**
     * Builds the object lazily. The first call finds instance null, constructs the object, which
     * fills all tables, and stores it. A second call skips the if, returns the stored object and
     * does not run initTables again.
     */
    public static ProtocolTables getInstance() {
        if (instance == null) {
            instance = new ProtocolTables();
        }
        // The object returned here has already been filled by initTables, because the constructor
        // finishes before the field is assigned.
        return instance;
    }

    /**
     * get string SIP method name, default used in SIP request
     *
     * @param method method
     * @return name of method
     */
    public final String getSipMethod(byte method) {
        // The byte is widened to int with sign extension before boxing. Byte 5 therefore looks up
        // key 5 and returns M. Byte 15 looks up key 15, which no numbered put uses, so it matches
        // only if a TokenFlags constant equals 15; otherwise the error text comes back. Ids above
        // 127 can't be passed at all.
        if (sipMethods.containsKey(new Integer(method))) {
            // Needs two lookups: containsKey, then get. Without the containsKey test, a missing id
            // would return null from Hashtable.get instead of the error text. The cast holds
            // because every value in sipMethods is a String.
            return (String) sipMethods.get(new Integer(method));
        }
        // A non-null text comes back for any id without an entry. A caller can't detect a missing
        // method with a null check and must compare against this exact string.
        return "Error Method!";
    }

    /**
     * Every put boxes its id with new Integer, so lookups must also use Integer keys.
     * Integer.equals is false for a Short or Long of the same value, so a Long key with value 5
     * would miss key 5. Hashtable.put returns the value it replaces, and every call here ignores
     * it.
     */
    private void initTables() {
        /**
         * SIP Methods
         */
        //Request
        sipMethods.put(new Integer(TokenFlags.DEFAULT_PAGE), "prinofen.com.cn");
        //Version
        sipMethods.put(new Integer(TokenFlags.WBXML_VERSION), "SIP-C/2.0"); /* Version */
        //Methods
        sipMethods.put(new Integer(1), "A"); /* Method A */
        // The entries for ids 1 to 14 are put after the two TokenFlags keys above. If either of
        // those constants equals one of these ids, the method letter replaces the earlier value
        // for that key. getSipMethod would then return the letter for it.
        sipMethods.put(new Integer(2), "B"); /* Method B */
        // Each numbered method id gets its own String. For example, getSipMethod((byte) 3) boxes
        // 3, finds the key and returns BN unchanged.
        sipMethods.put(new Integer(3), "BN"); /* Method BN */
        sipMethods.put(new Integer(4), "C"); /* Method C */
        sipMethods.put(new Integer(5), "I"); /* Method I */
        sipMethods.put(new Integer(6), "M"); /* Method M */
        sipMethods.put(new Integer(7), "N"); /* Method N */
        sipMethods.put(new Integer(8), "NEG"); /* Method NEG */
        // Method values are one to three letters long, from R to NEG. getSipMethod returns them as
        // stored, with no trimming or case change.
        sipMethods.put(new Integer(9), "R"); /* Method R */
        sipMethods.put(new Integer(10), "REF"); /* Method REF */
        sipMethods.put(new Integer(11), "S"); /* Method S */
        sipMethods.put(new Integer(12), "SUB"); /* Method SUB */
        sipMethods.put(new Integer(13), "O"); /* Method O */
        // Id 14 is the highest numbered method key. Any larger byte finds an entry only if it
        // equals one of the two TokenFlags constants.
        sipMethods.put(new Integer(14), "IN"); /* Method IN */

        /**
         * SIP Codes
         */
        sipCodes.put(new Integer(16), "A");
        // Ids 16 to 36 follow each other with no gap. This table has no accessor like
        // getSipMethod, so a get for id 15 or 37 on the field returns null rather than an error
        // string.
        sipCodes.put(new Integer(17), "C");
        sipCodes.put(new Integer(18), "E");
        sipCodes.put(new Integer(19), "Q");
        sipCodes.put(new Integer(20), "I");
        sipCodes.put(new Integer(21), "L");
        sipCodes.put(new Integer(22), "M");
        sipCodes.put(new Integer(23), "D");
        sipCodes.put(new Integer(24), "N");
        sipCodes.put(new Integer(25), "X");
        sipCodes.put(new Integer(26), "F");
        sipCodes.put(new Integer(27), "S");
        sipCodes.put(new Integer(28), "K");
        sipCodes.put(new Integer(29), "T");
        sipCodes.put(new Integer(30), "V");
        sipCodes.put(new Integer(31), "W");
        // From id 32 up the codes are two letters long, while the entries from 16 to 31 are single
        // letters. A caller that compares code text must allow for both lengths.
        sipCodes.put(new Integer(32), "RT");
        sipCodes.put(new Integer(33), "RB");
        sipCodes.put(new Integer(34), "RQ");
        sipCodes.put(new Integer(35), "UK");
        // The key ranges of sipCodes (16 to 36) and serviceNames (48 to 95) don't overlap, but
        // they are separate Hashtables. Looking up a code id in serviceNames returns null rather
        // than a code.
        sipCodes.put(new Integer(36), "SO");

        /**
         * Services Name Tables
         */

        serviceNames.put(new Integer(48), "UnsubscribeIIC");
        // Service names are stored with their exact case and punctuation. A caller comparing a
        // result with String.equals must match this text exactly, since that comparison is case
        // sensitive.
        serviceNames.put(new Integer(49), "SubscribeService");
        serviceNames.put(new Integer(50), "UnsubscribeService");
        // registration, contact, presence and permission are lower case, unlike the camel-case
        // names around them. A case-sensitive match against SubscribeService style names won't
        // find them.
        serviceNames.put(new Integer(51), "registration");
        serviceNames.put(new Integer(52), "KeepOnline");
        serviceNames.put(new Integer(53), "PersonalInfo");
        serviceNames.put(new Integer(54), "GetPersonalInfo");
        serviceNames.put(new Integer(55), "SetPersonalInfo");
        serviceNames.put(new Integer(56), "SetPersonalConfig");
        serviceNames.put(new Integer(57), "SetPassword");
        serviceNames.put(new Integer(58), "SetPresence");
        serviceNames.put(new Integer(59), "ContactList");
        serviceNames.put(new Integer(60), "GetContactList");
        serviceNames.put(new Integer(61), "GetContactsInfo");
        serviceNames.put(new Integer(62), "GetLocalContactsInfo");
        serviceNames.put(new Integer(63), "AddBuddy");
        serviceNames.put(new Integer(64), "DeleteBuddy");
        serviceNames.put(new Integer(65), "DeleteChatFriend");
        serviceNames.put(new Integer(66), "DeleteMobileBuddy");
        serviceNames.put(new Integer(67), "SetBuddyInfo");
        serviceNames.put(new Integer(68), "SetMobileBuddyInfo");
        serviceNames.put(new Integer(69), "SetBuddyLists");
        serviceNames.put(new Integer(70), "CreateBuddyList");
        serviceNames.put(new Integer(71), "DeleteBuddyList");
        serviceNames.put(new Integer(72), "SetBuddyListInfo");
        serviceNames.put(new Integer(73), "InviteMobileUser");
        serviceNames.put(new Integer(74), "HandleContactRequest");
        serviceNames.put(new Integer(75), "contact");
        serviceNames.put(new Integer(76), "AddToBlacklist");
        serviceNames.put(new Integer(77), "RemoveFromBlacklist");
        serviceNames.put(new Integer(78), "presence");
        serviceNames.put(new Integer(79), "GetGlobalPermission");
        serviceNames.put(new Integer(80), "GetContactPermission");
        serviceNames.put(new Integer(81), "SetGlobalPermission");
        serviceNames.put(new Integer(82), "SetContactPermission");
        serviceNames.put(new Integer(83), "permission");
        serviceNames.put(new Integer(84), "SendSMS");
        serviceNames.put(new Integer(85), "ShareContent");
        // auto_reply, system_message and be_matched use underscores instead of camel case. They
        // are stored and returned exactly as written.
        serviceNames.put(new Integer(86), "auto_reply");
        serviceNames.put(new Integer(87), "SendCatSMS");
        serviceNames.put(new Integer(88), "CreateTemporaryGroup");
        serviceNames.put(new Integer(89), "AddParticipant");
        serviceNames.put(new Integer(90), "CatMsg");
        serviceNames.put(new Integer(91), "Group");
        serviceNames.put(new Integer(92), "StartVoiceChat");
        serviceNames.put(new Integer(93), "MatchFriends");
        serviceNames.put(new Integer(94), "system_message");
        serviceNames.put(new Integer(95), "be_matched");



        /**
         * Elements Names
         */
        elementNames.put(new Integer(590016), "args");
        elementNames.put(new Integer(590018), "device");
        elementNames.put(new Integer(590019), "caps");
        elementNames.put(new Integer(590020), "events");
        elementNames.put(new Integer(590021), "oem-tag");
        elementNames.put(new Integer(590022), "personal-info");
        elementNames.put(new Integer(590023), "personal");
        elementNames.put(new Integer(590024), "services");
        elementNames.put(new Integer(590025), "config");
        elementNames.put(new Integer(590026), "mobile-device");
        elementNames.put(new Integer(590027), "contacts");
        elementNames.put(new Integer(590028), "buddy-lists");
        elementNames.put(new Integer(590029), "buddies");
        elementNames.put(new Integer(590030), "mobile-buddies");
        elementNames.put(new Integer(590031), "chat-friends");
        elementNames.put(new Integer(590032), "blacklist");
        elementNames.put(new Integer(590033), "group-list");
        elementNames.put(new Integer(590034), "presence");
        elementNames.put(new Integer(590035), "basic");
        // 590017 is put after 590035, out of numeric order. Hashtable lookup does not depend on
        // insertion order, so get(new Integer(590017)) still returns results.
        elementNames.put(new Integer(590017), "results");
        elementNames.put(new Integer(590036), "client");
        elementNames.put(new Integer(590037), "custom-config");
        elementNames.put(new Integer(590038), "user-info");
        // share-content, caps and client are stored again under 917702, 590019 and 590036. Each of
        // these six keys maps to its own entry, and a lookup by name would find several matching
        // keys.
        elementNames.put(new Integer(852162), "share-content");
        elementNames.put(new Integer(852163), "caps");
        elementNames.put(new Integer(852164), "client");
        // 917698 to 917707 is a run of ten consecutive keys. get(new Integer(917708)) returns
        // null, because the next key in this table starts another range.
        elementNames.put(new Integer(917698), "action");
        elementNames.put(new Integer(917699), "transmit");
        elementNames.put(new Integer(917700), "file");
        elementNames.put(new Integer(917701), "preview-image");
        elementNames.put(new Integer(917702), "share-content");
        elementNames.put(new Integer(917703), "is-composing");
        elementNames.put(new Integer(917704), "state");
        elementNames.put(new Integer(917705), "upgrade-session");
        elementNames.put(new Integer(917706), "participants");
        elementNames.put(new Integer(917707), "participant");
        // args, results, services and service are put under 733632 to 733635 and again under
        // 733888 to 733891. Each key still maps to exactly one name, so either run answers a
        // lookup the same way.
        elementNames.put(new Integer(733632), "args");
        elementNames.put(new Integer(733634), "services");
        elementNames.put(new Integer(733635), "service");
        elementNames.put(new Integer(733633), "results");
        elementNames.put(new Integer(733888), "args");
        elementNames.put(new Integer(733890), "services");
        elementNames.put(new Integer(733891), "service");
        elementNames.put(new Integer(733889), "results");
        // The pair events and event is put under 209858/209859 and again under 216002/216003,
        // 216770/216771, 218050/218051 and 220098/220099. Each of these is a distinct key, so none
        // replaces another.
        elementNames.put(new Integer(209858), "events");
        elementNames.put(new Integer(209859), "event");
        elementNames.put(new Integer(734912), "args");
        elementNames.put(new Integer(734914), "personal");
        elementNames.put(new Integer(734915), "services");
        elementNames.put(new Integer(734916), "config");
        elementNames.put(new Integer(734917), "mobile-device");
        elementNames.put(new Integer(734913), "results");
        elementNames.put(new Integer(734918), "service");
        elementNames.put(new Integer(734919), "phrases");
        elementNames.put(new Integer(734920), "phrase");
        // 735168 to 735170 hold only args, results and personal. A get for 735171 returns null,
        // because the next key put is 735424.
        elementNames.put(new Integer(735168), "args");
        elementNames.put(new Integer(735170), "personal");
        elementNames.put(new Integer(735169), "results");
        elementNames.put(new Integer(735424), "args");
        elementNames.put(new Integer(735426), "config");
        elementNames.put(new Integer(735427), "phrases");
        elementNames.put(new Integer(735428), "phrase");
        elementNames.put(new Integer(735429), "custom-config");
        elementNames.put(new Integer(735425), "results");
        // Only 735680 and 735682 are put in this run, so get(new Integer(735681)) returns null. In
        // contrast, the run at 735424 has results at the key right after args.
        elementNames.put(new Integer(735680), "args");
        elementNames.put(new Integer(735682), "password");
        elementNames.put(new Integer(735936), "args");
        elementNames.put(new Integer(735938), "presence");
        elementNames.put(new Integer(735939), "basic");
        elementNames.put(new Integer(735940), "extended");
        elementNames.put(new Integer(735937), "results");
        elementNames.put(new Integer(736448), "args");
        elementNames.put(new Integer(736450), "contacts");
        elementNames.put(new Integer(736451), "buddy-lists");
        elementNames.put(new Integer(736452), "buddies");
        elementNames.put(new Integer(736453), "mobile-buddies");
        elementNames.put(new Integer(736454), "chat-friends");
        elementNames.put(new Integer(736455), "blacklist");
        elementNames.put(new Integer(736449), "results");
        // get(new Integer(736457)) returns buddy. The same name is also stored under 737220,
        // 737476, 738244 and 740036, so each of those ids yields buddy too.
        elementNames.put(new Integer(736456), "buddy-list");
        elementNames.put(new Integer(736457), "buddy");
        elementNames.put(new Integer(736458), "mobile-buddy");
        elementNames.put(new Integer(736459), "chat-friend");
        elementNames.put(new Integer(736460), "blocked");
        elementNames.put(new Integer(736960), "args");
        elementNames.put(new Integer(736962), "contacts");
        elementNames.put(new Integer(736963), "contact");
        elementNames.put(new Integer(736961), "results");
        elementNames.put(new Integer(737216), "args");
        elementNames.put(new Integer(737218), "contacts");
        elementNames.put(new Integer(737219), "buddies");
        elementNames.put(new Integer(737220), "buddy");
        elementNames.put(new Integer(737217), "results");
        elementNames.put(new Integer(737221), "mobile-buddies");
        elementNames.put(new Integer(737222), "mobile-buddy");
        elementNames.put(new Integer(737472), "args");
        elementNames.put(new Integer(737474), "contacts");
        elementNames.put(new Integer(737475), "buddies");
        elementNames.put(new Integer(737476), "buddy");
        elementNames.put(new Integer(737473), "results");
        elementNames.put(new Integer(737728), "args");
        elementNames.put(new Integer(737730), "contacts");
        elementNames.put(new Integer(737731), "chat-friends");
        elementNames.put(new Integer(737732), "chat-friend");
        elementNames.put(new Integer(737729), "results");
        elementNames.put(new Integer(737984), "args");
        elementNames.put(new Integer(737986), "contacts");
        elementNames.put(new Integer(737987), "mobile-buddies");
        elementNames.put(new Integer(737988), "mobile-buddy");
        elementNames.put(new Integer(737985), "results");
        elementNames.put(new Integer(738240), "args");
        elementNames.put(new Integer(738242), "contacts");
        elementNames.put(new Integer(738243), "buddies");
        elementNames.put(new Integer(738244), "buddy");
        elementNames.put(new Integer(738241), "results");
        elementNames.put(new Integer(738496), "args");
        elementNames.put(new Integer(738498), "contacts");
        elementNames.put(new Integer(738499), "mobile-buddies");
        elementNames.put(new Integer(738500), "mobile-buddy");
        elementNames.put(new Integer(738497), "results");
        elementNames.put(new Integer(738752), "args");
        elementNames.put(new Integer(738754), "contacts");
        elementNames.put(new Integer(738755), "buddies");
        elementNames.put(new Integer(738756), "buddy");
        elementNames.put(new Integer(738757), "mobile-buddies");
        elementNames.put(new Integer(738758), "mobile-buddy");
        elementNames.put(new Integer(738753), "results");
        elementNames.put(new Integer(739008), "args");
        elementNames.put(new Integer(739010), "contacts");
        elementNames.put(new Integer(739011), "buddy-lists");
        elementNames.put(new Integer(739012), "buddy-list");
        elementNames.put(new Integer(739009), "results");
        elementNames.put(new Integer(739264), "args");
        elementNames.put(new Integer(739266), "contacts");
        elementNames.put(new Integer(739267), "buddy-lists");
        elementNames.put(new Integer(739268), "buddy-list");
        elementNames.put(new Integer(739265), "results");
        elementNames.put(new Integer(739520), "args");
        elementNames.put(new Integer(739522), "contacts");
        elementNames.put(new Integer(739523), "buddy-lists");
        elementNames.put(new Integer(739524), "buddy-list");
        elementNames.put(new Integer(739521), "results");
        elementNames.put(new Integer(739776), "args");
        elementNames.put(new Integer(739778), "contacts");
        elementNames.put(new Integer(739779), "contact");
        elementNames.put(new Integer(739777), "results");
        elementNames.put(new Integer(740032), "args");
        elementNames.put(new Integer(740034), "contacts");
        elementNames.put(new Integer(740035), "buddies");
        elementNames.put(new Integer(740036), "buddy");
        elementNames.put(new Integer(740033), "results");
        // 216002 to 216014 is a run of 13 keys with no gap, from events to contact. Any id in that
        // range returns a name from get.
        elementNames.put(new Integer(216002), "events");
        elementNames.put(new Integer(216003), "event");
        elementNames.put(new Integer(216004), "contacts");
        elementNames.put(new Integer(216005), "buddies");
        elementNames.put(new Integer(216006), "buddy");
        elementNames.put(new Integer(216007), "mobile-buddies");
        elementNames.put(new Integer(216008), "mobile-buddy");
        elementNames.put(new Integer(216009), "chat-friends");
        elementNames.put(new Integer(216010), "chat-friend");
        elementNames.put(new Integer(216011), "blacklist");
        elementNames.put(new Integer(216012), "blocked");
        elementNames.put(new Integer(216013), "application");
        elementNames.put(new Integer(216014), "contact");
        elementNames.put(new Integer(740544), "args");
        elementNames.put(new Integer(740546), "contacts");
        elementNames.put(new Integer(740547), "blacklist");
        elementNames.put(new Integer(740548), "blocked");
        elementNames.put(new Integer(740545), "results");
        elementNames.put(new Integer(740800), "args");
        elementNames.put(new Integer(740802), "contacts");
        elementNames.put(new Integer(740803), "blacklist");
        elementNames.put(new Integer(740804), "blocked");
        elementNames.put(new Integer(740801), "results");
        // 216770 to 216799 is a run of 30 keys with no gap, the longest run in elementNames.
        // get(new Integer(216800)) returns null.
        elementNames.put(new Integer(216770), "events");
        elementNames.put(new Integer(216771), "event");
        elementNames.put(new Integer(216772), "presence");
        elementNames.put(new Integer(216773), "basic");
        elementNames.put(new Integer(216774), "personal");
        elementNames.put(new Integer(216775), "extended");
        elementNames.put(new Integer(216776), "location");
        elementNames.put(new Integer(216777), "mobile-device-status");
        elementNames.put(new Integer(216778), "tone");
        elementNames.put(new Integer(216779), "tone-code");
        elementNames.put(new Integer(216780), "tone-name");
        elementNames.put(new Integer(216781), "singer");
        elementNames.put(new Integer(216782), "tone-info");
        elementNames.put(new Integer(216783), "price");
        elementNames.put(new Integer(216784), "tone-valid-day");
        elementNames.put(new Integer(216785), "update-time");
        elementNames.put(new Integer(216786), "download-times");
        elementNames.put(new Integer(216787), "prelisten-url");
        elementNames.put(new Integer(216788), "sp-name");
        elementNames.put(new Integer(216789), "tone-valid");
        elementNames.put(new Integer(216790), "tones");
        elementNames.put(new Integer(216791), "region");
        elementNames.put(new Integer(216792), "settings");
        elementNames.put(new Integer(216793), "setting");
        elementNames.put(new Integer(216794), "id");
        elementNames.put(new Integer(216795), "target-type");
        elementNames.put(new Integer(216796), "target");
        elementNames.put(new Integer(216797), "time-type");
        elementNames.put(new Integer(216798), "start-time");
        elementNames.put(new Integer(216799), "end-time");
        // Four short runs from 741312 to 742083 differ only in whether permission is present. The
        // runs at 741312 and 741824 hold args, results and permissions. The runs at 741568 and
        // 742080 also hold permission at the fourth key.
        elementNames.put(new Integer(741312), "args");
        elementNames.put(new Integer(741314), "permissions");
        elementNames.put(new Integer(741313), "results");
        elementNames.put(new Integer(741568), "args");
        elementNames.put(new Integer(741570), "permissions");
        elementNames.put(new Integer(741571), "permission");
        elementNames.put(new Integer(741569), "results");
        elementNames.put(new Integer(741824), "args");
        elementNames.put(new Integer(741826), "permissions");
        elementNames.put(new Integer(741825), "results");
        elementNames.put(new Integer(742080), "args");
        elementNames.put(new Integer(742082), "permissions");
        elementNames.put(new Integer(742083), "permission");
        elementNames.put(new Integer(742081), "results");
        elementNames.put(new Integer(218050), "events");
        elementNames.put(new Integer(218051), "event");
        elementNames.put(new Integer(218052), "permissions");
        elementNames.put(new Integer(218053), "permission");
        // action and file are stored here under 415170 and 415171. The same names are stored under
        // 917698 and 917700, each as its own entry.
        elementNames.put(new Integer(415170), "action");
        elementNames.put(new Integer(415171), "file");
        elementNames.put(new Integer(743616), "args");
        elementNames.put(new Integer(743618), "participants");
        elementNames.put(new Integer(743619), "participant");
        elementNames.put(new Integer(743617), "results");
        // temporary-group at 743620 is put after results at 743617. The same name sits under
        // 743874 in the next run, where no results key follows it.
        elementNames.put(new Integer(743620), "temporary-group");
        elementNames.put(new Integer(743872), "args");
        elementNames.put(new Integer(743874), "temporary-group");
        elementNames.put(new Integer(743875), "participant");
        elementNames.put(new Integer(743873), "results");
        elementNames.put(new Integer(220098), "events");
        elementNames.put(new Integer(220099), "event");
        // member at 220100 ends its run. A get for 220101 returns null.
        elementNames.put(new Integer(220100), "member");
        elementNames.put(new Integer(744640), "args");
        elementNames.put(new Integer(744642), "voice-chat");
        elementNames.put(new Integer(744643), "users");
        elementNames.put(new Integer(744644), "user");
        elementNames.put(new Integer(744641), "results");
        elementNames.put(new Integer(744645), "failed-users");
        elementNames.put(new Integer(744896), "args");
        // 744896 to 744902 is a run of seven keys with no gap. friends and friend sit at 744901
        // and 744902, after results at 744897.
        elementNames.put(new Integer(744898), "page-size");
        elementNames.put(new Integer(744899), "conditions");
        elementNames.put(new Integer(744900), "return-fields");
        elementNames.put(new Integer(744897), "results");
        elementNames.put(new Integer(744901), "friends");
        elementNames.put(new Integer(744902), "friend");
        // url here is an element-name entry. url is also a value in xmlNames under 917637 and
        // 415107. The two Hashtables are independent, so a key found in one tells nothing about
        // the other.
        elementNames.put(new Integer(417474), "msg");
        elementNames.put(new Integer(417475), "validity");
        elementNames.put(new Integer(417476), "content");
        elementNames.put(new Integer(417477), "url");



        /**
         * Xml Element Names
         */
        xmlNames.put(new Integer(589952), "type");
        // All the puts from here to the end fill xmlNames. Its keys begin at 589952, just below
        // the first elementNames key, 590016, but the tables are separate Hashtables.
        xmlNames.put(new Integer(589953), "version");
        xmlNames.put(new Integer(589954), "client-version");
        xmlNames.put(new Integer(589955), "value");
        xmlNames.put(new Integer(589956), "attributes");
        xmlNames.put(new Integer(589957), "desc");
        xmlNames.put(new Integer(589958), "public-ip");
        xmlNames.put(new Integer(589959), "personal-info-version");
        xmlNames.put(new Integer(589960), "contact-version");
        xmlNames.put(new Integer(589961), "permission-version");
        xmlNames.put(new Integer(589962), "result");
        // 917632 to 917639 hold type, method, session-id, name, size, url, action and uri. type
        // and url also appear elsewhere in this table, each under its own key.
        xmlNames.put(new Integer(917632), "type");
        xmlNames.put(new Integer(917633), "method");
        xmlNames.put(new Integer(917634), "session-id");
        xmlNames.put(new Integer(917635), "name");
        xmlNames.put(new Integer(917636), "size");
        xmlNames.put(new Integer(917637), "url");
        xmlNames.put(new Integer(917638), "action");
        xmlNames.put(new Integer(917639), "uri");
        xmlNames.put(new Integer(852096), "modes");
        xmlNames.put(new Integer(852097), "max-size");
        xmlNames.put(new Integer(852098), "outer-ip");
        xmlNames.put(new Integer(852099), "inner-ip");
        xmlNames.put(new Integer(852100), "port");
        // The pairs 733568/733569 and 733824/733825 both hold id then version, so either pair
        // yields the same two names.
        xmlNames.put(new Integer(733568), "id");
        xmlNames.put(new Integer(733569), "version");
        xmlNames.put(new Integer(733824), "id");
        xmlNames.put(new Integer(733825), "version");
        // 209792 holds type with no neighbouring key in this table, so get(new Integer(209793))
        // returns null.
        xmlNames.put(new Integer(209792), "type");
        xmlNames.put(new Integer(734848), "version");
        xmlNames.put(new Integer(734849), "attributes");
        xmlNames.put(new Integer(734850), "mobile-no");
        xmlNames.put(new Integer(734851), "name");
        xmlNames.put(new Integer(734852), "nickname");
        xmlNames.put(new Integer(734853), "gender");
        xmlNames.put(new Integer(734854), "impresa");
        xmlNames.put(new Integer(734855), "portrait-crc");
        xmlNames.put(new Integer(734856), "birth-date");
        xmlNames.put(new Integer(734857), "birthday-valid");
        xmlNames.put(new Integer(734858), "nation");
        xmlNames.put(new Integer(734859), "province");
        xmlNames.put(new Integer(734860), "city");
        xmlNames.put(new Integer(734861), "profile");
        xmlNames.put(new Integer(734862), "lunar-animal");
        xmlNames.put(new Integer(734863), "horoscope");
        xmlNames.put(new Integer(734864), "blood-type");
        xmlNames.put(new Integer(734865), "occupation");
        xmlNames.put(new Integer(734866), "hobby");
        xmlNames.put(new Integer(734867), "job-title");
        // 734868 is not put, so get for that key returns null. The neighbouring keys 734867 and
        // 734869 return job-title and ivr-enabled.
        xmlNames.put(new Integer(734869), "ivr-enabled");
        xmlNames.put(new Integer(734870), "home-phone");
        xmlNames.put(new Integer(734871), "work-phone");
        xmlNames.put(new Integer(734872), "other-phone");
        xmlNames.put(new Integer(734873), "personal-email");
        xmlNames.put(new Integer(734874), "work-email");
        xmlNames.put(new Integer(734875), "other-email");
        xmlNames.put(new Integer(734876), "primary-email");
        xmlNames.put(new Integer(734877), "company");
        xmlNames.put(new Integer(734878), "company-website");
        xmlNames.put(new Integer(734879), "id");
        xmlNames.put(new Integer(734880), "desc");
        xmlNames.put(new Integer(734881), "save-message");
        xmlNames.put(new Integer(734882), "experience");
        xmlNames.put(new Integer(734883), "save-mms");
        xmlNames.put(new Integer(734884), "content");
        xmlNames.put(new Integer(734885), "brand");
        xmlNames.put(new Integer(734886), "type-mode");
        xmlNames.put(new Integer(734887), "os-version");
        xmlNames.put(new Integer(734888), "screen-size");
        xmlNames.put(new Integer(734889), "sms");
        xmlNames.put(new Integer(734890), "mms");
        xmlNames.put(new Integer(734891), "gprs");
        xmlNames.put(new Integer(734892), "clientarea");
        xmlNames.put(new Integer(734893), "color-depth");
        xmlNames.put(new Integer(734894), "sms-tsms");
        xmlNames.put(new Integer(734895), "sms-esms");
        xmlNames.put(new Integer(734896), "sms-wbsms");
        xmlNames.put(new Integer(734897), "gprs-class");
        xmlNames.put(new Integer(734898), "camera");
        xmlNames.put(new Integer(734899), "camera-zoom");
        xmlNames.put(new Integer(734900), "camera-pixels");
        xmlNames.put(new Integer(734901), "ua");
        // This run from 735104 repeats many names of the run from 734848 under different keys. For
        // example, nickname is stored under both 734852 and 735104.
        xmlNames.put(new Integer(735104), "nickname");
        xmlNames.put(new Integer(735105), "name");
        xmlNames.put(new Integer(735106), "gender");
        xmlNames.put(new Integer(735107), "impresa");
        xmlNames.put(new Integer(735108), "birth-date");
        xmlNames.put(new Integer(735109), "birthday-valid");
        xmlNames.put(new Integer(735110), "nation");
        xmlNames.put(new Integer(735111), "province");
        xmlNames.put(new Integer(735112), "city");
        xmlNames.put(new Integer(735113), "profile");
        xmlNames.put(new Integer(735114), "lunar-animal");
        xmlNames.put(new Integer(735115), "job-title");
        xmlNames.put(new Integer(735116), "horoscope");
        xmlNames.put(new Integer(735117), "blood-type");
        xmlNames.put(new Integer(735118), "occupation");
        xmlNames.put(new Integer(735119), "hobby");
        xmlNames.put(new Integer(735120), "home-phone");
        xmlNames.put(new Integer(735121), "work-phone");
        xmlNames.put(new Integer(735122), "other-phone");
        xmlNames.put(new Integer(735123), "personal-email");
        xmlNames.put(new Integer(735124), "work-email");
        xmlNames.put(new Integer(735125), "other-email");
        xmlNames.put(new Integer(735126), "primary-email");
        xmlNames.put(new Integer(735127), "company");
        xmlNames.put(new Integer(735128), "company-website");
        xmlNames.put(new Integer(735129), "version");
        xmlNames.put(new Integer(735360), "save-message");
        xmlNames.put(new Integer(735361), "experience");
        xmlNames.put(new Integer(735362), "save-mms");
        xmlNames.put(new Integer(735363), "content");
        xmlNames.put(new Integer(735364), "type");
        xmlNames.put(new Integer(735365), "version");
        // 735616 to 735618 hold old-value, value and encrypted-value. value is also stored under
        // 589955, 735872, 216708 and 744832.
        xmlNames.put(new Integer(735616), "old-value");
        xmlNames.put(new Integer(735617), "value");
        xmlNames.put(new Integer(735618), "encrypted-value");
        xmlNames.put(new Integer(735872), "value");
        xmlNames.put(new Integer(735873), "desc");
        xmlNames.put(new Integer(735874), "type");
        xmlNames.put(new Integer(736384), "version");
        xmlNames.put(new Integer(736385), "attributes");
        xmlNames.put(new Integer(736386), "id");
        xmlNames.put(new Integer(736387), "name");
        xmlNames.put(new Integer(736388), "uri");
        xmlNames.put(new Integer(736389), "local-name");
        xmlNames.put(new Integer(736390), "buddy-lists");
        xmlNames.put(new Integer(736391), "relation-status");
        xmlNames.put(new Integer(736392), "online-notify");
        // 736896 to 736915 is a run of 20 keys with no gap. Any id in that range returns an
        // attribute name.
        xmlNames.put(new Integer(736896), "attributes");
        xmlNames.put(new Integer(736897), "uri");
        xmlNames.put(new Integer(736898), "version");
        xmlNames.put(new Integer(736899), "local-name");
        xmlNames.put(new Integer(736900), "online-notify");
        xmlNames.put(new Integer(736901), "birth-date");
        xmlNames.put(new Integer(736902), "birthday-valid");
        xmlNames.put(new Integer(736903), "nation");
        xmlNames.put(new Integer(736904), "job-title");
        xmlNames.put(new Integer(736905), "blood-type");
        xmlNames.put(new Integer(736906), "home-phone");
        xmlNames.put(new Integer(736907), "work-phone");
        xmlNames.put(new Integer(736908), "other-phone");
        xmlNames.put(new Integer(736909), "personal-email");
        xmlNames.put(new Integer(736910), "work-email");
        xmlNames.put(new Integer(736911), "other-email");
        xmlNames.put(new Integer(736912), "primary-email");
        xmlNames.put(new Integer(736913), "company");
        xmlNames.put(new Integer(736914), "company-website");
        xmlNames.put(new Integer(736915), "profile");
        xmlNames.put(new Integer(737152), "uri");
        xmlNames.put(new Integer(737153), "local-name");
        xmlNames.put(new Integer(737154), "buddy-lists");
        xmlNames.put(new Integer(737155), "online-notify");
        xmlNames.put(new Integer(737156), "desc");
        xmlNames.put(new Integer(737157), "expose-mobile-no");
        xmlNames.put(new Integer(737158), "expose-name");
        xmlNames.put(new Integer(737159), "add-mobile-buddy");
        xmlNames.put(new Integer(737160), "invite");
        xmlNames.put(new Integer(737161), "version");
        xmlNames.put(new Integer(737162), "relation-status");
        xmlNames.put(new Integer(737163), "name");
        // Three two-key runs, at 737408, 737664 and 737920, each hold uri then version at
        // consecutive keys.
        xmlNames.put(new Integer(737408), "uri");
        xmlNames.put(new Integer(737409), "version");
        xmlNames.put(new Integer(737664), "uri");
        xmlNames.put(new Integer(737665), "version");
        xmlNames.put(new Integer(737920), "uri");
        xmlNames.put(new Integer(737921), "version");
        xmlNames.put(new Integer(738176), "uri");
        xmlNames.put(new Integer(738177), "local-name");
        xmlNames.put(new Integer(738178), "online-notify");
        xmlNames.put(new Integer(738179), "birth-date");
        xmlNames.put(new Integer(738180), "birthday-valid");
        xmlNames.put(new Integer(738181), "nation");
        xmlNames.put(new Integer(738182), "job-title");
        xmlNames.put(new Integer(738183), "blood-type");
        xmlNames.put(new Integer(738184), "home-phone");
        xmlNames.put(new Integer(738185), "work-phone");
        xmlNames.put(new Integer(738186), "other-phone");
        xmlNames.put(new Integer(738187), "personal-email");
        xmlNames.put(new Integer(738188), "work-email");
        xmlNames.put(new Integer(738189), "other-email");
        xmlNames.put(new Integer(738190), "primary-email");
        xmlNames.put(new Integer(738191), "company");
        xmlNames.put(new Integer(738192), "company-website");
        xmlNames.put(new Integer(738193), "profile");
        xmlNames.put(new Integer(738194), "version");
        xmlNames.put(new Integer(738432), "uri");
        xmlNames.put(new Integer(738433), "local-name");
        xmlNames.put(new Integer(738434), "birth-date");
        xmlNames.put(new Integer(738435), "birthday-valid");
        xmlNames.put(new Integer(738436), "nation");
        xmlNames.put(new Integer(738437), "job-title");
        xmlNames.put(new Integer(738438), "blood-type");
        xmlNames.put(new Integer(738439), "home-phone");
        xmlNames.put(new Integer(738440), "work-phone");
        xmlNames.put(new Integer(738441), "other-phone");
        xmlNames.put(new Integer(738442), "personal-email");
        xmlNames.put(new Integer(738443), "work-email");
        xmlNames.put(new Integer(738444), "other-email");
        xmlNames.put(new Integer(738445), "primary-email");
        xmlNames.put(new Integer(738446), "company");
        xmlNames.put(new Integer(738447), "company-website");
        xmlNames.put(new Integer(738448), "profile");
        xmlNames.put(new Integer(738449), "version");
        // 738688 to 738690 hold uri, buddy-lists and version. A get for 738691 returns null.
        xmlNames.put(new Integer(738688), "uri");
        xmlNames.put(new Integer(738689), "buddy-lists");
        xmlNames.put(new Integer(738690), "version");
        xmlNames.put(new Integer(738944), "name");
        xmlNames.put(new Integer(738945), "version");
        xmlNames.put(new Integer(738946), "id");
        xmlNames.put(new Integer(739200), "id");
        xmlNames.put(new Integer(739201), "version");
        xmlNames.put(new Integer(739456), "id");
        xmlNames.put(new Integer(739457), "name");
        xmlNames.put(new Integer(739458), "version");
        xmlNames.put(new Integer(739712), "uri");
        xmlNames.put(new Integer(739713), "desc");
        xmlNames.put(new Integer(739968), "uri");
        xmlNames.put(new Integer(739969), "result");
        xmlNames.put(new Integer(739970), "local-name");
        xmlNames.put(new Integer(739971), "buddy-lists");
        xmlNames.put(new Integer(739972), "online-notify");
        xmlNames.put(new Integer(739973), "expose-mobile-no");
        xmlNames.put(new Integer(739974), "expose-name");
        xmlNames.put(new Integer(739975), "expose-basic-presence");
        xmlNames.put(new Integer(739976), "accept-instant-message");
        xmlNames.put(new Integer(739977), "version");
        xmlNames.put(new Integer(739978), "relation-status");
        // 215936 to 215948 is a run of 13 keys with no gap, from type to sip-uri.
        xmlNames.put(new Integer(215936), "type");
        xmlNames.put(new Integer(215937), "version");
        xmlNames.put(new Integer(215938), "uri");
        xmlNames.put(new Integer(215939), "local-name");
        xmlNames.put(new Integer(215940), "buddy-lists");
        xmlNames.put(new Integer(215941), "relation-status");
        xmlNames.put(new Integer(215942), "online-notify");
        xmlNames.put(new Integer(215943), "prev-uri");
        xmlNames.put(new Integer(215944), "next-uri");
        xmlNames.put(new Integer(215945), "desc");
        xmlNames.put(new Integer(215946), "time");
        xmlNames.put(new Integer(215947), "tel-uri");
        xmlNames.put(new Integer(215948), "sip-uri");
        xmlNames.put(new Integer(740480), "uri");
        xmlNames.put(new Integer(740481), "local-name");
        xmlNames.put(new Integer(740482), "version");
        xmlNames.put(new Integer(740736), "uri");
        xmlNames.put(new Integer(740737), "version");
        xmlNames.put(new Integer(216704), "type");
        xmlNames.put(new Integer(216705), "uri");
        // 216706 is not put, so get for it returns null, while 216705 and 216707 return uri and
        // device-id.
        xmlNames.put(new Integer(216707), "device-id");
        xmlNames.put(new Integer(216708), "value");
        xmlNames.put(new Integer(216709), "desc");
        xmlNames.put(new Integer(216710), "device-type");
        xmlNames.put(new Integer(216711), "device-caps");
        xmlNames.put(new Integer(216712), "nickname");
        xmlNames.put(new Integer(216713), "impresa");
        xmlNames.put(new Integer(216714), "portrait-crc");
        xmlNames.put(new Integer(216715), "city");
        xmlNames.put(new Integer(216716), "distance");
        xmlNames.put(new Integer(741248), "version");
        xmlNames.put(new Integer(741249), "objects");
        xmlNames.put(new Integer(741250), "values");
        // 741504 holds all, the only key in xmlNames with that value.
        xmlNames.put(new Integer(741504), "all");
        xmlNames.put(new Integer(741505), "objects");
        xmlNames.put(new Integer(741506), "uri");
        xmlNames.put(new Integer(741507), "values");
        xmlNames.put(new Integer(741760), "values");
        xmlNames.put(new Integer(741761), "version");
        xmlNames.put(new Integer(742016), "uri");
        xmlNames.put(new Integer(742017), "values");
        xmlNames.put(new Integer(742018), "version");
        xmlNames.put(new Integer(217984), "type");
        xmlNames.put(new Integer(217985), "version");
        xmlNames.put(new Integer(217986), "values");
        xmlNames.put(new Integer(217987), "uri");
        xmlNames.put(new Integer(415104), "type");
        xmlNames.put(new Integer(415105), "name");
        xmlNames.put(new Integer(415106), "size");
        xmlNames.put(new Integer(415107), "url");
        xmlNames.put(new Integer(415108), "desc");
        // 743552 and 743808 each hold uri alone, so their neighbours 743553 and 743809 return
        // null.
        xmlNames.put(new Integer(743552), "uri");
        xmlNames.put(new Integer(743808), "uri");
        xmlNames.put(new Integer(220032), "type");
        xmlNames.put(new Integer(220033), "group");
        xmlNames.put(new Integer(220034), "uri");
        // begin-date and sid at 744576 and 744577 are the only keys in their run.
        xmlNames.put(new Integer(744576), "begin-date");
        xmlNames.put(new Integer(744577), "sid");
        xmlNames.put(new Integer(744832), "value");
        // 744832 to 744844 is a run of 13 keys with no gap. nickname, gender, province, city and
        // impresa repeat names stored under earlier keys.
        xmlNames.put(new Integer(744833), "nickname");
        xmlNames.put(new Integer(744834), "start-age");
        xmlNames.put(new Integer(744835), "end-age");
        xmlNames.put(new Integer(744836), "gender");
        xmlNames.put(new Integer(744837), "province");
        xmlNames.put(new Integer(744838), "city");
        xmlNames.put(new Integer(744839), "birthday");
        xmlNames.put(new Integer(744840), "smart-client-online");
        xmlNames.put(new Integer(744841), "has-portrait");
        xmlNames.put(new Integer(744842), "uri");
        xmlNames.put(new Integer(744843), "age");
        xmlNames.put(new Integer(744844), "impresa");
        // 417408 to 417411 are the last puts. Once initTables returns to the constructor, xmlNames
        // holds every entry above, and no code in this class changes it afterwards.
        xmlNames.put(new Integer(417408), "id");
        xmlNames.put(new Integer(417409), "begin");
        xmlNames.put(new Integer(417410), "end");
        xmlNames.put(new Integer(417411), "type");
    }
}
