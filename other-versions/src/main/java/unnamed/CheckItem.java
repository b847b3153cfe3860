/*
 * A toggle label whose setChecked stores the state, picks one of two iconSize values, reports the
 * state as 1 or 0 to listener3, and requests layout; fireAction flips the state.
 */
package unnamed;

public final class CheckItem extends TextLabel {
	public boolean checked;
	public ScrollListener listener3;

	public CheckItem(String text, boolean checked) {
		super(MediaManager.iconImages[1].image, text, 0);
		this.checked = false;
		this.alignment2 = 1;
		// Setting the inverse first lets the change guard in setChecked pass, so construction
		// still applies the icon.
		this.checked = !checked;
		setChecked(checked);
	}

	private void notifyListener(int index) {
		if (listener3 != null) {
			listener3.onPositionChanged(5, index);
		}
	}

	public final void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			if (this.checked) {
				this.iconSize = 657930;
			} else {
				this.iconSize = 2570;
			}
			notifyListener(this.checked ? 1 : 0);
			requestLayout();
		}
	}

	public final boolean fireAction() {
		setChecked(!checked);
		return true;
	}
}
