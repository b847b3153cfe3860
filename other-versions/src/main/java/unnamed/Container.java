/*
 * A scrollable vertical container that owns a growable array of child widgets, tracks one selected
 * child and a vertical scroll offset, and repaints regions through GameCanvas.instance. Children
 * are added and removed with optional relayout. layoutStacked, layoutCentered and
 * relayoutWithSpacing assign each child its bounds, and getHeight2 then reads the content height
 * from the last child's bottom edge. Key events go to the selected child first; unconsumed up and
 * down actions move the selection through selectPrevious and selectNext, which skip unfocusable
 * children, scroll so the neighbouring child stays visible, wrap around when allowed, and check a
 * RadioButton as it gets selected. setScrollOffset clamps the offset that scrollToChild,
 * repaintChild and selection scrolling rely on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Container
extends Widget
{
	/**
	 * title defaults to "NewTab" unless the two-argument constructor sets it; of the style values,
	 * only 6 changes behaviour in keyPressed.
	 */
	public String title = "NewTab"; public byte style;
    public Container(byte style, String title) {
        // Delegates to the capacity constructor so the child array exists before style and title
        // are stored; the default capacity is 10.
        this(10);
        this.style = style;
        this.title = title;
    }
    public Container() {
        this(10);
    }
    /**
     * initialCapacity is only a starting size: addChild grows the array by five slots whenever it
     * is full, so even a capacity of 0 works.
     */
    public Container(int initialCapacity) {
    	this.children = new Widget[initialCapacity];
    }
    /**
     * children may be longer than childCount, and only slots below childCount hold widgets;
     * selectedIndex is -1 when nothing is selected.
     */
    public Widget[] children; public int childCount = 0; public int selectedIndex = -1;
    public int getSelectedIndex() {
    	return this.selectedIndex;
    }
    /**
     * Pixels of content scrolled above the visible top; setScrollOffset keeps it between 0 and
     * getHeight2() - height.
     */
    public int scrollOffset = 0;
    /**
     * wrapAround lets up on the first focusable child jump to the last one, and down on the last
     * jump to the first, once no scrolling is left.
     */
    public boolean wrapAround = true; public final void addChild(Widget widget, boolean update) {
    	if (this.childCount == this.children.length)
    	{
            // Grows by a fixed five slots, e.g. a full 10-slot array becomes 15, copying the
            // existing children before the swap.
            Widget[] widgets = new Widget[this.childCount + 5];
            System.arraycopy(this.children, 0, widgets, 0, this.childCount);
            this.children = widgets;
        }
    	this.children[this.childCount++] = widget;
    	// Links the child to this container so parent-relative lookups such as getAbsoluteX
    	// resolve through it.
    	widget.setParent(this);
        if (update)
        {
        	// Layout must run first, because the new child's top is only set by layoutStacked; the
        	// view then scrolls to that top and the child is selected.
        	this.layoutStacked();
        	this.setScrollOffset(this.children[this.childCount - 1].top);
        	this.setSelectedIndex(this.childCount - 1, true);
        }
    }
    public final void removeChild(Widget child, boolean update) {
    	// Index to select after removal; it stays -1 if child is not found here.
    	int index2 = -1;
        for (int i = 0; i < this.childCount; ++i)
        {
            if (this.children[i] == child)
            {
                // Shifts the later children left by one to close the gap.
                System.arraycopy(this.children, i + 1, this.children, i, this.childCount - i - 1);
                // Removing the last child points at the new last one instead, e.g. with 3 children
                // removing index 2 gives 1, while removing index 0 gives 0, now the former second
                // child; removing the only child gives -1.
                if (i == this.childCount - 1)
                {
                    i = this.childCount - 2;
                }
                index2 = i;
                // Clears the now-duplicated tail slot so the array keeps no stale reference.
                this.children[this.childCount - 1] = null;
                --this.childCount;
                break;
            }
        }
        // Runs even when child was not found in this container.
        child.setParent(null);
        if (update)
        {
        	this.layoutStacked();
        	// Selects the neighbour computed above, or clears the selection when it is -1.
        	this.setSelectedIndex(index2, true);
        }
        else if (this.selectedIndex >= this.childCount)
        {
        	// Without update, only an out-of-range selection is pulled back to the last child,
        	// with no activate or deactivate calls.
        	this.selectedIndex = this.childCount - 1;
        }
    }
    public final void removeAll(boolean update) {
    	// The index is cleared directly, so the previously selected child receives no deactivate
    	// call.
    	this.selectedIndex = -1;
        for (int i = 0; i < this.childCount; ++i)
        {
        	this.children[i].setParent(null);
            // The array keeps its capacity; only the references are dropped.
            this.children[i] = null;
        }
        this.childCount = 0;
        if (update)
        {
        	this.requestLayout();
        }
    }
    /**
     * Sums left offsets up the parent chain, so a container without a parent uses its own left as
     * the screen coordinate.
     */
    public final int getAbsoluteX() {
    	if (this.parent == null)
    	{
    		return this.left;
    	}
    	return this.parent.getAbsoluteX() + this.left;
    }
    /**
     * Same walk as getAbsoluteX, over top offsets.
     */
    public final int getAbsoluteY() {
    	if (this.parent == null)
    	{
    		return this.top;
    	}
    	return this.parent.getAbsoluteY() + this.top;
    }
    /**
     * Performs no layout: when attached to the root it only asks GameCanvas.instance to repaint
     * this container's screen rectangle.
     */
    public final void requestLayout() {
    	if (!this.isAttachedToRoot())
    	{
    		return;
    	}
        GameCanvas.instance.repaint(this.getAbsoluteX(), this.getAbsoluteY(), this.width, this.height);
    }
    /**
     * Passes the request up the parent chain; in this class the walk ends at the topmost container
     * without repainting anything itself.
     */
    public void requestParentRepaint(Container container) {
    	if (this.parent != null)
        {
    		this.parent.requestParentRepaint(container);
        }
    }
    public final void repaintChild(Widget child) {
    	if (!this.isAttachedToRoot())
        {
            return;
        }
    	// Skips children whose vertical span lies wholly outside the window scrollOffset to
    	// scrollOffset + height, e.g. with scrollOffset 40 a child at top 10 and height 20 ends at
    	// -10 and is skipped.
    	if (child.top + child.height - this.scrollOffset < 0 || child.top - this.scrollOffset > this.height)
        {
            return;
        }
        GameCanvas.instance.repaint(child.getAbsoluteX(), child.getAbsoluteY(), child.width, child.height);
    }

    public void paint(Graphics graphics) {
        // The incoming clip is saved below so it can be restored after the children have narrowed
        // it.
        int absoluteX = this.getAbsoluteX();
        int absoluteY = this.getAbsoluteY();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        this.paintBackground(graphics);
        // The background is painted before narrowing; the clip is then intersected with this
        // container's bounds so children draw only inside it.
        graphics.clipRect(absoluteX, absoluteY, this.width, this.height);
        int clipY2 = graphics.getClipY();
        int clipHeight2 = graphics.getClipHeight();
        for (int i = 0; i < this.childCount; ++i)
        {
            int absoluteY2 = this.children[i].getAbsoluteY();
            // Children whose absolute vertical span misses the narrowed clip are not painted at
            // all.
            if (absoluteY2 + this.children[i].height >= clipY2 && absoluteY2 <= clipY2 + clipHeight2)
            {
            	this.children[i].paint(graphics);
            }
        }
        // Restores the caller's clip so widgets painted later are not confined to this container.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public void paintBackground(Graphics graphics) {
        // No fill when color equals 16777215, leaving whatever was drawn beneath.
        if (this.color != 16777215)
        {
            graphics.setColor(this.color);
            graphics.fillRect(this.getAbsoluteX(), this.getAbsoluteY(), this.width, this.height);
        }
    }
    public boolean keyPressed(int keyCode) {
    	// The selected child gets the key first; the container handles navigation only if the
    	// child does not consume it.
    	if (this.selectedIndex != -1 && this.children[this.selectedIndex].keyPressed(keyCode))
        {
            return true;
        }
    	// Game actions 1 and 6 are MIDP's UP and DOWN; a style 6 container forwards them to the
    	// NewsFeed singleton and still moves its own selection below.
    	if (this.style == 6 && (GameCanvas.instance.getGameAction(keyCode) == 1 || GameCanvas.instance.getGameAction(keyCode) == 6))
    	{
            NewsFeed.getInstance().moveSelection(keyCode);
        }
    	if (GameCanvas.instance.getGameAction(keyCode) == 1)
        {
    		this.selectPrevious();
    		return true;
        }
    	if (GameCanvas.instance.getGameAction(keyCode) == 6)
        {
    		this.selectNext();
    		return true;
        }
    	return false;
    }
    public boolean keyReleased(int keyCode) {
    	// Releases follow the same path as presses, so an unconsumed up or down release also moves
    	// the selection.
    	if (this.selectedIndex != -1 && this.children[this.selectedIndex].keyReleased(keyCode))
        {
            return true;
        }
    	if (this.style == 6 && GameCanvas.instance.getGameAction(keyCode) == 1 && GameCanvas.instance.getGameAction(keyCode) == 6)
    	{
            NewsFeed.getInstance().moveSelection(keyCode);
        }
    	if (GameCanvas.instance.getGameAction(keyCode) == 1)
        {
    		this.selectPrevious();
    		return true;
        }
    	if (GameCanvas.instance.getGameAction(keyCode) == 6)
        {
    		this.selectNext();
    		return true;
        }
    	return false;
    }
    public final Widget getSelectedChild() {
    	if (this.selectedIndex >= 0 && this.selectedIndex < this.childCount)
        {
            return this.children[this.selectedIndex];
        }
        return null;
    }
    /**
     * Deactivates the old child before storing the new index, then activates the new one; an
     * out-of-range value such as -1 is stored but activates nothing.
     */
    public void setSelectedIndex(int selectedIndex, boolean update) {
    	if (this.selectedIndex >= 0 && this.selectedIndex < this.childCount)
    	{
    		this.children[this.selectedIndex].deactivate();
    	}
    	this.selectedIndex = selectedIndex;
    	if (this.selectedIndex >= 0 && this.selectedIndex < this.childCount)
    	{
    		this.children[selectedIndex].activate();
    	}
        if (update)
        {
        	this.requestLayout();
        }
    }
    /**
     * Scrolls only as far as needed to bring the child at index into view; an invalid index does
     * nothing.
     */
    public final void scrollToChild(int index) {
    	if (index < 0 || index >= this.childCount)
        {
            return;
        }
    	Widget widget;
        if ((widget = this.children[index]).top < this.scrollOffset)
        {
        	this.setScrollOffset(widget.top);
        }
        else
        {
            if (widget.top + widget.height <= this.scrollOffset + this.height)
            {
            	return;
            }
            // A child below the window is aligned to the bottom edge but never past its own top,
            // e.g. with height 100, a child at top 150 and height 30 gives min(150, 80) = 80; a
            // child taller than the window shows its top.
            this.setScrollOffset(Math.min(widget.top, widget.top + widget.height - this.height));
        }
    }
    
    public final void setScrollOffset(int scrollOffset) {
    	int height;
        // Clamps to 0 through max(0, content height - height), e.g. content 300 and height 100
        // allow at most 200; content that fits always gives 0.
        if (scrollOffset < 0)
        {
            scrollOffset = 0;
        }
        else if (scrollOffset > (height = this.getHeight2() > this.height ? this.getHeight2() - this.height : 0))
        {
            scrollOffset = height;
        }
        // Repaints only on a real change, and through requestParentRepaint rather than
        // requestLayout.
        if (scrollOffset != this.scrollOffset)
        {
        	this.scrollOffset = scrollOffset;
        	this.requestParentRepaint(this);
        }
    }
    

    /**
     * Moves to the nearest focusable child above the selection and scrolls so the child above that
     * one stays in view as a look-ahead.
     */
    private void selectPrevious() {
    	if (this.childCount == 0)
        {
            return;
        }
    	int i;
        // With nothing selected, selectedIndex is -1, so the search starts at -2 and falls into
        // the no-candidate branch.
        for (i = this.selectedIndex - 1; i >= 0 && !this.children[i].isFocusable(); --i);
        if (i < 0)
        {
            // With nothing focusable above, scrolling up by one line comes before wrapping, so
            // unfocusable content above can still be read while the selection stays put.
            if (this.scrollOffset > 0)
            {
            	this.setScrollOffset(this.scrollOffset - UiConstants.lineHeight);
            	this.requestLayout();
            	return;
            }
            if (this.wrapAround)
            {
                for (i = this.childCount - 1; i >= 0 && !this.children[i].isFocusable(); --i);
                if (i < 0)
                {
                	return;
                }
                
                // The wrapped-to child's bottom is aligned with the window bottom; setScrollOffset
                // clamps this to 0 for short content.
                this.setScrollOffset(this.children[i].top + this.children[i].height - this.height);
                this.setSelectedIndex(i, true);
                if (this.children[i] instanceof RadioButton)
                {
                    ((RadioButton)this.children[i]).fireAction();
                }
            }
        }
        else
        {
            // The branches cover every position: first child, child i-1 visible, child i visible
            // but i-1 above the window, or child i itself above the window.
            if (i == 0)
            {
            	this.setScrollOffset(this.children[i].top);
            	this.setSelectedIndex(i, true);
            }
            else if (this.children[i - 1].top >= this.scrollOffset)
            {
            	this.setSelectedIndex(i, true);
            }
            else if (this.children[i].top >= this.scrollOffset && this.children[i - 1].top < this.scrollOffset)
            {
            	this.setScrollOffset(this.children[i - 1].top);
            	this.setSelectedIndex(i, true);
            }
            else if (this.children[i].top < this.scrollOffset)
            {
            	// First reveal child i-1; if that pushes child i's bottom below the window, scroll
            	// back so child i's bottom sits on the bottom edge.
            	this.setScrollOffset(this.children[i - 1].top);
                if (this.children[i].top + this.children[i].height > this.scrollOffset + this.height)
                {
                	this.setScrollOffset(this.scrollOffset + this.height - this.children[i].height);
                }
                this.setSelectedIndex(i, true);
            }
            // Selecting a RadioButton also checks it, so moving through radio buttons changes the
            // choice.
            if (this.children[i] instanceof RadioButton)
            {
                ((RadioButton)this.children[i]).fireAction();
            }
        }
    }

    /**
     * Mirrors selectPrevious, keeping the child after the new selection in view.
     */
    private void selectNext() {
    	if (this.childCount == 0)
        {
            return;
        }
    	int i;
        for (i = this.selectedIndex + 1; i < this.childCount && !this.children[i].isFocusable(); ++i);
        int height = this.getHeight2();
        if (i >= this.childCount)
        {
            // Before wrapping, remaining content below scrolls down one line per key, e.g. content
            // 300, height 100 and scrollOffset 150 move to 150 plus lineHeight.
            if (this.scrollOffset < height - this.height)
            {
            	this.setScrollOffset(this.scrollOffset + UiConstants.lineHeight);
            	this.requestLayout();
            	return;
            }
            if (this.wrapAround)
            {
                for (i = 0; i < this.childCount && !this.children[i].isFocusable(); ++i);
                if (i >= this.childCount)
                {
                	return;
                }
            	// Wrapping to the first focusable child resets the view to the top.
            	this.setScrollOffset(0);
            	this.setSelectedIndex(i, true);
            	if (this.children[i] instanceof RadioButton)
                {
                    ((RadioButton)this.children[i]).fireAction();
                }
            }
        }
        else
        {
            if (i == this.childCount - 1)
            {
            	// The last child is aligned to the window bottom, clamped to 0 for short content.
            	this.setScrollOffset(this.children[i].top + this.children[i].height - this.height);
            	this.setSelectedIndex(i, true);
            }
            else if (this.children[i + 1].top + this.children[i + 1].height <= this.scrollOffset + this.height)
            {
            	this.setSelectedIndex(i, true);
            }
            else if (this.children[i + 1].top <= this.scrollOffset + this.height && this.children[i + 1].top + this.children[i + 1].height > this.scrollOffset + this.height)
            {
            	// Child i+1 straddles the bottom edge, so scroll just enough to show it fully.
            	this.setScrollOffset(this.children[i + 1].top + this.children[i + 1].height - this.height);
            	this.setSelectedIndex(i, true);
            }
            else if (this.children[i + 1].top > this.scrollOffset + this.height)
            {
            	// Child i+1 starts below the window; after scrolling to show it, child i's top
            	// wins if it would be cut off at the top.
            	this.setScrollOffset(this.children[i + 1].top + this.children[i + 1].height - this.height);
                if (this.children[i].top < this.scrollOffset)
                {
                	this.setScrollOffset(this.children[i].top);
                }
                this.setSelectedIndex(i, true);
            }
            if (this.children[i] instanceof RadioButton)
            {
                ((RadioButton)this.children[i]).fireAction();
            }
        }
    }
    /**
     * Stacks children from top 0 downward, each at full width and its own getHeight2() height,
     * e.g. heights 20, 30 and 15 give tops 0, 20 and 50.
     */
    public void layoutStacked() {
    	for (int i = 0, top = 0; i < this.childCount; ++i)
    	{
            int height = this.children[i].getHeight2();
            this.children[i].setBounds(0, top, this.width, height);
            top += height;
        }
    }
    /**
     * Remeasures only two children and keeps the stored height of the rest: with layout true,
     * activeIndex-1 and activeIndex; otherwise activeIndex and activeIndex+1, e.g. activeIndex 3
     * remeasures 2 and 3, or 3 and 4. Every child is still repositioned so the tops stay
     * contiguous.
     */
    public final void relayoutWithSpacing(int activeIndex, boolean layout) {
    	int top = 0;
    	for (int y = 0; y < this.childCount; ++y)
        {
            if ((y != activeIndex - 1 && y != activeIndex) || !layout)
            {
                if ((y == activeIndex + 1 || y == activeIndex) && !layout)
                {
                	int height = this.children[y].getHeight2();
                	this.children[y].setBounds(0, top, this.width, height);
                    top += height;
                }
                else
                {
                	this.children[y].setPositionAndWidth(0, top, this.width);
                    top += this.children[y].height;
                }
            }
            else
            {
                int height = this.children[y].getHeight2();
                this.children[y].setBounds(0, top, this.width, height);
                top += height;
            }
        }
    }
    /**
     * Centres the stacked children when they are shorter than the container, e.g. height 200 and
     * total 120 give an offset of 40; taller content starts at 0.
     */
    public final void layoutCentered() {
    	int totalHeight = 0;
    	int i = 0;
    	int offset = 0;
    	for (; i < this.childCount; totalHeight += this.children[i++].getHeight2());
        if (this.height > totalHeight)
        {
            offset = (this.height - totalHeight) / 2;
        }
        i = 0;
        int top = offset;
        for (; i < this.childCount; ++i)
        {
            int height = this.children[i].getHeight2();
            this.children[i].setBounds(0, top, this.width, height);
            top += height;
        }
    }
    /**
     * Content height is the last child's bottom, which assumes the children were laid out in
     * order; an empty container reports 0.
     */
    public int getHeight2() {
    	if (this.childCount == 0)
    	{
            return 0;
    	}
    	return this.children[this.childCount - 1].top + this.children[this.childCount - 1].height;
    }
}
