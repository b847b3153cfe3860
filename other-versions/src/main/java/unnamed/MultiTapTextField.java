/*
 * A one-line text input widget that takes keypad input either as plain digits or by multi-tap, or
 * hands editing to a full-screen LCDUI TextBox. keyPressed routes each key to deletion, the
 * TextBox, a commit of the pending character, or inputDigit. In multi-tap mode the character being
 * cycled lives in pendingChar and joins text only when commitPending runs. setParent registers the
 * field with GameCanvas.addTask, and isInteractive then commits a pending character after a second
 * without presses and blinks the cursor every half second.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener to receive the OK and Cancel commands of the TextBox that showTextBox
 * builds.
 */
public class MultiTapTextField extends Widget implements CommandListener {
     public TextBox textBox;
     public String text;
     public byte inputMode;
     /**
      * Makes the field focusable and, when true, draws the border in the inherited alignment
      * colour instead of borderColor.
      */
     public boolean highlighted;
     public int borderColor;
     public int focusColor;
     /**
      * Caps committed text for keypad entry and TextBox results; a pending character is not
      * counted until it is committed.
      */
     public int maxLength;
     public boolean masked;
     public boolean showCursor;
     /**
      * Receives event code 6 from dispatchEvent, which setText triggers whenever the text becomes
      * empty.
      */
     public ScrollListener listener;
     // '\uffff' means no multi-tap character is pending
     public char pendingChar;
     /**
      * Time of the last multi-tap press; isInteractive commits the pending character once more
      * than 1000 ms have passed since it.
      */
     public long pendingTime;
     public boolean cursorVisible;
     /**
      * Time of the last cursor toggle, compared against a 500 ms period in isInteractive.
      */
     public long blinkTime;
     // Multi-tap characters for keys 0-9, * and #; each row ends with '\uffff'
     private static final char[][] keyMap = new char[][]{{' ', 48, '\uffff'}, {'.', ',', '@', ':', '!', '?', 49, '\uffff'}, {'a', 'b', 'c', 50, '\uffff'}, {'d', 'e', 'f', 51, '\uffff'}, {'g', 'h', 'i', 52, '\uffff'}, {'j', 'k', 'l', 53, '\uffff'}, {'m', 'n', 'o', 54, '\uffff'}, {'p', 'q', 'r', 's', 55, '\uffff'}, {'t', 'u', 'v', 56, '\uffff'}, {'w', 'x', 'y', 'z', 57, '\uffff'}, {'*', '$', '%', '&', '(', ')', '\uffff'}, {'#', '+', '-', '_', '=', '\uffff'}};

     public MultiTapTextField(byte inputMode) {
          this.textBox = null;
          this.highlighted = true;
          this.showCursor = true;
          this.borderColor = 8421504;
          this.focusColor = 12446461;
          this.maxLength = 20;
          this.masked = false;
          this.pendingChar = 65535;
          // Both timers start at construction, so the first commit and blink checks measure from
          // here.
          this.pendingTime = System.currentTimeMillis();
          this.cursorVisible = true;
          this.blinkTime = System.currentTimeMillis();
          this.text = "";
          this.inputMode = inputMode;
     }

     public boolean isFocusable() {
          return this.highlighted;
     }

     public final int getHeight2() {
          // One font line plus 4 pixels, room for the 1-pixel border and the clip inset that paint
          // uses.
          return this.font.getHeight() + 4;
     }

     /**
      * Only a non-null parent registers the field as a task, which is what drives the timed commit
      * and blink in isInteractive.
      */
     public final void setParent(Container parent) {
          super.setParent(parent);
          if (parent != null) {
               GameCanvas.addTask(this);
          }

     }

     public final String getText() {
          // A pending multi-tap character counts as typed here, so reading the text commits it;
          // the normalized, trimmed result is written back to text, so getText changes the field
          // as well as returning it.
          String textStr = this.pendingChar != '\uffff' ? this.text + this.pendingChar : this.text;
          String mergedStr = StringUtil.normalize(textStr);
          String trimmed = StringUtil.trim(mergedStr);
          this.text = trimmed;
          this.pendingChar = 65535;
          return trimmed;
     }

     public void setText(String newText) {
          this.text = newText;
          if (this.text.length() == 0) {
               this.dispatchEvent('\uffff');
          }

     }

     public final void dispatchEvent(int layoutMode) {
          if (this.listener != null) {
               // Without a listener the event is dropped.
               this.listener.onPositionChanged(6, layoutMode);
          }

     }

