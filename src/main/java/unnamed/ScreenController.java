/*
 * Drives the application's screen flow from one shared controller: callers set the static state
 * code and call showState, which either starts a connection step (installing a splash or welcome
 * screen and calling into ChatSession) and returns, or builds a screen through one of the private
 * build methods and installs it on MainCanvas. The build methods read their inputs from
 * MainScreen.sessionParams, ChatSession statics and BuddyList, and several consume one-shot values
 * by clearing or removing them after use (feeText, PGGroupInfo, ContactorInfo, sel). Most screens
 * share one pattern: a MainScreen with soft-key labels and IDs, an ItemPanel body reached as
 * parent2, items added in a fixed order, vertical layout and an initial focus index that depends
 * on that order. onSessionReady picks the first screen after login, and the static alert helpers
 * show a platform Alert that returns to MainCanvas when dismissed.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton screen factory and dispatcher; every screen change in the shown code goes through
 * showState on the shared instance, which keeps the last screen built in currentScreen.
 */
public final class ScreenController
{
  /**
   * Shared controller, created on the first getInstance call; onSessionReady and case 11 of
   * showState reach the controller through it.
   */
  public static ScreenController instance;

  /**
   * MIDlet used to look up the Display for every alert and to end the application when showState
   * fails; it must be assigned before either happens.
   */
  public static MIDlet midlet;

  /**
   * Screen code read by showState; starts at 0, which loads sound settings and moves on to 9, the
   * config-fetch step of startup.
   */
  public static byte state = 0;

  /**
   * Last panel built by showState; it is installed as the main screen and its width positions the
   * popup, and cases that return early leave it unchanged.
   */
  private Panel currentScreen;

  /**
   * When set, a request for the main menu (state 11) disconnects and shows the error screen
   * instead; buildErrorScreen sets it for error code -100.
   */
  public static volatile boolean reconnecting = false;
  public static boolean loginPending;

  public T9TextField numberInput;

  /**
   * Private so that the only instance comes from getInstance.
   */
  private ScreenController()
  {
  }

  /**
   * Returns the shared controller, creating it lazily on the first call without any locking.
   */
  public static final ScreenController getInstance()
  {
    if(instance == null)
    {
      instance = new ScreenController();
    }

    return instance;
  }

  /**
   * Maps the current state code to a screen and installs it. Cases that start network work install
   * a splash or welcome screen themselves and return early; the rest store a built panel in
   * currentScreen and fall through to the shared tail, which closes a leftover overlay, installs
   * the panel and shows the popup bar. Any Throwable raised while building or installing is caught
   * at the end, reported in an alert and followed by notifyDestroyed, so a failing builder ends
   * the MIDlet.
   */
  public final void showState()
  {
    try
    {
      switch(state)
      {
        case 0:
        {
          // Startup: load the sound settings, then switch to state 9 and recurse so the launch
          // continues straight into the config fetch.
          ChatSession.loadSoundSettings();
          state = 9;
          showState();
          return;
        }

        case 1:
        {
          // States 1 and 26 share one builder; the state value passed in picks the title, the
          // second key label and the screen code.
          currentScreen = buildConfirmQuitScreen((int) state);
          break;
        }

        case 2:
        {
          // Registration runs behind a splash screen; returning here keeps the splash installed
          // instead of reaching the shared tail.
          MainCanvas.setMainScreen(new SplashScreen());
          ChatSession.getInstance().startRegistration();
          return;
        }

        case 4:
        {
          currentScreen = buildErrorScreen();
          break;
        }

        case 7:
        {
          currentScreen = buildLoadingScreen();
          break;
        }

        case 8:
        {
          currentScreen = buildVersionUpdateScreen();
          break;
        }

        case 9:
        {
          // Clears the stop flags of the reader and connection threads and the busy flag before
          // fetching config, so a fresh start works after an earlier stop.
          PacketReader.stopped = false;
          ConnectionThread.stopped = false;
          MainScreen.busyFlag = false;

          try
          {
            MainCanvas.setMainScreen(new SplashScreen());
            // Fetches the system configuration; the splash stays on screen while it runs.
            ChatSession.fetchSystemConfig(0);
            return;
          }
          catch(Exception e)
          {
            // A failure stores error code 911 and shows the error screen, which maps 911 to a
            // resource-load message with only a quit key.
            StringUtil.putParam("error", "911");
            state = 4;
            showState();
            return;
          }
        }

        case 11:
        {
          // A main-menu request during reconnection is turned into a disconnect followed by the
          // error screen.
          if(reconnecting)
          {
            ChatSession.getInstance().disconnect(true);
            state = 4;
            ScreenController.getInstance().showState();
            return;
          }

          // Normal main menu; the overlay check below leaves the overlay open only when this page
          // is a MainMenuPage.
          currentScreen = buildMainMenuScreen();
          break;
        }

        case 12:
        {
          currentScreen = buildGroupManageScreen();
          break;
        }

        case 13:
        {
          currentScreen = buildGroupEditScreen(false);
          break;
        }

        case 14:
        {
          currentScreen = buildGroupEditScreen(true);
          break;
        }

        case 15:
        {
          currentScreen = buildAddBuddyScreen();
          break;
        }

        case 16:
        {
          currentScreen = buildAddBuddyApplyScreen();
          break;
        }

        case 18:
        {
          currentScreen = buildStatusScreen();
          break;
        }

        case 20:
        {
          currentScreen = buildMoveContactScreen();
          break;
        }

        case 21:
        {
          currentScreen = buildPersonalInfoScreen();
          break;
        }

        case 22:
        {
          currentScreen = buildContactSelectScreen();
          break;
        }

        case 24:
        {
          currentScreen = buildMatchFriendScreen();
          break;
        }

        case 25:
        {
          currentScreen = buildServiceMenuScreen();
          break;
        }

        case 26:
        {
          currentScreen = buildConfirmQuitScreen((int) state);
          break;
        }

        case 27:
        {
          currentScreen = buildMatchResultScreen();
          break;
        }

        case 30:
        {
          currentScreen = buildLocalNameScreen();
          break;
        }

        case 31:
        {
          currentScreen = buildBlacklistScreen();
          break;
        }

        case 32:
        {
          currentScreen = buildSelectBuddyScreen();
          break;
        }

        case 33:
        {
          currentScreen = buildOnlineDisplayScreen();
          break;
        }

        case 36:
        {
          currentScreen = buildSmsSettingsScreen();
          break;
        }

        case 37:
        {
          currentScreen = buildSoundSettingsScreen();
          break;
        }

        case 39:
        {
          currentScreen = buildContactorInfoScreen();
          break;
        }

        case 40:
        {
          currentScreen = buildHelpMenuScreen();
          break;
        }

        case 41:
        {
          currentScreen = buildHelpScreen((byte) 41);
          break;
        }

        case 42:
        {
          currentScreen = buildHelpScreen((byte) 42);
          break;
        }

        case 43:
        {
          currentScreen = buildHelpScreen((byte) 43);
          break;
        }

        case 44:
        {
          currentScreen = buildDeleteContactScreen();
          break;
        }

        case 45:
        {
          currentScreen = buildSystemConfigScreen();
          break;
        }

        case 46:
        {
          currentScreen = buildContactMenuScreen();
          break;
        }

        case 47:
        {
          currentScreen = buildGroupMessageMenuScreen();
          break;
        }

        case 48:
        {
          currentScreen = buildSettingsMenuScreen();
          break;
        }

        case 49:
        {
          currentScreen = buildPersonalMenuScreen();
          break;
        }

        case 51:
        {
          currentScreen = buildAuthorityConfigScreen();
          break;
        }

        case 53:
        {
          // Reconnect after the connection dropped: invalidate the live sessions.
          if(!ChatSession.reconnecting)
          {
            // Runs only once per reconnection: the flag set below makes further visits to state 53
            // return without doing anything while it stays set.
            MainCanvas.instance.addItem("断线重连...", -1);
            ChatSession.getInstance().disconnect(false);
            // Set after the disconnect call so the conversation sweep and config fetch below
            // happen once for this reconnection.
            ChatSession.reconnecting = true;

            ConversationList conversationList = ConversationList.getInstance();
            Vector conversations = conversationList.items2;

            // The null check inside the loop condition lets a missing conversation vector end the
            // loop with no work.
            for(int i = 0; conversations != null && i < conversations.size(); i++)
            {
              Conversation conversation = (Conversation) conversations.elementAt(i);

              // Skips conversations already invalidated (timestamp -1) and those whose maxLines is
              // 13; only the rest are touched.
              if(conversation.timestamp != -1 && conversation.maxLines != 13)
              {
                // Conversations in states 2, 4 or 5 get a notice and timestamp -1, which also
                // keeps a later sweep from appending the notice twice.
                if(conversation.state == 2 || conversation.state == 5 || conversation.state == 4)
                {
                  conversation.appendNotice(null, "断线重连发生，当前会话失效。", true);
                  conversation.timestamp = -1;
                }

                // Every conversation that passed the first test is hidden, whether or not it
                // received the notice.
                conversation.setVisible(false);
              }
            }

            // Restarts the login chain from the config fetch; no screen is built here, so the
            // method returns before the shared tail.
            ChatSession.fetchSystemConfig(0);
          }

          return;
        }

        case 55:
        {
          currentScreen = buildHelpScreen((byte) 55);
          break;
        }

        case 56:
        {
          currentScreen = buildMessageHistoryScreen();
          break;
        }

        case 57:
        {
          currentScreen = buildGroupInfoScreen();
          break;
        }

        case 58:
        {
          currentScreen = buildGroupSearchScreen();
          break;
        }

        case 59:
        {
          currentScreen = buildGroupSearchResultScreen();
          break;
        }

        case 60:
        {
          currentScreen = buildApplyJoinGroupScreen();
          break;
        }

        case 73:
        {
          // Shows the current conversation; showConversation returns the panel that is installed
          // by the shared tail.
          Conversation conversation = ConversationList.getInstance().getCurrent(true);
          currentScreen = ChatBottomBar.showConversation(conversation);

          // Hidden conversations other than type 4 (voice chat) switch the bar to menu type 8 and refresh
          // the send limit for that conversation.
          if(!conversation.visible && conversation.type != 4)
          {
            // The cast relies on showConversation returning a ChatBottomBar.
            ChatBottomBar chatBar = (ChatBottomBar) currentScreen;
            chatBar.setMenuType((byte) 8);
            chatBar.updateSendLimit(conversation);
          }
          break;
        }

        case 74:
        {
          currentScreen = buildClientObsoleteScreen();
          break;
        }

        case 75:
        {
          MainCanvas.setMainScreen(new SplashScreen());
          // The navigation handler is bound to the splash just installed, so the cast of
          // getMainScreen succeeds; states 75, 76 and 79 differ only in the arguments, here mode 1
          // with login values 1 and 1.
          ChatSession.getInstance().applyLoginState(new NaviConnectionHandler((SplashScreen) MainCanvas.getMainScreen(), null, 1), 1, 1);
          return;
        }

        case 76:
        {
          MainCanvas.setMainScreen(new SplashScreen());
          // Same path as state 75 with handler mode 2 and login values 1 and 2.
          ChatSession.getInstance().applyLoginState(new NaviConnectionHandler((SplashScreen) MainCanvas.getMainScreen(), null, 2), 1, 2);
          return;
        }

        case 77:
        {
          currentScreen = buildHelpScreen((byte) 77);
          break;
        }

        case 78:
        {
          currentScreen = buildConfirmDialog();
          break;
        }

        case 79:
        {
          MainCanvas.setMainScreen(new SplashScreen());
          // Same path as state 75 with handler mode 4 and login values 2 and 4.
          ChatSession.getInstance().applyLoginState(new NaviConnectionHandler((SplashScreen) MainCanvas.getMainScreen(), null, 4), 2, 4);
          return;
        }

        case 80:
        {
          try
          {
            // Like state 9 but behind a welcome screen; an exception here is swallowed and no
            // error screen is shown.
            MainCanvas.setMainScreen(new WelcomeScreen());
            ChatSession.fetchSystemConfig(0);
            return;
          }
          catch(Exception e)
          {
            return;
          }
        }

        case 100:
        {
          // State 100 shows the waiting placeholder and state 101 the full permission form; both
          // use screen code 100.
          currentScreen = buildFriendPermissionScreen(true);
          break;
        }

        case 101:
        {
          currentScreen = buildFriendPermissionScreen(false);
          break;
        }

        // An unlisted state leaves currentScreen as it was, so the previous panel is installed
        // again; if none was built yet the null panel makes the tail throw into the catch below.
        default:
          break;
      }

      // An overlay left open is closed when the new panel is not a MainMenuPage and the login flag
      // is not set.
      if(!(currentScreen instanceof MainMenuPage) && MainCanvas.getOverlay() != null && !PrinofenMIDlet.loggedIn)
      {
        PrinofenMIDlet.loggedIn = false;
        MainCanvas.closeOverlay();
      }

      // Stops the splash animation before the main screen is replaced.
      SplashScreen.running = false;
      MainCanvas.setMainScreen(currentScreen);

      int x, y, w, h, bHeight;

      // Popup bar geometry: width is three quarters of the screen, height is the larger of
      // rowHeight+1 and the icon frame height+2 (16 when the icon is missing), and the text sits
      // vertically centred. Example: screen 240, rowHeight 20, icon 16 and font 16 give w 180, h
      // max(21,18)=21, y (21-16)/2+1=3 and x 240-180=60, so the bar is right-aligned. showPopup
      // takes y before x.
      w = MainCanvas.screenWidth * 3 / 4;
      h = Math.max(BarPanel.rowHeight + 1, (ResourceManager.iconGroup != null && ResourceManager.iconGroup[19] != null ? ResourceManager.iconGroup[19].frameHeight : (short) 16) + 2);
      y = (h - Config.plainFont.getHeight()) / 2 + 1;
      x = currentScreen.width - w;
      bHeight = BarPanel.rowHeight + 1;

      MainCanvas.instance.showPopup(null, 1, w, y, x, bHeight, 0xFFFFFF, 0x45839D);
    }
    catch(Throwable th)
    {
      // Appends the throwable's message to a localized prefix, then ends the MIDlet through
      // notifyDestroyed.
      showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_ZYBZ") + th.getMessage(), (byte) 1);
      midlet.notifyDestroyed();
    }
  }

