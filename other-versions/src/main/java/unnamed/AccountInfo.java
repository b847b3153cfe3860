/*
 * Event message type built on EventSource that adds a title, text and priority, and whose
 * five-argument constructor also sets the inherited flags.
 */
package unnamed;

/**
 *描述 Event消息 继承类
 */
public final class AccountInfo extends EventSource {

    public String title;
    public String text;
    public byte priority;

    public AccountInfo() {
    }

    public AccountInfo(long timestamp, int sequence, int method, int count, int flags) {
        super(timestamp, sequence, method, count);
        this.flags = flags;
    }
}