     public void paint(Graphics g) {
          int x = this.getAbsoluteX();
          int y = this.getAbsoluteY();
          // White (16777215) means no background fill.
          if (this.color != 16777215) {
               g.setColor(this.color);
               g.fillRect(x, y, this.width, this.height);
          }

          if (this.active) {
               g.setColor(this.focusColor);
               g.fillRect(x + 1, y + 1, this.width - 2, this.height - 2);
          }

          g.setColor(this.highlighted ? this.alignment : this.borderColor);
          g.drawRect(x, y, this.width - 1, this.height - 1);
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();
          // Text is clipped one pixel inside the border vertically and two horizontally; the clip
          // saved above is restored at the end.
          g.clipRect(x + 2, y + 1, this.width - 4, this.height - 2);
          String displayText = this.text;
          // Masking shows one asterisk per committed character; a pending character is still drawn
          // as itself below.
          if (this.masked) {
               StringBuffer mask = new StringBuffer(this.text.length());

               for(int i = 0; i < this.text.length(); ++i) {
                    mask.append('*');
               }

               displayText = mask.toString();
          }

          int textWidth = this.font.stringWidth(displayText);
          int textX = x + 2;
          // Text too wide to fit is right-aligned, keeping 11 pixels free for the cursor and
          // pending character; with width 100 and textWidth 120, textX becomes x - 33 and the text
          // ends at x + 87, so its start is clipped off.
          if (textWidth > this.width - 4 - 11) {
               textX = x + this.width - 2 - 11 - textWidth;
          }

          int textY = y + this.height / 2 - this.font.getHeight() / 2;
          GameCanvas.drawText(g, displayText, textX, textY, 20);
          // The one-pixel cursor bar sits just after the text, at the same spot where a pending
          // character is drawn.
          if (this.showCursor && this.active && this.cursorVisible) {
               g.fillRect(textX + textWidth + 1, textY, 1, this.font.getHeight());
               g.setColor(16777215);
          }

          if (this.pendingChar != '\uffff') {
               g.drawChar(this.pendingChar, textX + textWidth + 1, textY, 20);
          }

          g.setClip(clipX, clipY, clipWidth, clipHeight);
     }

     public boolean keyPressed(int keyCode) {
          // The base widget gets the key first; if it consumes it, no editing happens.
          if (super.keyPressed(keyCode)) {
               return true;
          } else if (GameCanvas.instance.getGameAction(keyCode) == 1 && keyCode != 50 || GameCanvas.instance.getGameAction(keyCode) == 6 && keyCode != 56 || keyCode == UiConstants.leftSoftKey || keyCode == UiConstants.rightSoftKey) {
               return false;
          } else if (keyCode != UiConstants.keyBack && (GameCanvas.instance.getGameAction(keyCode) != 2 || keyCode == 52)) {
               // Fire opens the TextBox unless it comes from key 5 or the mode is tagImage or
               // tagLink, which take digits directly; in tagFile mode every key reaching this test
               // opens it.
               if (GameCanvas.instance.getGameAction(keyCode) == 8 && keyCode != 53 && this.inputMode != UiConstants.tagImage && this.inputMode != UiConstants.tagLink || this.inputMode == UiConstants.tagFile) {
                    this.showTextBox();
               } else if (keyCode != 42 && keyCode != 35 && (keyCode < 48 || keyCode > 57)) {
                    this.commitPending(true);
               } else {
                    this.inputDigit(keyCode);
               }
          } else {
               this.deleteChar(true);
          }

          return true;
     }

     public boolean keyReleased(int keyCode) {
          if (super.keyReleased(keyCode)) {
               return true;
          } else {
               // Mirrors keyPressed: releases of the keys that pressing passes through are
               // reported unhandled, all others as handled.
               return (GameCanvas.instance.getGameAction(keyCode) != 1 || keyCode == 50) && (GameCanvas.instance.getGameAction(keyCode) != 6 || keyCode == 56) && keyCode != UiConstants.leftSoftKey && keyCode != UiConstants.rightSoftKey;
          }
     }

