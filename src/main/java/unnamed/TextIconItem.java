package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an optional icon beside text that is either cut to one line or wrapped. The layout is
 * cached until the text, icon or width changes.
 */
public class TextIconItem extends Component {



  public String text = null; // The text of this item.
  
  public String wrappedText = null;

  public Image icon = null; // The icon for this item.
  
  /**
   * Zero draws the whole image, and any other value selects a sprite cell. For example, 0x10200C0C
   * selects a 12x12 cell at (16,32) in the image. Each field is limited to 0-255.
   */
  public int iconSpec = 0; // iconX(8bit) iconY(8bit) spriteWidth(8bit) spriteHeight(8bit)

  public int actionCode = 0;

  public boolean enabled = true; // Whether this item is enabled.

  public PointerListener listener = null; // The listener for this item.

  public boolean pressed = false; // Whether this item is being pressed.

  /**
   * The alignment of the text in this item. 2 centers the text, 4 aligns it to the right, any other
   * value leaves it on the left.
   */
  public byte alignment = 2;

  /**
   * The padding space between the left edge of the item and the text and image.
   */
  public int paddingLeft = 2;

  /**
   * The padding space between the right edge of the item and the text and image.
   */
  public int paddingRight = 2;

  /**
   * The padding space between the top edge of the item and the text and image.
   */
  public int paddingTop = 2;

  /**
   * The padding space between the bottom edge of the item and the text and image.
   */
  public int paddingBottom = 2;

  /**
   * The number of pixels between lines of text.
   */
  public int lineSpacing = 2;

  /**
   * The gap between the icon and the text.
   */
  public int iconGap = 2;

  /**
   * The background color when this item is selected.
   */
  public int focusColor = 0xbdeafd;
  
  /**
   * the text color when this item is selected.
   */
  public int focusTextColor = 0x000000;

  /**
   * Used to determine if text should be truncated to one line (true) or wrapped (false).
   */
  public boolean wrapText = true;

  // Layout caching

  /**
   * Whether the layout cache is valid.
   */
  public boolean layoutValid = false;

  /**
   * The width of the item when the layout was last computed.
   */
  public int lastWidth = 0;

  /**
   * The positions of the beginnings and ends of text lines. The array has one element more than
   * the number of lines, so line n runs from lineStarts[n] to lineStarts[n+1].
   */
  public int lineStarts[] = null;

  /**
   * The widths of each line.
   */
  public int lineWidths[] = null;

  /**
   *  The number of
   * characters from the end of this component's text to show at the end of the text when text is
   * too long to fit in its bounds. The rest of the text is replaced by "...". The default value is
   * 0.
   */
  public int tailLength = 0;

  public TextIconItem(Image icon, String text, int actionCode) {
    this.icon = icon;
    this.text = text;
    this.actionCode = actionCode;
  }

  /**
   * Changes the text of this item and marks the layout to be recomputed.
   * 
   * @param text The new text
   */
  public final void setText(String text) {
    this.text = text;
    layoutValid = false;
  }

  /**
   * Changes the icon of this item and marks the layout to be recomputed.
   * 
   * @param icon The new icon
   */
  public final void setIcon(Image icon) {
    this.icon = icon;
    layoutValid = false;
  }

  /**
   * Checks if this item is enabled.
   * 
   * @return <code>true</code> if this item is enabled.
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Gets the preferred height of this component in pixels.
   * 
   * @return the preferred height of this component in pixels.
   */
  public final int getHeight2() {
    // Compute the height of the text and then the icon.
    layoutText();
    int iconHeight = 0;
    if (icon != null) {
      iconHeight = getIconHeight();
    }
    int fontHeight = 0;
    // When wrapText is true the text is one truncated line. Otherwise n lines take n heights plus
    // n-1 gaps: 3 lines of 14px with spacing 2 give 46.
    if (wrapText)
      fontHeight = font.getHeight();
    else
      fontHeight = (lineStarts.length - 1) * (font.getHeight() + lineSpacing) - lineSpacing;

    if (fontHeight > iconHeight) { // Check if text is taller than
      // icon.
      return fontHeight + paddingTop + paddingBottom;
    } else {
      return iconHeight + paddingTop + paddingBottom;
    }
  }

