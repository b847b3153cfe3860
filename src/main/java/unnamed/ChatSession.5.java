/*
 * Parses the server's responses for a messaging client and keeps most results in static fields.
 * parseResponse reads either a config document or a results document. For a config document, the
 * sections go through saveSystemConfig and are read back with getConfigValue into the static
 * server and portal fields, then into Config.timestamps through parseClientConfig and into
 * Conversation.pollMode. A results document only sets the current user uri. parseGroups and
 * parseBuddies turn WBXML streams into group and contact arrays, with parseBuddies sharing the
 * static cache across calls. parseFeeInfo accumulates fee or agreement text, and
 * readSystemConfigRecord reads one stored record back as strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Most parsed values land in static fields, so whatever the latest parse left is visible to every
 * instance until the next parse overwrites it; clientVersion is the only parsed value kept per
 * instance.
 */
public final class ChatSession implements EventListener, Runnable
{
    public Vector outbox;
    public ContactListener connection;
    public static UserProfile connection2;
    public boolean connected;
    public static byte mode2;
    public static byte STATE_IDLE;
    public static String defaultUrl;//server 6

    /**
     * Runs once when the class is loaded, so STATE_IDLE already reads 0 before any method here is
     * called.
     */
    static
    {
        STATE_IDLE = 0;
    }
    public int counter = 0;
    public static boolean loaded = false;
    public static String proxyHost;//server 7
    public static String apiServer;//server 1
    /**
     * Built by parseFeeInfo from fee texts joined by newlines, or replaced by an agreement text;
     * parseFeeInfo does not clear it first, so repeated calls keep appending to it.
     */
    public static String feeText;
    /**
     * Set from the mobile-no attribute of the config element; when the attribute is absent the
     * earlier value stays and is saved again by saveSystemConfig.
     */
    public static String mobileNo;
    /**
     * Taken from the last uri or user element of a results response; parseResponse always sets
     * userUri and callbackId from it in the same step, so the three change together.
     */
    public static String currentUri;
    public static String userUri;
    public static String clientConfigServer;//server 8
    /**
     * Filled by parseResponse from index 1 of the saved service_no section, not from the servers
     * section.
     */
    public static String portalUrl;
    /**
     * Maps contact uri to local name, filled by parseBuddies from the 211918 records; a missing
     * name is stored as an empty string because Hashtable refuses null values, and parseBuddies
     * adds entries without removing any, so they carry over between buddy-list parses.
     */
    public static Hashtable cache = new Hashtable();
    public static String lastUri;//server 9
    public static String callbackId;
    /**
     * Version attribute of the config's client element; stays null until a config response with a
     * client element is parsed.
     */
    public String clientVersion = null;
    private Vector pending;
    private static String[] serviceNoCache;
    private static String[] clientConfigCache;

    /**
     * Reads one record of the SystemConfig record store as a string array. The record is laid out
     * as one count byte followed by that many strings in DataInput UTF form, so a count byte of 2
     * followed by two UTF entries yields a two-element array.
     */
    public static final String[] readSystemConfigRecord(byte index)
    {
        RecordStore store = openStore("SystemConfig");
        try
        {
            // RMS record IDs start at 1, so index is a record ID and not a zero-based offset; this
            // check turns a too-high index into null, while an index of 0 or below passes it and
            // then makes getRecord throw, which the catch also turns into null.
            if(store.getNumRecords() < index)
                return null;
            byte record[] = store.getRecord(index);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            // The count is read as a signed byte, so a stored count above 127 comes out negative
            // and the array allocation throws, ending in a null result.
            String values[] = new String[datainputstream.readByte()];
            for(byte n = 0; n < values.length; n++)
                values[n] = datainputstream.readUTF();
            return values;
        }
        catch(Exception exception)
        {
            // Every failure, including a missing record or a truncated string, is reported as null
            // rather than thrown, so callers must treat null as no data.
            return null;
        }
        finally
        {
            // Runs on every path, including the early null return, so the store opened above is
            // always passed back to closeStore.
            closeStore(store);
        }
    }

