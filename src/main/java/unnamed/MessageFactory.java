/*
 * Builds outgoing SipMessage objects, with one static method per kind of message. Each method
 * creates a fresh message, fills it in and returns it already serialized. A request typically
 * starts with new SipMessage((byte) 0), gets a method code and numbered headers, and ends with
 * serialize(); replies use the status-code constructor instead. The two sequence headers, 20 and
 * 19, come from the long and int arguments in every method, and most methods also set header 26. A
 * body, when present, is a WbxmlReader filled with nested elements or with plain SDP-style text.
 * The class holds no state of its own, but some methods read static fields of ConnectionThread and
 * ChatSession at call time, and one sets the static SipMessage.trace flag.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * All members are static and the class declares no fields, so callers reach every builder through
 * the class name and an instance adds nothing.
 */
public final class MessageFactory{
	
    /**
     * Builds a method 11 request with int header 24 set to 48 and no body. sessionId goes into
     * header 26, and timestamp and seqNum become decimal text in headers 20 and 19.
     */
    public static final SipMessage newUnsubscribeIICRequest(String sessionId, long timestamp, int seqNum){
        SipMessage sipMessage = new SipMessage((byte) 0);
        sipMessage.method = 11;
        // SipMessage.trace is static, so this assignment turns tracing on for the whole class, not
        // only for this message, and it stays true after the method returns; no other builder in
        // this file touches it.
        SipMessage.trace = true;
        sipMessage.setHeader(26, sessionId);
        sipMessage.setIntHeader(24, 48);
        sipMessage.setHeader(20, String.valueOf(timestamp));
        sipMessage.setHeader(19, String.valueOf(seqNum));
        // serialize() comes last in every builder here, after every header and any body has been
        // set, and each message is returned only after this call.
        sipMessage.serialize();
        return sipMessage;
    }

    /**
     * id becomes the single attribute 733568 inside three nested elements (733632 > 733634 >
     * 733635), with int header 24 set to 49.
     */
    public static final SipMessage newSubscribeServiceRequest(String sessionId, long timestamp, int seqNum, String id){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 49);
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        // The reader takes msg.method as its first argument, so the method code must be assigned
        // before this line; creating the reader earlier would hand it whatever value method held
        // at that point.
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        // The reader is attached as the body before any tag is written, and all later writes go to
        // this same object through the local variable.
        msg.body = wbxml;
        // Each writeStartTag is matched by a writeEndTag with the same code in reverse order, so
        // the elements nest; adding or dropping a start tag means adding or dropping its end tag
        // as well.
        wbxml.writeStartTag(733632);
        wbxml.writeStartTag(733634);
        wbxml.writeStartTag(733635);
        wbxml.writeAttribute(733568, id);
        wbxml.writeEndTag(733635);
        wbxml.writeEndTag(733634);
        wbxml.writeEndTag(733632);
        // finish() runs after the outermost end tag and before serialize(), the order that every
        // body-building method in this file follows.
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Same shape as newSubscribeServiceRequest, but with int header 24 set to 50 and its own tag
     * codes; uri is the one attribute, 733824, three elements deep.
     */
    public static final SipMessage newUnsubscribeServiceRequest(String sessionId, long seq, int msgType, String uri){
         SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 50);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(733888);
        wbxml.writeStartTag(733890);
        wbxml.writeStartTag(733891);
        wbxml.writeAttribute(733824, uri);
        wbxml.writeEndTag(733891);
        wbxml.writeEndTag(733890);
        wbxml.writeEndTag(733888);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Builds the method 9 login request. Unlike the other builders, it catches any Exception
     * raised while building and returns null, so callers must test for null. The body is a fixed
     * capability description in which only model and vender come from the caller.
     */
    public static final SipMessage newWapLoginRequest(String sessionId, long seq, int msgType, String ssic, String vender, String model){
        try{
            SipMessage msg = new SipMessage((byte) 0);
            msg.method = 9;
            msg.setHeader(26, sessionId);
            // The value is the literal CMWAP ssic=" followed by ssic unchanged and a closing
            // quote, so ssic abc gives CMWAP ssic="abc". A null ssic is appended by StringBuffer
            // as the four characters null.
            msg.setHeader(16, (new StringBuffer()).append("CMWAP ssic=\"").append(ssic).append("\"").toString());
            msg.setHeader(20, String.valueOf(seq));
            msg.setHeader(19, String.valueOf(msgType));
            WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
            msg.body = wbxml;
            wbxml.writeStartTag(590016);
            wbxml.writeStartTag(590018);
            // Attributes 589954, 589953 and 589952 carry model, vender and the fixed text J2ME in
            // that order, followed by 589963 with a fixed version string. Code 589953 is reused
            // later with the value 0 in several elements.
            wbxml.writeAttribute(589954, model);
            wbxml.writeAttribute(589953, vender);
            wbxml.writeAttribute(589952, "J2ME");
            wbxml.writeAttribute(589963, "2.06.0022.0012");
            wbxml.writeEndTag(590018);
            wbxml.writeStartTag(590019);
            wbxml.writeAttribute(589955, "simple-im;im-session;temp-group;personal-group");
            wbxml.writeEndTag(590019);
            wbxml.writeStartTag(590020);
            wbxml.writeAttribute(589955, "contact;permission;system-message");
            wbxml.writeEndTag(590020);
            // Element 590022 holds four sibling elements, 590023 through 590026, each with the
            // same pair of attributes, all and 0; editing one of them leaves the others unchanged.
            wbxml.writeStartTag(590022);
            wbxml.writeStartTag(590023);
            wbxml.writeAttribute(589956, "all");
            wbxml.writeAttribute(589953, "0");
            wbxml.writeEndTag(590023);
            wbxml.writeStartTag(590024);
            wbxml.writeAttribute(589956, "all");
            wbxml.writeAttribute(589953, "0");
            wbxml.writeEndTag(590024);
            wbxml.writeStartTag(590025);
            wbxml.writeAttribute(589956, "all");
            wbxml.writeAttribute(589953, "0");
            wbxml.writeEndTag(590025);
            wbxml.writeStartTag(590026);
            wbxml.writeAttribute(589956, "all");
            wbxml.writeAttribute(589953, "0");
            wbxml.writeEndTag(590026);
            wbxml.writeEndTag(590022);
            // Element 590027 carries its own attribute 0 and then mixes empty children (590028,
            // 590031, 590032) with children that carry the all attribute. The empty ones are still
            // written as start and end tag pairs.
            wbxml.writeStartTag(590027);
            wbxml.writeAttribute(589953, "0");
            wbxml.writeStartTag(590028);
            wbxml.writeEndTag(590028);
            wbxml.writeStartTag(590029);
            wbxml.writeAttribute(589956, "all");
            wbxml.writeEndTag(590029);
            wbxml.writeStartTag(590030);
            wbxml.writeAttribute(589956, "all");
            wbxml.writeEndTag(590030);
            wbxml.writeStartTag(590031);
            wbxml.writeEndTag(590031);
            wbxml.writeStartTag(590032);
            wbxml.writeEndTag(590032);
            wbxml.writeEndTag(590027);
            wbxml.writeStartTag(590039);
            wbxml.writeAttribute(589955, "personal;contacts");
            wbxml.writeEndTag(590039);
            wbxml.writeStartTag(590033);
            wbxml.writeAttribute(589953, "0");
            wbxml.writeEndTag(590033);
            wbxml.writeStartTag(590034);
            wbxml.writeStartTag(590035);
            // 589957 is written even though its value is empty, so the attribute is present in
            // every login body, ahead of 589955 with the fixed text 400.
            wbxml.writeAttribute(589957, "");
            wbxml.writeAttribute(589955, "400");
            wbxml.writeEndTag(590035);
            wbxml.writeEndTag(590034);
            wbxml.writeEndTag(590016);
            wbxml.finish();
            msg.serialize();
            return msg;
        } catch(Exception _ex){
            return null;
        }
    }