  /**
   * Builds the screen-82 confirmation dialog with OK (65537) and cancel (0) keys, showing
   * ChatSession.feeText as its only item; the text is cleared afterwards, so it must be set again
   * before each build.
   */
  private Panel buildConfirmDialog()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 82, (byte) 10, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KTAL_TITLE"), actions, IDs, IDs[0]);
    screen.listener = screen;

    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem content = new TextIconItem(null, ChatSession.feeText, 1001);
    content.width = screen.parent2.width;
    content.wrapText = false;
    content.alignment = 1;
    content.enabled = false;

    screen.parent2.addItem(content, false);

    screen.parent2.layoutVertical();

    // Consumes the fee text so a later dialog does not show stale content.
    ChatSession.feeText = null;

    return screen;
  }

  /**
   * Builds the version update prompt for screen 7. ChatSession.upgrade picks between two texts and
   * the second key label; both variants use key IDs 1 and 0 with 1 as default.
   */
  private SoftKeyBar buildVersionUpdateScreen()
  {
    String message, title;

    MainScreen.sessionParams.get("error");

    title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BBGXTS");

    MainScreen screen;
    // Both branches list the bundled and current client versions; only the closing sentence and
    // the second key label differ.
    if(ChatSession.upgrade)
    {
      message = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BBGXTSBXNR")
                      + "2.2.0" + "\n"
                      + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MQZXBBS") + ChatSession.getInstance().clientVersion
                      + "\n" + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XYSJDZXCKDL");

      screen = new MainScreen((byte) 7, (byte) 11, title,
                              new String[] {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MFXZ"),
                                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")}, new int[] {1, 0}, 1);
    }
    else
    {
      message = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BBGXTSBXNR") + "2.2.0" + "\n"
            + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MQZXBBS") + ChatSession.getInstance().clientVersion + "\n"
            + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BBGXJYXZNR");

      screen = new MainScreen((byte) 7, (byte) 11, title,
                              new String[] {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MFXZ"),
                                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_JXSY")}, new int[] {1, 0}, 1);
    }

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    // The item panel must be attached and laid out before parent2.width is read for the content
    // item.
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // One centred, non-wrapping text item holds the whole multi-line message; layoutCentered
    // places it in the middle of the body.
    TextIconItem content = new TextIconItem(null, message, 1301);
    content.enabled = false;
    content.wrapText = false;
    content.width = screen.parent2.width;
    content.alignment = 1;
    screen.parent2.addItem(content, false);
    screen.parent2.layoutCentered();

    return screen;
  }

  /**
   * Builds the screen-81 prompt for a client marked unusable, with a fixed message and keys 1
   * (download) and 0 (quit), using the same layout as the update prompt.
   */
  private SoftKeyBar buildClientObsoleteScreen()
  {
    String message, title;

    title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BBGXTS");

    message = "您目前所使用的客户端已被列为不可用版本，请下载最新客户端，如果已经是最新版本请咨询当场10086。是否确认下载最新客户端？";

    MainScreen screen = new MainScreen((byte) 81, (byte) 11, title,
                                       new String[] {"下载", PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")},
                                       new int[] {1, 0}, 1);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    TextIconItem content = new TextIconItem(null, message, 1301);
    content.enabled = false;
    content.wrapText = false;
    content.width = screen.parent2.width;
    content.alignment = 1;
    screen.parent2.addItem(content, false);
    screen.parent2.layoutCentered();

    return screen;
  }

  /**
   * Builds the screen-6 error page from the "error" session parameter. A numeric code selects the
   * title, message and soft keys by range; a missing or non-numeric value takes the last branch,
   * where PrinofenMIDlet.networkBusy decides between offering relogin and quitting. The raw
   * parameter is appended in brackets after the message.
   */
  private SoftKeyBar buildErrorScreen()
  {
    // Removes the splash tip currently on the canvas before the error page replaces the splash.
    MainCanvas.instance.removeItem(SplashScreen.tips[SplashScreen.tipIndex]);

    // Integer.valueOf throws for null or non-numeric text; the empty catch leaves error null so
    // the non-numeric branch is used.
    String errorString = (String) MainScreen.sessionParams.get("error");
    Integer error = null;

    try
    {
      error = Integer.valueOf(errorString);
    }
    catch(Exception e)
    {
    }

    String message = null;
    String title;
    String[] actions;
    int[] IDs;
    int defaultOption;

    if(error != null)
    {
      int code = error.intValue();

      // Codes 98, 99, 401, 404 and 410 get two keys, IDs 1 and 3, with the second (quit, 3) as
      // default; 98 and 99 have their own messages and the rest share one.
      if(code == 98 || code == 99 || code == 404 || code == 401 || code == 410)
      {
        title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KTIIC");

        IDs = new int[] {1, 3};
        defaultOption = IDs[1];
        actions = new String[]
        {
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KT"),
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
        };

        if(code == 98)
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVICE_LOGOFF");
        else if(code == 99)
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVICE_CLOSE");
        else
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVICE_UNAVAILABLE");
      }
      else if(code == 100 || code == 403)
      {
        // Codes 100 and 403 offer only quit (ID 3).
        title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CSH");

        if(code == 100)
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVICE_PAUSED");
        else
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVICE_FORBIDDEN");

        IDs = new int[] {3};
        defaultOption = IDs[0];
        actions = new String[] {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")};
      }
      else if(code == 911)
      {
        // Code 911, stored by showState when the config fetch fails, offers only quit with a fixed
        // resource-load message.
        title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CSH");
        message = "登录资源加载失败，请退出重新运行，必要时请重新下载安装！";

        IDs = new int[] {3};
        defaultOption = IDs[0];
        actions = new String[] {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")};
      }
      else if(code == -200 || code == -300 || code == -350)
      {
        // Network failures -200, -300 and -350 get three keys: relogin (2, default), connection
        // test (4) and quit (3).
        title = "联网失败";

        if(code == -200)
          message = "请在联网提示的时候，选择\"是\"，才可以使用本客户端，如您选择的是\"否\"，请退出程序，重新启动。";
        else if(code == -300)
          message = "本客户端需要使用手机cmwap接入点，请退出之后，确定接入点正确再重新启动。接入点设置可以参考手机说明书或者致电10086。";
        else
          message = "当前网络不可用。";

        IDs = new int[] {2, 4, 3};
        defaultOption = IDs[0];
        actions = new String[]
        {
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RELOGIN"),
          "连接测试",
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
        };
      }
      else
      {
        title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CSH");

        if(code == -100)
        {
          // Code -100 marks reconnection and asks the application to exit; the message stays null
          // and the page is still built.
          reconnecting = true;
          PrinofenMIDlet.exitApp();
        }
        else if(code == 420)
        {
          // Code 420 is checked before the 400-499 range so it gets its own fixed message.
          message = "飞信号或手机号不正确，请尝试重新登陆或咨询当场10086。";
        }
        else if(code == 500 || code == 530)
        {
          // 500 and 530 share the internal server error text.
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SERVER_INTERNAL_ERROR");
        }
        else if(code >= 400 && code < 500)
        {
          // Remaining 4xx codes, such as 405, get the bad-request text; 401, 403, 404, 410 and 420
          // were caught earlier.
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_BAD_REQUEST");
        }
        else
        {
          // Any other number, for example 600 or -1, gets the generic server-error text with the
          // relogin keys.
          message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVER_ERROR_QUIT");
        }

        IDs = new int[] {2, 4, 3};
        defaultOption = IDs[0];
        actions = new String[]
        {
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RELOGIN"),
          "连接测试",
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
        };
      }
    }
    else // error message not built from integer
    {
      title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CSH");

      // onSessionReady sets networkBusy, so before a session is ready a non-numeric error offers
      // relogin and afterwards it offers only quit.
      if(!PrinofenMIDlet.networkBusy)
      {
        message = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_INFO_SERVER_ERROR_QUIT");

        IDs = new int[] {2, 4, 3};
        defaultOption = IDs[0];
        actions = new String[]
        {
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RELOGIN"),
          "连接测试",
          PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
        };
      }
      else
      {
        message = "数据错误，请退出程序，重新登陆。";

        IDs = new int[] {3};
        defaultOption = IDs[0];
        actions = new String[] {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")};
      }
    }

    // The soft-key layout depends on the key count: three keys such as {2, 4, 3} give layout 11, a
    // single quit key gives layout 1.
    byte softkeyLayout = (byte) (IDs.length > 1 ? 11 : 1);

    MainScreen screen = new MainScreen((byte) 6, softkeyLayout, title, actions, IDs, defaultOption);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();
    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Example: message text M with error "404" shows as "M[404]"; a null message or code is passed
    // to StringUtil.concat as it is.
    TextIconItem content = new TextIconItem(null, StringUtil.concat(new String[] {message, "[", errorString, "]"}), 1301);
    content.enabled = false;
    content.wrapText = false;
    content.width = screen.parent2.width;
    content.alignment = 1;
    screen.parent2.addItem(content, false);
    screen.parent2.layoutCentered();

    return screen;
  }

  /**
   * Opens the main menu page in mode 5 and selects the menu that matches the currently selected
   * tab.
   */
  private SoftKeyBar buildMainMenuScreen() throws Exception
  {
    MainMenuPage page = MainMenuPage.open((byte) 5);
    page.setMenu(page.tabs[MainMenuPage.currentTab].kind);

    return page;
  }

  /**
   * Builds screen 33 for choosing a buddy group with OK (65537) and cancel (0). The "opttype"
   * session parameter must be present, since equals is called on it; only "addChat2buddy" gives
   * the title line text.
   */
  private SoftKeyBar buildSelectBuddyScreen()
  {
    MainScreen screen = new MainScreen((byte) 33, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZYHZ"),
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    String title = " ";
    String opttype = (String) MainScreen.sessionParams.get("opttype");

    if(opttype.equals("addChat2buddy"))
    {
      title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZYJRDHYZ");
    }

    TextIconItem nameFieldTitle = new TextIconItem(null, title, 1);
    nameFieldTitle.wrapText = false;
    nameFieldTitle.width = screen.parent2.width;
    nameFieldTitle.alignment = 1;

    // The group drop-down starts on the group of the group header buddy when its name is in the
    // list.
    DropDownBox buddyGroups = buildGroupSelector(BuddyList.getInstance().getGroupHeaderBuddy().getDisplayName());
    buddyGroups.width = screen.parent2.width;

    TextIconItem groupNameTitle = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZHYMC"), 105);
    groupNameTitle.wrapText = true;
    groupNameTitle.alignment = 1;
    groupNameTitle.width = screen.parent2.width;
    groupNameTitle.enabled = false;

    T9TextField groupNameEdit = new T9TextField(Config.typeSwitch);
    groupNameEdit.width = screen.parent2.width;
    groupNameEdit.maxLength = 64;

    screen.parent2.addItem(nameFieldTitle, false);
    screen.parent2.addItem(buddyGroups, false);
    screen.parent2.addItem(groupNameTitle, false);
    screen.parent2.addItem(groupNameEdit, false);
    // Index 1 is the group drop-down, after the title line at index 0.
    screen.parent2.setSelectedIndex(1, false);
    screen.parent2.layoutVertical();

    return screen;
  }

  /**
   * Builds the group editor: true gives rename mode (screen 14, field filled from the "grp"
   * session parameter), false gives new-group mode (screen 13, empty field). The field allows 64
   * characters and gets focus at index 1.
   */
  private SoftKeyBar buildGroupEditScreen(boolean bool)
  {
    int screenView = bool ? 14 : 13;
    String titleText = bool ? PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MOD_GRP") : PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XJYHZ");

    // Initialise the screen
    MainScreen screen = new MainScreen((byte) screenView, (byte) 11, titleText,
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Group Edit (Text Box)
    TextIconItem groupEditText = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZM"), 1301);
    groupEditText.enabled = false;
    groupEditText.wrapText = true;
    groupEditText.width = screen.parent2.width;
    groupEditText.alignment = 1;

    // Group Edit
    T9TextField groupEditField = new T9TextField(Config.typeSwitch);
    groupEditField.width = screen.parent2.width;
    groupEditField.maxLength = 64;
    groupEditField.setText("");

    if(bool)
    {
      // In rename mode "grp" must hold a ContactInfo; its display name becomes the starting text.
      groupEditField.setText(((ContactInfo) MainScreen.sessionParams.get("grp")).getDisplayName());
    }

    // Add the items.
    screen.parent2.addItem(groupEditText, false);
    screen.parent2.addItem(groupEditField, false);
    screen.parent2.layoutVertical();

    // Default Focus
    screen.parent2.setSelectedIndex(1, false);
    return screen;
  }

  /**
   * Builds screen 12 with three radio options for the group in the "grp" session parameter: create
   * a group, rename it or delete it, the latter two labelled with its name.
   */
  private SoftKeyBar buildGroupManageScreen()
  {
    // Initialise the screen
    MainScreen screen = new MainScreen((byte) 12, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YHGLZ"),
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    ContactInfo groupContact = (ContactInfo) MainScreen.sessionParams.get("grp");

    RadioItem[] items = new RadioItem[3];
    // Only the create option starts checked, and focus starts on it at index 0.
    items[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XJYHZ"), true, 0);
    items[1] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MOD_GRP") + ": " + groupContact.getDisplayName(), false, 0);
    items[2] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_GRP") + ": " + groupContact.getDisplayName(), false, 0);

    for(int i = 0; i < items.length; i++)
    {
      items[i].width = screen.parent2.width;
      items[i].wrapText = true;
      items[i].alignment = 1;

      // Built-in groups can only be added to, not renamed or deleted.
      if(groupContact.groupType < 0 && i > 0)
      {
        items[i].setFocusedState(false);
      }

      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();

    // Default Focus
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Opens the main menu page in mode 4, used for the loading state.
   */
  private SoftKeyBar buildLoadingScreen() throws Exception
  {
    MainMenuPage page = MainMenuPage.open((byte) 4);
    return page;
  }

  /**
   * Builds screen 24, the service list: a status text, an instruction line and one or two radio
   * options. The text and options come from isConfigFlagOne and isConfigFlagTwo;
   * ChatSession.isOffline or isLoggedIn decides which enabled or not-enabled label and which open
   * or close option is used.
   */
  private SoftKeyBar buildServiceMenuScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    // Initialise the screen
    MainScreen screen = new MainScreen((byte) 24, (byte) 11,
                                       PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZFWCZ"),
                                       actions, IDs, IDs[0]);

    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    RadioItem[] listenerOptions;
    TextIconItem currentServiceItem;
    // Both checks read the "client_config" values through ChatSession, so the screen reflects the
    // configuration at build time.
    boolean isYiTongKai = isConfigFlagOne();
    boolean isOaKaiTong = isConfigFlagTwo();

    // When the first flag holds, the status text and options are the same whatever the second flag
    // is.
    if(isYiTongKai)
    {
      if(isOaKaiTong)
      {
        currentServiceItem = new TextIconItem(null,
                                              StringUtil.concat(new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MQKTDFW"),
        "\n    ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXJBFW"),
        "  ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YKT"),
        "\n    ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SPJYFW"),
        "  ",
        ChatSession.isOffline ?
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YKT") :
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_WKT"),
        "\n    "
      }), 0);

        listenerOptions =
        new RadioItem[2];
        listenerOptions[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString(
                                    "COMPONENT_TEXT.UI_TDFX"), false, 1);
        listenerOptions[1] = new RadioItem(ChatSession.isOffline ?
                                    PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TDSP") :
                                    PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KTSP"), false, 1);
      }
      else
      {
        currentServiceItem = new TextIconItem(null,
                                              StringUtil.concat(new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MQKTDFW"),
        "\n    ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXJBFW"),
        "  ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YKT"),
        "\n    ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SPJYFW"),
        "  ",
        ChatSession.isOffline ?
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YKT") :
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_WKT"),
        "\n    "
      }), 0);

        listenerOptions =
        new RadioItem[2];
        listenerOptions[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString(
                                    "COMPONENT_TEXT.UI_TDFX"), false, 1);
        listenerOptions[1] = new RadioItem(ChatSession.isOffline ?
                                    PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TDSP") :
                                    PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KTSP"), false, 1);
      }
    }
    else
    {
      // Without the first flag, the second flag adds a line and an open/close option driven by
      // isLoggedIn.
      if(isOaKaiTong)
      {
        currentServiceItem = new TextIconItem(null,
                                              StringUtil.concat(new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MQKTDFW"),
        "\n    ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXJBFW"), "  ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YKT"),
        "\n    ", PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TBTXLFW"),
        "  ",
        ChatSession.isLoggedIn ? PrinofenMIDlet.instance.bundle.getString(
        "COMPONENT_TEXT.UI_YKT") :
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_WKT"),
        "\n    "
      }), 0);

        listenerOptions =
        new RadioItem[2];
        listenerOptions[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString(
                                    "COMPONENT_TEXT.UI_TDFX"), false, 1);
        listenerOptions[1] = new RadioItem(ChatSession.isLoggedIn ?
                                    PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_GBTXLFW") :
                                    PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_KTTXLFW"), false, 1);
      }
      else
      {
        currentServiceItem = new TextIconItem(null,
                                              StringUtil.concat(new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MQKTDFW"),
        "\n    ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXJBFW"), "  ",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YKT"), "\n    "
      }), 0);

        // With neither flag there is a single option, given its width and alignment here; the loop
        // below sets them again.
        RadioItem option = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TDFX"), false, 1);

        option.width = screen.parent2.width;
        option.alignment = 1;
        listenerOptions = new RadioItem[]
        {
          option,
        };
      }
    }

    // The status text is display only; its line breaks and indentation come from the concatenated
    // pieces.
    currentServiceItem.width = screen.parent2.width;
    currentServiceItem.alignment = 1;
    currentServiceItem.wrapText = false;
    currentServiceItem.enabled = false;

    screen.parent2.addItem(currentServiceItem, false);

    TextIconItem smsInfoLabel = new TextIconItem(null,
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NKYZXMGGNDFWZT"), 0);

    smsInfoLabel.width = screen.parent2.width;
    smsInfoLabel.alignment = 1;
    smsInfoLabel.wrapText = false;
    smsInfoLabel.enabled = false;

    screen.parent2.addItem(smsInfoLabel, false);

    // Options follow the status text (index 0) and instruction line (index 1), so the first option
    // lands at index 2.
    for(int i = 0; i < listenerOptions.length; i++)
    {
      listenerOptions[i].width = screen.parent2.width;
      listenerOptions[i].alignment = 1;
      screen.parent2.addItem(listenerOptions[i], false);
    }

    screen.parent2.layoutVertical();

    ((RadioItem) screen.parent2.items[2]).setChecked(true);
    // Checks and focuses index 2, the first option; the cast relies on that order.
    screen.parent2.setSelectedIndex(2, false);

    return screen;
  }

  /**
   * Reads the second "client_config" value. When ChatSession.isPaused, any value other than "-1"
   * counts only if isLoggedIn is set; otherwise only "1" counts. Examples: paused, value "0" and
   * logged in gives true; not paused with "0" gives false; "-1" gives false in both modes.
   */
  public static final boolean isConfigFlagTwo()
  {
    boolean isOaKaiTong = false;

    if(ChatSession.isPaused)
    {
      if(!ChatSession.getConfigValue("client_config", (byte) 2).equals("-1"))
      {
        if(ChatSession.isLoggedIn)
        {
          isOaKaiTong = true;
        }
      }
    }
    else if(ChatSession.getConfigValue("client_config", (byte) 2).equals("1"))
    {
      isOaKaiTong = true;
    }

    return isOaKaiTong;
  }

  /**
   * Reads the first "client_config" value. When ChatSession.registered, any value other than "-1"
   * counts only if isOffline is set; otherwise only "1" counts. Example: registered, "0" and
   * offline gives true; not registered with "0" gives false.
   */
  public static final boolean isConfigFlagOne()
  {
    boolean isYiTongKai = false;

    if(ChatSession.registered)
    {
      if(!ChatSession.getConfigValue("client_config", (byte) 1).equals("-1"))
      {
        if(ChatSession.isOffline)
        {
          isYiTongKai = true;
        }
      }
    }
    else if(ChatSession.getConfigValue("client_config", (byte) 1).equals("1"))
    {
      isYiTongKai = true;
    }

    return isYiTongKai;
  }

  /**
   * Builds the fee confirmation for states 1 and 26. Code 1 gives screen 60 with a quit key and
   * its own title; any other code gives screen 38 with cancel. The content is feeText, which is
   * cleared afterwards.
   */
  private SoftKeyBar buildConfirmQuitScreen(int screenView)
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString(screenView == 1 ? "COMPONENT_TEXT.UI_QUIT" : "COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    String titleText = PrinofenMIDlet.instance.bundle.getString(screenView == 1 ? "COMPONENT_TEXT.UI_KTIIC" : "COMPONENT_TEXT.UI_KTSP_TITLE");

    MainScreen screen = new MainScreen(screenView == 1 ? (byte) 60 : (byte) 38, (byte) 10, titleText, actions, IDs, IDs[0]);

    screen.listener = screen;

    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem content = new TextIconItem(null, ChatSession.feeText, 1001);
    content.width = screen.parent2.width;
    content.wrapText = false;
    content.alignment = 1;
    content.enabled = false;

    screen.parent2.addItem(content, false);

    screen.parent2.layoutVertical();

    ChatSession.feeText = null;

    return screen;
  }

  /**
   * Builds a read-only help page with close (1, default) and back (0) keys. Codes 42, 55 and 77
   * share screen code 42 and take their body from feeText; 43 builds the about text; 41 loads the
   * body from a separate bundle resource. feeText is cleared at the end whichever code is shown.
   */
  private SoftKeyBar buildHelpScreen(byte screenView)
  {
    String titleText = null;
    String options = null;
    int id = -1;

    // For other codes the title and body stay null and the screen code stays -1.
    if(screenView == 42 || screenView == 55 || screenView == 77)
    {
      if(screenView == 42)
      {
        titleText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_IMPS_TITLE");
      }
      else if(screenView == 55)
      {
        titleText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_FRIENDMATCHING_TITLE");
      }
      else if(screenView == 77)
      {
        titleText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_ADDRESSLIST_TITLE");
      }

      // These three pages expect their text in feeText before they are built.
      options = ChatSession.feeText;
      id = 42;
    }
    else if(screenView == 43)
    {
      titleText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_ABOUT_TITLE");

      // The about text is joined from the bundle name, fixed version pieces and a bundle line.
      options = StringUtil.concat(new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.PRINOFEN"),
        "\n版本: ",
        "2.2.0",
        ".",
        "110413", "\n",
        "JAVA CMCC GENERAL",
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_ABOUT_INFO2")
      });

      id = 43;
    }
    else if(screenView == 41)
    {
      titleText = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_USE_TITLE");

      try
      {
        // The usage text is read from its own resource file on each build.
        LocaleBundle bundle = new LocaleBundle(PrinofenMIDlet.instance, "/help_cn.s");
        options = bundle.getString("COMPONENT_TEXT.UI_HELP_USE_INFO");
      }
      catch(Exception e)
      {
        // A missing or unreadable resource shows an alert and leaves an empty page.
        showAlert(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_GETRESOURCE_ERROR"), (byte) 1);
        options = "";
      }

      id = 41;
    }

    String[] actions = new String[] {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CLOSE"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK")};
    int[] optionIDs = new int[] {1, 0};

    // The screen code is the chosen page code, for example 41, so the screen's listener can tell
    // the pages apart.
    MainScreen screen = new MainScreen((byte) id, (byte) 11, titleText, actions, optionIDs, optionIDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem content = new TextIconItem(null, options, 0);
    content.width = screen.parent2.width;
    content.alignment = 1;
    content.wrapText = false;
    content.enabled = false;

    screen.parent2.addItem(content, false);
    screen.parent2.layoutVertical();

    ChatSession.feeText = null;

    return screen;
  }

  /**
   * Builds the help menu, screen 40, with keys 1 (default) and 0, from five entries whose item IDs
   * are 0 to 4.
   */
  private SoftKeyBar buildHelpMenuScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 40, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_MAIN"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] helpOptions = new TextIconItem[5];
    helpOptions[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_USE_TITLE"), 0);
    helpOptions[1] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_IMPS_TITLE"), 1);
    helpOptions[2] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_FRIENDMATCHING_TITLE"), 2);
    helpOptions[3] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_ADDRESSLIST_TITLE"), 3);
    helpOptions[4] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_ABOUT_TITLE"), 4);

    // Skipping the entry at length-2 means panel indexes 0, 1, 2 and 3 hold items with IDs 0, 1, 2
    // and 4.
    for(int i = 0; i < helpOptions.length; i++)
    {
      // The address book help entry is not shown.
      if(i != (helpOptions.length - 2))
      {
        helpOptions[i].width = screen.parent2.width;
        helpOptions[i].alignment = 1;
        helpOptions[i].wrapText = true;
        helpOptions[i].enabled = true;

        screen.parent2.addItem(helpOptions[i], false);
      }
    }

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds the settings menu, screen 48, with personal and system entries; keys 1 and 0, focus on
   * the first entry.
   */
  private SoftKeyBar buildSettingsMenuScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 48, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SHZ"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] items = new TextIconItem[] {
        new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_GRSHZ"), 0),
        new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SYSTEM_CONFIG"), 0)
    };

    for(int i = 0; i < items.length; i++)
    {
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].width = screen.parent2.width;
      items[i].enabled = true;
      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds the conversation menu, screen 47, with three entries; keys 1 and 0, focus on the first
   * entry.
   */
  private SoftKeyBar buildGroupMessageMenuScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 47, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HHGL"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] items = new TextIconItem[] {
        new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DRLT"), 0),
        new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL"), 0),
        new TextIconItem(null, "群发短信", 0)
    };

    for(int i = 0; i < items.length; i++)
    {
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].width = screen.parent2.width;
      items[i].enabled = true;
      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds the buddy menu, screen 46, with three or four entries depending on the first
   * "client_config" value and ChatSession.registered.
   */
  private SoftKeyBar buildContactMenuScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 46, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HYGL"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] items;
    // The returned instance is not used here; the config values are read through static calls.
    ChatSession.getInstance();

    // The friend matching entry only shows when the matching service is enabled.
    if(!ChatSession.getConfigValue("client_config", (byte) 1).equals("1") &&
       (!ChatSession.registered ||
        ChatSession.getConfigValue("client_config", (byte) 1).equals("-1")))
    {
      // Three entries when the value is "-1", or when it is not "1" and ChatSession.registered is
      // unset; the blacklist entry is then at index 2.
      items = new TextIconItem[]
              {
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZHY"), 0),
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FIND_BUDDY"), 0),
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HMDGL"), 0)
      };
    }
    else
    {
      // Four entries otherwise, with friend matching at index 2 and the blacklist entry moved to
      // index 3. Example: registered with value "0" gives this list.
      items = new TextIconItem[]
              {
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZHY"), 0),
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FIND_BUDDY"), 0),
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MATCH_FRIEND"), 0),
              new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HMDGL"), 0),
      };
    }

    for(int i = 0; i < items.length; i++)
    {
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].width = screen.parent2.width;
      items[i].enabled = true;

      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds the personal menu, screen 49, with two entries; keys 1 and 0, focus on the first.
   */
  private SoftKeyBar buildPersonalMenuScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 49, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_GRSHZ"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] items = new TextIconItem[]
                           {
                           new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MYINFO"), 0),
                           new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MY_SERVICE"), 0),
    };

    for (int i = 0; i < items.length; i++)
    {
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].width = screen.parent2.width;
      items[i].enabled = true;
      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds the system settings menu, screen 45, with four entries in fixed order; keys 1 and 0,
   * focus on the first.
   */
  private SoftKeyBar buildSystemConfigScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 45, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SYSTEM_CONFIG"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] items = new TextIconItem[] {
        new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_AUTHORITY_CONFIG"), 0),
        new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZLXXX"), 0),
        new TextIconItem(null, "提示音设置", 0),
        new TextIconItem(null, "清除本地缓存", 0),
    };

    for(int i = 0; i < items.length; i++)
    {
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].width = screen.parent2.width;
      items[i].enabled = true;
      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds screen 44 to confirm deleting the selected buddy, with OK (65537) and cancel (0).
   */
  private SoftKeyBar buildDeleteContactScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 44, (byte) 11, "删除联系人", actions, IDs, IDs[0]);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // getSelectedBuddy must return a buddy; its display name goes into the prompt and its
    // isVisible flag sets the check box.
    ContactInfo contactInfo = BuddyList.getInstance().getSelectedBuddy();

    TextIconItem titleSpans = new TextIconItem(null,
        PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_QDYSCDQXZ") + '\n' + contactInfo.getDisplayName()
        , 1302);
    titleSpans.enabled = false;
    titleSpans.wrapText = false;
    titleSpans.width = screen.parent2.width;
    titleSpans.alignment = 1;

    CheckBox showContent = new CheckBox(PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_SFTSZZ"), false);
    showContent.width = screen.parent2.width;
    showContent.alignment = 1;
    showContent.wrapText = false;
    showContent.setChecked(contactInfo.isVisible);

    screen.parent2.addItem(titleSpans, false);
    screen.parent2.addItem(showContent, false);

    screen.parent2.layoutVertical();

    // Focus goes to the check box at index 1, after the prompt text.
    screen.parent2.setSelectedIndex(1, false);

    return screen;
  }

  /**
   * Builds screen 65 showing the group details held in "PGGroupInfo". The first key is blank with
   * ID 65535 and the default is back (ID 0).
   */
  private SoftKeyBar buildGroupInfoScreen()
  {
    String[] actions =
    {
      "",
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"),
    };

    int[] IDs = {65535, 0};

    MainScreen screen = new MainScreen((byte) 65, (byte) 11, "查看群组属性", actions, IDs, IDs[1]);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    String result = (String) MainScreen.sessionParams.get("PGGroupInfo");
    TextIconItem content = new TextIconItem(null, result, 0);
    content.width = screen.parent2.width;
    content.alignment = 1;
    content.wrapText = false;
    content.enabled = false;
    screen.parent2.addItem(content, false);
    screen.parent2.layoutVertical();
    // The details are consumed: a rebuild without a new value shows a null text.
    MainScreen.sessionParams.remove("PGGroupInfo");
    return screen;
  }

  /**
   * Builds screen 39 showing the contact details held in "ContactorInfo", with the same blank
   * first key and back default as the group details page.
   */
  private SoftKeyBar buildContactorInfoScreen()
  {
    String[] actions =
    {
      "",
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"),
    };

    int[] IDs = {65535, 0};

    MainScreen screen = new MainScreen((byte) 39, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.CONTACTOR_INFO"), actions, IDs, IDs[1]);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    String result = (String) MainScreen.sessionParams.get("ContactorInfo");
    TextIconItem content = new TextIconItem(null, result, 0);
    content.width = screen.parent2.width;
    content.alignment = 1;
    content.wrapText = false;
    content.enabled = false;
    screen.parent2.addItem(content, false);
    screen.parent2.layoutVertical();
    // Removes the details so each value is shown once.
    MainScreen.sessionParams.remove("ContactorInfo");
    return screen;
  }

  /**
   * Builds screen 61 with a label and two check boxes whose starting states come from
   * Conversation.vibrateEnabled and Conversation.soundEnabled; keys 1 and 0.
   */
  private SoftKeyBar buildSoundSettingsScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 61, (byte) 11, "提示音设置", actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem label = new TextIconItem(null, "\u58f0\u97f3\u63d0\u793a", 0);
    label.width = screen.parent2.width;
    label.alignment = 1;
    label.wrapText = false;
    label.enabled = false;
    screen.parent2.addItem(label, false);

    CheckBox[] boxes = new CheckBox[2];
    boxes[0] = new CheckBox("\u597d\u53cb\u4e0a\u7ebf\u65f6", Conversation.vibrateEnabled);
    boxes[1] = new CheckBox("\u6536\u5230\u65b0\u6d88\u606f\u65f6", Conversation.soundEnabled);

    for(int i = 0; i < boxes.length; i++)
    {
      boxes[i].width = screen.parent2.width;
      boxes[i].alignment = 1;
      boxes[i].wrapText = true;
      boxes[i].enabled = true;
      screen.parent2.addItem(boxes[i], false);
    }

    // Focuses index 1, the first check box, before layout; the other builders set focus after
    // layoutVertical.
    screen.parent2.setSelectedIndex(1, true);
    screen.parent2.layoutVertical();

    return screen;
  }

  /**
   * Builds screen 37 for the offline SMS setting: a label and two radio options, with the second
   * checked when ChatSession.sessionType is 0 and the first otherwise.
   */
  private SoftKeyBar buildSmsSettingsScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 37, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZLXXX"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem label = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CFG_SMS"), 0);
    label.width = screen.parent2.width;
    label.alignment = 1;
    label.wrapText = false;
    label.enabled = false;
    screen.parent2.addItem(label, false);

    RadioItem[] items = new RadioItem[2];
    // Exactly one option starts checked because the two conditions are opposites.
    items[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_NEVER"), ChatSession.getInstance().sessionType != 0, 1);
    items[1] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_ZXHJS"), ChatSession.getInstance().sessionType == 0, 1);

    for(int i = 0; i < items.length; i++)
    {
      items[i].width = screen.parent2.width;
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].enabled = true;
      screen.parent2.addItem(items[i], false);

      if(items[i].checked)
      {
        // Records the checked option's index, 0 or 1, in MainScreen.presenceMode as the starting
        // choice.
        MainScreen.presenceMode = (byte) i;
        // The label occupies index 0, so options start at 1.
        screen.parent2.setSelectedIndex(i + 1, false);
      }
    }

    screen.parent2.layoutVertical();

    return screen;
  }

  /**
   * Builds screen 36 for the buddy list display mode: option 0 for BuddyList.viewMode 0 and option
   * 1 for viewMode 1; keys 1 and 0.
   */
  private SoftKeyBar buildOnlineDisplayScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {1, 0};

    MainScreen screen = new MainScreen((byte) 36, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XSFS"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    BuddyList store = BuddyList.getInstance();

    RadioItem[] items = new RadioItem[2];
    items[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HAOYOUZUXIANSHI"), store.viewMode == 0, 1);
    items[1] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZAIXIANXIANSHI"), store.viewMode == 1, 1);

    // Any viewMode other than 0 or 1 leaves selected at 0, so the first option is checked and
    // focused.
    int selected = 0;
    switch(BuddyList.getInstance().viewMode)
    {
      case 0:
        selected = 0;
        break;
      case 1:
        selected = 1;
        break;
      default:
        break;
    }

    for(int i = 0; i < items.length; i++)
    {
      if(selected == i)
      {
        items[i].setChecked(true);
      }
      items[i].width = screen.parent2.width;
      items[i].alignment = 1;
      items[i].wrapText = true;
      items[i].enabled = true;
      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    // There is no label item here, so the option index is also the panel index.
    screen.parent2.setSelectedIndex(selected, false);

    return screen;
  }

  /**
   * Builds screen 32, the blacklist, with one check box per entry in ChatSession.cache. When the
   * cache has entries the first key removes checked entries (ID 65537); when empty it is blank (ID
   * 65535). The default ID -1 matches no key.
   */
  private SoftKeyBar buildBlacklistScreen()
  {
    String[] actions;
    int[] IDs;

    if(ChatSession.cache.size() > 0)
    {
      String approvalRequest = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CHMDYC");
      actions = new String[]
                {
                approvalRequest,
                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
      };

      IDs = new int[] {65537, 0};
    }
    else
    {
      actions = new String[]
                {
                "",
                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
      };

      IDs = new int[] {65535, 0};
    }

    MainScreen screen = new MainScreen((byte) 32, (byte) 11, PrinofenMIDlet.instance.
                                       bundle.getString("COMPONENT_TEXT.UI_HMDGL"),
                                       actions, IDs, -1);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    Hashtable vips = ChatSession.cache;
    Enumeration uris2 = vips.keys();

    // Keys are copied in enumeration order into screen.contactUris, so check box i stands for
    // contactUris[i] when the screen later reads the boxes.
    screen.contactUris = new String[vips.size()];
    int j = 0;

    while(uris2.hasMoreElements())
    {
      screen.contactUris[j++] = uris2.nextElement().toString();
    }

    CheckBox[] boxes = new CheckBox[vips.size()];

    for(int i = 0; i < boxes.length; i++)
    {
      // Name fallback: the cached value, then the buddy list display name, then the number taken
      // from the URI; each blank step moves to the next.
      String nameField = (String) vips.get(screen.contactUris[i]);

      if(nameField == null || nameField.trim().length() == 0)
        nameField = BuddyList.getInstance().getDisplayName(screen.contactUris[i]);

      if(nameField == null || nameField.trim().length() == 0)
        nameField = StringUtil.uriToNumber(screen.contactUris[i]);

      boxes[i] = new CheckBox(nameField, false);
      boxes[i].width = screen.parent2.width;
      boxes[i].alignment = 1;
      boxes[i].wrapText = true;
      screen.parent2.addItem(boxes[i], false);
    }

    // Focus is set only when there is at least one entry.
    if(vips.size() > 0)
    {
      screen.parent2.setSelectedIndex(0, false);
    }

    screen.parent2.layoutVertical();

    return screen;
  }

  /**
   * Builds screen 30 for editing the local nickname of the selected buddy, up to 64 characters,
   * with the field focused at index 1.
   */
  private SoftKeyBar buildLocalNameScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 30, (byte) 11, PrinofenMIDlet.instance.
                                       bundle.getString("COMPONENT_TEXT.UI_XGBDNC"), actions, IDs, IDs[0]);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem nickName = new TextIconItem(null,
                                             PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDNC"),
                                             0);
    nickName.width = screen.parent2.width;
    nickName.alignment = 1;
    nickName.wrapText = true;
    nickName.enabled = false;

    T9TextField nickNameEdit = new T9TextField(Config.typeSwitch);
    nickNameEdit.maxLength = 64;
    nickNameEdit.width = screen.parent2.width;
    nickNameEdit.cursorVisible = true;

    ContactInfo contactInfo = BuddyList.getInstance().getSelectedBuddy();

    // A null or all-blank local name leaves the field empty.
    if(contactInfo.localName != null && contactInfo.localName.trim().length() > 0)
      nickNameEdit.setText(contactInfo.localName);

    screen.parent2.addItem(nickName, false);
    screen.parent2.addItem(nickNameEdit, false);

    screen.parent2.layoutVertical();
    screen.parent2.setSelectedIndex(1, false);
    return screen;
  }

  /**
   * Builds screen 25 listing friend-matching results from the "matchResult" vector, which must be
   * present. The four keys use IDs 65537, 3, 0 and 65538.
   */
  private SoftKeyBar buildMatchResultScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZCSP"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CXSP"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CLOSE"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JWHU")
    };

    int[] IDs = {65537, 3, 0, 65538};

    MainScreen screen = new MainScreen((byte) 25, (byte) 11,
                                       PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SPJG"),
                                       actions, IDs, IDs[0]);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    ItemPanel itemContainer = new ItemPanel();
    // Turns off wrap-around on the item panel for this list.
    itemContainer.wrapAround = false;
    screen.attachTo(itemContainer);

    screen.layoutCanvas();

    Vector vips = (Vector) MainScreen.sessionParams.get("matchResult");
    TextIconItem[] items = new TextIconItem[vips.size()];

    for(int i = 0; i < vips.size(); i++)
    {
      ContactInfo resultUser = (ContactInfo) vips.elementAt(i);
      // Each item's ID is its index in the result vector, linking the focused item back to its
      // ContactInfo.
      items[i] = new TextIconItem(null, resultUser.buildInfoText(), i);
      items[i].wrapText = false;
      items[i].alignment = 1;
      items[i].width = screen.parent2.width;

      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    // Restores the focus and scroll position saved in MainScreen.matchIndex, so returning to the
    // results keeps the earlier place.
    screen.parent2.setSelectedIndex(MainScreen.matchIndex, false);
    screen.parent2.scrollToItem(MainScreen.matchIndex);

    return screen;
  }

  /**
   * Builds screen 23, the friend-matching search form: nickname, sex, minimum age, maximum age and
   * an online-only check box, each field under its label. Earlier conditions in "matchParam"
   * refill the form.
   */
  private SoftKeyBar buildMatchFriendScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 23, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MATCH_FRIEND"), actions, IDs, IDs[0]);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] rangeTitles = new TextIconItem[4];
    rangeTitles[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NICHENG"), 101);
    rangeTitles[1] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XINGBIE"), 102);
    rangeTitles[2] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZUIXIAONIANLING"), 103);
    rangeTitles[3] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZUIDANIANLING"), 104);

    for(int i = 0; i < rangeTitles.length; i++)
    {
      rangeTitles[i].width = screen.parent2.width;
      rangeTitles[i].alignment = 1;
      rangeTitles[i].enabled = false;
      rangeTitles[i].wrapText = true;
    }

    T9TextField nicknameField = new T9TextField(Config.typeSwitch);
    nicknameField.width = screen.parent2.width;
    nicknameField.maxLength = 64;

    // Age fields hold at most two characters, so values from 0 to 99.
    T9TextField minAgeField = new T9TextField(Config.typeText);
    minAgeField.maxLength = 2;
    minAgeField.width = screen.parent2.width;

    T9TextField maxAgeField = new T9TextField(Config.typeText);
    maxAgeField.maxLength = 2;
    maxAgeField.width = screen.parent2.width;

    // The sex selector starts on its third choice, index 2.
    DropDownBox sexSelector = new DropDownBox(new String[]
                                              {
                                              PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_NVSHI"),
                                              PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_XIANSHENG"),
                                              PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_WSW")
    }, 2);

    CheckBox onlyOnlineCheck = new CheckBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.MATCH_ONLINE"), false);
    onlyOnlineCheck.width = screen.parent2.width;

    Object friendConditions = MainScreen.sessionParams.get("matchParam");

    if(friendConditions != null)
    {
      // "matchParam" is a String array ordered nickname, min age, max age, sex index, online flag;
      // blank text entries leave their field empty.
      String[] conditions = (String[]) friendConditions;

      if(conditions[0] != null && conditions[0].trim().length() > 0)
        nicknameField.setText(conditions[0]);

      if(conditions[1] != null && conditions[1].trim().length() > 0)
        minAgeField.setText(conditions[1]);

      if(conditions[2] != null && conditions[2].trim().length() > 0)
        maxAgeField.setText(conditions[2]);

      // The sex entry must parse as an integer; for example "1" selects the second choice.
      sexSelector.selectedIndex = Integer.parseInt(conditions[3]);

      // Only the exact string "1" checks the online-only box.
      if("1".equals(conditions[4]))
        onlyOnlineCheck.setChecked(true);
    }

    screen.parent2.addItem(rangeTitles[0], false);
    screen.parent2.addItem(nicknameField, false);
    screen.parent2.addItem(rangeTitles[1], false);
    screen.parent2.addItem(sexSelector, false);
    screen.parent2.addItem(rangeTitles[2], false);
    screen.parent2.addItem(minAgeField, false);
    screen.parent2.addItem(rangeTitles[3], false);
    screen.parent2.addItem(maxAgeField, false);
    screen.parent2.addItem(onlyOnlineCheck, false);

    screen.parent2.layoutVertical();
    // Focus goes to the nickname field at index 1, after its label.
    screen.parent2.setSelectedIndex(1, false);

    return screen;
  }

  /**
   * Builds screen 15 with a search field above a contact list. The "opttype" parameter must be
   * present: "locate" or "locatePimContactor" lists every buddy in single-select mode with locate
   * and filter keys; any other value lists the contacts in the "sel" vector with OK, filter and
   * cancel. The default key ID is -1.
   */
  private SoftKeyBar buildContactSelectScreen()
  {
    String scope = (String) MainScreen.sessionParams.get("opttype");

    boolean locate = scope.equals("locate") || scope.equals("locatePimContactor");

    String[] softkeyTexts;
    int[] softkeyIds;
    String title;

    if(locate)
    {
      softkeyTexts = new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LOCATE_IN_LIST"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SHAIXUAN"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
      };

      // Locate mode keys: locate 3, filter 1, cancel 0.
      softkeyIds = new int[] {3, 1, 0};

      title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LOCATE_CONTACTOR");
    }
    else
    {
      softkeyTexts = new String[]
      {
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SHAIXUAN"),
        PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
      };

      // Selection mode keys: OK 65538, filter 1, cancel 0.
      softkeyIds = new int[] {65538, 1, 0};

      title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XZLXR");
    }

    MainScreen screen = new MainScreen((byte) 15, (byte) 11, title, softkeyTexts, softkeyIds, -1);

    screen.listener = screen;
    // Items sit directly on the screen with absolute bounds instead of in an item panel, so
    // positions are computed by hand below.
    screen.wrapAround = false;

    // Vertical cursor starting below the top row; each item adds its own height.
    int position = 1 + Config.minItemHeight;

    TextIconItem searchLabel = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SRNC"), 1301);
    searchLabel.wrapText = false;
    searchLabel.alignment = 1;
    searchLabel.enabled = false;
    searchLabel.width = MainCanvas.screenWidth - 2;
    // Example: minItemHeight 20 gives a label at y 21; a label height of 18 moves the cursor to
    // 39.
    searchLabel.setBounds(1, position, MainCanvas.screenWidth - 2, searchLabel.getHeight2());

    position += searchLabel.getHeight2();

    T9TextField searchField = new T9TextField(Config.typeSwitch);
    searchField.maxLength = 64;
    searchField.setBounds(1, position, MainCanvas.screenWidth - 2, searchField.getHeight2());

    // One pixel of spacing after the field; with a field height of 22 the cursor moves from 39 to
    // 62.
    position += searchField.getHeight2() + 1;
    searchField.listener = screen;

    screen.addItem(searchLabel, false);
    screen.addItem(searchField, false);

    ContactListBox contactList = new ContactListBox();

    // The contact list fills the space below the search field.
    screen.attachTo(contactList);
    // The list fills the rest of the screen minus 4 pixels and one row; for a 320-pixel screen,
    // rowHeight 20 and position 62 its height is 320-62-4-20=234.
    contactList.setBounds(1, position, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - position - 4 - Config.rowHeight);

    ContactInfo[] contacts;
    if(locate)
    {
      contactList.singleSelect = true;
      BuddyList store = BuddyList.getInstance();

      // A missing list or empty URI array gives an empty list; otherwise each URI is looked up in
      // buddyMap and keeps the buddyUris order.
      if(store == null || store.buddyUris == null || store.buddyUris.length == 0)
        contacts = new ContactInfo[0];
      else
      {
        contacts = new ContactInfo[store.buddyUris.length];
        for(int j = 0; j < store.buddyUris.length; j++)
          contacts[j] = (ContactInfo) store.buddyMap.get(store.buddyUris[j]);
      }
    }
    else
    {
      // In selection mode a missing or empty "sel" vector also gives an empty list.
      Vector selected = (Vector) MainScreen.sessionParams.get("sel");

      if(selected == null || selected.size() <= 0)
        contacts = new ContactInfo[0];
      else
      {
        contacts = new ContactInfo[selected.size()];
        for(int i = 0; i < selected.size(); i++)
          contacts[i] = (ContactInfo) selected.elementAt(i);
      }
    }

    contactList.setItems(contacts);
    contactList.layoutVertical();

    // Index 1 on the screen is the search field, so typing starts there.
    screen.setSelectedIndex(1, false);
    // The selection is consumed so the next build starts from a fresh "sel" value.
    MainScreen.sessionParams.remove("sel");
    return screen;
  }

  /**
   * Builds screen 16, the add-buddy form: source type, number, group, own name and explanation,
   * each under a label. When "matchContactor" is present the number comes from that contact and
   * the source type is locked.
   */
  private SoftKeyBar buildAddBuddyScreen()
  {
    // Initialise the screen.
    MainScreen screen = new MainScreen((byte) 16, (byte) 11, PrinofenMIDlet.instance.
                            bundle.getString("COMPONENT_TEXT.UI_XZHY"),
                            new String[]
                            {
                            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // The labels carry item IDs 100 and 102 to 105; the second label is a single space.
    TextIconItem[] items = new TextIconItem[5];
    items[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TJFS"), 100);
    items[1] = new TextIconItem(null, " ", 102);
    items[2] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TJDZ"), 103);
    items[3] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZWJS"), 104);
    items[4] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZHYMC"), 105);

    for(int i = 0; i < items.length; i++)
    {
      items[i].wrapText = true;
      items[i].alignment = 1;
      items[i].width = screen.parent2.width;
      items[i].enabled = false;
    }

    // Source types: first choice and second choice, starting on index 1.
    DropDownBox sourceSelector = new DropDownBox(new String[]
                                                 {
                                                 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXH"),
                                                 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJH")
    }, 1);
    sourceSelector.width = screen.parent2.width;

    sourceSelector.listener = screen;

    // Create the text field and check constraints fit mobile numbers.
    T9TextField phoneEdit = new T9TextField(Config.typeLink);
    phoneEdit.width = screen.parent2.width;
    phoneEdit.cursorVisible = true;
    // The number field accepts up to 11 characters and starts with the selected buddy's mobile
    // number when it has one.
    phoneEdit.maxLength = 11;
    ContactInfo contactInfo = BuddyList.getInstance().getSelectedBuddy();

    if(contactInfo.mobile != null)
      phoneEdit.text = contactInfo.mobile;

    // The group list starts on the current group header buddy's group.
    DropDownBox list = buildGroupSelector(BuddyList.getInstance().getGroupHeaderBuddy().getDisplayName());
    list.width = screen.parent2.width;

    ChatSession.getInstance();
    String sub = ChatSession.selfProfile.url;

    if(sub == null || sub.trim().length() == 0)
      ChatSession.getInstance();

    // Add the name field.
    T9TextField nameField = new T9TextField(Config.typeSwitch);
    nameField.width = screen.parent2.width;
    nameField.maxLength = 10;

    ChatSession.getInstance();
    // The name field starts with the user's own name cut to the 10-character limit.
    nameField.setText(StringUtil.truncate(ChatSession.selfProfile.name, 10));

    // Add the explanation field to the list.
    T9TextField expField = new T9TextField(Config.typeSwitch);
    expField.width = screen.parent2.width;
    expField.maxLength = 64;

    // Panel order: 0 label, 1 source, 2 label, 3 number, 4 label, 5 group, 6 label, 7 name, 8
    // label, 9 explanation.
    screen.parent2.addItem(items[0], false);
    screen.parent2.addItem(sourceSelector, false);
    screen.parent2.addItem(items[1], false);
    screen.parent2.addItem(phoneEdit, false);
    screen.parent2.addItem(items[2], false);
    screen.parent2.addItem(list, false);
    screen.parent2.addItem(items[3], false);
    screen.parent2.addItem(nameField, false);
    screen.parent2.addItem(items[4], false);
    screen.parent2.addItem(expField, false);

    ContactInfo matchContactor = (ContactInfo) MainScreen.sessionParams.get("matchContactor");

    if(matchContactor != null)
    {
      // A matched contact forces the first source type, disables the selector and fills the number
      // from its URI.
      sourceSelector.setSelectedIndex(0);
      sourceSelector.enabled = false;

      phoneEdit.cursorVisible = false;
      phoneEdit.setText(StringUtil.uriToNumber(matchContactor.uri));

      // Focus skips the locked fields and lands on the group selector at index 5.
      screen.parent2.setSelectedIndex(5, false);
    }
    else
    {
      // Default Focus
      screen.parent2.setSelectedIndex(1, false);
    }

    screen.parent2.layoutVertical();
    return screen;
  }

  /**
   * Builds screen 68 for a join request to a group that needs verification: a note, the group
   * details, an explanation label and a 64-character field. Keys use IDs 65536 and 1 with default
   * -1.
   */
  private SoftKeyBar buildApplyJoinGroupScreen()
  {
    MainScreen screen = new MainScreen((byte) 68, (byte) 10, "申请加入", new String[] {"确定", "取消"}, new int[] {65536, 1}, -1);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    ItemPanel itemPanel = new ItemPanel();
    itemPanel.wrapAround = false;

    screen.attachTo(itemPanel);

    screen.layoutCanvas();

    TextIconItem note = new TextIconItem(null, "注：该群需要身份验证以后才能加入", 1119);
    note.wrapText = false;
    note.alignment = 1;
    note.width = screen.parent2.width;
    note.enabled = false;

    TextIconItem explanation = new TextIconItem(null, "申请说明", 1200);
    explanation.wrapText = false;
    explanation.alignment = 1;
    explanation.width = screen.parent2.width;
    explanation.enabled = false;

    T9TextField explanationEdit = new T9TextField(Config.typeSwitch);
    explanationEdit.width = screen.parent2.width;
    explanationEdit.maxLength = 64;

    String infoData = (String) MainScreen.sessionParams.get("PGGroupInfo");
    TextIconItem groupInfo = new TextIconItem(null, infoData, 0);
    groupInfo.width = screen.parent2.width;
    groupInfo.alignment = 1;
    groupInfo.wrapText = false;
    groupInfo.enabled = false;
    // The group details in "PGGroupInfo" are consumed here.
    MainScreen.sessionParams.remove("PGGroupInfo");

    screen.parent2.addItem(note, false);
    screen.parent2.addItem(groupInfo, false);
    screen.parent2.addItem(explanation, false);
    screen.parent2.addItem(explanationEdit, false);
    screen.parent2.layoutVertical();
    // Focuses the explanation field at index 3 and scrolls to its y position, which is only known
    // after layoutVertical.
    screen.parent2.setSelectedIndex(3, false);
    screen.parent2.setScrollOffset(explanationEdit.y);

    return screen;
  }

  /**
   * Builds screen 67 listing group search results from the "searchResult" array, which must be
   * present, with five keys (IDs 65536, 1, 65538, 3, 4) and default -1.
   */
  private SoftKeyBar buildGroupSearchResultScreen()
  {
    // Clears PrinofenMIDlet.pendingUser each time the results screen is built.
    PrinofenMIDlet.pendingUser = "";

    String[] actions =
    {
      "加入群组",
      "查看属性",
      "继续搜索",
      "修改搜索条件",
      "关闭"
    };

    int[] IDs = {65536, 1, 65538, 3, 4};

    MainScreen screen = new MainScreen((byte) 67, (byte) 11, "搜索群组结果", actions, IDs, -1);

    // Bind the screen as its own input listener.
    screen.listener = screen;

    // Attach the item container as the screen body.
    ItemPanel itemContainer = new ItemPanel();
    itemContainer.wrapAround = false;
    screen.attachTo(itemContainer);

    screen.layoutCanvas();

    GroupInfo[] results = (GroupInfo[]) MainScreen.sessionParams.get("searchResult");
    TextIconItem[] items = new TextIconItem[results.length];

    for(int i = 0; i < results.length; i++)
    {
      // Each item's ID is its index in the results array, linking the focused item back to its
      // GroupInfo.
      items[i] = new TextIconItem(null, results[i].describe(), i);
      items[i].wrapText = false;
      items[i].alignment = 1;
      items[i].width = screen.parent2.width;
      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    // Restores the saved position in MainScreen.groupResultIndex, which buildGroupSearchScreen
    // resets to 0.
    screen.parent2.setSelectedIndex(MainScreen.groupResultIndex, false);

    screen.parent2.scrollToItem(MainScreen.groupResultIndex);

    return screen;
  }

  /**
   * Builds screen 66, the group search form: search method, category, sub-category and keyword.
   * Categories come from GroupListLoader and are offered only when its list does not need a
   * refresh.
   */
  private SoftKeyBar buildGroupSearchScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 66, (byte) 11, "搜索群组", actions, IDs, IDs[0]);
    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();
    screen.wrapAround = false;

    TextIconItem explanation = new TextIconItem(null,
        "您可以通过分类和关键字搜索群组或使用群组号搜索群组。", 1200);
    explanation.wrapText = false;
    explanation.alignment = 1;
    explanation.width = screen.parent2.width;
    explanation.enabled = false;
    String[] items = new String[] {"关键字搜索", "精确搜索"};
    // Method choices: keyword search (0) and exact search (1); the screen listens to changes.
    DropDownBox method = new DropDownBox(items, 0);
    method.width = screen.parent2.width;
    method.listener = screen;
    String[] typeItems;
    DropDownBox type;
    if(!GroupListLoader.getInstance().needsRefresh)
    {
      // One extra slot at index 0 for the placeholder; entry i takes the first column of category
      // i-1, so three categories give four entries.
      typeItems = new String[GroupListLoader.getInstance().categoryNames.length + 1];
      for(int i = 1; i < typeItems.length; i++)
      {
        typeItems[i] = GroupListLoader.getInstance().categoryNames[i - 1][0];
      }
      type = new DropDownBox(typeItems, 0);
      type.enabled = true;
    }
    else
    {
      // With a pending refresh only the placeholder exists and the category selector is disabled.
      typeItems = new String[1];
      type = new DropDownBox(typeItems, 0);
      type.enabled = false;
    }
    // The placeholder is filled after either branch, as index 0 of whichever array was built.
    typeItems[0] = "请选择";
    type.width = screen.parent2.width;
    type.listener = screen;
    String[] subItems = new String[] {"请选择"};
    DropDownBox subType = new DropDownBox(subItems, 0);
    // The sub-category list starts with only the placeholder; it is enabled only when categories
    // are available.
    if(!GroupListLoader.getInstance().needsRefresh)
    {
      subType.enabled = true;
    }
    else
    {
      subType.enabled = false;
    }
    subType.width = screen.parent2.width;
    subType.listener = screen;
    TextIconItem text1 = new TextIconItem(null, "关键字：", 1000);
    text1.wrapText = true;
    text1.alignment = 1;
    text1.width = screen.parent2.width;
    text1.enabled = false;
    TextIconItem text2 = new TextIconItem(null, "类型：", 1000);
    text2.wrapText = true;
    text2.alignment = 1;
    text2.width = screen.parent2.width;
    text2.enabled = false;
    TextIconItem text3 = new TextIconItem(null, "子类型：", 1000);
    text3.wrapText = true;
    text3.alignment = 1;
    text3.width = screen.parent2.width;
    text3.enabled = false;
    T9TextField t9Text = new T9TextField(Config.typeSwitch);
    t9Text.width = screen.parent2.width;
    t9Text.maxLength = 64;
    // Panel order: 0 explanation, 1 method, 2 label, 3 category, 4 label, 5 sub-category, 6 label,
    // 7 keyword field; focus starts on the method at index 1.
    screen.parent2.addItem(explanation, false);
    screen.parent2.addItem(method, false);
    screen.parent2.addItem(text2, false);
    screen.parent2.addItem(type, false);
    screen.parent2.addItem(text3, false);
    screen.parent2.addItem(subType, false);
    screen.parent2.addItem(text1, false);
    screen.parent2.addItem(t9Text, false);
    screen.parent2.setSelectedIndex(1, false);
    screen.parent2.layoutVertical();
    // Resets the saved result position so a new search starts at the top of its results.
    MainScreen.groupResultIndex = 0;

    return screen;
  }

  /**
   * Builds screen 17 for answering an incoming buddy request held in "addbuddyApply": an answer
   * choice, a target group and a name for the new buddy.
   */
  private SoftKeyBar buildAddBuddyApplyScreen()
  {
    MainScreen screen = new MainScreen((byte) 17, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TJHYSQ"),
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;
    screen.parent2.wrapAround = false;

    Object[] request = (Object[]) MainScreen.sessionParams.get("addbuddyApply");
    // Element 2 of the request array is the requester's display text.
    String requester = (String) request[2];
    String requestText = requester + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XWTJ2");

    TextIconItem requestLabel = new TextIconItem(null, requestText, 1200);
    requestLabel.wrapText = false;
    requestLabel.alignment = 1;
    requestLabel.width = screen.parent2.width;
    requestLabel.enabled = false;

    TextIconItem groupLabel = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TJDZ"), 1201);
    groupLabel.wrapText = true;
    groupLabel.alignment = 1;
    groupLabel.width = screen.parent2.width;
    groupLabel.enabled = false;

    String[] answers =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TONGYI"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_REFUSE"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_RAAB")
    };
    // Answer choices start on the first, index 0.
    DropDownBox answerSelector = new DropDownBox(answers, 0);
    answerSelector.width = screen.parent2.width;
    answerSelector.enabled = true;
    answerSelector.listener = screen;

    BuddyList store = BuddyList.getInstance();
    ContactInfo group = null;
    boolean hasGroup = false;

    // With no buddy list or no group header buddy the group selector is empty and disabled.
    if(store != null && (group = BuddyList.getInstance().getGroupHeaderBuddy()) != null)
    {
      hasGroup = true;
    }

    DropDownBox groupSelector;
    if(hasGroup)
    {
      groupSelector = buildGroupSelector(group.getDisplayName());
      groupSelector.width = screen.parent2.width;
      groupSelector.enabled = true;
    }
    else
    {
      groupSelector = new DropDownBox(new String[0], 0);
      groupSelector.width = screen.parent2.width;
      groupSelector.enabled = false;
    }

    TextIconItem nameLabel = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZHYMC"), 106);
    nameLabel.wrapText = true;
    nameLabel.alignment = 1;
    nameLabel.width = screen.parent2.width;
    nameLabel.enabled = false;

    T9TextField nameEdit = new T9TextField(Config.typeSwitch);
    nameEdit.width = screen.parent2.width;
    nameEdit.maxLength = 64;

    screen.parent2.addItem(requestLabel, false);
    screen.parent2.addItem(answerSelector, false);
    screen.parent2.addItem(groupLabel, false);
    screen.parent2.addItem(groupSelector, false);
    screen.parent2.addItem(nameLabel, false);
    screen.parent2.addItem(nameEdit, false);
    // Focus goes to the answer selector at index 1.
    screen.parent2.setSelectedIndex(1, false);
    screen.parent2.layoutVertical();

    return screen;
  }

  /**
   * Builds screen 51 for privacy settings from ChatSession.contactFlags: element 2 drives the
   * refuse-strangers box, element 3 the add-me choice and element 4 the buddy and stranger call
   * choices. The shown values are also written to MainScreen.savedPrivacy.
   */
  private SoftKeyBar buildAuthorityConfigScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 51, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_AUTHORITY_CONFIG"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    TextIconItem[] labels = new TextIconItem[4];
    labels[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_ME_AS_BUDDY"), 0);
    labels[1] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BUDDY_IVR"), 1);
    labels[2] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_OTHER_IVR"), 2);
    labels[3] = new TextIconItem(null, null, 99);

    for(int i = 0; i < labels.length; i++)
    {
      labels[i].width = screen.parent2.width;
      labels[i].alignment = 1;
      labels[i].wrapText = true;
      labels[i].enabled = false;
    }

    // Flag "0" checks the refuse-strangers box and stores 1 in savedPrivacy[0]; any other value
    // stores 0.
    CheckBox refuseStranger = new CheckBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_REFUSE_STRANGER"), ChatSession.getInstance().contactFlags[2].equals("0"));
    MainScreen.savedPrivacy[0] = ChatSession.getInstance().contactFlags[2].equals("0") ? (byte) 1 : (byte) 0;
    refuseStranger.width = screen.parent2.width;
    refuseStranger.alignment = 1;
    refuseStranger.wrapText = true;
    refuseStranger.listener3 = screen;
    screen.parent2.addItem(refuseStranger, false);
    screen.parent2.addItem(labels[0], false);

    DropDownBox addMeSelector = new DropDownBox(new String[]
                                                {
                                                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_APPROVE_ALL"),
                                                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ASK_ME"),
                                                PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DENY_ALL")
    }, 0);

    // Map the stored setting onto the order of the choices shown.
    switch(Byte.parseByte(ChatSession.getInstance().contactFlags[3]))
    {
      // Stored add-me values map to display order: 0 to index 2, 1 to index 0, 2 to index 1;
      // savedPrivacy[1] keeps the display index. Other values leave the default selection and
      // savedPrivacy[1] untouched.
      case 0:
        addMeSelector.setSelectedIndex(2);
        MainScreen.savedPrivacy[1] = 2;
        break;
      case 1:
        addMeSelector.setSelectedIndex(0);
        MainScreen.savedPrivacy[1] = 0;
        break;
      case 2:
        addMeSelector.setSelectedIndex(1);
        MainScreen.savedPrivacy[1] = 1;
        break;
      default:
        break;
    }

    addMeSelector.width = screen.parent2.width;
    screen.parent2.addItem(addMeSelector, false);

    int buddyOption = -1;
    int otherOption = -1;

    // Call setting: 0 gives (0,0), 1 gives (2,2), 2 gives (2,1), 3 gives (2,0), 4 gives (1,1), 5
    // gives (1,0), as buddy and stranger choices; other values keep both at -1.
    switch(Byte.parseByte(ChatSession.getInstance().contactFlags[4]))
    {
      case 0:
        buddyOption = 0;
        otherOption = 0;
        break;
      case 1:
        buddyOption = 2;
        otherOption = 2;
        break;
      case 2:
        buddyOption = 2;
        otherOption = 1;
        break;
      case 3:
        buddyOption = 2;
        otherOption = 0;
        break;
      case 4:
        buddyOption = 1;
        otherOption = 1;
        break;
      case 5:
        buddyOption = 1;
        otherOption = 0;
        break;
      default:
        break;
    }

    // Records the starting buddy and stranger choices.
    MainScreen.savedPrivacy[2] = (byte) buddyOption;
    MainScreen.savedPrivacy[3] = (byte) otherOption;

    String[] options =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_REFUSE"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ASK_ME"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CALL_ME")
    };

    screen.parent2.addItem(labels[3], false);
    screen.parent2.addItem(labels[1], false);

    // Buddy call choices in order: refuse, ask me, call me.
    DropDownBox buddySelector = new DropDownBox(options, buddyOption);
    buddySelector.width = screen.parent2.width;
    screen.parent2.addItem(buddySelector, false);
    buddySelector.listener = screen;

    // Strangers can be granted at most what buddies are granted.
    String[] otherOptions = new String[buddyOption + 1];
    // The stranger list is the first buddyOption+1 choices; with buddyOption 1 strangers see
    // refuse and ask me, and otherOption stays within that range for values 0 to 5.
    System.arraycopy(options, 0, otherOptions, 0, buddyOption + 1);

    screen.parent2.addItem(labels[3], false);
    screen.parent2.addItem(labels[2], false);

    DropDownBox otherSelector = new DropDownBox(otherOptions, otherOption);
    // When strangers are refused the stranger call choice is forced to the first entry and locked.
    if(ChatSession.getInstance().contactFlags[2].equals("0"))
    {
      otherSelector.setSelectedIndex(0);
      otherSelector.enabled = false;
    }
    otherSelector.width = screen.parent2.width;
    screen.parent2.addItem(otherSelector, false);

    screen.parent2.layoutVertical();
    // Focus starts on the refuse-strangers box at index 0.
    screen.parent2.setSelectedIndex(0, false);

    return screen;
  }

  /**
   * Builds screen 100 for buddy permissions. With loading set it shows only a waiting message;
   * otherwise three check boxes and a call-permission drop-down built from ChatSession statics.
   */
  private SoftKeyBar buildFriendPermissionScreen(boolean loading)
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    if(loading)
    {
      MainScreen screen = new MainScreen((byte) 100, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_AUTHORITY_CONFIG"), actions, IDs, IDs[0]);

      screen.listener = screen;

      // Attach the item container as the screen body.
      screen.attachTo(new ItemPanel());
      screen.layoutCanvas();

      TextIconItem content = new TextIconItem(null, "正在获取好友权限设置信息，请等待...", 1);
      content.width = screen.parent2.width;
      content.alignment = 1;
      content.wrapText = false;
      content.enabled = false;

      screen.parent2.addItem(content, false);

      screen.parent2.layoutVertical();
      return screen;
    }

    MainScreen screen = new MainScreen((byte) 100, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_AUTHORITY_CONFIG"), actions, IDs, IDs[0]);

    screen.listener = screen;

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    CheckBox[] items = new CheckBox[3];
    // Each box starts checked when its ChatSession value equals 1.
    items[0] = new CheckBox("向对方公开我的手机号和姓名", ChatSession.STATE_IDLE == 1);
    items[1] = new CheckBox("向对方公开我的年龄和生日", ChatSession.STATE_ACTIVE == 1);
    items[2] = new CheckBox("对方可以看到我的在线状态", ChatSession.STATE_READY == 1);

    for (int i = 0; i < items.length; i++)
    {
      items[i].width = screen.parent2.width;
      items[i].alignment = 1;
      items[i].wrapText = false;
      items[i].listener3 = screen;

      screen.parent2.addItem(items[i], false);
    }

    TextIconItem[] labels = new TextIconItem[2];
    labels[0] = new TextIconItem(null, null, 99);
    labels[1] = new TextIconItem(null, "好友向我发出手机语聊时", 1);

    for (int i = 0; i < labels.length; i++)
    {
      labels[i].width = screen.parent2.width;
      labels[i].alignment = 1;
      labels[i].wrapText = true;
      labels[i].enabled = false;

      screen.parent2.addItem(labels[i], false);
    }

    String[] options = new String[]
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_REFUSE"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ASK_ME"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CALL_ME"),
    };

    // Maps the stored value to display order: 0 to refuse (0), 1 to 3 to call me (2), 4 or 5 to
    // ask me (1); other values are passed on unchanged.
    byte option = ChatSession.STATE_NONE;

    // Map the stored permission onto the order of the choices shown.
    switch (option)
    {
      case 0:
      {
        option = 0;
        break;
      }
      case 1:
      case 2:
      case 3:
      {
        option = 2;
        break;
      }
      case 4:
      case 5:
      {
        option = 1;
        break;
      }
      default:
        break;
    }

    // Options in order refuse, ask me, call me; the screen listens for changes.
    DropDownBox permissionSelector = new DropDownBox(options, option);
    permissionSelector.width = screen.parent2.width;

    screen.parent2.addItem(permissionSelector, false);
    permissionSelector.listener = screen;

    screen.parent2.layoutVertical();

    screen.parent2.setSelectedIndex(0, false);
    return screen;
  }

  /**
   * Builds a drop-down of the display names of buddies whose groupType is above 0, in list order.
   * A null currentGroup adds a leading all entry at index 0; otherwise the entry matching
   * currentGroup is selected.
   */
  private DropDownBox buildGroupSelector(String currentGroup)
  {
    Vector buddies = new Vector();

    // The loop condition also covers a missing buddy list or array, which gives an empty group
    // list.
    for(int i = 0; BuddyList.getInstance() != null &&
        BuddyList.getInstance().allBuddies != null &&
        i < BuddyList.getInstance().allBuddies.length; i++)
    {
      if(BuddyList.getInstance().allBuddies[i].groupType > 0)
      {
        buddies.addElement(BuddyList.getInstance().allBuddies[i].getDisplayName());
      }
    }

    int currentIndex = 0;

    int index = 0;

    String[] names;
    if(currentGroup == null)
    {
      // Without a current group the list starts with an "all" entry.
      names = new String[buddies.size() + 1];
      // Examples: groups A, B, C with current group null give [all, A, B, C] with index 0
      // selected; with current group "B" they give [A, B, C] with index 1 selected.
      names[index++] = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ALL");
    }
    else
    {
      names = new String[buddies.size()];
    }

    // Fills from the end but keeps the original order; when two groups share the current name, the
    // one with the lowest index wins because it is assigned last.
    for(int i = buddies.size() - 1; i >= 0; i--)
    {
      names[index + i] = (String) buddies.elementAt(i);

      if(currentGroup != null && currentGroup.equals(names[index + i]))
      {
        currentIndex = index + i;
      }
    }

    // A name with no match leaves index 0 selected.
    DropDownBox selector = new DropDownBox(names, 0);
    selector.setSelectedIndex(currentIndex);

    return selector;
  }

  /**
   * Builds screen 18 for choosing one's online status, checking the option that matches
   * ChatSession.selfProfile.score.
   */
  private SoftKeyBar buildStatusScreen()
  {
    // Initialise screen
    MainScreen screen = new MainScreen((byte) 18, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XGZXZT"),
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    RadioItem[] items = new RadioItem[4];
    items[0] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_ONLINE"), false, 1);
    items[1] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_BUSY"), false, 1);
    items[2] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_AWAY"), false, 1);
    items[3] = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_STATE_OFFLINE"), false, 1);

    // Set the checked state for the appropriate item.
    int status = 0;

    ChatSession.getInstance();
    // Score mapping: 0 to offline (3); 100, 150 and 300 to away (2); 400 to online (0); 500, 600,
    // 800 and 850 to busy (1). Any other score leaves online checked.
    switch(ChatSession.selfProfile.score)
    {
      case 0:
      {
        status = 3;
        break;
      }

      case 100:
      case 150:
      case 300:
      {
        status = 2;
        break;
      }

      case 400:
      {
        status = 0;
        break;
      }

      case 500:
      case 600:
      case 800:
      case 850:
      {
        status = 1;
        break;
      }

      default:
        break;
    }

    for (int i = 0; i < items.length; i++)
    {
      if (i == status)
      {
        items[i].setChecked(true);
      }
      items[i].wrapText = true;
      items[i].width = screen.parent2.width;
      items[i].alignment = 1;

      screen.parent2.addItem(items[i], false);
    }

    screen.parent2.layoutVertical();
    // The radio options fill indexes 0 to 3, so the status index is also the panel index.
    screen.parent2.setSelectedIndex(status, false);

    return screen;
  }

  /**
   * Builds screen 21, the profile editor, from ChatSession.selfProfile and the mobile and user URI
   * statics. Number fields are read-only; the remaining fields can be edited. A birthday check box
   * is inserted only when no birthday is stored, which shifts every later panel index by one.
   */
  private Panel buildPersonalInfoScreen()
  {
    // Initialise screen
    MainScreen screen = new MainScreen((byte) 21, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MYINFO"),
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    TextIconItem[] items = new TextIconItem[9];
    items[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJH"), 0);

    T9TextField mobileField = new T9TextField(Config.typeSwitch);
    mobileField.enabled = false;
    mobileField.cursorVisible = false;
    mobileField.width = screen.parent2.width;
    mobileField.maxLength = 64;
    // Mobile number and user URI fields are disabled with no cursor, so they only display their
    // values.
    mobileField.setText(ChatSession.mobileNo);

    items[1] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FXH"), 0);

    T9TextField prinofenNoField = new T9TextField(Config.typeSwitch);
    prinofenNoField.enabled = false;
    prinofenNoField.cursorVisible = false;
    prinofenNoField.width = screen.parent2.width;
    prinofenNoField.maxLength = 64;
    prinofenNoField.setText(ChatSession.userUri);

    ChatSession.getInstance();
    items[2] = new TextIconItem(null, "等级： " + StringUtil.levelName(ChatSession.selfProfile.rank), 0);

    ChatSession.getInstance();
    items[3] = new TextIconItem(null, "经验值： " + ChatSession.selfProfile.iconUrl, 0);

    items[4] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ZSXM"), 0);

    T9TextField titleField = new T9TextField(Config.typeSwitch);
    titleField.width = screen.parent2.width;
    titleField.maxLength = 32;
    ChatSession.getInstance();
    titleField.setText(ChatSession.selfProfile.url);

    items[5] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_NICHENG"), 0);

    T9TextField nameField = new T9TextField(Config.typeSwitch);
    nameField.maxLength = 10;
    nameField.width = screen.parent2.width;
    ChatSession.getInstance();
    nameField.setText(ChatSession.selfProfile.name);

    items[6] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XINGBIE"), 0);

    DropDownBox sexChoice = new DropDownBox(new String[]
                                            {
                                            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_XIANSHENG"),
                                            PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEX_NVSHI")
    }, 1);
    sexChoice.width = screen.parent2.width;
    ChatSession.getInstance();
    // selfProfile.kind is one-based: 1 selects the first sex choice and 2 the second.
    sexChoice.setSelectedIndex(ChatSession.selfProfile.kind - 1);

    items[7] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SHENGRI"), 0);

    DatePickerItem dp = new DatePickerItem(DatePickerItem.defaultMode);
    dp.width = screen.parent2.width;
    ChatSession.getInstance();
    String initialDate = ChatSession.selfProfile.address;

    // Unset birthdays default to twenty years before the current year.
    if(initialDate == null || initialDate.indexOf("1900") >= 0 ||
       initialDate.indexOf(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))) >= 0)
    {
      // Example: in year Y the picker starts in year Y-20; this default also applies to dates
      // containing 1900 or the current year.
      Calendar holder = Calendar.getInstance();
      holder.set(Calendar.YEAR, holder.get(Calendar.YEAR) - 20);
      dp.calendar = holder;
    }
    else
    {
      ChatSession.getInstance();
      dp.setDate(ChatSession.selfProfile.address);
    }

    CheckBox unspecifiedCheck = null;

    // Only a missing birthday adds the set-birthday box and disables the picker until the box is
    // checked.
    if(initialDate == null)
    {
      unspecifiedCheck = new CheckBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SET_BIRTHDAY"), false);
      unspecifiedCheck.width = screen.parent2.width;
      unspecifiedCheck.listener3 = screen;
      dp.enabled = false;
    }

    items[8] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XQDY"), 0);

    T9TextField signatureField = new T9TextField(Config.typeSwitch);
    signatureField.width = screen.parent2.width;
    ChatSession.getInstance();
    signatureField.setText(ChatSession.selfProfile.title);
    signatureField.maxLength = 128;

    for(int i = 0; i < items.length; i++)
    {
      items[i].wrapText = false;
      items[i].alignment = 1;
      items[i].width = screen.parent2.width;
      items[i].enabled = false;
    }

    screen.parent2.addItem(items[0], false);
    screen.parent2.addItem(mobileField, false);

    screen.parent2.addItem(items[1], false);
    screen.parent2.addItem(prinofenNoField, false);

    screen.parent2.addItem(items[2], false);
    screen.parent2.addItem(items[3], false);

    screen.parent2.addItem(items[4], false);
    screen.parent2.addItem(titleField, false);

    screen.parent2.addItem(items[5], false);
    screen.parent2.addItem(nameField, false);

    screen.parent2.addItem(items[6], false);
    screen.parent2.addItem(sexChoice, false);

    if(unspecifiedCheck != null)
    {
      screen.parent2.addItem(unspecifiedCheck, false);
    }

    screen.parent2.addItem(items[7], false);
    screen.parent2.addItem(dp, false);

    screen.parent2.addItem(items[8], false);
    screen.parent2.addItem(signatureField, false);

    screen.parent2.layoutVertical();
    // Index 7 is the first editable field, after two read-only number rows and two info lines.
    screen.parent2.setSelectedIndex(7, false);

    return screen;
  }

  /**
   * Builds screen 20 for moving the selected buddy between groups. With groups to choose and a
   * buddy whose relationType is not 2 it offers an operation type and a target group; otherwise a
   * single checked radio option and an explanation line.
   */
  private Panel buildMoveContactScreen()
  {
    // Initialise screen
    MainScreen screen = new MainScreen((byte) 20, (byte) 11, PrinofenMIDlet.
                                       instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC"),
                                       new String[]
                                       {
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                         PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL")
                                       }, new int[] {65537, 0}, 65537);

    // Attach the item container as the screen body.
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Bind the screen as its own input listener.
    screen.listener = screen;

    String precondition = null;

    // The group list for the target drop-down comes from getBuddiesByMembership(false), shown by
    // display name.
    ContactInfo[] buddies = BuddyList.getInstance().getBuddiesByMembership(false);

    String[] buddyUris = new String[buddies.length];

    for(int i = 0; i < buddies.length; i++)
    {
      buddyUris[i] = buddies[i].getDisplayName();
    }

    TextIconItem buddyVerb = null;
    DropDownBox buddyTypes = null;
    TextIconItem contactTitle = null;
    DropDownBox contactHolder = null;
    RadioItem buddyText = null;

    ContactInfo syncTarget = BuddyList.getInstance().getSelectedBuddy();

    // A relationType of 2 or an empty group list take the single-option path.
    if(syncTarget.relationType != 2 && buddies.length != 0)
    {
      ContactInfo groupBuddy = BuddyList.getInstance().getGroupHeaderBuddy();

      // A current group with groupType -2 gets two operation choices instead of three.
      if(groupBuddy != null && groupBuddy.groupType == -2)
      {
        buddyTypes = new DropDownBox(new String[]
                                     {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YDDZ"),
                                     PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CZZSS")
        }, 0);
      }
      else
      {
        buddyTypes = new DropDownBox(new String[]
                                     {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YDDZ"),
                                     PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FZDZ"),
                                     PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CZZSS")
        }, 0);
      }

      buddyTypes.listener = screen;

      buddyVerb = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CZLX"), 0);
      buddyVerb.alignment = 1;
      buddyVerb.wrapText = true;
      buddyVerb.width = screen.parent2.width;
      buddyVerb.enabled = false;

      contactHolder = new DropDownBox(buddyUris, 0);
      contactHolder.width = screen.parent2.width;

      contactTitle = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YHZ"), 0);
      contactTitle.alignment = 1;
      contactTitle.wrapText = true;
      contactTitle.width = screen.parent2.width;
      contactTitle.enabled = false;
    }
    else
    {
      buddyText = new RadioItem(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CZZSS"), false, 1);
      buddyText.wrapText = true;
      buddyText.width = screen.parent2.width;
      buddyText.alignment = 1;
      buddyText.setChecked(true);

      // When both conditions hold, the empty-group message replaces the relation message.
      if(syncTarget.relationType == 2)
        precondition = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_GRP_CHAT_FRIEND");

      if(buddies.length == 0)
        precondition = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_GRP_0");
    }

    // The drop-down path focuses the operation selector at index 1, the radio path the single
    // option at index 0.
    if(buddyVerb != null)
    {
      screen.parent2.addItem(buddyVerb, false);
      screen.parent2.addItem(buddyTypes, false);
      screen.parent2.addItem(contactTitle, false);
      screen.parent2.addItem(contactHolder, false);

      screen.parent2.setSelectedIndex(1, false);
    }
    else
    {
      screen.parent2.addItem(buddyText, false);

      screen.parent2.setSelectedIndex(0, false);
    }

    // The explanation line is added only when a message was chosen.
    if(precondition != null && precondition.length() > 0)
    {
      TextIconItem opsList = new TextIconItem(null, precondition, 1201);
      opsList.wrapText = true;
      opsList.alignment = 1;
      opsList.width = screen.parent2.width;
      opsList.wrapText = false;
      opsList.enabled = false;

      screen.parent2.addItem(opsList, false);
    }

    screen.parent2.layoutVertical();
    return screen;
  }

  /**
   * Called when the session is ready: marks the network as busy, then shows the profile editor
   * (state 21) when the user's own name is blank or reserved, or the main menu (state 11)
   * otherwise, and finally calls ResourceManager.releaseCommitGroup.
   */
  public final void onSessionReady(byte action)
  {
    PrinofenMIDlet.networkBusy = true;
    ChatSession session = ChatSession.getInstance();
    ChatSession.getInstance();

    if(session.isBlankOrReserved(ChatSession.selfProfile.name))
    {
      state = 21;
      getInstance().showState();
      // After the profile editor is shown, the first canvas item is removed.
      MainCanvas.instance.removeItemAt(0);
    }
    else
    {
      state = 11;
      getInstance().showState();
    }

    ResourceManager.releaseCommitGroup();
  }

  /**
   * Shows an untimed alert with the default title for its type.
   */
  public static final void showAlert(String message, byte type)
  {
    showTitledAlert(null, message, type);
  }

  /**
   * Appends the error code in brackets to the message, for example "M[错误码:42]" for code "42".
   */
  public static final void showErrorCodeAlert(String message, byte type, String errorCode)
  {
    showTitledAlert(null, StringUtil.concat(new String[] {message, "[错误码:", errorCode, "]"}), type);
  }

  /**
   * Shows a timed alert with the default title; a negative time stays up until dismissed.
   */
  public static final void showTimedAlert(String message, byte type, int time)
  {
    showTitledTimedAlert(null, message, type, time);
  }

  public static final void showTitledAlert(String title, String message, byte type)
  {
    showTitledTimedAlert(title, message, type, -1);
  }

  /**
   * Type 0 gives an error alert, 2 a warning and any other value an info alert, each with its
   * localized title; a non-null title replaces it. A negative time means the alert stays until
   * dismissed. The alert is shown with MainCanvas as the next displayable, so the canvas returns
   * after dismissal.
   */
  public static final void showTitledTimedAlert(String title, String message, byte type, int time)
  {
    Alert alert;

    switch(type)
    {
      case 0:
      {
        alert = new Alert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CUOWU"),
                          message, null, AlertType.ERROR);
        break;
      }
      case 2:
      {
        alert = new Alert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JINGGAO"),
                          message, null, AlertType.WARNING);
        break;
      }
      default:
      {
        alert = new Alert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TISHI"),
                          message, null, AlertType.INFO);
        break;
      }
    }

    if(title != null)
      alert.setTitle(title);

    if (time < 0)
    {
      alert.setTimeout(Alert.FOREVER);
    }
    else
    {
      alert.setTimeout(time);
    }
    alert.addCommand(new Command("完成", Command.OK, 1));
    // Display.setCurrent with two arguments shows the canvas again once the alert is dismissed.
    Display.getDisplay(midlet).setCurrent(alert, MainCanvas.instance);
    MainCanvas.instance.repaint();
  }

  /**
   * Same alert as showTitledTimedAlert but with no title override and the time passed straight to
   * setTimeout, which throws IllegalArgumentException for zero or a negative value other than
   * Alert.FOREVER.
   */
  public static final void showTimedAlertNoTitle(String message, byte type, int time)
  {
    Alert alert;

    switch(type)
    {
      case 0:
      {
        alert = new Alert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_CUOWU"),
                          message, null, AlertType.ERROR);
        break;
      }
      case 2:
      {
        alert = new Alert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JINGGAO"),
                          message, null, AlertType.WARNING);
        break;
      }
      default:
      {
        alert = new Alert(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_TISHI"),
                          message, null, AlertType.INFO);
        break;
      }
    }

    alert.setTimeout(time);
    alert.addCommand(new Command("完成", Command.OK, 1));
    Display.getDisplay(midlet).setCurrent(alert, MainCanvas.instance);
    MainCanvas.instance.repaint();
  }

  /**
   * Builds screen 64 with three sections, sent messages, received messages and common phrases,
   * each a disabled header followed by selectable entries. ChatBottomBar.instance must exist
   * because its smsLimit cuts the entries of the first two sections.
   */
  private SoftKeyBar buildMessageHistoryScreen()
  {
    String[] actions =
    {
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"),
      PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"),
    };

    int[] IDs = {65537, 0};

    MainScreen screen = new MainScreen((byte) 64, (byte) 11, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY"), actions, IDs, IDs[0]);

    screen.listener = screen;
    screen.attachTo(new ItemPanel());
    screen.layoutCanvas();

    // Sent messages: a header followed by the entries, each cut to the input limit.
    TextIconItem[] sentItems = new TextIconItem[MessageInputField.historySize + 1];
    // The header is coloured by style and disabled below so focus moves only between entries.
    sentItems[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY_SEND"), 0);
    sentItems[0].style = 0x66CCFF;

    // Entry i holds MessageInputField.history[i-1]; historySize entries follow the header.
    for(int i = 1; i < sentItems.length; i++)
    {
      sentItems[i] = new TextIconItem(null, MessageInputField.history[i - 1], 0);
    }

    for(int i = 0; i < sentItems.length; i++)
    {
      if(i > 0)
      {
        String text = sentItems[i].text;
        ConversationList.getInstance().getCurrent(false);

        // Texts at or over the limit are cut to exactly smsLimit characters; with a limit of 70 a
        // 100-character text keeps its first 70.
        if(text.length() >= ChatBottomBar.instance.smsLimit)
        {
          sentItems[i].setText(text.substring(0, ChatBottomBar.instance.smsLimit));
        }
        else
        {
          sentItems[i].setText(text);
        }
      }

      sentItems[i].alignment = 1;
      sentItems[i].wrapText = true;
      sentItems[i].width = screen.parent2.width;
      sentItems[i].enabled = true;
      screen.parent2.addItem(sentItems[i], false);
    }

    sentItems[0].enabled = false;

    // Received messages.
    TextIconItem[] receivedItems = new TextIconItem[MessageInputField.sendHistorySize + 1];
    // The second section is filled from MessageInputField.sendHistory, sendHistorySize entries
    // under its own header.
    receivedItems[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_HISTORY_RECEIVE"), 0);
    receivedItems[0].style = 0x66CCFF;

    for(int i = 1; i < receivedItems.length; i++)
    {
      receivedItems[i] = new TextIconItem(null, MessageInputField.sendHistory[i - 1], 0);
    }

    for(int i = 0; i < receivedItems.length; i++)
    {
      if(i > 0)
      {
        String text = receivedItems[i].text;
        ConversationList.getInstance().getCurrent(false);

        if(text.length() >= ChatBottomBar.instance.smsLimit)
        {
          receivedItems[i].setText(text.substring(0, ChatBottomBar.instance.smsLimit));
        }
        else
        {
          receivedItems[i].setText(text);
        }
      }

      receivedItems[i].alignment = 1;
      receivedItems[i].wrapText = true;
      receivedItems[i].width = screen.parent2.width;
      receivedItems[i].enabled = true;
      screen.parent2.addItem(receivedItems[i], false);
    }

    receivedItems[0].enabled = false;

    // Common phrases.
    TextIconItem[] phraseItems = new TextIconItem[MessageInputField.presetTexts.length + 1];
    // Phrase entries come from MessageInputField.presetTexts and are not shortened.
    phraseItems[0] = new TextIconItem(null, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MESSAGE_COMMON_PHRASES"), 0);
    phraseItems[0].style = 0x66CCFF;

    for(int i = 1; i < phraseItems.length; i++)
    {
      phraseItems[i] = new TextIconItem(null, MessageInputField.presetTexts[i - 1], 0);
    }

    for(int i = 0; i < phraseItems.length; i++)
    {
      if(i > 0)
      {
        String text = phraseItems[i].text;
        phraseItems[i].setText(text);
      }

      phraseItems[i].alignment = 1;
      phraseItems[i].wrapText = true;
      phraseItems[i].width = screen.parent2.width;
      phraseItems[i].enabled = true;
      screen.parent2.addItem(phraseItems[i], false);
    }

    phraseItems[0].enabled = false;

    // Turns off wrap-around for this panel.
    screen.parent2.wrapAround = false;
    screen.parent2.layoutVertical();

    // Focus the first sent message, or skip to the received section when there is none.
    if(MessageInputField.historySize > 0)
    {
      // With no sent entries the second section's header sits at index 1, so index 2 is its first
      // entry.
      screen.parent2.setSelectedIndex(1, false);
    }
    else
    {
      screen.parent2.setSelectedIndex(2, false);
    }

    return screen;
  }
}
