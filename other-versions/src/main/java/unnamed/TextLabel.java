/*
 * A label widget that draws an optional icon, whole or cut from a larger image, followed by text
 * that is either shortened to one line with "..." or wrapped over several lines. layoutLines fills
 * lineStarts and lineWidths through ellipsize or the static wrapText, and getHeight2 runs it
 * before measuring; paint calls getHeight2 first, so it draws from line data rebuilt in that same
 * call when needed. setText and setIcon mark the layout stale. Key presses reach fireAction, which
 * reports actionId to the listener as event code 2.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLabel extends Widget {
     public String text = null;
     /**
      * Holds the shortened single line in truncate mode and is null in wrapped mode; paint uses
      * this to decide which string to slice.
      */
     public String wrappedText = null;
     public Image icon = null;
     // 0 draws the whole icon; otherwise bytes hold source x, source y, width and height of the icon region
     public int iconSize = 0;
     public int actionId = 0;
     public boolean enabled = true;
     public ScrollListener listener = null;
     /**
      * When true every key press fires the action and every release is reported handled; otherwise
      * only the fire action triggers it.
      */
     public boolean clickable = false;
     /**
      * Horizontal placement used by paint: 2 centres each line, 4 right-aligns it, and any other
      * value leaves it left-aligned.
      */
     public byte alignment2;
     /**
      * Left inset of the icon, or of the text when there is no icon.
      */
     public int iconX;
     public int rightPadding;
     public int topPadding;
     public int bottomPadding;
     public int lineSpacing;
     public int iconGap;
     public int focusColor;
     public int focusTextColor;
     /**
      * True keeps the text to one ellipsized line; false wraps it at the available width.
      */
     public boolean truncate;
     public boolean layoutValid;
     public int layoutWidth;
     /**
      * Line boundaries: line i runs from lineStarts[i] to lineStarts[i + 1], so this holds one
      * more entry than lineWidths.
      */
     public int[] lineStarts;
     public int[] lineWidths;
     /**
      * Count of trailing characters ellipsize tries to keep after the "...".
      */
     public int suffixLength;

     public TextLabel(Image icon, String text, int actionId) {
          this.alignment2 = 2;
          this.iconX = 2;
          this.rightPadding = 2;
          this.topPadding = 2;
          this.bottomPadding = 2;
          this.lineSpacing = 2;
          this.iconGap = 2;
          this.focusColor = 12446461;
          this.focusTextColor = 0;
          this.truncate = true;
          this.layoutValid = false;
          this.layoutWidth = 0;
          this.lineStarts = null;
          this.lineWidths = null;
          this.suffixLength = 0;
          this.icon = icon;
          this.text = text;
          this.actionId = actionId;
     }

     public final void setText(String text) {
          this.text = text;
          this.layoutValid = false;
     }

     public final void setIcon(Image icon) {
          this.icon = icon;
          this.layoutValid = false;
     }

     public final boolean isFocusable() {
          return this.enabled;
     }

     public final int getHeight2() {
          // Layout runs first so the line count is current before the height is computed.
          this.layoutLines();
          int iconHeight = this.icon == null ? 0 : this.getIconHeight();
          int textHeight;
          if (this.truncate) {
               textHeight = this.font.getHeight();
          } else {
               // With 3 lines, a 12-pixel font and spacing 2 this gives 3 * 14 - 2 = 40, since
               // spacing only falls between lines.
               textHeight = (this.lineStarts.length - 1) * (this.font.getHeight() + this.lineSpacing) - this.lineSpacing;
          }

          if (textHeight > iconHeight) {
               return textHeight + this.topPadding + this.bottomPadding;
          } else {
               return iconHeight + this.topPadding + this.bottomPadding;
          }
     }

     public boolean keyPressed(int keyCode) {
          // A non-clickable label answers only the fire action and lets soft keys pass; a
          // clickable one fires on any key.
          if (!this.clickable && (GameCanvas.instance.getGameAction(keyCode) != 8 || keyCode == UiConstants.leftSoftKey || keyCode == UiConstants.rightSoftKey)) {
               return false;
          } else {
               return this.fireAction();
          }
     }

     public final boolean keyReleased(int keyCode) {
          return this.clickable;
     }

     /**
      * Reports whether a listener received the event, so key handling counts the key as used only
      * then.
      */
     public boolean fireAction() {
          if (this.listener != null) {
               this.listener.onPositionChanged(2, this.actionId);
               return true;
          } else {
               return false;
          }
     }

     public final int getIconWidth() {
          // A packed iconSize keeps the region width in bits 8 to 15 and its height in bits 0 to
          // 7.
          return this.iconSize == 0 ? this.icon.getWidth() : this.iconSize >> 8 & 255;
     }

     public final int getIconHeight() {
          return this.iconSize == 0 ? this.icon.getHeight() : this.iconSize & 255;
     }

     public void paint(Graphics g) {
          int x = this.getAbsoluteX();
          int y = this.getAbsoluteY();
          // Height of the content block plus padding, used below to centre the lines vertically.
          int ih = this.getHeight2();
          if (this.active || this.color != 16777215) {
               g.setColor(this.active ? this.focusColor : this.color);
               g.fillRoundRect(x, y, this.width, this.height, 5, 5);
          }

          if (this.icon != null) {
               if (this.iconSize == 0) {
                    g.drawImage(this.icon, x + this.iconX, y + (this.height - this.getIconHeight()) / 2, 20);
               } else {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    // Packed as source x, source y, width and height, one byte each: 0x10200C0C
                    // selects the 12 by 12 region at (16, 32).
                    int left = this.iconSize >> 24 & 255;
                    int top = this.iconSize >> 16 & 255;
                    int area_width = this.iconSize >> 8 & 255;
                    int area_height = this.iconSize & 255;
                    g.clipRect(x + this.iconX, y + (this.height - area_height) / 2, area_width, area_height);
                    // The whole image is shifted up and left by the source offset so the selected
                    // region lands inside the clip set just above.
                    int draw_x = x + this.iconX - left;
                    int draw_y = y + (this.height - area_height) / 2 - top;
                    g.drawImage(this.icon, draw_x, draw_y, 20);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
               }
          }

          // Text starts after the icon and iconGap, or at iconX when there is no icon.
          int textX = this.icon == null ? this.iconX : this.iconX + this.getIconWidth() + this.iconGap;
          int textWidth = this.width - textX - this.rightPadding;
          // Centres the block: with height 30, ih 20 and topPadding 2, the first line starts 7
          // pixels down.
          int ly = (this.height - ih) / 2 + this.topPadding;
          g.setFont(this.font);
          g.setColor(this.active ? this.focusTextColor : this.alignment);
          int index = 0;

          while(true) {
               // lineStarts has one more entry than there are lines, so an empty layout draws
               // nothing.
               if (index >= this.lineStarts.length - 1) {
                    return;
               }

               int startPos = this.lineStarts[index];
               int endPos = this.lineStarts[index + 1];
               int lx = textX;
               // wrapText starts each line after a newline at the newline itself, so that
               // character is skipped here.
               if (this.text != null && this.text.length() > 0 && this.text.charAt(startPos) == '\n') {
                    ++startPos;
               }

               // With textWidth 100 and a 60-pixel line, centring puts it 20 pixels in and right
               // alignment 40 pixels in.
               switch (this.alignment2) {
                    case 2:
                         lx = textX + (textWidth - this.lineWidths[index]) / 2;
                         break;
                    case 4:
                         lx = textX + (textWidth - this.lineWidths[index]);
                         break;
                    default:
                         break;
               }

               // Wrapped mode slices the original text; truncate mode slices the shortened line.
               if (this.wrappedText == null && this.text != null && this.text.length() > 0) {
                    GameCanvas.drawText(g, this.text.substring(startPos, endPos), x + lx, y + ly, 20);
               } else if (this.wrappedText.length() > 0) {
                    GameCanvas.drawText(g, this.wrappedText.substring(startPos, endPos), x + lx, y + ly, 20);
               }

               ly += this.font.getHeight() + this.lineSpacing;
               ++index;
          }
     }

     public final void layoutLines() {
          int aw;
          if (this.icon != null) {
               // Width left for text after the left inset, icon, gap and right padding.
               aw = this.width - this.iconX - this.rightPadding - this.getIconWidth() - this.iconGap;
          } else {
               aw = this.width - this.iconX - this.rightPadding;
          }

          if (!this.layoutValid || aw != this.layoutWidth) {
               if (this.truncate) {
                    this.wrappedText = this.ellipsize(this.text, this.font, aw);
                    // ellipsize returns the literal "" for null text, so this identity test
                    // catches that case and leaves no lines to draw.
                    if (this.wrappedText == "") {
                         this.lineStarts = new int[0];
                    } else {
                         this.lineStarts = new int[2];
                         this.lineStarts[0] = 0;
                         this.lineStarts[1] = this.wrappedText.length();
                         this.lineWidths = new int[1];
                         this.lineWidths[0] = this.font.stringWidth(this.wrappedText);
                    }
               } else {
                    // wrapText returns the line starts and widths as the two array elements.
                    Object[] widget = wrapText(this.text, 0, this.font, aw);
                    this.lineStarts = (int[])widget[0];
                    this.lineWidths = (int[])widget[1];
                    this.wrappedText = null;
               }

               this.layoutValid = true;
               // The stored width is compared with the available text width on the next call.
               this.layoutWidth = this.width;
          }
     }

     /**
      * Breaks text greedily, one character at a time. With 5-pixel characters and maxWidth 12,
      * "abcdef" gives lineStarts {0, 2, 4, 6} and lineWidths {10, 10, 10}. Returns the two arrays
      * trimmed to the actual line count.
      */
     public static Object[] wrapText(String text, int offset, Font font, int maxWidth) {
          int lineWidth = 0;
          int[] lineStarts = new int[11];
          int[] lineWidths = new int[10];
          int lineCount = 0;
          int textLen = text.length();
          int pos = 0;
          lineStarts[0] = 0;
          // A positive offset makes the first offset characters a line of their own, whatever
          // their width, and wrapping starts after them.
          if (offset > 0) {
               lineStarts[1] = offset;
               lineCount = 1;
               lineWidths[0] = font.substringWidth(text, 0, offset);
               pos = offset;
          }

          while(pos < textLen) {
               char ch = text.charAt(pos);
               if (ch != '\n') {
                    int charWidth = font.charWidth(text.charAt(pos));
                    // A character that would overflow starts a new line, unless the line is still
                    // empty, so a character wider than maxWidth still gets a line.
                    if (lineWidth != 0 && lineWidth + charWidth > maxWidth) {
                         lineStarts = growAndSet(lineStarts, lineCount + 1, pos);
                         lineWidths = growAndSet(lineWidths, lineCount, lineWidth);
                         ++lineCount;
                         lineWidth = charWidth;
                    } else {
                         lineWidth += charWidth;
                    }
               } else {
                    // A newline ends the line at its own position and resets the width; the
                    // newline itself adds no width.
                    lineStarts = growAndSet(lineStarts, lineCount + 1, pos);
                    lineWidths = growAndSet(lineWidths, lineCount, lineWidth);
                    ++lineCount;
                    lineWidth = 0;
               }

               ++pos;
          }

          // A trailing newline or empty text adds no extra empty line here.
          if (lineWidth > 0) {
               lineStarts = growAndSet(lineStarts, lineCount + 1, textLen);
               lineWidths = growAndSet(lineWidths, lineCount, lineWidth);
               ++lineCount;
          }

          int[] returnLineStarts = new int[lineCount + 1];
          int[] returnLineWidths = new int[lineCount];
          System.arraycopy(lineStarts, 0, returnLineStarts, 0, lineCount + 1);
          System.arraycopy(lineWidths, 0, returnLineWidths, 0, lineCount);
          return new Object[]{returnLineStarts, returnLineWidths};
     }

     /**
      * When the index is past the end, the array is copied into one of length index + 10: length
      * 11 with index 11 grows to 21.
      */
     public static int[] growAndSet(int[] arr, int index, int value) {
          if (index >= arr.length) {
               int[] newArr = new int[index + 10];
               System.arraycopy(arr, 0, newArr, 0, arr.length);
               newArr[index] = value;
               return newArr;
          } else {
               arr[index] = value;
               return arr;
          }
     }

     /**
      * Null becomes "", and text that fits is returned unchanged. Otherwise characters are taken
      * until the width left for them after "..." is used up. With availableWidth 40, a 9-pixel
      * "..." and twelve 5-pixel characters, 31 pixels remain; the loop stops at index 7, giving 6
      * characters plus "..." for 39 pixels.
      */
     public final String ellipsize(String text, Font font, int availableWidth) {
          if (text == null) {
               return "";
          } else {
               String append;
               if (font.stringWidth(text) <= availableWidth) {
                    append = text;
               } else if (availableWidth <= font.stringWidth("...") + font.charWidth(text.charAt(0))) {
                    append = text;
               } else {
                    int sw = availableWidth - font.stringWidth("...");
                    int j = 0;
                    // A suffix is kept only if it fits along with the first character; in the
                    // example above, suffixLength 3 leaves 16 pixels, so 3 leading characters,
                    // "..." and the last 3 come to 39 pixels.
                    if (this.suffixLength > 0) {
                         j = text.length() - this.suffixLength;
                         if (j > 0 && sw > font.stringWidth(text.substring(j)) + font.charWidth(text.charAt(0))) {
                              sw -= font.stringWidth(text.substring(j));
                         } else {
                              j = 0;
                         }
                    }

                    int index = 0;
                    while(sw > 0) {
                         sw -= font.charWidth(text.charAt(index));
                         ++index;
                    }

                    try {
                         // index - 1 drops the character that pushed the width past the budget.
                         if (j > 0 && index > 1) {
                              append = text.substring(0, index - 1) + "..." + text.substring(j);
                         } else if (index > 1) {
                              append = text.substring(0, index - 1) + "...";
                         } else {
                              append = text;
                         }
                    } catch (Exception e) {
                         append = text;
                    }
               }

               return append;
          }
     }
}
