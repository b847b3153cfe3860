package unnamed;

// Simple counter with an activity check.
public final class Counter {

    public int value;           // current count
    private int activeId;
    public boolean dirty;

    public final void add(int delta) {
        value += delta;
    }

    // Returns true unless the id is -1
    public final boolean isActive() {
        // -1 is the only inactive value.
        return activeId != -1 ? true : false;
    }

    // Clears the highlight of the current conversation page
    public static final void resetSelection(boolean reset) {
        // False does nothing. -1 means no item is highlighted.
        if (reset) {
            ConversationList list = ConversationList.getInstance();
            Conversation page = list.getCurrent(false);
            page.highlightIndex = -1;
        }
    }
}
