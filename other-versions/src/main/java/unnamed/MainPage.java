/*
 * Runs a single shared tabbed screen that shows one of four tab containers under a TabBar and
 * keeps the soft-key menu in step with the tab and the selected item. open creates or reuses the
 * instance and sets it up for window type 4 (the SMS-list window, which reuses tab slot 1) or type
 * 5 (the full window). Left and right keys go through moveToPrevTab and moveToNextTab into
 * handleExit. handleExit attaches the chosen container and calls setMenuMode, which picks a
 * labels/commands pair from the static tables through helpers such as showGroupMenu,
 * confirmCloseGroup and canSendIvr. The current tab index is static state shared by every call,
 * and menu choice also reads the BuddyTree selection and ConfigSession login and config values.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Extends ContactCommandScreen and rewrites its labels, commands, defaultCode, popupMenu and
 * currentTab fields to drive the soft-key menus.
 */
public final class MainPage extends ContactCommandScreen {
  /**
   * Root menu rows, each paired by position with the same row of rootMenuCommands, so label i runs
   * command i. Row 1 goes with tab slot 0. Rows 0 and 2 are chosen from the selected contact in
   * open and canSendIvrSelf.
   */
  private static final String[][] rootMenuLabels = {
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DENGLU"),
          "\u67e5\u627e\u597d\u53cb",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HELP_MAIN"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") },
      { "\u6253\u5f00", "\u5168\u90e8\u5173\u95ed", "\u5173\u95ed" },
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DENGLU"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_RELOD_ADDRESS"),
          "\u67e5\u627e\u8054\u7cfb\u4eba",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HELP_MAIN"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") } };

  /**
   * Command codes paired by index with rootMenuLabels; the row lengths match (4, 3 and 6).
   * keyPressed relies on this pairing because the right soft key runs the last entry and a
   * two-entry menu runs its first entry directly.
   */
  private static final int[][] rootMenuCommands = {
      { 1, 3, 2, 0 }, { 30, 32, 31 }, { 1, 901, 902, 3, 2, 0 } };

  /**
   * Menu rows for the full window; row k pairs with menuCommands[k], and every row has the same
   * length in both tables. Rows 3 and 4 back the group popup, rows 5, 8 and 9 the group tab menu,
   * rows 6 and 10 the menus picked by a config flag, and rows 0, 1 and 2 the tab and buddy-tree
   * menus.
   */
  public static final String[][] menuLabels = {
      { "\u6253\u5f00", "\u5168\u90e8\u5173\u95ed", "\u5173\u95ed" },
      { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HHGL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HYGL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_YHGLZ"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_MY_PRESENCE"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_GRP_MODE"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SHZ"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HELP_MAIN"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LOGOUT"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") },
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XJYHZ"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LOGOUT") },
      { "\u8fdb\u5165", "\u67e5\u770b\u5c5e\u6027", "\u9000\u51fa\u8be5\u7fa4" },
      { "\u91cd\u65b0\u7533\u8bf7", "\u67e5\u770b\u5c5e\u6027", "\u9000\u51fa\u8be5\u7fa4" },
      { "\u8fdb\u5165", "\u67e5\u770b\u5c5e\u6027", "\u9000\u51fa\u8be5\u7fa4", "\u641c\u7d22\u7fa4\u7ec4" },
      { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_RELOD_ADDRESS"),
          "\u67e5\u627e\u8054\u7cfb\u4eba",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SAVE_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DOWNLOAD_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") },

      { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_FSDX"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INFO_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JWHU"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SCLXR"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") },

      { "\u641c\u7d22\u7fa4\u7ec4", PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") },
      { "\u91cd\u65b0\u7533\u8bf7", "\u67e5\u770b\u5c5e\u6027", "\u9000\u51fa\u8be5\u7fa4", "\u641c\u7d22\u7fa4\u7ec4" },
      { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_RELOD_ADDRESS"),
          "\u67e5\u627e\u8054\u7cfb\u4eba",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_QUIT") } };

  /**
   * Commands paired by row and position with menuLabels; editing one table without the other
   * shifts which label runs which command.
   */
  public static final int menuCommands[][] = {
      { 30, 32, 31 },
      { 100, 200, 300, 400, 500, 600, 700, 0, 99 },
      { 1, 0 },
      { 11, 12, 65549 },
      { 65551, 12, 65549 },
      { 11, 12, 65549, 14 },
      { 901, 902, 905, 903, 904, 99 },
      { 33, 34, 35, 36, 37, 99 },
      { 14, 99 },
      { 65551, 12, 65549, 14 },
      { 901, 902, 905, 99 }

  };

  // 联系人菜单项
  public static final String contactMenuLabels[][] = {
      // 第1个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG"),
          "\u98de\u4fe1\u77ed\u4fe1",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SJYL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XGBDNC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SZHYQX"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LXRZCC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },
      // 第2个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JWHU"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY") },
      // 第3个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_REMOVE_BLOCK"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LXRZCC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },
      // 第4个
      {
          "\u53d1\u9001\u77ed\u4fe1",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },
      // 第5个
      new String[0],
      // 第6个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_RE_INVITE"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XGBDNC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LXRZCC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },
      // 第7个
      {
          "\u98de\u4fe1\u77ed\u4fe1",
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XGBDNC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LXRZCC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },

      // 第8个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LXRZCC") },

      // 第9个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_FSDX"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INFO_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_JWHU"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_ADDRESS") },

      // 第10个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SEND_MSG"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XGBDNC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SZHYQX"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LXRZCC"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },

      // 第11个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") },

      // 第12个
      {
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_FSDX"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_BDDH"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_INFO_ADDRESS"),
          PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SCLXR") },

      // 第13个
      { PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_COPY_ADDRESS") } };

  /**
   * Command rows indexed alongside contactMenuLabels, row k holding the codes for label row k.
   */
  public static final int[][] contactMenuCommands = {
      { 10, 11, 82, 65548, 65549, 65564, 29, 65586, 30, 31, 15 },
      { 14, 65549, 65564, 30 }, { 65555, 65549, 30, 31, 15 }, { 81, 82, 15 },
      { 21, 65549, 65564, 30, 31 },
      { 21, 65549, 65564, 29, 30, 31, 15 },
      { 11, 82, 65549, 65564, 29, 30, 31, 15 },
      { 65549, 30, 31 },
      { 33, 34, 35, 65572, 37 },
      { 10, 65549, 65564, 29, 65586, 30, 31, 15 }, { 82, 15 }, { 33, 34, 35, 37 }, { 15 } };

  // 标签栏
  public TabBar layout;
  // 标签页容器
  public Container[] tabs;
  // 当前标签页
  public static int tabIndex;
  // 标签页内容框
  public static int[] tabBounds = {
      3,
      TabBar.originY + TabBar.barHeight + 2,
      GameCanvas.width - 3 - 4,
      GameCanvas.height - (TabBar.originY + TabBar.barHeight) - (UiConstants.barHeight + 3) - 4 };

  /**
   * Single shared instance; open and scrollUp return it, and keyPressed reads its winType through
   * this static reference.
   */
  private static MainPage instance;

  /**
   * Returns the shared page set up for winType, creating it on first use. A page already open with
   * another window type is reused rather than replaced, so its tabs survive the switch.
   */
  public static synchronized MainPage open(byte winType) throws Exception {
    MainPage page;
    Contact2 contact;
    int code;
    page = instance;
    if (page != null) {
      if ((page.winType == winType)) {
        // Same window type: only the SMS-list window refreshes its menu. Tab 0 gets root row 1
        // with default command 30. Other tabs get root row 2 when the selected contact is kind -8
        // or type 3, and root row 0 otherwise (including no selection), both with default command
        // 1.
        if (MainPage.instance.winType == 4) {
          if (tabIndex == 0) {
            MainPage.instance.labels = rootMenuLabels[1];
            MainPage.instance.commands = rootMenuCommands[1];
            code = 30;
            MainPage.instance.defaultCode = code;
          } else {
            contact = MainPage.getSelectedContact();
            if (contact == null || ((contact.kind != -8) && (contact.type != 3))) {
              MainPage.instance.labels = rootMenuLabels[0];
              MainPage.instance.commands = rootMenuCommands[0];
              code = 1;
              MainPage.instance.defaultCode = code;
            } else {
              MainPage.instance.labels = rootMenuLabels[2];
              MainPage.instance.commands = rootMenuCommands[2];
              code = 1;
              MainPage.instance.defaultCode = code;
            }
          }
        }
        return MainPage.instance;
      }
    }
    if (instance == null) {
      instance = new MainPage(winType);
    }
    MainPage.instance.winType = winType;
    // A new TabBar is built on every reconfiguration, whatever the window type; types other than 4
    // and 5 get only this step.
    MainPage.instance.layout = new TabBar(MainPage.instance);
    MainPage.instance.layout.setOwner(MainPage.instance);
    if ((winType == 4)) {
      // 短信列表模式
      MainPage.instance.popupMenu = null;
      MainPage.instance.title = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.PRINOFEN_SMS");
      MainPage.instance.labels = rootMenuLabels[0];
      MainPage.instance.commands = rootMenuCommands[0];
      // showSmsMode then calls setMenuMode with style 1, which resets defaultCode to -1, so this
      // value does not outlast the call.
      code = 1;
      MainPage.instance.defaultCode = code;
      // Called before the static personalInfo and logged fields are written; its return value is
      // not used.
      ConfigSession.getInstance();
      ConfigSession.personalInfo.mode = 0;
      ConfigSession.logged = true;

      MainPage.instance.showSmsMode();
    } else {
      if ((winType == 5)) {
        // 主窗口模式
        MainPage.instance.popupMenu = null;
        MainPage.instance.title = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.PRINOFEN");
        // A logged-in main window starts with root row 2, otherwise with menu row 1. canSendIvr
        // may replace this once setMenuMode runs for the tree tab.
        if ((ConfigSession.logged)) {
          MainPage.instance.labels = rootMenuLabels[2];
          MainPage.instance.commands = rootMenuCommands[2];
        } else {
          MainPage.instance.labels = menuLabels[1];
          MainPage.instance.commands = menuCommands[1];
        }
        MainPage.instance.showMainMode();
        // A default of -1 makes the FIRE key open the menu instead of running a command.
        code = -1;
        MainPage.instance.defaultCode = code;
      }
    }
    return MainPage.instance;
  }

  /**
   * Returns the shared instance, or null before open has run; moveToNextTab reads the window type
   * through it.
   */
  public static MainPage scrollUp() {
    return instance;
  }

  // 是否存在 kind 大于 0 的分组
  public static boolean scrollDown() {
    Contact2[] vector;
    boolean haveSchedule = false;
    // Scans only the normal groups of the BuddyTree and returns false when that array is null or
    // empty. Each element must be non-null.
    vector = BuddyTree.getInstance().normalGroups;
    if (vector != null && vector.length > 0) {
      for (int i = 0; i < vector.length; i++) {
        if (vector[i].kind > 0) {
          return true;
        }
      }
      return haveSchedule;
    }
    return haveSchedule;
  }

  /**
   * Passes fixed arguments to the ContactCommandScreen constructor and sets itself as owner. The
   * four tab slots start empty and setTab fills them by style: slot 0 takes style 4, slot 1 styles
   * 1 and 3, slot 2 style 5, slot 3 style 6.
   */
  private MainPage(byte winType) throws Exception {
    super(winType, (byte) 11, "", null, null, -1);
    owner = this;
    if ((this.tabs == null)) {
      this.tabs = new Container[4];
    }
  }

  /**
   * Restyles the container already in slot 1 as the SMS list (style 1) rather than building one,
   * so slot 1 must already hold a container. Any exception is logged and rethrown to open.
   */
  private void showSmsMode() throws Exception {
    try {
      this.tabs[1].style = (byte) 1;
      this.tabs[1].title = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TREE_TABNAME");
      tabIndex = 1;
      this.attachTo(this.tabs[1]);
      setMenuMode(this.tabs[1].style);
    } catch (Exception e) {
      StringUtil.log(new String[] { "\u521b\u5efa\u77ed\u4fe1\u6a21\u5f0f\u7a97\u53e3\u51fa\u9519: ", e.toString() });
      throw e;
    }
  }

  /**
   * Builds the buddy-tree tab inside tabBounds on first use. Otherwise it restyles the existing
   * slot-1 container back to style 3, as when returning from SMS mode. Failures are logged and
   * rethrown.
   */
  private void showMainMode() throws Exception {
    Container container;
    try {
      if ((this.tabs[1] == null)) {
        container = new Container((byte) 3, PrinofenMIDlet.instance.screen
            .getString("COMPONENT_TEXT.TREE_TABNAME"));
        container.setBounds(tabBounds[0], tabBounds[1], tabBounds[2], tabBounds[3]);
        // The tree sits 1 pixel in and 2 down and is 4 pixels shorter than its container; a
        // 180-high container gives a 176-high tree.
        BuddyTree.getInstanceFor(this).setBounds(1, 2, container.width, container.height - 4);
        this.setTab(container, false);
      } else {
        this.tabs[1].style = (byte) 3;
        this.tabs[1].title = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TREE_TABNAME");
      }
      tabIndex = 1;
      this.attachTo(this.tabs[1]);
    } catch (Exception e) {
      StringUtil.log(new String[] { "\u521b\u5efa\u4e3b\u7a97\u53e3\u51fa\u9519: ", e.toString() });
      throw e;
    }
  }

  /**
   * Paints the background and tab bar first, then the current tab only after icons load. If
   * loading throws, the flag is cleared and painting stops before the tab is drawn.
   */
  public final void paint(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    paintBackground(g);
    layout.paint(g);

    if ((this.currentTab != null)) {
      try {
        MediaManager.loadIcons();
      } catch (Exception e) {
        MediaManager.iconsLoaded = false;
        return;
      }

      if (MediaManager.iconsLoaded) {
        // The clip is widened to the full screen so the tab can draw anywhere. The visibility test
        // below therefore compares against the whole screen, and the caller's clip is restored
        // afterwards.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        int fullClipY = g.getClipY();
        int fullClipH = g.getClipHeight();
        int tabY = this.currentTab.getAbsoluteY();
        // 只在标签页与剪裁区相交时绘制
        if (tabY + this.currentTab.height >= fullClipY && tabY <= fullClipY + fullClipH) {
          this.currentTab.paint(g);
        }

        g.setClip(clipX, clipY, clipW, clipH);
      }
    }
  }

  /**
   * Order matters: the group-tab FIRE shortcut and the group menu refresh run before the
   * superclass sees the key. Then tab moves, soft keys and FIRE are tried in turn, and returning
   * false leaves the key to the caller.
   */
  public final boolean keyPressed(int code) {
    if (tabIndex == 2 && GameCanvas.instance.getGameAction(code) == Canvas.FIRE
        && code != UiConstants.leftSoftKey && code != UiConstants.rightSoftKey && MainPage.instance.winType == 5) {
      // 群组标签页：按确认键弹出所选群的菜单
      int index = this.currentTab.getSelectedIndex();
      GroupInfo group;
      // Member status 4 or above picks popup row 4, a lower status row 3. The key is consumed even
      // when no group is at that index.
      if ((group = GroupCategoryList.getInstance().getGroup(index)) != null) {
        GameCanvas.setOverlay(group.memberStatus >= 4 ? new PopupMenu(this, menuLabels[4], menuCommands[4])
            : new PopupMenu(this, menuLabels[3], menuCommands[3]));
      }
      return true;
    }

    // Refreshes the group menu before the superclass handles the left soft key, so that handling
    // sees the selected group's commands.
    if (tabIndex == 2 && code == UiConstants.leftSoftKey && MainPage.instance.winType == 5) {
      this.showGroupMenu();
    }
    if (super.keyPressed(code)) {
      return true;
    }
    if (GameCanvas.instance.getGameAction(code) == Canvas.LEFT) {
      moveToPrevTab();
      return true;
    }
    if (GameCanvas.instance.getGameAction(code) == Canvas.RIGHT) {
      moveToNextTab();
      return true;
    }
    // With a popup open, the left key steps its selection. A two-entry menu runs its first command
    // directly, longer menus open the popup, and a one-entry or empty menu does nothing but still
    // consumes the key.
    if (code == UiConstants.leftSoftKey) {
      // The overlay must be a PopupMenu for the cast below.
      if (GameCanvas.getOverlay() != null) {
        ((PopupMenu) GameCanvas.getOverlay()).selectPrevious();
      } else if (commands.length == 2) {
        handleCommand(commands[0]);
      } else if (commands.length > 1) {
        showMenu();
      }
      return true;
    }
    // The right soft key closes an open overlay; otherwise it runs the menu's last command, e.g. 0
    // for root row 0 or 99 for menu row 1.
    if (code == UiConstants.rightSoftKey) {
      if (GameCanvas.getOverlay() != null) {
        GameCanvas.clearOverlay();
      } else if (commands.length > 0) {
        handleCommand(commands[commands.length - 1]);
      }
      return true;
    }
    if (GameCanvas.instance.getGameAction(code) == Canvas.FIRE) {
      if (defaultCode == -1) {
        showMenu();
      } else {
        handleCommand(defaultCode);
      }
      return true;
    }
    return false;
  }

  /**
   * Steps one tab left, clamped at 0. If slot 0 is empty it stays on slot 1: from tabIndex 1 with
   * no tabs[0], the target becomes 0 and then 1 again.
   */
  private void moveToPrevTab() {
    int code = Math.max(tabIndex - 1, 0);
    if ((this.tabs[code] == null)) {
      code += 1;
    }
    this.handleExit(code);
  }

  /**
   * Steps one tab right, clamped at slot 3, so pressing right on the news tab targets slot 3 again
   * and rebuilds the news list.
   */
  private void moveToNextTab() {
    int code;

    if ((code = Math.min(tabIndex + 1, tabs.length - 1)) == 2) {
      // 分组列表
      if ((scrollUp().winType == 4)) {
        code--;
      } else {
        if ((this.tabs[code] == null)) {
          this.setTab(GroupCategoryList.getInstance().buildView(), false);
        }
      }
    } else {
      if (code == 3) {
        // While reconnecting, the move is cancelled and an alert is shown unless one is already on
        // screen, so repeated presses do not stack alerts.
        if ((ConfigSession.reconnecting)) {
          if (!((GameCanvas.display.getCurrent() instanceof Alert))) {
            ScreenFlowController.showAlert("正在断线重连，请稍候再试。", (byte) 1);
            return;
          }

          return;
        }
        // A news container is built on each move to slot 3 and replaces the previous one through
        // setTab.
        this.setTab(openNewsList(), false);
      } else {
        // Covers the move from slot 0 to 1: an empty target slot falls back one step to the
        // current tab.
        if ((tabs[code] == null)) {
          code--;
        }
      }
    }

    this.handleExit(code);
  }

  /**
   * Sets the feed's current URL to its base URL when it is null or empty, then opens the list.
   */
  private static Container openNewsList() {
    NewsFeed newsFeed = NewsFeed.getInstance();
    if (newsFeed.currentUrl == null || newsFeed.currentUrl.equals("")) {
      newsFeed.currentUrl = NewsFeed.baseUrl;
    }

    return newsFeed.openNewsList();
  }

  /**
   * Picks the menu for a tab style. The main window maps style 3 to confirmCloseGroup, 4 to menu
   * row 0, 5 to showGroupMenu and 6 to the news feed's own menu, which stays unchanged while the
   * feed is busy. Other windows handle only styles 4 and 1, with root rows 1 and 0 and a default
   * of -1. Every path drops the stored popup and repaints.
   */
  public final void setMenuMode(byte style) {
    MainPage mainPage = this;

    if (mainPage.winType == 5) {
      switch (style) {
        case 3:
          mainPage.confirmCloseGroup();
          break;
        case 4:
          mainPage.labels = menuLabels[0];
          mainPage.commands = menuCommands[0];
          break;
        case 5:
          showGroupMenu();
          break;
        case 6:
          if (!NewsFeed.getInstance().busy) {
            mainPage.labels = NewsFeed.getInstance().getMenuLabels();
            mainPage.commands = NewsFeed.getInstance().getMenuCommands();
          }
          break;
        default:
          break;
      }
    } else {
      if (style == 4) {
        mainPage.labels = rootMenuLabels[1];
        mainPage.commands = rootMenuCommands[1];
        mainPage.defaultCode = -1;
      } else {
        if ((style == 1)) {
          mainPage.labels = rootMenuLabels[0];
          mainPage.commands = rootMenuCommands[0];
          mainPage.defaultCode = -1;
        }
      }
    }

    mainPage.popupMenu = null;
    GameCanvas.instance.repaint();
  }

  /**
   * Chooses the group tab menu. Row 8 is used when there are no groups, and row 5 when the
   * selected group's member status is neither 4 nor 5. Row 9 covers statuses 4 and 5 and the case
   * where no group is at the selection. currentTab must be the group list, since its selected
   * index is used as the group index.
   */
  private void showGroupMenu() {
    MainPage mainPage = this;
    if (GroupCategoryList.getInstance().groupCount == 0) {
      // 没有群组
      mainPage.labels = menuLabels[8];
      mainPage.commands = menuCommands[8];
    } else {
      int index = this.currentTab.getSelectedIndex();
      GroupInfo group = GroupCategoryList.getInstance().getGroup(index);
      if (group != null && group.memberStatus != 4 && group.memberStatus != 5) {
        mainPage.labels = menuLabels[5];
        mainPage.commands = menuCommands[5];
      } else {
        // 重新申请 查看属性 退出该群 搜索群组
        mainPage.labels = menuLabels[9];
        mainPage.commands = menuCommands[9];
      }
    }

    if (mainPage.popupMenu != null) {
      mainPage.popupMenu = null;
    }

    mainPage.defaultCode = -1;
  }

  /**
   * Chooses the buddy-tree menu: row 2 with no selected contact, canSendIvr when the current tab's
   * first child is the BuddyTree, and row 0 otherwise. It then drops the stored popup and sets the
   * default to -1 so FIRE opens the menu. currentTab must have at least one child.
   */
  public final void confirmCloseGroup() {
    MainPage mainPage = this;
    if (MainPage.getSelectedContact() == null) {
      mainPage.labels = menuLabels[2];
      mainPage.commands = menuCommands[2];
    } else {
      if (getSelectedNode().children[0] instanceof BuddyTree) {
        mainPage.canSendIvr();
      } else {
        mainPage.labels = menuLabels[0];
        mainPage.commands = menuCommands[0];
      }
    }

    if (mainPage.popupMenu != null) {
      mainPage.popupMenu = null;
    }

    mainPage.defaultCode = -1;
  }

  /**
   * Needs a non-null selected contact, which confirmCloseGroup checks before calling. A contact
   * whose nickname equals the fixed literal, or a type-3 contact while logged out, gets row 6 when
   * client_config value 2 is "1" and row 10 otherwise. A logged-in type-3 contact gets root row 2,
   * and all others get row 1. Unlike its caller, it leaves defaultCode and popupMenu alone.
   */
  public final void canSendIvr() {
    Contact2 contact = MainPage.getSelectedContact();
    MainPage mainPage = this;
    if ("手机通讯录".equals(contact.nickname)) {
      if ((ConfigSession.getConfigValue("client_config", (byte) 2).equals("1"))) {
        mainPage.labels = menuLabels[6];
        mainPage.commands = menuCommands[6];
      } else {
        mainPage.labels = menuLabels[10];
        mainPage.commands = menuCommands[10];
      }
    } else {
      if ((contact.type == 3)) {
        if (!ConfigSession.logged) {
          if ((ConfigSession.getConfigValue("client_config", (byte) 2).equals("1"))) {
            mainPage.labels = menuLabels[6];
            mainPage.commands = menuCommands[6];
          } else {
            mainPage.labels = menuLabels[10];
            mainPage.commands = menuCommands[10];
          }
        } else {
          mainPage.labels = rootMenuLabels[2];
          mainPage.commands = rootMenuCommands[2];
        }
      } else {
        mainPage.labels = menuLabels[1];
        mainPage.commands = menuCommands[1];
      }
    }
  }

  /**
   * Files a container into its slot by style: 4 to slot 0, 1 or 3 to slot 1, 5 to slot 2, 6 to
   * slot 3. Any other style is ignored without error, and a new container replaces whatever the
   * slot held.
   */
  public final void setTab(Container tab, boolean repaint) {
    if (tab.style == 4) {
      tabs[0] = tab;
    } else {
      if (tab.style == 1 || tab.style == 3) {
        tabs[1] = tab;
      } else {
        if (tab.style == 5) {
          tabs[2] = tab;
        } else {
          if (tab.style == 6) {
            tabs[3] = tab;
          }
        }
      }
    }

    if (repaint) {
      GameCanvas.instance.repaint();
    }
  }

  /**
   * Switches to tab index and updates side state. Moving to an empty slot 0 keeps the current
   * index, while a filled slot 0 flushes the cache first. Going from slot 0 to 1 stops the media
   * player, and slot 3 refreshes the news menu.
   */
  public final void handleExit(int index) {
    if (index == 0) {
      if (tabs[0] == null) {
        index = tabIndex;
      } else {
        CacheManager.getInstance().flush();
      }
    } else {
      if (index == 1 && tabIndex == 0) {
        MediaManager.stopPlayer();
      }
    }

    tabIndex = index;
    if (index == 3) {
      // 刷新新闻列表菜单
      NewsFeed.refreshMenu();
    }

    // 保持所选标签在标签栏的可见范围内
    if (TabBar.firstTab > index) {
      // firstTab only steps back by one, which is enough while navigation moves one tab at a time.
      TabBar.firstTab--;
    }
    // With 3 visible slots, firstTab 0 and index 3, 3 - 0 >= 3, so firstTab becomes min(1, 4 - 3)
    // = 1.
    if (index - TabBar.firstTab >= TabBar.visibleSlots) {
      TabBar.firstTab = Math.min(TabBar.firstTab + 1, tabs.length - TabBar.visibleSlots);
    }
    // An empty slot 0 is never shown as the first visible tab.
    if (TabBar.firstTab == 0 && tabs[0] == null) {
      TabBar.firstTab = 1;
    }

    // tabs[index] must be non-null here; the fallbacks above and in the move methods only cover
    // slot 0 and the neighbouring slots they check.
    this.attachTo(tabs[index]);
    this.setMenuMode(tabs[index].style);
    GameCanvas.instance.repaint();
  }

  /**
   * Makes tab the single displayed child (children[0]), resets the selection to the first item and
   * sets this page as the tab's parent.
   */
  public final void attachTo(Container tab) {
    currentTab = tab;
    this.children[0] = tab;
    selectedIndex = 0;
    tab.setParent(this);
  }

  private Container getSelectedNode() {
    return currentTab;
  }

  /**
   * Draws two triangle arrows in the bottom bar whose shades show the scroll position, and returns
   * silently when there is nothing to scroll. Exceptions are printed and swallowed so painting
   * goes on.
   */
  public final void paintScrollBar(Graphics g) {
    try {
      g.getClipX();
      g.getClipY();
      g.getClipWidth();
      g.getClipHeight();

      Container tab;
      if ((tab = currentTab) != null) {
        int scroll;

        if ((tab.children[0] instanceof BuddyTree)) {
          BuddyTree tree;
          if ((tree = (BuddyTree) tab.children[0]).treeRows == null
              || tree.treeRows.size() == 0) {
            return;
          }

          // The tree's content height is the value at index 2 of the last row's first int array,
          // plus the group row height, plus one item row per remaining element when index 5 holds
          // 1. For example, 200 + 20 + 3 * 18 = 274.
          Vector lastRow = (Vector) tree.treeRows.elementAt(tree.treeRows.size() - 1);
          int[] rowInfo = (int[]) lastRow.elementAt(0);
          int contentHeight = rowInfo[2] + tree.groupRowHeight;
          if (rowInfo[5] == 1) {
            contentHeight += tree.itemRowHeight * (lastRow.size() - 1);
          }

          int range;
          if ((range = contentHeight - tree.height) <= 0) {
            return;
          }

          // Scales the scroll position to 0..255 over the scrollable range. A content height of
          // 274 with tree height 200 gives range 74, so scrollY 37 gives 37 * 255 / 74 = 127.
          scroll = tree.scrollY * 255 / range;
        } else {
          int range;
          if ((range = tab.getHeight2() - tab.height) <= 0) {
            return;
          }
          scroll = tab.scrollOffset * 255 / range;
        }

        // 上下箭头的颜色随滚动位置渐变
        int fgColor = (255 - scroll << 16) + (255 - scroll << 8) + 255;
        int shColor = (scroll << 16) + (scroll << 8) + 255;

        int fontHeight = g.getFont().getHeight();
        // The arrow size comes from the font: a 15-pixel font gives size 6, so rows are 1 to 11
        // pixels wide, centred horizontally and stacked vertically inside the bottom bar.
        int arrowSize = (fontHeight - 3) / 2;
        int arrowX = (this.width - arrowSize - 1) / 2;
        int arrowTopY = this.height - UiConstants.barHeight + (UiConstants.barHeight - arrowSize * 2 - 1) / 2;

        g.setColor(fgColor);
        for (int b = 0; b < arrowSize; b++) {
          g.drawLine(arrowX - b, arrowTopY + b, arrowX + b, arrowTopY + b);
        }

        // The down arrow widens upward from its lowest row, so it points down. Size 6 puts the up
        // arrow on rows top+0..5 and the down arrow on rows top+8..13, leaving a two-row gap.
        int arrowBottomY = arrowTopY + 2 * arrowSize + 1;
        g.setColor(shColor);
        for (int b = 0; b < arrowSize; b++) {
          g.drawLine(arrowX - b, arrowBottomY - b, arrowX + b, arrowBottomY - b);
        }
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
      new StringBuffer().append("画滚动标签的时候出现错误：").append(e.toString()).toString();
      return;
    }
  }

  /**
   * Returns the tree's selection, or null when no BuddyTree exists yet.
   */
  public static Contact2 getSelectedContact() {
    if (BuddyTree.getInstance() != null) {
      return BuddyTree.getInstance().getSelected();
    }
    return null;
  }

  /**
   * Refreshes the menu from the selected contact. When logged in, a contact of kind -8 or type 3
   * gets root row 2 and anything else (or no selection) gets root row 0, leaving popupMenu as is.
   * When logged out, it acts only in the main window with a selection and existing labels. A
   * contact with a sipUri follows the type rules of canSendIvr; one without gets the config-flag
   * rows 6/10 for kind -8 and row 1 otherwise, and the stored popup is then dropped.
   */
  public final void canSendIvrSelf() {
    Contact2 contact = MainPage.getSelectedContact();
    if (ConfigSession.logged) {
      if (contact == null || (contact.kind != -8 && (contact.type != 3))) {
        labels = rootMenuLabels[0];
        commands = rootMenuCommands[0];
        return;
      }
      labels = rootMenuLabels[2];
      commands = rootMenuCommands[2];
      return;
    }
    if (winType == 5 && (contact != null) && labels != null) {
      if (contact.sipUri != null) {
        if ((contact.type == 3)) {
          if (!ConfigSession.logged) {
            if ((ConfigSession.getConfigValue("client_config", (byte) 2).equals("1"))) {
              labels = menuLabels[6];
              commands = menuCommands[6];
            } else {
              labels = menuLabels[10];
              commands = menuCommands[10];
            }
          } else {
            labels = rootMenuLabels[2];
            commands = rootMenuCommands[2];
          }
        } else {
          labels = menuLabels[1];
          commands = menuCommands[1];
        }
      } else {
        if (contact.kind == -8) {
          if ((ConfigSession.getConfigValue("client_config", (byte) 2).equals("1"))) {
            labels = menuLabels[6];
            commands = menuCommands[6];
          } else {
            labels = menuLabels[10];
            commands = menuCommands[10];
          }
        } else {
          labels = menuLabels[1];
          commands = menuCommands[1];
        }
      }

      if (popupMenu != null) {
        popupMenu = null;
      }
    }
  }
}
