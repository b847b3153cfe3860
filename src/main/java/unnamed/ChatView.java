package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatView extends Component
{

	private int selectedIndex;
	
    public ChatView() {
    	selectedIndex = -1;
    }
    
    public final void clearSelection() {
        this.selectedIndex = -1;
    }
    
    /**
     * Splits text into segments {type + (color << 8), x, y, line, begin, end},
     * wrapping at maxX and turning emoticon codes into emoticon segments.
     */
    public static final void layoutText(String text, int lineIndex, int startX, int y, int maxX, int segmentType, Font font, int emoticonWidth, int emoticonHeight, Vector segments, Vector links, String tag, byte[] data, boolean flag, Conversation conversation, String label, boolean option, int color) {
        final int height = font.getHeight();
        int x = startX;
        final int size;
        if ((size = segments.size()) > 0) {
            final int[] array;
            y += (array = (int[])segments.elementAt(size - 1))[2] + (((array[0] & 0xF) == 0x1) ? emoticonHeight : height);
        }
        int begin = 0;
        int end = 0;
        boolean newLine = true;
        boolean inLink = false;
        boolean firstLine = true;
        boolean checkPrefix = true;
        while (end < text.length()) {
            // a '\u0002' closes the leading prefix
            if (checkPrefix && !(checkPrefix = (text.charAt(end) != '\u0002'))) {
                addSegment(new int[] {0, x, y, lineIndex, begin, end}, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
                x += font.substringWidth(text, begin, end - begin);
                begin = ++end;
            }
            int match;
            if ((match = matchEmoticon(end, text, inLink, checkPrefix)) != 0) {
                addSegment(new int[] {0, x, y, lineIndex, begin, end}, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
                int emoticonX;
                if ((emoticonX = x + font.substringWidth(text, begin, end - begin)) + emoticonWidth > maxX) {
                    y += height;
                    emoticonX = startX;
                    newLine = false;
                }
                else if (height < emoticonHeight) {
                    if (newLine) {
                        updateSegments(segments, 2, y, 2, y + (emoticonHeight - height));
                        newLine = false;
                    }
                    else {
                        y -= emoticonHeight - height;
                    }
                }
                if (height > emoticonHeight) {
                    y += height - emoticonHeight >> 1;
                }
                final int emoticonIndex = match >> 16;
                begin = (end = ((match & 0xFFFF)));
                addSegment(new int[] {1, emoticonX, y, lineIndex, emoticonIndex, end}, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
                x = emoticonX + emoticonWidth;
                if (height < emoticonHeight) {
                    y += emoticonHeight - height;
                }
                else {
                    y -= height - emoticonHeight >> 1;
                }
                if (segmentType > 1 && begin < text.length() && text.charAt(begin) == '\0') {
                    inLink = true;
                    end = (begin = begin + 1);
                }
            }
            else {
                final int width;
                if (x + (width = font.substringWidth(text, begin, end - begin + 1)) > maxX) {
					addSegment(new int[] {segmentType, x, y, lineIndex, begin, end}, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
					x = startX;
                    y += height;
                    begin = end;
                    newLine = true;
                }
                if (text.charAt(end) == '\r' || text.charAt(end) == '\n') {
                    addSegment(new int[] {segmentType, x, y, lineIndex, begin, end}, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
                    firstLine = false;
                    x = startX;
                    y += height;
                    newLine = true;
                    checkPrefix = true;
                    if (text.startsWith("\r\n", end)) {
                        ++end;
                    }
                    begin = end + 1;
                }
                if (segmentType > 1 && inLink && text.charAt(end) == '\u0001') {
                    addSegment(new int[] {segmentType, x, y, lineIndex, begin, end}, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
                    begin = end + 1;
                    x += width;
                    inLink = false;
                }
                ++end;
            }
        }
        addSegment(new int[] { segmentType, x, y, lineIndex, begin, end }, segments, links, text, tag, data, inLink, flag, conversation, label, option, firstLine ? 11119017 : color);
    }
    
    private static final void addSegment(final int[] segment, final Vector segments, final Vector links, final String text, final String tag, final byte[] data, final boolean inLink, final boolean flag, final Conversation conversation, final String label, final boolean option, final int color) {
        if (segment[0] == 1 || segment[4] < segment[5]) {
            if (!inLink && segment[0] > 1) {
                segment[0] = 0;
            }
            segments.addElement(segment);
            final int[] target = segment;
            target[0] += color << 8;
        }
    }
    
    private static final void updateSegments(final Vector segments, final int matchField, final int matchValue, final int setField, final int newValue) {
        for (int i = segments.size() - 1; i >= 0; --i) {
            final int[] array;
            if ((array = (int[])segments.elementAt(i))[matchField] == matchValue) {
                array[setField] = newValue;
            }
        }
    }
    
    // Returns (emoticon group << 16) + end index of the match, or 0; 65248 maps full-width characters to ASCII
    private static final int matchEmoticon(final int start, final String str, final boolean inLink, final boolean checkPrefix) {
        if (!inLink && start < str.length() - 1 && (":;(^+8-|>*bB)0Oo@<~Xx/".indexOf(str.charAt(start)) != -1 || ":;(^+8-|>*bB)0Oo@<~Xx/".indexOf(str.charAt(start) - 65248) != -1) && checkPrefix) {
            for (int i = Config.emoticonCodes.length - 1; i >= 0; --i) {
                for (int j = Config.emoticonCodes[i].length - 1; j >= 0; --j) {
                    int matchEnd;
                    if ((matchEnd = start + Config.emoticonCodes[i][j].length()) <= str.length()) {
                        int matched = 0;
                        int pos = start;
                        int charIndex = 0;
                        while (pos < matchEnd) {
                            if (Config.emoticonCodes[i][j].charAt(charIndex) != str.charAt(pos) && Config.emoticonCodes[i][j].charAt(charIndex) != Character.toUpperCase(str.charAt(pos)) && Config.emoticonCodes[i][j].charAt(charIndex) != str.charAt(pos) - 65248 && Config.emoticonCodes[i][j].charAt(charIndex) != Character.toUpperCase((char)(str.charAt(pos) - 65248))) {
                                matched = 0;
                                break;
                            }
                            matched = 1;
                            ++pos;
                            ++charIndex;
                        }
                        if (matched != 0) {
                            return (i << 16) + matchEnd;
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    private final boolean moveLinkCursor(Vector segments, Vector links, Conversation conversation, int keyCode) {
        boolean moved = true;
        int step = 0;
        if (MainCanvas.instance.getGameAction(keyCode) == 1 && conversation.scrollCursor >= 0) {
        	step = -1;
        }
        else if (MainCanvas.instance.getGameAction(keyCode) == 6 && conversation.scrollCursor < links.size()) {
        	step = 1;
        }
        else {
            moved = false;
        }
        if (moved) {
            conversation.scrollCursor += step;
            if (conversation.scrollCursor > -1 && conversation.scrollCursor < links.size()) {
                final Counter counter = (Counter)links.elementAt(conversation.scrollCursor);
                final int[] array = (int[])segments.elementAt(counter.value);
                final int absoluteY = this.getAbsoluteY();
                if (array[2] + absoluteY - conversation.selectedRow + Config.plainFont.getHeight() >= absoluteY + 2 && array[2] + absoluteY - conversation.selectedRow <= absoluteY + 2 + this.height - 4) {
                    final int type = array[0];
                    for (int index = counter.value; index < segments.size() && ((int[])segments.elementAt(index))[0] == type; ++index) {
                        conversation.focusIndex = index;
                    }
                    MainCanvas.instance.repaint();
                }
                else {
                    moved = false;
                    conversation.scrollCursor -= step;
                }
            }
            else {
                moved = false;
            }
        }
        this.selectedIndex = ((conversation.scrollCursor >= 0 && conversation.scrollCursor < links.size()) ? ((Counter)conversation.lineStyles.elementAt(conversation.scrollCursor)).value : -1);
        if(ChatBottomBar.instance != null)
        	ChatBottomBar.instance.updateMenuState(conversation);
        return moved;
    }
    
    private Conversation getCur() {
        return ConversationList.getInstance().getCurrent(false);
    }
    
    public final void paint(final Graphics graphics) {
        final int absoluteX = this.getAbsoluteX();
        final int absoluteY = this.getAbsoluteY();
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(absoluteX + 1, absoluteY + 2, this.width - 2, this.height - 4);
        final int clipY2 = graphics.getClipY();
        final int clipHeight2 = graphics.getClipHeight();
        final Conversation cur;
        if ((cur = this.getCur()) != null && cur.newCount > 0) {
            Conversation.totalNewCount -= cur.newCount;
            if (Conversation.totalNewCount == 0) {
                MainCanvas.instance.removeItemAt(0);
            }
            else if (ChatSession.reconnecting) {
                MainCanvas.instance.removeItemAt(0);
                MainCanvas.instance.removeItemAt(0);
                MainCanvas.instance.addItem(StringUtil.concat(new String[] { "\u6536\u5230", String.valueOf(Conversation.totalNewCount), "\u6761\u65b0\u6d88\u606f" }), -1);
                MainCanvas.instance.addItem("\u65ad\u7ebf\u91cd\u8fde...", -1);
            }
            else {
                MainCanvas.instance.removeItemAt(0);
                MainCanvas.instance.addItem(StringUtil.concat(new String[] { "\u6536\u5230", String.valueOf(Conversation.totalNewCount), "\u6761\u65b0\u6d88\u606f" }), -1);
            }
            cur.newCount = 0;
        }
        if (cur != null && cur.lineItems != null) {
            for (int i = cur.lineItems.size() - 1; i >= 0; --i) {
                final int[] array;
                final int drawX = (array = (int[])cur.lineItems.elementAt(i))[1] + absoluteX + 1;
                final int drawY = array[2] + absoluteY - cur.selectedRow;
                int rowHeight;
                if ((array[0] & 0xF) != 0x1) {
                    rowHeight = Config.plainFont.getHeight();
                }
                else if (ResourceManager.emotionLoaded) {
                    rowHeight = ResourceManager.emotionGroup.frameHeight;
                }
                else {
                    rowHeight = Config.plainFont.getHeight();
                }
                if (drawY + rowHeight < clipY2 || drawY > clipY2 + clipHeight2) {
                    continue;
                }
                if ((array[0] & 0xF) == 0x1 && ResourceManager.emotionLoaded) {
                    ResourceManager.emotionGroup.drawFrame(graphics, array[4], drawX, drawY);
                }
                else {
                    if ((array[0] & 0xF) != 0) {
                        graphics.setFont(Config.underlinedFont);
                        if (this.selectedIndex <= i && i <= cur.focusIndex && cur.focusIndex != -1 && this.selectedIndex != -1) {
                            graphics.setColor(255);
                            graphics.fillRect(drawX, drawY, font.substringWidth(cur.lines[array[3]], array[4], array[5] - array[4]), rowHeight);
                            graphics.setColor(16777215);
                        }
                        else {
                            graphics.setColor(255);
                        }
                    }
                    else {
                        graphics.setFont(Config.plainFont);
                        graphics.setColor(array[0] >> 8);
                    }
                    graphics.drawSubstring(cur.lines[array[3]], array[4], array[5] - array[4], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final boolean onKeyPressed(final int keyCode) {
        if (MessageInputField.mode != 0) {
            if (MessageInputField.mode == 2 && keyCode == Config.keySoftRight) {
                return false;
            }
            return true;
        }
        else {
            if (MainCanvas.instance.getGameAction(keyCode) != 1 && MainCanvas.instance.getGameAction(keyCode) != 6) {
                return false;
            }
            if (this.moveLinkCursor(this.getCur().lineItems, this.getCur().lineStyles, this.getCur(), keyCode)) {
                return true;
            }
            if (MainCanvas.instance.getGameAction(keyCode) == 1) {
                return this.scrollDown();
            }
            return MainCanvas.instance.getGameAction(keyCode) == 6 && this.scrollUp();
        }
    }
    
    public final boolean onKeyRepeated(final int keyCode) {
        return false;
    }
    
    public final boolean isEnabled() {
        return true;
    }
    
    public final void scrollToEnd(final Conversation conversation, final boolean notify) {
        final Vector lineItems;
        if ((lineItems = conversation.lineItems).size() > 0) {
            final int[] array;
            int rowHeight;
            if (((array = (int[])lineItems.elementAt(lineItems.size() - 1))[0] & 0xF) != 0x1) {
                rowHeight = Config.plainFont.getHeight();
            }
            else if (ResourceManager.emotionLoaded) {
                rowHeight = ResourceManager.emotionGroup.frameHeight;
            }
            else {
                rowHeight = Config.plainFont.getHeight();
            }
            conversation.selectedRow = array[2] + rowHeight - this.height + 2;
            if (conversation.selectedRow < -2) {
                conversation.selectedRow = -2;
            }
            conversation.scrollCursor = conversation.lineStyles.size();
            conversation.focusIndex = -1;
            if (this.selected && conversation.visible) {
                this.parent.onKeyPressed(MainCanvas.instance.getKeyCode(6));
            }
            if (notify) {
                this.notifyParent();
            }
        }
    }
    
    private boolean scrollUp() {
        if (this.getCur() == null || this.getCur().lineItems == null || this.getCur().lineItems.size() <= 0) {
            return false;
        }
        final Vector lineItems = this.getCur().lineItems;
        int rowHeight = 0;
        final int[] array;
        if (((array = (int[])lineItems.elementAt(lineItems.size() - 1))[0] & 0xF) != 0x1) {
            rowHeight = Config.plainFont.getHeight();
        }
        else if (ResourceManager.emotionLoaded) {
            rowHeight = ResourceManager.emotionGroup.frameHeight;
        }
        else {
            rowHeight = Config.plainFont.getHeight();
        }
        if (this.getCur().selectedRow < array[2] + rowHeight - this.height) {
            for (int i = 0; i < lineItems.size(); ++i) {
                final int[] array2;
                if ((array2 = (int[])lineItems.elementAt(i))[2] + rowHeight > this.getCur().selectedRow + this.height) {
                    this.getCur().selectedRow = array2[2] + 2;
                    if (this.getCur().selectedRow + this.height > array[2] + rowHeight) {
                        this.getCur().selectedRow = array[2] + rowHeight - this.height + 2;
                    }
                    MainCanvas.instance.repaint();
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean scrollDown() {
        if (this.getCur() != null && this.getCur().lineItems != null && this.getCur().lineItems.size() > 0) {
            final Vector lineItems = this.getCur().lineItems;
            final int selectedRow = this.getCur().selectedRow;
            for (int i = lineItems.size() - 1; i >= 0; --i) {
                final int[] array;
                int rowHeight = 0;
                if (((array = (int[])lineItems.elementAt(i))[0] & 0xF) == 1) {
                    if (ResourceManager.emotionLoaded) {
                        rowHeight = ResourceManager.emotionGroup.frameHeight;
                    }
                    else {
                        rowHeight = Config.plainFont.getHeight();
                    }
                }
                else {
                    rowHeight = Config.plainFont.getHeight();
                }
                int top;
                if ((top = Math.max(-2, array[2] + rowHeight - this.height + 2)) < selectedRow) {
                    this.getCur().selectedRow = top;
                    MainCanvas.instance.repaint();
                    break;
                }
            }
            return true;
        }
        return false;
    }
    
    public final boolean onPointerPressed(final int x, final int y) {
        final Conversation cur = this.getCur();
        if (y < 0 || y > this.height) {
            return false;
        }
        final Vector lineItems = cur.lineItems;
        int[] array = null;
        Counter counter = null;
        boolean found = false;
        for (int i = 0; i < lineItems.size(); ++i) {
            if (((array = (int[])lineItems.elementAt(i))[0] & 0xF) == 0x2 && y + cur.selectedRow >= array[2] && y + cur.selectedRow < array[2] + ResourceManager.emotionGroup.frameHeight) {
                for (int j = 0; j < cur.lineStyles.size(); ++j) {
                    if ((counter = (Counter)cur.lineStyles.elementAt(j)).value == i) {
                        found = true;
                        cur.scrollCursor = j;
                        this.selectedIndex = ((cur.scrollCursor >= 0 && cur.scrollCursor < cur.lineStyles.size()) ? ((Counter)cur.lineStyles.elementAt(cur.scrollCursor)).value : -1);
                        break;
                    }
                }
            }
            if (found) {
                if ((array[0] & 0xF) != 0x2) {
                    break;
                }
                cur.focusIndex = i;
            }
        }
        if (!found) {
            cur.scrollCursor = -1;
            this.selectedIndex = -1;
        }
        if(ChatBottomBar.instance != null)
        	ChatBottomBar.instance.updateMenuState(cur);
        ChatBottomBar.openMessageView();
        return super.onPointerPressed(x, y);
    }
    
}
