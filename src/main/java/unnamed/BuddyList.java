/*
 * Keeps one shared, grouped contact list on a MIDP canvas. Flat tables (buddy URIs, a
 * URI-to-ContactInfo map and group-by-buddy boolean matrices) are turned by rebuildRows into a
 * Vector of per-group rows, which the paint, key and pointer handlers then read and mark. Two
 * views share the same buddies: view 0 shows the user's group entries with baseMembership, and
 * view 1 shows three fixed status headers with statusMembership. visibleBuddies and
 * groupMembership are pointed at the pair for the current viewMode. Table changes are followed by
 * a full rebuild, which saves and restores expanded groups, cursor and scroll by group type and
 * URI, while a timer callback repeats about every seven seconds and refreshes only after
 * startPolling has flagged it.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Component that draws and navigates the list; onEvent does nothing, and periodic work arrives
 * through onDone, which this class registers as a callback on the current call.
 */
public final class BuddyList extends Component implements EventListener {
  /**
   * Localized captions filled in the static block: index 0 and index 5 title the two special
   * groups added by toggleSpecialGroup, and indices 2 to 4 title the status headers.
   */
  public static final String groupTitles[];

  /**
   * Asks for the notify sound; onDone plays it on the next pending refresh when
   * Conversation.vibrateEnabled is set, and clears it there.
   */
  public static boolean notifyPending = false;

  /**
   * Group entries for view 0 in display order; row g of baseMembership belongs to entry g, and
   * addBuddy inserts new entries at index 0.
   */
  public ContactInfo[] allBuddies;

  /**
   * Buddy URIs in column order: column j of both membership matrices and item[1] of every buddy
   * row refer to buddyUris[j], whose ContactInfo is buddyMap.get(buddyUris[j]).
   */
  public String[] buddyUris;

  public Hashtable buddyMap = new Hashtable(); // empty until the first buddy list loads: a user with no buddies is looked up in it too

  /**
   * baseMembership[g][b] is true when buddy b is in group entry g; it has allBuddies.length rows
   * of buddyUris.length columns.
   */
  public boolean[][] baseMembership;

  /**
   * The three status headers, with group types -5, -6 and -7, recreated by refreshGroupMembership.
   */
  public ContactInfo[] groupHeaders;

  /**
   * statusMembership[s][b] places each buddy under one of the three status headers; its rows grow
   * and shrink with buddyUris in updateBuddyPresence.
   */
  public boolean[][] statusMembership;

  /**
   * Points at baseMembership or statusMembership by viewMode; rebuildRows expects one row per
   * entry of visibleBuddies.
   */
  public boolean[][] groupMembership;

  /**
   * Points at allBuddies or groupHeaders; rebuildRows stores member counts in lastSeen and flags
   * on these entries for the header captions.
   */
  public ContactInfo[] visibleBuddies;

  /**
   * 0 shows the user's groups and any other value the status headers; setViewMode and key 0 switch
   * it.
   */
  public byte viewMode = 0;

  // one Vector per group; each holds int[6] items {type, index, y, selected, checked, expanded}
  public volatile Vector rows;

  /**
   * Pixel height of a group header; header y values step by this while groups are collapsed.
   */
  public int headerHeight = Config.footerHeight;

  /**
   * Cached x of header icons, half a frame width of icon sheet 3; 0 means not yet measured.
   */
  private int groupIconX;

  /**
   * Pixel height of one buddy row; expanding a group moves every later header down by this times
   * its child count.
   */
  public int rowHeight = Config.headerHeight;

  /**
   * Cached x of buddy icons, one frame width of icon sheet 2, which leaves the check box column to
   * its left; 0 means not yet measured.
   */
  private int buddyIconX;

  /**
   * Pixels of content scrolled above the view: content y minus this gives the y inside the
   * component.
   */
  public int scrollOffset = 0;

  /**
   * Index into rows of the group holding the cursor; -1 until the first full rebuild.
   */
  public int selectedRow = -1;

  /**
   * Index inside that group's Vector: 0 is the header, 1 and up are its buddy rows.
   */
  public int selectedCol = -1;

  /**
   * When true, buddy rows draw a check box and FIRE checks or unchecks them instead of opening a
   * menu.
   */
  private boolean checkable;

  /**
   * ContactInfo objects of checked buddies, created on the first check.
   */
  private Vector selectedBuddies;

  /**
   * Two square check box frames stacked vertically, the unchecked one on top; paintRow clips one
   * of them out.
   */
  private Image checkedImage;

  private static BuddyList instance;

  /**
   * Page whose menu follows the cursor; set by attach and used by refreshOwner.
   */
  private MainMenuPage owner;

  /**
   * Item passed to the owner's updateMenuFor; the navigation methods take it from the item under
   * the cursor when the key or press arrives.
   */
  private ContactInfo selectedBuddy;

  /**
   * Set by setViewMode so the next full rebuild skips saving selection state, which would name the
   * other view's groups; the rebuild clears it.
   */
  private boolean needsRefresh = false;

  /**
   * Pending-refresh flag: startPolling sets it, every full rebuild of a non-empty list clears it,
   * and onDone refreshes only while it is set.
   */
  public boolean active4 = false;

  /**
   * Loads the icon group once up front; paintRow loads it again on each row anyway.
   */
  private BuddyList() {
    this.initMedia();
  }

  /**
   * Returns the shared instance, creating it if needed, and makes parent its owner on every call;
   * getInstance alone leaves a new instance without an owner.
   */
  public static final BuddyList attach(MainMenuPage parent) {
    if (BuddyList.instance == null)
      BuddyList.instance = new BuddyList();
    BuddyList.instance.owner = parent;
    return BuddyList.instance;
  }

  /**
   * Creation is synchronized here, but attach and loadBuddyList create the instance without the
   * lock.
   */
  public static final synchronized BuddyList getInstance() {
    if (BuddyList.instance == null)
      BuddyList.instance = new BuddyList();
    return BuddyList.instance;
  }

  /**
   * Display name of the buddy with this URI, or null when the map has no entry for it.
   */
  public final String getDisplayName(String uri) {
    String result = null;
    Object info;

    if ((this.buddyMap != null)
        && ((info = this.buddyMap.get(uri)) != null)) {
      result = ((ContactInfo) info).getDisplayName();
    }

    return result;
  }

  /**
   * Returns null for a URI the map does not hold.
   */
  public final ContactInfo getBuddy(String uri) {
    Object info;
    if ((info = this.buddyMap.get(uri)) != null) {
      return (ContactInfo) info;
    }
    return null;
  }

  /**
   * Installs a freshly loaded list. The passed tables become the instance's live tables, the
   * status view is derived from them, rows are fully rebuilt, and the list is made the first item
   * of tab 1 of the main menu page. With no buddies passed and no group ever loaded, it adds a
   * disabled hint item to that tab instead. Either way the menu is then set for the current tab's
   * kind.
   */
  public static final void loadBuddyList(ContactInfo[] buddies, String[] uris,
      Hashtable infoMap, boolean[][] membership, String networkDomain) {
    ItemPanel panel;
    MainMenuPage menu = null;

    // Opening the page with kind 5 may throw; the exception is ignored.
    try {
      menu = MainMenuPage.open((byte) 5);
    } catch (Exception e) {
    }

    // Tab 1 hosts the buddy list.
    panel = menu.tabs[1];

    if ((buddies != null) && (buddies.length > 0)) {
      if (BuddyList.instance == null)
        BuddyList.instance = new BuddyList();

      // Null arguments become empty tables so later loops can read their lengths.
      if (buddies == null)
        buddies = new ContactInfo[0];
      if (uris == null)
        uris = new String[0];
      if (infoMap == null)
        infoMap = new Hashtable();
      if (membership == null)
        membership = new boolean[0][0];

      // The arrays and map are kept by reference, so the caller's objects are the live tables from
      // here on.
      BuddyList.instance.buddyMap = infoMap;
      BuddyList.instance.buddyUris = uris;
      BuddyList.instance.baseMembership = membership;
      BuddyList.instance.allBuddies = buddies;

      // Must run before the view is chosen, because view 1 reads the groupHeaders and
      // statusMembership it creates.
      BuddyList.instance.refreshGroupMembership();

      if (BuddyList.instance.viewMode == 0) {
        BuddyList.instance.visibleBuddies = BuddyList.instance.allBuddies;
        BuddyList.instance.groupMembership = BuddyList.instance.baseMembership;
      } else {
        BuddyList.instance.visibleBuddies = BuddyList.instance.groupHeaders;
        BuddyList.instance.groupMembership = BuddyList.instance.statusMembership;
      }

      // A start of -1 asks for a full rebuild.
      BuddyList.instance.rebuildRows(-1, 0, false);

      // The list is added only when it is not already the panel's first item, so reloading keeps
      // one copy.
      if ((panel.items == null) || (panel.items[0] == null)
          || !(panel.items[0] instanceof BuddyList)) {
        panel.addItem(BuddyList.getInstance(), false);
        panel.setSelectedIndex(0, false);
      }
    } else {
      // The hint is shown only while no group entries have ever been loaded.
      if ((BuddyList.instance.allBuddies == null)
          || (BuddyList.instance.allBuddies.length == 0)) {
        TextIconItem iconItem = new TextIconItem(null,
            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NO_BUDDY_HINT"),
            0x4b2);
        iconItem.width = panel.width;
        iconItem.wrapText = false;
        iconItem.alignment = 1;
        iconItem.enabled = false;

        panel.addItem(iconItem, false);
        panel.layoutVertical();
      }
    }
    // The menu follows the kind of the currently shown tab.
    MainMenuPage.getInstance().setMenu(
        MainMenuPage.getInstance().tabs[MainMenuPage.currentTab].kind);
  }

  /**
   * Creates the three status headers and puts every buddy under exactly one of them. A buddy with
   * getStatusGroup() above 0 goes to header 0. Otherwise header 1 takes a buddy whose categoryId
   * is not 1, an ungrouped buddy with useUriName set, or one with relationType 1, and header 2
   * takes the rest. Precondition: every URI in buddyUris has an entry in buddyMap.
   */
  public final void refreshGroupMembership() {
    int buddyCount;
    ContactInfo buddy;

    this.groupHeaders = new ContactInfo[3];
    this.groupHeaders[0] = new ContactInfo((byte) -5,
        BuddyList.groupTitles[2]);
    this.groupHeaders[1] = new ContactInfo((byte) -6,
        BuddyList.groupTitles[3]);
    this.groupHeaders[2] = new ContactInfo((byte) -7,
        BuddyList.groupTitles[4]);

    buddyCount = BuddyList.instance.buddyUris.length;

    this.statusMembership = new boolean[3][buddyCount];

    for (int i = 0; i < buddyCount; i++) {
      // Clears the buddy's column first so it ends under one header only.
      for (int j = 0; (this.groupHeaders != null)
          && (j < this.groupHeaders.length); j++) {
        this.statusMembership[j][i] = false;
      }

      buddy = (ContactInfo) this.buddyMap.get(BuddyList.instance.buddyUris[i]);

      // The first matching test wins, so a status above 0 outranks every categoryId and
      // relationType test.
      if (buddy.getStatusGroup() > 0) {
        this.statusMembership[0][i] = true;
      } else if (buddy.categoryId != 1) {
        this.statusMembership[1][i] = true;
      } else if (buddy.isUngrouped() && buddy.useUriName) {
        this.statusMembership[1][i] = true;
      } else if (buddy.relationType == 1) {
        this.statusMembership[1][i] = true;
      } else {
        this.statusMembership[2][i] = true;
      }
    }
  }