    /**
     * Method 9 request with no body and int header 24 set to 52. Header 37 is added only when
     * userId is non-null, so passing null sends the message without it.
     */
    public static final SipMessage newKeepOnlineRequest(String sessionId, long seq, int msgType, String userId){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 9;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 52);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        if(userId != null)
            msg.setHeader(37, userId);
        msg.serialize();
        return msg;
    }

    /**
     * Method 9 request with no body and no int header 24; header 25 is set to the text 0 instead.
     * Only sessionId, seq and msgType vary between calls.
     */
    public static final SipMessage newPingRequest(String sessionId, long seq, int msgType){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 9;
        msg.setHeader(26, sessionId);
        msg.setHeader(25, "0");
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        msg.serialize();
        return msg;
    }

    /**
     * Every profile field is optional: each null argument is skipped, so all nulls yield an empty
     * 735170 inside 735168. Attributes are written in the order host, email, attr, sub, sip,
     * phone, not in ascending code order.
     */
    public static final SipMessage newSetPersonalInfoRequest(String contId, long op, int kind, String host, String email, String attr, String sub, String sip, String phone){
         SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, contId);
        msg.setIntHeader(24, 55);
        msg.setHeader(20, String.valueOf(op));
        msg.setHeader(19, String.valueOf(kind));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(735168);
        wbxml.writeStartTag(735170);
        if(host != null)
            wbxml.writeAttribute(735104, host);
        if(email != null)
            wbxml.writeAttribute(735106, email);
        if(attr != null)
            wbxml.writeAttribute(735107, attr);
        if(sub != null)
            wbxml.writeAttribute(735105, sub);
        // A non-null sip also writes 735109 with the text 1 from String.valueOf(1), so the two
        // attributes appear together or not at all.
        if(sip != null){
            wbxml.writeAttribute(735108, sip);
            wbxml.writeAttribute(735109, String.valueOf(1));
        }
        if(phone != null)
            wbxml.writeAttribute(735113, phone);
        wbxml.writeEndTag(735170);
        wbxml.writeEndTag(735168);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * groupId of -1 drops element 735939, and a null groupName drops 735940; with both dropped,
     * 735938 is empty. Any other groupId, including 0 and other negatives, is written as decimal
     * text, so 7 gives 7.
     */
    public static final SipMessage newSetPresenceRequest(String sessionId, long seq, int msgType, int groupId, String groupName){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 58);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(735936);
        wbxml.writeStartTag(735938);
        if(groupId != -1){
            wbxml.writeStartTag(735939);
            wbxml.writeAttribute(735872, String.valueOf(groupId));
            wbxml.writeEndTag(735939);
        }
        if(groupName != null){
            wbxml.writeStartTag(735940);
            wbxml.writeAttribute(735874, "sms");
            // groupName goes in as text content through writeText, not as an attribute, and the
            // fixed sms attribute has to be written before it, right after the start tag.
            wbxml.writeText(groupName);
            wbxml.writeEndTag(735940);
        }
        wbxml.writeEndTag(735938);
        wbxml.writeEndTag(735936);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * sipUri, note and sign are written unconditionally, while status is written only when
     * non-null. The write order differs from the parameter order: sipUri first, then status, then
     * a nested 736707 with note and sign.
     */
    public static final SipMessage newGetContactsInfoRequest(String sessionId, long seq, int msgType, String note, String sipUri, String status, String sign){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 61);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(736704);
        wbxml.writeStartTag(736706);
        wbxml.writeAttribute(736640, sipUri);
        if(status != null)
            wbxml.writeAttribute(736683, status);
        wbxml.writeStartTag(736707);
        wbxml.writeAttribute(736642, note);
        wbxml.writeAttribute(736643, sign);
        wbxml.writeEndTag(736707);
        wbxml.writeEndTag(736706);
        wbxml.writeEndTag(736704);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * user is always written, and mark and time are skipped when null. With voip true, three more
     * attributes, 737157 to 737159, are each set to 1.
     */
    public static final SipMessage newAddBuddyRequest(String sessionId, long seq, int msgType, String user, byte method, String mark, String time, boolean voip){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 63);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(737216);
        wbxml.writeStartTag(737218);
        wbxml.writeStartTag(737219);
        wbxml.writeStartTag(737220);
        wbxml.writeAttribute(737152, user);
        if(mark != null)
            wbxml.writeAttribute(737153, mark);
        // This byte parameter is separate from msg.method, which stays 11, and it is only written
        // into the body. It is written when zero or more, so 2 gives the text 2, and any negative
        // value such as -1 leaves it out.
        if(method >= 0)
            wbxml.writeAttribute(737154, String.valueOf(method));
        if(time != null)
            wbxml.writeAttribute(737156, time);
        if(voip){
            wbxml.writeAttribute(737157, "1");
            wbxml.writeAttribute(737158, "1");
            wbxml.writeAttribute(737159, "1");
        }
        wbxml.writeEndTag(737220);
        wbxml.writeEndTag(737219);
        wbxml.writeEndTag(737218);
        wbxml.writeEndTag(737216);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * uri is the single attribute 737408, four elements deep, with int header 24 set to 64.
     */
    public static final SipMessage newContactDeleteRequest(String sessionId, long seq, int msgType, String uri){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 64);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(737472);
        wbxml.writeStartTag(737474);
        wbxml.writeStartTag(737475);
        wbxml.writeStartTag(737476);
        wbxml.writeAttribute(737408, uri);
        wbxml.writeEndTag(737476);
        wbxml.writeEndTag(737475);
        wbxml.writeEndTag(737474);
        wbxml.writeEndTag(737472);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Same four-level layout as newContactDeleteRequest, with int header 24 set to 65 and tag
     * codes starting at 737728.
     */
    public static final SipMessage newDeleteChatFriendRequest(String sessionId, long seq, int msgType, String uri){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 65);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(737728);
        wbxml.writeStartTag(737730);
        wbxml.writeStartTag(737731);
        wbxml.writeStartTag(737732);
        wbxml.writeAttribute(737664, uri);
        wbxml.writeEndTag(737732);
        wbxml.writeEndTag(737731);
        wbxml.writeEndTag(737730);
        wbxml.writeEndTag(737728);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Same four-level layout again, with int header 24 set to 66 and tag codes starting at 737984.
     */
    public static final SipMessage newDeleteMobileBuddyRequest(String sessionId, long seq, int msgType, String uri){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 66);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(737984);
        wbxml.writeStartTag(737986);
        wbxml.writeStartTag(737987);
        wbxml.writeStartTag(737988);
        wbxml.writeAttribute(737920, uri);
        wbxml.writeEndTag(737988);
        wbxml.writeEndTag(737987);
        wbxml.writeEndTag(737986);
        wbxml.writeEndTag(737984);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * uri and name are both written into the innermost 738244, uri first, with no null checks;
     * newSetMobileBuddyInfoRequest has the same shape with int header 68.
     */
    public static final SipMessage newSetBuddyInfoRequest(String sessionId, long seq, int msgType, String uri, String name){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 67);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(738240);
        wbxml.writeStartTag(738242);
        wbxml.writeStartTag(738243);
        wbxml.writeStartTag(738244);
        wbxml.writeAttribute(738176, uri);
        wbxml.writeAttribute(738177, name);
        wbxml.writeEndTag(738244);
        wbxml.writeEndTag(738243);
        wbxml.writeEndTag(738242);
        wbxml.writeEndTag(738240);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * uri and target are the two attributes of 738500, in that order.
     */
    public static final SipMessage newSetMobileBuddyInfoRequest(String sessionId, long seq, int msgType, String uri, String target){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 68);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(738496);
        wbxml.writeStartTag(738498);
        wbxml.writeStartTag(738499);
        wbxml.writeStartTag(738500);
        wbxml.writeAttribute(738432, uri);
        wbxml.writeAttribute(738433, target);
        wbxml.writeEndTag(738500);
        wbxml.writeEndTag(738499);
        wbxml.writeEndTag(738498);
        wbxml.writeEndTag(738496);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * The uri prefix picks the wrapper pair: sip: gives 738755 > 738756 and tel: gives 738757 >
     * 738758, with the same two attribute codes in either. A uri with neither prefix writes only
     * the two outer elements, and a null uri throws NullPointerException at startsWith.
     */
    public static final SipMessage newSetBuddyListsRequest(String sessionId, long seq, int msgType, String uri, String listIds){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 69);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(738752);
        wbxml.writeStartTag(738754);
        // startsWith is case-sensitive, so a uri beginning SIP: or Tel: matches neither branch;
        // tel:123 takes the second branch.
        if(uri.startsWith("sip:")){
            wbxml.writeStartTag(738755);
            wbxml.writeStartTag(738756);
            wbxml.writeAttribute(738688, uri);
            wbxml.writeAttribute(738689, listIds);
            wbxml.writeEndTag(738756);
            wbxml.writeEndTag(738755);
        } else if(uri.startsWith("tel:")){
            wbxml.writeStartTag(738757);
            wbxml.writeStartTag(738758);
            wbxml.writeAttribute(738688, uri);
            wbxml.writeAttribute(738689, listIds);
            wbxml.writeEndTag(738758);
            wbxml.writeEndTag(738757);
        }
        wbxml.writeEndTag(738754);
        wbxml.writeEndTag(738752);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * uri is the one attribute, 738944, nested four deep, with int header 24 set to 70.
     */
    public static final SipMessage newCreateBuddyListRequest(String sessionId, long seq, int msgType, String uri){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 70);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(739008);
        wbxml.writeStartTag(739010);
        wbxml.writeStartTag(739011);
        wbxml.writeStartTag(739012);
        wbxml.writeAttribute(738944, uri);
        wbxml.writeEndTag(739012);
        wbxml.writeEndTag(739011);
        wbxml.writeEndTag(739010);
        wbxml.writeEndTag(739008);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * groupId is written as decimal text with no special case, so -1 becomes the text -1 here,
     * unlike newSetPresenceRequest, which drops -1.
     */
    public static final SipMessage newDeleteBuddyListRequest(String sessionId, long seq, int msgType, int groupId){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 71);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(739264);
        wbxml.writeStartTag(739266);
        wbxml.writeStartTag(739267);
        wbxml.writeStartTag(739268);
        wbxml.writeAttribute(739200, String.valueOf(groupId));
        wbxml.writeEndTag(739268);
        wbxml.writeEndTag(739267);
        wbxml.writeEndTag(739266);
        wbxml.writeEndTag(739264);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * groupId as decimal text and name are the two attributes of 739524, id first.
     */
    public static final SipMessage newSetBuddyListInfoRequest(String sessionId, long seq, int msgType, int groupId, String name){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 72);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(739520);
        wbxml.writeStartTag(739522);
        wbxml.writeStartTag(739523);
        wbxml.writeStartTag(739524);
        wbxml.writeAttribute(739456, String.valueOf(groupId));
        wbxml.writeAttribute(739457, name);
        wbxml.writeEndTag(739524);
        wbxml.writeEndTag(739523);
        wbxml.writeEndTag(739522);
        wbxml.writeEndTag(739520);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * name and desc are written unconditionally as the two attributes of 739779, in that order.
     */
    public static final SipMessage newInviteMobileUserRequest(String sessionId, long seq, int msgType, String name, String desc){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 73);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(739776);
        wbxml.writeStartTag(739778);
        wbxml.writeStartTag(739779);
        wbxml.writeAttribute(739712, name);
        wbxml.writeAttribute(739713, desc);
        wbxml.writeEndTag(739779);
        wbxml.writeEndTag(739778);
        wbxml.writeEndTag(739776);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * type is always written as decimal text. Attribute 739971 is present in every request: level
     * 2 gives the text 2, while 0 or -3 gives an empty value.
     */
    public static final SipMessage newHandleContactRequest(String sessionId, long seq, int msgType, String user, byte type, String mark, byte level, boolean voip){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 74);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(740032);
        wbxml.writeStartTag(740034);
        wbxml.writeStartTag(740035);
        wbxml.writeStartTag(740036);
        wbxml.writeAttribute(739968, user);
        // mark is written before type even though type's attribute code, 739969, is lower than
        // mark's, 739970.
        if(mark != null)
            wbxml.writeAttribute(739970, mark);
        wbxml.writeAttribute(739969, String.valueOf(type));
        if(level > 0)
            wbxml.writeAttribute(739971, String.valueOf(level));
        else
            wbxml.writeAttribute(739971, "");
        // The two voip attributes need both type equal to 1 and voip true; type 2 with voip true
        // writes neither.
        if(type == 1 && voip){
            wbxml.writeAttribute(739973, "1");
            wbxml.writeAttribute(739974, "1");
        }
        wbxml.writeEndTag(740036);
        wbxml.writeEndTag(740035);
        wbxml.writeEndTag(740034);
        wbxml.writeEndTag(740032);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Writes one 740548 per array entry, in array order, holding the entry as attribute 740480. An
     * empty array leaves 740547 empty; a null array throws NullPointerException at company.length.
     */
    public static final SipMessage newAddToBlacklistRequest(String contId, long op, int kind, String[] company){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, contId);
        msg.setIntHeader(24, 76);
        msg.setHeader(20, String.valueOf(op));
        msg.setHeader(19, String.valueOf(kind));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(740544);
        wbxml.writeStartTag(740546);
        wbxml.writeStartTag(740547);
        for(int i = 0; i < company.length; i++){
            wbxml.writeStartTag(740548);
            wbxml.writeAttribute(740480, company[i]);
            wbxml.writeEndTag(740548);
        }
        wbxml.writeEndTag(740547);
        wbxml.writeEndTag(740546);
        wbxml.writeEndTag(740544);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * tag is the single attribute 740736, four elements deep, with int header 24 set to 77.
     */
    public static final SipMessage newRemoveFromBlacklistRequest(String sessionId, long seq, int msgType, String tag){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 77);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(740800);
        wbxml.writeStartTag(740802);
        wbxml.writeStartTag(740803);
        wbxml.writeStartTag(740804);
        wbxml.writeAttribute(740736, tag);
        wbxml.writeEndTag(740804);
        wbxml.writeEndTag(740803);
        wbxml.writeEndTag(740802);
        wbxml.writeEndTag(740800);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * No caller data goes into the body: it always carries the fixed value all in attribute
     * 741249, and kind fills header 19.
     */
    public static final SipMessage newGetGlobalPermissionRequest(String sessionId, long seq, int kind){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 79);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(kind));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(741312);
        wbxml.writeStartTag(741314);
        wbxml.writeAttribute(741249, "all");
        wbxml.writeEndTag(741314);
        wbxml.writeEndTag(741312);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * site is the only caller value in the body; 741570 carries a fixed 0 and a fixed
     * semicolon-separated field list before the nested 741571 that holds site.
     */
    public static final SipMessage newGetContactPermissionRequest(String sessionId, long seq, int msgType, String site){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 80);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(741568);
        wbxml.writeStartTag(741570);
        wbxml.writeAttribute(741504, "0");
        wbxml.writeAttribute(741505, "ivr;identity;phone;email;birthday;presence");
        wbxml.writeStartTag(741571);
        wbxml.writeAttribute(741506, site);
        wbxml.writeEndTag(741571);
        wbxml.writeEndTag(741570);
        wbxml.writeEndTag(741568);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * misc is written without a null check as the single attribute 741760, with int header 24 set
     * to 81.
     */
    public static final SipMessage newSetGlobalPermissionRequest(String contId, long op, int kind, String misc){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, contId);
        msg.setIntHeader(24, 81);
        msg.setHeader(20, String.valueOf(op));
        msg.setHeader(19, String.valueOf(kind));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(741824);
        wbxml.writeStartTag(741826);
        wbxml.writeAttribute(741760, misc);
        wbxml.writeEndTag(741826);
        wbxml.writeEndTag(741824);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * This parameter list puts server second, before seq. server does not go into header 29; it
     * and notice become the two attributes of 742083.
     */
    public static final SipMessage newSetContactPermissionRequest(String sessionId, String server, long seq, int msgType, String notice){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, sessionId);
        msg.setIntHeader(24, 82);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(742080);
        wbxml.writeStartTag(742082);
        wbxml.writeStartTag(742083);
        wbxml.writeAttribute(742016, server);
        wbxml.writeAttribute(742017, notice);
        wbxml.writeEndTag(742083);
        wbxml.writeEndTag(742082);
        wbxml.writeEndTag(742080);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Method 6 message whose body is message as plain text through writeText, with no WBXML
     * elements around it; host fills header 29 and int header 24 is 84.
     */
    public static final SipMessage newSendSmsRequest(String sessionId, String host, long seq, int msgType, String message){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 6;
        msg.setHeader(26, sessionId);
        msg.setHeader(29, host);
        msg.setIntHeader(24, 84);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeText(message);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Method 6 message with a SaveHistory Via entry, header 17 set to text/plain and the text as
     * its only body. newStoreHistoryMessage performs the same steps in the same order, and a
     * change to one is not reflected in the other.
     */
    public static final SipMessage newSaveHistoryMessage(String id, String sender, long timestamp, int seqNum, String text){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 6;
        msg.setHeader(26, id);
        msg.setHeader(29, sender);
        msg.addVia("SaveHistory");
        msg.setHeader(17, "text/plain");
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        WbxmlReader wbxml1 = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml1;
        wbxml1.writeText(text);
        wbxml1.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Builds a method 5 offer whose body is SDP-style text. linkUid, not host, goes into header
     * 29, and host appears only in the m= line's sip:sessionId@host address. When sigOnly is true,
     * a VoiceClip Via entry is added.
     */
    public static final SipMessage newCallOffer(String sessionId, String host, String linkUid, long timestamp, int seqNum, String ip, int port, boolean sigOnly){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 5;
        msg.setHeader(26, sessionId);
        msg.setHeader(29, linkUid);
        if(sigOnly)
            msg.addVia("VoiceClip");
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        StringBuffer data = new StringBuffer();
	data.append("v=0\r\n");
	data.append("o=- 0 0 IN IP4 ");
	data.append(ip);
	data.append(":");
	data.append(port);
	data.append("\r\n");
	data.append("s=session\r\n");
	data.append("c=IN IP4 ");
	data.append(ip);
	data.append(":");
	data.append(port);
	data.append("\r\n");
	data.append("t=0 0\r\n");
	data.append("m=message ");
	data.append(port);
	data.append(" sip sip:");
	data.append(sessionId);
	data.append("@");
	data.append(host);
	data.append(";p=2");
        // The whole description goes in as one writeText call, so this body holds no WBXML
        // elements.
        wbxml.writeText(new String(data));
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Bodiless method 1 message built with the request constructor rather than a status-code one;
     * newOkResponse performs exactly the same steps.
     */
    public static final SipMessage newAckResponse(String callId, String to, long seq, int msgType){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 1;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(29, to);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        sipmessage.serialize();
        return sipmessage;
    }

    public static final SipMessage newStoreHistoryMessage(String sessionId, String host, long timestamp, int seqNum, String text){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 6;
        msg.setHeader(26, sessionId);
        msg.setHeader(29, host);
        msg.addVia("SaveHistory");
        msg.setHeader(17, "text/plain");
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        WbxmlReader wbxml1 = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml1;
        wbxml1.writeText(text);
        wbxml1.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Method 2 message with no body; host fills header 29.
     */
    public static final SipMessage newCancelResponse(String sessionId, String host, long timestamp, int seqNum){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 2;
        msg.setHeader(26, sessionId);
        msg.setHeader(29, host);
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        msg.serialize();
        return msg;
    }

    /**
     * uris must hold Strings: each element becomes one 743619 with attribute 743552, in Vector
     * order, and a non-String element throws ClassCastException at the cast. An empty Vector
     * writes only the two outer elements.
     */
    public static final SipMessage newCreateTemporaryGroupRequest(String callId, long seq, int msgType, Vector uris){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 11;
        sipmessage.setHeader(26, callId);
        sipmessage.setIntHeader(24, 88);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeStartTag(743616);
        wbxmlreader.writeStartTag(743618);
        Enumeration enumeration = uris.elements();
        // The do-while with a break at its top behaves as a plain while loop, checking
        // hasMoreElements before each nextElement, so no element is read past the end.
        do {
            if(!enumeration.hasMoreElements())
                break;
            wbxmlreader.writeStartTag(743619);
            wbxmlreader.writeAttribute(743552, (String)enumeration.nextElement());
            wbxmlreader.writeEndTag(743619);
        } while(true);
        wbxmlreader.writeEndTag(743618);
        wbxmlreader.writeEndTag(743616);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * uri is used twice: as header 29 and as attribute 743552 of 743874, the same attribute code
     * the temporary group request uses. note sits one level deeper, in 743875.
     */
    public static final SipMessage newAddParticipantRequest(String callId, String uri, long seq, int msgType, String note){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 11;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(29, uri);
        sipmessage.setIntHeader(24, 89);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeStartTag(743872);
        wbxmlreader.writeStartTag(743874);
        wbxmlreader.writeAttribute(743552, uri);
        wbxmlreader.writeStartTag(743875);
        wbxmlreader.writeAttribute(743808, note);
        wbxmlreader.writeEndTag(743875);
        wbxmlreader.writeEndTag(743874);
        wbxmlreader.writeEndTag(743872);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * Method 14 message with to in header 29 and no int header 24.
     */
    public static final SipMessage newSubscribeListRequest(String callId, String to, long seq, int msgType, Vector uris){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 14;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(29, to);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeStartTag(917705);
        wbxmlreader.writeStartTag(917706);
        // As in newCreateTemporaryGroupRequest, elements must be Strings and are written in Vector order, and an
        // empty Vector yields only the two wrapper tags.
        Enumeration enumeration = uris.elements();
        do {
            if(!enumeration.hasMoreElements())
                break;
            wbxmlreader.writeStartTag(917707);
            wbxmlreader.writeAttribute(917639, (String)enumeration.nextElement());
            wbxmlreader.writeEndTag(917707);
        } while(true);
        wbxmlreader.writeEndTag(917706);
        wbxmlreader.writeEndTag(917705);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * Method 5 offer whose SDP-style body has one a= line per member between t= and the closing
     * m=ivr line; members x and y give a=x CR LF a=y CR LF. from fills header 26 and host fills
     * header 29, while to appears only in the m= line.
     */
    public static final SipMessage newConferenceOffer(String from, String to, String host, long timestamp, int seqNum, Vector members){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 5;
        msg.setHeader(26, from);
        msg.setHeader(29, host);
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        StringBuffer data = new StringBuffer();
        data.append("v=0\r\n");
	data.append("o=- 0 0 IN IP4 ");
        // The o= and c= lines take ConnectionThread.connectAddress as read at call time, not a parameter.
        data.append(ConnectionThread.connectAddress);
        data.append("\r\n");
	data.append("s=VoiceChat\r\n");
	data.append("c=IN IP4 ");
        data.append(ConnectionThread.connectAddress);
	data.append("\r\n");
	data.append("t=0 0\r\n");
        // Members must be Strings, or the cast throws ClassCastException. An empty Vector gives no
        // a= lines, so t= is followed directly by m=.
        Enumeration enumeration = members.elements();
        do{
            if(!enumeration.hasMoreElements())
                break;

            data.append("a=");
            data.append((String)enumeration.nextElement());
            data.append("\r\n");
        } while(true);
        // The m= line carries port 0, ends the body and has no trailing CR LF; with from abc and
        // to xyz it reads m=ivr 0 sip abc@xyz.
        data.append("m=ivr 0 sip ");
	data.append(from);
	data.append("@");
	data.append(to);
        wbxml.writeText(new String(data));
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Same steps as newAckResponse: method 1, callId in header 26, to in header 29, the two
     * sequence headers and no body.
     */
    public static final SipMessage newOkResponse(String callId, String to, long seq, int msgType){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 1;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(29, to);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * Identical to newOkResponse except that the method code is 4.
     */
    public static final SipMessage newBusyResponse(String callId, String to, long seq, int msgType){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 4;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(29, to);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * Method 11 request with int header 24 set to 92. An empty members Vector still writes an
     * empty 744643, and groupName is passed to writeAttribute without a null check.
     */
    public static final SipMessage newStartVoiceChatRequest(String callId, long seq, int msgType, String groupName, Vector members){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 11;
        sipmessage.setHeader(26, callId);
        sipmessage.setIntHeader(24, 92);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeStartTag(744640);
        wbxmlreader.writeStartTag(744642);
        wbxmlreader.writeAttribute(744576, groupName);
        wbxmlreader.writeEndTag(744642);
        wbxmlreader.writeStartTag(744643);
        // Each member must be a String and is passed through StringUtil.uriToNumber before it is
        // written. groupName sits in its own element ahead of the member list.
        Enumeration enumeration = members.elements();
        do {
            if(!enumeration.hasMoreElements())
                break;
            wbxmlreader.writeStartTag(744644);
            wbxmlreader.writeAttribute(744577, StringUtil.uriToNumber((String)enumeration.nextElement()));
            wbxmlreader.writeEndTag(744644);
        } while(true);
        wbxmlreader.writeEndTag(744643);
        wbxmlreader.writeEndTag(744640);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * type is written as decimal text in 744898. The five search fields in 744899 are each skipped
     * when null, so 744899 can be empty. 744900 requests a fixed field list using attribute code
     * 744832, the same code 744898 uses for type.
     */
    public static final SipMessage newMatchFriendsRequest(String callId, long seq, int msgType, byte type, String category, String phone, String email, String appSid, String href){
        SipMessage sipmessage = new SipMessage((byte) 0);
        sipmessage.method = 11;
        sipmessage.setHeader(26, callId);
        sipmessage.setIntHeader(24, 93);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeStartTag(744896);
        wbxmlreader.writeStartTag(744898);
        wbxmlreader.writeAttribute(744832, String.valueOf(type));
        wbxmlreader.writeEndTag(744898);
        wbxmlreader.writeStartTag(744899);
        if(category != null)
            wbxmlreader.writeAttribute(744833, category);
        if(phone != null)
            wbxmlreader.writeAttribute(744834, phone);
        if(email != null)
            wbxmlreader.writeAttribute(744835, email);
        if(appSid != null)
            wbxmlreader.writeAttribute(744836, appSid);
        if(href != null)
            wbxmlreader.writeAttribute(744840, href);
        wbxmlreader.writeEndTag(744899);
        wbxmlreader.writeStartTag(744900);
        wbxmlreader.writeAttribute(744832, "uri;nickname;gender;age;impresa;smart-client-online");
        wbxmlreader.writeEndTag(744900);
        wbxmlreader.writeEndTag(744896);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * Only nick gets its own element, and it is dropped entirely when null. gender, age, impresa
     * and sound share 745667, which is written even when all four are null; the closing 745668
     * always carries all.
     */
    public static final SipMessage newSettingsRequest(String callId, long seq, int msgType, String nick, String gender, String age, String impresa, String sound){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, callId);
        msg.setIntHeader(24, 96);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(745664);
        if(nick != null){
            wbxml.writeStartTag(745666);
            wbxml.writeAttribute(745600, nick);
            wbxml.writeEndTag(745666);
        }
        wbxml.writeStartTag(745667);
        if(gender != null)
            wbxml.writeAttribute(745601, gender);
        if(age != null)
            wbxml.writeAttribute(745602, age);
        if(impresa != null)
            wbxml.writeAttribute(745603, impresa);
        if(sound != null)
            wbxml.writeAttribute(745604, sound);
        wbxml.writeEndTag(745667);
        wbxml.writeStartTag(745668);
        wbxml.writeAttribute(745605, "all");
        wbxml.writeEndTag(745668);
        wbxml.writeEndTag(745664);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * sip, host and info are three attributes of one element, all written without null checks; int
     * header 24 is 99.
     */
    public static final SipMessage newProfileRequest(String contId, long op, int kind, String sip, String host, String info){
         SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, contId);
        msg.setIntHeader(24, 99);
        msg.setHeader(20, String.valueOf(op));
        msg.setHeader(19, String.valueOf(kind));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(746432);
        wbxml.writeStartTag(746434);
        wbxml.writeAttribute(746368, sip);
        wbxml.writeAttribute(746369, host);
        wbxml.writeAttribute(746370, info);
        wbxml.writeEndTag(746434);
        wbxml.writeEndTag(746432);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * keyword is the sole attribute, and int header 24 is 102, the highest value this file uses.
     */
    public static final SipMessage newSearchRequest(String callId, long seq, int msgType, String keyword){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 11;
        msg.setHeader(26, callId);
        msg.setIntHeader(24, 102);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(747200);
        wbxml.writeStartTag(747202);
        wbxml.writeAttribute(747136, keyword);
        wbxml.writeEndTag(747202);
        wbxml.writeEndTag(747200);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Method 13 request with server in header 29 and a VoiceClip Via entry. Its body, 852165 >
     * 852163 with block, 1024 and amr515, is the same block newVoiceResponse writes when voiceClip
     * is true; the two copies are separate code.
     */
    public static final SipMessage newVoiceRecordRequest(String callId, long seq, int msgType, String server){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 13;
        msg.setHeader(26, callId);
        msg.setHeader(29, server);
        msg.addVia("VoiceClip");
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        WbxmlReader wbxml = new WbxmlReader(msg.method, (byte) 0);
        msg.body = wbxml;
        wbxml.writeStartTag(852165);
        wbxml.writeStartTag(852163);
        wbxml.writeAttribute(852096, "block");
        wbxml.writeAttribute(852097, "1024");
        wbxml.writeAttribute(852101, "amr515");
        wbxml.writeEndTag(852163);
        wbxml.writeEndTag(852165);
        wbxml.finish();
        msg.serialize();
        return msg;
    }

    /**
     * Method 13 message with no body; ip fills header 29, and the KeepAlive Via entry is added
     * after the sequence headers, whereas newVoiceRecordRequest adds its Via before them.
     */
    public static final SipMessage newKeepAliveRequest(String sessionId, long timestamp, int seqNum, String ip){
        SipMessage msg = new SipMessage((byte) 0);
        msg.method = 13;
        msg.setHeader(26, sessionId);
        msg.setHeader(29, ip);
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        msg.addVia("KeepAlive");
        msg.serialize();
        return msg;
    }

    /**
     * 200 OK reply for method 13 with a KeepAlive Via entry; header 26 is set from host, and no
     * header 29 is set.
     */
    public static final SipMessage newKeepAliveResponse(String id, long timestamp, int seqNum, String host){
        // The two-argument constructor takes a status code and reason phrase, unlike the byte
        // constructor the requests use.
        SipMessage msg = new SipMessage(200, "OK");
        msg.method = 13;
        msg.setHeader(26, host);
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        msg.addVia("KeepAlive");
        msg.serialize();
        return msg;
    }

    /**
     * The only builder that sets neither header 26 nor header 29: a 200 OK carrying just the
     * caller's methodType and the two sequence headers.
     */
    public static final SipMessage newOkReply(long seq, int msgType, byte methodType){
        SipMessage sipmessage = new SipMessage(200, "OK");
        sipmessage.method = methodType;
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * 100 Trying reply for method 5 with callId in header 26 and no body.
     */
    public static final SipMessage newTryingResponse(String callId, long seq, int msgType){
        SipMessage msg = new SipMessage(100, "Trying");
        msg.method = 5;
        msg.setHeader(26, callId);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        msg.serialize();
        return msg;
    }

    /**
     * Same as newTryingResponse but with status 180 and reason Ringing.
     */
    public static final SipMessage newRingingResponse(String callId, long seq, int msgType){
        SipMessage msg = new SipMessage(180, "Ringing");
        msg.method = 5;
        msg.setHeader(26, callId);
        msg.setHeader(20, String.valueOf(seq));
        msg.setHeader(19, String.valueOf(msgType));
        msg.serialize();
        return msg;
    }

    /**
     * 200 OK for method 5 whose body is SDP-style text, with host in header 26. The VoiceClip Via
     * entry needs both voice and voiceClipSupported to be true; if either is false, it is left
     * out.
     */
    public static final SipMessage newSessionAnswer(String host, long seq, int msgType, boolean voice, String ip, int port, boolean voiceClipSupported){
        SipMessage sipmessage = new SipMessage(200, "OK");
        sipmessage.method = 5;
        sipmessage.setHeader(26, host);
        if(voice && voiceClipSupported)
            sipmessage.addVia("VoiceClip");
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("v=0\r\n");
        // Unlike newSessionOffer, the o= and c= lines carry the ip with no port. The port appears
        // only in the m= line, followed by ChatSession.currentUri as it stands at call time.
        stringbuffer.append("o=- 0 0 IN IP4 ");
        stringbuffer.append(ip);
        stringbuffer.append("\r\n");
        stringbuffer.append("s=session\r\n");
        stringbuffer.append("c=IN IP4 ");
        stringbuffer.append(ip);
        stringbuffer.append("\r\n");
        stringbuffer.append("t=0 0\r\n");
        stringbuffer.append("m=message ");
        stringbuffer.append(port);
        stringbuffer.append(" sip ");
        stringbuffer.append(ChatSession.currentUri);
        // The SDP text is complete before the reader exists and is written in one writeText call;
        // with port 5000, the m= line begins m=message 5000 sip followed by a space.
        String sdp = new String(stringbuffer);
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeText(sdp);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    public static final SipMessage newSessionOffer(String callId, long seq, int msgType, String ip, int port){
        SipMessage sipmessage = new SipMessage(200, "OK");
        sipmessage.method = 5;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("v=0\r\n");
        stringbuffer.append("o=- 0 0 IN IP4 ");
        stringbuffer.append(ip);
        stringbuffer.append(":");
        stringbuffer.append(port);
        stringbuffer.append("\r\n");
        stringbuffer.append("s=session\r\n");
        stringbuffer.append("c=IN IP4 ");
        stringbuffer.append(ip);
        stringbuffer.append(":");
        stringbuffer.append(port);
        stringbuffer.append("\r\n");
        stringbuffer.append("t=0 0\r\n");
        stringbuffer.append("m=ivr ");
        stringbuffer.append(port);
        stringbuffer.append(" sip ");
        stringbuffer.append(callId);
        String sdp = new String(stringbuffer);
        WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
        sipmessage.body = wbxmlreader;
        wbxmlreader.writeText(sdp);
        wbxmlreader.finish();
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * 504 Server Time-out reply for method 5, with callId in header 26 and no body.
     */
    public static final SipMessage newTimeoutResponse(String callId, long seq, int msgType){
        SipMessage sipmessage = new SipMessage(504, "Server Time-out");
        sipmessage.method = 5;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        sipmessage.serialize();
        return sipmessage;
    }

    public static final SipMessage newVoiceResponse(String callId, long seq, int msgType, int statusCode, Vector features, boolean voiceClip)
    {
        // statusCode comes from the caller, but the reason phrase is always OK, so statusCode 100
        // still carries OK.
        SipMessage sipmessage = new SipMessage(statusCode, "OK");
        sipmessage.method = 13;
        sipmessage.setHeader(26, callId);
        sipmessage.setHeader(20, String.valueOf(seq));
        sipmessage.setHeader(19, String.valueOf(msgType));
        // A null features adds no Via entries. Otherwise each element must be a String and becomes
        // a Via entry, in the order the caller stored them.
        if(features != null)
        {
            Enumeration enumeration = features.elements();
            while(enumeration.hasMoreElements())
                sipmessage.addVia((String)enumeration.nextElement());
        }
        // The voice clip body is attached only when voiceClip is true; otherwise msg.body is never
        // assigned here.
        if(voiceClip)
        {
            WbxmlReader wbxmlreader = new WbxmlReader(sipmessage.method, (byte) 0);
            sipmessage.body = wbxmlreader;
            wbxmlreader.writeStartTag(852165);
            wbxmlreader.writeStartTag(852163);
            wbxmlreader.writeAttribute(852096, "block");
            wbxmlreader.writeAttribute(852097, "1024");
            wbxmlreader.writeAttribute(852101, "amr515");
            wbxmlreader.writeEndTag(852163);
            wbxmlreader.writeEndTag(852165);
            wbxmlreader.finish();
        }
        sipmessage.serialize();
        return sipmessage;
    }

    /**
     * 200 OK with a caller-chosen methodType and host in header 26; it differs from newOkReply
     * only in setting header 26.
     */
    public static final SipMessage newOkAck(String host, long timestamp, int seqNum, byte methodType){
        SipMessage msg = new SipMessage(200, "OK");
        msg.method = methodType;
        msg.setHeader(26, host);
        msg.setHeader(20, String.valueOf(timestamp));
        msg.setHeader(19, String.valueOf(seqNum));
        msg.serialize();
        return msg;
    }

    /**
     * Public no-argument constructor with an empty body; nothing in the class depends on an
     * instance.
     */
    public MessageFactory(){
    }
}
