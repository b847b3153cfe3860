/*
 * Shows one modal overlay panel whose look and keys depend on the mode byte. Mode 0 is a
 * scrollable grid of emotion faces picked with the arrow keys. Mode 4 is a rounded box with a
 * caption and a strip of copies of one image that advances on each paint. Other modes show wrapped
 * text in pages of pageSize lines with OK and Back labels. The constructors fill the geometry
 * fields (through selectNext, layoutLines or setText) that paint and paintBackground read;
 * keyPressed routes keys to cursor moves, page flips or confirm, which clears the overlay before
 * reporting to the FaceSelectListener, or in mode 2 to ConfigSession.endCall.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmoticonPanel extends RoundedPanel implements ComponentListener {
    /**
     * Chooses layout, keys and painting: 0 is the face grid, 4 the image strip, 2 ends a call
     * through ConfigSession on confirm, 3 hides the OK label, and any other value is a plain paged
     * text dialog.
     */
    public byte mode;
    /**
     * In this class these three are read only by confirm in mode 2, which passes them to
     * ConfigSession.endCall with the user's choice.
     */
    public long messageId;
    public int sessionType;
    public String content;

    private FaceSelectListener listener;
    private int listenerIndex;
    private int fillColor;
    private int borderColor;
    private int textColor;
    private int textX;
    private int textY;
    private String text2;
    private int cursorCol;
    private int cursorRow;
    private boolean selected = false;
    private int borderWidth = 7;
    /**
     * Top of the scroll indicator, computed from height when fields are initialised, before the
     * constructor runs setBounds; selectNext also uses it to limit the grid height.
     */
    private int scrollBarY = height - UiConstants.barHeight - borderWidth * 2 - 1;
    public int gap = 4;
    public int padding = 1;
    public int margin = 1;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private Image image;
    private int visibleCount;
    private int cellWidth;
    private int imageX;
    private int imageY;
    private int imageCount;
    /**
     * Slot of the leftmost of the visibleCount images drawn in mode 4; it may be negative, so the
     * strip can slide in from the left.
     */
    private int scrollOffset2;
    private String[] faces;
    private int columns;
    private int rows;
    private int faceCount;
    private int cellSize = 24;
    private int gridX;
    private int gridY;
    /**
     * First grid row in view; cursorRow is relative to it, so the face under the cursor is
     * (cursorRow + pageTopRow) * columns + cursorCol.
     */
    private int pageTopRow = 0;
    private int totalRows;
    /**
     * lineOffsets has one more entry than lineWidths: entry i is where line i starts and entry i +
     * 1 is where it ends.
     */
    public int[] lineOffsets = null;
    public int[] lineWidths = null;
    private int pageCount = 1;
    private static int pageSize = 4;//行数
    private int pageIndex = 0;
    public static final int maxWidth = GameCanvas.width * 5 / 6;
    public static final int bottomBarHeight = GameCanvas.height / 2;

    public EmoticonPanel(byte mode, String text, FaceSelectListener listener, int listenerIndex) {
        this.mode = mode;
        text2 = text;
        this.listener = listener;
        this.listenerIndex = listenerIndex;
        // Mode 0 sizes the face grid; other modes wrap the text now, so pageCount is set before
        // any key or paint.
        if (this.mode == 0)
            selectNext();
        else if (text2 != "") {
            layoutLines();
        }
    }

    // animated image strip panel (mode 4)
    public EmoticonPanel(int panelWidth, int bottomY, int fillColor, int borderColor, String text, int textColor, Image image,
                         Font font, int visibleCount, FaceSelectListener listener) {
        mode = 4;
        this.image = image;
        this.font = font;
        this.borderColor = borderColor;
        this.visibleCount = visibleCount;
        // Each slot is one image width plus padding; setText divides by this, so it must be set
        // first.
        cellWidth = image.getWidth() + padding;
        textX = panelWidth / 2;
        this.listener = listener;
        this.fillColor = fillColor;
        this.textColor = textColor;
        setText(text, panelWidth, bottomY, true);
    }

    public final void setText(String text, int panelWidth, int bottomY, boolean resetScroll) {
        text2 = text;
        // Height of the caption row; a null caption reserves none and the box moves up into its
        // place.
        int i = font.getHeight() + gap;
        if (text == null) {
            i = 0;
        }
        int j = image.getHeight() + (padding + margin) * 4 + i + font.getHeight() + padding;
        // Slots that fit in three quarters of the panel width: with panelWidth 240 and a 15-pixel
        // image, cellWidth is 16 and 180 / 16 gives 11 slots.
        imageCount = panelWidth * 3 / 4 / cellWidth;
        // With those numbers boxWidth is 11 * 16 + 1 + 2 = 179, and boxX below is (240 - 179) / 2
        // = 30.
        boxWidth = imageCount * cellWidth + padding + margin * 2;
        // The panel's bottom edge sits at bottomY, one pixel in from each side.
        setBounds(1, bottomY - j, panelWidth - 2, j);
        textY = (top + margin + padding);
        boxX = ((panelWidth - boxWidth) / 2);
        boxY = (textY + i);
        boxHeight = image.getHeight() + (padding + margin) * 2;
        imageX = (boxX + margin + padding);
        imageY = (boxY + margin + padding);
        // Starting at 1 - visibleCount makes the first paint show only slot 0.
        if (resetScroll) {
            scrollOffset2 = (1 - visibleCount);
        }
    }

    private void selectNext() {
        // Face names come from the localized comma list, split once and reused; paint indexes them
        // by the cursor cell.
        if (faces == null) {
            String str = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.FACE");
            faces = StringUtil.split(str, ",");
        }
        if (MediaManager.emotionLoaded) {
            setBounds(0, 0, GameCanvas.width, GameCanvas.height);
            // Columns and rows are how many 24-pixel cells fit in the width and in the area above
            // scrollBarY, each less a 4-pixel margin.
            columns = ((width - 4) / cellSize);
            rows = ((scrollBarY - 4) / cellSize);
            // faceCount is the sheet width divided by sheetColumns times the sheet height divided
            // by sheetRows.
            faceCount = MediaManager.emotionRes.sheet.getWidth() / MediaManager.emotionRes.sheetColumns *
                    (MediaManager.emotionRes.sheet.getHeight() / MediaManager.emotionRes.sheetRows);
            // Rows rounded up: 50 faces in 9 columns give 5 + 1 = 6 rows, the last holding 5.
            totalRows = (faceCount / columns + (faceCount % columns > 0 ? 1 : 0));
            gridX = ((width - columns * cellSize) / 2);
            // The grid is centred across the width, and vertically over the visible rows only,
            // above scrollBarY.
            gridY = ((scrollBarY - Math.min(rows, totalRows) * cellSize) / 2);
        }
    }

    /**
     * Flips pages with MIDP game actions: RIGHT (5) or DOWN (6) go forward, LEFT (2) or UP (1) go
     * back, both wrapping; with 3 pages, forward from index 2 gives 0. Other keys return without a
     * relayout.
     */
    private void moveSelection(int keyCode) {
        if ((GameCanvas.instance.getGameAction(keyCode) == 5)
                || (GameCanvas.instance.getGameAction(keyCode) == 6)) {
            pageIndex += 1;
            if (pageIndex >= pageCount) {
                pageIndex = 0;
            }
        } else if ((GameCanvas.instance.getGameAction(keyCode) == 2)
                || (GameCanvas.instance.getGameAction(keyCode) == 1)) {
            pageIndex -= 1;
            if (pageIndex < 0) {
                pageIndex = pageCount - 1;
            }
        } else {
            return;
        }
        requestLayout();
    }

    /**
     * Draws lines fromIndex up to toIndex, skipping indexes past the last line, so the last page
     * may pass a toIndex beyond the text.
     */
    private void paintLines(Graphics graphics, int fromIndex, int toIndex) {
        int lines = toIndex - fromIndex;
        int textHeight = font.getHeight();
        // Half of what is left of the height after one font height and lines * (font height + 2)
        // centres the block; the extra font height is there because anchor 33 (HCENTER|BOTTOM)
        // places text by its bottom edge.
        int y = getAbsoluteY() + font.getHeight() + (height - textHeight - lines * (textHeight + 2) >> 1);//垂直居中
        int index = 0;
        graphics.setFont(font);
        graphics.setColor(fontColor);
        for (int i = fromIndex; i < toIndex; i++) {
            if (i < lineOffsets.length - 1) {
                int start = lineOffsets[i];
                int end = lineOffsets[i + 1];
                // A line that starts at a hard break begins on the '\n' itself, so the newline is
                // stepped over before drawing.
                if (start < end && text2.charAt(start) == '\n') {
                    start++;
                }
                GameCanvas.drawText(graphics, text2.substring(start, end), GameCanvas.width >> 1, y + index, 33);
                index += font.getHeight() + 2;
            }
        }
    }

    private void layoutLines() {
        // Text dialogs take the bottom half of the screen at full width; lines wrap one '啊' glyph
        // short of the screen width.
        setBounds(0, GameCanvas.height - bottomBarHeight, GameCanvas.width, bottomBarHeight);
        Object[] strings = breakLines(text2, 0, font, GameCanvas.width - font.charWidth('啊'));
        lineOffsets = (int[]) strings[0];
        lineWidths = (int[]) strings[1];
        // Lines divided by pageSize, rounded up, with a minimum of 1: 9 lines give 3 pages, 8 give
        // 2 and 0 give 1.
        pageCount = ((lineWidths.length % pageSize == 0) ? lineWidths.length / pageSize == 0 ? 1 : lineWidths.length / pageSize
                : lineWidths.length / pageSize + 1);
    }

    /**
     * Greedy wrap that measures one char at a time: a line ends at each '\n' or before the char
     * that would pass maxWidth. The result is the offsets and pixel widths trimmed to the line
     * count; a non-zero start makes text[0, start) the first line.
     */
    private static Object[] breakLines(String text, int start, Font font, int maxWidth) {
        int charWidth = 0;
        int x = start;
        int[] offsets = new int[11];
        int[] widths = new int[10];
        int currentLine = 0;
        int textLength = text.length();
        offsets[0] = 0;
        int breakPoint = 0;
        if (x > 0) {
            offsets[(currentLine + 1)] = x;
            currentLine++;
            widths[(currentLine - 1)] = font.substringWidth(text, 0, x);
            breakPoint = x;
        }
        while (breakPoint < textLength) {
            char currentChar = text.charAt(breakPoint);
            // A newline ends the line even when it is empty, so consecutive newlines give blank
            // lines; the newline's own width is never counted.
            if (currentChar == '\n') {
                offsets = growArray(offsets, currentLine + 1, breakPoint);
                widths = growArray(widths, currentLine, charWidth);
                currentLine++;
                charWidth = 0;
                breakPoint++;
            } else {
                int charWidHere = font.charWidth(text.charAt(breakPoint));
                // The charWidth != 0 test puts a char wider than maxWidth on its own line instead
                // of emitting an empty line.
                if ((charWidth != 0) && (charWidth + charWidHere > maxWidth)) {
                    offsets = growArray(offsets, currentLine + 1, breakPoint);
                    widths = growArray(widths, currentLine, charWidth);
                    currentLine++;
                    // The char that did not fit opens the next line, so its width starts the new
                    // total.
                    charWidth = charWidHere;
                } else {
                    charWidth += charWidHere;
                }
                breakPoint++;
            }
        }
        // A last line is added only if it has width; for empty text the result is offsets {0} and
        // no widths.
        if (charWidth > 0) {
            offsets = growArray(offsets, currentLine + 1, textLength);
            widths = growArray(widths, currentLine, charWidth);
            currentLine++;
        }
        int[] finalOffsets = new int[currentLine + 1];
        int[] finalWidths = new int[currentLine];
        System.arraycopy(offsets, 0, finalOffsets, 0, currentLine + 1);
        System.arraycopy(widths, 0, finalWidths, 0, currentLine);
        return new Object[]{finalOffsets, finalWidths};
    }

    /**
     * Stores value at index, first growing the array to index + 10 when index is past its end;
     * callers must keep the returned array.
     */
    private static int[] growArray(int[] arr, int index, int value) {
        if (index >= arr.length) {
            int[] arrNew = new int[index + 10];
            System.arraycopy(arr, 0, arrNew, 0, arr.length);
            arr = arrNew;
            arr[index] = value;
        } else {
            arr[index] = value;
        }
        return arr;
    }

    /**
     * In mode 0 every key goes to the grid cursor; elsewhere FIRE (8) and both soft keys confirm,
     * and other keys flip pages only when there is more than one. Every key is reported as
     * handled.
     */
    public final boolean keyPressed(int keyCode) {
        if (mode == 0) {
            moveCursor(keyCode);
        } else if ((GameCanvas.instance.getGameAction(keyCode) != 8)
                && (keyCode != UiConstants.leftSoftKey)
                && (keyCode != UiConstants.rightSoftKey)) {
            if (pageCount > 1) {
                moveSelection(keyCode);
            }
        } else {
            confirm(keyCode);
        }
        return true;
    }

    public final boolean keyReleased(int keyCode) {
        return true;
    }

    private void moveCursor(int keyCode) {
        if (GameCanvas.instance.getGameAction(keyCode) == 1) {
            // At the top of the view, scroll up one row, or from the very first row wrap to the
            // last rows with the cursor on the bottom visible row.
            if (cursorRow == 0) {
                if (pageTopRow > 0) {
                    pageTopRow -= 1;
                } else {
                    pageTopRow = Math.max(0, totalRows - rows);
                    cursorRow = (Math.min(rows, totalRows) - 1);
                }
            } else {
                cursorRow -= 1;
            }
            // Landing on the final row pulls the column back to that row's last face.
            if ((cursorRow + pageTopRow == totalRows - 1) && (cursorCol > Math.max(0, (faceCount - 1) % columns))) {
                // With 50 faces in 9 columns the last row ends at column 49 % 9 = 4.
                cursorCol = Math.max(0, (faceCount - 1) % columns);
            }
            if (cursorRow * columns + cursorCol + 1 > faceCount) {
                cursorRow -= 1;
            }
        } else if (GameCanvas.instance.getGameAction(keyCode) == 6) {
            // On the bottom visible row, scroll down if rows remain below; otherwise wrap to the
            // first row.
            if (cursorRow == Math.min(rows, totalRows) - 1) {
                if (cursorRow + pageTopRow < totalRows - 1) {
                    pageTopRow += 1;
                } else {
                    cursorRow = 0;
                    pageTopRow = 0;
                }
            } else {
                cursorRow += 1;
            }
            if ((cursorRow + pageTopRow == totalRows - 1) && (cursorCol > Math.max(0, (faceCount - 1) % columns))) {
                cursorCol = Math.max(0, (faceCount - 1) % columns);
            }
            if (cursorRow * columns + cursorCol + 1 > faceCount) {
                cursorRow = 0;
            }
        } else if (GameCanvas.instance.getGameAction(keyCode) == 2) {
            // step left (wrapping to the row's end), then keep stepping while past the last face
            int bounds = 0;
            int state = 0;
            // From column 0, state 1 wraps to columns - 1 on a full row, and state 2 jumps
            // straight to the last face's column on the final row.
            if (cursorCol == 0) {
                if (cursorRow + pageTopRow < totalRows - 1) {
                    bounds = columns;
                    state = 1;
                } else {
                    bounds = Math.max(0, (faceCount - 1) % columns);
                    state = 2;
                }
            }
            // The cases fall through: state 0 steps left from cursorCol, state 1 starts at columns
            // so the decrement gives the last column, and state 2 takes bounds as it is; the loop
            // ends once the cell is within faceCount.
            while (true) {
                switch (state) {
                    case 0:
                        bounds = cursorCol;
                    case 1:
                        bounds--;
                    case 2:
                        cursorCol = bounds;
                        if (cursorRow * columns + cursorCol + 1 <= faceCount) {
                            break;
                        }
                        state = 0;
                        continue;
                    default:
                        break;
                }
                break;
            }
        } else if (GameCanvas.instance.getGameAction(keyCode) == 5) {
            // Wraps to column 0 after the last column, or on the final row after column faceCount
            // % columns - 1 (column 4 for 50 faces in 9 columns); when the last row is full that
            // value is -1, and the columns - 1 test wraps instead.
            cursorCol = ((cursorCol == columns - 1) || ((cursorRow + pageTopRow >= totalRows - 1) && (cursorCol == faceCount % columns - 1)) ? 0
                    : cursorCol + 1);
            if (cursorRow * columns + cursorCol + 1 > faceCount) {
                cursorCol = 0;
            }
        } else if (keyCode == UiConstants.rightSoftKey) {
            GameCanvas.clearOverlay();
            return;
        } else if ((GameCanvas.instance.getGameAction(keyCode) == 8)
                || (keyCode == UiConstants.leftSoftKey)) {
            // The face index adds pageTopRow back to the visible row; the listener gets it with 1
            // as the second argument.
            int faceId = (cursorRow + pageTopRow) * columns + cursorCol;
            if ((faceId >= 0) && (faceId < faceCount)) {
                GameCanvas.clearOverlay();
                String[] strs = new String[]{"选择第[", Integer.toString(faceId), "]个表情"};
                StringUtil.concat(strs);
                listener.onFaceSelected(faceId, 1);
            }
            return;
        }
        requestLayout();
    }

    /**
     * The right soft key means no and FIRE or the left soft key means yes; other keys are ignored.
     * The overlay is cleared before reporting.
     */
    private synchronized void confirm(int keyCode) {
        if (keyCode == UiConstants.rightSoftKey) {
            selected = false;
        } else if ((GameCanvas.instance.getGameAction(keyCode) == 8)
                || (keyCode == UiConstants.leftSoftKey)) {
            selected = true;
        } else {
            return;
        }
        GameCanvas.clearOverlay();
        // Mode 2 ends the call with the stored message fields, then notifies the
        // ContactSyncManager listener only while it is busy; other modes pass 1 or 0 to the
        // listener with listenerIndex.
        if (mode == 2) {
            ConfigSession.getInstance().endCall(messageId, sessionType, content, selected);
            if (ContactSyncManager.isBusy()) {
                ContactSyncManager.getInstance().notifyListener();
            }
        } else {
            listener.onFaceSelected(selected ? 1 : 0, listenerIndex);
        }
    }

    public final void paint(Graphics graphics) {
        int x = getAbsoluteX();
        int y = getAbsoluteY();
        // The caller's clip is saved here and restored at the end, because the content is clipped
        // to the panel.
        int pageTop = graphics.getClipX();
        int bounds = graphics.getClipY();
        int pageBottom = graphics.getClipWidth();
        int oldClipW = graphics.getClipHeight();
        paintBackground(graphics);
        graphics.clipRect(x, y, width, height);

        if (mode == 0) {
            graphics.setColor(0);
            // Shows the name of the face under the cursor, centred on the panel's bottom edge.
            GameCanvas.drawText(graphics, faces[(cursorRow + pageTopRow) * columns + cursorCol], GameCanvas.width >> 1, getAbsoluteY() + height, 33);
        } else if (mode == 4) {
            if (text2 != null) {
                graphics.setColor(textColor);
                graphics.drawString(text2, textX, textY, 17);
            }
            graphics.setColor(borderColor);
            graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            for (int i = 0; i < visibleCount; i++) {
                // Only slots from 0 to imageCount - 1 are drawn, so a window that is entering or
                // leaving shows fewer images.
                if ((scrollOffset2 + i >= imageCount) || (scrollOffset2 + i < 0)) {
                    continue;
                }
                int dx = imageX + (scrollOffset2 + i) * cellWidth;
                graphics.drawImage(image, dx, imageY, 20);
            }
            // Each paint moves the window one slot: with visibleCount 3 and imageCount 11 it runs
            // from -2 to 11, then restarts at -2.
            scrollOffset2 += 1;
            if (scrollOffset2 > imageCount) {
                scrollOffset2 = (1 - visibleCount);
            }
        } else if (pageCount == 1) {
            paintLines(graphics, 0, lineOffsets.length - 1);
        } else {
            paintLines(graphics, pageIndex * pageSize, pageIndex * pageSize + pageSize);
            graphics.setFont(font);
            graphics.setColor(fontColor);
            GameCanvas.drawText(graphics, StringUtil.concat(new String[]{Integer.toString(pageIndex + 1), "/", Integer.toString(pageCount)}), GameCanvas.width >> 1, getAbsoluteY() + height, 33);
        }
        graphics.setClip(pageTop, bounds, pageBottom, oldClipW);
    }

    public final void paintBackground(Graphics g) {
        g.setColor(0);
        // Shades the whole screen with a black line on every second column before drawing the
        // panel.
        for (int i = 0; i < GameCanvas.width; i += 2) {
            g.drawLine(i, 0, i, GameCanvas.height);
        }
        if (mode == 4) {
            g.setColor(fillColor);
            g.fillRoundRect(left, top, width - 1, height - 1, 8, 8);
            g.setColor(borderColor);
            g.drawRoundRect(left, top, width - 1, height - 1, 8, 8);
            g.setColor(textColor);
            // Anchor 40 is RIGHT|BOTTOM, so the cancel label sits in the screen's bottom-right
            // corner, inset by padding.
            GameCanvas.drawText(g, PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_CANCEL"), GameCanvas.width - padding, GameCanvas.height - padding, 40);

            return;
        } else {
            g.setColor(color);
            g.fillRect(getAbsoluteX(), getAbsoluteY(), width, height);
            g.setColor(0);
            g.drawRect(getAbsoluteX(), getAbsoluteY(), width, height);
            // Mode 3 shows only Back; anchor 36 (LEFT|BOTTOM) and anchor 40 put the labels on the
            // panel's lower corners.
            if (mode != 3) {
                GameCanvas.drawText(g, PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_OK"), (getAbsoluteX() + 3), (getAbsoluteY() + height), 36);
            }
            GameCanvas.drawText(g, PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_BACK"), (getAbsoluteX() + width - 3), (getAbsoluteY() + height), 40);
        }
        if (mode == 0) {
            // The current colour is saved here and restored after the indicator.
            int color = g.getColor();
            if (MediaManager.emotionLoaded) {
                int i = gridX;
                int j = gridY;
                g.setColor(0);
                g.fillRect(i + cellSize * cursorCol, j + cellSize * cursorRow, 21, 21);
            }
            //计数
            int count = 0;
            // count is not reset per row, so it is the face's place in the view; adding pageTopRow
            // * columns gives its sheet index and stops the loop at faceCount.
            g.setColor(0x969696);
            for (int row = 0; row < rows; row++) {
                int col = 0;
                for (; col < columns && count + pageTopRow * columns < faceCount; count++) {
                    int x = col == 0 ? gridX : gridX + col * cellSize;
                    int y = row == 0 ? gridY : gridY + row * cellSize;
                    g.drawRect(x, y, 21, 21);
                    MediaManager.emotionRes.drawEmotion(g, count + pageTopRow * columns, x + 1, y + 1);
                    col++;
                }
            }
            // The two triangles trade white and blue as the cursor moves: on row 0 the ratio is 0,
            // the upper one is 0xFFFFFF and the lower 0x0000FF; on the last row the ratio is 255
            // and they swap.
            int ratio = 255 * (pageTopRow + cursorRow) / (totalRows - 1);
            int color1 = (255 - ratio << 16) + (255 - ratio << 8) + 255;
            int color2 = (ratio << 16) + (ratio << 8) + 255;
            int width = borderWidth;
            // The local width hides the field, so this.width is the panel width; limit is the
            // triangles' centre x.
            int limit = (this.width - 4) / 2;
            int y = scrollBarY;
            g.setColor(color1);
            // The upper triangle widens one pixel per side each row down from scrollBarY; the
            // lower one narrows to a tip 2 * borderWidth + 1 rows below scrollBarY.
            for (int i = 0; i < width; i++) {
                g.drawLine(limit - i, y + i, limit + i, y + i);
            }
            y += width * 2 + 1;
            g.setColor(color2);
            for (int i = 0; i < width; i++) {
                g.drawLine(limit - i, y - i, limit + i, y - i);
            }
            g.setColor(color);
        }
    }

    public final void selectPrevious() {
        GameCanvas.setOverlay(this);
    }

    public final void handleEvent(BaseRecord record) {

    }

    /**
     * Only mode 2 reacts: the text becomes the contact's name, fitted to maxWidth in the small
     * font, plus a localized prompt; it is rewrapped into pages and the panel is shown.
     */
    public final void updateText(Contact2 contact) {
        if (mode == 2) {
            text2 = new StringBuffer().append(StringUtil.fitText(contact.getDisplayName(), "", maxWidth, UiConstants.smallFont))
                    .append(PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_JDYQ")).toString();
            layoutLines();
            selectPrevious();
        }
    }
}
