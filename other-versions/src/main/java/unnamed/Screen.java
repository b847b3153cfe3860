package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Widget {
    private int selectedLine = -1;

    public final void resetSelection() {
        this.selectedLine = -1;
    }

    public static final void layoutText(String normalText, int lineKind, int leftX, int topY, int rightX, int pageKind, Font font, int gap, int voiceLineHeight, Vector lines, Vector voiceItems, String rawUrl, byte[] outgoingVoiceData, boolean hasRawUrl, Chat cursor, String hostLabel, boolean loadVoice, int vectorCount) {
        int left = 0;
        // set while no emoticon has raised the current line yet
        int lineStart = 1;
        int normalHeight = font.getHeight();
        int voiceIndex = leftX;
        int y = topY;
        
        int linesSize;
        if ((linesSize = lines.size()) > 0) {
        	int[] lastLine = (int[]) lines.elementAt(linesSize - 1);
        	y = topY + lastLine[2] + ((lastLine[0] & 15) == 1 ? voiceLineHeight : normalHeight);
        }
        
        boolean scanCtl = true;
        boolean insideVoice = false;
        
        // the first line keeps the default color until a line break
        int firstLine = 1;
        int i = 0;
        
        while (i < normalText.length()) {
            int textLen;
            if (scanCtl && (! (scanCtl = normalText.charAt(i) != '\u0002'))) {
                addLine(new int[]{0, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
                voiceIndex += font.substringWidth(normalText, left, i - left);
                i++;
                left = i;
            }
            
            if ((textLen = matchEmoticon(i, normalText, insideVoice, scanCtl)) != 0) {
                addLine(new int[]{0, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
                voiceIndex += font.substringWidth(normalText, left, i - left);
                if (voiceIndex + gap > rightX) {
                    voiceIndex = leftX;
                    y += normalHeight;
                    lineStart = 0;
                } else if (normalHeight < voiceLineHeight) {
                    if (lineStart != 0) {
                        updateLineField(lines, 2, y, 2, y + (voiceLineHeight - normalHeight));
                        lineStart = 0;
                    } else {
                        y -= (voiceLineHeight - normalHeight);
                    }
                }
                
                if (normalHeight > voiceLineHeight) {
                    y += (normalHeight - voiceLineHeight >> 1);
                }
                
                left = textLen >> 16;
                i = textLen & 0xffff;
                addLine(new int[]{1, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
                voiceIndex += gap;
                y = (normalHeight < voiceLineHeight ? y + (voiceLineHeight - normalHeight) : y - (normalHeight - voiceLineHeight >> 1));
                left = i;
                if (pageKind > 1 && i < normalText.length() && normalText.charAt(i) == 0) {
                    left = i++ + 1;
                    insideVoice = true;
                }
            } else {
                textLen = font.substringWidth(normalText, left, i - left + 1);
                if (voiceIndex + textLen > rightX) {
                	addLine(new int[]{pageKind, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
                    voiceIndex = leftX;
                    y += normalHeight;
                    lineStart = 1;
                    left = i;
                }
                
                if (normalText.charAt(i) != '\r' && normalText.charAt(i) != '\n') {
                    if (pageKind > 1 && insideVoice && normalText.charAt(i) == '\u0001') {
                        addLine(new int[]{pageKind, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
                        left = i + 1;
                        insideVoice = false;
                        voiceIndex += textLen;
                    }
                } else {
                    addLine(new int[]{pageKind, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
                    firstLine = 0;
                    voiceIndex = leftX;
                    y += normalHeight;
                    lineStart = 1;
                    scanCtl = true;
                    if (normalText.startsWith("\r\n", i)) {
                        i++;
                    }
                    
                    left = i + 1;
                }
                i++;
            }
        }
        
        addLine(new int[]{pageKind, voiceIndex, y, lineKind, left, i}, lines, voiceItems, rawUrl, outgoingVoiceData, insideVoice, hasRawUrl, cursor, hostLabel, loadVoice, firstLine != 0 ? 11119017 : vectorCount);
    }

    private static final void addLine(int[] type, Vector voiceContainerForType, Vector currentVoiceContainer, String idFromVoice, byte[] ignored, boolean voiceMode, boolean mismtachedType, Chat currentVoiceField, String clipId, boolean voiceText, int afterVoiceId) {
        if (type[0] == 1 || type[4] < type[5]) {
            if (!voiceMode && type[0] > 1) {
                type[0] = 0;
            }
            voiceContainerForType.addElement(type);
            if (type[0] == 2 && voiceText && (((int[]) voiceContainerForType.elementAt(voiceContainerForType.size() - 2))[0] & 15) == 1) {
                currentVoiceField.cursor = addVoiceEntry(currentVoiceContainer, voiceContainerForType.size() - 1, idFromVoice, ignored, mismtachedType, currentVoiceField, clipId);
            }
            
            type[0] += afterVoiceId << 8;
        }
    }

    private static final int addVoiceEntry(Vector currentVoiceContainer, int placeOfContainer, String voiceSource, byte[] voiceData, boolean voiceText, Chat voiceLoadedCurrent, String firstLabel) {
    	currentVoiceContainer.addElement(new VoiceClip(placeOfContainer, voiceSource, voiceData, voiceText, currentVoiceContainer, firstLabel));
        if (voiceText && voiceData != null) {
            StringUtil.sendRequest(new VoiceUploadHandler((VoiceClip) currentVoiceContainer.elementAt(currentVoiceContainer.size() - 1), voiceLoadedCurrent), 114, StringUtil.join(new String[]{ConfigSession.applicationsUri, "?FileSize=", Integer.toString(voiceData.length), "&To=", StringUtil.urlEncode(voiceLoadedCurrent.key) + ';', StringUtil.urlEncode(ConfigSession.localUser), "&Action=voiceclip"}), "POST", 3);
        }
        return currentVoiceContainer.size();
    }

    private static final void updateLineField(Vector lines, int matchIndex, int matchValue, int updateIndex, int updateValue) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            int[] line;
            if ((line = (int[]) lines.elementAt(i))[matchIndex] == matchValue) {
                line[updateIndex] = updateValue;
            }
        }
    }

    private static final int matchEmoticon(int index, String normalText, boolean scanCtl, boolean voiceMode) {
        if (!scanCtl && index < normalText.length() - 1 && (":;(^+8-|>*bB)0Oo@<~Xx/".indexOf(normalText.charAt(index)) != -1 || ":;(^+8-|>*bB)0Oo@<~Xx/".indexOf(normalText.charAt(index) - 'ﻠ') != -1) && voiceMode) {
            int emoCode;
            for (emoCode = UiConstants.emotionCodes.length - 1; emoCode >= 0; emoCode--) {
                int index2;
                for (index2 = UiConstants.emotionCodes[emoCode].length - 1; index2 >= 0; index2--) {
                    int offsetEm;
                    if ((offsetEm = UiConstants.emotionCodes[emoCode][index2].length() + index) <= normalText.length()) {
                        boolean voiceCode = false;
                        int sp = 0;
                        int k = index;

                        while (k < offsetEm) {
                            if (UiConstants.emotionCodes[emoCode][index2].charAt(sp) != normalText.charAt(k) && UiConstants.emotionCodes[emoCode][index2].charAt(sp) != Character.toUpperCase(normalText.charAt(k)) && UiConstants.emotionCodes[emoCode][index2].charAt(sp) != normalText.charAt(k) - 'ﻠ' && UiConstants.emotionCodes[emoCode][index2].charAt(sp) != Character.toUpperCase((char) (normalText.charAt(k) - 'ﻠ'))) {
                                voiceCode = false;
                                break;
                            }

                            voiceCode = true;
                            ++k;
                            ++sp;
                        }

                        if (voiceCode) {
                            return (emoCode << 16) + offsetEm;
                        }
                    }
                }
            }
        }

        return 0;
    }

    private final boolean moveSelection(Vector lines, Vector currentVoiceContainer, Chat previousVoice, int valOfPreviousVoice) {
        int caching = 0;
        boolean model = true;
        if (GameCanvas.instance.getGameAction(valOfPreviousVoice) == 1 && previousVoice.cursor >= 0) {
            caching = -1;
        } else if (GameCanvas.instance.getGameAction(valOfPreviousVoice) == 6 && previousVoice.cursor < currentVoiceContainer.size()) {
            caching = 1;
        } else {
            model = false;
        }

        if (model) {
            previousVoice.cursor += caching;
            if (!(previousVoice.cursor > -1 && previousVoice.cursor < currentVoiceContainer.size())) {
                model = false;
            } else {
            	VoiceClip voiceClip;
                int[] line = (int[]) lines.elementAt((voiceClip = (VoiceClip) currentVoiceContainer.elementAt(previousVoice.cursor)).position);
                int top = this.getAbsoluteY();
                if (!(line[2] + top - previousVoice.index + UiConstants.smallFont.getHeight() >= top + 2 && line[2] + top - previousVoice.index <= top + 2 + this.height - 4)) {
                    model = false;
                    previousVoice.cursor -= caching;
                } else {
                    int lineType = line[0];

                    // extend the selection over all following lines of the same type
                    for (int pos = voiceClip.position; pos < lines.size() && ((int[]) lines.elementAt(pos))[0] == lineType; pos++) {
                        previousVoice.anchor = pos;
                    }

                    GameCanvas.instance.repaint();
                }
            }
        }

        this.selectedLine = previousVoice.cursor >= 0 && previousVoice.cursor < currentVoiceContainer.size() ? ((VoiceClip) previousVoice.items.elementAt(previousVoice.cursor)).position : -1;
        if (SendMessageScreen.instance != null) {
            SendMessageScreen.instance.onItemChanged(previousVoice);
        }

        return model;
    }

    private static Chat currentPage() {
        return ChatView.getInstance().getCurrent(false);
    }

    public final void paint(Graphics g) {
        int x = this.getAbsoluteX();
        int y = this.getAbsoluteY();
        
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        
        g.setClip(x + 1, y + 2, width - 2, height - 4);
        
        int clipTop = g.getClipY();
        int clipHeight = g.getClipHeight();
        Chat chat;
        
        if ((chat = currentPage()).unread > 0) {
        	Chat.totalUnread -= chat.unread;
            if (Chat.totalUnread == 0) {
            	GameCanvas.instance.removeLineAt(0);
            } else if (ConfigSession.reconnecting) {
            	GameCanvas.instance.removeLineAt(0);
            	GameCanvas.instance.removeLineAt(1);
            	GameCanvas.instance.addLine(StringUtil.join(new String[]{"收到", String.valueOf(Chat.totalUnread), "条新消息"}), -1);
            	GameCanvas.instance.addLine("断线重连...", -1);
            } else {
            	GameCanvas.instance.removeLineAt(0);
            	GameCanvas.instance.addLine(StringUtil.join(new String[]{"收到", String.valueOf(Chat.totalUnread), "条新消息"}), -1);
            }
            
            chat.unread = 0;
        }

        if (chat != null && chat.segments != null) {
            for (int i = chat.segments.size() - 1; i >= 0; --i) {
                int[] segment;
                int segY;
                int segX = (segment = (int[]) chat.segments.elementAt(i))[1] + x + 1;
                segY = segment[2] + y - chat.index;
                int lineHeight = UiConstants.smallFont.getHeight();
                if ((segment[0] & 15) == 1 && MediaManager.visible) {
                    lineHeight = MediaManager.emotionRes.iconHeight;
                }

                if (segY + lineHeight >= clipTop && segY <= clipTop + clipHeight) {
                    if ((segment[0] & 15) == 1 && MediaManager.visible) {
                        MediaManager.emotionRes.draw(g, segment[4], segX, segY);
                    } else {
                        int color;
                        if ((segment[0] & 15) != 0) {
                            g.setFont(UiConstants.underlinedFont);
                            if (this.selectedLine <= i && i <= chat.anchor && chat.anchor != -1 && this.selectedLine != -1) {
                                g.setColor(255);
                                g.fillRect(segX, segY, TextMetrics.substringWidth(chat.texts[segment[3]], segment[4], segment[5] - segment[4]), lineHeight);
                                color = 16777215;
                            } else {
                                color = 255;
                            }
                        } else {
                            g.setFont(UiConstants.smallFont);
                            color = segment[0] >> 8;
                        }

                        g.setColor(color);
                        g.drawSubstring(chat.texts[segment[3]], segment[4], segment[5] - segment[4], segX, segY, 20);
                    }
                }
            }
        }

        g.setClip(oldX, oldY, oldWidth, oldHeight);

    }

    public final boolean keyPressed(int keyCode) {
        if (TextInputField.mode != 0) {
            return TextInputField.mode != 2 || keyCode != UiConstants.rightSoftKey;
        } else if (GameCanvas.instance.getGameAction(keyCode) != 1 && GameCanvas.instance.getGameAction(keyCode) != 6) {
            return false;
        } else if (this.moveSelection(currentPage().segments, currentPage().items, currentPage(), keyCode)) {
            return true;
        } else if (GameCanvas.instance.getGameAction(keyCode) == 1) {
            return scrollUp();
        } else {
            return GameCanvas.instance.getGameAction(keyCode) == 6 ? scrollDown() : false;
        }
    }

    public final void selectLine(boolean hasContentToStop) {
        int selectedItem;
        Chat attemptingSelect = currentPage();
        if (TextInputField.mode == 0 && (selectedItem = attemptingSelect.cursor) >= 0 && selectedItem < attemptingSelect.items.size()) {
        	VoiceClip voiceClip;
            int[] line = (int[]) attemptingSelect.segments.elementAt((voiceClip = (VoiceClip) attemptingSelect.items.elementAt(selectedItem)).position);
            int top = this.getAbsoluteY();
            if (line[2] + top - attemptingSelect.index + UiConstants.smallFont.getHeight() >= top + 2 && line[2] + top - attemptingSelect.index <= top + 2 + this.height - 4) {
                attemptingSelect.lastIndex = attemptingSelect.cursor;
                if (voiceClip.play(attemptingSelect, hasContentToStop)) {
                    TextInputField.mode = 2;
                    ((SendMessageScreen) SoftKeyMenu.menu).setMenuMode((byte) 5);
                } else if (SendMessageScreen.instance != null) {
                    SendMessageScreen.instance.onItemChanged(attemptingSelect);
                }

            }
        }
    }

    public final void playVoice() {
        int selectedItem;
        Chat attemptingSelect = currentPage();
        if (TextInputField.mode == 0 && (selectedItem = attemptingSelect.cursor) >= 0 && selectedItem < attemptingSelect.items.size()) {
        	
        	VoiceClip voiceClip;
            int[] line = (int[]) attemptingSelect.segments.elementAt((voiceClip = (VoiceClip) attemptingSelect.items.elementAt(selectedItem)).position);
            int top = this.getAbsoluteY();
            if (!(line[2] + top - attemptingSelect.index + UiConstants.smallFont.getHeight() >= top + 2 && line[2] + top - attemptingSelect.index <= top + 2 + this.height - 4)) {
                return;
            }

            if (voiceClip.isLoaded()) {
            	FileSaver.saveFile(voiceClip.host + ".amr", 0, voiceClip.getData());
            } else {
                this.selectLine(true);
            }

        }
    }

    public final boolean keyReleased(int keyCode) {
        return false;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void prepareSelection(Chat curretn, boolean force) {
        Vector segments;
        int size = (segments = curretn.segments).size();

        if (size > 0) {
            int[] last = (int[]) segments.elementAt(size - 1);
            int gap = (last[0] & 15) == 1 && MediaManager.visible ? (int) MediaManager.emotionRes.iconHeight : UiConstants.smallFont.getHeight();
            curretn.index = last[2] + gap - this.height + 2;
            if (curretn.index < -2) {
            	curretn.index = -2;
            }

            curretn.cursor = curretn.items.size();
            curretn.anchor = -1;
            
            if (this.active && curretn.visible) {
                SoftKeyMenu.keyPressed(GameCanvas.instance.getKeyCode(6));
            }
            
            if (force) {
            	requestLayout();
            }

        }
    }

    private boolean scrollDown() {
        if (currentPage() != null && currentPage().segments != null && currentPage().segments.size() > 0) {
            Vector segments;
            int[] last = (int[]) (segments = currentPage().segments).elementAt(segments.size() - 1);
            
            int gap = (last[0] & 15) == 1 && MediaManager.visible ? (int) MediaManager.emotionRes.iconHeight : UiConstants.smallFont.getHeight();
            if (currentPage().index < last[2] + gap - this.height) {
            	for (int i = 0; i < segments.size(); i++) {
                    int[] cur;
                    if ((cur = (int[]) segments.elementAt(i))[2] + gap > currentPage().index + this.height) {
                    	currentPage().index = cur[2] + 2;
                        if (currentPage().index + this.height > last[2] + gap) {
                        	currentPage().index = last[2] + gap - this.height + 2;
                        }
                        
                        GameCanvas.instance.repaint();
                        
                        return true;
                    }
                }

            }
            
        }

        return false;
    }

    private boolean scrollUp() {
        if (currentPage() != null && currentPage().segments != null && currentPage().segments.size() > 0) {
            Vector segments = currentPage().segments;
            int top = currentPage().index;

            for (int i = segments.size() - 1; i >= 0; i--) {
                int[] line = (int[]) segments.elementAt(i);
                int lineHeight = (line[0] & 15) == 1 && MediaManager.visible ? (int) MediaManager.emotionRes.iconHeight : UiConstants.smallFont.getHeight();
                int max;
                if ((max = Math.max(-2, line[2] + lineHeight - this.height + 2)) < top) {
                	currentPage().index = max;
                    GameCanvas.instance.repaint();
                    break;
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
