/*
 * Shows a modal overlay that is a scrollable emoticon grid, a wrapped and paged text dialog, or a
 * frame-strip animation prompt, depending on type. The constructor picks the layout: type 0 builds
 * the grid from the loaded emotion sprite sheet and the bundle's face names, and other types wrap
 * the text into lines with wrapText and split them into pages of linesPerPage. Key and pointer
 * events come through onKeyPressed and onPointerPressed, which move the grid cursor, flip pages,
 * or confirm and cancel. Confirming closes the overlay with MainCanvas.closeOverlay and then
 * reports to the callback or, for type 2, to ChatSession. Painting draws the background and
 * soft-key labels first and then the content for the type; for the grid it also writes arrow hit
 * boxes into SoftKeyBar, which pointer handling reads back.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 分页选择框（表情选择/文本对话框）
 */
public final class PagedChoiceForm extends Panel
        implements ContactListener {

    /**
     * Checked throughout: 0 takes the grid paths, 2 sends confirmation to ChatSession and gets
     * soft-key tap zones, 3 hides the OK label, and 4 paints the animation instead of a framed
     * panel.
     */
    public byte type;//0=表情选择，3=无确定按钮的文本，4=动画提示，其余为文本对话框

    // 布局
    public static final int panelWidth = MainCanvas.screenWidth * 5 / 6;
    /**
     * Text dialogs fill the bottom half of the screen; panelWidth is also the width limit for the
     * contact name in onContactUpdated.
     */
    public static final int panelHeight = MainCanvas.screenHeight / 2;

    // 回调
    private ActionHandler callback;
    /**
     * The callback gets the chosen emoticon index with 1 from the grid, or 1/0 for confirm/cancel
     * with callbackId from text dialogs other than type 2.
     */
    private int callbackId;
    private String text;

    // 表情选择输入处理
    private int selCol; //表情当前选择列坐标
    private int selRow; //表情当前选择行坐标
    /**
     * Records which key closed a text dialog: true for FIRE or the left soft key, false for the
     * right soft key.
     */
    private boolean pressed = false;
    private int radius = 7;
    /**
     * Field initialisers run after Panel's constructor has set full-screen bounds, so height here
     * is the screen height; circleY is the top of the two-arrow indicator, and the grid is fitted
     * above it.
     */
    private int circleY = height - Config.rowHeight - radius * 2 - 1;

    /**
     * Together with subId and extra, passed unchanged to ChatSession.closeSession when a type 2
     * dialog is dismissed; this class never assigns them.
     */
    public long requestId; //当前处理请求编号
    public int subId; //当前处理子请求编号
    public String extra; //当前处理请求的附加信息

    /**
     * Inset from the bottom-right screen corner for the animation prompt's cancel label.
     */
    public int marginBottom = 1;

    // 动画提示
    private int borderColor;
    private int fillColor;
    private int textColor;

    private int textX;
    private int textY;

    private int rectX;
    private int rectY;
    private int rectWidth;
    private int rectHeight;

    private Image image;
    private int frameX;
    private int frameY;

    /**
     * frameIndex walks from 1 - frameCount up to frameMax, so a window of frameCount images spaced
     * frameStride apart from frameX sweeps along the strip in paint.
     */
    private int frameCount;
    private int frameMax;
    private int frameStride;
    private int frameIndex;

    private String[] faceNames;
    private int cols;
    private int visibleRows;
    private int itemCount;
    /**
     * Grid pitch in pixels; each cell border is cellSize - 3 wide, which leaves a 3 pixel gap
     * between cells.
     */
    private int cellSize = 24;
    private int gridX;
    private int gridY;
    /**
     * First visible grid row; the selected item is (selRow + scrollRow) * cols + selCol, with
     * selRow counted within the visible window.
     */
    private int scrollRow = 0;

    private int totalRows; //表情行总数（包括不可见行）
    // 多行文本处理
    private int pageCount = 1; //页总数
    /**
     * Static, so every instance shares it.
     */
    private static int linesPerPage = 5; //每页行数
    private int pageIndex = 0; //当前页序号
    /**
     * lineStarts has one entry more than lineWidths: line i spans lineStarts[i] up to lineStarts[i
     * + 1].
     */
    public int[] lineStarts = null; //每行的起始位置
    public int[] lineWidths = null; //每行的宽度

    /**
     * 构造函数
     *
     * @param type 对话框类型
     * @param content 文本内容
     * @param cancelable 回调事件
     * @param callBackParam 回调函数的参数
     */
    public PagedChoiceForm(byte type, String content,
            ActionHandler cancelable,
            int callBackParam) {
        super();
        this.type = type;
        this.text = content;
        this.callback = cancelable;
        this.callbackId = callBackParam;
        // The grid layout is chosen once here; text dialogs are wrapped right away, so pageCount
        // is known before the first key press.
        if (this.type == 0) {
            initLayout();
        } else if (this.text != "") {
            layoutText();
        }
    }

    /**
     * 初始化
     */
    private void initLayout() {

        // Face names come from one comma-separated bundle entry, one per emoticon in sprite order;
        // paint indexes it with the selected item number.
        if (faceNames == null) {
            faceNames = StringUtil.split(PrinofenMIDlet.instance.
                    bundle.getString("COMPONENT_TEXT.FACE"),
                    ",");

        }
        // Without loaded emotion sprites, the bounds and grid sizes are left unset, so cols,
        // visibleRows and itemCount stay 0.
        if (ResourceManager.emotionLoaded) {
            setBounds(0, 0,
                    MainCanvas.screenWidth,
                    MainCanvas.screenHeight);
            // Example: a 240 pixel wide panel gives (240 - 4) / 24 = 9 columns, and gridX = (240 -
            // 216) / 2 = 12 centres them.
            cols = (width - 4) / cellSize;
            visibleRows = (circleY - 4) / cellSize;
            // itemCount is the number of frame cells in the sheet image: cells across times cells
            // down.
            itemCount = (ResourceManager.emotionGroup.image.
                    getWidth() / ResourceManager.
                                 emotionGroup.frameWidth) * (ResourceManager.
                    emotionGroup.
                    image.getHeight() /
                    ResourceManager.emotionGroup.
                    frameHeight);
            // Ceiling division: 23 items in 9 columns give 2 full rows plus 1 partial row, so
            // totalRows = 3.
            totalRows = itemCount / cols + (itemCount % cols > 0 ? 1 : 0);
            gridX = (width - cols * cellSize) / 2;
            // Centres the visible part of the grid vertically in the space above circleY, and uses
            // fewer rows when the grid is shorter than the window.
            gridY = (circleY -
                    Math.min(visibleRows, totalRows) * cellSize) / 2;
        }

    }

    /**
     * 处理多页文本导航按键
     */
    public final void handlePageKey(int keyCode) {
        // DOWN or RIGHT goes forward and UP or LEFT goes back, each wrapping at the ends; with 3
        // pages, going forward from index 2 returns to 0. Other keys change nothing and do not
        // repaint.
        if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN ||
            MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) {
            pageIndex++;
            if (pageIndex >= pageCount) {
                pageIndex = 0;
            }
            notifyParent();
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP ||
                   MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = pageCount - 1;
            }
            notifyParent();
        }
    }

    /**
     * 绘制多行文本
     *
     * @param g Graphics
     * @param startRow int
     * @param endRow int
     */
    private void drawLines(Graphics g, int startRow, int endRow) {
        // 绘制多行文本
        int i = 0;
        int y = 0;
        byte padding = 0;
        // Centres the block of rows vertically; strings are drawn BOTTOM-anchored, so one font
        // height is added to reach the first line's bottom. Example: height 160, font height 14, 5
        // rows: (160 - 14 - 5 * 16) / 2 = 33, so the first line ends at absolute y + 47.
        y = (height - font.getHeight() - (endRow -
                                     startRow) * (font.getHeight() + 2)) >>
            1;
        y += getAbsoluteY() + font.getHeight() + padding;

        g.setFont(font);
        g.setColor(style);
        for (i = startRow; i < endRow; i++) {
            // Stops after the last real line, so a final page with fewer than linesPerPage lines
            // draws only the lines that exist.
            if (i >= lineStarts.length - 1) {
                return;
            }
            int start = lineStarts[i];
            int end = lineStarts[i + 1];
            // A line that follows a newline starts at the newline character itself (see wrapText),
            // so that character is skipped before drawing.
            if (start < end && text.charAt(start) == '\n') {
                start++;
            }
            //绘制
            MainCanvas.drawString(g, text.substring(start, end),
                                  MainCanvas.screenWidth >> 1,
                                  y, Graphics.HCENTER | Graphics.BOTTOM);
            // Each row moves down by the font height plus a 2 pixel gap, the same spacing the
            // centring above assumes.
            y += font.getHeight() + padding + 2;
        }
    }

    /**
     * 将文本折行
     */

    private void layoutText() {
        // Text dialogs take the bottom panelHeight pixels across the full screen width; the wrap
        // width is the screen width less one font.charWidth of a fixed character.
        setBounds(0, MainCanvas.screenHeight - panelHeight,
                  MainCanvas.screenWidth, panelHeight);
        // 将文本分行，得出每行的起始和宽度
        Object[] wrap = wrapText(text, 0,
                                 font,
                                 MainCanvas.screenWidth - font.charWidth('\u554a'));
        lineStarts = (int[]) wrap[0];
        lineWidths = (int[]) wrap[1];

        // Ceiling of lines / linesPerPage with a minimum of one: 0 lines give 1 page, 10 give 2,
        // 11 give 3.
        if (lineWidths.length % linesPerPage == 0) {
            if (lineWidths.length / linesPerPage == 0) {
                pageCount = 1;
            } else {
                pageCount = lineWidths.length / linesPerPage;
            }

        } else {
            pageCount = lineWidths.length / linesPerPage + 1;
        }

    }

    /**
     * 将字符串折成多行
     *
     * @param text String
     * @param startPos int
     * @param font Font
     * @param maxWidth int
     * @return Object[]
     */

    public static final Object[] wrapText(String text, int startPos,
                                          Font font, int maxWidth) {
        int p = 0;
        int charWidth = 0;
        int lineWidth = 0;
        // Starts with room for 10 lines; appendIndex grows both arrays when needed, and the result
        // is cut to the exact count at the end.
        int[] lines = new int[11];
        int[] lineWidths = new int[10];
        int lineCount = 0;
        int textLength = text.length();
        lines[0] = 0;
        // With startPos > 0, the prefix text[0, startPos) becomes a fixed first line measured as a
        // whole, and wrapping resumes at startPos from width 0.
        if (startPos > 0) {
            lines[1] = startPos;
            lineCount = 1;
            lineWidths[0] = font.substringWidth(text, 0, startPos);
            p = startPos;
        }

        for (; p < textLength; p++) {
            char c = text.charAt(p);
            // A newline ends the line; the next line's start is the newline's own index, and the
            // newline adds no width.
            if (c == '\n') {
                // 换行符
                lines = appendIndex(lines, lineCount + 1, p);
                lineWidths = appendIndex(lineWidths, lineCount, lineWidth);
                lineCount++;
                lineWidth = 0;
            } else {
                charWidth = font.charWidth(text.charAt(p));
                // A character that would overflow starts the next line, but the lineWidth != 0
                // test keeps at least one character per line even when that character is wider
                // than maxWidth.
                if (lineWidth != 0 &&
                    lineWidth + charWidth > maxWidth) {
                    // 限宽满行
                    lines = appendIndex(lines, lineCount + 1, p);
                    lineWidths = appendIndex(lineWidths, lineCount, lineWidth);
                    lineCount++;
                    lineWidth = charWidth;
                } else {
                    lineWidth += charWidth;
                }
            }
        }

        // 处理剩余的文字，为一个新行
        if (lineWidth > 0) {
            lines = appendIndex(lines, lineCount + 1, textLength);
            lineWidths = appendIndex(lineWidths, lineCount, lineWidth);
            lineCount++;
        }

        // 返回每行起始，及每行宽度
        int[] returnLines = new int[lineCount + 1];
        int[] returnLineWidths = new int[lineCount];
        System.arraycopy(lines, 0, returnLines, 0, lineCount + 1);
        System.arraycopy(lineWidths, 0, returnLineWidths, 0, lineCount);
        return new Object[] {
                returnLines, returnLineWidths};
    }

    /**
     * 向数组指定位置添加数据，如果位置无效，将扩大数组大小
     *
     * @param array int[]
     * @param idx int
     * @param data int
     * @return int[]
     */
    public static final int[] appendIndex(int[] array, int idx, int data) {
        // When idx is past the end, the array grows to idx + 10 entries with the old contents
        // copied; callers must keep the returned array because it may be a new one. Entries
        // between the old length and idx stay 0.
        if (idx >= array.length) {
            int[] newArray = new int[idx + 10];
            System.arraycopy(array, 0, newArray, 0, array.length);
            newArray[idx] = data;
            return newArray;
        } else {
            array[idx] = data;
            return array;
        }
    }

    /**
     * 键盘按下事件
     *
     * @param keyCode int
     * @return boolean
     */
    public final boolean onKeyPressed(int keyCode) {
        if (type == 0) {//表情选择对话框
            handleKey(keyCode);
        } else {
            // FIRE and both soft keys confirm or cancel any text type; other keys turn pages only
            // when there is more than one page.
            if ((MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) ||
                (keyCode == Config.keySoftLeft) ||
                 (keyCode == Config.keySoftRight)) {
                confirmKey(keyCode);
            } else if (pageCount > 1) {//多页文本

                this.handlePageKey(keyCode);
            }
        }

        // Always true, so every key is consumed while the dialog is shown.
        return true;
    }

    /**
     * 按键重复事件
     *
     * @param keyCode int
     * @return boolean
     */
    public final boolean onKeyRepeated(int keyCode) {
        // Repeats are consumed and ignored.
        return true;
    }

    /**
     * 处理按键事件
     *
     * @param keyCode int
     */
    private void handleKey(int keyCode) {
        // Holds the last valid column in the final row: 23 items in 10 columns give 2, and 20
        // items give 9.
        int itemCountInLastRow = itemCount % cols == 0 ?
                                 Math.max(0, cols - 1) :
                                 Math.max(0,
                                          itemCount %
                                          cols - 1);
        if (MainCanvas.instance.getGameAction(keyCode) == Canvas.UP) {
            // On the top visible row, UP scrolls up one row; at scroll 0 it wraps to the last row
            // with the window scrolled to the end.
            if (selRow == 0) {
                if (scrollRow > 0) {
                    scrollRow--;
                } else {
                    scrollRow = Math.max(0, totalRows - visibleRows);
                    selRow = Math.min(visibleRows, totalRows) - 1;
                }
            } else {
                selRow--;
            }

            // On the final row the column is pulled back to the last item, so the cursor does not
            // sit on an empty cell.
            if (selRow + scrollRow == totalRows - 1) {//最后一行
                if (selCol > itemCountInLastRow) {
                    selCol = itemCountInLastRow;
                }
            }
            if (selRow * cols + selCol + 1 > itemCount) {
                selRow--;
            }
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN) {
            // On the bottom visible row, DOWN scrolls while rows remain below; otherwise it wraps
            // to the first row at scroll 0.
            if (selRow == Math.min(visibleRows, totalRows) - 1) {
                if (selRow + scrollRow < totalRows - 1) {
                    scrollRow++;
                } else {
                    selRow = 0;
                    scrollRow = 0;
                }
            } else {
                selRow++;
            }
            if (selRow + scrollRow == totalRows - 1) {//最后一行
                if (selCol > itemCountInLastRow) {
                    selCol = itemCountInLastRow;
                }
            }
            if (selRow * cols + selCol + 1 > itemCount) {
                selRow = 0;
            }
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT) {
            // LEFT from column 0 wraps to the end of the same row: cols - 1 on a full row, or the
            // last item's column on the final row.
            if (selCol == 0) {
                if (selRow + scrollRow < totalRows - 1) {
                    selCol = cols - 1;
                } else {
                    selCol = itemCountInLastRow;
                }
            } else {
                selCol--;
            }
            // Keeps stepping left until the cell holds an item.
            while (selRow * cols + selCol + 1 > itemCount) {
                selCol--;
            }
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) {
            // 光标已经处于最大的位置（在最后一行，且列等于该行最大项）
            if ((selCol == cols - 1) || ((selRow + scrollRow >= totalRows - 1) &&
                                         (selCol == itemCount % cols - 1))) {
                selCol = 0;
            } else {
                selCol++;
            }
            if (selRow * cols + selCol + 1 > itemCount) {
                selCol = 0;
            }
        } else if (keyCode == Config.keySoftRight) { //close
            // Closing with the right soft key calls no callback.
            MainCanvas.closeOverlay();
            return;
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE ||
                   keyCode == Config.keySoftLeft) { //confirm
            // Out-of-range indices are ignored; a valid choice closes the overlay before the
            // callback gets the item index with 1.
            int itemIndex = (selRow + scrollRow) * cols + selCol;
            if ((itemIndex < 0) || (itemIndex >= itemCount)) {
                return;
            }
            MainCanvas.closeOverlay();
            callback.onAction(itemIndex, 1);
            return;
        }
        // Any key not handled above also reaches notifyParent.
        notifyParent();
    }

    /**
     * 处理确认操作
     *
     * @param keyCode int
     */
    private synchronized void confirmKey(int keyCode) {
        // The right soft key means cancel (pressed false) and FIRE or the left soft key means
        // confirm (pressed true), with Config.debugEnabled set alongside; any other key returns
        // before the overlay is closed.
        if (keyCode == Config.keySoftRight) {
            pressed = false;
            Config.debugEnabled = true;

        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE ||
                   (keyCode == Config.keySoftLeft)) {
            pressed = true;
            Config.debugEnabled = false;
        } else {
            return;
        }

        MainCanvas.closeOverlay();
        // Type 2 reports through ChatSession.closeSession with the stored request fields; every
        // other type calls the callback with 1 for confirm or 0 for cancel, plus callbackId.
        if (type == 2) {
            if (Config.debugEnabled || pressed) {
                ChatSession session = ChatSession.getInstance();
                session.closeSession(requestId, subId, extra, pressed);
            } else {
                Config.debugEnabled = true;
                return;
            }
        } else {
            callback.onAction(pressed ? 1 : 0, callbackId);
        }

    }

    /**
     * 控件绘制
     *
     * @param g Graphics
     */
    public final void paint(Graphics g) {
        int absoluteX = getAbsoluteX();
        int absoluteY = getAbsoluteY();
        // The clip is saved here and restored at the end, because the content drawing narrows it
        // to the panel bounds.
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();

        // 绘制面板的底色，标题，文本和选项
        this.paintBackground(g);
        g.clipRect(absoluteX, absoluteY, width, height);
        //表情选择对话框
        if (type == 0) {
            g.setColor(0);

            // The selected face name is drawn centred on the bottom edge, between the OK and Back
            // labels.
            MainCanvas.drawString(g, faceNames[
                                  (selRow + scrollRow) * cols + selCol],
                                  MainCanvas.screenWidth >> 1,
                                  getAbsoluteY() + height,
                                  Graphics.HCENTER | Graphics.BOTTOM);
        }
        //动画提示
        else if (type == 4) {

            if (text != null) {
                g.setColor(textColor);
                g.drawString(text, textX, textY,
                             Graphics.TOP | Graphics.HCENTER);

            }

            g.setColor(borderColor);
            g.drawRect(rectX, rectY, rectWidth - 1, rectHeight - 1);

            //进行绘制
            for (int i = 0; i < frameCount; i++) {
                // Window slots outside 0 to frameMax - 1 are skipped, so the strip enters and
                // leaves at its ends.
                if (((frameIndex + i) >= frameMax) || (frameIndex + i) < 0) {
                    continue;
                }
                int x = frameX + frameStride * (frameIndex + i);
                g.drawImage(image, x, frameY, Graphics.TOP | Graphics.LEFT);
            }
            // Each paint moves the animation one step; past frameMax it restarts at 1 -
            // frameCount. Example: frameCount 3, frameMax 5: after painting at index 5 the index
            // becomes -2, and that paint draws only slot 0.
            frameIndex++;
            if (frameIndex > frameMax) {
                frameIndex = 1 - frameCount;
            }

        } else if (pageCount == 1) { //单页文本
            // All lines are drawn; lineStarts.length - 1 is the line count.
            drawLines(g, 0, lineStarts.length - 1);
        } else { //多页文本
            // Page p draws lines from p * linesPerPage up to the next page's start, and the page
            // number as current/total goes at the bottom centre.
            drawLines(g, pageIndex * linesPerPage, pageIndex * linesPerPage +
                      linesPerPage);
            //绘制页码
            g.setFont(font);
            g.setColor(style);
            MainCanvas.drawString(g, StringUtil.concat(new String[] {
                    Integer.toString(pageIndex + 1), "/",
                    Integer.toString(pageCount)}),
                                  MainCanvas.screenWidth >> 1,
                                  getAbsoluteY() + height,
                                  Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setClip(originalClipX, originalClipY,
                  originalClipWidth, originalClipHeight);
    }

    /**
     * 绘制面板的底色，标题和选项
     *
     * @param g Graphics
     */
    public final void paintBackground(Graphics g) { //绘制背景
        // Every second screen column gets a black vertical line, which dims whatever is behind the
        // overlay.
        g.setColor(0);
        for (int i = 0; i < MainCanvas.screenWidth; i += 2) {
            g.drawLine(i, 0, i, MainCanvas.screenHeight);
        }
        if (type != 4) { //非动画提示
            // Framed panel with OK at the bottom left (except for type 3) and Back at the bottom
            // right.
            g.setColor(color);
            g.fillRect(getAbsoluteX(), getAbsoluteY(), width, height);
            g.setColor(0);
            g.drawRect(getAbsoluteX(), getAbsoluteY(), width, height);
            if (type != 3) {
                MainCanvas.drawString(g,
                                      PrinofenMIDlet.instance.
                                      bundle.getString("COMPONENT_TEXT.TEXT_OK"),
                                      getAbsoluteX() +
                                      3, getAbsoluteY() + height,
                                      Graphics.LEFT | Graphics.BOTTOM);
            }
            MainCanvas.drawString(g,
                                  PrinofenMIDlet.instance.bundle.getString(
                                          "COMPONENT_TEXT.TEXT_BACK"),
                                  getAbsoluteX() + width - 3,
                                  getAbsoluteY() + height,
                                  Graphics.RIGHT | Graphics.BOTTOM);

        } else {
            // Animation prompt: a rounded box at the panel's position, with a cancel label in the
            // screen's bottom-right corner, inset by marginBottom.
            g.setColor(fillColor);
            g.fillRoundRect(x, y, width - 1, height - 1, 8, 8);
            g.setColor(borderColor);
            g.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
            g.setColor(textColor);
            MainCanvas.drawString(g,
                                  PrinofenMIDlet.instance.bundle.getString(
                                          "COMPONENT_TEXT.TEXT_CANCEL"),
                                  MainCanvas.screenWidth - this.marginBottom,
                                  MainCanvas.screenHeight - this.marginBottom,
                                  Graphics.RIGHT | Graphics.BOTTOM);
        }

        //表情选择对话框
        if (this.type == 0) {
            int previousColor = g.getColor();

            if (ResourceManager.emotionLoaded) {
                // The highlight is a filled square under the selected cell; it is drawn before the
                // cell borders and sprites so they show on top.
                int x = gridX;
                int y = gridY;
                g.setColor(0x000000);
                g.fillRect(
                        x + selCol * cellSize, y + selRow * cellSize,
                        cellSize - 3, cellSize - 3);
            }
            g.setColor(0x969696);
            // i counts visible cells; the inner test stops once the sprite index i + scrollRow *
            // cols reaches itemCount, which leaves a partial last row.
            for (int r = 0, i = 0; r < visibleRows; r++) {
                for (int c = 0;
                             (c < cols) && (i + scrollRow * cols < itemCount);
                             i++, c++) {
                    int x = (c == 0
                             ? gridX
                             : gridX + c * cellSize);
                    int y = (r == 0
                             ? gridY
                             : gridY + r * cellSize);
                    g.drawRect(x, y, cellSize - 3, cellSize - 3);
                    ResourceManager.emotionGroup.drawFrame(
                            g, i + scrollRow * cols,
                            x + 1, y + 1);

                }
            }
            // The selected row's position sets the arrow shades: blueValue runs from 0 at the
            // first row to 255 at the last. At the first row redColor is white and blueColor pure
            // blue; at the last row they swap.
            int blueValue = 255 * (scrollRow + selRow) / (totalRows - 1);
            int redValue = 255 - blueValue;

            int redColor = (redValue << 16) + (redValue << 8) + 255;
            int blueColor = (blueValue << 16) + (blueValue << 8) + 255;
            final int defaultBallSize = this.radius;
            int x = (this.width - 4) / 2;
            int arrowY = this.circleY;
            // Arrow hit boxes are written into SoftKeyBar's static fields on each paint;
            // onPointerPressed reads them back, so pointer hits use the geometry of the latest
            // paint.
            SoftKeyBar.downArrowX = x - defaultBallSize;
            SoftKeyBar.arrowTop = arrowY;
            SoftKeyBar.arrowWidth = defaultBallSize * 2;
            SoftKeyBar.arrowHeight = defaultBallSize;

            // While Config.busy is set and the pointer's y lies in an arrow's band, that arrow
            // gets an outline.
            if (Config.busy &&
                MainCanvas.pointerY >= SoftKeyBar.arrowTop &&
                MainCanvas.pointerY <= SoftKeyBar.arrowTop +
                SoftKeyBar.arrowHeight) {
                g.setColor(0xff6633);
                g.drawRect(SoftKeyBar.downArrowX - 2, SoftKeyBar.arrowTop,
                           SoftKeyBar.arrowWidth + 4, SoftKeyBar.arrowHeight);

            }

            g.setColor(redColor);
            // Rows widen by one pixel on each side going down from arrowY, so this triangle points
            // up.
            for (int line = 0; line < defaultBallSize; line++) {
                g.drawLine(x - line, arrowY + line, x + line, arrowY + line);
            }

            // The second triangle's tip is 2 * radius + 1 below the first one's tip and it widens
            // upward, so it points down.
            arrowY = arrowY + 2 * defaultBallSize + 1;
            SoftKeyBar.upArrowX = x - defaultBallSize;
            SoftKeyBar.upArrowTop = arrowY - defaultBallSize;
            SoftKeyBar.upArrowWidth = defaultBallSize * 2;
            SoftKeyBar.upArrowHeight = defaultBallSize;
            if (Config.busy &&
                MainCanvas.pointerY >= SoftKeyBar.upArrowTop &&
                MainCanvas.pointerY <= SoftKeyBar.upArrowTop +
                SoftKeyBar.upArrowHeight) {
                g.setColor(0xff6633);
                g.drawRect(SoftKeyBar.upArrowX - 2, SoftKeyBar.upArrowTop,
                           SoftKeyBar.upArrowWidth + 4,
                           SoftKeyBar.upArrowHeight);
            }

            g.setColor(blueColor);
            for (int line = 0; line < defaultBallSize; line++) {
                g.drawLine(x - line, arrowY - line, x + line, arrowY - line);
            }

            g.setColor(previousColor);
        }
    }

    /**
     * 刷新界面
     */
    public final void requestRepaint() {
        // 刷新界面
        MainCanvas.setOverlay(this);
    }

    /**
     * 结果回调（不处理）
     *
     * @param envelope BaseItem
     */

    public final void onResultReceived(BaseItem envelope) {}

    /**
     * 联系人通知
     *
     * @param contact Contact
     */
    public final void onContactUpdated(ContactInfo contact) {
        // Only type 2 reacts: the contact's display name, truncated to panelWidth in
        // Config.plainFont, goes in front of a bundle string, and the text is then rewrapped and
        // the overlay registered again to repaint. PrinofenMIDlet.loggedIn is also set.
        if (this.type == 2) {
            String contactName = contact.getDisplayName();
            this.text = StringUtil.truncate(contactName, "", panelWidth,
                                            Config.plainFont) +
                        PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_JDYQ");

            PrinofenMIDlet.loggedIn = true;
            layoutText();
            requestRepaint();
        }
    }

    /**
     * 按下事件处理
     *
     * @return boolean
     */
    public final boolean onPointerPressed(int x, int y) {

        if (this.type == 0) {
            // Pointer coordinates map to a visible cell by integer division by cellSize; a hit on
            // an existing item only moves the selection and does not confirm.
            int col = (x - gridX) / cellSize;
            int row = (y - gridY) / cellSize;
            int item = ((row + scrollRow) * cols) + col;
            if (item < itemCount && col >= 0 && col < cols &&
                row >= 0 && row < visibleRows) {
                selCol = col;
                selRow = row;
            } else if (x >= SoftKeyBar.downArrowX &&
                       x <= SoftKeyBar.downArrowX + SoftKeyBar.arrowWidth) {
                // Otherwise a tap in the arrow column is tested row by row against the two
                // triangles' spans; a hit sets Config.busy, which paint uses to outline the arrow,
                // and moves the grid by a page.
                for (int i = 0; i < SoftKeyBar.arrowHeight; i++) {
                    if (x >= SoftKeyBar.downArrowX + SoftKeyBar.arrowHeight - i &&
                        x <= SoftKeyBar.downArrowX + SoftKeyBar.arrowHeight + i &&
                        y >= SoftKeyBar.arrowTop &&
                        y <= SoftKeyBar.arrowTop + SoftKeyBar.arrowHeight) {
                        Config.busy = true;
                        scrollUp();
                        break;
                    }

                    if (x >= SoftKeyBar.upArrowX + i &&
                        x <= SoftKeyBar.upArrowX + 2 *
                        SoftKeyBar.upArrowHeight - i &&
                        y >= SoftKeyBar.upArrowTop &&
                        y <= SoftKeyBar.upArrowTop + SoftKeyBar.upArrowHeight) {
                        Config.busy = true;
                        scrollDown();
                        break;
                    }
                }
            }

        } else if (this.type == 2) { //静态文本
            // Type 2 maps the left 50 pixels to the left soft key and the right 50 pixels to the
            // right soft key.
            if (x >= 0 && x <= 50) {
                this.onKeyPressed(Config.keySoftLeft);
            } else if (x >= MainCanvas.screenWidth - 50 &&
                       x <= MainCanvas.screenWidth) {
                this.onKeyPressed(Config.keySoftRight);
            }
        } else if (pageCount > 1) { //多页文本

            // Multi-page text turns pages on taps within 10 pixels of either screen edge.
            if (x <= 10) {
                this.handlePageKey(Config.keyCodeLeft);
            } else if (x >= MainCanvas.screenWidth - 10) {
                this.handlePageKey(Config.keyCodeRight);
            }

        }
        // The superclass handling runs after every branch.
        return super.onPointerPressed(x, y);
    }

    /**
     * 作用：向下移动
     *
     * @return void
     */
    private void scrollDown() {
        // Pages down by visibleRows, clamped so the window ends at the last row; it does nothing
        // when all rows fit. Example: 7 rows with 3 visible: scroll 2 becomes 5, which is clamped
        // to 4.
        if (visibleRows >= totalRows) {
            return;
        }
        scrollRow += visibleRows;
        if (scrollRow + visibleRows > totalRows) {
            scrollRow = totalRows - visibleRows;
        }
        // On the bottom visible row, when the final row is partial, the column is pulled back to
        // that row's last item.
        if (selRow == visibleRows - 1) {
            if (itemCount % cols > 0 && selCol >= itemCount % cols) {
                selCol = itemCount % cols - 1;
            }
        }
    }

    /**
     * 作用：向上移动
     *
     * @return void
     */
    private void scrollUp() {
        // Pages up by visibleRows and stops at row 0.
        scrollRow -= visibleRows;
        if (scrollRow < 0) {
            scrollRow = 0;
        }
    }

}