  /**
   * Works in two modes. With start below 0 it does a full rebuild: it saves expansion, cursor and
   * scroll unless rows is null or needsRefresh is set, builds one Vector per visible group with
   * all groups collapsed, writes member counts onto the group entries and reapplies the saved
   * state. With start 0 or more it only shifts the header y of groups start onward by delta.
   * Example: headerHeight 20, rowHeight 30, three groups: headers sit at 0, 20 and 40, and
   * expanding group 0 with three buddies calls rebuildRows(1, 90, false), moving the others to 110
   * and 130.
   */
  public final synchronized void rebuildRows(int start, int delta, boolean reposition) {
    // With nothing to show, rows becomes empty and the cursor fields keep their old values.
    if ((this.visibleBuddies == null) || (this.visibleBuddies.length == 0)) {
      this.rows = new Vector();
      return;
    } else if (start < 0) {
      Vector newRows = new Vector();
      int groupY = 0;

      // Any full rebuild of a non-empty list satisfies a pending refresh.
      this.active4 = false;
      Vector state = null;
      if ((this.rows == null) || this.needsRefresh) {
      } else
        state = this.saveSelectionState();

      // A saved scroll position replaces this in restoreSelectionState.
      this.scrollOffset = 0;

      // reposition keeps the existing Vectors and only rewrites their header items.
      if (!reposition) {
        Vector groupRow;

        for (int i = 0; (this.groupMembership != null)
            && (i < this.groupMembership.length); i++) {
          // lastSeen counts members whose getStatusGroup() is above 0 and flags counts all
          // members; paintRow shows them as (lastSeen/flags) in view 0 and (flags) in view 1, and
          // pruneSpecialGroups reads flags.
          this.visibleBuddies[i].lastSeen = 0;
          this.visibleBuddies[i].flags = 0;

          groupRow = new Vector();

          // Header item: type 1, group index, absolute content y, unselected, unchecked,
          // collapsed.
          groupRow.addElement(new int[] { 1, i, groupY, 0, 0, 0 });

          groupY += this.headerHeight;

          // buddy offsets are relative to their group header
          int rowY = 0;

          for (int buddyIdx = 0; buddyIdx < this.groupMembership[i].length; buddyIdx++) {
            if (this.groupMembership[i][buddyIdx]) {
              // Buddy item: type 0, column in buddyUris, y measured from the bottom of the header,
              // so children sit at 0, rowHeight, 2 * rowHeight and so on.
              groupRow.addElement(new int[] { 0, buddyIdx, rowY, 0, 0, 0 });

              rowY += this.rowHeight;

              if (((ContactInfo) this.buddyMap
                  .get(this.buddyUris[buddyIdx])).getStatusGroup() > 0) {
                this.visibleBuddies[i].lastSeen++;
              }
              this.visibleBuddies[i].flags++;
            }
          }

          newRows.addElement(groupRow);
        }
        this.rows = newRows;
      } else {
        // Rewrites the headers of all rows except the last with stacked y values and collapsed
        // state; children keep their offsets.
        for (int rowIdx = 0; (this.rows != null)
            && (rowIdx < (this.rows.size() - 1)); rowIdx++) {
          ((Vector) this.rows.elementAt(rowIdx)).setElementAt(new int[] { 1,
              rowIdx, groupY, 0, 0, 0 }, 0);

          groupY += this.headerHeight;
        }
      }

      // The cursor starts on the first group's header and is moved by restoreSelectionState when
      // state was saved.
      this.selectedRow = 0;
      this.selectedCol = 0;

      Vector row;

      // Returns early on null state, so after a view switch the cursor stays at 0, 0.
      this.restoreSelectionState(state);
      if (this.needsRefresh)
        this.needsRefresh = false;
      // Marks the item under the restored cursor as selected.
      if (this.rows.size() > 0) {
        row = (Vector) this.rows.elementAt(this.selectedRow);
        int[] item;
        item = (int[]) row.elementAt(this.selectedCol);
        item[3] = 1;
      }
      return;
    }

    // Only header y changes here, because child y values are relative to their header.
    for (int i = start; i < this.rows.size(); i++) {
      Vector row = (Vector) this.rows.elementAt(i);
      int[] item = (int[]) row.elementAt(0);

      item[2] += delta;
    }
  }