    /**
     * Parses one XML response in one of two shapes. With flag true it is a config document whose
     * sections are saved and read back into static fields; with flag false it is a results
     * document that sets the current user uri. Reader errors propagate to the caller, apart from
     * the client-config and poll-mode steps, which are guarded.
     */
    public final void parseResponse(String s, boolean flag)
        throws Exception
    {
        // Drops everything up to and including the first ?> marker, so the reader starts after the
        // XML declaration; input without the marker is used as is.
        String marker = "?>";
        int index;
        if((index = s.indexOf(marker)) >= 0)
            s = s.substring(index + marker.length());
        InputStreamReader reader = StringUtil.toReader(s, HttpRequestTask.encoding);
        XmlReader xmlelement = new XmlReader();
        xmlelement.setInput(reader);
        xmlelement.next();
        if(flag)
        {
            // Skips forward tag by tag to the config element; the response must contain one, since
            // the loop has no exit other than an exception from the reader.
            while(!xmlelement.name.equals("config"))
                xmlelement.nextTag();
            if(xmlelement.getAttribute("", "mobile-no") != null)
                mobileNo = xmlelement.getAttribute("", "mobile-no");
            // Each section array stays null when its section is missing from the response and is
            // passed to saveSystemConfig as null.
            String clientInfo[] = null;
            String servers[] = null;
            String serviceNumbers[] = null;
            String parameters[] = null;
            String hints[] = null;
            String clientConfig[] = null;
            String httpApplications[] = null;
            // Handles each direct child of config; the code treats event 2 as an opening tag and 3
            // as a closing tag, as the paired require calls show, so this loop ends at the closing
            // config tag.
            while(xmlelement.nextTag() == 2)
            {
                if(xmlelement.name.equals("client"))
                {
                    clientVersion = xmlelement.getAttribute("", "version");
                    // Slots: 0 compatible, 1 date, 2 the install-uri size attribute, 3 the
                    // install-uri text; children that never appear leave their slots null.
                    clientInfo = new String[4];
                    int event;
                    // Reads events until the closing client tag, or until next() returns zero or
                    // less.
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("compatible"))
                                clientInfo[0] = xmlelement.nextText();
                            else
                            if(tag.equals("date"))
                                clientInfo[1] = xmlelement.nextText();
                            else
                            if(tag.equals("install-uri"))
                            {
                                // The size attribute is read while the reader still sits on the
                                // start tag, before nextText advances it.
                                clientInfo[2] = xmlelement.getAttribute("", "size");
                                clientInfo[3] = xmlelement.nextText();
                            }
                        } else
                        if(event == 3 && tag.equals("client"))
                            break;
                    }
                    // The inner loop has already consumed the section's closing tag, so the outer
                    // loop resumes with the next sibling.
                    continue;
                }
                if(xmlelement.name.equals("servers"))
                {
                    // Ten fixed slots in the order of the tag checks below.
                    servers = new String[10];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("apply-sub-service"))
                                servers[0] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-general-info"))
                                servers[1] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-svc-order-status"))
                                servers[2] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-system-status"))
                                servers[3] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-uri"))
                                servers[4] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("sipc-proxy"))
                                servers[5] = xmlelement.nextText();
                            else
                            if(tag.equals("wap-client-sign-in"))
                                servers[6] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("sub-service"))
                                servers[7] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("group-category"))
                                servers[8] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("smartphone-adapter"))
                                servers[9] = (new StringBuffer()).append("socket://").append(xmlelement.nextText()).toString();
                        } else
                        if(event == 3 && tag.equals("servers"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("service-no"))
                {
                    // Slots 0 to 3 are help-desk, ivr, rbt and sms, kept as plain text.
                    serviceNumbers = new String[4];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("help-desk"))
                                serviceNumbers[0] = xmlelement.nextText();
                            else
                            if(tag.equals("ivr"))
                                serviceNumbers[1] = xmlelement.nextText();
                            else
                            if(tag.equals("rbt"))
                                serviceNumbers[2] = xmlelement.nextText();
                            else
                            if(tag.equals("sms"))
                                serviceNumbers[3] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("service-no"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("parameters"))
                {
                    // Fifteen raw text slots in tag order; the only one converted in this method
                    // is the value read back as parameters index 2, which becomes
                    // Conversation.pollMode.
                    parameters = new String[15];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("batch-sms-max-receivers"))
                                parameters[0] = xmlelement.nextText();
                            else
                            if(tag.equals("ivr-invite-timeout"))
                                parameters[1] = xmlelement.nextText();
                            else
                            if(tag.equals("max-ivr-participants"))
                                parameters[2] = xmlelement.nextText();
                            else
                            if(tag.equals("max-msg-convert-sms"))
                                parameters[3] = xmlelement.nextText();
                            else
                            if(tag.equals("max-msg-length"))
                                parameters[4] = xmlelement.nextText();
                            else
                            if(tag.equals("max-sms-length"))
                                parameters[5] = xmlelement.nextText();
                            else
                            if(tag.equals("max-sms-unicode"))
                                parameters[6] = xmlelement.nextText();
                            else
                            if(tag.equals("single-sms-max-length"))
                                parameters[7] = xmlelement.nextText();
                            else
                            if(tag.equals("max-blacklist"))
                                parameters[8] = xmlelement.nextText();
                            else
                            if(tag.equals("max-buddies"))
                                parameters[9] = xmlelement.nextText();
                            else
                            if(tag.equals("max-buddy-list"))
                                parameters[10] = xmlelement.nextText();
                            else
                            if(tag.equals("max-chat-buddies"))
                                parameters[11] = xmlelement.nextText();
                            else
                            if(tag.equals("max-voice-clip-size"))
                                parameters[12] = xmlelement.nextText();
                            else
                            if(tag.equals("voice-clip-encoding"))
                                parameters[13] = xmlelement.nextText();
                            else
                            if(tag.equals("groupcategory-version"))
                                parameters[14] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("parameters"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("hints"))
                {
                    // Seven message texts in tag order, stored untouched.
                    hints = new String[7];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("i-not-log-on"))
                                hints[0] = xmlelement.nextText();
                            else
                            if(tag.equals("i-not-online"))
                                hints[1] = xmlelement.nextText();
                            else
                            if(tag.equals("participants-not-online"))
                                hints[2] = xmlelement.nextText();
                            else
                            if(tag.equals("user-busy"))
                                hints[3] = xmlelement.nextText();
                            else
                            if(tag.equals("user-in-blacklist"))
                                hints[4] = xmlelement.nextText();
                            else
                            if(tag.equals("user-offline"))
                                hints[5] = xmlelement.nextText();
                            else
                            if(tag.equals("user-sms-status"))
                                hints[6] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("hints"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("client-config"))
                {
                    // Defaults are null for mobile-no-dist and -1 for the two enable flags, so a
                    // missing item still saves a value for those flags.
                    clientConfig = new String[] {
                        null, "-1", "-1"
                    };
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            // Each item must be an empty element: after its value attribute is
                            // read, nextTag has to land on the closing item tag or require throws.
                            // Items with other keys are skipped the same way.
                            if(tag.equals("item"))
                                if(xmlelement.getAttribute("", "key").equals("mobile-no-dist"))
                                {
                                    clientConfig[0] = xmlelement.getAttribute("", "value");
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                } else
                                if(xmlelement.getAttribute("", "key").equals("enable-search-service"))
                                {
                                    clientConfig[1] = xmlelement.getAttribute("", "value");
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                } else
                                if(xmlelement.getAttribute("", "key").equals("enable-addressbook-v2"))
                                {
                                    clientConfig[2] = xmlelement.getAttribute("", "value");
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                } else
                                {
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                }
                        } else
                        if(event == 3 && tag.equals("client-config"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("http-applications"))
                {
                    // Six slots; upload-share-content and addressbook-enable stay verbatim, while
                    // the four URL entries get the same http prefix rewrite as the servers
                    // section.
                    httpApplications = new String[6];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("phoenix-info-url"))
                                httpApplications[0] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("upload-share-content"))
                                httpApplications[1] = xmlelement.nextText();
                            else
                            if(tag.equals("get-addressbook-config"))
                                httpApplications[2] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-addressbook-info"))
                                httpApplications[3] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("set-addressbook-info"))
                                httpApplications[4] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("addressbook-enable"))
                                httpApplications[5] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("http-applications"))
                            break;
                    }
                    continue;
                }
                // An unrecognised child of config is passed over by nextText, which leaves the
                // reader at that child's end so the outer loop can continue.
                xmlelement.nextText();
            }
            // All sections are saved at once; the static fields below are then read back through
            // getConfigValue by section name and index rather than from the local arrays, so they
            // hold whatever saveSystemConfig stored.
            saveSystemConfig(null, mobileNo, clientInfo, servers, serviceNumbers, parameters, hints, clientConfig, httpApplications);
            apiServer = getConfigValue("server", (byte)1);
            getConfigValue("server", (byte)2);
            getConfigValue("server", (byte)4);
            portalUrl = getConfigValue("service_no", (byte)1);
            getConfigValue("applications", (byte)1);
            String sipcProxy = getConfigValue("server", (byte)5);
            lastUri = getConfigValue("server", (byte)9);
            if(sipcProxy != null && sipcProxy.trim().length() > 0)
            {
                // only checks that the proxy address carries a numeric port
                try
                {
                    StringUtil.split(sipcProxy, ":");
                    Integer.parseInt(StringUtil.split(sipcProxy, ":")[1]);
                }
                catch(NumberFormatException exception) { }
            }
            defaultUrl = getConfigValue("server", (byte)6);
            proxyHost = getConfigValue("server", (byte)7);
            clientConfigServer = getConfigValue("server", (byte)8);
            // A bad or missing client_config value must not stop the rest of the config from
            // loading, so parseClientConfig errors are swallowed here.
            try
            {
                parseClientConfig(getConfigValue("client_config", (byte)0));
            }
            catch(Exception exception1) { }
            String pollModeValue = getConfigValue("parameters", (byte)2);
            try
            {
                // Byte.parseByte throws NumberFormatException for null, non-numeric or
                // out-of-range text such as 300, so all of those fall back to 8.
                Conversation.pollMode = Byte.parseByte(pollModeValue);
            }
            catch(NumberFormatException exception2)
            {
                Conversation.pollMode = 8;
            }
            return;
        }
        // Results branch: skips to the results element, then takes the current user identity from
        // its uri or user children.
        while(!xmlelement.name.equals("results"))
            xmlelement.nextTag();
        xmlelement.require(2, "", "results");
        // Several uri or user children may appear, and each one overwrites currentUri, userUri and
        // callbackId, so the last one wins; other children are passed over with nextText.
        while(xmlelement.nextTag() == 2)
        {
            if(xmlelement.name.equals("uri"))
            {
                xmlelement.require(2, "", "uri");
                // A uri element carries the address in its value attribute and a user element in
                // its uri attribute; both are read before nextText moves past the start tag.
                currentUri = xmlelement.getAttribute("", "value");
                userUri = StringUtil.toUserUri(currentUri);
                callbackId = StringUtil.toCallbackId(currentUri);
                xmlelement.nextText();
                xmlelement.require(3, "", "uri");
                continue;
            }
            if(xmlelement.name.equals("user"))
            {
                xmlelement.require(2, "", "user");
                currentUri = xmlelement.getAttribute("", "uri");
                userUri = StringUtil.toUserUri(currentUri);
                callbackId = StringUtil.toCallbackId(currentUri);
                xmlelement.nextText();
                xmlelement.require(3, "", "user");
                continue;
            }
            xmlelement.nextText();
        }
        // Confirms that the loop stopped on the closing results tag; any other position makes
        // require throw.
        xmlelement.require(3, "", "results");
    }

    /**
     * Builds item.groups from a WBXML stream. Values under codes 225922 and 225923 are collected
     * into group, and every type-2 event with code 225989 turns the collected pair into one
     * GroupInfo, with the name passed through StringUtil.decode. The table is cleared after each
     * group so values never leak into the next one.
     */
    public final void parseGroups(ArrayItem item, WbxmlReader input)
    {
        Hashtable group = new Hashtable();
        Vector groups = new Vector();
        while(input.next())
        {
            // A later value under the same code overwrites an earlier one, so only the last id and
            // name before each 225989 event count.
            if(input.code != 225921)
            {
                if(input.code == 225922)
                {
                    group.put(new Integer(225922), input.value);
                } else if(input.code == 225923)
                {
                    group.put(new Integer(225923), input.value);
                }
            }
            if(input.eventType == 2 && input.code == 225989)
            {
                GroupInfo groupinfo = new GroupInfo();
                groupinfo.id = StringUtil.getString(group, 225922);
                groupinfo.name = StringUtil.decode(StringUtil.getString(group, 225923));
                groups.addElement(groupinfo);
                group.clear();
            }
        }

        // With no groups found, item.groups is left as it was rather than set to an empty array.
        if (groups.size() > 0)
        {
            item.groups = new GroupInfo[groups.size()];
            Enumeration enumeration1 = groups.elements();
            // The Vector enumerates in insertion order, so groups keep their stream order.
            for (int j=0;enumeration1.hasMoreElements(); j++)
                item.groups[j] = (GroupInfo)enumeration1.nextElement();
        }
    }

    /**
     * Reads a WBXML buddy-list stream into info. Type-3 events store values in attr according to
     * their parent code. A type-2 event for the same parent then turns attr into a group (211910),
     * a contact (211912, 211914, 211916) or a cache entry (211918) and clears attr. Afterwards the
     * method builds the group array, the uri-keyed contact table and a group-by-contact membership
     * matrix, then applies the cache.
     */
    public final void parseBuddies(ExtendedItem info, WbxmlReader input)
    {
        // The synthetic groups -1 (blacklist, groupTitles[0]) and -2 (no list, groupTitles[5]) are
        // each added at most once, the first time they are needed; these flags track that.
        boolean is_empty_relation = false;
        boolean is_no_list = false;

        Vector vector = new Vector();//group list
        Vector vector1 = new Vector();//contacts
        // Each contact adds exactly one entry here, so index n matches index n of vector1; the
        // membership loop below depends on this.
        Vector vector2 = new Vector();//group codes per contact
        // Scratch table for the record being read; every branch that consumes a record clears it
        // so that fields of one record are not carried into the next.
        Hashtable attr = new Hashtable();

        while (input.next()) 
        {
            if (input.eventType == 3)
            {
                // The user id goes straight to info and is not part of any record.
                if (input.parentCode == 211908)
                {
                    if (input.code == 211841)
                    {
                        info.userId = input.value;
                    }
                }
                else if(input.parentCode == 211910)
                {
                    if(input.code == 211842)
                    {
                        attr.put("id",input.value);
                    }
                    else if(input.code == 211843)
                    {
                        attr.put("name",input.value);
                    }
                }
               else if(input.parentCode == 211912
                  || input.parentCode == 211914
                  || input.parentCode == 211916
                  || input.parentCode == 211918)
               {
                   if(input.code == 211844)
                   {
                       attr.put("uri",input.value);
                   }
                   else if(input.code == 211845)
                   {
                       attr.put("local-name",input.value);
                   }
                   else if(input.code == 211846)
                   {
                       attr.put("buddy-lists",input.value);
                   }
                   else if(input.code == 211847)
                   {
                       attr.put("relation-status",input.value);
                   }
               }
            } 
            else if (input.eventType == 2)
            {
                if (input.parentCode == 211910)
                {
                    // The group id text must be a number in byte range, or Byte.parseByte throws
                    // and the whole parse aborts.
                    ContactInfo contactinfo = new ContactInfo(Byte.parseByte((String)attr.get("id")), (String)attr.get("name"));
                    vector.addElement(contactinfo);
                    attr.clear();
                } 
                else if(input.parentCode == 211912
                    || input.parentCode == 211914
                    ||input.parentCode == 211916)
                {
                    String friend_id = null;
                    String local_name = null;
                    byte relation_status = -1;
                    byte group_code = -1;

                    if (attr.containsKey("uri"))
                        friend_id = (String)attr.get("uri");
                    if (attr.containsKey("local-name"))
                        local_name = (String)attr.get("local-name");
                    // relation_status stays -1 when the record has no relation-status value.
                    if (attr.containsKey("relation-status"))
                        relation_status = Byte.parseByte((String)attr.get("relation-status"));
                    // The parent code fixes group_code: 211912 gives 0, 211914 gives 1, and 211916
                    // gives 2 and also forces relation_status to 1 whatever the stream said.
                    switch (input.parentCode)
                    {
                        case 211912:
                            group_code = 0;
                            break;
                        case 211914:
                            group_code = 1;
                            break;
                        case 211916: //black list
                            group_code = 2;
                            relation_status = 1;
                            break;
                        default:
                            break;
                    }
                    vector1.addElement(new ContactInfo(friend_id, null, local_name, relation_status, group_code));
                    //black list
                    if (input.parentCode == 211916) 
                    {
                        // All blacklisted contacts go into group -1, which is appended to the
                        // group list the first time one is met.
                        if (!is_empty_relation) 
                        {
                            is_empty_relation = true;
                            vector.addElement(new ContactInfo((byte)-1, BuddyList.groupTitles[0]));
                        }
                        vector2.addElement(new byte[] {(byte)-1 });
                    }
                    else
                    {
                        String groups = (String)attr.get("buddy-lists");
                        boolean has_list = false;
                        byte abyte[];
                        // matchCodes turns the buddy-lists text into group ids and is passed only
                        // the groups read so far. An empty text, a null result or an empty array
                        // all send the contact to group -2 instead.
                        if (groups.trim().length() != 0 && (abyte = matchCodes(groups, vector)) != null && abyte.length > 0) 
                        {
                            vector2.addElement(abyte);
                            has_list = true;
                        }
                        if (!has_list)
                        {
                            if (!is_no_list) {
                                is_no_list = true;
                                vector.addElement(new ContactInfo((byte)-2, BuddyList.groupTitles[5]));
                            }
                            vector2.addElement(new byte[] {
                                (byte)-2
                            });
                        }
                    }
                    attr.clear();
                }
                else if(input.parentCode == 211918)
                {
                    String local_name = (String)attr.get("local-name");
                    cache.put((String)attr.get("uri"), local_name != null ? local_name : "");
                    attr.clear();
                }
            }
        }
        //get group list
        info.groups = new ContactInfo[vector.size()];
        for (int n = 0; n < info.groups.length; n++)
            info.groups[n] = (ContactInfo)vector.elementAt(n);

        //get Friend list
        info.contacts = new Hashtable(vector1.size());
        // uris keeps stream order, including any duplicate uri, while contacts keeps one entry per
        // uri with the later one winning; every contact needs a uri, since Hashtable rejects a
        // null key.
        info.uris = new String[vector1.size()];
        for (int n1 = 0; n1 < vector1.size(); n1++)
        {
            String s4 = ((ContactInfo)vector1.elementAt(n1)).uri;
            info.uris[n1] = s4;
            info.contacts.put(s4, vector1.elementAt(n1));
        }

        // set group index
        info.membership = new boolean[info.groups.length][vector1.size()];
        // membership[g][c] is true when contact c lists the group at index g. With groups of ids
        // 0, 3 and -2 and a contact at index 4 whose codes are {3}, only membership[1][4] is set;
        // a code that matches no group id is ignored.
        for (int n2 = 0; n2 < vector2.size(); n2++)
        {
            byte contact_ref[] = (byte[])vector2.elementAt(n2);
            for(int n3=0;n3<contact_ref.length; n3++)
            {
                for (int n4 = 0; n4 < info.groups.length; n4++)
                    if (contact_ref[n3] == info.groups[n4].groupId)
                    {
                        info.membership[n4][n2] = true;
                        break;
                    }
            }

        }

        // Walks the whole shared cache, including uris added by earlier calls: the conversations
        // findMatches returns for each cached uri are hidden, and a contact with that uri in this
        // list is marked visible.
        for (Enumeration enumeration1 = cache.keys(); enumeration1.hasMoreElements();)
        {
            String s5 = (String)enumeration1.nextElement();
            Vector conv = ConversationList.getInstance().findMatches(s5, false);
            if (conv != null)
            {
                for (int n4 = 0; n4 < conv.size(); n4++)
                {
                    Conversation conv1 = (Conversation)conv.elementAt(n4);
                    conv1.visible = false;
                }
            }
            if (info.contacts.containsKey(s5))
                ((ContactInfo)info.contacts.get(s5)).isVisible = true;
        }

    }

    /**
     * Collects the s and e attributes of every d tag of token kind 0 into one flat list and stores
     * them as Config.timestamps, so each pair sits at an even and the following odd index: two d
     * tags with s=10,e=20 and s=30,e=40 give {10, 20, 30, 40}.
     */
    public final void parseClientConfig(String s)
        throws Exception
    {
        Vector vector = new Vector(8);
        XmlParser xmlparser = new XmlParser(s);
        do
        {
            if(!xmlparser.next())
                break;
            if(xmlparser.tokenKind == 0 && xmlparser.currentTag.equals("d"))
            {
                vector.addElement(xmlparser.getAttribute("s"));
                vector.addElement(xmlparser.getAttribute("e"));
            }
        } while(true);
        // The new array is assigned before it is filled, so a missing or non-numeric attribute
        // makes Long.parseLong throw and leaves the remaining slots at zero.
        Config.timestamps = new long[vector.size()];
        for(byte byte0 = 0; byte0 < vector.size(); byte0++)
            Config.timestamps[byte0] = Long.parseLong((String)vector.elementAt(byte0));

    }

    /**
     * Reads the fee results document into feeText. Each fee element adds its text attribute on a
     * new line after any existing text, so fees A and B after a null start give A, newline, B. An
     * agreement element replaces everything gathered so far with its own text content, and a fee
     * after it is appended to that agreement text.
     */
    public final void parseFeeInfo(String s)
        throws Exception
    {
        InputStreamReader inputstreamreader = StringUtil.toReader(s, HttpRequestTask.encoding);
        XmlReader xmlelement = new XmlReader();
        xmlelement.setInput(inputstreamreader);
        xmlelement.next();
        while(!xmlelement.name.equals("results"))
            xmlelement.nextTag();
        xmlelement.require(2, "", "results");
        while(xmlelement.nextTag() == 2)
        {
            if(xmlelement.name.equals("fee"))
            {
                xmlelement.require(2, "", "fee");
                // feeText is not reset when the method starts, so the first fee of a second call
                // is appended to the previous call's result.
                if(feeText != null)
                    feeText = (new StringBuffer()).append(feeText).append("\n").append(xmlelement.getAttribute("", "text")).toString();
                else
                    feeText = xmlelement.getAttribute("", "text");
                // A fee element must be empty: nextTag has to reach its closing tag or require
                // throws.
                xmlelement.nextTag();
                xmlelement.require(3, "", "fee");
                continue;
            }
            if(xmlelement.name.equals("agreement"))
            {
                xmlelement.require(2, "", "agreement");
                feeText = null;
                feeText = xmlelement.nextText();
                xmlelement.require(3, "", "agreement");
            }
        }
        // Requires the loop to stop on the closing results tag, otherwise require throws.
        xmlelement.require(3, "", "results");
    }

}