  /**
   * Fires the action of this item if it is pressed, or if the FIRE game action comes from a key
   * other than the soft keys.
   * 
   * @param keyCode - The key code of the key.
   * @return true if the key event has been consumed by this item.
   */
  public boolean onKeyPressed(int keyCode) {
    // Consumes any key while pressed, and otherwise FIRE unless it comes from a soft key.
    if (!pressed && (MainCanvas.instance.getGameAction(keyCode) != Canvas.FIRE
        || keyCode == Config.keySoftLeft || keyCode == Config.keySoftRight)) {
      return false;
    }
    return fireAction();
  }
  
  public final boolean onKeyRepeated(int keyCode)
  {
    if (pressed) {
      return true;
    }
    return false;
  }

  /**
   * This method can be used to fire the action attributed to this strip item externally.
   */
  public boolean fireAction() {
    if (listener != null) {
      listener.onPointer(2, actionCode);
      return true;
    }
    return false;
  }
  
  public final int getIconWidth() {
    // When iconSpec is 0 the icon must not be null.
    return iconSpec == 0 ? icon.getWidth() : (iconSpec >> 8) & 0x000000ff;
  }

  public final int getIconHeight() {
    return iconSpec == 0 ? icon.getHeight() : iconSpec & 0x000000ff;
  }