  /**
   * Draws every header and the children of expanded groups, skipping items that are outside the
   * current clip after scrolling. The clip is narrowed to the component's bounds and put back at
   * the end. An exception in one row is swallowed so the remaining rows still draw.
   */
  public final synchronized void paint(Graphics g) {
    int absX = this.getAbsoluteX();
    int absY = this.getAbsoluteY();
    int clipX, clipY, clipW, clipH;
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
    g.clipRect(absX, absY, this.width, this.height);

    int clipTop = g.getClipY();
    int clipHeight = g.getClipHeight();

    for (int i = 0; i < this.rows.size(); i++) {
      Vector row = (Vector) this.rows.elementAt(i);
      int[] firstItem = (int[]) row.elementAt(0);
      // Content y where this group's first child starts.
      int rowY = firstItem[2] + this.headerHeight;
      int mode = ((int[]) row.elementAt(0))[5];

      for (int j = 0; j < row.size(); j++) {
        if ((j != 0) && (mode != 1)) {
          continue;
        }

        int[] item = (int[]) row.elementAt(j);
        int drawY;

        // item[0]: 0 and 3 are buddy rows, the others are group headers
        int itemHeight;

        // Children are placed relative to rowY, while headers use their absolute y.
        if ((item[0] == 0) || (item[0] == 3)) {
          drawY = absY + rowY + item[2];
          itemHeight = this.rowHeight;
        } else {
          drawY = absY + item[2];
          itemHeight = this.headerHeight;
        }

        // Example: scrollOffset 100 and an item at drawY = absY + 50 with height 30 ends at absY -
        // 20 on screen, above the clip top at absY, so it is skipped.
        if (drawY + itemHeight - this.scrollOffset < clipTop) {
          continue;
        }
        if (drawY - this.scrollOffset > clipTop + clipHeight) {
          continue;
        }

        try {
          // rowY is passed along so paintRow can place children.
          this.paintRow(rowY, item, g);
        } catch (Exception e) {
        }
      }
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws one header or buddy row: it picks the icon sheet and frame, paints the selection
   * background, the optional check box, the icon with its status overlay and the caption. Nothing
   * is drawn when the icon group failed to load. groupStartY is the content y where the group's
   * children start and is used only for buddy rows.
   */
  private void paintRow(int groupStartY, int[] rowData, Graphics g) {
    ContactInfo info;
    SpriteSheet sheet2;
    int iconIndex;
    int statusIcon = -1;
    int drawY;
    int drawX;

    try {
      // Runs on every row paint; a failure turns iconLoaded off instead of propagating.
      ResourceManager.loadIconGroup();
    } catch (Exception err) {
      ResourceManager.iconLoaded = false;
    }
    if (ResourceManager.iconLoaded) {
      SpriteSheet sheet = ResourceManager.iconGroup[2];
      sheet2 = sheet;
      iconIndex = 0;
      // Types 1 and 2 are headers, and their index points into visibleBuddies.
      if ((rowData[0] == 1) || (rowData[0] == 2)) {
        info = (ContactInfo) this.visibleBuddies[rowData[1]];

        sheet2 = ResourceManager.iconGroup[3];

        iconIndex = 0;
        // Frame 1 of sheet 3 marks an expanded header, frame 0 a collapsed one.
        if (rowData[5] == 1)
          iconIndex = 1;
        drawY = rowData[2] + this.getAbsoluteY() - this.scrollOffset;

        if (this.groupIconX == 0)
          this.groupIconX = ResourceManager.iconGroup[3].frameWidth / 2;
        drawX = this.groupIconX;
      } else {
        info = (ContactInfo) this.buddyMap.get(this.buddyUris[rowData[1]]);

        // Without relationType 2 or useUriName, the frame depends on categoryId 0 or 2, then
        // relationType 1. Otherwise relationType 1, 2 and 3 are tested first, then categoryId,
        // then a status of 0 picks frame 0 or 4 by isUngrouped, and any other status picks by
        // client type. A client type outside 0 to 4 keeps frame 0.
        if ((info.relationType != 2) && (!info.useUriName)) {
          if (info.categoryId == 0) {
            iconIndex = 6;
          } else if (info.categoryId == 2) {
            iconIndex = 9;
          } else if (info.relationType == 1) {
            iconIndex = 2;
          } else {
            iconIndex = 4;
          }
        } else if (info.relationType == 1) {
          iconIndex = 2;
        } else if (info.relationType == 2) {
          iconIndex = 8;
        } else if (info.relationType == 3) {
          iconIndex = 7;
        } else if (info.categoryId == 0) {
          iconIndex = 6;
        } else if (info.categoryId == 2) {
          iconIndex = 9;
        } else if (info.getStatusGroup() == 0) {
          if (info.isUngrouped()) {
            iconIndex = 0;
          } else {
            iconIndex = 4;
          }
        } else {
          switch (info.getClientType()) {
          case 0:
            iconIndex = 1;
            break;
          case 1:
          case 4:
            iconIndex = 3;
            break;
          case 2:
            iconIndex = 5;
            break;
          case 3:
            iconIndex = 0;
            break;
          }
        }

        // Overlay frames come from sheet 17. A buddy that is not isVisible gets frame 0 for status
        // groups 850 and 600, frame 1 for 100 and none for other values. An isVisible buddy always
        // gets frame 2.
        if (!info.isVisible) {
          switch (info.getStatusGroup()) {
          case 850:
          case 600:
            statusIcon = 0;
            break;
          case 100:
            statusIcon = 1;
            break;
          }
        } else {
          statusIcon = 2;
        }

        // Buddy y adds the content y where the group's children start to the buddy's relative
        // offset, then removes the scroll.
        drawY = rowData[2] + this.getAbsoluteY() + groupStartY
            - this.scrollOffset;

        if (this.buddyIconX == 0)
          this.buddyIconX = ResourceManager.iconGroup[2].frameWidth;
        drawX = this.buddyIconX;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();

      // Limits drawing to the area right of the check box column, keeping the full clip height.
      g.setClip(drawX - 2, clipY, this.width - drawX + 4, clipH);

      // rowData[3] is the selection flag; the background is a header or row height tall to match
      // the item.
      if (rowData[3] == 1) {
        g.setColor(12446461);
        if ((rowData[0] == 1) || (rowData[0] == 2))
          g.fillRoundRect(drawX - 2, drawY, this.width - drawX + 4,
              this.headerHeight, 5, 5);
        else {
          g.fillRoundRect(drawX - 2, drawY, this.width - drawX + 4,
              this.rowHeight, 5, 5);
        }
      }

      // The square clip shows one frame only: a checked item shifts the image up by one frame
      // width to reveal the lower frame. The clip saved before the horizontal narrowing is then
      // put back.
      if ((rowData[0] == 0) && (this.checkable)) {
        int width = this.checkedImage.getWidth();
        int offset;
        if (rowData[4] == 0) {
          offset = 0;
        } else
          offset = width;

        g.clipRect(drawX - width - 2, drawY + (this.rowHeight - width) / 2,
            width, width);
        g.drawImage(this.checkedImage, drawX - width - 2, drawY
            + (this.rowHeight - width) / 2 - offset, 20);
        g.setClip(clipX, clipY, clipW, clipH);
      }

      // The icon is centred within a row height, headers included.
      sheet2.drawFrame(g, iconIndex, drawX, drawY
          + (this.rowHeight - sheet2.frameHeight) / 2);

      // The overlay sits at the bottom-right corner of the icon.
      if (statusIcon != -1) {
        ResourceManager.iconGroup[17].drawFrame(g, statusIcon, drawX
            + sheet2.frameWidth - ResourceManager.iconGroup[17].frameWidth,
            drawY + this.rowHeight
                - ResourceManager.iconGroup[17].frameHeight - 0);
      }

      g.setColor(0);
      // Entries with a uri and categoryId 2 or 0 get a fixed marker suffix. Entries without a uri,
      // other than type 2 headers, get their member counts, for example (3/7) in view 0 when 3 of
      // 7 members have a status above 0.
      String sec = "";
      if (info.uri != null) {
        switch (info.categoryId) {
        case 2:
          sec = "(\u88ab\u62d2\u7edd)";
          break;
        case 0:
          sec = "(\u7b49\u5f85\u540c\u610f)";
          break;
        }
      } else if (rowData[0] != 2) {
        if (this.viewMode == 1) {
          sec = StringUtil.concat(new String[] { "(",
            Integer.toString(this.visibleBuddies[rowData[1]].flags), ")" });
        } else {
          sec = StringUtil.concat(new String[] { "(",
            Integer.toString(this.visibleBuddies[rowData[1]].lastSeen),
            "/",
            Integer.toString(this.visibleBuddies[rowData[1]].flags),
            ")" });
        }
      }
      // The name and suffix go through StringUtil.truncate for the width right of the icon and are
      // drawn 10 pixels past the icon, centred in a row height.
      MainCanvas.drawString(
          g,
          StringUtil.truncate(info.getDisplayName(), sec, this.width
              - (drawX + sheet2.frameWidth + 5), g.getFont()), drawX
              + sheet2.frameWidth + 10, drawY
              + (this.rowHeight - g.getFont().getHeight()) / 2, 20);
    }
  }

  /**
   * Maps keys to list actions and reports whether the key was used. Game actions UP and DOWN move
   * one item, and FIRE from a non-soft key runs toggleSelection. KEY_NUM3 (51) and KEY_NUM9 (57)
   * page up and down, and KEY_NUM0 (48) flips the view. KEY_POUND (35) moves to the group header
   * and then toggles it, so it collapses an open group from any of its rows. Config.keyOk runs
   * activateSelected; because FIRE is tested first, that branch is reached only for a key whose
   * game action is not FIRE or that is a soft key.
   */
  public final boolean onKeyPressed(int keyCode) {

    if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
      this.moveUp();
      return true;
    } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
      this.moveDown();
      return true;
    } else if ((MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE)
        && (keyCode != Config.keySoftLeft) && (keyCode != Config.keySoftRight)) {
      this.toggleSelection();
      return true;
    } else if (keyCode == 51) {
      this.pageUp();
      return true;
    } else if (keyCode == 57) {
      this.pageDown();
      return true;
    } else if (keyCode == 48) {
      this
          .setViewMode((byte) (this.viewMode == 0 ? 1 : 0));
      return true;
    } else if (keyCode == 35) {
      this.focusSelection(false);
      this.toggleSelection();
      return true;
    } else if (keyCode == Config.keyOk) {
      this.activateSelected();
      return true;
    }
    return false;
  }

  /**
   * Acts on the current item: a buddy row puts the screen controller in state 44 and shows it, and
   * a type 1 header passes its group entry to the main menu page's deleteGroup. Returns without
   * action when no valid row is selected.
   */
  public final void activateSelected() {
    if ((this.rows == null) || (this.selectedRow < 0)
        || (this.rows.size() <= this.selectedRow))
      return;
    Vector row = (Vector) this.rows.elementAt(this.selectedRow);
    int[] item = (int[]) row.elementAt(this.selectedCol);

    if (item[0] == 0) {
      ScreenController.state = 44;
      ScreenController.getInstance().showState();
    } else if (item[0] == 1) {
      MainMenuPage.getInstance().deleteGroup(getSelectedBuddy());
    }
  }

  /**
   * Moves the cursor up one visible item and scrolls so one extra row above it stays visible.
   * Inside a group it steps from a child to the previous child or to the header. From a header it
   * goes to the previous group's last child when that group is expanded, otherwise to its header.
   * On the first group's header the cursor stays put.
   */
  private void moveUp() {
    int[] nextItem;

    if ((this.rows == null) || (this.selectedRow < 0)
        || (this.rows.size() <= this.selectedRow))
      return;
    Vector row = (Vector) this.rows.elementAt(this.selectedRow);

    int[] item = (int[]) row.elementAt(this.selectedCol);

    // selectedBuddy refers to the item under the cursor before the move, and refreshOwner below
    // reports that item.
    if (item[0] == 0) {
      this.selectedBuddy = (ContactInfo) this.buddyMap
          .get(this.buddyUris[item[1]]);
    } else {
      this.selectedBuddy = this.visibleBuddies[item[1]];
    }

    // Children start at column 1, so selectedCol - 1 reaches at most the header.
    if ((item[0] == 0) || (item[0] == 3)) {
      item[3] = 0;
      this.selectedCol -= 1;
      item = (int[]) row.elementAt(this.selectedCol);
      item[3] = 1;
    } else if (this.selectedRow > 0) {
      item[3] = 0;

      this.selectedRow -= 1;
      row = (Vector) this.rows.elementAt(this.selectedRow);

      item = (int[]) row.elementAt(0);
      if (item[5] == 1) {
        this.selectedCol = (row.size() - 1);
      } else {
        this.selectedCol = 0;
      }

      item = (int[]) row.elementAt(this.selectedCol);
      item[3] = 1;
    }

    nextItem = (int[]) ((Vector) this.rows.elementAt(this.selectedRow))
        .elementAt(0);

    // Content top of the item: the header's own y for headers, and header y plus headerHeight plus
    // the child offset for children.
    int offset = 0;
    if ((item[0] == 0) || (item[0] == 3))
      offset = nextItem[2] + this.headerHeight;
    // Example: rowHeight 30, scrollOffset 200, child top at content y 210: 210 - 30 = 180 is below
    // 200, so scrollOffset becomes 180, and never below 0.
    if (offset + item[2] - this.rowHeight < this.scrollOffset) {
      this.scrollOffset = (offset + item[2] - this.rowHeight);
      if (this.scrollOffset < 0)
        this.scrollOffset = 0;
    }

    this.refreshOwner();
    MainCanvas.instance.repaint();
  }

  /**
   * Moves the cursor down one visible item. It goes to the next child, to the next group's header
   * after a group's last child, into the first child of an expanded header, or to the next header.
   * On the last item of the list it returns before refreshing the owner or repainting.
   */
  private void moveDown() {
    int[] nextItem;

    if ((this.rows == null) || (this.selectedRow < 0)
        || (this.rows.size() <= this.selectedRow))
      return;
    Vector row = (Vector) this.rows.elementAt(this.selectedRow);

    int[] item = (int[]) row.elementAt(this.selectedCol);

    if (item[0] == 0) {
      this.selectedBuddy = (ContactInfo) this.buddyMap
          .get(this.buddyUris[item[1]]);
    } else {
      this.selectedBuddy = this.visibleBuddies[item[1]];
    }

    if ((item[0] == 0) || (item[0] == 3)) {
      if (this.selectedCol < (row.size() - 1)) {
        item[3] = 0;

        this.selectedCol += 1;
        item = (int[]) row.elementAt(this.selectedCol);
      } else {
        if (this.selectedRow >= (this.rows.size() - 1)) {
          return;
        }
        item[3] = 0;

        this.selectedRow += 1;
        this.selectedCol = 0;
        item = (int[]) ((Vector) this.rows.elementAt(this.selectedRow))
            .elementAt(this.selectedCol);
      }

      item[3] = 1;
    } else if ((item[5] == 1) && (row.size() > 1)) {
      item[3] = 0;

      this.selectedCol += 1;
      item = (int[]) row.elementAt(this.selectedCol);
      item[3] = 1;
    } else if (this.selectedRow < (this.rows.size() - 1)) {
      item[3] = 0;

      this.selectedRow += 1;
      row = (Vector) this.rows.elementAt(this.selectedRow);

      item = (int[]) row.elementAt(0);
      item[3] = 1;
    } else {
      return;
    }

    nextItem = (int[]) ((Vector) this.rows.elementAt(this.selectedRow))
        .elementAt(0);

    int offset = 0;
    if ((item[0] == 0) || (item[0] == 3)) {
      offset = nextItem[2] + this.headerHeight;
    }
    // Keeps the item and one more row visible below it. Example: height 300, rowHeight 30,
    // scrollOffset 0, child top at 260: 260 + 60 = 320 is over 300, so scrollOffset becomes 20. It
    // is then capped so the view does not pass computeContentHeight, and kept at 0 or more.
    if (offset + item[2] + (this.rowHeight * 2) > this.scrollOffset
        + this.height) {
      this.scrollOffset = (offset + item[2] + (this.rowHeight * 2) - this.height);
      int ctHeight = computeContentHeight();

      if (this.scrollOffset + this.height > ctHeight) {
        this.scrollOffset = (ctHeight - this.height);
        this.scrollOffset = this.scrollOffset > 0 ? this.scrollOffset : 0;
      }

    }

    this.refreshOwner();
    MainCanvas.instance.repaint();
  }

  /**
   * Handles FIRE on the current item. On a header it expands or collapses the group and shifts
   * later groups by rowHeight times its child count. On a buddy row it checks or unchecks the row
   * when checkable. Otherwise, when the main menu page's key is 5 or 4, it picks a label and code
   * table from MainMenuPage by the buddy's fields and shows them as a ScrollMenu overlay.
   */
  private synchronized void toggleSelection() {
    ContactInfo info;

    if ((this.rows == null) || (this.selectedRow < 0)
        || (this.rows.size() <= this.selectedRow))
      return;
    Vector row = (Vector) this.rows.elementAt(this.selectedRow);
    int[] item = (int[]) row.elementAt(this.selectedCol);
    int compacted;
    if ((item[0] == 0) || (item[0] == 3)) {
      if (this.checkable) {
        if (item[4] == 0) {
          // item[4] records the check for painting, and selectedBuddies collects the matching
          // ContactInfo from the map.
          item[4] = 1;

          if (this.selectedBuddies == null) {
            this.selectedBuddies = new Vector();
          }
          this.selectedBuddies.addElement(this.buddyMap
              .get(this.buddyUris[item[1]]));
        } else {
          item[4] = 0;

          this.selectedBuddies.removeElement(this.buddyMap
              .get(this.buddyUris[item[1]]));
        }
      } else if (MainMenuPage.getInstance().key == 5) {
        String[] menuLabels = null;
        int[] menuCodes = null;
        // Tests run in order and the first match picks one index, used for both labels and codes
        // so the two arrays stay paired.
        if ((info = getSelectedBuddy()) != null) {
          if (info.isVisible) {
            menuLabels = MainMenuPage.contextMenuLabels[2];
            menuCodes = MainMenuPage.contextMenuCodes[2];
          } else if (info.relationType == 3) {
            if (!ChatSession.loaded) {
              menuLabels = MainMenuPage.contextMenuLabels[8];
              menuCodes = MainMenuPage.contextMenuCodes[8];
            } else {
              menuLabels = MainMenuPage.contextMenuLabels[11];
              menuCodes = MainMenuPage.contextMenuCodes[11];
            }
          } else if (info.relationType == 2) {
            menuLabels = MainMenuPage.contextMenuLabels[1];
            menuCodes = MainMenuPage.contextMenuCodes[1];
          } else if (info.relationType == 1) {
            if (info.categoryId != 1) {
              menuLabels = MainMenuPage.contextMenuLabels[5];
              menuCodes = MainMenuPage.contextMenuCodes[5];
            } else {
              menuLabels = MainMenuPage.contextMenuLabels[6];
              menuCodes = MainMenuPage.contextMenuCodes[6];
            }
          } else if ((!info.useUriName) && (info.relationType != 1)) {
            menuLabels = MainMenuPage.contextMenuLabels[7];
            menuCodes = MainMenuPage.contextMenuCodes[7];
          } else if ((!info.isUngrouped()) && (info.getStatusGroup() == 0)
              && (info.categoryId == 1)) {
            menuLabels = MainMenuPage.contextMenuLabels[9];
            menuCodes = MainMenuPage.contextMenuCodes[9];
          } else if (info.categoryId != 1) {
            menuLabels = MainMenuPage.contextMenuLabels[5];
            menuCodes = MainMenuPage.contextMenuCodes[5];
          } else {
            menuLabels = MainMenuPage.contextMenuLabels[0];
            menuCodes = MainMenuPage.contextMenuCodes[0];
          }

          ScrollMenu pop = new ScrollMenu(MainMenuPage.getInstance(),
              info.getDisplayName(), menuLabels, menuCodes);

          MainCanvas.setOverlay(pop);
        }
      } else if (MainMenuPage.getInstance().key == 4) {
        String[] menuLabels = null;
        int[] menuCodes = null;

        info = this.getSelectedBuddy();

        MainMenuPage menu = null;
        ScrollMenu pop = null;

        // Same kind of choice for page key 4; a buddy with relationType 2 reaches the third branch
        // and returns without a menu.
        if (info.relationType == 3) {
          menuLabels = MainMenuPage.contextMenuLabels[11];
          menuCodes = MainMenuPage.contextMenuCodes[11];
        } else if ((info != null) && (info.useUriName)
            && (info.categoryId == 1) && (info.isUngrouped())
            && (!info.isVisible) && (info.relationType != 2)) {
          menuLabels = MainMenuPage.contextMenuLabels[3];
          menuCodes = MainMenuPage.contextMenuCodes[3];
        } else if ((info == null) || (info.categoryId != 1)
            || (info.relationType == 2) || (info.isVisible)) {
          if (info.relationType == 2) {
            return;
          }
          // Logged out, a pending or blocked buddy gets the phone-only row: dial.
          menuLabels = MainMenuPage.contextMenuLabels[10];
          menuCodes = MainMenuPage.contextMenuCodes[10];
        } else if (info.isUngrouped()) {
          menuLabels = MainMenuPage.contextMenuLabels[3];
          menuCodes = MainMenuPage.contextMenuCodes[3];
        } else {
          menuLabels = MainMenuPage.contextMenuLabels[10];
          menuCodes = MainMenuPage.contextMenuCodes[10];
        }

        menu = MainMenuPage.getInstance();

        pop = new ScrollMenu(menu, info.getDisplayName(), menuLabels,
            menuCodes);

        MainCanvas.setOverlay(pop);
      }

      MainCanvas.instance.repaint();
    } else {
      // Example: a group with three buddies has row.size() 4, so with rowHeight 30 later groups
      // move down 90 on expand and up 90 on collapse.
      if (item[5] == 0) {
        item[5] = 1;

        compacted = this.rowHeight * (row.size() - 1);

        this.rebuildRows(this.selectedRow + 1, compacted, false);
      } else {
        item[5] = 0;

        compacted = -(this.rowHeight * (row.size() - 1));

        this.rebuildRows(this.selectedRow + 1, compacted, false);
      }

      MainCanvas.instance.repaint();
    }
  }

  /**
   * ContactInfo of the buddy under the cursor, or the group entry when the cursor is on a header;
   * null when rows is empty or selectedRow is past the last group.
   */
  public final ContactInfo getSelectedBuddy() {
    if ((this.rows == null) || (this.rows.size() <= 0))
      return null;
    if (this.selectedRow >= this.rows.size())
      return null;
    Vector row = (Vector) this.rows.elementAt(this.selectedRow);
    int[] item = (int[]) row.elementAt(this.selectedCol);
    if (item[0] == 0) {
      return (ContactInfo) this.buddyMap.get(this.buddyUris[item[1]]);
    } else {
      return (ContactInfo) this.visibleBuddies[item[1]];
    }
  }

  /**
   * Group entry of the group holding the cursor, whichever of its items is selected; any
   * exception, such as rows being null, yields null.
   */
  public final ContactInfo getGroupHeaderBuddy() {
    ContactInfo buddy = null;

    try {
      Vector row = (Vector) this.rows.elementAt(this.selectedRow);
      int[] header = (int[]) row.elementAt(0);

      buddy = (ContactInfo) this.visibleBuddies[header[1]];
    } catch (Exception e) {
    }

    return buddy;
  }

  /**
   * For the buddy under the cursor, lists the group entries with groupType 0 or more whose
   * membership equals member. true gives the groups containing the buddy, and false those not
   * containing it. Entries with negative group types, such as the special groups and status
   * headers, are never listed. Returns null when the cursor is on a header.
   */
  public final ContactInfo[] getBuddiesByMembership(boolean member) {
    int buddyIdx = 0;
    ContactInfo[] result = null;

    Vector row = (Vector) this.rows.elementAt(this.selectedRow);

    int[] item = (int[]) row.elementAt(this.selectedCol);

    if (item[0] != 0) {
      result = null;
    } else {
      buddyIdx = item[1];
      Vector selected = new Vector();
      for (int i = 0; (this.visibleBuddies != null)
          && (i < this.visibleBuddies.length); i++) {
        if ((this.visibleBuddies[i].groupType >= 0)
            && (this.groupMembership[i][buddyIdx] == member)) {
          selected.addElement(this.visibleBuddies[i]);
        }
      }

      result = new ContactInfo[selected.size()];

      for (int i = 0; i < selected.size(); i++) {
        result[i] = (ContactInfo) selected.elementAt(i);
      }
    }
    return result;
  }

  /**
   * Moves the cursor from a buddy to its group's header and scrolls that header into view. With
   * skipFirst set, only type 3 items move, and type 0 items just record selectedBuddy. On a header
   * only the repaint happens.
   */
  public final void focusSelection(boolean skipFirst) {
    if ((this.selectedRow < 0) || (this.selectedRow >= this.rows.size())) {
      return;
    }
    Vector row = (Vector) this.rows.elementAt(this.selectedRow);
    int[] item = (int[]) row.elementAt(this.selectedCol);

    if ((item[0] == 1) || (item[0] == 2)) {
    } else {
      this.selectedBuddy = (ContactInfo) this.buddyMap.get(this.buddyUris[item[1]]);

      if ((!skipFirst) || (item[0] == 3)) {
        item[3] = 0;
        this.selectedCol = 0;
        item = (int[]) row.elementAt(this.selectedCol);

        if ((item[0] == 1) || (item[0] == 2)) {
          item[3] = 1;

          // If the header fits near the top (2 * y + headerHeight below height), scroll resets to
          // 0. Otherwise the header is placed one header height above the bottom so the next
          // header shows too, or at the bottom for the last group. Example: height 300,
          // headerHeight 20, header y 400: 400 - 260 = 140, putting the header at screen y 260.
          this.scrollOffset = (item[2]);

          if (this.scrollOffset < this.height - (item[2] + this.headerHeight))
            this.scrollOffset = (0);
          else if (this.selectedRow < this.rows.size() - 1) {
            this.scrollOffset -= this.height - this.headerHeight * 2;
          } else {
            this.scrollOffset -= this.height - this.headerHeight;
          }
          if (this.scrollOffset < 0)
            this.scrollOffset = 0;
        }

        this.refreshOwner();
      }
    }
    MainCanvas.instance.repaint();
  }

  /**
   * Moves the cursor up by about one screen of rows. rowsAbove gives the step count. Each pass
   * moves within the children, onto the header spending selectedCol steps, or to the previous
   * group spending one step, and stops at the first group's header. The view scrolls only when the
   * new item's top is above it.
   */
  private void pageUp() {
    int[] header;

    Vector row = (Vector) this.rows.elementAt(this.selectedRow);
    int[] item = (int[]) row.elementAt(this.selectedCol);

    if (item[0] == 0) {
      this.selectedBuddy = (ContactInfo) this.buddyMap
          .get(this.buddyUris[item[1]]);
    } else {
      this.selectedBuddy = this.visibleBuddies[item[1]];
    }

    int steps = this.rowsAbove(row, item);

    while (steps > 0) {
      if ((item[0] == 0) || (item[0] == 3)) {
        if (this.selectedCol >= steps) {
          this.selectedCol -= steps;
          steps = 0;
          item[3] = 0;
          item = (int[]) row.elementAt(this.selectedCol);
          item[3] = 1;
        } else {
          steps -= this.selectedCol;
          this.selectedCol = 0;

          item[3] = 0;
          item = (int[]) row.elementAt(this.selectedCol);

          item[3] = 1;
        }
      } else if (this.selectedRow > 0) {
        item[3] = 0;

        this.selectedRow -= 1;
        row = (Vector) this.rows.elementAt(this.selectedRow);

        header = (int[]) row.elementAt(0);
        if (header[5] == 1) {
          this.selectedCol = (row.size() - 1);
        } else {
          this.selectedCol = 0;
        }
        steps -= 1;
        item = (int[]) row.elementAt(this.selectedCol);
        item[3] = 1;
      } else {
        steps = 0;
      }
    }

    // Same content-top computation as moveUp, but the item is aligned to the top edge without a
    // spare row above.
    header = (int[]) ((Vector) this.rows.elementAt(this.selectedRow))
        .elementAt(0);

    int offset = 0;
    if ((item[0] == 0) || (item[0] == 3)) {
      offset = header[2] + this.headerHeight;
    }
    if (offset + item[2] < this.scrollOffset) {
      this.scrollOffset = (offset + item[2]);
      if (this.scrollOffset < 0) {
        this.scrollOffset = 0;
      }
    }

    this.refreshOwner();
    MainCanvas.instance.repaint();
  }

  /**
   * Moves the cursor down by about one screen of rows, with the step count from visibleRowsBelow.
   * In children it advances within the group, moves to the next group's header spending the
   * children left, or at the end of the list lands on the last child. On an expanded header with
   * children it enters the first child, and otherwise it goes from header to header until the
   * steps or the list run out.
   */
  private void pageDown() {
    int[] nextItem;

    Vector row = (Vector) this.rows.elementAt(this.selectedRow);
    int[] item = (int[]) row.elementAt(this.selectedCol);

    if (item[0] == 0) {
      this.selectedBuddy = (ContactInfo) this.buddyMap
          .get(this.buddyUris[item[1]]);
    } else {
      this.selectedBuddy = this.visibleBuddies[item[1]];
    }

    int steps = this.visibleRowsBelow(row, item);

    while (steps > 0) {
      if ((item[0] == 0) || (item[0] == 3)) {
        if (row.size() - 1 - this.selectedCol >= steps) {
          this.selectedCol += steps;
          steps = 0;
          item[3] = 0;
          item = (int[]) row.elementAt(this.selectedCol);
          item[3] = 1;
        } else if (this.selectedRow < this.rows.size() - 1) {
          steps -= row.size() - 1 - this.selectedCol;
          this.selectedCol = 0;

          item[3] = 0;
          this.selectedRow += 1;
          row = (Vector) this.rows.elementAt(this.selectedRow);
          item = (int[]) row.elementAt(this.selectedCol);

          item[3] = 1;
        } else {
          this.selectedCol = (row.size() - 1);
          steps = 0;

          item[3] = 0;
          item = (int[]) row.elementAt(this.selectedCol);

          item[3] = 1;
        }
      } else if ((item[5] != 0) && ((item[5] != 1) || (row.size() != 1))) {
        item[3] = 0;
        steps -= 1;
        this.selectedCol += 1;
        item = (int[]) row.elementAt(this.selectedCol);
        item[3] = 1;
      } else if (this.selectedRow < this.rows.size() - 1) {
        item[3] = 0;
        steps -= 1;
        this.selectedRow += 1;
        row = (Vector) this.rows.elementAt(this.selectedRow);

        item = (int[]) row.elementAt(this.selectedCol);
        item[3] = 1;
      } else {
        steps = 0;
      }
    }

    nextItem = (int[]) ((Vector) this.rows.elementAt(this.selectedRow))
        .elementAt(0);

    int offset = 0;
    if ((item[0] == 0) || (item[0] == 3)) {
      offset = nextItem[2] + this.headerHeight;
    }
    // When height is positive, the first assignment is always followed by the second, so the
    // item's bottom ends aligned with the view's bottom, kept at 0 or more. Example: height 300
    // and item bottom at content y 450 give scrollOffset 150.
    if (offset + item[2] + this.rowHeight > this.scrollOffset + this.height) {
      this.scrollOffset = (offset + item[2] + this.rowHeight);
      if (this.scrollOffset + this.height > offset + item[2] + this.rowHeight) {
        this.scrollOffset = (offset + item[2] + this.rowHeight - this.height);
        this.scrollOffset = this.scrollOffset > 0 ? this.scrollOffset : 0;
      }
    }

    this.refreshOwner();
    MainCanvas.instance.repaint();
  }

  /**
   * Whole rows of space between the item's bottom and the view's bottom, or a full page (height /
   * rowHeight) when less than one row is left. Example: height 300, rowHeight 30, scrollOffset 0,
   * item bottom at 120: 180 / 30 = 6.
   */
  private int visibleRowsBelow(Vector row, int[] item) {
    Vector firstRow;
    int[] nextItem;
    int invisible;

    int bottomY = 0;
    if ((item[0] == 0) || (item[0] == 3)) {
      firstRow = (Vector) row;

      nextItem = (int[]) firstRow.elementAt(0);
      bottomY = nextItem[2] + this.headerHeight;
    }

    if ((invisible = this.height + this.scrollOffset
        - (bottomY + item[2] + this.rowHeight)) < this.rowHeight)
      return this.height / this.rowHeight;
    return invisible / this.rowHeight;
  }

  /**
   * Whole rows between the view's top and the item's top, or a full page when less than one row
   * lies above it. Example: scrollOffset 50, item top at 200, rowHeight 30: 150 / 30 = 5.
   */
  private int rowsAbove(Vector row, int[] item) {
    Vector firstRow;
    int[] nextItem;

    int topY = 0;
    if ((item[0] == 0) || (item[0] == 3)) {
      firstRow = (Vector) row;

      nextItem = (int[]) firstRow.elementAt(0);
      topY = nextItem[2] + this.headerHeight;
    }

    int visible;
    if ((visible = topY + item[2] - this.scrollOffset) < this.rowHeight)
      return this.height / this.rowHeight;
    return visible / this.rowHeight;
  }

  /**
   * Acts only when mode differs. It repoints the view arrays and rebuilds with no restored state.
   * It then has the main menu page update its blocked menu, drops any open submenu and notifies
   * the parent.
   */
  public final void setViewMode(byte mode) {
    if (this.viewMode != mode) {
      this.viewMode = mode;
      if (mode == 0) {
        this.visibleBuddies = this.allBuddies;
        this.groupMembership = this.baseMembership;
      } else {
        this.visibleBuddies = this.groupHeaders;
        this.groupMembership = this.statusMembership;
      }

      // This is set before the rebuild, so that rebuild skips saving state and then clears the
      // flag.
      this.needsRefresh = true;
      this.rebuildRows(-1, 0, false);

      MainMenuPage.getInstance().updateBlockedMenu();

      if (MainMenuPage.getInstance().subMenu != null) {
        MainMenuPage.getInstance().subMenu = null;
      }

      this.notifyParent();
    }
  }

  /**
   * Content bottom in pixels: the last header's y plus headerHeight, plus its last child's offset
   * and rowHeight when that group is expanded and has children. Needs at least one row. Example:
   * header at 130, headerHeight 20, last child at 60, rowHeight 30: 130 + 20 + 60 + 30 = 240.
   */
  private int computeContentHeight() {
    Vector lastRow = (Vector) this.rows.elementAt(this.rows.size() - 1);
    int[] lastChild = null;
    if (lastRow.size() > 1)
      lastChild = (int[]) lastRow.elementAt(lastRow.size() - 1);
    int[] header = (int[]) lastRow.elementAt(0);
    int total = header[2] + this.headerHeight;
    if ((header[5] == 1) && (lastChild != null)) {
      total += lastChild[2] + this.rowHeight;
    }
    return total;
  }

  /**
   * Pulls scrollOffset back when the view would extend past the content, never below 0; does
   * nothing with no rows.
   */
  private void clampScroll() {
    int contentHeight;

    if ((this.rows == null) || (this.rows.size() <= 0)) {
    } else if ((contentHeight = this.computeContentHeight()) < this.scrollOffset
        + this.height) {
      this.scrollOffset = (contentHeight - this.height);
      if (this.scrollOffset < 0)
        this.scrollOffset = 0;
    }
  }

  /**
   * Captures what a full rebuild restores, as a Vector. Element 0 is a byte array of the group
   * types of expanded groups and element 1 is selectedRow or -1. With a valid row, it adds that
   * group's type, selectedCol, the selected child's URI (empty on a header) and scrollOffset.
   * Group types are looked up through visibleBuddies[header[1]], so header indices must match the
   * current arrays. Exceptions are swallowed and what was built so far is returned.
   */
  private synchronized Vector saveSelectionState() {
    Vector state = new Vector();

    try {
      for (int i = 0; (this.rows != null) && (i < this.rows.size()); i++) {
        Vector row = (Vector) this.rows.elementAt(i);
        int[] header;
        if ((header = (int[]) row.elementAt(0))[5] != 1) {
        } else
          state.addElement(new Byte(this.visibleBuddies[header[1]].groupType));
      }

      byte[] expanded = new byte[state.size()];
      for (int i = 0; i < expanded.length; i++) {
        expanded[i] = ((Byte) state.elementAt(i)).byteValue();
      }
      state = null;

      state = new Vector();

      state.addElement(expanded);

      if ((this.selectedRow < 0) || (this.rows.size() <= this.selectedRow)) {
        state.addElement(new Integer(-1));
      } else {
        state.addElement(new Integer(this.selectedRow));

        Vector row = (Vector) this.rows.elementAt(this.selectedRow);

        int[] header = (int[]) row.elementAt(0);

        byte groupType = this.visibleBuddies[header[1]].groupType;
        int[] child;
        String childUri = "";

        if (this.selectedCol > 0) {
          child = (int[]) row.elementAt(this.selectedCol);
          int childIdx = child[1];
          childUri = this.buddyUris[childIdx];
        }

        state.addElement(new Byte(groupType));
        state.addElement(new Integer(this.selectedCol));
        state.addElement(childUri);
        state.addElement(new Integer(this.scrollOffset));
      }
    } catch (Exception err) {
    }

    return state;
  }

  /**
   * Reapplies saved state after a full rebuild. Every group whose type is in the expanded list is
   * expanded and later groups shifted; type 2 headers match the value -8. The cursor goes to the
   * group with the saved type, then to the child with the saved URI, or else to the saved column
   * clamped to the group's last item. The nested rebuildRows calls take the monitor already held
   * by the rebuild, which Java lets the same thread re-enter.
   */
  private synchronized void restoreSelectionState(Vector state) {
    try {
      if ((state == null) || (state.size() <= 1)) {
        return;
      }
      byte[] expanded = (byte[]) state.elementAt(0);
      Integer row = (Integer) state.elementAt(1);

      if (row.intValue() < 0) {
        return;
      }
      byte selectedGroup = ((Byte) state.elementAt(2)).byteValue();
      boolean found = false;

      for (int i = 0; i < this.rows.size(); i++) {
        Vector candidate = (Vector) this.rows.elementAt(i);
        int[] header = (int[]) candidate.elementAt(0);
        int j = 0;

        for (j = 0; j < expanded.length; j++)
          if (((header[0] == 1) && (this.visibleBuddies[header[1]].groupType == expanded[j]))
              || ((header[0] == 2) && (-8 == expanded[j]))) {
            header[5] = 1;

            this.rebuildRows(i + 1, this.rowHeight * (candidate.size() - 1),
                false);
          }

        if (((header[0] == 1) && (this.visibleBuddies[header[1]].groupType == selectedGroup))
            || ((header[0] == 2) && (-8 == selectedGroup))) {
          this.selectedRow = i;
          found = true;
        }

      }

      // If the saved group is gone, the saved row index is used, clamped to the last group, with
      // its header selected.
      if (!found) {
        if (row.intValue() >= this.rows.size())
          this.selectedRow = (this.rows.size() - 1);
        else
          this.selectedRow = row.intValue();
        this.selectedCol = 0;
        return;
      }

      Vector r = (Vector) this.rows.elementAt(this.selectedRow);

      int selectedCol = ((Integer) state.elementAt(3)).intValue();
      boolean setOp = false;
      if (selectedCol > 0) {
        String selectedUri = (String) state.elementAt(4);

        for (int i = 1; i < r.size(); i++) {
          int[] item = (int[]) r.elementAt(i);
          // Type 3 items are skipped when matching by URI.
          if ((item[0] == 3) || (!this.buddyUris[item[1]].equals(selectedUri)))
            continue;
          this.selectedCol = i;
          setOp = true;
          break;
        }

        if (!setOp) {
          if (selectedCol >= r.size())
            this.selectedCol = (r.size() - 1);
          else
            this.selectedCol = selectedCol;
        }
      } else {
        this.selectedCol = 0;
      }
      Integer scrollPos;

      // Restored last, replacing the 0 set by the rebuild.
      if ((scrollPos = (Integer) state.elementAt(5)) != null)
        this.scrollOffset = (scrollPos.intValue());
    } catch (Exception err) {
    }
  }

  /**
   * With add set, appends info as a new buddy column. Its URI and map entry are added, it joins
   * every group entry whose groupType equals groupType and status header 1, the tables are saved
   * and rows rebuilt; an entry already holding that URI is first removed by a recursive call. With
   * add clear, a known buddy's column is dropped from buddyUris, buddyMap and both matrices.
   * Either way the buddy menu on tab 1 and the main menu page are refreshed.
   */
  public final void updateBuddyPresence(ContactInfo info, byte groupType,
      boolean add) {
    String[] newUris;
    boolean[] newMembership;

    if (add) {
      if (this.containsBuddy(info)) {
        this.updateBuddyPresence(info, groupType, false);
      }

      // Arrays are replaced, not resized: each matrix row becomes a new array one longer, with the
      // old values copied. Example: with 4 buddies the new one takes column 4.
      newUris = new String[this.buddyUris.length + 1];
      System
          .arraycopy(this.buddyUris, 0, newUris, 0, this.buddyUris.length);

      newUris[(newUris.length - 1)] = info.uri;
      this.buddyUris = newUris;

      this.buddyMap.put(info.uri, info);

      for (int i = 0; i < this.allBuddies.length; i++) {
        newMembership = new boolean[this.buddyUris.length];
        System.arraycopy(this.baseMembership[i], 0, newMembership, 0,
            this.baseMembership[i].length);
        newMembership[(newMembership.length - 1)] = (this.allBuddies[i].groupType == groupType);
        this.baseMembership[i] = newMembership;
      }

      for (int i = 0; i < this.groupHeaders.length; i++) {
        newMembership = new boolean[this.buddyUris.length];
        System.arraycopy(this.statusMembership[i], 0,
            newMembership, 0, this.statusMembership[i].length);
        // A new buddy is placed under status header 1 only.
        if (i == 1) {
          newMembership[(newMembership.length - 1)] = true;
        }
        this.statusMembership[i] = newMembership;
      }

      this.saveBuddyData();

      this.rebuildRows(-1, 0, false);
    } else {
      if (this.containsBuddy(info)) {
        int myIndex = 0;
        // containsBuddy checks only the map; if the URI is missing from buddyUris, column 0 is
        // used.
        for (int i = 0; i < this.buddyUris.length; i++) {
          if (!info.uri.equals(this.buddyUris[i]))
            continue;
          myIndex = i;
          break;
        }

        newUris = new String[this.buddyUris.length - 1];
        // Two copies drop column myIndex. Example: 5 columns and myIndex 2 copy 0..1 as they are,
        // then 3..4 into 2..3.
        System.arraycopy(this.buddyUris, 0, newUris, 0, myIndex);
        System.arraycopy(this.buddyUris, myIndex + 1, newUris, myIndex,
            this.buddyUris.length - (myIndex + 1));
        this.buddyUris = newUris;

        this.buddyMap.remove(info.uri);

        for (int i = 0; i < this.allBuddies.length; i++) {
          newMembership = new boolean[this.buddyUris.length];
          System.arraycopy(this.baseMembership[i], 0, newMembership, 0,
              myIndex);
          System.arraycopy(this.baseMembership[i], myIndex + 1,
              newMembership, myIndex, this.baseMembership[i].length
                  - (myIndex + 1));
          this.baseMembership[i] = newMembership;
        }

        for (int i = 0; i < this.groupHeaders.length; i++) {
          newMembership = new boolean[this.buddyUris.length];
          System.arraycopy(this.statusMembership[i], 0,
              newMembership, 0, myIndex);
          System.arraycopy(this.statusMembership[i], myIndex + 1,
              newMembership, myIndex, this.statusMembership[i].length
                  - (myIndex + 1));
          this.statusMembership[i] = newMembership;
        }

        // Stepping back from a group's last child before the rebuild keeps the saved column inside
        // the group after it loses a child.
        Vector row = (Vector) this.rows.elementAt(this.selectedRow);

        if (this.selectedCol == row.size() - 1) {
          this.selectedCol -= 1;
        }

        this.rebuildRows(-1, 0, false);
        // The content may now be shorter than the scroll position.
        this.clampScroll();
      }
    }
    if (MainMenuPage.currentTab == 1) {
      MainMenuPage.getInstance().updateBuddyMenu();
    }
    MainMenuPage.getInstance().notifyParent();
  }

  /**
   * Passes the group entries and matrix to StringUtil.packBuddyData with the buddy count, then in
   * view 0 makes them the live and visible tables; in view 1 the fields are left unchanged.
   */
  public final void setBuddyData(ContactInfo[] infos, boolean[][] membership) {
    StringUtil.packBuddyData(infos, membership,
        (short) this.buddyUris.length);
    if (this.viewMode == 0) {
      this.allBuddies = infos;

      this.visibleBuddies = infos;
      this.baseMembership = membership;

      this.groupMembership = membership;
    }
  }

  /**
   * Inserts a new group entry at index 0 with an all-false membership row and rebuilds. Afterwards
   * the main menu page switches from menu set 3 to set 1 when it shows set 3, receives
   * Config.keyCodeUp and is notified.
   */
  public final void addBuddy(ContactInfo info) {
    if (this.allBuddies == null) { // a user's first list: it is loaded in place of the no-buddy hint
      MainMenuPage.getInstance().tabs[1].removeAll(false);
      // A single group entry with an empty membership row; the null URIs and map become empty
      // tables in loadBuddyList.
      loadBuddyList(new ContactInfo[] { info }, null, null, new boolean[1][0], null);
      return;
    }
    ContactInfo[] updated = new ContactInfo[this.allBuddies.length + 1];
    updated[0] = info;
    System.arraycopy(this.allBuddies, 0, updated, 1, this.allBuddies.length);
    this.allBuddies = updated;

    // Row 0 is new, and rows 1 and up are the old row arrays moved down by one.
    boolean[][] membership = new boolean[this.allBuddies.length][this.buddyUris.length];

    membership[0] = new boolean[this.buddyUris.length];

    if (membership.length > 1) {
      System.arraycopy(this.baseMembership, 0, membership, 1,
          this.baseMembership.length);
    }
    this.baseMembership = membership;

    // Moves each existing header to its group's new index, so the state saved by the rebuild
    // keeps the right group types.
    for (int i = 0; (this.viewMode == 0) && (this.rows != null) && (i < this.rows.size()); i++) {
      int[] header = (int[]) ((Vector) this.rows.elementAt(i)).elementAt(0);
      if (header[0] == 1)
        header[1]++;
    }

    this.setBuddyData(this.allBuddies, this.baseMembership);

    if (this.viewMode == 0) {
      this.visibleBuddies = this.allBuddies;
      this.groupMembership = this.baseMembership;
    }

    this.rebuildRows(-1, 0, false);

    MainMenuPage menu;
    if ((menu = MainMenuPage.getInstance()).labels == MainMenuPage.menuLabels[3]) {
      menu.labels = MainMenuPage.menuLabels[1];
      menu.commandIds = MainMenuPage.menuCodes[1];
    }

    menu.onKeyPressed(Config.keyCodeUp);

    menu.notifyParent();
  }

  /**
   * Renames the first group entry whose groupType equals info's, using info's display name, then
   * republishes the tables and rebuilds.
   */
  public final void updateBuddy(ContactInfo info) {
    if (this.allBuddies == null) {
      return;
    }
    for (int i = 0; i < this.allBuddies.length; i++) {
      if (this.allBuddies[i].groupType != info.groupType)
        continue;
      this.allBuddies[i].nickname = info.getDisplayName();
      break;
    }

    this.setBuddyData(this.allBuddies, this.baseMembership);

    if (this.viewMode == 0) {
      this.visibleBuddies = this.allBuddies;
      this.groupMembership = this.baseMembership;
    }
    this.rebuildRows(-1, 0, false);
    this.notifyParent();
  }

  /**
   * Removes the first group entry with this groupType and its membership row, moving later entries
   * down one. In view 0 header indices are fixed before the rebuild. The cursor is moved to the
   * group above (its last child if expanded, else its header), or to column 0 of the first group,
   * so the restored selection names a group that still exists. When no entry matches nothing is
   * removed, but in view 0 the arrays are repointed and the parent notified anyway.
   */
  public final void removeBuddy(byte groupType) {
    if (this.allBuddies == null) {
      return;
    }
    int buddyIdx = 0;
    boolean found = false;

    for (int i = 0; i < this.allBuddies.length; i++) {
      if (this.allBuddies[i].groupType != groupType)
        continue;
      buddyIdx = i;
      found = true;
      break;
    }

    if (found) {
      for (int i = buddyIdx; i < this.allBuddies.length - 1; i++) {
        this.allBuddies[i] = this.allBuddies[(i + 1)];
        this.baseMembership[i] = this.baseMembership[(i + 1)];
      }

      ContactInfo[] buddiesTmp = new ContactInfo[this.allBuddies.length - 1];
      boolean[][] membershipTmp = new boolean[this.allBuddies.length - 1][];

      System.arraycopy(this.allBuddies, 0, buddiesTmp, 0, buddiesTmp.length);

      System.arraycopy(this.baseMembership, 0, membershipTmp, 0, membershipTmp.length);

      this.allBuddies = buddiesTmp;
      this.baseMembership = membershipTmp;

      if (this.viewMode == 0) {
        this.visibleBuddies = this.allBuddies;
        this.groupMembership = this.baseMembership;
        // Moves existing headers to their groups' new indices. The removed group's header is
        // collapsed so it is not recorded as expanded.
        for (int i = 0; (this.rows != null) && (i < this.rows.size()); i++) {
          int[] header = (int[]) ((Vector) this.rows.elementAt(i)).elementAt(0);
          if ((header[0] == 1) && (header[1] == buddyIdx))
            header[5] = 0;
          else if ((header[0] == 1) && (header[1] > buddyIdx))
            header[1]--;
        }
      }

      if (this.selectedRow > 0) {
        Vector previousRow = (Vector) this.rows.elementAt(this.selectedRow - 1);
        int[] header;

        if ((header = (int[]) previousRow.elementAt(0))[5] != 0)
          this.selectedCol = (previousRow.size() - 1);
        else
          this.selectedCol = 0;
        this.selectedRow -= 1;
      } else {
        this.selectedCol = 0;
      }
      this.rebuildRows(-1, 0, false);
      if (MainMenuPage.currentTab == 1) {
        MainMenuPage.getInstance().updateBuddyMenu();
      }
      this.clampScroll();
      MainMenuPage.getInstance().notifyParent();
    }

    if (this.viewMode == 0) {
      this.visibleBuddies = this.allBuddies;
      this.groupMembership = this.baseMembership;
      this.notifyParent();
    }
  }

  /**
   * Tells the owner which item is current; the owner comes from attach.
   */
  private void refreshOwner() {
    this.owner.updateMenuFor(this.selectedBuddy);
  }

  /**
   * A load failure turns iconLoaded off so paintRow draws nothing instead of throwing.
   */
  private void initMedia() {
    try {
      ResourceManager.loadIconGroup();
    } catch (Exception err) {
      ResourceManager.iconLoaded = false;
    }
  }

  /**
   * Events are not handled by the list.
   */
  @Override
  public final void onEvent(SipMessage event) throws Exception {

  }

  /**
   * Timer callback. While a refresh is pending, it saves the tables, rebuilds (which clears the
   * pending flag), notifies the parent and plays onlineNotify.amr through
   * ResourceManager.playSound when notifyPending and Conversation.vibrateEnabled are both set. In
   * every case it registers itself again on the current call to run 7000 ms later, so the check
   * repeats.
   */
  public final void onDone() {
    if (this.active4) {
      this.saveBuddyData();
      this.rebuildRows(-1, 0, false);
      this.notifyParent();
      if (notifyPending && Conversation.vibrateEnabled) {
        try {
          // An IOException from reading or playing the sound is ignored.
          ResourceManager.playSound(
              ResourceManager.readResource("onlineNotify.amr"),
              "audio/amr", (javax.microedition.media.PlayerListener) null, 100, false);
        } catch (IOException err) {
        }

      }

      notifyPending = false;
    }

    ChatSession.getInstance().currentCall.registerCallback(new Long(System
        .currentTimeMillis() + 7000L), this);
  }

  /**
   * Marks a refresh pending and makes sure this list is registered for the 7-second callback,
   * scanning TimeoutScheduler.callbacks first so it is not registered twice.
   */
  public final void startPolling() {
    ChatSession.getInstance();
    boolean found = false;

    Enumeration callbacks = TimeoutScheduler.callbacks.elements();

    while (callbacks.hasMoreElements()) {
      if (callbacks.nextElement().equals(this)) {
        found = true;
        break;
      }
    }

    if (!found) {
      ChatSession.getInstance().currentCall.registerCallback(new Long(System
          .currentTimeMillis() + 7000L), this);
    }
    this.active4 = true;
  }

  /**
   * 0 pages up, and any other value pages down.
   */
  public final void pageByDirection(int direction) {
    if (direction == 0)
      this.pageUp();
    else
      this.pageDown();
  }

  /**
   * Handles a pointer press at localY in component coordinates; presses at or below tabBounds[3] -
   * 4 are ignored. A press within one rowHeight below the selected item's computed top is passed
   * to MainCanvas as a drag. Any other press is converted to content y and matched to a group and
   * an item slot, items that are only partly visible are scrolled into full view, and the cursor
   * moves there.
   */
  public final void selectRowAt(int localY) {
    int groupStartY = 0;

    if (localY >= MainMenuPage.tabBounds[3] - 4)
      return;
    Vector selectedRow;

    if ((this.selectedCol == -1) || (this.selectedCol == 0)) {
      groupStartY = ((int[]) ((Vector) this.rows
          .elementAt(this.selectedRow)).elementAt(0))[2];
    } else
      groupStartY = ((int[]) ((Vector) this.rows
          .elementAt(this.selectedRow)).elementAt(0))[2]
          + (this.rowHeight + ((int[]) ((Vector) this.rows
              .elementAt(this.selectedRow)).elementAt(
              this.selectedCol))[2]);
    // Compared in content coordinates, which is why scrollOffset is added.
    if ((localY + this.scrollOffset >= groupStartY)
        && (localY + this.scrollOffset <= groupStartY + this.rowHeight)) {
      MainCanvas.instance.onPointerDragged(MainCanvas.pointerX,
          MainCanvas.pointerY);
      return;
    }

    localY += this.scrollOffset;

    // Searching from the last group down finds the lowest header whose top is at or above the
    // press.
    for (int i = this.rows.size() - 1; i >= 0; i--) {
      Vector row = (Vector) this.rows.elementAt(i);
      int[] header = (int[]) row.elementAt(0);
      groupStartY = header[2];

      if (localY < groupStartY) {
        continue;
      }
      int offset = localY
          - (groupStartY);
      // Slots are counted in rowHeight steps from the header's top, so slot 0 is the header.
      // Example: header at 100, rowHeight 30, press at content y 170: slot 2, the group's second
      // child.
      int itemIdx = offset / this.rowHeight;

      int[] item;

      // A slot past the last child ends the press. A child clipped at the bottom scrolls so its
      // bottom is visible, and one clipped at the top scrolls so its top is visible.
      if (header[5] == 1) {// expanded group
        if (itemIdx >= row.size())
          return;
        item = (int[]) row.elementAt(itemIdx);
        if (itemIdx > 0) {
          if ((groupStartY + item[2] + this.headerHeight < this.scrollOffset
              + this.height)
              && (groupStartY + this.headerHeight + item[2] + this.rowHeight > this.scrollOffset
                  + this.height)) {
            this.scrollOffset = (groupStartY + this.headerHeight + item[2]
                + this.rowHeight - this.height);
          } else if ((groupStartY + this.headerHeight + item[2] < this.scrollOffset)
              && (groupStartY + this.headerHeight + item[2] + this.rowHeight > this.scrollOffset)) {
            this.scrollOffset = (groupStartY + this.headerHeight + item[2]);
          }
        }

      }

      // Same partial-visibility correction for a header.
      if (itemIdx == 0) {
        if ((groupStartY < this.scrollOffset + this.height)
            && (groupStartY + this.headerHeight > this.scrollOffset
                + this.height)) {
          this.scrollOffset = (groupStartY + this.headerHeight - this.height);
        } else if ((groupStartY < this.scrollOffset)
            && (groupStartY + this.headerHeight > this.scrollOffset)) {
          this.scrollOffset = (groupStartY);
        }
      }

      // In the last group, a slot past its shown items is empty space below the list.
      if (i == this.rows.size() - 1) {
        if (header[5] == 0) {
          if (itemIdx >= 1)
            return;
        } else if (itemIdx >= row.size())
          return;
      }
      // selectedBuddy is taken from the old item before it is deselected.
      selectedRow = (Vector) this.rows.elementAt(this.selectedRow);
      item = (int[]) selectedRow.elementAt(this.selectedCol);
      item[3] = 0;
      if (item[0] == 0) {
        this.selectedBuddy = (ContactInfo) this.buddyMap
            .get(this.buddyUris[item[1]]);
      } else if (item[0] == 1) {
        this.selectedBuddy = (ContactInfo) this.visibleBuddies[item[1]];
      }
      item = (int[]) row.elementAt(itemIdx);
      item[3] = 1;

      this.selectedRow = i;
      this.selectedCol = itemIdx;

      this.refreshOwner();
      MainCanvas.instance.repaint();
      return;
    }
  }

  /**
   * Handles pointer release. It maps localY to a group and slot the way selectRowAt does, and runs
   * toggleSelection only when that slot is already the cursor. A press that selected an item
   * followed by a release on it therefore opens or toggles it.
   */
  public final void handleScrollEnd(int localY) {
    localY += this.scrollOffset;

    for (int i = this.rows.size() - 1; i >= 0; i--) {
      Vector row = (Vector) this.rows.elementAt(i);
      int[] header = (int[]) row.elementAt(0);
      int groupStartY = header[2];

      if (localY < groupStartY) {
        continue;
      }
      int offset = localY
          - (groupStartY);
      int itemIdx = offset / this.rowHeight;

      if (i == this.rows.size() - 1) {
        if (header[5] == 0) {
          if (itemIdx >= 1)
            return;
        } else if (itemIdx > row.size())
          return;
      }
      // Only a release on the current cursor item acts.
      if ((this.selectedRow != i) || (this.selectedCol != itemIdx)) {
        return;
      }
      this.toggleSelection();
      return;
    }
  }

  /**
   * Held keys repeat only the one-step up and down moves.
   */
  public final boolean onKeyRepeated(int keyCode) {
    if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
      this.moveUp();
      return true;
    } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
      this.moveDown();
      return true;
    }
    return false;
  }

  /**
   * Moves the cursor to ct. It finds ct's column and the first group containing it, expands that
   * group if needed, selects the child and scrolls its top to the view's top, capped by the
   * content bottom and kept at 0 or more. A ct with relationType 3 skips the search and looks for
   * column 0 in group 0. If the URI is not in buddyUris, the column ends past the last buddy, no
   * child matches and the first group's header is selected. Null is ignored.
   */
  public final void selectBuddy(ContactInfo ct) {
    int groupIndex;
    int buddyIndex;

    if (ct != null) {
      groupIndex = 0;
      buddyIndex = 0;

      if (ct.relationType != 3) {
        for (buddyIndex = 0; buddyIndex < this.buddyUris.length; buddyIndex++) {
          if (!ct.uri.equals(this.buddyUris[buddyIndex]))
            continue;

          // first group that contains the buddy
          for (groupIndex = 0; (groupIndex < this.groupMembership.length)
              && !this.groupMembership[groupIndex][buddyIndex]; groupIndex++) {
          }
          break;
        }
      }

      int i;
      if ((this.rows == null) || (this.selectedRow < 0)
          || (this.rows.size() <= this.selectedRow)) {
      } else {
        Vector oldRow = (Vector) this.rows.elementAt(this.selectedRow);
        int[] item = (int[]) oldRow.elementAt(this.selectedCol);
        item[3] = 0;
      }

      this.selectedRow = groupIndex;
      Vector row = (Vector) this.rows.elementAt(groupIndex);

      int[] group = (int[]) row.elementAt(0);

      int[] buddyItem = null;
      this.selectedCol = 0;
      for (i = 1; i < row.size(); i++) {
        int[] candidate = (int[]) row.elementAt(i);
        if (candidate[1] != buddyIndex)
          continue;
        buddyItem = candidate;
        this.selectedCol = i;
        break;
      }

      // buddyItem holds the matching child, so this returns with the header selected when the
      // group does not contain the buddy.
      if (buddyItem == null) {
        group[3] = 1;
        return;
      }

      if (group[5] == 0) {
        group[5] = 1;

        int compacted = this.rowHeight * (row.size() - 1);

        this.rebuildRows(this.selectedRow + 1, compacted, false);
      }

      if (buddyItem[3] == 0) {
        buddyItem[3] = 1;
      }

      // Content y of the child's top.
      this.scrollOffset = group[2] + this.headerHeight + buddyItem[2];

      Vector lastRow = (Vector) this.rows.lastElement();
      int[] lastItem = (int[]) lastRow.elementAt(0);

      // Same bottom computation as computeContentHeight.
      int contentHeight = 0;

      if (lastItem[5] == 1) {
        int[] lastChild = (int[]) lastRow.lastElement();
        contentHeight = lastItem[2] + this.headerHeight + lastChild[2]
            + this.rowHeight;
      } else {
        contentHeight = lastItem[2] + this.headerHeight;
      }

      if (this.scrollOffset + this.height > contentHeight) {
        this.scrollOffset = (contentHeight - this.height);
      }

      if (this.scrollOffset < 0)
        this.scrollOffset = 0;
    }
  }

  /**
   * Recomputes one buddy's status header with the tests of refreshGroupMembership, except that
   * header 0 also requires categoryId 1. Does nothing for null info or an unknown URI, and does
   * not rebuild rows.
   */
  public final void refreshStatusRow(ContactInfo info) {
    if (info == null) {
      return;
    }
    for (int buddyIdx = 0; (this.buddyUris != null)
        && (buddyIdx < this.buddyUris.length); buddyIdx++) {
      if (info.uri.equals(this.buddyUris[buddyIdx])) {
        for (int rowIdx = 0; (this.groupHeaders != null)
            && (rowIdx < this.groupHeaders.length); rowIdx++) {
          this.statusMembership[rowIdx][buddyIdx] = false;
        }

        if ((info.getStatusGroup() > 0) && (info.categoryId == 1)) {
          this.statusMembership[0][buddyIdx] = true;
          return;
        } else if (info.categoryId != 1) {
          this.statusMembership[1][buddyIdx] = true;
          return;
        } else if ((info.isUngrouped()) && (info.useUriName)) {
          this.statusMembership[1][buddyIdx] = true;
          return;
        } else if (info.relationType == 1) {
          this.statusMembership[1][buddyIdx] = true;
          return;
        }
        this.statusMembership[2][buddyIdx] = true;
        return;
      }
    }
  }

  /**
   * Moves a buddy from oldUri to newUri and resets it: relationType 0, presenceStatus 0,
   * useUriName on, and nickname derived from the new URI by StringUtil.uriToNumber. It rekeys
   * buddyMap, buddyUris, the ChatSession name cache, the open MainScreen's contactUris when its
   * key is 32, and matching conversations, whose chat bar is refreshed. Then the tables are saved
   * and rows rebuilt.
   */
  public final void setBuddyUri(String oldUri, String newUri) {
    Vector convos;
    Conversation convo;

    ContactInfo info;

    if ((info = (ContactInfo) this.buddyMap.get(oldUri)) == null) {
      return;
    }
    info.relationType = 0;
    info.uri = newUri;
    info.presenceStatus = 0;
    // mobile keeps oldUri minus its first four characters, so oldUri must have at least four or
    // substring throws.
    info.mobile = oldUri.substring(4);
    info.useUriName = true;
    info.nickname = StringUtil.uriToNumber(info.uri);

    // The key changes but the ContactInfo object stays the same, so it is removed and put back.
    this.buddyMap.remove(oldUri);
    this.buddyMap.put(info.uri, info);
    for (int i = 0; i < this.buddyUris.length; i++) {
      if (!this.buddyUris[i].equals(oldUri))
        continue;
      this.buddyUris[i] = newUri;
      break;
    }

    ChatSession.getInstance();
    if (ChatSession.cache.containsKey(oldUri)) {
      ChatSession.getInstance();
      ChatSession.cache.remove(oldUri);
      ChatSession.getInstance();
      ChatSession.cache.put(info.uri, info.getDisplayName());
      MainScreen ms;

      if (((ms = (MainScreen) MainCanvas.getMainScreen()) instanceof MainScreen)
          && (ms.key == 32)) {
        for (int n = ms.contactUris.length, j = 0; j < n; j++) {
          if (!ms.contactUris[j].equals(oldUri))
            continue;
          ms.contactUris[j] = info.uri;
          break;
        }
      }

    }

    if ((convos = ConversationList.getInstance().findMatches(oldUri, false)) != null) {

      for (int i = 0; i < convos.size(); i++) {
        convo = (Conversation) convos.elementAt(i);
        // The member name is re-read from info, which already carries the new nickname.
        convo.members.remove(oldUri);
        convo.members.put(newUri, info.getDisplayName());
        convo.contactId = newUri;
        convo.maxLines = 10;

        if (ChatBottomBar.instance != null) {
          ChatBottomBar.instance.updateMenuState(convo);
          ChatBottomBar.instance.refreshTitle(convo);
        }
        if ((ChatBottomBar.instance != null)
            && ((MainCanvas.getMainScreen()) instanceof ChatBottomBar)) {
          ChatBottomBar.instance.onConversationChanged(convo);
        }
      }
    }
    this.saveBuddyData();
    this.rebuildRows(-1, 0, false);
  }

  /**
   * Turns a buddy into a local entry at localUri: relationType 1, useUriName off, presenceStatus
   * 0, nickname taken from mobile. It rekeys buddyMap, buddyUris, the ChatSession cache (with the
   * number form of localUri) and MainScreen contactUris the way setBuddyUri does. Matching
   * conversations are muted, marked not loaded and rekeyed, and type 1 ones get localUri as
   * contact. Finally the status row is recomputed, the tables saved and rows rebuilt.
   */
  public final void convertToLocalBuddy(String oldUri, String localUri) {
    ContactInfo info;

    if ((info = (ContactInfo) this.buddyMap.get(oldUri)) == null) {
      return;
    }
    info.relationType = 1;
    info.uri = localUri;
    info.nickname = info.mobile;
    info.presenceStatus = 0;
    info.useUriName = false;

    this.buddyMap.remove(oldUri);
    this.buddyMap.put(info.uri, info);
    for (int i = 0; i < this.buddyUris.length; i++) {
      if (!this.buddyUris[i].equals(oldUri))
        continue;
      this.buddyUris[i] = localUri;
      break;
    }
    ChatSession.getInstance();
    if (ChatSession.cache.containsKey(oldUri)) {
      ChatSession.getInstance();
      ChatSession.cache.remove(oldUri);
      ChatSession.getInstance();
      ChatSession.cache.put(info.uri, StringUtil.uriToNumber(info.uri));
      MainScreen ms;

      if (((ms = (MainScreen) MainCanvas.getMainScreen()) instanceof MainScreen)
          && (ms.key == 32)) {
        for (int n = ms.contactUris.length, j = 0; j < n; j++) {
          if (!ms.contactUris[j].equals(oldUri))
            continue;
          ms.contactUris[j] = info.uri;
          break;
        }
      }

    }

    Vector convos;
    Conversation convo;
    if ((convos = ConversationList.getInstance().findMatches(oldUri, false)) != null) {

      for (int i = 0; i < convos.size(); i++) {
        convo = (Conversation) convos.elementAt(i);
        convo.muted = true;

        convo.loaded = false;

        if (ChatBottomBar.instance != null) {
          ChatBottomBar.instance.updateMenuState(convo);
        }

        if ((!convo.muted) && (convo.state == 1))
          ChatSession.getInstance().resetCall(convo.timestamp,
              convo.contactId);
        convo.members.remove(oldUri);
        convo.members.put(localUri, StringUtil.uriToNumber(localUri));
        if (ChatBottomBar.instance != null) {
          ChatBottomBar.instance.refreshTitle(convo);
        }

        if (convo.type == 1) {
          convo.contactId = localUri;
        }

        convo.maxLines = 11;

        if ((ChatBottomBar.instance != null)
            && ((MainCanvas.getMainScreen()) instanceof ChatBottomBar)) {
          ChatBottomBar.instance.onConversationChanged(convo);
        }
      }
    }
    this.refreshStatusRow(info);
    this.saveBuddyData();
    this.rebuildRows(-1, 0, false);
  }

  /**
   * Tests by URI key, so a different object with the same URI counts as present.
   */
  public final boolean containsBuddy(ContactInfo info) {
    return this.buddyMap.containsKey(info.uri);
  }

  /**
   * Passes all four tables to StringUtil.saveBuddyTables.
   */
  public final void saveBuddyData() {
    StringUtil.saveBuddyTables(this.buddyUris, this.buddyMap,
        this.baseMembership, this.statusMembership);
  }

  /**
   * Removes special group -1 or -2 when the member count stored in its flags by the last view-0
   * rebuild is 0. It walks backwards because removeBuddy moves only later entries down.
   */
  public final void pruneSpecialGroups() {
    for (int i = this.allBuddies.length - 1; i >= 0; i--)
      if (this.allBuddies[i].groupType == -1) {
        if (this.allBuddies[i].flags == 0)
          this.toggleSpecialGroup(false, (byte) 0);
      } else {
        if ((this.allBuddies[i].groupType != -2)
            || (this.allBuddies[i].flags != 0))
          continue;
        this.toggleSpecialGroup(false, (byte) 1);
      }
  }

  /**
   * Replaces a buddy's group set. groupList holds group types separated by ';', for example 3;7
   * gives {3, 7}. The buddy's column in baseMembership is cleared and then set for every group
   * entry with one of those types. Each part must parse as a byte, or Byte.parseByte throws
   * NumberFormatException. Rows are rebuilt and menus refreshed even when the URI is unknown.
   */
  public final void setBuddyGroups(String uri, String groupList, String arg) {
    Vector groupIds = new Vector();
    int j;

    // group ids are separated by ';'
    String src = groupList;

    // Cuts the text at each ';' in turn; the remainder after the last one is the final part.
    for (j = src.indexOf(";"); j >= 0; j = src.indexOf(";")) {
      groupIds.addElement(src.substring(0, j));
      src = src.substring(j + 1);
    }
    groupIds.addElement(src);

    byte[] groupTypes = new byte[groupIds.size()];
    for (int i = 0; i < groupIds.size(); i++) {
      groupTypes[i] = Byte.parseByte((String) groupIds.elementAt(i));
    }

    j = 0;
    // Every path through the body after a match ends with break, so only the first matching column
    // changes.
    while (j < this.buddyUris.length) {
      if (!uri.equals(this.buddyUris[j])) {
        j++;
        continue;
      }

      for (int i = 0; i < this.allBuddies.length; i++) {
        this.baseMembership[i][j] = false;
      }

      for (int i = 0; i < this.allBuddies.length; i++) {
        for (int k = 0; k < groupTypes.length; k++)
          if (this.allBuddies[i].groupType == groupTypes[k]) {
            this.baseMembership[i][j] = true;
            break;
          }
      }
      // In view 1 the view arrays already point at the status tables.
      if (this.viewMode != 0) {
        break;
      }
      this.visibleBuddies = this.allBuddies;
      this.groupMembership = this.baseMembership;
      break;
    }

    this.rebuildRows(-1, 0, false);

    if (MainMenuPage.currentTab == 1) {
      MainMenuPage.getInstance().updateBuddyMenu();
    }
    this.notifyParent();
  }

  /**
   * Single-group form of setBuddyGroups: the buddy ends in the first group entry whose type equals
   * group, or in none when no entry has that type.
   */
  public final void setBuddyGroup(String uri, byte group) {
    int j = 0;

    for (j = 0; j < this.buddyUris.length; j++) {
      if (!uri.equals(this.buddyUris[j]))
        continue;
      for (int i = 0; i < this.allBuddies.length; i++) {
        this.baseMembership[i][j] = false;
      }

      for (int i = 0; i < this.allBuddies.length; i++) {
        if (this.allBuddies[i].groupType == group) {
          this.baseMembership[i][j] = true;
          break;
        }
      }
      if (this.viewMode != 0)
        break;
      this.visibleBuddies = this.allBuddies;
      this.groupMembership = this.baseMembership;
      break;
    }

    this.rebuildRows(-1, 0, false);

    if (MainMenuPage.currentTab == 1) {
      MainMenuPage.getInstance().updateBuddyMenu();
    }
    this.notifyParent();
  }

  /**
   * Adds or removes a special group: groupType 0 means entry -1 titled groupTitles[0], and
   * groupType 1 means entry -2 titled groupTitles[5]. With present set, a missing group is added
   * through addBuddy; otherwise an existing one is removed through removeBuddy. Other groupType
   * values do nothing.
   */
  public final void toggleSpecialGroup(boolean present, byte groupType) {
    int i = 0;

    if (present) {
      boolean toggle = true;
      for (int j = 0; (this.allBuddies != null)
          && (j < this.allBuddies.length); j++) {
        if (groupType == 0) {
          if (this.allBuddies[j].groupType == -1) {
            toggle = false;
            break;
          }
        } else if ((groupType == 1)
            && (this.allBuddies[j].groupType == -2)) {
          toggle = false;
          break;
        }

      }

      if (groupType == 0) {
        if (toggle)
          this.addBuddy(new ContactInfo((byte) -1,
              BuddyList.groupTitles[0]));
      } else if ((groupType == 1) && (toggle))
        this.addBuddy(new ContactInfo((byte) -2, BuddyList.groupTitles[5]));
    } else {
      boolean toggle = false;

      for (i = 0; (this.allBuddies != null)
          && (i < this.allBuddies.length); i++) {
        if (groupType == 0) {
          if (this.allBuddies[i].groupType == -1) {
            toggle = true;
            break;
          }
        } else if ((groupType == 1)
            && (this.allBuddies[i].groupType == -2)) {
          toggle = true;
          break;
        }

      }

      if (groupType == 0) {
        if (toggle)
          this.removeBuddy((byte) -1);
      } else if ((groupType == 1) && (toggle))
        this.removeBuddy((byte) -2);
    }
  }

  static {
    // Six captions are read from the MIDlet's bundle when the class initializes, so the bundle
    // must be ready before the class is first used.
    groupTitles = (new String[] {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CHAT_BUDDY"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BLACK_LIST"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ONLINE"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_ONLINE"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_OFFLINE"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NO_GROUP") });
  }
}
