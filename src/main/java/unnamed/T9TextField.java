package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class T9TextField
        extends Component
        implements CommandListener {
    public int borderColor = 0x808080;
    public int focusBorderColor = 0xBDEAFD;
    public TextBox textBox;
    public int maxLength;
    public boolean passwordMode;
    /**
     * cursorOn is the current blink phase, which isAlive toggles; cursorVisible is a switch that
     * can hide the cursor altogether.
     */
    public boolean cursorOn;
    public PointerListener listener;
    public byte inputMode;
    public boolean cursorVisible;
    public boolean enabled;
    /**
     * pendingTime is when the pending character last changed; isAlive measures the one-second
     * commit timeout from it.
     */
    public long pendingTime;
    public char pendingChar;
    public long blinkTime;
    /**
     * text holds only committed characters; a pending multi-tap character is kept in pendingChar
     * until it is committed.
     */
    public String text;
    // multi-tap characters per key, each row ends with '\uffff'
    private static final char[][] multiTapTable =
            {
            {' ', '0', '\uffff'}, //0
            {'.', ',', '@', ':', '!', '?', '1', '\uffff'}, //1
            {'a', 'b', 'c', '2', '\uffff'}, //2
            {'d', 'e', 'f', '3', '\uffff'}, //3
            {'g', 'h', 'i', '4', '\uffff'}, //4
            {'j', 'k', 'l', '5', '\uffff'}, //5
            {'m', 'n', 'o', '6', '\uffff'}, //6
            {'p', 'q', 'r', 's', '7', '\uffff'}, //7
            {'t', 'u', 'v', '8', '\uffff'}, //8
            {'w', 'x', 'y', 'z', '9', '\uffff'}, //9
            {'*', '$', '%', '&', '(', ')', '\uffff'}, //*
            {'#', '+', '-', '_', '=', '\uffff'} //#
    };

    public T9TextField(byte tp) {
        maxLength = 20;
        borderColor = 0x808080;
        enabled = true;
        cursorVisible = true;
        text = "";
        passwordMode = false;
        pendingChar = '\uffff';
        pendingTime = (long) System.currentTimeMillis();
        cursorOn = true;
        blinkTime = (long) System.currentTimeMillis();
        textBox = null;
        inputMode = tp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final int getHeight2() {
        return font.getHeight() + 4;
    }

    public final void setParent(ItemPanel parent) {
        super.setParent(parent);
        if (parent != null) {
            // Registering with MainCanvas only when a parent is set; once parent is null again,
            // isAlive reports false.
            MainCanvas.addComponent(this);
        }
    }

    /**
     * Calling this has side effects: the pending character is folded into the text, and the
     * cleaned result replaces text, so later paints show the cleaned value.
     */
    public final String getText() {
        String aText = "";
        if (pendingChar != '\uffff') {
            aText = text + pendingChar;
            pendingChar = '\uffff';
        } else {
            aText = text;
        }
        text = StringUtil.clean(StringUtil.uriToNumber(aText));
        return text;
    }

    /**
     * Also copies the value into PrinofenMIDlet.pendingUser. aText must not be null. Empty text
     * reports 0xFFFF to the listener with code 6.
     */
    public void setText(String aText) {
        text = aText;
        PrinofenMIDlet.pendingUser = aText;
        if (text.length() == 0) {
            notifyValueChanged(0xFFFF);
        }
    }

    public final void notifyValueChanged(int aVal) {
        if (listener != null) {
            listener.onPointer(6, aVal);
        }
    }

    public void paint(Graphics g) {
        // On screen state 60, an empty field takes its value from pendingUser and then clears that
        // buffer, so the value is restored only once.
        if((this.text.equals("") || this.text.length() == 0) && ScreenController.state == 60){
           this.text = PrinofenMIDlet.pendingUser;
           PrinofenMIDlet.pendingUser = "";
        }
        int curX = getAbsoluteX();
        int curY = getAbsoluteY();
        if (color != 0xFFFFFF) {
            g.setColor(color);
            g.fillRect(curX, curY, width, height);
        }
        if (selected) {
            g.setColor(focusBorderColor);
            g.fillRect(curX + 1, curY + 1, width - 2, height - 2);
        }
        g.setColor(enabled ? style : borderColor);
        g.drawRect(curX, curY, width - 1, height - 1);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // The clip is narrowed to the inside of the border so long text cannot spill over it, and
        // the old clip is restored at the end.
        g.clipRect(curX + 1 + 1, curY + 1, width - 2 * 2, height - 1 - 1);
        String aText = text;
        // Password mode masks committed text with one asterisk per character, so the masked width
        // matches the length.
        if (passwordMode) {
            StringBuffer b = new StringBuffer(text.length());
            for (int j = 0; j < text.length(); ++j) {
                b.append('*');
            }
            aText = b.toString();
        }
        int strWidth = font.stringWidth(aText);
        int textX = curX + 1 * 2;
        int textY = curY + height / 2 - font.getHeight() / 2;
        MainCanvas.drawString(g, aText, textX, textY, Graphics.LEFT | Graphics.TOP);
        if (cursorVisible && selected && cursorOn) {
            g.fillRect(textX + strWidth + 1, textY, 1, font.getHeight());
            // Switching to white after the cursor is drawn means a pending character appears in
            // white during the cursor's on phase, and in the border color otherwise.
            g.setColor(0xFFFFFF);
        }
        if (pendingChar != '\uffff') {
            g.drawChar(pendingChar, textX + strWidth + 1, textY, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public boolean onKeyPressed(int keyCode) {
        if (super.onKeyPressed(keyCode)) {
            return true;
        }
        // Up and down (except on the 2 and 8 keys) and both soft keys are left unconsumed, so the
        // container can move focus or run its menu.
        if (((MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) || ((MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) || (keyCode == Config.keySoftLeft) || (keyCode == Config.keySoftRight)) {

            return false;
        }

        // Deletion is checked first, so the OK key, left and key code -16 delete even in
        // typeSwitch mode, where every other key opens the editor.
        if (((keyCode == Config.keyOk) || ((MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) || (keyCode == -16))) {
            deleteChar(true);
        } else if ((MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && inputMode != Config.typeText) || inputMode == Config.typeSwitch) {
            showEditor();
        } else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
            inputDigit(keyCode);
        } else {
            commitPending(true);
        }
        return true;
    }

    public boolean onKeyRepeated(int keyCode) {
        if (!super.onKeyRepeated(keyCode)) {
            // A repeated key that super leaves unhandled is consumed without acting, unless it is
            // navigation or a soft key; holding a key therefore never adds characters.
            if (((MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) || (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN)) ||
                    (keyCode == Config.keySoftLeft || keyCode == Config.keySoftRight)) {
                return false;
            }
        }
        return true;
    }

    public final void showEditor() {
        if (textBox == null) {
            if (ScreenController.state == 13) {
                text = "";
            }
            // Truncating first matters because a MIDP TextBox rejects initial text longer than its
            // maximum size.
            if (text.length() >= maxLength) {
                text = text.substring(0, maxLength);
            }
            commitPending(false);
            // The input mode picks the TextBox constraint: typeText uses NUMERIC, typeLink uses
            // PHONENUMBER, typeButton uses EMAILADDR, and any other mode uses ANY.
            if (inputMode == Config.typeText) {
                textBox = new TextBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), text, maxLength,
                        TextField.NUMERIC);
            } else if (inputMode == Config.typeLink) {
                textBox = new TextBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), text, maxLength,
                        TextField.PHONENUMBER);
            } else if (inputMode == Config.typeButton) {
                textBox = new TextBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), text, maxLength,
                        TextField.EMAILADDR);
            } else {
                textBox = new TextBox(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), text, maxLength,
                        TextField.ANY);
            }
            textBox.addCommand(
                    new Command(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK"), Command.OK, 1));
            textBox.addCommand(
                    new Command(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL"), Command.CANCEL, 2));
            textBox.setCommandListener(this);
        }
        // An editor that is still open is reused as is; otherwise a new one is built from the
        // current text.
        MainCanvas.display.setCurrent(textBox);
    }

    public final void commandAction(Command c, Displayable d) {
        // Both OK and cancel end here and drop textBox, so the next showEditor builds a fresh box
        // holding the current text.
        if (d == textBox) {
            if (c.getCommandType() == Command.OK) {
                setText(textBox.getString());
                if (text.length() > maxLength) {
                    setText(text.substring(0, maxLength));
                }
                // On screen state 24 in typeText mode, any non-digit clears the field and shows an
                // alert instead of keeping the input.
                if (ScreenController.state == 24) {

                    char c_text[] = text.toCharArray();

                    if (inputMode == Config.typeText) {
                        for (int i = 0; i < c_text.length; i++) {
                            if (!(c_text[i] >= '0' && c_text[i] <= '9')) {
                                setText("");
                                MainCanvas.display.setCurrent(MainCanvas.instance);
                                textBox = null;
                                ScreenController.showAlert("您输入的内容包含非数字，请重新输入！", (byte) 1);
                                return;
                            }
                        }
                    }

                }
            }
            MainCanvas.display.setCurrent(MainCanvas.instance);
            textBox = null;
        }
    }

    public final void deleteChar(boolean aCommit) {
        // A pending character is discarded before any committed one; otherwise the last character
        // is removed through setText, so pendingUser follows the change and a now-empty field
        // reports to the listener.
        if (pendingChar != '\uffff') {
            pendingChar = '\uffff';
            if (aCommit) {
                notifyParent();
            }
        } else if (text.length() > 0) {
            setText(text.substring(0, text.length() - 1));
            if (aCommit) {
                notifyParent();
            }
        }
    }

    public final void inputDigit(int keyCode) {
        if (inputMode == Config.typeText || inputMode == Config.typeLink) {
            // Digit modes append the key's digit while under maxLength and ignore star and pound;
            // for example, KEY_NUM7 adds '7'.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && text.length() < maxLength) {
                text = text + (char) (('0' + (keyCode - Canvas.KEY_NUM0)));
                notifyParent();
                return;
            } else {
                return;
            }
        } else if (inputMode == Config.typeButton) {
            // The table row is the key's digit, with star mapped to row 10 and pound to row 11.
            int index = -1;
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                index = keyCode - Canvas.KEY_NUM0;
            } else if (keyCode == Canvas.KEY_STAR) {
                index = 10;
            } else if (keyCode == Canvas.KEY_POUND) {
                index = 11;
            } else {
                return;
            }
            if (pendingChar == '\uffff') {
                if (text.length() >= maxLength) {
                    return;
                }
                // A row with more than one character starts a pending character at its first
                // entry; a single-character row would append its character directly.
                if (multiTapTable[ index][1] != '\uffff') {
                    pendingChar = multiTapTable[ index][0];
                    pendingTime = (long) System.currentTimeMillis();
                } else {
                    text = text + multiTapTable[ index][0];
                }
                notifyParent();
            } else {
                boolean found = false;
                // When the pending character belongs to this key's row, it advances one step and
                // wraps to the start on the sentinel. For example, pressing 2 repeatedly gives a,
                // b, c, 2 and then a again.
                for (int i = 0; i < multiTapTable[index].length; i++) {
                    if (multiTapTable[ index][i] == pendingChar) {
                        found = true;
                        pendingChar = multiTapTable[index][i + 1];
                        if (pendingChar == '\uffff') {
                            pendingChar = multiTapTable[index][0];
                        }
                        pendingTime = (long) System.currentTimeMillis();
                        notifyParent();
                        break;
                    }
                }
                // A tap on a different key commits the old pending character and then starts that
                // key's first character, room permitting.
                if (!found) {
                    commitPending(false);
                    if (text.length() < maxLength) {
                        if (multiTapTable[index][1] != '\uffff') {
                            pendingChar = multiTapTable[index][0];
                            pendingTime = (long) System.currentTimeMillis();
                        } else {
                            text = text + multiTapTable[index][0];
                        }
                    }
                    notifyParent();
                }
            }
        }
    }

    /**
     * forceReplace only controls whether the parent is asked to repaint; the character is
     * committed either way.
     */
    public final void commitPending(boolean forceReplace) {
        if (pendingChar == '\uffff') {
            return;
        }
        text = text + pendingChar;
        pendingChar = '\uffff';
        if (forceReplace) {
            notifyParent();
        }
    }

    public boolean isAlive() {
        boolean repaint = false;
        if (parent == null) {
            System.out.println("1111111111");
            return false;
        }
        // A pending character left untouched for more than 1000 ms is committed. Repaints are
        // batched so that at most one notifyParent happens per poll.
        if (pendingChar != '\uffff'
                && ((long) System.currentTimeMillis() - pendingTime) > 1000) {
            commitPending(false);
            repaint = true;
        }
        if (((long) System.currentTimeMillis() - blinkTime) > 500) {
            cursorOn = !cursorOn;
            blinkTime = (long) System.currentTimeMillis();
            repaint = true;
        }
        if (repaint) {
            notifyParent();
        }
        return true;
    }

    public final void onClick() {
        showEditor();
    }
};