  public void paint(Graphics g) {
    int x = getAbsoluteX();
    int y = getAbsoluteY();
    // The preferred height is used below to centre the text block within the actual height.
    if (!wrapText && text != null && text.startsWith("null") && (ScreenController.state == 55 || ScreenController.state == 42)) {
      setText("资费详情请咨询当地10086");
    }
    int h = getHeight2();
    // Draw background and border.
    if (selected || color != 0xffffff) { // fill color
      g.setColor(selected ? focusColor : color);
      g.fillRoundRect(x, y, width, height, 5, 5);
    }
    // Draw the icon.
    if (icon != null) {
      if (iconSpec == 0)
        g.drawImage(icon, x + paddingLeft, y + (height - getIconHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      else {
        // 正常绘制保存现场
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int iconX = (iconSpec >> 24) & 0x000000ff;
        int iconY = (iconSpec >> 16) & 0x000000ff;
        int spriteWidth = (iconSpec >> 8) & 0x000000ff;
        int spriteHeight = iconSpec & 0x000000ff;

        // 设置clip区域
        g.clipRect(x + paddingLeft, y + (height - spriteHeight) / 2, spriteWidth, spriteHeight);
        // 画图标图片
        int drawX = x + paddingLeft - iconX;
        int drawY = y + (height - spriteHeight) / 2 - iconY;
        g.drawImage(icon, drawX, drawY, Graphics.TOP | Graphics.LEFT);

        // 恢复现场
        g.setClip(cx, cy, cw, ch);
      }
    }

    // 计算text的绘制位置
    int tx = 0;
    // Advance the icon plus the icon gap.
    if (icon == null)
      tx += paddingLeft;
    else
      tx += paddingLeft + getIconWidth() + iconGap;

    int tw = width - tx - paddingRight;
    // Relative to y. With height 40 and preferred height 30, ty is paddingTop + 5.
    int ty = paddingTop + (height - h) / 2;

    // Draw text
    g.setFont(font);
    g.setColor(selected ? focusTextColor : style);
    // lineStarts was built by layoutText, called through getHeight2 above. An empty array gives no
    // lines.
    for (int n = 0; n < lineStarts.length - 1; n++) {
      int lineStart = lineStarts[n];
      int lineEnd = lineStarts[n + 1];

      // Check if the first character is a newline, if so advance forward so as to
      // not show the newline in the display.
      if (text != null && text.length() > 0 && text.charAt(lineStart) == '\n') {
        lineStart++;
      }

      // Now compute the x position of the text.
      int xOffset = tx;
      switch (alignment) {
      case 2:
        // Centring: with tw 100 and a 60px line, the line starts 20px in.
        xOffset += (tw - lineWidths[n]) / 2;
        break;
      case 4:
        xOffset += tw - lineWidths[n];
        break;
      default: // left aligned; no offset required.
      }
      // Now draw the text.
      if (wrappedText == null && text != null && text.length() > 0)
      {
      	MainCanvas.drawString(g, text.substring(lineStart, lineEnd),
            x + xOffset, y + ty, Graphics.TOP | Graphics.LEFT);
      }
      else if (wrappedText.length() > 0)
        MainCanvas.drawString(g, wrappedText.substring(lineStart, lineEnd), x
            + xOffset, y + ty, Graphics.TOP | Graphics.LEFT);

      // Go to the next line.
      ty += font.getHeight() + lineSpacing;
    }

  }

  /**
   * Lays out the text: either truncates it to a single line or wraps it onto several lines.
   */
  public final void layoutText() {
    // Calculate the effective width available for text so that it can be laid out.
    // The effective text width is the width of the item minus sum of the padding spaces and the
    // icon width and gap.
    int availableWidth;
    if (icon != null) {
      availableWidth =
          width
              - (paddingLeft + paddingRight + getIconWidth() + iconGap);
    } else {
      availableWidth = width - (paddingLeft + paddingRight);
    }

    if (layoutValid && availableWidth == lastWidth) // If nothing has changed then do not re-lay
    // out the text.
    {
      return;
    }

    // Check if the text needs to be wrapped or truncated.
    if (wrapText) {
      wrappedText = truncateText(text, font, availableWidth);
      // This is an identity check. Only the literal "" returned for null text matches it, and then
      // paint draws no lines.
      if (wrappedText == "") { // If empty string there are no lines.
        lineStarts = new int[0];
      } else { // Create two lines: one beginning at first charatcer, the second after last.
        lineStarts = new int[] {0, wrappedText.length()};
        lineWidths = new int[] {font.stringWidth(wrappedText)};
      }
    } else {
      Object textResult[] = wrapText(text, 0, font, availableWidth);
      lineStarts = (int[]) textResult[0];
      lineWidths = (int[]) textResult[1];
      // Clear truncated string as it will not be required.
      wrappedText = null;
    }

    // Remember the width this text was laid out at.
    layoutValid = true;
    lastWidth = width;

  }

  /**
   * Wraps text onto multiple lines based on the width of the display area. A line is broken before
   * the first character that does not fit. \n is considered to be a line terminator and starts the
   * next line.
   * 
   * @param initialIndent - This is the position on the first line after which the text starts. This
   *        allows the first line to be indented against the available space.
   * @return An Array containing an array int[] of line break locations and an array int[] of line
   *         widths (the widths are necessary to avoid having to check text width during the
   *         painting which is also time consuming).
   */
  public static final Object[] wrapText(String text, int initialIndent, Font font, int width) {
    // Allocate arrays to hold the text breaks.
    int lineStarts[] = new int[10 + 1]; // 1 extra as final array element holds length.
    int lineLengths[] = new int[10];
    int lineCount = 0;
    int inputLength = text.length();
    int lineStart = 0;
    int lineLength = 0;
    lineStarts[0] = 0;

    // There is an initialIndent so increase the currentLength and the array items that receive the
    // text data.
    int i;
    if (initialIndent > 0) {
      // The first initialIndent characters become line 0 with their measured width, and scanning
      // resumes after them.
      lineStarts[1] = i = initialIndent;
      lineCount = 1;
      lineLengths[0] = font.substringWidth(text, 0, initialIndent);
    } else
      i = 0;

    while (i < inputLength) { // While there are characters.
      char ch = text.charAt(i);

      // Check line terminators.
      if (ch == '\n') {
        // A newline closes the current line. The next line starts at the newline's index.
        lineStarts = (int[]) setOrGrow(lineStarts, lineCount + 1, i);
        lineLengths = (int[]) setOrGrow(lineLengths, lineCount, lineLength);
        lineCount++;
        lineLength = 0;
      } else {
        // Now check if the next character fits.
        int chWidth = font.charWidth(text.charAt(i));
        // Requiring lineLength != 0 puts at least one character on every line, even one wider than
        // width, so the scan always advances.
        if ((lineLength != 0) && (lineLength + chWidth > width)) { // If this character does not fit,
                                                                   // start a new line.
          // Set the line start and length.
          lineStarts = (int[]) setOrGrow(lineStarts, lineCount + 1, i); // +1 line for next line
          // (final array element is
          // length).
          lineLengths = (int[]) setOrGrow(lineLengths, lineCount, lineLength);
          lineCount++;
          lineLength = chWidth;
        } else { // The line fits, add to line total.
          lineLength += chWidth; // Add current line length.
        }
      }

      i++;
    }

    // Add the length and index of the last line if required.
    if (lineLength > 0) {
      lineStarts = (int[]) setOrGrow(lineStarts, lineCount + 1, inputLength); // +1 since array
                                                                               // element is final
                                                                               // length.
      lineLengths = (int[]) setOrGrow(lineLengths, lineCount, lineLength);
      lineCount++;
    }

    // Reduce arrays to correct number of elements and return both arrays.
    int trimmedLineStarts[] = new int[lineCount + 1]; // lineCount words w/last at lineCount
    // index = lineCount + 1 elements.
    int trimmedLineLengths[] = new int[lineCount];
    System.arraycopy(lineStarts, 0, trimmedLineStarts, 0, lineCount + 1);
    System.arraycopy(lineLengths, 0, trimmedLineLengths, 0, lineCount);

    return new Object[] {trimmedLineStarts, trimmedLineLengths};
  }

  public static final int[] setOrGrow(int array[], int index, int data) {
    if (index >= array.length) {
      // Grows to index+10 so the next several writes need no copy. Skipped slots stay 0.
      int newArray[] = new int[index + 10];
      System.arraycopy(array, 0, newArray, 0, array.length);
      newArray[index] = data; // Now we have more room.
      return newArray;
    } else {
      array[index] = data;
      return array;
    }
  }

  /**
   * This method does a simple hard truncate of a String in order to fit within width pixels,
   * keeping tailLength characters from the end where there is room. If there is not even room for
   * the ellipsis and one character, the text is returned unchanged.
   * 
   * @param font The font for the text to ellipsise.
   * @param width The width the string must fit within.
   * @param t The text to truncate.
   * @return The ellipsised text or t if it fits.
   */
  public final String truncateText(String t, Font font, int width) {
    if (t == null)
      return "";
    if (font.stringWidth(t) <= width) { // If all the characters fit on the current line.
      return t;
    } else {
      // Only truncate if there is room for the ellipsis and at least one character.
      if (width > font.stringWidth("...") + font.charWidth(t.charAt(0))) {
        int i;
        // Save space for ellipsis.
        width -= font.stringWidth("...");
        // Reserve characters from the end of the string. If this amount is larger than the
        // available string then ignore it.
        int greedy = 0;
        if ((tailLength > 0)) {
          // Keeps the last tailLength characters only if they still leave room for one leading
          // character. With length 20 and tailLength 5, the tail is substring(15).
          greedy = t.length() - tailLength;
          // Check space still available.
          if ((greedy > 0) && (width > font.stringWidth(t.substring(greedy)) + font.charWidth(t.charAt(0)))) {
            // Take off pixels reserved from the width.
            width -= font.stringWidth(t.substring(greedy));
          } else {
            greedy = 0; // Reset ghost counter.
          }
        }

        // Shorten the string to account for both ellipsis and extra hints.
        for (i = 0; (width > 0); i++) {
          width -= font.charWidth(t.charAt(i));
        }
        try {
          return (greedy > 0 && i > 1) ? t.substring(0, i - 1) + "..." + t.substring(greedy)
              : (i > 1) ? t.substring(0, i - 1) + "..." : t;
        } catch (Exception e) {
          return t;
        }

      } else {
        // Not enough space for the ellipsis and a character.
        return t;
      }
    }
  }
  
  /**
   * Fires the action of this item when it is clicked.
   */
  public final void onClick() {
    fireAction();
  }
}
