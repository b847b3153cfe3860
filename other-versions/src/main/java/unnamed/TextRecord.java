/*
 * Adds one text string to the base record's values and keeps the flags in the inherited
 * recordFlags.
 */
package unnamed;

/**
 * Data record carrying a single text.
 */
public final class TextRecord extends BaseRecord {
    public String text;

    public TextRecord(long msgId, int contentType, int containerRef, int sortPos, int flags, String content) {
        super(msgId, contentType, containerRef, sortPos);
        recordFlags = flags;
        text = content;
    }
}
