/*
 * A toggle item whose action flips its checked state, swaps iconSpec between two values, reports
 * the new state as 1 or 0 to listener3 with code 5, and asks the parent to repaint.
 */
package unnamed;

public final class CheckBox extends TextIconItem {

    public boolean checked = false;
    public PointerListener listener3;

    public CheckBox(String label, boolean initiallyChecked) {
        super(ResourceManager.iconGroup[1].image, label, 0);
        this.alignment = 1;
        // Starting from the opposite value makes setChecked below see a change, so iconSpec always
        // matches the initial state.
        this.checked = !initiallyChecked;
        this.setChecked(initiallyChecked);
    }

    public final void notifyListener(int value) {
        if (listener3 != null) {
            listener3.onPointer(5, value);
        }

    }

    public final void setChecked(boolean newChecked) {
        if (checked != newChecked) {
            checked = newChecked;
            if (checked) {
                this.iconSpec = 657930;
            } else {
                this.iconSpec = 2570;
            }

            this.notifyListener(checked ? 1 : 0);
            this.notifyParent();
        }

    }

    public final boolean fireAction() {
        this.setChecked(!checked);
        return true;
    }
}