     public final void showTextBox() {
          // An existing TextBox is shown again as it is; a new one starts from the committed text,
          // so the pending character is committed first, without a repaint.
          if (this.textBox == null) {
               this.commitPending(false);
               // The input mode picks the LCDUI constraint: tagImage gives NUMERIC, tagLink
               // PHONENUMBER, tagAudio EMAILADDR and any other mode ANY, each limited to maxLength
               // characters.
               if (this.inputMode == UiConstants.tagImage) {
                    this.textBox = new TextBox(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), this.text, this.maxLength, 2);
               } else if (this.inputMode == UiConstants.tagLink) {
                    this.textBox = new TextBox(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), this.text, this.maxLength, 3);
               } else if (this.inputMode == UiConstants.tagAudio) {
                    this.textBox = new TextBox(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), this.text, this.maxLength, 1);
               } else {
                    this.textBox = new TextBox(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_PLEASE_INPUT"), this.text, this.maxLength, 0);
               }

               // OK is an OK-type command with priority 1 and Cancel a CANCEL-type one with
               // priority 2, both delivered to commandAction.
               this.textBox.addCommand(new Command(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_OK"), 4, 1));
               this.textBox.addCommand(new Command(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_CANCEL"), 3, 2));
               this.textBox.setCommandListener(this);
          }

          GameCanvas.display.setCurrent(this.textBox);
     }

     public void commandAction(Command cmd, Displayable d) {
          if (d == this.textBox) {
               // Only the OK type copies the entry back; it goes through setText, so an emptied
               // entry fires the empty event, and is then cut to maxLength.
               if (cmd.getCommandType() == 4) {
                    this.setText(this.textBox.getString());
                    if (this.text.length() > this.maxLength) {
                         this.setText(this.text.substring(0, this.maxLength));
                    }
               }

               // OK and Cancel both drop the TextBox, so the next showTextBox builds a fresh one
               // from the current text, and both return the display to the game canvas.
               this.textBox = null;
               GameCanvas.display.setCurrent(GameCanvas.instance);
          }
     }

     /**
      * A pending character is discarded first and committed text stays untouched; otherwise the
      * last committed character is removed through setText, which fires the empty event when it
      * was the only one. The flag only decides whether to repaint, and empty text with nothing
      * pending does nothing.
      */
     public final void deleteChar(boolean switchLine) {
          if (this.pendingChar != '\uffff') {
               this.pendingChar = 65535;
               if (!switchLine) {
                    return;
               }
          } else {
               if (this.text.length() <= 0) {
                    return;
               }

               this.setText(this.text.substring(0, this.text.length() - 1));
               if (!switchLine) {
                    return;
               }
          }

          this.repaint();
     }

     public final void inputDigit(int keyCode) {
          // tagImage and tagLink append digits directly, tagAudio uses multi-tap, and every other
          // mode ignores these keys.
          if (this.inputMode != UiConstants.tagImage && this.inputMode != UiConstants.tagLink) {
               if (this.inputMode != UiConstants.tagAudio) {
                    return;
               }

               int digit;
               // Keys 0 to 9 select their own rows, * (42) selects row 10 and # (35) row 11.
               if (keyCode >= 48 && keyCode <= 57) {
                    digit = keyCode - 48;
               } else {
                    if (keyCode != 42) {
                         if (keyCode != 35) {
                              return;
                         }

                         digit = 11;
                    } else {
                         digit = 10;
                    }
               }

               if (this.pendingChar == '\uffff') {
                    // A full field starts no new character; only committed text counts toward
                    // maxLength.
                    if (this.text.length() >= this.maxLength) {
                         return;
                    }

                    // A row with more than one entry starts a pending character at its first
                    // entry; a single-entry row would be appended at once.
                    if (keyMap[digit][1] != '\uffff') {
                         this.pendingChar = keyMap[digit][0];
                         this.pendingTime = System.currentTimeMillis();
                    } else {
                         this.text = this.text + keyMap[digit][0];
                    }
               } else {
                    boolean handled = false;

                    int index;
                    // Pressing the same key again finds the pending character in its row and
                    // advances it, wrapping at the sentinel: key 2 pressed four times shows a, b,
                    // c, then 2, and a fifth press returns to a.
                    for(index = 0; index < keyMap[digit].length; ++index) {
                         if (keyMap[digit][index] == this.pendingChar) {
                              handled = true;
                              this.pendingChar = keyMap[digit][index + 1];
                              if (this.pendingChar == '\uffff') {
                                   this.pendingChar = keyMap[digit][0];
                              }

                              this.pendingTime = System.currentTimeMillis();
                              this.repaint();
                              break;
                         }
                    }

                    if (handled) {
                         return;
                    }

                    // A different key commits the current pending character and then starts its
                    // own first entry, provided the commit left room under maxLength.
                    this.commitPending(false);
                    if (this.text.length() < this.maxLength) {
                         if (keyMap[digit][1] == '\uffff') {
                              this.text = this.text + keyMap[digit][0];
                         } else {
                              this.pendingChar = keyMap[digit][0];
                              this.pendingTime = System.currentTimeMillis();
                         }
                    }
               }

               this.repaint();
          } else if (keyCode >= 48 && keyCode <= 57) {
               if (this.text.length() >= this.maxLength) {
                    return;
               }

               this.text = this.text + (char)(48 + (keyCode - 48));
               this.repaint();
          }

     }

     /**
      * The flag only controls the repaint; callers that repaint afterwards pass false.
      */
     public final void commitPending(boolean refresh) {
          if (this.pendingChar != '\uffff') {
               this.text = this.text + this.pendingChar;
               this.pendingChar = 65535;
               if (refresh) {
                    this.repaint();
               }
          }

     }

     public boolean isInteractive() {
          // A field with no parent, or one not attached to the root, reports false and runs
          // neither timer.
          if (this.parent == null) {
               return false;
          } else if (!this.isAttachedToRoot()) {
               return false;
          } else {
               // Both timers are checked on every call, yet at most one repaint is made even when
               // both fire.
               boolean needsRepaint = false;
               if (this.pendingChar != '\uffff' && System.currentTimeMillis() - this.pendingTime > 1000L) {
                    this.commitPending(false);
                    needsRepaint = true;
               }

               if (System.currentTimeMillis() - this.blinkTime > 500L) {
                    this.cursorVisible = !this.cursorVisible;
                    this.blinkTime = System.currentTimeMillis();
                    needsRepaint = true;
               }

               if (needsRepaint) {
                    this.repaint();
               }

               return true;
          }
     }
}
