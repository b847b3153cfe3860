/*
 * Edits and sends the chat message of the current conversation page. attach binds the field to a
 * Conversation and restores its draft; key presses then type, delete, walk a history of sent texts
 * followed by preset texts, or send on FIRE. sendInput echoes the text into the conversation and
 * routes it by the page's maxLines. isAlive is polled to commit multi-tap characters and blink the
 * cursor, which paint then draws. mode, the histories and pendingText are static, so all instances
 * share them.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Text input field of the chat page.
// Handles key events for typing, send history navigation, and message dispatch.

public final class MessageInputField extends T9TextField {

    // Input modes
    private static final int MODE_TYPING = 0;
    private static final int MODE_SENDING = 1;

    public static int mode = MODE_TYPING;
    public static String pendingText = null;

    public Conversation page;

    // Message histories
    public static String[] history = new String[5];
    public static String[] sendHistory = new String[5];
    public static int historySize = 0;
    public static int sendHistorySize = 0;
    /**
     * Position for the down-key walk: historySize means past the newest entry, and negative values
     * pick presetTexts, with -1 the first preset.
     */
    public static int historyIndex = historySize;

    public static String[] presetTexts = {
        "Hi，在吗？",
        "现在有事，一会儿找你。",
        "Bye！"
    };

    public MessageInputField() {
        super(Config.typeSwitch);
    }

    // Attaches to a conversation page and restores draft text
    public final void attach(Conversation page) {
        this.page = page;
        this.text = this.page.draft;
        try {
            String val = ChatSession.getConfigValue("parameters", (byte) 4);
            // Integer.parseInt throws NumberFormatException for null as well as non-numeric text,
            // so a missing parameter also falls back to 300.
            this.maxLength = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            this.maxLength = 300;
        }
        // pendingText stays queued during a reconnect; otherwise it is consumed here, even when
        // setText ignores it because cursorVisible is false.
        if (pendingText != null && !ChatSession.reconnecting) {
            setText(pendingText);
            pendingText = null;
        }
    }

    public final void setText(String text) {
        if (cursorVisible) {
            this.text = text;
            page.draft = text;
        }
    }

    public final boolean onKeyPressed(int keyCode) {
        // Outside MODE_TYPING nothing is typed: MODE_SENDING passes only the soft keys and FIRE to
        // the parent, and any other mode swallows every key.
        if (mode != MODE_TYPING) {
            if (mode == MODE_SENDING) {
                if (keyCode != Config.keySoftLeft && keyCode != Config.keySoftRight
                        && MainCanvas.instance.getGameAction(keyCode) != Canvas.FIRE) {
                    return true;
                }
                return false;
            }
            return true;
        }

        if (cursorVisible) {
            // Navigation keys go back to the parent, except KEY_NUM2, KEY_NUM4 and KEY_NUM6, which
            // devices may also map to UP, LEFT and RIGHT but which must type digits here.
            if ((MainCanvas.instance.getGameAction(keyCode) == Canvas.UP && keyCode != 50)
                    || (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT && keyCode != 52)
                    || (MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT && keyCode != 54)
                    || keyCode == Config.keySoftLeft
                    || keyCode == Config.keySoftRight) {
                return false;
            }

            // Backspace
            if (keyCode == Config.keyOk) {
                deleteChar(true);
                return true;
            }

            // Navigate send history
            if (MainCanvas.instance.getGameAction(keyCode) == Config.keyCodeDown && keyCode != 56) {
                // Each press moves one step older. With historySize 2 the index goes 1, 0, then -1
                // to -3 for the three presets; -4 clears the text and resets it to 2, so the next
                // press shows history[1] again.
                historyIndex--;
                if (historyIndex < 0) {
                    int preIdx = Math.abs(historyIndex);
                    if (preIdx >= 1 && preIdx <= MessageInputField.presetTexts.length) {
                        text = MessageInputField.presetTexts[preIdx - 1];
                    } else {
                        text = "";
                        historyIndex = historySize;
                    }
                } else if (history[historyIndex].length() > maxLength) {
                    text = history[historyIndex].substring(0, maxLength);
                } else {
                    text = history[historyIndex];
                }
                notifyParent();
                return true;
            }

            // Send message on FIRE
            if (MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE
                    && keyCode != Config.keySoftLeft
                    && keyCode != Config.keySoftRight
                    && keyCode != 53) {
                return sendInput();
            }

            // Mode switching or character input
            if (inputMode == Config.typeSwitch) {
                showEditor();
                return true;
            }

            // KEY_STAR, KEY_POUND and the digit keys feed multi-tap input; any other key commits
            // the pending character.
            if (keyCode == 42 || keyCode == 35 || (keyCode >= 48 && keyCode <= 57)) {
                inputDigit(keyCode);
                return true;
            }

            commitPending(true);
            return true;
        }

        return false;
    }

    public final void paint(Graphics g) {
        int x = getAbsoluteX();
        int y = getAbsoluteY();

        if (color != 0xFFFFFF) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }

        if (selected) {
            g.setColor(focusBorderColor);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        }

        g.setColor(enabled ? style : borderColor);
        g.drawRect(x, y, width - 1, height - 1);

        // The clip is saved because clipRect below only narrows it, and it is restored at the end
        // so the parent's later drawing is not confined to this field.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (mode == MODE_TYPING) {
            g.clipRect(x + 2, y + 1, width - 4, height - 2);
            String displayText = text;

            if (passwordMode) {
                StringBuffer buf = new StringBuffer(text.length());
                for (int i = 0; i < text.length(); ++i) {
                    buf.append('*');
                }
                displayText = buf.toString();
            }

            font = Config.plainFont;
            g.setFont(font);

            int textWidth = font.stringWidth(displayText);
            int textX = x + 2;
            int textY = y + height / 2 - font.getHeight() / 2;

            ConversationList convList;
            // On conversation pages of type 4 the text is not drawn and textWidth is zeroed, so
            // the cursor and pending character sit at the left edge.
            if ((convList = ConversationList.getInstance()) != null
                    && convList.getCurrent(false).type == 4) {
                textWidth = 0;
            } else {
                MainCanvas.drawString(g, displayText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }

            // Draw blinking cursor
            if (cursorVisible && selected && cursorOn) {
                // The cursor is a 1-pixel bar just after the text; the color is then set to white,
                // so a pending character drawn in the same paint while the cursor shows comes out
                // white.
                g.fillRect(textX + textWidth + 1, textY, 1, font.getHeight());
                g.setColor(0xFFFFFF);
            }

            // Draw pending multi-tap character
            if (pendingChar != 0xFFFF) {
                g.drawChar(pendingChar, textX + textWidth + 1, textY, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Sends the message text to the conversation
    public final boolean sendInput() {
        if (text == null || text.length() == 0) {
            return true;
        }

        try {
            // History is updated before sending, so the text is kept even if the send fails.
            MessageInputField.addToHistory(text, true);

            final Conversation conv = ConversationList.getInstance().getCurrent(false);
            ChatView chatArea = ChatBottomBar.instance.getInputPanel();
            // A non-numeric value here throws NumberFormatException, which the catch below turns
            // into the failure alert before anything is echoed or sent.
            int maxLen = Integer.parseInt(
                    ChatSession.getInstance().getConfigValue("parameters", (byte) 5));

            // Truncate to the configured maximum length
            if (conv.maxLines == 11 && text.length() > maxLen) {
                text = text.substring(0, maxLen);
            }

            // The message is echoed into the conversation before sending, so it appears even when
            // a later send step fails.
            conv.appendNotice(ChatSession.currentUri, text, true);

            // maxLines selects the channel: 10 uses sendText, 11 sendSms, 12 or 13 native SMS. Any
            // other value is only echoed.
            if (conv.maxLines == 10) {
                ChatSession.getInstance().sendText(text);
                text = "";
            } else if (conv.maxLines == 11) {
                conv.draft = "";
                // Pages of type 6 or 2 send one request per member, skipping the current user and
                // any uri in ChatSession.cache; other pages send one to contactId.
                if (conv.type == 6 || conv.type == 2) {
                    Enumeration members = conv.members.keys();
                    while (members.hasMoreElements()) {
                        String uri = (String) members.nextElement();
                        if (!uri.equals(ChatSession.currentUri) && !ChatSession.cache.containsKey(uri)) {
                            ChatSession.getInstance().sendSms(uri, text);
                        }
                    }
                } else {
                    ChatSession.getInstance().sendSms(conv.contactId, text);
                }
                text = "";
            } else if (conv.maxLines == 12 || conv.maxLines == 13) {
                // Native SMS
                conv.draft = "";
                // The native SMS goes out on a new thread, so sendInput returns without waiting;
                // the thread reads owner.text when it runs and then clears it.
                Thread smsThread = new Thread() {
                    private final Conversation conversation = conv;
                    private final MessageInputField owner = MessageInputField.this;

                    public final void run() {
                        String sendText = owner.text;
                        owner.text = "";
                        owner.sendSms(this.conversation, sendText);
                    }
                };
                smsThread.start();
            }

            chatArea.scrollToEnd(conv, true);
        } catch (Exception e) {
            // Send failures show an alert
            ScreenController.showAlert("消息发送失败", (byte) 1);
        }

        notifyParent();
        return true;
    }

    // Sends the text as an SMS
    public final void sendSms(Conversation conv, String text) {
        try {
            // The route is chosen by the buddy selected in BuddyList, not by conv: with no
            // personalNote the text goes to the configured service number as the command
            // FS#<number>#<text>, otherwise straight to the conversation's number.
            ContactInfo selectedContact = BuddyList.getInstance().getSelectedBuddy();
            if (selectedContact.personalNote == null) {
                // Send through the service number
                String address = StringUtil.uriToNumber(conv.contactId);
                String serviceNo = ChatSession.getConfigValue("service_no", (byte) 3);
                String callCommand = StringUtil.concat(new String[]{"FS#", address, "#", text});
                StringUtil.sendTextTo(serviceNo, callCommand);
            } else {
                // Send directly to the contact
                String address = StringUtil.uriToNumber(conv.contactId);
                StringUtil.sendTextTo(address, text);
            }
        } catch (SecurityException se) {
            // A SecurityException is reported inside the conversation with the failed text quoted;
            // any other failure shows an alert instead.
            String[] errParts = {"由于无短信发送权限，您发送的\"", text, "\"失败！"};
            conv.appendNotice(null, StringUtil.concat(errParts), true);
        } catch (Exception e) {
            ScreenController.showAlert("短信发送失败", (byte) 1);
        }
    }

    public final boolean onKeyRepeated(int keyCode) {
        // The base class handles repeats first; of the rest, up, down and the soft keys go to the
        // parent so held keys can scroll, and all others are swallowed.
        if (super.onKeyRepeated(keyCode)) {
            return true;
        }
        if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP
                || MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN
                || keyCode == Config.keySoftLeft
                || keyCode == Config.keySoftRight) {
            return false;
        }
        return true;
    }

    public final void select() {
        ConversationList.getInstance();
        // selected controls both the highlight fill and whether the cursor is drawn.
        selected = true;
    }

    public final void deselect() {
        ConversationList.getInstance();
        selected = false;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Polled periodically. Returns false only when parent is null, and true otherwise.
     */
    public final boolean isAlive() {
        if (parent == null) {
            return false;
        }

        boolean needRepaint = false;

        // Commit pending character after timeout
        if (pendingChar != 0xFFFF
                && System.currentTimeMillis() - pendingTime > 1000L) {
            commitPending(false);
            needRepaint = true;
        }

        // Blink cursor every 500ms
        if (System.currentTimeMillis() - blinkTime > 500L) {
            cursorOn = !cursorOn;
            blinkTime = System.currentTimeMillis();
            needRepaint = true;
        }

        if (needRepaint) {
            notifyParent();
        }

        return true;
    }

    // Adds a message to the send history or to the secondary history
    public static final void addToHistory(String entry, boolean isSending) {
        int i;
        if (isSending) {
            // Send history
            historyIndex = historySize;
            for (i = 0; i < historySize; i++) {
                if (history[i].equals(entry)) {
                    return;
                }
            }
            for (i = 0; i < presetTexts.length; i++) {
                if (presetTexts[i].equals(entry)) {
                    return;
                }
            }
            if (historySize < history.length) {
                history[historySize] = entry;
                historySize++;
                historyIndex = historySize;
            } else {
                // Shift and add at end
                String[] tmp = new String[5];
                System.arraycopy(history, 1, tmp, 0, 4);
                tmp[4] = entry;
                history = tmp;
            }
        } else {
            // Same duplicate check and drop-oldest rule as above, without the preset check or
            // historyIndex.
            for (i = 0; i < sendHistorySize; i++) {
                if (sendHistory[i].equals(entry)) {
                    return;
                }
            }
            if (sendHistorySize < sendHistory.length) {
                sendHistory[sendHistorySize] = entry;
                sendHistorySize++;
            } else {
                String[] tmp = new String[5];
                System.arraycopy(sendHistory, 1, tmp, 0, 4);
                tmp[4] = entry;
                sendHistory = tmp;
            }
        }
    }
}
