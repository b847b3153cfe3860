/*
 * A labelled toggle button: checking one unchecks the others of the same group among its parent's
 * children, which are recognised by getContentWidth() returning UiConstants.tagText.
 */
package unnamed;

public final class RadioButton
extends TextLabel
{
    public boolean checked = false;
    public int group; public RadioButton(String text, boolean clickable, int group) {
    	super(MediaManager.iconImages[1].image, text, 0);
    	this.alignment2 = 1;
    	this.group = group;
    	// checked starts opposite to clickable, so the setChecked call below always sees a change,
    	// sets the icon and notifies the listener.
    	this.checked = !clickable;
    	this.setChecked(clickable);
    }
    public ScrollListener listener2;

    public final void setActive(boolean active) {
    	if (this.enabled != active)
        {
    		// enabled and alignment change together, and a repaint runs only on an actual change.
    		this.alignment = (this.enabled = active) ? 0 : 8421504;
            this.requestLayout();
        }
    }

    public final void setChecked(boolean checked2) {
        if (this.checked != checked2)
        {
        	this.checked = checked2;
            if (this.checked && this.parent != null)
            {
                for (int i = 0; i < this.parent.childCount; ++i)
                {
                    Widget widget;
                    if ((widget = this.parent.children[i]) != this && widget.getContentWidth() == UiConstants.tagText)
                    {
                        RadioButton radioButton;
                        // Unchecking a sibling cannot recurse further, because setChecked(false)
                        // skips this loop.
                        if ((radioButton = (RadioButton)widget).group == this.group)
                        {
                            radioButton.setChecked(false);
                        }
                    }
                }
            }
            this.notifyListener();
        	// The icon follows the new checked state.
        	this.iconSize = this.checked ? 1968650 : 1313290;
            this.requestLayout();
        }
    }

    public final boolean keyPressed(int keyCode) {
    	if (this.clickable)
    	{
            return true;
        }
        return false;
    }
    /**
     * Called by Container navigation when the button becomes selected; it only checks and never
     * unchecks.
     */
    public final boolean fireAction() {
    	this.setChecked(true);
        return true;
    }

    public final int getContentWidth() {
    	return UiConstants.tagText;
    }
    private void notifyListener() {
    	if (this.listener2 != null)
        {
    		// Every change of checked, on or off, reports onPositionChanged(4, 0) when listener2
    		// is set.
    		this.listener2.onPositionChanged(4, 0);
        }
    }
}
