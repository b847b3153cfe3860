/*
 * Shows the contact list as a scrollable, collapsible tree and keeps the data behind it: parallel
 * arrays of buddy URIs and per-group membership flags, a URI-to-contact map, and a trailing group
 * of phone-book strangers. loadData or the editing methods fill those arrays, and rebuildRows
 * turns them into treeRows, a Vector of per-group row vectors. paint, the key handlers and the
 * popup logic all read and mark that structure. A full rebuild normally saves the expanded groups,
 * selection and scroll by group kind and buddy URI, then restores them, so edits keep the user's
 * place. One shared instance is used, and onEnter and onComplete keep it registered with
 * HeartbeatThread.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuddyTree extends Widget implements MessageCallback {
   /**
    * Seven localized labels. Index 0 names the group of kind -1, indices 2 to 4 name the three
    * status groups built by updateSpecialGroups, and index 5 names the group of kind -2.
    */
   public static final String[] groupLabels = new String[] {
      PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_CHAT_BUDDY"), PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_BLACK_LIST"), PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_ONLINE"), PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_SMS_ONLINE"), PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_OFFLINE"), PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_NO_GROUP"), "\u624b\u673a\u901a\u8baf\u5f55"
   };
   /**
    * Buddy URIs in list order. The column index of every flag array below and the index stored in
    * member rows both refer to this array, so adding or removing a URI must resize every flag row
    * the same way, as addStranger does.
    */
   public String[] buddyUris;
   /**
    * normalFlags[g][b] is true when buddy b belongs to normal group g; the first index follows
    * normalGroups.
    */
   public boolean[][] normalFlags;
   /**
    * Same layout for the three status groups; updateSpecialGroups and updateSpecialFlags set
    * exactly one true value per buddy column.
    */
   public boolean[][] specialFlags;
   public Contact2[] normalGroups;
   public Contact2[] specialGroups;
   /**
    * Alias of normalFlags or specialFlags, matching currentItems. Methods that replace the normal
    * arrays must reassign both aliases while viewMode is 0, or the tree keeps drawing the old
    * arrays.
    */
   public boolean[][] groupMembership;
   /**
    * Groups of the active view. rebuildRows also stores per-group counters in each element: index
    * holds how many members have a status level above zero, and groupId holds how many members
    * there are.
    */
   public Contact2[] currentItems;
   /**
    * 0 shows normalGroups and 1 shows the status groups; setViewMode switches between them.
    */
   public byte viewMode = 0;
   /**
    * One Vector per group, with the header record at element 0 and its member records after it;
    * after a full rebuild the last Vector belongs to the phone-book group.
    */
   public Vector treeRows;
   /**
    * Header and member rows both default to 20 pixels, and every y stored in treeRows is a sum of
    * these heights.
    */
   public int groupRowHeight = 20;
   /**
    * Cached x of the group icon, set on first paint to half the group sprite's frame width; 0
    * means it is not computed yet.
    */
   private int groupIconX;
   public int itemRowHeight = 20;
   private int itemIconX;
   /**
    * Pixels of content hidden above the widget's top; paint and paintRow subtract it from every
    * row y.
    */
   public int scrollY = 0;
   /**
    * Index into treeRows of the selected group; selectedIndex is the row within that group, where
    * 0 means the header.
    */
   public int selectedGroup = -1;
   public int selectedIndex = -1;
   private boolean checkMode;
   /**
    * Buddies ticked while checkMode is on, added and removed by activateSelected.
    */
   private Vector checkedItems;
   private Image checkIcon;
   public Hashtable buddyMap;
   private static BuddyTree instance;
   /**
    * Page set by getInstanceFor; repaintOwner asks it to refresh its menu.
    */
   private MainPage owner;
   /**
    * When false, a full rebuild gives the phone-book group only its header, and activating
    * anything in that group starts a separate flow instead of expanding it.
    */
   public boolean showStrangers = false;
   // Row record layout: {type, index, y, selected, checked, expanded}
   private static final byte ROW_GROUP = 1;
   /**
    * Member rows store y relative to the top of their group's member area, which starts
    * groupRowHeight below the header; header y values are relative to the top of the whole tree.
    */
   private static final byte ROW_ITEM = 0;
   /**
    * Header of the trailing phone-book group, whose display entry is mobileGroup rather than an
    * element of currentItems.
    */
   private static final byte ROW_MOBILE_GROUP = 2;
   /**
    * A member row whose index points into strangers rather than buddyUris.
    */
   private static final byte ROW_STRANGER = 3;
   /**
    * Contact under the cursor when the latest navigation step began, recorded by the movement
    * methods.
    */
   private Contact2 selectedItem;
   /**
    * Set after a view switch so the next full rebuild skips saving tree state and starts from the
    * default selection.
    */
   private boolean refreshPending = false;
   /**
    * Static flag: when onComplete rebuilds, a true value plays the online sound if Chat.vibrate
    * allows it, and the flag is then cleared.
    */
   public static boolean notifyPending = false;
   /**
    * Set by onEnter and cleared at the start of each full rebuild; onComplete rebuilds only while
    * it is set.
    */
   public boolean dirty = false;
   public Contact2[] strangers = new Contact2[0];
   /**
    * Incremented for each added stranger but capped at 3, so it does not follow strangers.length.
    */
   public int strangerCount = 0;
   /**
    * Created once, with kind -8, by the first full rebuild; saveTreeState records this group with
    * the same -8.
    */
   public Contact2 mobileGroup;
   public boolean mobileGroupAdded = false;

   /**
    * Only tries to load the shared icons; data arrives through loadData.
    */
   private BuddyTree() {
      this.initResources();
   }

   /**
    * Returns the shared instance, creating it on first use, and rebinds its owner page on every
    * call, so the page that called last receives menu refreshes.
    */
   public static BuddyTree getInstanceFor(MainPage page) {
      if(instance == null) {
         instance = new BuddyTree();
      }

      instance.owner = page;
      return instance;
   }

   public static BuddyTree getInstance() {
      if(instance == null) {
         instance = new BuddyTree();
      }

      return instance;
   }

   /**
    * Returns null when the map is not loaded yet or the URI is unknown; otherwise returns the
    * contact's own display name.
    */
   public final String getDisplayName(String uri) {
      String name = null;
      Object buddy;
      if(this.buddyMap != null && (buddy = this.buddyMap.get(uri)) != null) {
         name = ((Contact2)buddy).getDisplayName();
      }

      return name;
   }

   /**
    * Unlike getDisplayName, this assumes buddyMap has been loaded.
    */
   public final Contact2 getBuddy(String uri) {
      Object buddy;
      if((buddy = this.buddyMap.get(uri)) != null) {
         return (Contact2)buddy;
      } else {
         return null;
      }
   }

   /**
    * Installs freshly loaded contact data and puts the tree into the second tab of the page opened
    * by MainPage.open. Empty group input leaves any previous data untouched and, only if no groups
    * were ever loaded, adds a hint label instead. Both paths end by reapplying the current tab's
    * menu mode.
    */
   public static void loadData(Contact2[] groups, String[] uris, Hashtable buddies, boolean[][] flags, String reserved) {
      MainPage page = null;

      try {
         page = MainPage.open((byte)5);
      } catch (Exception e) {
      }

      // The contact list lives in tabs[1] of that page.
      Container tab = page.tabs[1];
      if(groups != null && groups.length > 0) {
         if(instance == null) {
            instance = new BuddyTree();
         }

         if(groups == null) {
            groups = new Contact2[0];
         }

         // Null inputs become empty containers, so later loops see zero length instead of null.
         if(uris == null) {
            uris = new String[0];
         }

         if(buddies == null) {
            buddies = new Hashtable();
         }

         if(flags == null) {
            flags = new boolean[0][0];
         }

         instance.buddyMap = buddies;
         instance.buddyUris = uris;
         instance.normalFlags = flags;
         instance.normalGroups = groups;
         // Built before the view is set, since updateSpecialGroups reads the new buddyUris and
         // buddyMap.
         instance.updateSpecialGroups();
         // Always starts on the user's own groups, so viewMode is reset to match.
         instance.viewMode = 0;
         instance.currentItems = instance.normalGroups;
         instance.groupMembership = instance.normalFlags;
         // Full rebuild; treeRows may still hold the previous data, so its expanded groups and
         // selection carry over by kind and URI.
         instance.rebuildRows(-1, 0, false);
         // Adds the tree only when the tab's first child is not already a BuddyTree, so repeated
         // loads do not stack copies.
         if(tab.children == null || tab.children[0] == null || !(tab.children[0] instanceof BuddyTree)) {
            tab.addChild(getInstance(), false);
            tab.setSelectedIndex(0, false);
         }
      } else if(instance == null || instance.normalGroups == null || instance.normalGroups.length == 0) {
         TextLabel hint;
         (hint = new TextLabel((Container)null, PrinofenMIDlet.instance.screen.getText("COMPONENT_TEXT.UI_NO_BUDDY_HINT"), 1202)).width = tab.width;
         hint.truncate = false;
         hint.alignment2 = 1;
         hint.enabled = false;
         tab.addChild(hint, false);
         tab.layoutStacked();
      }

      // MainPage.tabIndex picks the tab whose style becomes the menu mode.
      MainPage.scrollUp().setMenuMode(MainPage.scrollUp().tabs[MainPage.tabIndex].style);
   }

   /**
    * Rebuilds the three status groups (kinds -5, -6, -7) and sorts every buddy into exactly one of
    * them. A status level above 0 goes to group 0. Otherwise a sendFlag other than 1, a verified
    * contact with showRemark, or type 1 goes to group 1, and the rest go to group 2. Every URI
    * needs a map entry, since the lookup result is dereferenced.
    */
   private void updateSpecialGroups() {
      this.specialGroups = new Contact2[3];
      this.specialGroups[0] = new Contact2((byte)-5, groupLabels[2]);
      this.specialGroups[1] = new Contact2((byte)-6, groupLabels[3]);
      this.specialGroups[2] = new Contact2((byte)-7, groupLabels[4]);
      int count = instance.buddyUris.length;
      this.specialFlags = new boolean[3][count];

      for(int i = 0; i < count; ++i) {
         for(int group = 0; this.specialGroups != null && group < this.specialGroups.length; ++group) {
            this.specialFlags[group][i] = false;
         }

         Contact2 buddy;
         if((buddy = (Contact2)this.buddyMap.get(instance.buddyUris[i])).getStatusLevel() > 0) {
            this.specialFlags[0][i] = true;
         } else if(buddy.sendFlag != 1) {
            this.specialFlags[1][i] = true;
         } else if(buddy.isVerified() && buddy.showRemark) {
            this.specialFlags[1][i] = true;
         } else if(buddy.type == 1) {
            this.specialFlags[1][i] = true;
         } else {
            this.specialFlags[2][i] = true;
         }
      }

   }

   /**
    * Builds or adjusts treeRows. With startGroup below 0 it does a full rebuild: save state,
    * regenerate every group's rows (or, with keepRows, only reposition headers and refill
    * strangers), reset the selection, then restore the saved state. With startGroup at 0 or more
    * it only shifts the header y of that group and every later group by offset; this is how
    * expanding or collapsing moves the groups below. An empty currentItems leaves an empty
    * treeRows.
    */
   public final synchronized void rebuildRows(int startGroup, int offset, boolean keepRows) {
      int top = 0;
      if(this.currentItems != null && this.currentItems.length != 0) {
         Vector rows = new Vector();
         if(startGroup < 0) {
            this.dirty = false;
            Vector saved = null;
            // A pending view switch skips saving, because the old view's state belongs to other
            // groups.
            if(this.treeRows != null && !this.refreshPending) {
               saved = this.saveTreeState();
            }

            // Scroll resets before restoring, so a saved scrollY wins when its group is found;
            // otherwise the tree starts at the top.
            this.scrollY = 0;
            if(!keepRows) {
               // Each group gets a collapsed header, and headers stack in groupRowHeight steps:
               // with 20 pixel rows, groups 0, 1 and 2 sit at 0, 20 and 40. Member rows restart at
               // 0 inside each group. Both counters are recomputed here for the suffix drawn by
               // paintRow.
               for(int group = 0; this.groupMembership != null && group < this.groupMembership.length; ++group) {
                  this.currentItems[group].index = 0;
                  this.currentItems[group].groupId = 0;
                  Vector groupRows;
                  (groupRows = new Vector()).addElement(new int[]{1, group, top, 0, 0, 0});
                  top += this.groupRowHeight;
                  int itemTop = 0;

                  for(int buddy = 0; buddy < this.groupMembership[group].length; ++buddy) {
                     if(this.groupMembership[group][buddy]) {
                        groupRows.addElement(new int[]{0, buddy, itemTop, 0, 0, 0});
                        itemTop += this.itemRowHeight;
                        // Members with a status level above 0 raise index, while groupId counts
                        // every member; paintRow shows them as index over groupId.
                        if(((Contact2)this.buddyMap.get(this.buddyUris[buddy])).getStatusLevel() > 0) {
                           ++this.currentItems[group].index;
                        }

                        ++this.currentItems[group].groupId;
                     }
                  }

                  rows.addElement(groupRows);
               }

               // Reads the old treeRows to carry stranger rows over, so it must run before
               // treeRows is replaced.
               this.addStrangerRows(top, rows);
               this.treeRows = rows;
            } else {
               // keepRows path: existing member rows stay, and only the headers are replaced with
               // collapsed ones at fresh positions. restoreTreeState then re-expands the saved
               // groups and shifts what follows. The loop stops before the last group, whose
               // header is replaced with the phone-book header.
               for(int group = 0; this.treeRows != null && group < this.treeRows.size() - 1; ++group) {
                  ((Vector)this.treeRows.elementAt(group)).setElementAt(new int[]{1, group, top, 0, 0, 0}, 0);
                  top += this.groupRowHeight;
               }

               ((Vector)this.treeRows.lastElement()).setElementAt(new int[]{2, 0, top, 0, 0, 0}, 0);
               this.refillStrangerRows();
            }

            // Default selection is the first header; restoreTreeState may move it.
            this.selectedGroup = 0;
            this.selectedIndex = 0;
            this.restoreTreeState(saved);
            if(this.refreshPending) {
               this.refreshPending = false;
            }

            // Marks the final selection so paintRow highlights it.
            if(this.treeRows.size() > 0) {
               ((int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[3] = 1;
               return;
            }
         } else {
            // Only header y values move; member rows are relative to their header, so they follow
            // unchanged. Expanding a group with 4 members at 20 pixels passes offset 80, and every
            // later header moves down 80 pixels.
            for(int group = startGroup; group < this.treeRows.size(); ++group) {
               ((int[])((Vector)this.treeRows.elementAt(group)).elementAt(0))[2] += offset;
            }
         }

      } else {
         this.treeRows = new Vector();
      }
   }

   /**
    * Appends the phone-book group with its header at top. Stranger rows carry over only when the
    * old tree already ended with a phone-book group and showStrangers is on. If that old group
    * held just its header, rows are built from strangers and Contact2.counter counts them;
    * otherwise the old stranger rows are reused as they were. In every other case the group has
    * only its header.
    */
   private void addStrangerRows(int top, Vector rows) {
      // mobileGroup is created only once, and later rebuilds reuse it.
      if(!this.mobileGroupAdded) {
         this.mobileGroupAdded = true;
         getInstance().mobileGroup = new Contact2((byte)-8, "\u624b\u673a\u901a\u8baf\u5f55");
      }

      Vector groupRows = new Vector();
      groupRows.addElement(new int[]{2, 0, top, 0, 0, 0});
      Vector last;
      if(this.treeRows != null && (last = (Vector)this.treeRows.lastElement()).size() > 0 && ((int[])last.firstElement())[0] == ROW_MOBILE_GROUP && this.showStrangers) {
         if(last.size() < 2) {
            int itemTop = 0;
            Contact2.counter = 0;

            for(int i = 0; this.strangers != null && i < this.strangers.length; ++i) {
               groupRows.addElement(new int[]{ROW_STRANGER, i, itemTop, 0, 0, 0});
               itemTop += this.itemRowHeight;
               ++Contact2.counter;
            }
         } else {
            int size = last.size();

            for(int i = 1; i < size; ++i) {
               groupRows.addElement(last.elementAt(i));
            }
         }
      }

      rows.addElement(groupRows);
   }

   /**
    * Replaces the phone-book group's stranger rows with one row per current stranger, keeping its
    * existing header record. It sets Contact2.counter to the count shown beside that header, and
    * it does not check showStrangers.
    */
   private void refillStrangerRows() {
      Contact2.counter = 0;
      Vector last = (Vector)this.treeRows.lastElement();
      Vector groupRows;
      (groupRows = new Vector()).addElement(last.elementAt(0));
      int itemTop = 0;

      for(int i = 0; this.strangers != null && i < this.strangers.length; ++i) {
         groupRows.addElement(new int[]{ROW_STRANGER, i, itemTop, 0, 0, 0});
         itemTop += this.itemRowHeight;
         ++Contact2.counter;
      }

      this.treeRows.setElementAt(groupRows, this.treeRows.size() - 1);
   }

   /**
    * Draws every header and, for expanded groups, their member rows, skipping rows that fall
    * wholly outside the clip after scrolling. The caller's clip is saved first and restored at the
    * end, so later drawing is unaffected.
    */
   public final void paint(Graphics graphics) {
      int x = this.getAbsoluteX();
      int y = this.getAbsoluteY();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Intersects with the widget bounds so rows cannot draw outside it; visibleY and
      // visibleHeight come from the intersected clip.
      graphics.clipRect(x, y, this.width, this.height);
      int visibleY = graphics.getClipY();
      int visibleHeight = graphics.getClipHeight();

      for(int i = 0; i < this.treeRows.size(); ++i) {
         Vector groupRows = (Vector)this.treeRows.elementAt(i);
         // The group's member area starts one header height below the header.
         int itemBase = ((int[])groupRows.elementAt(0))[2] + this.groupRowHeight;
         int expanded = ((int[])groupRows.elementAt(0))[5];

         for(int j = 0; j < groupRows.size(); ++j) {
            if(j == 0 || expanded == 1) {
               int rowY;
               int rowHeight;
               int[] row;
               if((row = (int[])groupRows.elementAt(j))[0] != ROW_ITEM && row[0] != ROW_STRANGER) {
                  rowY = y + row[2];
                  rowHeight = this.groupRowHeight;
               } else {
                  rowY = y + itemBase + row[2];
                  rowHeight = this.itemRowHeight;
               }

               // Example: widget at y 0, scrollY 100, visible band 0 to 200. A member row at 90
               // with height 20 ends at 110, and 110 minus 100 gives 10, which is at least 0, so
               // it is painted partly.
               if(rowY + rowHeight - this.scrollY >= visibleY && rowY - this.scrollY <= visibleY + visibleHeight) {
                  try {
                     // A failure in one row is printed, and painting continues with the next.
                     this.paintRow(itemBase, row, graphics);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws one row: a highlight when row[3] is set, a check box in check mode, the status or group
    * icon with an optional badge, and the name with a suffix fitted to the remaining width.
    * Nothing is drawn if the shared icons cannot be loaded. itemBase is used only for member rows.
    */
   private void paintRow(int itemBase, int[] row, Graphics graphics) {
      try {
         MediaManager.loadIcons();
      } catch (Exception e) {
         MediaManager.iconsLoaded = false;
      }

      if(!MediaManager.iconsLoaded) {
         return;
      }

      SpriteSheet icons = MediaManager.iconImages[2];
      int frame = 0;
      int badge = -1;
      Contact2 item;
      int rowY;
      int iconX;
      // Member and stranger rows take a frame from iconImages[2]. Contacts that are neither type 2
      // nor showRemark are judged by sendFlag and type only; the others go through type, sendFlag,
      // status level and then protocol type.
      if(row[0] != ROW_GROUP && row[0] != ROW_MOBILE_GROUP) {
         if((item = row[0] == ROW_STRANGER?this.strangers[row[1]]:(Contact2)this.buddyMap.get(this.buddyUris[row[1]])).type != 2 && !item.showRemark) {
            if(item.sendFlag == 0) {
               frame = 6;
            } else if(item.sendFlag == 2) {
               frame = 9;
            } else if(item.type == 1) {
               frame = 2;
            } else {
               frame = 4;
            }
         } else if(item.type == 1) {
            frame = 2;
         } else if(item.type == 2) {
            frame = 8;
         } else if(item.type == 3) {
            frame = 7;
         } else if(item.sendFlag == 0) {
            frame = 6;
         } else if(item.sendFlag == 2) {
            frame = 9;
         } else if(item.getStatusLevel() == 0) {
            frame = item.isVerified()?0:4;
         } else {
            switch (item.getProtocolType()) {
            case 0:
               frame = 1;
               break;
            case 1:
            case 4:
               frame = 3;
               break;
            case 2:
               frame = 5;
               break;
            case 3:
               frame = 0;
               break;
            }
         }

         // A locked contact gets badge frame 2. Otherwise status levels 100, 600 and 850 select a
         // badge, and any other level leaves none.
         if(!item.isLocked) {
            switch (item.getStatusLevel()) {
            case 100:
               badge = 1;
               break;
            case 600:
            case 850:
               badge = 0;
               break;
            }
         } else {
            badge = 2;
         }

         // Absolute screen y: widget top, plus the group's member area start, plus the row offset,
         // minus scroll.
         rowY = itemBase + this.getAbsoluteY() + row[2] - this.scrollY;
         if(this.itemIconX == 0) {
            this.itemIconX = MediaManager.iconImages[2].frameWidth;
         }

         iconX = this.itemIconX;
      } else {
         // Headers use iconImages[3], frame 1 when expanded and 0 when collapsed, and take their
         // entry from mobileGroup or currentItems.
         item = row[0] == ROW_MOBILE_GROUP?this.mobileGroup:this.currentItems[row[1]];
         icons = MediaManager.iconImages[3];
         frame = row[5] == 1?1:0;
         rowY = this.getAbsoluteY() + row[2] - this.scrollY;
         if(this.groupIconX == 0) {
            this.groupIconX = MediaManager.iconImages[3].frameWidth / 2;
         }

         iconX = this.groupIconX;
      }

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Narrows the clip horizontally to the row area, starting 2 pixels left of the icon. The
      // check box below uses its own tighter clip, and the wider one is put back afterwards.
      graphics.setClip(iconX - 2, clipY, this.width - iconX + 4, clipHeight);
      if(row[3] == 1) {
         graphics.setColor(12446461);
         if(row[1] == 1) {
            graphics.fillRoundRect(iconX - 2, rowY, this.width - iconX + 4, this.groupRowHeight, 5, 5);
         } else {
            graphics.fillRoundRect(iconX - 2, rowY, this.width - iconX + 4, this.itemRowHeight, 5, 5);
         }
      }

      if(row[0] == ROW_ITEM && this.checkMode) {
         int size = this.checkIcon.getWidth();
         // When checked, the image is drawn shifted up by its own width, so the square clip shows
         // the area below the first square instead of the first square.
         int frameOffset = row[4] == 0?0:size;
         graphics.clipRect(iconX - size - 2, rowY + (this.itemRowHeight - size) / 2, size, size);
         graphics.drawImage(this.checkIcon, iconX - size - 2, rowY + (this.itemRowHeight - size) / 2 - frameOffset, 20);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      // The icon is centred vertically in an item-height band, for headers too.
      icons.drawFrame(graphics, frame, iconX, rowY + (this.itemRowHeight - icons.frameHeight) / 2);
      if(badge != -1) {
         // The badge is placed at the icon's bottom right corner.
         MediaManager.iconImages[17].drawFrame(graphics, badge, iconX + icons.frameWidth - MediaManager.iconImages[17].frameWidth, rowY + this.itemRowHeight - MediaManager.iconImages[17].frameHeight);
      }

      graphics.setColor(0);
      String suffix = "";
      // Contacts with a URI get a suffix only for sendFlag 0 or 2. Entries without a URI get a
      // count: the phone-book group shows Contact2.counter, view 1 shows the member total, and
      // view 0 joins "(", 3, "/", 10, ")" for 3 members above status 0 out of 10.
      if(item.sipUri != null) {
         switch (item.sendFlag) {
         case 0:
            suffix = "(\u7b49\u5f85\u540c\u610f)";
            break;
         case 2:
            suffix = "(\u88ab\u62d2\u7edd)";
            break;
         }
      } else {
         String[] parts;
         if(row[0] == ROW_MOBILE_GROUP) {
            parts = new String[]{"(", Integer.toString(Contact2.counter), ")"};
         } else if(this.viewMode == 1) {
            parts = new String[]{"(", Integer.toString(this.currentItems[row[1]].groupId), ")"};
         } else {
            parts = new String[]{"(", Integer.toString(this.currentItems[row[1]].index), "/", Integer.toString(this.currentItems[row[1]].groupId), ")"};
         }

         suffix = StringUtil.join(parts);
      }

      // fitText is given the width minus the icon x, the icon width and 5 pixels, while the text
      // itself starts 10 pixels after the icon.
      GameCanvas.drawText(graphics, StringUtil.fitText(row[0] == ROW_MOBILE_GROUP?"\u624b\u673a\u901a\u8baf\u5f55":item.getDisplayName(), suffix, this.width - (iconX + icons.frameWidth + 5), graphics.getFont()), iconX + icons.frameWidth + 10, rowY + (this.itemRowHeight - graphics.getFont().getHeight()) / 2, 20);
   }

   /**
    * Uses MIDP Canvas codes. Game actions UP and DOWN move one row, and FIRE activates unless the
    * key is a soft key. Keys 3 and 9 page up and down, 0 toggles the view, # jumps to the group
    * header and toggles it, and the back key opens the selection. Other keys return false so the
    * container can use them.
    */
   public final boolean keyPressed(int keyCode) {
      if(GameCanvas.instance.getGameAction(keyCode) == 1) {
         this.selectPrevious();
         return true;
      } else if(GameCanvas.instance.getGameAction(keyCode) == 6) {
         this.selectNext();
         return true;
      } else if(GameCanvas.instance.getGameAction(keyCode) == 8 && keyCode != UiConstants.rightSoftKey && keyCode != UiConstants.leftSoftKey) {
         this.activateSelected();
         return true;
      } else if(keyCode == 51) {
         this.pageUp();
         return true;
      } else if(keyCode == 57) {
         this.pageDown();
         return true;
      } else if(keyCode == 48) {
         this.setViewMode(this.viewMode == 0?(byte)1:(byte)0);
         return true;
      } else if(keyCode == 35) {
         // Moves a member selection onto its header first, so activateSelected then toggles that
         // header's expansion.
         this.selectCurrent(false);
         this.activateSelected();
         return true;
      } else if(keyCode == UiConstants.keyBack) {
         this.openSelected();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Back key action by row kind. A member hands off to ScreenFlowController with busy 44, and a
    * normal header opens its group entry through MainPage.openContact. The phone-book header does
    * nothing, and a stranger row is deleted.
    */
   private void openSelected() {
      if(this.treeRows != null && this.selectedGroup >= 0 && this.treeRows.size() > this.selectedGroup) {
         int[] row;
         if((row = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] == ROW_ITEM) {
            ScreenFlowController.busy = 44;
            ScreenFlowController.getInstance().uiLoop();
         } else if(row[0] == ROW_GROUP) {
            MainPage.openContact(this.getSelected());
         } else if(row[0] == ROW_MOBILE_GROUP) {
            return;
         } else if(row[0] == ROW_STRANGER) {
            this.removeStranger(this.getSelected());
         }

      }
   }

   /**
    * Deletes the stranger through ContactSyncManager, keyed by its lastMessage. Only when that
    * succeeds does it drop the stranger from strangers, move the selection up if it was on the
    * group's last row, and rebuild with keepRows so the stranger rows are refilled. The new array
    * is one shorter, so the stranger must appear in strangers exactly once.
    */
   public final void removeStranger(Contact2 stranger) {
      if(!ContactSyncManager.getInstance().deleteContact(stranger.lastMessage)) {
         return;
      }

      Contact2[] remaining = new Contact2[this.strangers.length - 1];
      int count = 0;

      for(int i = 0; i < this.strangers.length; ++i) {
         if(!this.strangers[i].equals(stranger)) {
            remaining[count] = this.strangers[i];
            ++count;
         }
      }

      this.strangers = remaining;
      Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
      if(this.selectedIndex == groupRows.size() - 1) {
         --this.selectedIndex;
      }

      // When the selection lands on the header, the page menu switches to mode 3.
      if(this.selectedIndex == 0) {
         MainPage.scrollUp().setMenuMode((byte)3);
      }

      this.rebuildRows(-1, 0, true);
      this.clampScroll();
   }

   /**
    * Moves the selection one row up. From a member row it steps within the group, so row 1 goes to
    * the header. From a header it moves to the previous group's last member when that group is
    * expanded, or to its header otherwise, and does nothing on the first group's header. It then
    * scrolls so one row of space stays above the new row.
    */
   private void selectPrevious() {
      if(this.treeRows != null && this.selectedGroup >= 0 && this.treeRows.size() > this.selectedGroup) {
         Vector groupRows;
         int[] row;
         if((row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] == ROW_ITEM) {
            this.selectedItem = (Contact2)this.buddyMap.get(this.buddyUris[row[1]]);
         } else if(row[0] == ROW_STRANGER) {
            this.selectedItem = this.strangers[row[1]];
         } else if(row[0] == ROW_MOBILE_GROUP) {
            this.selectedItem = this.mobileGroup;
         } else {
            this.selectedItem = this.currentItems[row[1]];
         }

         if(row[0] != ROW_ITEM && row[0] != ROW_STRANGER) {
            if(this.selectedGroup > 0) {
               row[3] = 0;
               --this.selectedGroup;
               if(((int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0))[5] == 1) {
                  this.selectedIndex = groupRows.size() - 1;
               } else {
                  this.selectedIndex = 0;
               }

               (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
            }
         } else {
            row[3] = 0;
            --this.selectedIndex;
            (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
         }

         int[] header = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0);
         int base = 0;
         if(row[0] == ROW_ITEM || row[0] == ROW_STRANGER) {
            base = header[2] + this.groupRowHeight;
         }

         // Example: row top at 60, rows of 20, scrollY 50. Since 60 minus 20 gives 40, which is
         // below 50, scrollY becomes 40, leaving one row visible above; 0 is the floor.
         if(base + row[2] - this.itemRowHeight < this.scrollY) {
            this.scrollY = base + row[2] - this.itemRowHeight;
            if(this.scrollY < 0) {
               this.scrollY = 0;
            }
         }

         this.repaintOwner();
         GameCanvas.instance.repaint();
      }
   }

   /**
    * Moves one row down. An expanded header with members goes to its first member. A collapsed or
    * empty header, or the last member, goes to the next group's header. On the last group's last
    * reachable row it returns without repainting. It then scrolls to keep two row heights below
    * the new row visible, without passing the content's end.
    */
   private void selectNext() {
      if(this.treeRows != null && this.selectedGroup >= 0 && this.treeRows.size() > this.selectedGroup) {
         Vector groupRows;
         int[] row;
         if((row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] == ROW_ITEM) {
            this.selectedItem = (Contact2)this.buddyMap.get(this.buddyUris[row[1]]);
         } else if(row[0] == ROW_STRANGER) {
            this.selectedItem = this.strangers[row[1]];
         } else if(row[0] == ROW_MOBILE_GROUP) {
            this.selectedItem = this.mobileGroup;
         } else {
            this.selectedItem = this.currentItems[row[1]];
         }

         int[] next;
         if(row[0] != ROW_ITEM && row[0] != ROW_STRANGER) {
            if(row[5] == 1 && groupRows.size() > 1) {
               row[3] = 0;
               ++this.selectedIndex;
               next = (int[])groupRows.elementAt(this.selectedIndex);
            } else {
               if(this.selectedGroup >= this.treeRows.size() - 1) {
                  return;
               }

               row[3] = 0;
               ++this.selectedGroup;
               next = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0);
            }
         } else if(this.selectedIndex < groupRows.size() - 1) {
            row[3] = 0;
            ++this.selectedIndex;
            next = (int[])groupRows.elementAt(this.selectedIndex);
         } else {
            if(this.selectedGroup >= this.treeRows.size() - 1) {
               return;
            }

            row[3] = 0;
            ++this.selectedGroup;
            this.selectedIndex = 0;
            next = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0);
         }

         next[3] = 1;
         int[] header = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0);
         int base = 0;
         if(next[0] == ROW_ITEM || next[0] == ROW_STRANGER) {
            base = header[2] + this.groupRowHeight;
         }

         // Example: height 200, row top 180, rows of 20. 180 plus 40 gives 220, which exceeds 200,
         // so scrollY becomes 20; if the content were only 210 high, 20 plus 200 exceeds 210 and
         // scrollY clamps to 10.
         if(base + next[2] + this.itemRowHeight * 2 > this.scrollY + this.height) {
            this.scrollY = base + next[2] + this.itemRowHeight * 2 - this.height;
            int contentHeight = this.computeContentHeight();
            if(this.scrollY + this.height > contentHeight) {
               this.scrollY = contentHeight - this.height;
               this.scrollY = this.scrollY > 0?this.scrollY:0;
            }
         }

         this.repaintOwner();
         GameCanvas.instance.repaint();
      }
   }

   /**
    * Marks the phone-book group expanded and rebuilds with keepRows. That rebuild saves the flag,
    * replaces the header with a collapsed one, refills the strangers and re-expands it by kind -8.
    */
   public final void expandLastGroup() {
      Vector groupRows = (Vector)this.treeRows.elementAt(this.treeRows.size() - 1);
      ((int[])groupRows.elementAt(0))[5] = 1;
      this.rebuildRows(-1, 0, true);
      GameCanvas.instance.repaint();
   }

   /**
    * Acts on the selected row. With strangers hidden, anything in the phone-book group starts the
    * ScreenFlowController flow with busy 61. A header toggles expansion and shifts later groups by
    * its members' height. In check mode a member is ticked or unticked. Otherwise the page's
    * menuMode 5 or 4 picks a popup menu table from the contact's lock state, type, sendFlag,
    * verification and status.
    */
   private void activateSelected() {
      if(this.treeRows != null && this.selectedGroup >= 0 && this.treeRows.size() > this.selectedGroup) {
         if(!this.showStrangers && this.isMobileGroupRow()) {
            ScreenFlowController.busy = 61;
            ScreenFlowController.getInstance().uiLoop();
            return;
         }

         Vector groupRows;
         int[] row;
         if((row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] != ROW_ITEM && row[0] != ROW_STRANGER) {
            int offset;
            if(row[5] == 0) {
               row[5] = 1;
               // Example: a group Vector of size 5 holds 4 members; at 20 pixels, expanding shifts
               // later groups by 80 and collapsing by -80.
               offset = this.itemRowHeight * (groupRows.size() - 1);
            } else {
               row[5] = 0;
               offset = -(this.itemRowHeight * (groupRows.size() - 1));
            }

            this.rebuildRows(this.selectedGroup + 1, offset, false);
         } else if(this.checkMode) {
            if(row[4] == 0) {
               row[4] = 1;
               if(this.checkedItems == null) {
                  this.checkedItems = new Vector();
               }

               this.checkedItems.addElement((Contact2)this.buddyMap.get(this.buddyUris[row[1]]));
            } else {
               row[4] = 0;
               this.checkedItems.removeElement((Contact2)this.buddyMap.get(this.buddyUris[row[1]]));
            }
         } else if(MainPage.scrollUp().menuMode == 5) {
            Contact2 selected;
            if((selected = this.getSelected()) != null) {
               String[] labels;
               int[] commands;
               if(selected.isLocked) {
                  labels = MainPage.contactMenuLabels[2];
                  commands = MainPage.contactMenuCommands[2];
               } else if(selected.type == 3) {
                  if(!ConfigSession.logged) {
                     labels = MainPage.contactMenuLabels[8];
                     commands = MainPage.contactMenuCommands[8];
                  } else {
                     labels = MainPage.contactMenuLabels[11];
                     commands = MainPage.contactMenuCommands[11];
                  }
               } else if(selected.type == 2) {
                  labels = MainPage.contactMenuLabels[1];
                  commands = MainPage.contactMenuCommands[1];
               } else if(selected.type == 1) {
                  if(selected.sendFlag != 1) {
                     labels = MainPage.contactMenuLabels[5];
                     commands = MainPage.contactMenuCommands[5];
                  } else {
                     labels = MainPage.contactMenuLabels[6];
                     commands = MainPage.contactMenuCommands[6];
                  }
               } else if(!selected.showRemark && selected.type != 1) {
                  labels = MainPage.contactMenuLabels[7];
                  commands = MainPage.contactMenuCommands[7];
               } else if(!selected.isVerified() && selected.getStatusLevel() == 0) {
                  labels = MainPage.contactMenuLabels[9];
                  commands = MainPage.contactMenuCommands[9];
               } else if(selected.sendFlag != 1) {
                  labels = MainPage.contactMenuLabels[5];
                  commands = MainPage.contactMenuCommands[5];
               } else {
                  labels = MainPage.contactMenuLabels[0];
                  commands = MainPage.contactMenuCommands[0];
               }

               MainPage page = MainPage.scrollUp();
               selected.getDisplayName();
               GameCanvas.setOverlay(new PopupMenu(page, labels, commands));
            }
         } else if(MainPage.scrollUp().menuMode == 4) {
            Contact2 selected = this.getSelected();
            String[] labels;
            int[] commands;
            if(selected.type == 3) {
               labels = MainPage.contactMenuLabels[11];
               commands = MainPage.contactMenuCommands[11];
            } else if(selected != null && selected.showRemark && selected.sendFlag == 1 && selected.isVerified() && !selected.isLocked && selected.type != 2) {
               labels = MainPage.contactMenuLabels[3];
               commands = MainPage.contactMenuCommands[3];
            } else if(selected != null && selected.sendFlag == 1 && selected.type != 2 && !selected.isLocked) {
               if(selected.isVerified()) {
                  labels = MainPage.contactMenuLabels[3];
                  commands = MainPage.contactMenuCommands[3];
               } else {
                  labels = MainPage.contactMenuLabels[10];
                  commands = MainPage.contactMenuCommands[10];
               }
            } else {
               if(selected.type == 2) {
                  return;
               }

               labels = MainPage.contactMenuLabels[12];
               commands = MainPage.contactMenuCommands[12];
            }

            MainPage page = MainPage.scrollUp();
            selected.getDisplayName();
            GameCanvas.setOverlay(new PopupMenu(page, labels, commands));
         }

         GameCanvas.instance.repaint();
      }
   }

   /**
    * Returns the entry under the selection: the map contact for a member row, the stranger,
    * mobileGroup for the phone-book header, or the group entry for a normal header. Returns null
    * when there are no rows or selectedGroup is past the end.
    */
   public final Contact2 getSelected() {
      if(this.treeRows != null && this.treeRows.size() > 0 && this.selectedGroup < this.treeRows.size()) {
         Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
         int[] row;
         if((row = (int[])groupRows.elementAt(this.selectedIndex))[0] == ROW_ITEM) {
            return (Contact2)this.buddyMap.get(this.buddyUris[row[1]]);
         } else if(row[0] == ROW_STRANGER) {
            return this.strangers[row[1]];
         } else {
            return row[0] == ROW_MOBILE_GROUP?this.mobileGroup:this.currentItems[row[1]];
         }
      } else {
         return null;
      }
   }

   /**
    * Any exception, such as an index out of range, gives null.
    */
   public final Contact2 getCurrentGroup() {
      try {
         Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
         int[] header = (int[])groupRows.elementAt(0);
         return this.currentItems[header[1]];
      } catch (Exception e) {
         return null;
      }
   }

   private boolean isMobileGroupRow() {
      Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
      int[] header = (int[])groupRows.elementAt(0);
      return header[0] == ROW_MOBILE_GROUP;
   }

   /**
    * For the selected member, collects the current view's groups of kind 0 or above whose
    * membership flag for that buddy equals member. Example: a buddy only in the kind 2 group, with
    * groups of kinds 1, 2 and -1, gives the kind 2 group for true and the kind 1 group for false.
    * Returns null when the selection is not a member row.
    */
   public final Contact2[] getBuddiesByFlag(boolean member) {
      Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
      int[] row;
      if((row = (int[])groupRows.elementAt(this.selectedIndex))[0] == ROW_ITEM) {
         int buddyIndex = row[1];
         Vector matches = new Vector();

         for(int i = 0; this.currentItems != null && i < this.currentItems.length; ++i) {
            if(this.currentItems[i].kind >= 0 && this.groupMembership[i][buddyIndex] == member) {
               matches.addElement(this.currentItems[i]);
            }
         }

         Contact2[] result = new Contact2[matches.size()];

         for(int i = 0; i < matches.size(); ++i) {
            result[i] = (Contact2)matches.elementAt(i);
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * When a member or stranger is selected, records it. Unless keepItem is true (strangers ignore
    * keepItem), it moves the selection to the group header and scrolls toward it. A selected
    * header is left as it is, but a repaint is still requested.
    */
   public final void selectCurrent(boolean keepItem) {
      if(this.selectedGroup >= 0 && this.selectedGroup < this.treeRows.size()) {
         Vector groupRows;
         int[] row;
         if((row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] != ROW_GROUP && row[0] != ROW_MOBILE_GROUP) {
            if(row[0] == ROW_STRANGER) {
               this.selectedItem = this.strangers[row[1]];
            } else {
               this.selectedItem = (Contact2)this.buddyMap.get(this.buddyUris[row[1]]);
            }

            if(!keepItem || row[0] == ROW_STRANGER) {
               row[3] = 0;
               this.selectedIndex = 0;
               int[] header;
               if((header = (int[])groupRows.elementAt(this.selectedIndex))[0] == ROW_GROUP || header[0] == ROW_MOBILE_GROUP) {
                  header[3] = 1;
                  this.scrollY = header[2];
                  // Example: height 200, rows of 20. A header at 60 satisfies 60 < 200 - 80, so
                  // the tree scrolls to the top. A header at 300 in a non-last group gives 300 -
                  // 160 = 140, leaving room for one more header below it; for the last group only
                  // one header height is subtracted.
                  if(this.scrollY < this.height - (header[2] + this.groupRowHeight)) {
                     this.scrollY = 0;
                  } else if(this.selectedGroup < this.treeRows.size() - 1) {
                     this.scrollY = this.scrollY - (this.height - this.groupRowHeight * 2);
                  } else {
                     this.scrollY = this.scrollY - (this.height - this.groupRowHeight);
                  }

                  if(this.scrollY < 0) {
                     this.scrollY = 0;
                  }
               }

               this.repaintOwner();
            }
         }

         GameCanvas.instance.repaint();
      }
   }

   /**
    * Moves up by the page size from pageRowsAbove: within a group by whole steps, and through
    * headers one step at a time into the previous group's last visible row. It then scrolls so the
    * new row's top is visible.
    */
   private void pageUp() {
      Vector groupRows;
      int[] row;
      if((row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] == ROW_ITEM) {
         this.selectedItem = (Contact2)this.buddyMap.get(this.buddyUris[row[1]]);
      } else if(row[0] == ROW_STRANGER) {
         this.selectedItem = this.strangers[row[1]];
      } else if(row[0] == ROW_MOBILE_GROUP) {
         this.selectedItem = this.mobileGroup;
      } else {
         this.selectedItem = this.currentItems[row[1]];
      }

      int steps = this.pageRowsAbove(groupRows, row);
      while(steps > 0) {
         if(row[0] != ROW_ITEM && row[0] != ROW_STRANGER) {
            if(this.selectedGroup > 0) {
               row[3] = 0;
               --this.selectedGroup;
               if(((int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0))[5] == 1) {
                  this.selectedIndex = groupRows.size() - 1;
               } else {
                  this.selectedIndex = 0;
               }

               --steps;
               (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
               continue;
            }

            steps = 0;
         } else if(this.selectedIndex >= steps) {
            this.selectedIndex -= steps;
            steps = 0;
            row[3] = 0;
            (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
         } else {
            steps -= this.selectedIndex;
            this.selectedIndex = 0;
            row[3] = 0;
            (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
         }
      }

      int[] header = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0);
      int base = 0;
      if(row[0] == ROW_ITEM || row[0] == ROW_STRANGER) {
         base = header[2] + this.groupRowHeight;
      }

      if(base + row[2] < this.scrollY) {
         this.scrollY = base + row[2];
         if(this.scrollY < 0) {
            this.scrollY = 0;
         }
      }

      this.repaintOwner();
      GameCanvas.instance.repaint();
   }

   /**
    * Moves down by the page size from pageRowsBelow. Headers of expanded, non-empty groups step
    * into their first member, and other headers step to the next group's header. Members move by
    * the remaining steps, jump to the next header, or stop at the last row of the last group.
    */
   private void pageDown() {
      Vector groupRows;
      int[] row;
      if((row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[0] == ROW_ITEM) {
         this.selectedItem = (Contact2)this.buddyMap.get(this.buddyUris[row[1]]);
      } else if(row[0] == ROW_STRANGER) {
         this.selectedItem = this.strangers[row[1]];
      } else if(row[0] == ROW_MOBILE_GROUP) {
         this.selectedItem = this.mobileGroup;
      } else {
         this.selectedItem = this.currentItems[row[1]];
      }

      int steps = this.pageRowsBelow(groupRows, row);
      while(steps > 0) {
         if(row[0] != ROW_ITEM && row[0] != ROW_STRANGER) {
            // Since the expanded flag is 0 or 1, this means expanded with at least one member.
            if(row[5] != 0 && (row[5] != 1 || groupRows.size() != 1)) {
               row[3] = 0;
               --steps;
               ++this.selectedIndex;
               (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
            } else if(this.selectedGroup < this.treeRows.size() - 1) {
               row[3] = 0;
               --steps;
               ++this.selectedGroup;
               (row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[3] = 1;
            } else {
               steps = 0;
            }
         } else if(groupRows.size() - 1 - this.selectedIndex >= steps) {
            this.selectedIndex += steps;
            steps = 0;
            row[3] = 0;
            (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
         } else if(this.selectedGroup < this.treeRows.size() - 1) {
            // Example: 10 steps from row 2 of a group Vector of size 5 leaves 2 rows below, so 8
            // steps remain at the next header.
            steps -= groupRows.size() - 1 - this.selectedIndex;
            this.selectedIndex = 0;
            row[3] = 0;
            ++this.selectedGroup;
            (row = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[3] = 1;
         } else {
            this.selectedIndex = groupRows.size() - 1;
            steps = 0;
            row[3] = 0;
            (row = (int[])groupRows.elementAt(this.selectedIndex))[3] = 1;
         }
      }

      int[] header = (int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0);
      int base = 0;
      if(row[0] == ROW_ITEM || row[0] == ROW_STRANGER) {
         base = header[2] + this.groupRowHeight;
      }

      if(base + row[2] + this.itemRowHeight > this.scrollY + this.height) {
         this.scrollY = base + row[2] + this.itemRowHeight;
         // With a positive height this test always holds, so scrollY ends at the row's bottom
         // minus height, floored at 0.
         if(this.scrollY + this.height > base + row[2] + this.itemRowHeight) {
            this.scrollY = base + row[2] + this.itemRowHeight - this.height;
            this.scrollY = this.scrollY > 0?this.scrollY:0;
         }
      }

      this.repaintOwner();
      GameCanvas.instance.repaint();
   }

   /**
    * Switches between normal and status groups and rebuilds. Saved state is matched by kind, so it
    * carries over only where the two views share a kind, such as -8 for the phone-book group.
    * refreshPending then makes the following full rebuild skip saving. The page's popup is
    * dropped, and canSendIvr is called on the page.
    */
   public final void setViewMode(byte mode) {
      if(this.viewMode != mode) {
         this.viewMode = mode;
         if(mode == 0) {
            this.currentItems = this.normalGroups;
            this.groupMembership = this.normalFlags;
         } else {
            this.currentItems = this.specialGroups;
            this.groupMembership = this.specialFlags;
         }

         this.rebuildRows(-1, 0, false);
         MainPage.scrollUp().canSendIvr();
         if(MainPage.scrollUp().popup != null) {
            MainPage.scrollUp().popup = null;
         }

         this.refreshPending = true;
         this.requestLayout();
      }
   }

   /**
    * Counts the rows that fit between the row's bottom and the view's bottom; when less than one
    * fits, it gives a full page of height / itemRowHeight. Example: height 200, rows of 20, row
    * bottom at 100 with scrollY 0 leaves 100 pixels, giving 5; a row at the bottom edge gives 10.
    */
   private int pageRowsBelow(Vector groupRows, int[] row) {
      int base = 0;
      if(row[0] == ROW_ITEM || row[0] == ROW_STRANGER) {
         base = ((int[])groupRows.elementAt(0))[2] + this.groupRowHeight;
      }

      int space;
      return (space = this.height + this.scrollY - (base + row[2] + this.itemRowHeight)) < this.itemRowHeight?this.height / this.itemRowHeight:space / this.itemRowHeight;
   }

   /**
    * Counts upward from the row's top to the view's top in the same way: a row 60 pixels below
    * scrollY gives 3, and one at the very top gives a full page.
    */
   private int pageRowsAbove(Vector groupRows, int[] row) {
      int base = 0;
      if(row[0] == ROW_ITEM || row[0] == ROW_STRANGER) {
         base = ((int[])groupRows.elementAt(0))[2] + this.groupRowHeight;
      }

      int space;
      return (space = base + row[2] - this.scrollY) < this.itemRowHeight?this.height / this.itemRowHeight:space / this.itemRowHeight;
   }

   /**
    * Release events repeat the up and down moves; other keys are left unhandled.
    */
   public final boolean keyReleased(int keyCode) {
      if(GameCanvas.instance.getGameAction(keyCode) == 1) {
         this.selectPrevious();
         return true;
      } else if(GameCanvas.instance.getGameAction(keyCode) == 6) {
         this.selectNext();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Relies on owner having been set through getInstanceFor.
    */
   private void repaintOwner() {
      this.owner.refreshMenu();
   }

   /**
    * Inserts a new normal group at index 0 with an empty membership row sized to the current buddy
    * count; existing groups and their flag rows move one index later. After the rebuild, if the
    * page's selected label is the same object as MainPage.groupLabels[3], it switches to label 1
    * and command 1.
    */
   public final void addBuddy(Contact2 group) {
      Contact2[] groups;
      (groups = new Contact2[this.normalGroups.length + 1])[0] = group;
      System.arraycopy(this.normalGroups, 0, groups, 1, this.normalGroups.length);
      this.normalGroups = groups;
      boolean[][] flags;
      (flags = new boolean[this.normalGroups.length][this.buddyUris.length])[0] = new boolean[this.buddyUris.length];
      // flags.length is the new group count, so with no earlier groups nothing is copied.
      if(flags.length > 1) {
         System.arraycopy(this.normalFlags, 0, flags, 1, this.normalFlags.length);
      }

      this.normalFlags = flags;
      // Moves each existing header to its group's new index, so the state saved by the rebuild
      // keeps the right kinds.
      for(int i = 0; this.viewMode == 0 && this.treeRows != null && i < this.treeRows.size(); ++i) {
         int[] header = (int[])((Vector)this.treeRows.elementAt(i)).elementAt(0);
         if(header[0] == ROW_GROUP) {
            ++header[1];
         }
      }

      this.applyGroups(this.normalGroups, this.normalFlags);
      if(this.viewMode == 0) {
         this.currentItems = this.normalGroups;
         this.groupMembership = this.normalFlags;
      }

      this.rebuildRows(-1, 0, false);
      MainPage page;
      // Compares object identity, not text.
      if((page = MainPage.scrollUp()).selectedLabel == MainPage.groupLabels[3]) {
         page.selectedLabel = MainPage.groupLabels[1];
         page.selectedCommand = MainPage.menuCommands[1];
      }

      page.requestLayout();
   }

   /**
    * Renames the first normal group of the same kind with the given entry's display name, then
    * reapplies the arrays and rebuilds. Does nothing before groups are loaded.
    */
   public final void updateBuddy(Contact2 group) {
      if(this.normalGroups != null) {
         for(int i = 0; i < this.normalGroups.length; ++i) {
            if(this.normalGroups[i].kind == group.kind) {
               this.normalGroups[i].nickname = group.getDisplayName();
               break;
            }
         }

         this.applyGroups(this.normalGroups, this.normalFlags);
         if(this.viewMode == 0) {
            this.currentItems = this.normalGroups;
            this.groupMembership = this.normalFlags;
         }

         this.rebuildRows(-1, 0, false);
         this.requestLayout();
      }
   }

   /**
    * Removes the first normal group of the given kind along with its flag row and fixes the header
    * indices. It moves the selection to the previous group's last visible row (or to the first
    * header), rebuilds and clamps the scroll. An unknown kind changes nothing except re-aliasing
    * the view arrays in view 0.
    */
   public final void removeBuddy(byte kind) {
      int index = 0;
      boolean found = false;
      if(this.normalGroups != null) {
         for(int i = 0; i < this.normalGroups.length; ++i) {
            if(this.normalGroups[i].kind == kind) {
               index = i;
               found = true;
               break;
            }
         }

         if(found) {
            // Everything after the removed slot moves down one; copying into arrays one shorter
            // then drops the duplicated last slot.
            for(int i = index; i < this.normalGroups.length - 1; ++i) {
               this.normalGroups[i] = this.normalGroups[i + 1];
               this.normalFlags[i] = this.normalFlags[i + 1];
            }

            Contact2[] groups = new Contact2[this.normalGroups.length - 1];
            boolean[][] flags = new boolean[this.normalGroups.length - 1][];
            System.arraycopy(this.normalGroups, 0, groups, 0, groups.length);
            System.arraycopy(this.normalFlags, 0, flags, 0, flags.length);
            this.normalGroups = groups;
            this.normalFlags = flags;
            if(this.viewMode == 0) {
               this.currentItems = this.normalGroups;
               this.groupMembership = this.normalFlags;
               // Moves existing headers to their groups' new indices. The removed group's header
               // is collapsed so it is not recorded as expanded.
               for(int i = 0; this.treeRows != null && i < this.treeRows.size(); ++i) {
                  int[] old = (int[])((Vector)this.treeRows.elementAt(i)).elementAt(0);
                  if(old[0] == ROW_GROUP && old[1] == index) {
                     old[5] = 0;
                  } else if(old[0] == ROW_GROUP && old[1] > index) {
                     --old[1];
                  }
               }
            }

            // The selection is set before the rebuild, so the saved state names the previous group
            // and restoreTreeState finds it by kind.
            if(this.selectedGroup > 0) {
               Vector previous;
               int[] header;
               if((header = (int[])(previous = (Vector)this.treeRows.elementAt(this.selectedGroup - 1)).elementAt(0))[5] == 0) {
                  this.selectedIndex = 0;
               } else {
                  this.selectedIndex = previous.size() - 1;
               }

               --this.selectedGroup;
            } else {
               this.selectedIndex = 0;
            }

            this.rebuildRows(-1, 0, false);
            // The page tab is refreshed only when the contact tab, index 1, is showing.
            if(MainPage.tabIndex == 1) {
               MainPage.scrollUp().refreshCurrentTab();
            }

            this.clampScroll();
            MainPage.scrollUp().requestLayout();
         }

         if(this.viewMode == 0) {
            this.currentItems = this.normalGroups;
            this.groupMembership = this.normalFlags;
            this.requestLayout();
         }

      }
   }

   /**
    * Pulls scrollY up when the tree's end is above the view's bottom. Example: content 180, height
    * 200, scrollY 30: 180 is below 230, so scrollY becomes -20, which is floored to 0.
    */
   private void clampScroll() {
      int contentHeight;
      if(this.treeRows != null && this.treeRows.size() > 0 && (contentHeight = this.computeContentHeight()) < this.scrollY + this.height) {
         this.scrollY = contentHeight - this.height;
         if(this.scrollY < 0) {
            this.scrollY = 0;
         }
      }

   }

   /**
    * Uses only the last group, which ends the tree: its header bottom, plus its last member's
    * bottom when expanded. Example: last header at 100, expanded, last member at 40, rows of 20
    * gives 100 + 20 + 40 + 20 = 180.
    */
   private int computeContentHeight() {
      Vector last = (Vector)this.treeRows.elementAt(this.treeRows.size() - 1);
      int[] lastRow = null;
      if(last.size() > 1) {
         lastRow = (int[])last.elementAt(last.size() - 1);
      }

      int[] header = (int[])last.elementAt(0);
      int contentHeight = header[2] + this.groupRowHeight;
      if(header[5] == 1 && lastRow != null) {
         contentHeight += lastRow[2] + this.itemRowHeight;
      }

      return contentHeight;
   }

   /**
    * Records what a full rebuild should keep, by identity rather than position. Element 0 is a
    * byte array of the kinds of expanded groups (-8 for the phone-book group). Then follow the
    * selected group index, its kind, the row index, the selected URI (empty for a header) and
    * scrollY. With no valid selection only the array and -1 follow. An exception stops recording,
    * and whatever was built so far is returned.
    */
   private Vector saveTreeState() {
      Vector state = new Vector();

      try {
         for(int i = 0; this.treeRows != null && i < this.treeRows.size(); ++i) {
            int[] header;
            if((header = (int[])((Vector)this.treeRows.elementAt(i)).elementAt(0))[5] == 1) {
               if(header[0] == ROW_MOBILE_GROUP) {
                  state.addElement(new Byte((byte)-8));
               } else {
                  state.addElement(new Byte(this.currentItems[header[1]].kind));
               }
            }
         }

         byte[] expanded = new byte[state.size()];

         for(int i = 0; i < expanded.length; ++i) {
            expanded[i] = ((Byte)state.elementAt(i)).byteValue();
         }

         state = null;
         (state = new Vector()).addElement(expanded);
         if(this.selectedGroup >= 0 && this.treeRows.size() > this.selectedGroup) {
            state.addElement(new Integer(this.selectedGroup));
            Vector groupRows;
            int[] header;
            byte groupKind = (header = (int[])(groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(0))[0] == ROW_MOBILE_GROUP?(byte)-8:this.currentItems[header[1]].kind;
            StringUtil.join(new String[]{"\u9009\u4e2d\u7684\u662f\u7b2c[", Integer.toString(this.selectedGroup), "]\u4e2a\u7ec4\uff0cid\u662f[", Integer.toString(groupKind), "]"});
            String uri = "";
            if(this.selectedIndex > 0) {
               int buddyIndex = ((int[])groupRows.elementAt(this.selectedIndex))[1];
               // Strangers are identified by lastMessage and buddies by URI, the same fields
               // restoreTreeState compares.
               uri = header[0] == ROW_MOBILE_GROUP?this.strangers[buddyIndex].lastMessage:this.buddyUris[buddyIndex];
               StringUtil.join(new String[]{"\u9009\u4e2d\u7684\u8054\u7cfb\u4eba\u662f\u7b2c[", Integer.toString(this.selectedIndex), "]\u4e2a\uff0curi\u662f[", uri, "]"});
            }

            state.addElement(new Byte(groupKind));
            state.addElement(new Integer(this.selectedIndex));
            state.addElement(uri);
            state.addElement(new Integer(this.scrollY));
         } else {
            state.addElement(new Integer(-1));
         }
      } catch (Exception e) {
         StringUtil.join(new String[]{"savePrevTreeData Exception.. ex = ", e.toString()});
      }

      return state;
   }

   /**
    * Reapplies saved state to fresh rows. Each header whose kind was expanded is expanded again,
    * and later groups shift by its members' height. The group with the saved kind is selected,
    * then the row with the saved URI; if that URI is gone, the saved index is used, capped at the
    * group's last row. The saved scrollY then returns. If the kind is gone, the saved group index
    * is used, capped at the last group, with its header selected. Any exception is swallowed,
    * leaving the default selection.
    */
   private void restoreTreeState(Vector state) {
      try {
         if(state == null || state.size() <= 1) {
            return;
         }

         byte[] expanded = (byte[])state.elementAt(0);
         int savedGroup;
         if((savedGroup = ((Integer)state.elementAt(1)).intValue()) < 0) {
            return;
         }

         byte groupKind = ((Byte)state.elementAt(2)).byteValue();
         boolean found = false;

         for(int i = 0; i < this.treeRows.size(); ++i) {
            Vector groupRows;
            int[] header = (int[])(groupRows = (Vector)this.treeRows.elementAt(i)).elementAt(0);

            for(int j = 0; j < expanded.length; ++j) {
               // Every header is checked against every saved kind; -8 matches only the phone-book
               // header.
               if(header[0] == ROW_GROUP && this.currentItems[header[1]].kind == expanded[j] || header[0] == ROW_MOBILE_GROUP && -8 == expanded[j]) {
                  header[5] = 1;
                  this.rebuildRows(i + 1, this.itemRowHeight * (groupRows.size() - 1), false);
               }
            }

            if(header[0] == ROW_GROUP && this.currentItems[header[1]].kind == groupKind || header[0] == ROW_MOBILE_GROUP && -8 == groupKind) {
               this.selectedGroup = i;
               found = true;
            }
         }

         if(found) {
            Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
            int savedIndex = ((Integer)state.elementAt(3)).intValue();
            boolean matched = false;
            if(savedIndex > 0) {
               String uri = (String)state.elementAt(4);

               for(int i = 1; i < groupRows.size(); ++i) {
                  int[] row;
                  if((row = (int[])groupRows.elementAt(i))[0] == ROW_STRANGER) {
                     if(this.strangers[row[1]].lastMessage.equals(uri)) {
                        this.selectedIndex = i;
                        matched = true;
                        break;
                     }
                  } else if(this.buddyUris[row[1]].equals(uri)) {
                     this.selectedIndex = i;
                     matched = true;
                     break;
                  }
               }

               if(!matched) {
                  if(savedIndex >= groupRows.size()) {
                     this.selectedIndex = groupRows.size() - 1;
                  } else {
                     this.selectedIndex = savedIndex;
                  }
               }
            } else {
               this.selectedIndex = 0;
            }

            Integer savedScroll;
            if((savedScroll = (Integer)state.elementAt(5)) != null) {
               this.scrollY = savedScroll.intValue();
            }

            return;
         }

         // Fallback when no group has the saved kind.
         if(savedGroup >= this.treeRows.size()) {
            this.selectedGroup = this.treeRows.size() - 1;
         } else {
            this.selectedGroup = savedGroup;
         }

         this.selectedIndex = 0;
      } catch (Exception e) {
         e.toString();
      }
   }

   /**
    * Removes or adds a buddy entry. With add false it removes the buddy's URI, its map entry and
    * its column from every flag row, then rebuilds. With add true it first removes any entry for
    * the same URI, appends the URI and puts the contact in the map. It then marks membership in
    * every normal group whose kind equals groupKind and in status group 1, persists through
    * saveAndRefresh and rebuilds.
    */
   public final void addStranger(Contact2 buddy, byte groupKind, boolean add) {
      int index = 0;
      if(!add) {
         for(int i = 0; i < this.buddyUris.length; ++i) {
            if(buddy.sipUri.equals(this.buddyUris[i])) {
               index = i;
               break;
            }
         }

         String[] uris = new String[this.buddyUris.length - 1];
         // Copies the parts before and after index; removing index 2 of 5 URIs copies 2 and then
         // 2.
         System.arraycopy(this.buddyUris, 0, uris, 0, index);
         System.arraycopy(this.buddyUris, index + 1, uris, index, this.buddyUris.length - (index + 1));
         this.buddyUris = uris;
         this.buddyMap.remove(buddy.sipUri);

         for(int group = 0; group < this.normalGroups.length; ++group) {
            boolean[] flags = new boolean[this.buddyUris.length];
            System.arraycopy(this.normalFlags[group], 0, flags, 0, index);
            System.arraycopy(this.normalFlags[group], index + 1, flags, index, this.normalFlags[group].length - (index + 1));
            this.normalFlags[group] = flags;
         }

         for(int group = 0; group < this.specialGroups.length; ++group) {
            boolean[] flags = new boolean[this.buddyUris.length];
            System.arraycopy(this.specialFlags[group], 0, flags, 0, index);
            System.arraycopy(this.specialFlags[group], index + 1, flags, index, this.specialFlags[group].length - (index + 1));
            this.specialFlags[group] = flags;
         }

         // If the selection was the group's last row it moves up one, so it stays in range after
         // the rebuild.
         Vector groupRows = (Vector)this.treeRows.elementAt(this.selectedGroup);
         if(this.selectedIndex == groupRows.size() - 1) {
            --this.selectedIndex;
         }

         this.rebuildRows(-1, 0, false);
         this.clampScroll();
      } else {
         // Re-adding a URI that is present removes it first, so each URI keeps a single column.
         if(this.containsBuddy(buddy)) {
            this.addStranger(buddy, groupKind, false);
         }

         String[] uris = new String[this.buddyUris.length + 1];
         System.arraycopy(this.buddyUris, 0, uris, 0, this.buddyUris.length);
         uris[uris.length - 1] = buddy.sipUri;
         this.buddyUris = uris;
         this.buddyMap.put(buddy.sipUri, buddy);

         for(int group = 0; group < this.normalGroups.length; ++group) {
            boolean[] flags = new boolean[this.buddyUris.length];
            System.arraycopy(this.normalFlags[group], 0, flags, 0, this.normalFlags[group].length);
            // The new column is true for every normal group of that kind and false elsewhere.
            flags[flags.length - 1] = this.normalGroups[group].kind == groupKind;
            this.normalFlags[group] = flags;
         }

         for(int group = 0; group < this.specialGroups.length; ++group) {
            boolean[] flags = new boolean[this.buddyUris.length];
            System.arraycopy(this.specialFlags[group], 0, flags, 0, this.specialFlags[group].length);
            // A new entry starts in status group 1 until updateSpecialFlags or updateSpecialGroups
            // classifies it again.
            if(group == 1) {
               flags[flags.length - 1] = true;
            }

            this.specialFlags[group] = flags;
         }

         this.saveAndRefresh();
         this.rebuildRows(-1, 0, false);
      }

      if(MainPage.tabIndex == 1) {
         MainPage.scrollUp().refreshCurrentTab();
      }

      MainPage.scrollUp().requestLayout();
   }

   /**
    * Rekeys a contact from oldUri to newUri and sets type 0, showRemark, listIndex 0, a nickname
    * taken from the new URI, and a shortName that is oldUri without its first four characters
    * (oldUri must be at least four long). Every structure keyed by the old URI is rekeyed: the
    * map, the URI list, ConfigSession.buddyIndex, an open ContactCommandScreen of winType 32, and
    * the chats ChatView finds. Nothing happens when oldUri is not in the map.
    */
   public final void renameBuddy(String oldUri, String newUri) {
      Contact2 buddy;
      if((buddy = (Contact2)this.buddyMap.get(oldUri)) != null) {
         buddy.type = 0;
         buddy.sipUri = newUri;
         buddy.listIndex = 0;
         buddy.shortName = oldUri.substring(4);
         buddy.showRemark = true;
         buddy.nickname = StringUtil.extractNickname(buddy.sipUri);
         this.buddyMap.remove(oldUri);
         this.buddyMap.put(buddy.sipUri, buddy);

         for(int i = 0; i < this.buddyUris.length; ++i) {
            if(this.buddyUris[i].equals(oldUri)) {
               this.buddyUris[i] = newUri;
               break;
            }
         }

         ConfigSession.getInstance();
         if(ConfigSession.buddyIndex.containsKey(oldUri)) {
            ConfigSession.getInstance();
            ConfigSession.buddyIndex.remove(oldUri);
            ConfigSession.getInstance();
            ConfigSession.buddyIndex.put(buddy.sipUri, buddy.getDisplayName());
            ContactCommandScreen screen;
            if(GameCanvas.getCurrent() instanceof ContactCommandScreen && (screen = (ContactCommandScreen)GameCanvas.getCurrent()).winType == 32) {
               int count = screen.contactIds.length;

               for(int i = 0; i < count; ++i) {
                  if(screen.contactIds[i].equals(oldUri)) {
                     screen.contactIds[i] = buddy.sipUri;
                     break;
                  }
               }
            }
         }

         Vector chats;
         // Each chat swaps the old URI in its values for the new one with the display name, takes
         // newUri as its key and maxLines 10. The send-message screen, if present, is then updated
         // and retitled, and it is also closed for that chat when it is showing.
         if((chats = ChatView.getInstance().findByKey(oldUri, false)) != null) {
            for(int i = 0; i < chats.size(); ++i) {
               Chat chat;
               (chat = (Chat)chats.elementAt(i)).values.remove(oldUri);
               chat.values.put(newUri, buddy.getDisplayName());
               chat.key = newUri;
               chat.maxLines = 10;
               if(SendMessageScreen.instance != null) {
                  SendMessageScreen.instance.onItemChanged(chat);
               }

               if(SendMessageScreen.instance != null) {
                  SendMessageScreen.instance.refreshTitle(chat);
               }

               if(SendMessageScreen.instance != null && GameCanvas.getCurrent() instanceof SendMessageScreen) {
                  SendMessageScreen.instance.onClose(chat);
               }
            }
         }

         this.saveAndRefresh();
         this.rebuildRows(-1, 0, false);
      }
   }

   /**
    * Rekeys a contact to newUri in the other direction: type 1, nickname from shortName, listIndex
    * 0, showRemark false. It rekeys the same structures, marks each found chat online and not
    * dirty, changes the key only for kind 1 chats and sets maxLines 11. The buddy's status flags
    * are recomputed before saving and rebuilding.
    */
   public final void renameGroup(String oldUri, String newUri) {
      Contact2 buddy;
      if((buddy = (Contact2)this.buddyMap.get(oldUri)) != null) {
         buddy.type = 1;
         buddy.sipUri = newUri;
         buddy.nickname = buddy.shortName;
         buddy.listIndex = 0;
         buddy.showRemark = false;
         this.buddyMap.remove(oldUri);
         this.buddyMap.put(buddy.sipUri, buddy);

         for(int i = 0; i < this.buddyUris.length; ++i) {
            if(this.buddyUris[i].equals(oldUri)) {
               this.buddyUris[i] = newUri;
               break;
            }
         }

         ConfigSession.getInstance();
         if(ConfigSession.buddyIndex.containsKey(oldUri)) {
            ConfigSession.getInstance();
            ConfigSession.buddyIndex.remove(oldUri);
            ConfigSession.getInstance();
            ConfigSession.buddyIndex.put(buddy.sipUri, StringUtil.extractNickname(buddy.sipUri));
            ContactCommandScreen screen;
            if(GameCanvas.getCurrent() instanceof ContactCommandScreen && (screen = (ContactCommandScreen)GameCanvas.getCurrent()).winType == 32) {
               int count = screen.contactIds.length;

               for(int i = 0; i < count; ++i) {
                  if(screen.contactIds[i].equals(oldUri)) {
                     screen.contactIds[i] = buddy.sipUri;
                     break;
                  }
               }
            }
         }

         Vector chats;
         if((chats = ChatView.getInstance().findByKey(oldUri, false)) != null) {
            for(int i = 0; i < chats.size(); ++i) {
               Chat chat;
               (chat = (Chat)chats.elementAt(i)).online = true;
               chat.dirty = false;
               if(SendMessageScreen.instance != null) {
                  SendMessageScreen.instance.onItemChanged(chat);
               }

               if(!chat.online && chat.state == 1) {
                  ConfigSession.getInstance();
                  ConfigSession.formatTimestamp(chat.timestamp, chat.key);
               }

               chat.values.remove(oldUri);
               chat.values.put(newUri, StringUtil.extractNickname(newUri));
               if(SendMessageScreen.instance != null) {
                  SendMessageScreen.instance.refreshTitle(chat);
               }
               if(chat.kind == 1) {
                  chat.key = newUri;
               }

               chat.maxLines = 11;
               if(SendMessageScreen.instance != null && GameCanvas.getCurrent() instanceof SendMessageScreen) {
                  SendMessageScreen.instance.onClose(chat);
               }
            }
         }

         this.updateSpecialFlags(buddy);
         this.saveAndRefresh();
         this.rebuildRows(-1, 0, false);
      }
   }

   private boolean containsBuddy(Contact2 buddy) {
      return this.buddyMap.containsKey(buddy.sipUri);
   }

   /**
    * Hands the URI list, map and both flag tables to StringUtil.refreshData after changes to buddy
    * entries.
    */
   public final void saveAndRefresh() {
      StringUtil.refreshData(this.buddyUris, this.buddyMap, this.normalFlags, this.specialFlags);
   }

   /**
    * Moves one buddy into a status group with a stricter rule than updateSpecialGroups: a status
    * level above 0 counts for group 0 only with sendFlag 1. Only the first matching URI column
    * changes, and a null or unknown buddy changes nothing.
    */
   public final void updateSpecialFlags(Contact2 buddy) {
      if(buddy != null) {
         for(int i = 0; this.buddyUris != null && i < this.buddyUris.length; ++i) {
            if(buddy.sipUri.equals(this.buddyUris[i])) {
               for(int group = 0; this.specialGroups != null && group < this.specialGroups.length; ++group) {
                  this.specialFlags[group][i] = false;
               }

               if(buddy.getStatusLevel() > 0 && buddy.sendFlag == 1) {
                  this.specialFlags[0][i] = true;
               } else if(buddy.sendFlag != 1) {
                  this.specialFlags[1][i] = true;
               } else if(buddy.isVerified() && buddy.showRemark) {
                  this.specialFlags[1][i] = true;
               } else if(buddy.type == 1) {
                  this.specialFlags[1][i] = true;
               } else {
                  this.specialFlags[2][i] = true;
               }
               break;
            }
         }
      }

   }

   /**
    * StringUtil.resizeFlags receives the current buddy count. In view 0 the arrays become both the
    * normal and the current aliases; in view 1 this method reassigns nothing.
    */
   private void applyGroups(Contact2[] groups, boolean[][] flags) {
      StringUtil.resizeFlags(groups, flags, (short)this.buddyUris.length);
      if(this.viewMode == 0) {
         this.normalGroups = groups;
         this.currentItems = groups;
         this.normalFlags = flags;
         this.groupMembership = flags;
      }

   }

   /**
    * Sets the buddy's normal memberships to exactly the group kinds listed in groupList, separated
    * by semicolons: "1;3" gives kinds 1 and 3 and clears every other flag for that buddy.
    * Byte.parseByte throws NumberFormatException for an empty or non-numeric part, such as the
    * empty part after a trailing semicolon, before any flag changes. An unknown uri changes no
    * flag but still rebuilds.
    */
   public final void setBuddyGroups(String uri, String groupList, String extra) {
      Vector parts = new Vector();

      int separator;
      while((separator = groupList.indexOf(";")) >= 0) {
         parts.addElement(groupList.substring(0, separator));
         groupList = groupList.substring(separator + 1);
      }

      parts.addElement(groupList);
      byte[] kinds = new byte[parts.size()];

      for(int i = 0; i < parts.size(); ++i) {
         kinds[i] = Byte.parseByte((String)parts.elementAt(i));
      }

      for(int i = 0; i < this.buddyUris.length; ++i) {
         if(uri.equals(this.buddyUris[i])) {
            for(int group = 0; group < this.normalGroups.length; ++group) {
               this.normalFlags[group][i] = false;
            }

            for(int group = 0; group < this.normalGroups.length; ++group) {
               for(int k = 0; k < kinds.length; ++k) {
                  if(this.normalGroups[group].kind == kinds[k]) {
                     this.normalFlags[group][i] = true;
                     break;
                  }
               }
            }

            if(this.viewMode == 0) {
               this.currentItems = this.normalGroups;
               this.groupMembership = this.normalFlags;
            }
            break;
         }
      }

      this.rebuildRows(-1, 0, false);
      if(MainPage.tabIndex == 1) {
         MainPage.scrollUp().refreshCurrentTab();
      }

      this.requestLayout();
   }

   /**
    * Same as setBuddyGroups for a single kind; only the first group of that kind is marked, and an
    * unknown kind leaves the buddy in no normal group.
    */
   public final void setBuddyGroup(String uri, byte kind) {
      for(int i = 0; i < this.buddyUris.length; ++i) {
         if(uri.equals(this.buddyUris[i])) {
            for(int group = 0; group < this.normalGroups.length; ++group) {
               this.normalFlags[group][i] = false;
            }

            for(int group = 0; group < this.normalGroups.length; ++group) {
               if(this.normalGroups[group].kind == kind) {
                  this.normalFlags[group][i] = true;
                  break;
               }
            }

            if(this.viewMode == 0) {
               this.currentItems = this.normalGroups;
               this.groupMembership = this.normalFlags;
            }
            break;
         }
      }

      this.rebuildRows(-1, 0, false);
      if(MainPage.tabIndex == 1) {
         MainPage.scrollUp().refreshCurrentTab();
      }

      this.requestLayout();
   }

   /**
    * Adds or removes one of two built-in groups: which 0 is the kind -1 group labelled
    * groupLabels[0], and which 1 is the kind -2 group labelled groupLabels[5]. Adding inserts at
    * index 0 only when the group is missing, and removing happens only when it is present; other
    * which values do nothing.
    */
   public final void changeGroupMembership(boolean add, byte which) {
      if(add) {
         int missing = 1;

         for(int i = 0; this.normalGroups != null && i < this.normalGroups.length; ++i) {
            if(which == 0) {
               if(this.normalGroups[i].kind == -1) {
                  missing = 0;
                  break;
               }
            } else if(which == 1 && this.normalGroups[i].kind == -2) {
               missing = 0;
               break;
            }
         }

         if(which == 0) {
            if(missing != 0) {
               this.addBuddy(new Contact2((byte)-1, groupLabels[0]));
            }
         } else if(which == 1 && missing != 0) {
            this.addBuddy(new Contact2((byte)-2, groupLabels[5]));
         }
      } else {
         boolean found = false;

         for(int i = 0; this.normalGroups != null && i < this.normalGroups.length; ++i) {
            if(which == 0) {
               if(this.normalGroups[i].kind == -1) {
                  found = true;
                  break;
               }
            } else if(which == 1 && this.normalGroups[i].kind == -2) {
               found = true;
               break;
            }
         }

         if(which == 0) {
            if(found) {
               this.removeBuddy((byte)-1);
            }
         } else if(which == 1 && found) {
            this.removeBuddy((byte)-2);
         }
      }

   }

   /**
    * Drops kind -1 or kind -2 groups whose member count, groupId from the last full rebuild, is 0.
    * Walking down from the end keeps the lower indices valid while removeBuddy shortens
    * normalGroups.
    */
   public final void ensureSpecialGroup() {
      for(int i = this.normalGroups.length - 1; i >= 0; --i) {
         if(this.normalGroups[i].kind == -1) {
            if(this.normalGroups[i].groupId == 0) {
               this.changeGroupMembership(false, (byte)0);
            }
         } else if(this.normalGroups[i].kind == -2 && this.normalGroups[i].groupId == 0) {
            this.changeGroupMembership(false, (byte)1);
         }
      }

   }

   /**
    * Selects the buddy's row: the first group whose membership includes it, or the last group for
    * type 3, where strangers are matched by reference. It clears the old highlight, expands the
    * group if collapsed (shifting later groups), marks the row and scrolls to put the row's top at
    * the view's top. That scroll is pulled back if it would pass the tree's end and floored at 0.
    * If the group has no row for the buddy, only the header is selected and nothing scrolls.
    */
   public final void focusBuddy(Contact2 buddy) {
      if(buddy != null) {
         int groupIndex = 0;
         int buddyIndex;
         if(buddy.type != 3) {
            for(buddyIndex = 0; buddyIndex < this.buddyUris.length; ++buddyIndex) {
               if(buddy.sipUri.equals(this.buddyUris[buddyIndex])) {
                  for(groupIndex = 0; groupIndex < this.groupMembership.length && !this.groupMembership[groupIndex][buddyIndex]; ++groupIndex) {
                  }
                  break;
               }
            }
         } else {
            groupIndex = this.treeRows.size() - 1;

            for(buddyIndex = 0; buddyIndex < this.strangers.length && buddy != this.strangers[buddyIndex]; ++buddyIndex) {
            }
         }

         if(this.treeRows != null && this.selectedGroup >= 0 && this.treeRows.size() > this.selectedGroup) {
            ((int[])((Vector)this.treeRows.elementAt(this.selectedGroup)).elementAt(this.selectedIndex))[3] = 0;
         }

         this.selectedGroup = groupIndex;
         Vector groupRows;
         int[] header = (int[])(groupRows = (Vector)this.treeRows.elementAt(groupIndex)).elementAt(0);
         int[] row = null;
         this.selectedIndex = 0;

         for(int i = 1; i < groupRows.size(); ++i) {
            if(((int[])groupRows.elementAt(i))[1] == buddyIndex) {
               row = (int[])groupRows.elementAt(i);
               this.selectedIndex = i;
               break;
            }
         }

         if(row == null) {
            header[3] = 1;
            return;
         }

         if(header[5] == 0) {
            header[5] = 1;
            this.rebuildRows(this.selectedGroup + 1, this.itemRowHeight * (groupRows.size() - 1), false);
         }

         if(row[3] == 0) {
            row[3] = 1;
         }

         // Example: header at 40, rows of 20, member row at 60 gives scrollY 120; with the tree
         // ending at 250 and height 200, 120 + 200 exceeds 250, so scrollY becomes 50.
         this.scrollY = header[2] + this.groupRowHeight + row[2];
         Vector last;
         int[] lastHeader;
         int bottom;
         if((lastHeader = (int[])(last = (Vector)this.treeRows.lastElement()).elementAt(0))[5] == 1) {
            int[] lastRow = (int[])last.lastElement();
            bottom = lastHeader[2] + this.groupRowHeight + lastRow[2] + this.itemRowHeight;
         } else {
            bottom = lastHeader[2] + this.groupRowHeight;
         }

         if(this.scrollY + this.height > bottom) {
            this.scrollY = bottom - this.height;
         }

         if(this.scrollY < 0) {
            this.scrollY = 0;
         }
      }
   }

   /**
    * A failure leaves iconsLoaded false, which makes paintRow draw nothing.
    */
   private void initResources() {
      try {
         MediaManager.loadIcons();
      } catch (Exception e) {
         MediaManager.iconsLoaded = false;
      }
   }

   /**
    * Takes no action for individual messages.
    */
   public final void onResult(SipMessage message) throws Exception {
   }

   /**
    * When dirty, persists the data, rebuilds (which clears dirty), lays out, plays the online
    * sound if notifyPending and Chat.vibrate are both set, and then clears notifyPending. It
    * always registers itself with HeartbeatThread again for a time 7000 ms from now.
    */
   public final void onComplete() {
      if(this.dirty) {
         this.saveAndRefresh();
         this.rebuildRows(-1, 0, false);
         this.requestLayout();
         if(notifyPending && Chat.vibrate) {
            try {
               // Errors reading or playing the sound are printed and ignored.
               MediaManager.playAudio(MediaManager.readResource("onlineNotify.amr"), "audio/amr", null, 100, false);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         notifyPending = false;
      }

      ConfigSession.getInstance();
      HeartbeatThread.addCallback(new Long(System.currentTimeMillis() + 7000L), this);
   }

   /**
    * Registers with HeartbeatThread unless an equal callback is already in its table, so repeated
    * entry does not register twice. It then marks the tree dirty so the next onComplete rebuilds.
    */
   public final void onEnter() {
      ConfigSession.getInstance();
      Enumeration callbacks = HeartbeatThread.callbacks.elements();
      boolean registered = false;

      while(callbacks.hasMoreElements()) {
         if(callbacks.nextElement().equals(this)) {
            registered = true;
            break;
         }
      }

      if(!registered) {
         ConfigSession.getInstance();
         HeartbeatThread.addCallback(new Long(System.currentTimeMillis() + 7000L), this);
      }

      this.dirty = true;
   }

   /**
    * Turns a contact into a stranger entry: type 3, a URI of "tel:" plus its displayName, and
    * sendFlag 1, then appends it to strangers. strangerCount stops at 3. With refresh, a keepRows
    * rebuild refills the stranger rows from the grown array.
    */
   public final void addStrangerSimple(Contact2 stranger, boolean refresh) {
      stranger.type = 3;
      stranger.sipUri = new StringBuffer().append("tel:").append(stranger.displayName).toString();
      stranger.sendFlag = 1;
      if(this.strangerCount < 3) {
         ++this.strangerCount;
      }

      Contact2[] all = new Contact2[this.strangers.length + 1];
      System.arraycopy(this.strangers, 0, all, 0, this.strangers.length);
      all[all.length - 1] = stranger;
      this.strangers = all;
      if(refresh) {
         getInstance().rebuildRows(-1, 0, true);
         GameCanvas.instance.repaint();
      }

   }
}
