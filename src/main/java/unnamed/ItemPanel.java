/*
 * A container component that holds an ordered, growable array of child components, stacks them
 * vertically and scrolls a window of its own height over them. Selection is tracked by index. A
 * key press goes first to the selected child, and unconsumed up and down game actions then move
 * the selection, adjusting the scroll and optionally wrapping around. Pointer presses are turned
 * into child coordinates by subtracting the child's position and adding the scroll offset. The
 * layout methods set each child's y, and getHeight2, setScrollOffset and the selection movers read
 * those positions, so layout has to run first. Repaints go through MainCanvas.instance, and only
 * while the panel is showing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemPanel extends Component
{
  /**
   * Children in order; only the first count slots are in use, and slots past count are null or
   * spare capacity.
   */
  public Component[] items;
  
  public int count;
  
  /**
   * Index of the selected child, or -1 for none; setSelectedIndex can store an out-of-range value,
   * which getSelectedItem then treats as no selection.
   */
  public int selected2;
  
  /**
   * Vertical scroll in pixels over content laid out from y 0; a child is in view when its y minus
   * scrollOffset falls within height. setScrollOffset keeps it between 0 and the content height
   * minus height.
   */
  public int scrollOffset;
  
  /**
   * When true, moving past the last enabled item jumps to the first, and the reverse.
   */
  public boolean wrapAround;
  
  /**
   * Kind 6 also forwards up and down keys to ArticleBrowser before the panel moves its own
   * selection.
   */
  public byte kind;
  
  public String title;
  
  /**
   * this(10) already sets the defaults, so title ends up as s and only kind is new.
   */
  public ItemPanel(byte theKind, String s)
  {
    this(10);
    count = 0;
    selected2 = -1;
    scrollOffset = 0;
    wrapAround = true;
    title = "NewTab";
    kind = theKind;
    title = s;
  }
  
  public ItemPanel()
  {
    this(10);
  }
  
  /**
   * theCount is only the starting capacity; addItem grows the array when it is full, even from 0.
   */
  public ItemPanel(int theCount)
  {
    count = 0;
    selected2 = -1;
    scrollOffset = 0;
    wrapAround = true;
    title = "NewTab";
    items = new Component[theCount];
  }
  
  public int getSelectedIndex()
  {
    return selected2;
  }
  
  /**
   * A full array grows by 5 slots, for example from 10 to 15. With flag set, relayout first so the
   * new item has a real y, then scroll to its top (clamped) and select it.
   */
  public final void addItem(Component theItem, boolean flag)
  {
    if (count == items.length)
    {
      Component[] newItems = new Component[count + 5];
      
      System.arraycopy(items, 0, newItems, 0, count);
      items = newItems;
    }
    items[(count++)] = theItem;
    theItem.setParent(this);
    if (flag)
    {
      layoutVertical();
      setScrollOffset(items[(count - 1)].y);
      setSelectedIndex(count - 1, true);
    }
  }
  
  /**
   * Matches by identity and shifts later items left. The index selected afterwards is the removed
   * slot, or the slot before it when the last item went: removing index 4 of 5 gives 3, and
   * removing the only item gives -1. If the item is absent, i stays -1 and it is still detached.
   */
  public final void removeItem(Component theItem, boolean flag)
  {
    int i = -1;
    for (int j = 0; j < count; j++) {
      if (items[j] == theItem)
      {
        System.arraycopy(items, j + 1, items, j, count - j - 1);
        if (j == count - 1) {
          i = count - 2;
        } else {
          i = j;
        }
        items[(count - 1)] = null;
        count -= 1;
        break;
      }
    }
    theItem.setParent(null);
    if (flag)
    {
      layoutVertical();
      
      setSelectedIndex(i, true);
    }
  }
  
  /**
   * Detaches every child but keeps the array's capacity.
   */
  public final void removeAll(boolean flag)
  {
    selected2 = -1;
    for (int i = 0; i < count; i++)
    {
      items[i].setParent(null);
      items[i] = null;
    }
    count = 0;
    if (flag) {
      notifyParent();
    }
  }
  
  /**
   * Sums the x offsets up the parent chain.
   */
  public final int getAbsoluteX()
  {
    if (parent == null) {
      return x;
    }
    return parent.getAbsoluteX() + x;
  }
  
  public final int getAbsoluteY()
  {
    if (parent == null) {
      return y;
    }
    return parent.getAbsoluteY() + y;
  }
  
  /**
   * Repaints the panel's whole on-screen rectangle.
   */
  public final void notifyParent()
  {
    if (!isShowing()) {
      return;
    }
    MainCanvas.instance.repaint(getAbsoluteX(), getAbsoluteY(), width, height);
  }
  
  public final void repaintItem(Component theItem)
  {
    if (!isShowing()) {
      return;
    }
    // Skips items wholly outside the window: with height 100 and scrollOffset 40, an item at y 150
    // gives 110 > 100 and is skipped.
    if ((theItem.y + theItem.height - scrollOffset < 0) || (theItem.y - scrollOffset > height)) {
      return;
    }
    MainCanvas.instance.repaint(theItem
      .getAbsoluteX(), theItem.getAbsoluteY(), theItem.width, theItem.height);
  }
  
  /**
   * The caller's clip is saved, narrowed to the panel, used to cull children whose absolute
   * rectangle misses it, then restored so later painting is not cut to this panel.
   */
  public void paint(Graphics g)
  {
    int absX = getAbsoluteX();
    int absY = getAbsoluteY();
    
    int clipX = g.getClipX();int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();int clipHeight = g.getClipHeight();
    
    paintBackground(g);
    g.clipRect(absX, absY, width, height);
    

    int clipY1 = g.getClipY();
    int clipHeight1 = g.getClipHeight();
    for (int i = 0; i < count; i++)
    {
      int itemAbsY = items[i].getAbsoluteY();
      if ((itemAbsY + items[i].height < clipY1) || (itemAbsY > clipY1 + clipHeight1)) {
        continue;
      }
      items[i].paint(g);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public void paintBackground(Graphics g)
  {
    // With color equal to 16777215 no background is drawn.
    if (color != 16777215)
    {
      g.setColor(color);
      g.fillRect(getAbsoluteX(), getAbsoluteY(), width, height);
    }
  }
  
  public boolean onKeyPressed(int theKey)
  {
    // The selected child gets the key first; if it consumes it, the panel neither moves nor
    // notifies ArticleBrowser.
    if ((selected2 != -1) && (items[selected2] != null) && (items[selected2].onKeyPressed(theKey))) {
      return true;
    }
    if ((kind == 6) && (
      (MainCanvas.instance.getGameAction(theKey) == 1) || 
      (MainCanvas.instance.getGameAction(theKey) == 6))) {
      ArticleBrowser.getInstance().moveSelection(theKey);
    }
    // Game actions 1 and 6 are the MIDP Canvas UP and DOWN; they return true even when the
    // selection could not move.
    if (MainCanvas.instance.getGameAction(theKey) == 1)
    {
      selectPrevious();
      return true;
    }
    if (MainCanvas.instance.getGameAction(theKey) == 6)
    {
      selectNext();
      return true;
    }
    return false;
  }
  
  /**
   * Mirrors onKeyPressed so holding a key keeps stepping.
   */
  public boolean onKeyRepeated(int theKey)
  {
    if ((selected2 != -1) && (items[selected2] != null) && (items[selected2].onKeyRepeated(theKey))) {
      return true;
    }
    if ((kind == 6) && (
      (MainCanvas.instance.getGameAction(theKey) == 1) || 
      (MainCanvas.instance.getGameAction(theKey) == 6))) {
      ArticleBrowser.getInstance().moveSelection(theKey);
    }
    if (MainCanvas.instance.getGameAction(theKey) == 1)
    {

      selectPrevious();
      return true;
    }
    if (MainCanvas.instance.getGameAction(theKey) == 6)
    {

      selectNext();
      return true;
    }
    return false;
  }
  
  public final Component getSelectedItem()
  {
    if ((selected2 < 0) || (selected2 >= count)) {
      return null;
    }
    return items[selected2];
  }
  
  /**
   * The old item is deselected and the new one selected only when their indexes are in range, so
   * passing -1 just clears the selection.
   */
  public void setSelectedIndex(int theIndex, boolean flag)
  {
    if ((selected2 >= 0) && (selected2 < count)) {
      items[selected2].deselect();
    }
    selected2 = theIndex;
    if ((selected2 >= 0) && (selected2 < count)) {
      items[theIndex].select();
    }
    if (flag) {
      notifyParent();
    }
  }
  
  /**
   * Scrolls as little as needed. An item above the window gets its top aligned. One below gets its
   * bottom aligned, but never past its own top: with height 100 at scroll 0, an item at y 90 with
   * height 30 gives min(90, 20) = 20.
   */
  public final void scrollToItem(int theIndex)
  {
    if ((theIndex < 0) || (theIndex >= count)) {
      return;
    }
    Component curItem = items[theIndex];
    if (curItem.y < scrollOffset)
    {
      setScrollOffset(curItem.y);
    }
    else if (curItem.y + curItem.height > scrollOffset + height)
    {
      setScrollOffset(Math.min(curItem.y, curItem.y + curItem.height - height));
    }
  }
  
  public final void setScrollOffset(int theOffset)
  {
    if (theOffset < 0) {
      theOffset = 0;
    } else {
      int scrollLimit = 0;
      int contentHeight = getHeight2();
      // Example: content 250 and height 100 give a limit of 150, so a request for 200 becomes 150.
      scrollLimit = contentHeight > height ? contentHeight - height : 0;
      if (theOffset > scrollLimit) {
        theOffset = scrollLimit;
      }
    }
    // Propagates only on a real change, so repeated calls at a limit do nothing.
    if (theOffset != scrollOffset)
    {
      scrollOffset = theOffset;
      propagateRepaint(this);
    }
  }
  
  public void propagateRepaint(ItemPanel theTarget)
  {
    // Passes the scrolled panel up the parent chain; a panel with no parent does nothing.
    if (parent != null) {
      parent.propagateRepaint(theTarget);
    }
  }
  
  private void selectPrevious()
  {
    if (count == 0) {
      return;
    }
    int prevIndex;
    // From selected2 = -1 this loop starts at -2 and finds nothing, which is handled like being at
    // the top.
    for (prevIndex = selected2 - 1; prevIndex >= 0; prevIndex--) {
      if (items[prevIndex].isEnabled()) {
        break;
      }
    }
    int i;
    if (prevIndex < 0)
    {
      // With no enabled item above, the panel first scrolls up one line at a time until at the
      // top, and only then wraps to the last enabled item with its bottom aligned.
      if (scrollOffset > 0)
      {
        setScrollOffset(scrollOffset - Config.lineHeight);
        notifyParent();
        return;
      }
      if (wrapAround)
      {
        for (i = count - 1; i >= 0; i--) {
          if (items[i].isEnabled()) {
            break;
          }
        }
        if (i < 0) {
          return;
        }
        setScrollOffset(items[i].y + items[i].height - 
          height);
        setSelectedIndex(i, true);
        if ((items[i] instanceof RadioItem)) {
          ((RadioItem)items[i]).fireAction();
        }
      }
      return;
    }
    else if (prevIndex == 0)
    {
      setScrollOffset(items[prevIndex].y);
      setSelectedIndex(prevIndex, true);
    }
    else if (items[(prevIndex - 1)].y >= scrollOffset)
    {
      setSelectedIndex(prevIndex, true);
    }
    else if ((items[prevIndex].y >= scrollOffset) && 
      (items[(prevIndex - 1)].y < scrollOffset))
    {
      // The target is in view but its predecessor is cut off, so the predecessor's top is scrolled
      // in as context.
      setScrollOffset(items[(prevIndex - 1)].y);
      setSelectedIndex(prevIndex, true);

    }
    else if (items[prevIndex].y < scrollOffset)
    {
      // The target is above the window: show its predecessor, but if that pushes the target's
      // bottom out, align the target's bottom instead.
      setScrollOffset(items[(prevIndex - 1)].y);
      if (items[prevIndex].y + items[prevIndex].height > 
        scrollOffset + height) {
        setScrollOffset(items[prevIndex].y + 
          items[prevIndex].height - height);
      }
      setSelectedIndex(prevIndex, true);
    }
    // Landing on a radio item fires its action.
    if ((items[prevIndex] instanceof RadioItem)) {
      ((RadioItem)items[prevIndex]).fireAction();
    }
  }
  
  private void selectNext()
  {
    if (count == 0) {
      return;
    }
    int nextIndex;
    for (nextIndex = selected2 + 1; nextIndex < count; nextIndex++) {
      if (items[nextIndex].isEnabled()) {
        break;
      }
    }
    // Content height; the window can still move down while scrollOffset is below content height
    // minus height.
    int scrollLimit = getHeight2();
    int i;
    if (nextIndex >= count)
    {
      if (scrollOffset < scrollLimit - height)
      {
        setScrollOffset(scrollOffset + 
          Config.lineHeight);
        notifyParent();
        return;
      }
      if (wrapAround)
      {
        for (i = 0; i < count; i++) {
          if (items[i].isEnabled()) {
            break;
          }
        }
        if (i >= count) {
          return;
        }
        setScrollOffset(0);
        setSelectedIndex(i, true);
        if ((items[i] instanceof RadioItem)) {
          ((RadioItem)items[i]).fireAction();
        }
      }
      return;
    }
    else if (nextIndex == count - 1)
    {
      setScrollOffset(items[nextIndex].y + items[nextIndex].height - 
        height);
      setSelectedIndex(nextIndex, true);
    }
    else if (items[(nextIndex + 1)].y + items[(nextIndex + 1)].height <= 
      scrollOffset + height)
    {
      // The item after the target is fully visible, so only the selection changes.
      setSelectedIndex(nextIndex, true);
    }
    else if ((items[(nextIndex + 1)].y <= scrollOffset + height) && 
      (items[(nextIndex + 1)].y + items[(nextIndex + 1)].height > 
      scrollOffset + height))
    {
      // The follower is partly visible, so its bottom is aligned to the window's bottom.
      setScrollOffset(
        items[(nextIndex + 1)].y + items[(nextIndex + 1)].height - 
        height);
      setSelectedIndex(nextIndex, true);
    }
    else if (items[(nextIndex + 1)].y > scrollOffset + height)
    {
      // The follower is below the window: align its bottom, then put the target's top back in view
      // if it fell above. With height 100, a target at y 200 with height 80 and a follower at 280
      // with height 40 give 220, then 200.
      setScrollOffset(
        items[(nextIndex + 1)].y + items[(nextIndex + 1)].height - 
        height);
      if (items[nextIndex].y < scrollOffset) {
        setScrollOffset(items[nextIndex].y);
      }
      setSelectedIndex(nextIndex, true);
    }
    if ((items[nextIndex] instanceof RadioItem)) {
      ((RadioItem)items[nextIndex]).fireAction();
    }
  }
  
  public void layoutVertical()
  {
    // Stacks items at full panel width using each item's measured height: heights 20 and 30 give y
    // 0 and 20.
    int currentY = 0;
    for (int i = 0; i < count; i++)
    {
      int h = items[i].getHeight2();
      items[i].setBounds(0, currentY, width, h);
      currentY += h;
    }
  }
  
  /**
   * Only the focused item and one neighbour (the previous one when flag is true, the next when
   * false) are re-measured; the others keep their current height and are only moved.
   */
  public final void layoutWithFocus(int theSelected, boolean flag)
  {
    int currentY = 0;
    for (int i = 0; i < count; i++) {
      if (((i == theSelected - 1) || (i == theSelected)) && (flag))
      {
        int h = items[i].getHeight2();
        items[i].setBounds(0, currentY, width, h);
        currentY += h;
      }
      else if (((i == theSelected + 1) || (i == theSelected)) && (!flag))
      {
        int h = items[i].getHeight2();
        items[i].setBounds(0, currentY, width, h);
        currentY += h;
      }
      else
      {
        items[i].setPosition(0, currentY, width);
        currentY += items[i].height;
      }
    }
  }
  
  public final void layoutCentered()
  {
    int totalHeight = 0;
    for (int i = 0; i < count; i++) {
      totalHeight += items[i].getHeight2();
    }
    int currentY = 0;
    if (height > totalHeight) {
      // A stack shorter than the panel is centred: height 100 and total 60 start at 20; a taller
      // stack starts at 0.
      currentY = (height - totalHeight) / 2;
    }
    for (int i = 0; i < count; i++)
    {
      int h = items[i].getHeight2();
      items[i].setBounds(0, currentY, width, h);
      currentY += h;
    }
  }
  
  /**
   * The last item's bottom, which equals the content height only after a top-to-bottom layout.
   */
  public int getHeight2()
  {
    if (count == 0) {
      return 0;
    }
    return items[(count - 1)].y + items[(count - 1)].height;
  }
  
  public boolean onPointerPressed(int aX, int aY)
  {
    // Any earlier pressed component is released from its active state first; aX and aY are taken
    // as coordinates in this panel's own space.
    if (pressedComponent != null)
    {
      pressedComponent.setActive(false);
      pressedComponent = null;
    }
    int relX = aX;
    int relY = aY;
    if (!contains(relX, relY)) {
      return false;
    }
    Component curItem;
    // In a MainScreen with key 13, 14 or 15 every child under the point is offered the press, and
    // this branch always returns false.
    if (((this instanceof MainScreen)) && ((
      (((MainScreen)this).key == 15) || 
      (((MainScreen)this).key == 13) || 
      (((MainScreen)this).key == 14)))) {
      for (int i = 0; i < count; i++)
      {
        curItem = items[i];
        if (!curItem
          .contains(relX - curItem.x, relY - curItem.y + 
          scrollOffset)) {
          continue;
        }
        if (!curItem.onPointerPressed(relX - curItem.x, relY - curItem.y + 
          scrollOffset)) {
          continue;
        }
        // tapping the already selected item acts like the fire key
        if (i != selected2) {
          setSelectedIndex(i, true);
        } else if (!(curItem instanceof ContactListBox)) {
          MainCanvas.instance.keyPressed(Config.keyFire);
        }
      }
      return false;
    }
    // On a MainMenuPage with key 5 showing tab 2 or 3, the hit is tested in the current tab's
    // coordinates. Tapping the selected item sends the fire key; tapping another scrolls a partly
    // hidden one into view and selects it without a repaint. The generic loop below still runs
    // afterwards.
    if (((this instanceof MainMenuPage)) && (((MainMenuPage)this).key == 5) && (
      (MainMenuPage.currentTab == 2) || 
      (MainMenuPage.currentTab == 3)))
    {
      MainMenuPage page = (MainMenuPage)this;
      ItemPanel curTab = page.tabs[MainMenuPage.currentTab];
      int selected = curTab.getSelectedIndex();
      if ((selected < 0) || (curTab.count < 1)) {
        return false;
      }
      if ((relY < curTab.y) || (relY > curTab.height + curTab.y)) {
        return false;
      }
      for (int i = 0; i < curTab.count; i++)
      {
        curItem = curTab.items[i];
        if (!curItem
          .contains(relX - curTab.x - curItem.x, relY - curTab.y - curItem.y + 
          curTab.scrollOffset)) {
          continue;
        }
        if (selected == i)
        {
          MainCanvas.instance.keyPressed(Config.keyFire);
        }
        else
        {
          if ((curItem.y - curTab.scrollOffset < 0) && 
            (curItem.y + curItem.getHeight2() > 
            curTab.scrollOffset)) {
            curTab.setScrollOffset(curItem.y);
          } else if ((curItem.y < curTab.height + 
            curTab.scrollOffset) && 
            (curItem.y + curItem.getHeight2() > 
            curTab.height + 
            curTab.scrollOffset)) {
            curTab.setScrollOffset(
              curItem.y + 
              curItem.getHeight2() - 
              curTab.height);
          }
          curTab.setSelectedIndex(i, false);
          // On tab 3 the tapped item gets wrapText false and the previously selected item gets
          // true.
          if (((curItem instanceof TextIconItem)) && (MainMenuPage.currentTab == 3))
          {
            TextIconItem ti1 = (TextIconItem)curItem;
            ti1.wrapText = false;
            ti1 = (TextIconItem)curTab.items[selected];
            ti1.wrapText = true;
          }
        }
        break;
      }
      if (MainMenuPage.currentTab == 3) {
        ArticleBrowser.getInstance().assignOffsets(curTab);
      }
    }
    // The first child that accepts the press is selected, except nested ItemPanels, and the press
    // counts as handled.
    for (int i = 0; i < count; i++)
    {
      curItem = items[i];
      if (!curItem.onPointerPressed(relX - curItem.x, relY - curItem.y + 
        scrollOffset)) {
        continue;
      }
      if (!(curItem instanceof ItemPanel)) {
        setSelectedIndex(i, true);
      }
      return true;
    }
    return false;
  }
  
  public void onPointerReleased(int aX, int aY)
  {
    if (pressedComponent == null) {
      return;
    }
    int relX = aX;
    int relY = aY;
    // Shifts the point by the difference between this panel's and the pressed component's absolute
    // positions before forwarding it.
    pressedComponent.onPointerReleased(relX - pressedComponent.getAbsoluteX() + 
      getAbsoluteX(), relY - pressedComponent.getAbsoluteY() + 
      getAbsoluteY());
  }
}
