package unnamed;

/**
 * Answer callback of a PagedChoiceForm dialog.
 */
public interface ActionHandler {

    /**
     * @param action chosen item index, or 1 confirm / 0 cancel
     * @param param  the dialog's callback id (1 for the emoticon grid)
     */
    public void onAction(int action, int param);
}
