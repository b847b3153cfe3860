import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MMIDlet extends MIDlet implements CommandListener, ItemStateListener {

    public static String downloadUrl;

    public static String upgradeFlag;

    public static String serverUrl;

    public static String serverHost;

    public static String clientInfo = "";

    public static String headerName;

    static boolean isMotorola = false;

    static boolean isSonyEricsson = false;

    static boolean isSamsung = false;

    /**
     * 客户端版本
     */
    public static String clientVersion;
    
    public static UserProfile userProfile = new UserProfile();

    public static Hashtable contactTable = new Hashtable();

    public static Vector pendingFriends;

    public static Vector friendRequests;

    public static Hashtable strangerTable = new Hashtable();

    public static Hashtable allFriendTable = new Hashtable();

    public static String guid;

    public static int friendCount = 0;

    public static Font defaultFont = Font.getDefaultFont();

    public static ItemList onlineList;

    public static ItemList buddyList;

    public static ItemList offlineList;

    public static ItemList strangerList;

    public static ListItem currentChat;

    public static boolean useProxy = false;

    public static MainScreen mainCanvas;

    public static MMIDlet instance;

    public static Display display;

    public Command cmdYes; // 是

    public Command cmdNo; // 否

    public Command cmdPhrases; // 常用语

    public Command cmdSend; // 发送

    public Command cmdSave; // 保存

    public Command cmdRetry;

    /**
     * 确认命令
     */
    public Command cmdConfirm = new Command("确定", Command.OK, 1);

    Form addFriendForm;

    Form serviceForm;

    Form loginForm;

    ChoiceGroup deliveryChoice;

    ChoiceGroup remindChoice;

    TextField nicknameField;

    ChoiceGroup genderChoice;

    DateField birthdayField;

    private List mainList;

    private List optionsList; // 选项菜单

    private List contactActions; // 列表项操作

    TextBox writeForm;

    String pendingMessage;

    Form warningForm = null;

    /**
     * 确认命令
     */
    Command cmdOk = new Command("确认", Command.OK, 1);

    /**
     * 退出消息编辑提示语句
     */
    String quitPrompt = "是否退出消息编辑界面?";

    /**
     * 退出消息编辑提示标题
     */
    String warningTitle = "警告";

    private boolean loggedIn = false;

    private boolean quitting = false;

    boolean[] notifyFlags = { true, true, false }; // 响铃, 震动, 背光

    private String[] phrases = {
            "你好。",
            "有时间么？可以和你聊聊吗？",
            "你好，很高兴可以和你成为朋友。",
            "你多大了？是男生还是女生？",
            "你是用手机聊吗？",
            "为什么不说话？",
            "你的名字好特别，是什么意思呢？",
            "可以给我你的电话号码吗？",
            "回头再聊，我正开车呢。",
            "这么晚了，还不睡？"
                };

    private String[] phrasesBackup = null;

    private boolean expectingUnsubscribe = false;

    Contact currentContact;

    ChatSession currentChatSession;

    Hashtable chatSessions = new Hashtable();

    private Stack screenStack;

    private boolean phrasesChanged;

    private int selectedPhrase;

    private int statusIndex;

    private Vector requestQueue;

    private ContactGroup currentRequest;

    private String pendingViewContact;

    private boolean upgradeOptional;

    private Player tonePlayer;

    private boolean fatalError;

    /**
     * 当前http的状态码
     */
    public static int lastHttpCode = 200;

    private Vector displayedContacts;

    /**
     * 0 未初始化<br>
     * 1 commands initialized<br>
     * 2 requesting serverUrl<br>
     * 3 got serverUrl<br>
     * 6 sent login<br>
     * 7, 8 handling init reply<br>
     * 9 using online status
     */
    public int loadStage = 0;

    String loginHint;

    static boolean networkError = false;

    static boolean httpError = false;

    boolean delayLogin = false;

    private boolean cancelled = false;

    private boolean serviceOpened = false;

    String serviceDescription;

    int badPacketCount = 0;

    ChoiceGroup addChoice = null;

    ChoiceGroup addAlsoChoice = null;

    static int retryCount = 3;

    public final void addChat(String id, ChatSession chat) {
        int n = chatSessions.size();
        if (n >= 10) {
            ListItem oldest = buddyList.removeLast();
            chatSessions.remove(oldest.session.key);

            oldest.session.dispose();
        }
        chatSessions.put(id, chat);
        buddyList.insertFirst(new ListItem(chat));
    }

    public final void removeChat(Object key) {
        Object obj = chatSessions.remove(key);
        if (obj == null) {
            return;
        }
        ChatSession chat = (ChatSession) obj;

        buddyList.remove(chat.lastItem);
        chat.dispose();

        currentChatSession = null;

        System.gc();
    }

    public static Vector filterContacts(Vector filter) {
        Vector result = new Vector();
        int n = onlineList.size();
        for (int i = 0; i < n; i++) {
            ListItem item = (ListItem) onlineList.items.elementAt(i);
            Contact contact = (Contact) item.getItem();
            if (!contact.isOnline()) {
                break;
            }
            if (!filter.contains(contact.id)) {
                result.addElement(contact);
            }
        }
        return result;
    }

    public final void showContactList(Vector list, String title, int type) {
        int size = list.size();
        if (size == 0) {
            return;
        }
        displayedContacts = new Vector(size);
        List listView = new List(title, type);
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) list.elementAt(i);
            listView.append(contact.nickname, null);
            displayedContacts.addElement(contact);
        }

        listView.addCommand(UiConstants.backCommand);
        listView.setCommandListener(this);
        display.setCurrent(listView);
    }

    public static boolean hasContact(String id) {
        return allFriendTable.containsKey(id);
    }

    public final void pushScreen(Displayable screen) {
        if (screen == null) {
            return;
        }
        if (screenStack == null) {
            screenStack = new Stack();
        }
        if (screenStack.empty() || !screen.equals(screenStack.peek())) {
            if (screen == mainCanvas) {
                screenStack.removeAllElements();
            }
            screenStack.push(screen);
        }
    }

    public MMIDlet() {
        Calendar.getInstance();

        phrasesChanged = false;

        requestQueue = new Vector(2);

        pendingViewContact = null;

        upgradeOptional = true;

        fatalError = false;

        loadStage = 0;

        delayLogin = false;

        cancelled = false;

        serviceOpened = false;

        badPacketCount = 0;

        addChoice = null;

        addAlsoChoice = null;

        display = Display.getDisplay(this);

        instance = this;

        clientVersion = getAppProperty("MIDlet-Version");

        headerName = getAppProperty("header");
        if (headerName == null) {
            headerName = "x-up-calling-line-id";
        }

        if (clientVersion == null) {

            clientVersion = "1.0.17";
        }

        if (getAppProperty("clientVersion") == null) {
            clientInfo = "Amigo_J2ME_C11M20_N_7260/" + clientVersion;
        } else {
            clientInfo = getAppProperty("clientVersion") + "/" + clientVersion;
        }

        if (-1 != clientInfo.indexOf("MOTO")) {
            isMotorola = true;
        } else if (-1 != clientInfo.indexOf("SE")) {
            isSonyEricsson = true;

        } else if (-1 != clientInfo.indexOf("SAM")) {
            isSamsung = true;

        }

        try {
            tonePlayer = Manager.createPlayer("device://tone");
            tonePlayer.realize();
            tonePlayer.prefetch();
            tonePlayer.close();
            tonePlayer = null;
        } catch (Exception exception) {
        }

        mainCanvas = new MainScreen(this);
        display.setCurrent(mainCanvas);

        // 退出消息编辑界面提示
        warningForm = new Form(warningTitle);
        warningForm.append(quitPrompt);
        warningForm.addCommand(UiConstants.backCommand);
        warningForm.addCommand(cmdOk);
        warningForm.setCommandListener(this);

        new Thread() {

            private final MMIDlet midlet;

            {
                midlet = MMIDlet.this;
            }

            public final void run() {

                midlet.startupFlow();
            }

        }.start();
    }

    public final void startupFlow() {
        initCommands();
        loadStage = 1;

        mainCanvas.setWakeFlag(1);

        if (!connectServer()) { 
            fatalError = true;

            final String SORRY = "请确认您开通了gprs，并且在手机上正确设置了上网方式；不同意进行网络连接也是无法使用该程序的；您可以拨打555-0100寻求帮助。";

            showChoiceAlert(SORRY + errorSuffix("ffff"), null,
                    new Command[] { UiConstants.exitCommand });
            return;
        }

        setServerUrl(useProxy, serverUrl);
        loadStage = 6;

        ProtocolHandler.instance.sendLogin();
    }

    static String errorSuffix(String errorNo) {
        StringBuffer errorCode = new StringBuffer(6);
        errorCode.append("\n错误码：").append(errorNo).append('&');

        if (networkError) {
            errorCode.append("000");
        } else if (httpError) {
            errorCode.append(lastHttpCode);
        }
        return errorCode.toString();
    }

    public static byte[] readStreamBytes(InputStream in, int length,
                                         byte lengthType) throws IOException {
        byte[] result;
        switch (lengthType) {
        default:

            byte[] buffer = new byte[1024];
            int n = 0;
            int totalRead = 0;
            while ((n = in.read(buffer, totalRead, buffer.length - totalRead)) != -1) {
                totalRead += n;
                if (totalRead >= buffer.length) {

                    byte[] temp = new byte[buffer.length + 1024];
                    System.arraycopy(buffer, 0, temp, 0, buffer.length);
                    buffer = temp;
                }
            }
            result = new byte[totalRead];

            System.arraycopy(buffer, 0, result, 0, totalRead);
            break;

        case 0:

            if (length <= 0) {
                return null;
            }
            result = new byte[length];
            in.read(result);
            break;

        case 1:

            // 读取流前3个字节，包的长度
            byte[] lengthBuffer = new byte[3];
            in.read(lengthBuffer, 0, 3);
            // 包的长度
            length = (lengthBuffer[0] & 0xff) << 16
                    | (lengthBuffer[1] & 0xff) << 8 | lengthBuffer[2] & 0xff;

            result = new byte[length];

            System.arraycopy(lengthBuffer, 0, result, 0, lengthBuffer.length);

            in.read(result, lengthBuffer.length, length - lengthBuffer.length);
            break;
        }
        return result;
    }

    /**
     * 同步方法, 获取服务器地址, 最多尝试3次, 每次失败后换用另一种连接方式
     * 
     * @return 成功获得服务器地址时返回 true
     */
    private boolean connectServer() {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        byte[] bytes = { 0 };
        String baseUrl;
        if ((baseUrl = getAppProperty("serverIP")) == null) {

            baseUrl = "http://nav.service.example/getadapteruri.aspx";
        }

        serverUrl = baseUrl;

        if ("1".equals(getAppProperty("is172"))) {
            setServerUrl(true, baseUrl);
        }

        for (int i = 3; i > 0; --i) {

            // 假设可以顺利获得
            networkError = false;
            httpError = false;

            try {

                conn = (HttpConnection) Connector.open(serverUrl);
                if ((useProxy)) {

                    conn.setRequestProperty("X-Online-Host", serverHost);
                }

                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Length", "1");
                out = conn.openDataOutputStream();
                out.write(bytes);

                loadStage = 2;
                String url = "# request URL:" + conn.getURL();

                in = conn.openDataInputStream();
                int length = (int) conn.getLength();

                lastHttpCode = conn.getResponseCode();

                if (lastHttpCode >= HttpConnection.HTTP_OK
                        && lastHttpCode < HttpConnection.HTTP_MULT_CHOICE) {
                    parseServerUri(readStreamBytes(in, length, (byte) 2));
                } else {

                    httpError = true;
                }

            } catch (Exception e) {

                // 标记网络错误
                networkError = true;

            } finally {

                try {

                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (IOException e) {
                }

            }

            if (networkError) {

                // 换用另一种连接方式
                setServerUrl(!useProxy, baseUrl);

            } else {

                if (!httpError) {

                    // 无网络错误,无HTTP错误是成功的
                    loadStage = 3;
                    return true;
                } else {

                    // 换用另一种连接方式
                    setServerUrl(!useProxy, baseUrl);
                }

            }

        }

        // 终于失败了
        return false;
    }

    /**
     * 解析服务器返回的url
     */
    private static void parseServerUri(byte[] bytes)
            throws UnsupportedEncodingException {
        final String start = "<Uri>";
        final String end = "</Uri>";
        String urlString = new String(bytes, "UTF-8");

        final int startIndex = urlString.indexOf(start) + start.length();
        final int endIndex = urlString.indexOf(end);
        serverUrl = urlString.substring(startIndex, endIndex).trim();
    }

    /**
     * 代理方式下经网关访问, 原主机名放入 serverHost
     */
    private void setServerUrl(boolean mode, String url) {
        String base;
        MMIDlet.useProxy = mode;
        if (mode) {
            int start = 8;

            int index = url.indexOf('/', start);
            if (index == -1) {
                index = url.length();
            }
            serverHost = url.substring(7, index);
            String gateway = getAppProperty("gateway");
            base = (gateway == null ? "http://10.0.0.172:80" : gateway) + url.substring(index);
        } else {
            base = url;
        }
        serverUrl = base;
    }

    private void showPrinofenMenu() {
        if (addFriendForm == null) {
            addFriendForm = new Form("Prinofen");

            makeStringItem("", "马上登录");
            makeStringItem("", "立即加入");
            makeStringItem("", "我要定购");
            addFriendForm.append(loginHint);
            addFriendForm.addCommand(UiConstants.exitCommand);
            addFriendForm.addCommand(UiConstants.okCommand);

            addFriendForm.setCommandListener(this);
        }

        display.setCurrent(addFriendForm);
    }

    protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
        if (loggedIn) {
            logout();
        }
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    /**
     * 显示带进度条的等待界面<br>
     * 
     * @param formTitle ——提示文字<br>
     * @param previous ——取消时返回的界面, 为null时不显示取消按钮<br>
     */
    public final void showWaitForm(String formTitle, Displayable previous) {

        Form form = new Form("请等待");

        form.setCommandListener(this);
        if (previous != null) {
            form.addCommand(UiConstants.cancelCommand);

        }

        form.append(formTitle);
        form.append(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));

        pushScreen(previous);
        display.setCurrent(form);

    }

    public final void showChoiceAlert(String title, Displayable previous,
                                      Command[] list) {
        Form form = new Form("提示");

        form.setCommandListener(this);

        for (int i = 0; i < list.length; i++) {
            form.addCommand(list[i]);
        }

        form.append(new StringItem("", title));
        pushScreen(previous);
        display.setCurrent(form);

    }

    public final void showInfoForm(String formTitle, Displayable previous) {
        Form form = new Form("  ");

        form.addCommand(cmdConfirm);
        form.setCommandListener(this);

        form.append(formTitle);
        pushScreen(previous != null ? previous : display.getCurrent());
        display.setCurrent(form);

    }

    public void commandAction(Command command, Displayable displayable) {
        if (cmdOk == command && warningTitle.equals(displayable.getTitle())) {
            goBack(displayable);
            return;
        }

        if (command == cmdConfirm) {
            goBack(displayable);
            return;
        }

        if (command == UiConstants.exitCommand) {
            if (fatalError) {
                notifyDestroyed();
            } else {
                showExitForm(displayable);
            }
            return; // 关闭程序
        }

        String label = command.getLabel();
        String selectedItem = "";
        if (command == List.SELECT_COMMAND
                || (displayable instanceof List && command == UiConstants.selectCommand)) {
            List list = (List) displayable;
            selectedItem = list.getString(list.getSelectedIndex());
        }

        String title = displayable.getTitle();
        // 业务退订
        if ("业务退订".equals(label) || "业务退订".equals(selectedItem)) {
            showBusinessCancel(displayable);
            return;
        }

        // 通用返回按钮
        if (command == UiConstants.backCommand
                || command == UiConstants.cancelCommand) {
            if ("确认添加好友".equals(title)) {
                friendRequests.addElement(popPendingFriend(displayable));
            } else if ("升级程序".equals(title)) {
                if (upgradeOptional) {
                    showUpgradeForm();
                } else {
                    notifyDestroyed();
                }
            } else if ("编辑常用语".equals(title) && displayable instanceof List) {
                phrases = phrasesBackup;
                phrasesBackup = null;
                goBack(displayable);
            } else if ("请等待".equals(title)) {
                goBack(displayable);
            } else if ("写消息".equals(title)) {
                pendingMessage = writeForm.getString();
                display.setCurrent(warningForm);
            } else if (warningTitle.equals(title)) {
                writeForm.setString(pendingMessage);
                display.setCurrent(writeForm);
            } else {
                goBack(displayable);
            }
            return;
        }

        if (command == UiConstants.messageCommand) {
            // 发送消息
            showWriteMessage();
            return;
        }
        if (command == cmdSend) {
            // 发送消息
            sendChatMessage();
            return;
        }
        if (command == cmdPhrases) {
            showPhrasesList();
            return;
        }
        if (command == cmdSave) { // 保存联系人资料
            if ("本人资料".equals(title)) {

                Form form = (Form) displayable;

                String nickname = ((TextField) form.get(0)).getString().trim();
                String remark = ((TextField) form.get(1)).getString();

                if (nickname == null || nickname.length() == 0) {
                    showInfoForm("昵称不能为空。", displayable);
                    return;
                }
                userProfile.phone = ((TextField) form.get(4)).getString();

                userProfile.setGender(genderChoice.getString(genderChoice
                        .getSelectedIndex()));

                Date birthday = birthdayField.getDate();
                if (birthday != null) {
                    int age = ageOf(birthday);
                    if (age >= 99 || age < 2) {

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(System.currentTimeMillis()));

                        String nowString = new StringBuffer().append("")
                                .append(cal.get(Calendar.YEAR)).append('年')
                                .append(cal.get(Calendar.MONTH) + 1).append('月')
                                .append(cal.get(Calendar.DATE)).append('日')
                                .toString();
                        cal.setTime(birthday);
                        String yourBirthdayString = new StringBuffer().append("")
                                .append(cal.get(Calendar.YEAR)).append('年')
                                .append(cal.get(Calendar.MONTH) + 1).append('月')
                                .append(cal.get(Calendar.DATE)).append('日')
                                .toString();

                        showInfoForm("年龄区间应该在2-99之间。\n今天：" + nowString
                                + "，\n" + "您输入：" + yourBirthdayString + "。",
                                null);
                        return;
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(birthday);
                    userProfile.birthday = new StringBuffer().append("")
                            .append(cal.get(Calendar.YEAR)).append('-')
                            .append(cal.get(Calendar.MONTH) + 1).append('-')
                            .append(cal.get(Calendar.DATE)).toString();
                }

                userProfile.nickname = nickname;
                userProfile.remark = remark;
                sendProfileUpdate(userProfile);
                goBack(displayable);
                return;
            } else if ("查看资料".equals(title)) {
                Form form = (Form) displayable;
                String text = ((TextField) form.get(1)).getString().trim();
                if (currentContact.displayMode != 1
                        || !currentContact.alias.equals(text)) {
                    sendGroupUpdate(text, currentContact);

                    currentContact.alias = text;
                    currentContact.displayMode = ((text == null || text
                            .length() == 0) ? 0 : 1);
                }

                goBack(displayable);
                return;
            }
        }

        if (displayable == mainList) {
            if (selectedItem.equals("注销")) {

                showLogoutForm();
                quitting = false;
            } else if (selectedItem.equals("帮助")) {
                showHelpMenu();
            } else if (selectedItem.equals("选项")) {
                showMainMenu();
            } else if (selectedItem.equals("我的状态")) {
                showMyStatus();
            } else if (selectedItem.equals("直接添加好友")) {
                showAddFriendForm();
            } else if (selectedItem.equals("本人资料")) {
                showProfileForm(userProfile, "本人资料");
            } else if (selectedItem.equals("退出")) {
                commandAction(UiConstants.exitCommand, mainList);
            }
        }

        else if (displayable == loginForm) {
            if (command.getCommandType() == Command.OK) { // 在线
                userProfile.accountType = "400";
                userProfile.memberLevel = "300";
                statusIndex = 0;
                if (guid != null) {
                    clearForms();
                    ProtocolHandler.instance.sendContactStatus(userProfile);
                }
            } else { // 隐身
                userProfile.accountType = "0";
                userProfile.memberLevel = "0";
                statusIndex = 6;
            }
            showWaitForm("正在登录，请稍候...", loginForm);

            if (guid == null) {
                serverUrl = serverUrl
                        .substring(0, serverUrl.indexOf("?guid"));
                ProtocolHandler.instance.sendLogin();
            }

        } else if (displayable == addFriendForm) {
            if (command == UiConstants.okCommand) {
                serviceForm = new Form("服务介绍");
                serviceForm.append(serviceDescription);
                serviceForm.addCommand(UiConstants.okCommand);
                serviceForm.addCommand(UiConstants.exitCommand);
                serviceForm.setCommandListener(this);
                pushScreen(display.getCurrent());
                display.setCurrent(serviceForm);
            }

        } else if (displayable == serviceForm) {
            if (command == UiConstants.okCommand) { // 激活
                showWaitForm("正在开通服务...", null);

                ProtocolHandler.instance.sendHeartbeat();
                return;
            }

        } else if (displayable == contactActions) {

            if (selectedItem.equals("查看新消息")) {
                ChatSession chat = (ChatSession) chatSessions
                        .get(currentContact.id);
                if (chat != null) {

                    chat.show(display);
                } else {
                    // 如果没有, 则从选项中除去
                    contactActions.delete(contactActions.getSelectedIndex());
                }
            } else if (selectedItem.equals("发送消息")) {
                commandAction(UiConstants.messageCommand, displayable);
            } else if (selectedItem.equals("打开")) {
                currentChatSession.show(display);
            }

            else if (selectedItem.equals("关闭")) {
                openChatSession(currentChatSession);
                goBack(displayable);
            } else if (selectedItem.equals("查看资料")) {

                goBack(displayable);
                setProxyMode(currentContact.id, true);
            } else if (selectedItem.equals("删除")) {
                if (!isStranger(currentContact.id)) {

                    showDeleteForm();
                } else {

                    removeStranger(currentContact);
                    goBack(displayable);
                    if (strangerTable.isEmpty()) {
                        return;
                    }
                }
            } else if (selectedItem.equals("加入黑名单")) {

                sendContactFlag(currentContact.id, 'U', true);
                goBack(displayable);
            } else if (selectedItem.equals("解除黑名单")) {

                sendContactFlag(currentContact.id, 'U', false);
                goBack(displayable);
            } else if (selectedItem.equals("手机状态")) {

                sendMobileInfoRequest(currentContact.id);
                goBack(displayable);
            } else if (selectedItem.equals("加为好友")) {
                queueCommandWithLength(currentContact.id, 'U', 12);
                goBack(displayable);
            }

        } else {
            if (command == UiConstants.confirmCommand) { // 确认退出
                exitApp();
                return;
            }

            if (selectedItem.equals("系统设定")) {
                showSettings();
            }

            else if ("系统设定".equals(title)) {
                if (command.getCommandType() == Command.OK) {
                    deliveryChoice.getSelectedFlags(notifyFlags);
                    saveRecord(1, serializeSettings(notifyFlags));

                    int choice;
                    if ((choice = remindChoice.getSelectedIndex()) + 1 != UserProfile.friendPolicy) {
                        ProtocolHandler.instance
                                .sendTextRequest(String.valueOf(choice + 1));

                    }
                    goBack(displayable);
                }
            }

            else if (selectedItem.equals("编辑常用语")) {
                showPhraseList();
                phrasesBackup = new String[phrases.length];
                System.arraycopy(phrases, 0, phrasesBackup, 0, phrases.length);
            }

            else if (displayable instanceof List
                    && "编辑常用语".equals(title)) {
                List list = (List) displayable;
                if (command == cmdSave) { // 点击菜单保存编辑常用语命令
                    if (phrasesChanged) {
                        saveRecord(2, serializePhrases(phrases));
                    }

                    phrasesBackup = null;
                    goBack(displayable);
                } else if (command == List.SELECT_COMMAND) {
                    selectedPhrase = list.getSelectedIndex();
                    showEditPhrase();
                }
            } else if (displayable instanceof TextBox
                    && "编辑常用语".equals(title)) {
                TextBox box = (TextBox) displayable;
                if (command == UiConstants.okCommand) {
                    String text = box.getString();
                    if (text == null || text.length() == 0) {
                        showInfoForm("内容不能为空，请重新输入。", box);
                        return;
                    }
                    boolean flag = false;
                    if (!box.getString().equals(phrases[selectedPhrase])) {
                        phrases[selectedPhrase] = box.getString();
                        flag = true;
                    }
                    phrasesChanged = phrasesChanged || flag;
                    goBack(displayable);
                    showPhraseList();
                }
            }
            // 群发消息
            else if ("邀请多人".equals(title)) {
                List list = (List) displayable;
                boolean flags[] = new boolean[list.size()];
                int count = list.getSelectedFlags(flags);
                if (count == 0) {
                    showInfoForm("至少选择一个好友", null);
                    return;
                }
                String[] strings = new String[count];
                int index = 0;
                for (int i = flags.length - 1; i >= 0; --i) {
                    if (flags[i]) {
                        strings[index++] = ((Contact) displayedContacts
                                .elementAt(i)).id;
                    }
                }
                ProtocolHandler.instance.sendGroupMembers(currentChatSession,
                        strings);

            }

            else if ("我的状态".equals(title)) {
                List status = (List) displayable;
                if (status.getSelectedIndex() != statusIndex) {
                    statusIndex = status.getSelectedIndex();
                    String lvl = null;
                    String gender = null;
                    switch (statusIndex) {
                    case 0:
                        lvl = "400";
                        gender = "300";
                        break;
                    case 1:
                        lvl = "600";
                        gender = "300";
                        break;
                    case 2:
                        lvl = "0";
                        gender = "0";
                        break;
                    }
                    ProtocolHandler.instance.sendPair(gender, lvl);
                }
                goBack(displayable);
            }

            // 删除好友
            else if ("删除".equals(title)) {
                Form form = (Form) displayable;
                if (command == cmdYes) { // 确定删除
                    if (deleteContact(currentContact)) {
                        ChoiceGroup opt = (ChoiceGroup) form
                                .get(form.size() - 1);
                        if (opt.isSelected(0)) {
                            sendContactFlag(currentContact.id, 'U', true);
                        } else {
                            sendContactFlag(currentContact.id, 'U', false);
                        }
                        display.setCurrent(mainCanvas);

                    } else {
                        showInfoForm("该好友已经删除了!", mainCanvas);
                    }
                } else if (command == cmdNo) { // 取消删除
                    display.setCurrent(mainCanvas);
                }
            } else if ("直接添加好友".equals(title)) {
                if (command == UiConstants.okCommand) {
                    Form addForm = (Form) displayable;
                    String mobileNo = ((TextField) addForm.get(0)).getString();
                    String prinofenId = ((TextField) addForm.get(1)).getString();

                    if (mobileNo == null || mobileNo.length() == 0) {
                        if (prinofenId == null || prinofenId.length() == 0) {
                            showInfoForm("至少输入其中一项！", displayable);
                            return;
                        }

                        if (prinofenId.equals(userProfile.username)) {
                            showInfoForm("不允许添加自己为好友", null);
                            return;
                        }
                        if (new StringBuffer().append("sip:").append(prinofenId)
                                .toString().compareTo(userProfile.username) == 0) {
                            ((TextField) addForm.get(1)).setString("");

                            showInfoForm("不允许添加自己为好友", null);
                            return;
                        }

                        if (queueCommandWithLength(prinofenId, 'S', 12)) {
                            goBack(displayable);
                        } else {
                            showInfoForm("您已经添加了Fetion ID为" + prinofenId
                                    + "的好友!", displayable);
                        }
                        return;
                    }

                    if (prinofenId.compareTo("") != 0) { // 两个都输入了
                        ((TextField) addForm.get(1)).setString("");
                        showInfoForm("不能同时用手机号和Fetion号进行添加!", null);
                        return;
                    }

                    if (mobileNo.equals(userProfile.location)) {
                        showInfoForm("不允许添加自己为好友", null);
                        return;
                    }
                    if (queueCommandWithLength(mobileNo, 'M', 12)) {
                        goBack(displayable);
                    }
                }
            } else if ("常用短语".equals(title)) {
                List list = (List) displayable;
                if (command == List.SELECT_COMMAND
                        || command == UiConstants.selectCommand) {
                    String str = list.getString(list.getSelectedIndex());
                    int caretPosition = writeForm.getCaretPosition();
                    writeForm.insert(str, caretPosition);
                    goBack(displayable);
                }
            } else if ("确认添加好友".equals(title)) { // 回应添加好友
                KeyValue kv = popPendingFriend(displayable);

                friendRequests.addElement(kv);
                String target = kv.key;

                if (addAlsoChoice.size() == 1 && addAlsoChoice.isSelected(0)) {
                    if (addChoice.getSelectedIndex() == 1) {

                        if (!queueCommandWithLength(target, 'U', 20)) {
                            sendContactFlag(target, 'U', false);
                        }

                    } else if (addChoice.getSelectedIndex() == 2) {

                        if (!queueCommandWithLength(target, 'U', 21)) {
                            sendContactFlag(target, 'U', true);
                        }
                    }
                } else {

                    if (addChoice.getSelectedIndex() == 1) {
                        sendContactFlag(target, 'U', false);
                    } else if (addChoice.getSelectedIndex() == 2) {
                        sendContactFlag(target, 'U', true);
                    }
                }

            } else if ("注册资料".equals(title)) {
                if (command == cmdSave) {
                    String nickname = nicknameField.getString().trim();
                    if (nickname == null || nickname.length() == 0) {
                        showInfoForm("昵称不能为空。", displayable);
                        return;
                    } else if (nickname.length() > 15) {
                        showInfoForm("您的昵称超长。", displayable);
                        return;
                    }
                    userProfile.nickname = nickname;
                    userProfile.setGender(genderChoice.getString(genderChoice
                            .getSelectedIndex()));
                    Date birthday = birthdayField.getDate();
                    if (birthday != null) {
                        int age = ageOf(birthday);
                        if (age >= 99 || age < 2) {

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date(System.currentTimeMillis()));

                            String nowString = new StringBuffer().append("")
                                    .append(cal.get(Calendar.YEAR)).append('年')
                                    .append(cal.get(Calendar.MONTH) + 1).append('月')
                                    .append(cal.get(Calendar.DATE)).append('日')
                                    .toString();
                            cal.setTime(birthday);
                            String yourBirthdayString = new StringBuffer()
                                    .append("").append(cal.get(Calendar.YEAR))
                                    .append('年').append(cal.get(Calendar.MONTH) + 1)
                                    .append('月').append(cal.get(Calendar.DATE))
                                    .append('日').toString();

                            showInfoForm("年龄区间应该在2-99之间。\n今天：" + nowString + "，\n"
                                    + "您输入：" + yourBirthdayString + "。", null);
                            return;
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(birthday);
                        userProfile.birthday = new StringBuffer().append("")
                                .append(cal.get(Calendar.YEAR)).append('-')
                                .append(cal.get(Calendar.MONTH) + 1).append('-')
                                .append(cal.get(Calendar.DATE)).toString();
                    }
                    ProtocolHandler.instance.sendProfile(userProfile);
                    showWaitForm("正在注册个人资料...", null);


                } else if (command == cmdRetry) {

                    showWaitForm(TextResources.loadingSteps[2], null);
                    reLoginAfterUpgrade();

                }
            } else if ("升级程序".equals(title)) {
                showChoiceAlert(
                        "即将关闭程序，进行程序更新...",
                        null,
                        new Command[] { UiConstants.okCommand });
                new Thread() {

                    private final MMIDlet midlet;

                    {
                        midlet = MMIDlet.this;
                    }

                    public final void run() {
                        try {
                            Thread.sleep(1888);

                            midlet.platformRequest(MMIDlet.downloadUrl);

                            midlet.notifyDestroyed();
                        } catch (Exception e) {

                            midlet.showInfoForm(
                                    "无法更新程序，请访问示例运营商Fetion网站，下载升级最新版本。",
                                    null);
                        }
                    }

                }.start();

            } else if ("帮助".equals(title)) {

                if (selectedItem.equals("操作技巧")) {
                    showTips();
                }

                else if (selectedItem.equals("资费说明")) {
                    showFeeInfo();
                }

                else if (selectedItem.equals("关于")) {
                    showAbout();
                }
            } else if (command == UiConstants.okCommand && "业务退订".equals(title)) {
                loggedIn = false;
                expectingUnsubscribe = true;
                serviceOpened = false;

                showWaitForm("正在退订...", null);

                ProtocolHandler.instance.sendUnsubscribe();

            } else if (command == UiConstants.okCommand && "关闭程序".equals(title)) {
                if (loggedIn) {
                    quitting = true;
                    showLogoutForm();
                } else {
                    notifyDestroyed();
                }
            }
        }
    }

    private static void removeStranger(Contact contact) {
        strangerList.remove(contact.status);
        strangerTable.remove(contact.id);

        if (strangerList.size() == 0) {

            mainCanvas.cancelStrangers();
        }
    }

    private void setProxyMode(String header, boolean useProxy) {
        ProtocolHandler.instance.sendUserTag(header);

        pendingViewContact = (useProxy ? header : null);
    }

    private KeyValue popPendingFriend(Displayable displayable) {
        KeyValue kv = (KeyValue) pendingFriends.firstElement();

        pendingFriends.removeElementAt(0);
        if (!pendingFriends.isEmpty()) { // 还有好友申请, 继续问
            showAddConfirm(((KeyValue) pendingFriends.firstElement()), null);
        } else {
            goBack(displayable);
        }
        return kv;
    }

    private void showPhrasesList() {
        List phraseList = new List("常用短语", List.IMPLICIT, phrases, null);
        phraseList.setCommandListener(this);
        phraseList.addCommand(UiConstants.backCommand);

        pushScreen(display.getCurrent());
        display.setCurrent(phraseList);
    }

    private boolean queueCommandWithLength(String target, char relation,
                                           int type) {
        if (relation == 'U' && contactTable.containsKey(target)) {
            return false;
        }

        StringBuffer buffer = new StringBuffer("AC");
        buffer.append('\u0002').append(relation).append('\u0002').append(
                target);
        queueRequest(buffer.toString(), (byte) type);
        return true;
    }

    /**
     * 将命令内容附加到请求队列, 队列空闲时立即发送<br>
     * 
     * @param target 命令内容<br>
     * @param type 命令类型
     */
    private synchronized void queueRequest(String target, byte type) {
        ContactGroup group = new ContactGroup(target);
        group.type = type;

        if (requestQueue == null) {
            requestQueue = new Vector(2);
        }
        if (!requestQueue.contains(group)) {
            requestQueue.addElement(group);
        }
        if (currentRequest == null) {
            currentRequest = (ContactGroup) requestQueue.firstElement();
            ProtocolHandler.instance.sendQuery(currentRequest.name);
        }
    }

    private void showAddFriendForm() {
        Form form = new Form("直接添加好友");
        if (isMotorola) {
            form.append(new TextField("手机号码", "", 11, TextField.NUMERIC));
        } else {
            form.append(new TextField("手机号码", "", 11, TextField.PHONENUMBER));
        }
        form.append(new TextField("Prinofen ID", "", 9, TextField.NUMERIC));
        String NOTE1 = "\n只需并且只能输入一项。\n";
        form.append(NOTE1);
        form.setCommandListener(this);
        form.setItemStateListener(this);
        form.addCommand(UiConstants.okCommand);
        form.addCommand(UiConstants.backCommand);

        pushScreen(display.getCurrent());
        display.setCurrent(form);
    }

    private void sendProfileUpdate(UserProfile profile) {
        StringBuffer buffer = new StringBuffer("UUP");
        buffer.append('\u0002').append(profile.nickname).append('\u0002')
                .append(profile.remark).append('\u0002')
                .append(profile.birthday).append('\u0002')
                .append(profile.getGenderCode(true)).append('\u0002')
                .append(profile.phone);
        queueRequest(buffer.toString(), (byte) -1);
    }

    private void sendGroupUpdate(String newAlias, Contact contact) {
        StringBuffer buffer = new StringBuffer("CUBG");
        buffer.append('\u0002').append(contact.id).append('\u0002').append(
                newAlias);
        queueRequest(buffer.toString(), (byte) -1);
    }

    private void sendContactFlag(String target, char type, boolean add) {
        StringBuffer buffer = new StringBuffer("BC");
        buffer.append('\u0002').append(type).append('\u0002').append(target)
                .append('\u0002').append(add ? '1' : '0');
        queueRequest(buffer.toString(), (byte) -1);
    }

    private void sendMobileInfoRequest(String target) {
        StringBuffer buffer = new StringBuffer("GMI");
        buffer.append('\u0002').append(target);
        queueRequest(buffer.toString(), (byte) -1);
    }

    private boolean deleteContact(Contact contact) {
        if (contactTable.containsKey(contact.id)) {
            KeyValue request = null;
            for (Enumeration e = friendRequests.elements(); e
                    .hasMoreElements();) {
                request = (KeyValue) e.nextElement();
                if (request.key.compareTo(contact.id) == 0) {
                    friendRequests.removeElement(request);
                }
            }
            StringBuffer buffer = new StringBuffer("DC");
            buffer.append('\u0002').append(contact.id);
            queueRequest(buffer.toString(), (byte) -1);
            return true;
        }
        return false;
    }

    private void showDeleteForm() {
        Form form = new Form("删除");
        form.setCommandListener(this);

        form.addCommand(cmdYes);
        form.addCommand(cmdNo);
        form.append("删除此人将会将其从您的联系人名单中移除。但并不能阻止他/她可以看到您的联机状态或向您发送消息。");
        form.append(new StringItem("昵称", currentContact.nickname));
        form.append(new StringItem("Prinofen ID", currentContact.username));

        ChoiceGroup blacklist = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "同时加入黑名单" }, null);
        blacklist.setSelectedIndex(0, MMIDlet.hasContact(currentContact.id));
        form.append(blacklist);
        display.setCurrent(form);
    }

    /**
     * 状态： 01 -> 开机 02 -> 通话中 08 -> 不在服务区 09 -> 关机 10 -> 查不到
     */
    public final void showPhoneStatus(String nick, String state) {

        String stateName = state.equals("01") ? "开机" : //
                state.equals("02") ? "通话中" : //
                        state.equals("08") ? "不在服务区" : //
                                state.equals("09") ? "关机" : //
                                        state.equals("10") ? "查不到" : "未知";

        Form form = new Form("手机状态");
        form.setCommandListener(this);
        form.addCommand(UiConstants.backCommand);
        StringBuffer buffer = new StringBuffer(50);
        buffer.append("昵称").append('：').append(displayNameOf(nick)).append('\n');
        buffer.append("手机状态").append('：').append(stateName);
        form.append(buffer.toString());

        pushScreen(display.getCurrent());
        display.setCurrent(form);
    }

    public final void showMyStatus() {
        List status = new List("我的状态", List.IMPLICIT, TextResources.statusNames, null);
        status.setCommandListener(this);
        status.addCommand(UiConstants.backCommand);
        status.setSelectedIndex(statusIndex, true);
        pushScreen(display.getCurrent());

        display.setCurrent(status);

    }

    private void showEditPhrase() {
        TextBox phraseBox = new TextBox("编辑常用语", phrases[selectedPhrase], 400, TextField.ANY);
        phraseBox.setCommandListener(this);
        phraseBox.addCommand(UiConstants.backCommand);
        phraseBox.addCommand(UiConstants.okCommand);
        pushScreen(display.getCurrent());
        display.setCurrent(phraseBox);
    }

    private void showPhraseList() {
        List phraseList = new List("编辑常用语", List.IMPLICIT, phrases, null);
        phraseList.setCommandListener(this);
        phraseList.addCommand(cmdSave);
        phraseList.addCommand(UiConstants.backCommand);
        phraseList.setSelectedIndex(selectedPhrase, true);

        pushScreen(optionsList);
        display.setCurrent(phraseList);
    }

    public final Displayable goBack(Displayable displayable) {
        if (screenStack != null && !screenStack.empty()) {
            Displayable previous = (Displayable) screenStack.pop();
            display.setCurrent(previous);
            // 从等待界面返回时, 取消正在进行的操作
            if (previous != mainCanvas && "请等待".equals(displayable.getTitle())) {
                resumeFromWait(previous);
            }
            return previous;
        }
        return null;
    }

    public final void showSettings() {
        deliveryChoice = new ChoiceGroup("新消息提示方式", Choice.MULTIPLE,
                new String[] { "响铃", "震动" }, null);
        remindChoice = new ChoiceGroup("是否允许别人加我为好友", Choice.EXCLUSIVE,
                new String[] { "无需验证", "需要验证", "全部拒绝" }, null);
        remindChoice.setSelectedIndex(UserProfile.friendPolicy - 1, true);
        deliveryChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        remindChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        deliveryChoice.setSelectedFlags(notifyFlags);
        Form form = new Form("系统设定");
        form.append(deliveryChoice);
        form.append(remindChoice);
        form.setCommandListener(this);
        form.addCommand(cmdSave);
        form.addCommand(UiConstants.backCommand);
        pushScreen(display.getCurrent());
        display.setCurrent(form);
    }

    private void showMainMenu() {
        if (optionsList == null) {
            optionsList = new List("选项", List.IMPLICIT, new String[] { "系统设定", "编辑常用语", },
                    null);
            optionsList.addCommand(UiConstants.backCommand);
            optionsList.setCommandListener(this);
        }

        pushScreen(mainList);
        display.setCurrent(optionsList); // 显示选项列表
    }

    private void logout() {
        loggedIn = false;
        saveChatSessions();

        ProtocolHandler.instance.sendExit();
    }

    /**
     * 发送仍打开的会话名称
     */
    private void saveChatSessions() {
        Enumeration enumeration = chatSessions.elements();
        Vector contacts = new Vector(3);
        while (enumeration.hasMoreElements()) {
            ChatSession chat = (ChatSession) enumeration.nextElement();
            String sessionId = chat.getSessionName();
            if (sessionId != null) {
                contacts.addElement(chat.getSessionName());
            }
        }

        if (contacts.size() > 0) {
            String[] membersId = new String[contacts.size()];
            contacts.copyInto(membersId);

            ProtocolHandler.instance.sendList(membersId);
        }
    }

    private void showBusinessCancel(Displayable displayable) {
        Form form = new Form("业务退订");
        form.setCommandListener(this);
        form.addCommand(UiConstants.backCommand);
        form.addCommand(UiConstants.okCommand);
        form.append("您是否确信停止“Prinofen”服务，如果停止了该服务，您将不能再使用“Prinofen”服务的所有功能。");

        pushScreen(displayable);
        display.setCurrent(form);
    }

    private void resumeFromWait(Displayable displayable) {

        if (displayable == serviceForm) {
            serviceOpened = true;

        } else if (displayable == loginForm) {
            cancelled = true;
            showWaitForm("正在取消...", null);

        }

    }

    /**
     * 显示注销进度并注销
     */
    private void showLogoutForm() {
        Form form = new Form("注销");
        if (quitting) {
            form.setTitle("退出");
            form.append("正在退出，请稍候...");
        } else {
            form.append("正在注销，请稍候...");
        }
        form.append(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));

        display.setCurrent(form);
        logout();
    }

    final void showHelpMenu() {
        List helpMenu = new List("帮助", List.IMPLICIT);
        helpMenu.append("资费说明", null);
        helpMenu.append("操作技巧", null);
        helpMenu.append("关于", null);

        helpMenu.setCommandListener(this);
        helpMenu.addCommand(UiConstants.backCommand);
        pushScreen(display.getCurrent());
        display.setCurrent(helpMenu);
    }

    private void showTips() {
        String TIPS = "联系人列表操作技巧："
                               + "数字键5，呼出未查看的新消息；" + "数字键2，向上翻页；数字键8，向下翻页；"
                               + "数字键＊，找到第一位排在最顶部的好友；" + "数字键＃，找到最后一位好友。";

        Form tipForm = new Form("操作技巧");
        tipForm.append(TIPS);
        tipForm.setCommandListener(this);
        tipForm.addCommand(UiConstants.backCommand);
        pushScreen(display.getCurrent());
        display.setCurrent(tipForm);
    }

    private void showFeeInfo() {
        Form feeForm = new Form("资费说明");
        feeForm.append(serviceDescription);
        feeForm.setCommandListener(this);

        feeForm.addCommand(UiConstants.backCommand);
        pushScreen(display.getCurrent());
        display.setCurrent(feeForm);
    }

    private void showAbout() {
        Form aboutForm = new Form("关于");
        final String notation = "程序名称：飞信\n提供商:\n客服电话：555-0100\nVersion:\nBuild:";
        int index = notation.indexOf("客服电话");
        StringBuffer text = new StringBuffer(notation);
        text.insert(index - 1, "示例运营商");

        index = text.toString().indexOf("Build");
        text.insert(index - 1, getAppProperty("MIDlet-Version"));
        aboutForm.append(new StringBuffer().append(text.toString()).append(
                getAppProperty("clientVersion")).append("/").append(
                getAppProperty("build")).toString());
        aboutForm.setCommandListener(this);

        aboutForm.addCommand(UiConstants.backCommand);
        pushScreen(display.getCurrent());
        display.setCurrent(aboutForm);
    }

    private void showExitForm(Displayable displayable) {
        Form form = new Form("关闭程序");
        form.setCommandListener(this);
        form.addCommand(UiConstants.backCommand);
        form.addCommand(UiConstants.okCommand);

        form.append("您真的要退出程序吗？");

        pushScreen(displayable);
        display.setCurrent(form);
    }

    public final void openChatSession(ChatSession chat) {
        String sessionId = chat.getSessionName();
        if (sessionId != null) {
            ProtocolHandler.instance.sendList(new String[] { chat
                    .getSessionName() });

        }

        removeChat(chat.key);
    }

    private void sendChatMessage() {
        String message = writeForm.getString();
        if (message == null || message.length() == 0) {
            showInfoForm("发送内容不能为空，请重新输入。", writeForm);

            return;
        }
        ChatSession chat = null;
        if (currentChat == null) {

            return;
        } else if (currentChat.type == ListItem.TYPE_USER) {

            String receiver = currentContact.id;

            chat = (ChatSession) chatSessions.get(receiver);
            if (chat == null) {

                Vector vector = new Vector();
                vector.addElement(receiver);

                chat = new ChatSession(null, vector);
                addChat(receiver, chat);
            }
        } else {
            chat = currentChatSession;
        }
        chat.sendMessage(new Message(userProfile.id,
                message, (byte)1, new Date(), 0));
    }

    public final void showWriteMessage() {
        if (writeForm == null) {
            writeForm = new TextBox("写消息", "", 400, TextField.ANY);
            writeForm.setCommandListener(this);
            writeForm.addCommand(UiConstants.backCommand);
            writeForm.addCommand(cmdSend);
            writeForm.addCommand(cmdPhrases);
        } else {
            writeForm.setString("");
        }
        pushScreen(display.getCurrent());
        display.setCurrent(writeForm);
    }

    private void clearForms() {
        serviceForm = null;
        addFriendForm = null;
        nicknameField = null;
    }

    private void initCommands() {
        if (cmdPhrases == null) {
            cmdPhrases = new Command("常用短语", Command.OK, 1);
            cmdSend = new Command("发送", Command.OK, 1);
            Command modify = new Command("修改", Command.OK, 1);
            cmdSave = new Command("保存", Command.OK, 1);
            cmdYes = new Command("是", Command.OK, 1);
            cmdNo = new Command("否", Command.BACK, 1);

            loadRecords();
        }
    }

    private static StringItem makeStringItem(String label, String text) {
        StringItem item = new StringItem(label, text);
        return item;
    }

    public final void onSessionId(String data) {
        if (delayLogin) {
            try {
                Thread.sleep(3000 * 10);
            } catch (InterruptedException e) {
            }
        }

        Vector details = StringSplitter.split(data, '\02');
        userProfile.username = details.elementAt(0).toString();

        userProfile.id = details.elementAt(1).toString();

        showRegistrationForm();
    }

    public final void onSessionRefresh() {
        if (delayLogin) {
            try {
                Thread.sleep(3000 * 10);
            } catch (InterruptedException e) {
            }
        }
        reLoginAfterUpgrade();
    }

    public final void onServerCode(String data) {
        if (!loggedIn) {
            showFatalError(data);
            return;
        }

        int index = data.indexOf('\02');
        String statusCode = (index == -1 ? data : data.substring(0, index));

        switch (Integer.parseInt(statusCode)) {
        case 900:

            loggedIn = false;
            ProtocolHandler.instance.setAutoSend(false);

            showChoiceAlert("会话过期，请重新登录。", null, new Command[] { UiConstants.confirmCommand });
            return;

        case 901:

            ProtocolHandler.instance.setAutoSend(false);
            showChoiceAlert("此帐户已在其他客户端登录！", null, new Command[] { UiConstants.confirmCommand });
            return;

        case 902:

            ChatSession chat = findChatSession(data.substring(index + 1));
            if (chat != null) {
                chat.expire();
            }
            return;

        case 903:

            showInfoForm("该用户尚未开通Fetion", null);
            return;

        case 904:

            showInfoForm(data.substring(index + 1), null);
            advanceRequestQueue();
            return;

        default:

            if (++badPacketCount == 6) {
                showFatalError(data);
            }
        }
    }

    public final void showFatalError(String errorCode) {
        fatalError = true;
        ProtocolHandler.instance.stopSender();
        showChoiceAlert(
                new StringBuffer().append("发生异常，请重新启动应用程序。").append(
                        errorSuffix(errorCode)).toString(), null,
                new Command[] { UiConstants.exitCommand });
    }

    public static void setDisplayFields(String memberLevel, String accountType) {
        userProfile.memberLevel = memberLevel;
        userProfile.accountType = accountType;
        mainCanvas.repaint();
    }

    public final void showUpgradeForm() {
        if (loginForm == null) {
            Command login = new Command("登录", Command.OK, 1);

            loginForm = new Form("提示");

            loginForm.addCommand(login);
            loginForm.setCommandListener(this);

            loginForm.append("联系人列表操作技巧：数字键5，呼出未查看的新消息；数字键2，向上翻页；数字键8，向下翻页；数字键＊，找到第一位排在最顶部的好友；数字键＃，找到最后一位好友。");
        }
        if (screenStack != null) {
            screenStack.removeAllElements();
        }
        display.setCurrent(loginForm);
    }

    private void showRegistrationForm() {
        Form regForm = new Form("注册资料");
        if (userProfile.nickname.length() > 15) {
            userProfile.nickname = userProfile.nickname
                    .substring(0, (int) (15 - 1));
        }
        nicknameField = new TextField("昵称", userProfile.nickname, 15,
                TextField.ANY);
        genderChoice = new ChoiceGroup("性别", Choice.POPUP, new String[] { "保密",
                "女", "男" }, null);

        if (userProfile.getGenderCode(false).equals("保密")) {
            genderChoice.setSelectedIndex(0, true);
        } else if (userProfile.getGenderCode(false).equals("女")) {
            genderChoice.setSelectedIndex(1, true);
        } else if (userProfile.getGenderCode(false).equals("男")) {
            genderChoice.setSelectedIndex(2, true);
        }

        birthdayField = new DateField("生日", DateField.DATE);
        birthdayField.setDate(userProfile.getBirthday());
        regForm.append("您尚未登记您的个人资料，登记个人资料有助于您发展好友。\n");
        regForm.append("您的详细资料：\n");
        regForm.append(new StringItem("Prinofen ID", userProfile.username));
        regForm.append(nicknameField);
        regForm.append(genderChoice);
        regForm.append(birthdayField);

        regForm.addCommand(cmdSave);
        regForm.addCommand(UiConstants.exitCommand);
        regForm.setCommandListener(this);
        if (serviceOpened) {
            regForm.append("\n");
            regForm.append("您的服务已经开通了，如果需要退订该业务，请选择业务退订。");
            regForm.addCommand(new Command("业务退订", Command.OK, 1));

        }

        display.setCurrent(regForm);
    }

    public final void onLoginReply(Vector details) {
        userProfile.setId(details.firstElement().toString());
        String.valueOf(details.elementAt(1));
        String.valueOf(details.elementAt(2));
        String.valueOf(details.elementAt(3));
        String.valueOf(details.elementAt(4));

        if (String.valueOf(details.elementAt(5)).equals("1")) {
            downloadUrl = String.valueOf(details.elementAt(6));

            showUpgradeDialog();
            return;
        } else if (String.valueOf(details.elementAt(5)).equals("2")) {

            downloadUrl = String.valueOf(details.elementAt(6));

            upgradeOptional = false;
            showUpgradeDialog();
            return;
        } else {
            Displayable display = MMIDlet.display.getCurrent();
            if (display instanceof Form) {
                Form loadingForm = (Form) display;
                StringItem descriptor = (StringItem) loadingForm.get(0);

                descriptor.setText(TextResources.loadingSteps[3]);

            }

            loadStage = 9;
            userProfile.accountType = "400";
            userProfile.memberLevel = "300";
            statusIndex = 0;
            clearForms();
            ProtocolHandler.instance.sendContactStatus(userProfile);
        }
    }

    private void showUpgradeDialog() {
        Form upgradeForm = new Form("升级程序");
        upgradeForm.setCommandListener(this);

        upgradeForm.addCommand(UiConstants.okCommand);
        upgradeForm.addCommand(UiConstants.cancelCommand);

        if (upgradeOptional) {
            upgradeForm.append("Fetion有新版本了，要更新程序，请按“确定”；\n不更新也可以使用，请按“取消”，继续使用老版本。");
        } else {
            upgradeForm.append("Fetion推出新版本了，您必须更新程序，否则无法继续使用。");
        }
        display.setCurrent(upgradeForm);
    }

    public final void onLoginSuccess(Vector details) throws Exception {
        allFriendTable.clear();
        MMIDlet.contactTable.clear();

        if (cancelled) {
            logout();
            cancelled = false;

            return;
        }

        System.currentTimeMillis();
        String content = details.elementAt(0).toString();

        Vector fields = StringSplitter.split(content, '\02');
        parseUserProfile(fields);
        friendCount = Integer.parseInt(details.elementAt(1).toString().trim());

        onlineList = new ItemList();
        offlineList = new ItemList();

        if (friendCount != 0) {

            Vector online = new Vector(10, 10);
            Vector offline = new Vector(20, 20);

            for (int i = 0; i < friendCount; i++) {
                String details1 = details.elementAt(i + 2).toString();

                Vector itemDetails = StringSplitter.split(details1, '\02');

                Contact friendUP = parseContact(itemDetails);

                if ((friendUP.flags & 0x02) == 0x02) {

                    continue;
                }
                contactTable.put(friendUP.id, friendUP);
                ListItem listitem = new ListItem(friendUP);
                Vector dest = friendUP.isOnline() ? online : offline;

                if (friendUP.isOnline()) {

                    if (friendUP.isMarked()) {
                        MMIDlet.offlineList.insertFirst(listitem);
                        allFriendTable.put(friendUP.id, friendUP);
                    }
                } else {

                    if (friendUP.isMarked()) {
                        MMIDlet.offlineList.append(listitem);
                        allFriendTable.put(friendUP.id, friendUP);
                    }
                }
                dest.addElement(listitem);
            }

            MMIDlet.onlineList.addAll(online);
            MMIDlet.onlineList.addAll(offline);
        }

        content = details.elementAt(friendCount + 2).toString();

        Vector ids = StringSplitter.split(content, '\02');
        if (ids != null) {
            for (Enumeration e = ids.elements(); e
                    .hasMoreElements();) {
                String key = e.nextElement().toString();
                if (!contactTable.containsKey(key)) {
                    Contact up = new Contact(key);
                    up.setMarked(true);
                    allFriendTable.put(up.id, up);
                } else {

                    ((Contact) MMIDlet.contactTable.get(key))
                            .setMarked(true);
                    allFriendTable.put(key,
                                       (Contact) MMIDlet.contactTable.get(key));
                }
            }
        }

        String serverCode = details.elementAt(friendCount + 3).toString();
        int pendingSize = Integer.parseInt(serverCode.trim());
        pendingFriends = new Vector();
        friendRequests = new Vector();
        if (pendingSize != 0) {
            for (int i = 0; i < pendingSize; i++) {

                queueStranger(details.elementAt(friendCount + 4 + i));

            }
        }
        initStrangerList();
        if (screenStack != null) {
            screenStack.removeAllElements();
        }

        long currentTime = System.currentTimeMillis();

        long elapsed = 0;

        buddyList = new ItemList();
        loggedIn = true;

        ProtocolHandler.instance.setAutoSend(true);

        if (mainList != null) {
            mainList.setSelectedIndex(0, true);
        }

        mainCanvas.initLayout();

        if (pendingFriends != null && pendingFriends.size() > 0) {
            // 有请求
            showAddConfirm((KeyValue) pendingFriends.firstElement(),
                    mainCanvas);
        } else {
            display.setCurrent(mainCanvas);
        }

        delayLogin = false;
        loginForm = null;
        System.gc();

        mainCanvas.clearWakeFlag(1);

        mainCanvas.repaint();

    }

    private Displayable showAddConfirm(KeyValue kv, Displayable previous) {

        Form form = new Form("确认添加好友");
        form.setCommandListener(this);

        form.addCommand(UiConstants.cancelCommand); // 回退时只弹出队列
        form.addCommand(UiConstants.okCommand);
        form.setItemStateListener(this);
        form.append(new StringBuffer().append(kv.value).append(
                "添加您为其好友").toString());
        addChoice = new ChoiceGroup("请选择", Choice.EXCLUSIVE, new String[] {
                "下次再说", "同意", "拒绝" }, null);
        form.append(addChoice);
        addAlsoChoice = new ChoiceGroup("", Choice.MULTIPLE,
                new String[] { "同时添加对方为好友" }, null);
        form.append(addAlsoChoice);
        addAlsoChoice.setSelectedIndex(0, true);

        addChoice.setSelectedIndex(1, true);

        pushScreen(previous);
        display.setCurrent(form);
        return form;
    }

    private void queueStranger(Object source) {
        KeyValue kv = new KeyValue(source.toString());
        if (friendRequests != null && friendRequests.contains(kv)) {
            return;
        }

        if (!contactTable.containsKey(kv.key) && !hasContact(kv.key)) {

            // 策略
            if (UserProfile.friendPolicy == 1) {
                sendContactFlag(kv.key, 'U', false);
            }
            // 策略
            else if (UserProfile.friendPolicy == 3) {
                sendContactFlag(kv.key, 'U', true);
            } else if (!pendingFriends.contains(kv)) {
                pendingFriends.addElement(kv);
            }
        }
    }

    private static void initStrangerList() {
        if (strangerList == null) {
            strangerList = new ItemList();
        }
    }

    private Contact parseContact(Vector details) {

        Contact uc = new Contact();
        try {

            uc.flags = Integer.parseInt(details.elementAt(17).toString()
                    .trim());
            if ((uc.flags & 0x100) == 256) {
                uc.displayMode = 1;
            }
            uc.setId(details.elementAt(0).toString());
            uc.nickname = details.elementAt(1).toString();

            if (uc.displayMode == 1) {

            }
            uc.alias = uc.nickname;

            uc.remark = details.elementAt(2).toString();
            details.elementAt(3).toString();
            details.elementAt(4).toString();
            details.elementAt(5).toString();
            details.elementAt(6).toString();
            uc.setGender(details.elementAt(7).toString());
            uc.location = String.valueOf(details.elementAt(8));
            uc.phone = details.elementAt(9).toString();
            uc.email = details.elementAt(10).toString();
            uc.address = details.elementAt(11).toString();
            details.elementAt(12).toString();
            details.elementAt(13).toString();
            Integer.parseInt(details.elementAt(14).toString().trim());
            details.elementAt(15).toString();
            uc.birthday = details.elementAt(16).toString();

            details.elementAt(18).toString().equals("1");
            details.elementAt(19).toString();

            uc.state = details.elementAt(20).toString();
            details.elementAt(21).toString();
            Integer.parseInt(details.elementAt(22).toString().trim());

            uc.displayMode = Integer.parseInt(details.elementAt(23)
                    .toString().trim());

            uc.memberLevel = details.elementAt(24).toString();

            uc.accountType = details.elementAt(25).toString();
            uc.online = Byte.parseByte(details.elementAt(26).toString());

        } catch (Exception exception) {

        }
        return uc;
    }

    private static void parseUserProfile(Vector fields) {
        try {

            userProfile.nickname = fields.elementAt(0)
                    .toString();

            userProfile.remark = fields.elementAt(1)
                    .toString();
            fields.elementAt(2).toString();
            fields.elementAt(3).toString();
            fields.elementAt(4).toString();
            fields.elementAt(5).toString();
            userProfile.setGender(fields.elementAt(6)
                    .toString());
            userProfile.phone = fields.elementAt(8)
                    .toString();
            userProfile.email = fields.elementAt(9)
                    .toString();
            userProfile.address = fields.elementAt(10)
                    .toString();
            fields.elementAt(11).toString();
            fields.elementAt(12).toString();
            fields.elementAt(13).toString();

            Integer.parseInt(fields.elementAt(15).toString()
                    .trim());

            fields.elementAt(16).toString().equals("1");

            UserProfile.friendPolicy = Integer.parseInt(fields
                    .elementAt(19).toString());
        } catch (Exception exception) {

        }
    }

    public static ChatSession currentChatSession() {
        if (ChatSession.sessions.isEmpty()) {
            return null;
        }
        return (ChatSession) ChatSession.sessions.elementAt(0);
    }

    public final void showChatSessionList(ChatSession session) {

        currentChatSession = session;

        if (contactActions == null) {
            contactActions = new List(session.getTitle(), List.IMPLICIT,
                                      new String[] { "打开", "关闭" }, null);
            contactActions.addCommand(UiConstants.backCommand);
            contactActions.setCommandListener(this);
        } else {
            contactActions.deleteAll();
            contactActions.append("打开", null);
            contactActions.append("关闭", null);
            contactActions.setTitle(session.getTitle());
            contactActions.setSelectedIndex(0, true);
        }
        pushScreen(mainCanvas);
        display.setCurrent(contactActions);
    }

    public final void showMainList() {
        if (mainList == null) {
            mainList = new List("主菜单", List.IMPLICIT, new String[] {

            "直接添加好友", "本人资料", "我的状态", "选项", "业务退订", "帮助", "退出" }, null);

            mainList.setCommandListener(this);
            mainList.addCommand(UiConstants.backCommand);
        }

        mainList.setSelectedIndex(0, true);
        pushScreen(mainCanvas);
        display.setCurrent(mainList);
    }

    public final void showContactMenu(Contact user) {
        currentContact = user;
        Vector options = new Vector(5);
        if (!user.isOffline()) {

            if (currentContact.isMarked()) {
                options.addElement("解除黑名单");
            } else if (isStranger(user.id)) {
                options.addElement("加为好友");
            } else {
                options.addElement("发送消息");
                options.addElement("加入黑名单");
            }
            options.addElement("查看资料");

            options.addElement("手机状态");

        }
        options.addElement("删除");

        String[] menuItems = new String[options.size()];
        options.copyInto(menuItems);

        pushScreen(mainCanvas);

        if (contactActions == null) {
            contactActions = new List(user.getDisplayName(), List.IMPLICIT,
                                      menuItems, null);
            contactActions.addCommand(UiConstants.backCommand);
            contactActions.setCommandListener(this);
        } else {
            contactActions.deleteAll();
            for (int i = 0; i < menuItems.length; i++) {
                contactActions.append(menuItems[i], null);
            }
            contactActions.setTitle(user.getDisplayName());
            contactActions.setSelectedIndex(0, true);
        }

        display.setCurrent(contactActions);
    }

    public final void onMessage(String sessionId, Vector members,
                                Vector messages) {

        if (sessionId == null && members.size() > 1) {
            return;
        }

        if (sessionId != null) {
            handleGroupMessage(sessionId, members, messages);
        } else {
            handleSingleMessage(members, messages);
        }
        mainCanvas.repaint();
    }

    private void handleSingleMessage(Vector members, Vector messages) {
        String accountId = members.elementAt(0).toString();
        ChatSession session = (ChatSession) chatSessions.get(accountId);

        if (session == null) {
            if (messages == null || messages.size() == 0) {
                return;
            }
            session = new ChatSession(null, members);
            if (members.size() == 1) {
                addChat(accountId, session);
            } else if (members.size() > 1) {

            }
        }
        session.update(null, members, messages);
    }

    private void handleGroupMessage(String sessionId, Vector members,
                                    Vector messages) {
        String accountId = null;
        ChatSession session = null;

        if (members != null) {
            accountId = members.elementAt(0).toString();
            session = (ChatSession) chatSessions.get(accountId);
        } else {
            session = findChatSession(sessionId);
        }

        if (session == null) {
            if (messages == null || messages.size() == 0) {
                return;
            }
            session = new ChatSession(sessionId, members);

            if (members.size() == 1) {
                addChat(accountId, session);
            } else if (members.size() > 1) {

                addChat(sessionId, session);
            }
        }
        session.update(sessionId, members, messages);
    }

    /**
     * 根据Session ID查找聊天窗口.
     */
    private ChatSession findChatSession(String sessionId) {
        ChatSession session = (ChatSession) chatSessions.get(sessionId);

        if (session == null) {
            Enumeration oIterator = chatSessions.elements();
            while (oIterator.hasMoreElements()) {
                session = (ChatSession) oIterator.nextElement();
                if (sessionId.equals(session.getSessionName())) {

                    return session;

                }
            }
            return null;
        }
        return session;
    }

    public final void playNotification(ChatSession session) {
        if (notifyFlags[0]) {
            playTone(TextResources.config);
        }

        if (notifyFlags[1]) {
            display.vibrate(3000); // 3s
        }

        if (notifyFlags[2]) {
            display.flashBacklight(3000);
        }

        buddyList.moveTo(session.lastItem, 0); // 前置
    }

    /**
     * 播放声音函数
     */
    private void playTone(byte[] tone) {
        try {
            /*
             * 如果有tonePlayer了，则先关闭
             */
            if (tonePlayer != null) {
                tonePlayer.close();

            }

            /*
             * 创建tonePlayer
             */
            tonePlayer = Manager.createPlayer("device://tone");
            tonePlayer.realize();

            /*
             * 获取ToneControl
             */
            ToneControl toneC = (ToneControl) tonePlayer
                    .getControl("ToneControl");

            VolumeControl vc = (VolumeControl) tonePlayer
                    .getControl("VolumeControl");

            // 设置音量最大
            vc.setLevel(100);

            /*
             * 设置乐谱
             */
            toneC.setSequence(tone);

            /*
             * 播放该乐谱
             */
            tonePlayer.start();

        } catch (Exception e) {
        }
    }

    /**
     * 根据联系人来获取显示名称<br>
     * 未知的联系人作为陌生人加入并请求其资料<br>
     * 
     * @param id 联系人标识<br>
     * @return 对应联系人昵称<br>
     */
    public final String displayNameOf(String id) {

        Contact contact = (Contact) contactTable.get(id);
        if (contact == null) {

            contact = (Contact) allFriendTable.get(id);
        }
        if (contact == null) {

            contact = (Contact) strangerTable.get(id);
        }
        if (contact == null) {

            if (id.equals(userProfile.id)) {
                return userProfile.nickname;
            }

            contact = new Contact(id);

            setProxyMode(id, false);

            strangerTable.put(id, contact);

            strangerList.insertFirst(new ListItem(contact));

            return id.substring(0, id.indexOf('@'));

        }
        return contact.getDisplayName();
    }

    /**
     * 退出程序
     */
    public final void exitApp() {
        guid = null;
        ProtocolHandler.instance.setAutoSend(false);
        clearSessionState();
        loggedIn = false;

        if (!expectingUnsubscribe) {
            if (!quitting) {
                showUpgradeForm();
            } else {
                notifyDestroyed();
            }
            return;
        }

        expectingUnsubscribe = false;

        Displayable displayable = display.getCurrent();
        if (displayable instanceof Form) {
            Form form = (Form) display.getCurrent();
            form.deleteAll();
            form.setTitle("提示");
            form.append("退订成功。\n正在关闭程序...");
        }

        try {
            Thread.sleep(1122 * 3);
        } catch (InterruptedException e) {
            // ignore
        }

        notifyDestroyed();
    }

    private void clearSessionState() {
        buddyList = null;
        onlineList = null;
        offlineList = null;
        currentContact = null;
        currentChatSession = null;
        currentChat = null;
        screenStack = null;
        contactActions = null;
        chatSessions.clear();
        contactTable.clear();
        pendingFriends = null;
        requestQueue = new Vector(2);
        currentRequest = null;
        friendRequests = null;
        System.gc();
    }

    public final void moveChatSession(Object src, Object dest) {
        chatSessions.put(dest, chatSessions.get(src));
        chatSessions.remove(src);
    }

    public final void refreshAfterUpdate() {
        logout();
    }

    public final void onContactUpdate(Vector contacts, Vector pending) {
        Object object = null;
        KeyValue k = null;
        Enumeration e;
        Vector updatedList = null;
        if (contacts != null) {
            e = contacts.elements();
            updatedList = new Vector(contacts.size());

            while (e.hasMoreElements()) {
                String contact = e.nextElement().toString();
                Vector details = StringSplitter.split(contact, '\u0003');
                updatedList.addElement(updateContact(details));
            }
            refreshChats(updatedList);

        }

        if (pending != null) {
            e = pending.elements();
            while (e.hasMoreElements()) {
                queueStranger(e.nextElement());
            }
            if (pendingFriends.size() > 0
                    && !"确认添加好友".equals(MMIDlet.display.getCurrent().getTitle())) {
                showAddConfirm((KeyValue) pendingFriends.firstElement(),
                               MMIDlet.display.getCurrent());
            }
        }
    }

    private void refreshChats(Vector contacts) {
        Enumeration enumeration = chatSessions.elements();
        ChatSession session = null;
        while (enumeration.hasMoreElements()) {
            session = (ChatSession) enumeration.nextElement();
            if (session.containsAnyMember(contacts)) {
                session.refresh();
            }
        }
        mainCanvas.repaint();
    }

    private void refreshContact(Contact member) {
        Enumeration enumeration = chatSessions.elements();
        ChatSession session = null;
        while (enumeration.hasMoreElements()) {
            session = (ChatSession) enumeration.nextElement();
            if (session.hasMember(member)) {
                session.refresh();
            }

        }
        mainCanvas.repaint();
    }

    private Contact updateContact(Vector details) {
        boolean isNew = false;

        Contact uc = (Contact) contactTable.get(details
                .firstElement());
        if (uc == null) {

            isNew = true;
            uc = (Contact) MMIDlet.strangerTable
                    .get(details.firstElement());
            if (uc == null) {
                uc = new Contact(details.firstElement().toString());
            }
        }
        boolean online = uc.isOnline();
        uc.nickname = String.valueOf(details.elementAt(1));
        uc.remark = String.valueOf(details.elementAt(2));
        String.valueOf(details.elementAt(3));
        String.valueOf(details.elementAt(4));
        String.valueOf(details.elementAt(5));
        uc.flags = Integer.parseInt(String.valueOf(details.elementAt(6)));
        uc.memberLevel = String.valueOf(details.elementAt(7));
        uc.accountType = String.valueOf(details.elementAt(8));

        uc.state = hasContact(uc.id) ? "BD" : "AA";
        uc.online = Byte.parseByte(details.elementAt(10).toString());

        if (isNew) {
            uc.alias = "";

            ListItem item = null;
            // 有可能本来是陌生人
            if (strangerTable.containsKey(uc.id)) {
                MMIDlet.removeStranger(uc);
                if (uc.status != null) {
                    item = uc.status;
                } else {
                    item = new ListItem(uc);
                }
            } else {
                item = new ListItem(uc);
            }

            MMIDlet.onlineList.insertFirst(item);
            int index = uc.isOnline() ? 0 : (MMIDlet.onlineList
                    .size() - 1);
            MMIDlet.onlineList.moveTo(uc.status, index);

            if (uc.isMarked()) {

                MMIDlet.allFriendTable.put(uc.id, uc);
            }

            MMIDlet.contactTable.put(uc.id, uc);

            showInfoForm("成功添加好友：" + uc.getDisplayName(), null);
            if (!isPendingBC(uc.id)) {

                sendContactFlag(uc.id, 'U', MMIDlet.hasContact(uc.id));
            }
        }

        if (online != uc.isOnline()) {
            int index = (online) ? (MMIDlet.onlineList.size() - 1) : 0;
            MMIDlet.onlineList.moveTo(uc.status, index);

        }
        return uc;
    }

    /**
     * 判断请求队列中是否有将此人加入黑名单的请求
     */
    private boolean isPendingBC(String userId) {
        Enumeration e = requestQueue.elements();
        ContactGroup contactgroup = null;
        String currentRequest = null;
        String command = null;
        Vector details = null;
        while (e.hasMoreElements()) {
            contactgroup = (ContactGroup) e.nextElement();
            currentRequest = contactgroup.name;
            if (!currentRequest.startsWith("BC")) {
                continue;
            }
            if (currentRequest.endsWith(new StringBuffer().append(userId)
                    .append('\u0002').append("1").toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理与服务器通信中出现的异常数据包
     */
    public final void onServerMessage(Packet packet) {
        switch (packet.type) {
        case 8: {
            String messages = null;

            try {
                messages = new String(packet.getPayload(), "UTF-8");

                String content = null;
                String sessionId = "";
                int firstIndex = messages.indexOf('\u0002');
                int lastIndex = messages.lastIndexOf('\u0002');

                if (lastIndex - firstIndex == 1) {
                    sessionId = messages.substring(lastIndex + 1);
                } else {
                    content = messages.substring(firstIndex + 1, lastIndex);
                    if (lastIndex != messages.length() - 1) {
                        sessionId = messages.substring(lastIndex + 1);
                    }
                }
                ChatSession session = (ChatSession) chatSessions
                        .get(sessionId);
                if (session == null) {

                    session = (ChatSession) chatSessions.get(content);
                }
                session.showNetworkError(messages.substring(0, firstIndex));

                return;
            } catch (Exception e) {

            }
        }
        }
        if (loggedIn) {
            showInfoForm(new StringBuffer().append(
                    "发生异常，请稍候片刻再使用该程序。").append(
                    errorSuffix(Integer.toHexString(packet.type))).toString(), null);

        } else {
            showFatalError(Integer.toHexString(packet.type));
        }

    }

    /**
     * 读取配置记录, 不存在时写入默认配置
     */
    private void loadRecords() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                                                                  userProfile.storage, true);

            if (recordStore.getNumRecords() == 0) {

                byte[] bytes = serializeSettings(notifyFlags);

                recordStore.addRecord(bytes, 0, bytes.length);

                bytes = serializePhrases(phrases);
                recordStore.addRecord(bytes, 0, bytes.length);

            } else {
                loadSettings(recordStore.getRecord(1));
                loadPhrases(recordStore.getRecord(2));
            }

            recordStore.closeRecordStore();

        } catch (Exception ex) {

        }

    }

    private static void saveRecord(int index, byte[] bytes) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                                                                  userProfile.storage, false);
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(index, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();

        } catch (Exception ex) {

        }

    }

    private void loadSettings(byte[] bytes) {
        ByteArrayInputStream ais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(ais);
        try {
            for (int i = 0; i < notifyFlags.length; i++) {
                this.notifyFlags[i] = dis.readBoolean();

            }
        } catch (IOException ioe) {
        }
    }

    private void loadPhrases(byte[] bytes) throws IOException {
        ByteArrayInputStream ais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(ais);
        String strings = dis.readUTF();
        Vector phraseVector = StringSplitter.split(strings, (char) 0);
        phrases = new String[phraseVector.size()];
        phraseVector.copyInto(phrases);
    }

    private static byte[] serializePhrases(String[] phrases) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < phrases.length; i++) {
            buffer.append(phrases[i]).append((char) 0);
        }
        buffer.deleteCharAt(buffer.length() - 1);
        try {
            dos.writeUTF(buffer.toString());
        } catch (IOException ioe) {
        }
        return bos.toByteArray();
    }

    private static byte[] serializeSettings(boolean[] flags) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        for (int i = 0; i < flags.length; i++) {
            try {
                dos.writeBoolean(flags[i]);

            } catch (IOException ioe) {
            }
        }

        return bos.toByteArray();
    }

    public final void onContactInfo(Vector details) {
        try {
            Contact contact = (Contact) contactTable
                    .get(details.firstElement());
            // 也可以是黑名单或陌生人
            if (contact == null) {
                contact = (Contact) allFriendTable.get(details
                        .firstElement());
            }
            if (contact == null) {
                contact = (Contact) strangerTable.get(details
                        .firstElement());
            }
            if (contact == null) {

                contact = new Contact(details.firstElement()
                        .toString());
                strangerTable.put(contact.id, contact);
                strangerList.insertFirst(new ListItem(contact));

            }

            contact.setGender(details.elementAt(1).toString());
            contact.birthday = details.elementAt(2).toString();
            contact.email = details.elementAt(3).toString();

            contact.address = details.elementAt(4).toString();
            contact.phone = details.elementAt(5).toString();
            contact.location = details.elementAt(6).toString();
            contact.nickname = details.elementAt(7).toString();

            contact.remark = details.elementAt(8).toString();

            contact.online = Byte.parseByte(details.elementAt(9).toString());
            refreshContact(contact);
            mainCanvas.repaint();
            // 收到等待查看的资料
            if (details.firstElement().equals(pendingViewContact)) {
                pendingViewContact = null;

                showProfileForm(contact, "查看资料");
            }
        } catch (Exception ioe) {
            showInfoForm("查询好友资料失败。", null);
        }
    }

    private void showProfileForm(UserProfile profile, String title) {
        Form profileForm = null;
        Item addItem = null;

        String address = !profile.email.equals("保密")
                                 && !profile.address.equals("保密") ? (profile.email
                                 .endsWith("市") ? (profile.email) : (profile.email
                                 + profile.address))
                : "保密";

        profileForm = new Form(title);
        profileForm.setCommandListener(this);

        profileForm.addCommand(UiConstants.backCommand);
        profileForm.addCommand(cmdSave);
        if (profile instanceof Contact) {
            Contact member = (Contact) profile;
            addItem = makeItem("昵称：", profile.nickname, true, 0,
                               TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("屏显名称：",
                               truncate(member.alias, 15), false, 15, TextField.ANY);

            profileForm.append(addItem);
            addItem = makeItem("心情短语：", profile.remark, true, 0,
                               TextField.ANY);

            profileForm.append(addItem);
            addItem = makeItem("所在省市：", address, true, 0, TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("生日：",
                               profile.birthday.startsWith("000") ? "保密"
                                       : profile.birthday, true, 0, TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("Prinofen ID：", profile.id.substring(0,
                                                                  profile.id.indexOf('@')), true, 0, TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("性别：",
                               profile.getGenderCode(true).equals("U") ? "保密"
                                       : profile.getGenderCode(true).equals("M") ? "男"
                                               : "女", true, 0, TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("手机号码：",
                               profile.location.trim().equals("") ? "保密"
                                       : profile.location, true, 0, TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("电子邮件：", profile.phone, true, 0,
                               TextField.ANY);
            profileForm.append(addItem);
        } else {
            addItem = makeItem("昵称：",
                               truncate(profile.nickname, 15), false, 15, TextField.ANY);
            profileForm.append(addItem);
            addItem = makeItem("心情短语：",
                               truncate(profile.remark, 100), false, 100, TextField.ANY);
            profileForm.append(addItem);
            genderChoice = new ChoiceGroup("性别", Choice.POPUP, new String[] {
                    "保密", "女", "男" }, null);

            if (userProfile.getGenderCode(false).equals("保密")) {
                genderChoice.setSelectedIndex(0, true);
            } else if (userProfile.getGenderCode(false).equals("女")) {
                genderChoice.setSelectedIndex(1, true);
            } else if (userProfile.getGenderCode(false).equals("男")) {
                genderChoice.setSelectedIndex(2, true);

            }

            birthdayField = new DateField("生日", DateField.DATE);
            birthdayField.setDate(userProfile.getBirthday());

            profileForm.append(birthdayField);
            profileForm.append(genderChoice);

            addItem = makeItem("电子邮件：",
                               truncate(profile.phone, 50), false, 50,
                               TextField.EMAILADDR);

            profileForm.append(addItem);
            addItem = makeItem("手机号码：",
                               profile.location.trim().equals("") ? "保密"
                                       : profile.location, true, 0, TextField.ANY);

            profileForm.append(addItem);
            addItem = makeItem("Prinofen ID：", profile.id
                    .substring(0, profile.id.indexOf('@')),
                               true, 0, TextField.ANY);

            profileForm.append(addItem);
            addItem = makeItem("所在省市：", address, true, 0, TextField.ANY);

            profileForm.append(addItem);
        }

        pushScreen(display.getCurrent());
        display.setCurrent(profileForm);

    }

    private static String truncate(String string, int limit) {
        if (string == null || string.trim().length() == 0) {
            return "";
        } else {
            int length = string.length();
            return string.substring(0, length > limit ? limit : length);
        }
    }

    private static Item makeItem(String al, String va, boolean str, int maxi,
                                 int para) {
        Item item = null;
        item = str ? (Item) new StringItem(al, va) : (Item) new TextField(al,
                                                                          va, maxi, para);

        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        return item;
    }

    public final String pollRequest() {
        if (currentRequest == null || currentRequest.order == 0) {
            return "";
        } else if (--retryCount < 0) {

            String request = currentRequest.name;
            if (request.startsWith("GMI")) {
                String name = request.substring(request.indexOf('\u0002') + 1);
                showPhoneStatus(name, "10");

            }
            advanceRequestQueue();
            retryCount = 3;
            return "";
        } else {
            return new StringBuffer().append('\u0002').append(
                    String.valueOf(currentRequest.order)).toString();

        }
    }

    public final synchronized void onRequestResult(int resultCode) {
        String request = currentRequest.name;

        Vector details = StringSplitter.split(request, '\u0002');
        retryCount = 3;
        switch (resultCode) {
        case -1: {
            advanceRequestQueue();
            break;
        }

        case -2: {
            if (request.startsWith("AC")) {
                showInfoForm(
                             new StringBuffer().append(
                                                       -1 == request.indexOf('M') ? "您已经添加了Fetion ID为"
                                                               : "您已经添加了手机号为").append(
                                                                                           details.lastElement()).append("的好友")
                                     .toString(), null);

            }
            advanceRequestQueue();
            break;
        }

        default: {
            currentRequest.order = resultCode;

        }
        }
    }

    private void advanceRequestQueue() {
        currentRequest = null;
        requestQueue.removeElementAt(0);
        if (!requestQueue.isEmpty()) {
            currentRequest = (ContactGroup) requestQueue.firstElement();
            ProtocolHandler.instance.sendQuery(currentRequest.name);

        }
    }

    public final synchronized void onRequestReply(Vector map) {
        int type = Integer.parseInt(String.valueOf(map.firstElement()));
        if (type == currentRequest.order) {
            try {
                currentRequest.size = Integer.parseInt(String.valueOf(map
                        .elementAt(1)));
                String strings = map.elementAt(3).toString();
                Vector members = StringSplitter.split(strings, '\u0003');
                currentRequest.memberNames = new String[members.size()];
                for (int i = 0; i >= 0; i--) {
                    currentRequest.memberNames[i] = members.elementAt(i)
                            .toString();
                }
            } catch (Exception ex) {
            }
            handleRequest(currentRequest);
            advanceRequestQueue();
        }
    }

    private void handleRequest(ContactGroup currentRequest2) {
        String request = currentRequest2.name;

        if (request.startsWith("AC")) {
            if (413 == currentRequest2.size) {

                showInfoForm("您的好友数目已经达到最大值，不能再添加了。", null);
                if (currentRequest2.type / 10 == 1) {
                    return;
                }
            } else {
                friendCount++;
            }
            Vector details = StringSplitter.split(request, '\u0002');
            String target = details.lastElement().toString();

            char relation = details.elementAt(1).toString().charAt(0);

            switch (currentRequest2.type % 10) {
            case 0:

                sendContactFlag(target, relation, false);
                break;

            case 1:

                sendContactFlag(target, relation, true);
                break;

            default:
                break;
            }
        } else if (request.startsWith("DC")) {
            friendCount--;

            String userId = request.substring(request.indexOf('\u0002') + 1);
            Contact contact = (Contact) contactTable
                    .remove(userId);
            if (contact != null) {
                onlineList.remove(contact.status);
                if (hasContact(contact.id)) {
                    offlineList.remove(contact.status);

                    contact.status = null;
                }

                if (onlineList.size() == 0) {
                    MMIDlet.mainCanvas.cancelFriends();
                }
            }
        } else if (request.startsWith("BC")) {
            Vector details = StringSplitter.split(request, '\u0002');
            String key = details.elementAt(2).toString();
            Contact contact = (Contact) contactTable.get(key);
            if (contact == null) {

                contact = (Contact) allFriendTable.get(key);
            }
            if (contact == null) {

                contact = new Contact(key);
            }
            if ("1".equals(details.lastElement())) {
                contact.setMarked(true);
                MMIDlet.allFriendTable.put(contact.id, contact);

                if (contact.status != null) {
                    MMIDlet.offlineList.insertFirst(contact.status);
                }
            } else {
                contact.setMarked(false);
                MMIDlet.allFriendTable.remove(contact.id);
                if (contact.status != null) {

                    MMIDlet.offlineList.remove(contact.status);
                }
            }
            refreshContact(contact);
        } else if (request.startsWith("GMI")) {
            Vector details = StringSplitter.split(request, '\u0002');
            showPhoneStatus(details.elementAt(1).toString(),
                            currentRequest2.memberNames[0].toString());
        }
        MMIDlet.mainCanvas.repaint();
    }

    public void itemStateChanged(Item item) {
        if (item == addChoice) {
            if (addChoice.isSelected(0)) {
                if (addAlsoChoice.size() != 0) {
                    addAlsoChoice.delete(0);
                }
                return;
            } else if (addAlsoChoice.size() == 0) {
                addAlsoChoice.append("同时添加对方为好友", null);
                addAlsoChoice.setSelectedIndex(0, true);
            }
        }
    }

    /**
     * 按年月日生成日期
     * 
     * @param year int
     * @param month int
     * @param date int
     * @return Date
     */
    static Date makeDate(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);

        calendar.set(Calendar.MONTH, month);

        calendar.set(Calendar.DAY_OF_MONTH, date);
        return calendar.getTime();
    }

    public final int ageOf(Date birthDate) {
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(birthDate);
        int birthYear = birthday.get(Calendar.YEAR);
        if (isMotorola && (birthYear > 2005 && birthYear < 2098)) {
            birthYear -= 100;
            birthDate.setTime(makeDate(birthYear,
                                          birthday.get(Calendar.MONTH), birthday.get(Calendar.DATE))
                    .getTime());

        }
        Calendar now = Calendar.getInstance();
        if (isSamsungModel("SE_K700C") && (birthYear % 2000 > 5)
                && (birthYear % 2000 <= 99)) {

            while (birthYear > 1999) {
                birthYear -= 100;

            }
        }
        int dYear = now.get(Calendar.YEAR) - birthYear;
        if (dYear < 2 || dYear > 99) {
            return dYear;
        }

        int dMonth = now.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);
        int dDate = now.get(Calendar.DATE) - birthday.get(Calendar.DATE);
        if (dMonth < 0) {
            dYear--;
        } else if (dMonth == 0) {
            if (dDate < 0) {
                dYear--;

            } else if (dDate == 0) {
                return dYear;

            }
        }
        return dYear;
    }

    static boolean isStranger(String id) {
        return strangerTable.containsKey(id);
    }

    public static void setGenderCode(String code) {
        UserProfile.friendPolicy = Integer.parseInt(code);
    }

    public final void onInitRequest(byte[] data) {
        loadStage = 7;
        byte heading = data[0];
        loadStage = 8;

        new StringBuffer()
                .append("# at func MMIDLet.on_InitRequest(),firstByte:")
                .append(heading).toString();

        if ((heading & 0x80) != 0) {
            long longGuid = ((long) (data[1] & 0xff) << 32)
                    | ((long) (data[2] & 0xff) << 24)
                    | ((data[3] & 0xff) << 16) | ((data[4] & 0xff) << 8)
                    | (data[5] & 0xff);
            userProfile.location = String.valueOf(longGuid);

            // UTF-8
            byte[] utf8Data = new byte[data.length - 1 - 5];
            System.arraycopy(data, 6, utf8Data, 0, utf8Data.length);
            String content = null;
            try {
                content = new String(utf8Data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }

            Vector result = StringSplitter.split(content, (char) 2);
            guid = result.elementAt(0).toString();
            serverUrl += "?guid=" + guid;

            String serverHost = result.elementAt(1).toString();

            Vector source = StringSplitter.split(serverHost, '\u0003');

            Vector server = StringSplitter.split(source.elementAt(1).toString(),
                    '\u0001');

            loginHint = server.firstElement().toString();
            serviceDescription = source.elementAt(2).toString();

            downloadUrl = result.elementAt(result.size() - 1).toString();
            upgradeFlag = result.elementAt(result.size() - 2).toString();
            boolean showRegForm = (heading & 0x10) != 0;
            if ((heading & 0x20) == 0) {
                if (result.size() > 2) {
                    userProfile.username = result.elementAt(5).toString();
                    if (!"0".equals(userProfile.username)) {
                        userProfile.nickname = result.elementAt(2).toString();
                        userProfile.setGender(result.elementAt(3).toString());
                        userProfile.birthday = result.elementAt(4).toString();

                    }
                }
                if (showRegForm) {
                    showRegistrationForm();
                    return;
                } else {
                    delayLogin = true;

                }
            } else {
                userProfile.nickname = result.elementAt(2).toString();
                userProfile.setGender(result.elementAt(3).toString());
                userProfile.birthday = result.elementAt(4).toString();
                userProfile.username = result.elementAt(5).toString();

                if (showRegForm) {
                    userProfile.setId(result
                            .elementAt(result.size() - 3).toString());

                    reLoginAfterUpgrade();
                    return;
                }

            }
            showPrinofenMenu();

        } else {

            fatalError = true;
            ProtocolHandler.instance.stopSender();
            showChoiceAlert("请使用cmwap接入点上网。详细设置方法，请咨询555-0100。", null, new Command[] { UiConstants.exitCommand });

        }
    }

    private void reLoginAfterUpgrade() {
        if ("1".equals(upgradeFlag)) {

            upgradeOptional = true;
            showUpgradeDialog();
            return;
        } else if ("2".equals(upgradeFlag)) {

            upgradeOptional = false;
            showUpgradeDialog();
            return;
        } else {
            Displayable display = MMIDlet.display.getCurrent();
            if (display instanceof Form) {
                Form loadingForm = (Form) display;
                StringItem descriptor = (StringItem) loadingForm.get(0);

                descriptor.setText(TextResources.loadingSteps[3]);

            }

            loadStage = 9;
            userProfile.accountType = "400";
            userProfile.memberLevel = "300";
            statusIndex = 0;
            clearForms();
            ProtocolHandler.instance.sendContactStatus(userProfile);
        }
    }

    public static boolean isSamsungModel(String model) {
        int index = clientInfo.indexOf(model);
        if (index != -1) {
            return true;
        }
        return false;

    }

}
