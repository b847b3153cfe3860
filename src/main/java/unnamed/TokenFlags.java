package unnamed;

// Bit-flag constants for the token stream read and written by WbxmlReader.

public final class TokenFlags {
    /**
     * Non-final, so any code can reassign these values.
     */
    public static int DEFAULT_PAGE = 1;

    public static byte WBXML_VERSION = 0x14;

    // Token kind bits
    public static int MASK_HAS_ATTR = 0x80;   // clear for text tokens
    public static int MASK_HAS_CONTENT = 0x40; // clear for attribute tokens
    public static int MASK_ATTR_FLAG = 0x20;   // set for end tags

    // Tag token flags (1-byte tag identifiers)
    public static int MASK_START = MASK_HAS_ATTR | MASK_HAS_CONTENT;
    public static int MASK_TOKEN = 0x1F;
    public static int MASK_END = MASK_START | MASK_ATTR_FLAG;

    // Attribute token flags (high bit set, then 6-bit token ID)
    public static int MASK_TEXT = MASK_HAS_ATTR;
    public static int MASK_ATTR_TOKEN = 0x3F;

    public static int MASK_HIGH = 0x80;

    public static int MASK_LOW = 0x7F;
}
