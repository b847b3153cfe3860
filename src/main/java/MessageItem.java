/*
 * Chat entry shown in an LCDUI form: the StringItem carries the message text and a label built
 * from the kind code, the sender's display name and fixed notices, while the raw text and sender
 * are kept for toString and getText. Both public constructors end in applyLabel, so the label and
 * the left-aligned, newline-after layout are set once at construction.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class MessageItem extends StringItem {

    private String text;
    /**
     * Kind code read only by applyLabel: 0, 1, 2, 7 and 8 give the sender's line, 3 and 4 give
     * failure and timeout notices, and 5 and 6 give join and leave notices.
     */
    private byte kind=0;
    public String sender;

    public MessageItem(String sender,String text,byte kind,Date time,int textLayout) {
        super(sender,text,textLayout);
        Calendar c=Calendar.getInstance();
        c.setTime(time);
        StringBuffer buffer=new StringBuffer();
        buffer.append(c.get(Calendar.MONTH));
        buffer.append('-');
        buffer.append(c.get(Calendar.DAY_OF_MONTH));
        buffer.append(' ');
        buffer.append(c.get(Calendar.HOUR));
        buffer.append(':');
        buffer.append(c.get(Calendar.MINUTE));
        buffer.append(':');
        buffer.append(c.get(Calendar.SECOND));
        buffer.toString();
        this.sender=sender;
        this.text=text;
        this.kind=kind;
        applyLabel();
    }

    public MessageItem(String sender,String text,byte kind,String imgURI) {
        this(sender,text,kind,imgURI,0);
    }

    private MessageItem(String sender,String text,byte kind,String imgURI,int textLayout) {
        super(sender,text,textLayout);
        this.sender=sender;
        this.text=text;
        this.kind=kind;
        applyLabel();
    }

    /**
     * Any kind not in the switch leaves the label passed to super, which is the raw sender string.
     */
    private void applyLabel() {
        switch (kind) {
            case 0:
            case 2:
            case 8:
                setLabel(MMIDlet.instance.displayNameOf(sender) + "说");
                break;
            case 3:
                setLabel("以下消息发送失败");
                break;
            case 4:
                setLabel("消息发送超时，以下消息可能未抵达好友");
                break;
            case 1:
            case 7:
                setLabel(MMIDlet.instance.displayNameOf(sender) + "说");
                break;
            case 5:
                setLabel(MMIDlet.instance.displayNameOf(sender) + "加入此对话。\n");
                break;
            case 6:
                setLabel(MMIDlet.instance.displayNameOf(sender) + "退出了此对话。\n");
                break;
        }
        this.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
    }

    /**
     * Formats as [sender]说:text using the raw sender, not the display name.
     */
    public final String toString() {
        StringBuffer buffer=new StringBuffer();
        buffer.append("[");
        buffer.append(sender);
        buffer.append("]");
        buffer.append("说:");
        buffer.append(text);
        return buffer.toString();
    }

    public final String getText() {
        return text;
    }
}
