package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 多点触模文字输入组件，继承自MultiTapTextField。
 */

public final class TextInputField extends MultiTapTextField {
    /**
     * 当前输入模式
     * <BR>0：普通文字输入模式。
     * <BR>1：录音模式，显示录音时间。
     * <BR>2：下载语音，显示下载进度。
     */
    public static int mode = 0;
    
    /**
     * 当前会话
     */
    public Chat chatSession;
    
    /**
     * 录音进度条宽度。
     */
    public long progressWidth;
    /**
     * 录音时间，单位毫秒。
     */
    public long countdownMillis;
    
    public static String pendingText = null;
    
    public static String[] recentTexts = new String[5];
	
    public static String[] savedTexts = new String[5];
    
    public static int recentCount = 0;
    
    public static int savedCount = 0;
            
    /**
     * Starts at 0 because recentCount is still 0 at class initialisation. addHistory sets it to
     * recentCount again, so browsing always starts from the newest entry.
     */
    public static int historyIndex = recentCount;
    
    /**
     * 构造体
     */
    public TextInputField() {
    	super(UiConstants.tagFile);
    }
    
    /**
     * 关联当前聊天会话
     * @param chat 当前会话
     */
    public final void attachSession(final Chat chat) {
    	this.chatSession = chat;//为会话附值
    	text = this.chatSession.text;
		try {
			// Falls back to 400 characters when the "parameters" value is not a number.
			maxLength = Integer.parseInt(ConfigSession.getConfig("parameters",
					(byte) 4));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			maxLength = 400;
		}
		// Text held in pendingText is shown once and then cleared. While reconnecting it is kept
		// for a later attach.
		if(pendingText != null && !ConfigSession.reconnecting) {
			setText(pendingText); //将pendingText中暂存的内容显示出来
			pendingText = null;
		}
    }
    
    /**
     * 
     * @param value 要显示的文字
     */
    public final void setText(String value) {
		// Calls made while showCursor is false are ignored. Field text and session text are only
		// ever changed together here.
		if (showCursor) {
			this.text = value;
			chatSession.text = value;
		}
    }

	/**
	 * Returning false lets the surrounding screen handle the key; returning true consumes it.
	 */
	public final boolean keyPressed(int keyCode) {
		//录音或下载时只处理部分按键
		if (mode != 0) {
			// While recording, only BACK, SEND and FIRE get through. In mode 2 every key is
			// consumed.
			if (mode == 1) {//录音模式
				if (keyCode == UiConstants.COMMAND_ID_BACK
						|| keyCode == UiConstants.COMMAND_ID_SEND
						|| GameCanvas.canvas.getGameAction(keyCode) == Canvas.FIRE) {
					return false;
				}
			}
			return true;
		}
		// 普通输入模式（只显示普通输入框）。
		if (showCursor) {
			int gameAction = GameCanvas.canvas.getGameAction(keyCode);
			// Digit keys 2, 4 and 6 may map to UP, LEFT or RIGHT on some handsets. They are
			// excluded here so they still type characters instead of leaving the field.
			if (gameAction == Canvas.UP && (keyCode != Canvas.KEY_NUM2)
					|| gameAction == Canvas.LEFT && (keyCode != Canvas.KEY_NUM4)//
					|| gameAction == Canvas.RIGHT && (keyCode != Canvas.KEY_NUM6)//
					|| keyCode == UiConstants.COMMAND_ID_BACK
					|| keyCode == UiConstants.COMMAND_ID_SEND) {
				return false;
			}
			if (keyCode == UiConstants.COMMAND_ID_DELETE) {// 退格键
				deleteChar(true);
			} else if (keyCode == UiConstants.COMMAND_ID_MODE && keyCode != Canvas.KEY_NUM8) {// 翻看历史输入
				// Walks backwards through recentTexts and wraps through an empty field. With
				// recentCount 3, presses show index 2, 1, 0, then "", then index 2 again.
				historyIndex--;
				if (historyIndex < 0) {
					//输入框当前值改为空
					text = "";
					historyIndex = recentCount;
				} else {
					// History entries longer than maxLength are cut to fit.
					text = (recentTexts[historyIndex].length() > maxLength) ? recentTexts[historyIndex]
							.substring(0, maxLength)
							: recentTexts[historyIndex];
				}
				requestLayout();
			} else if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.FIRE
					&& keyCode != UiConstants.COMMAND_ID_BACK
					&& keyCode != UiConstants.COMMAND_ID_SEND
					&& keyCode != Canvas.KEY_NUM5) {// 操作键
				// FIRE sends, but KEY_NUM5 is excluded because it stays a text key even when it
				// maps to FIRE.
				return submit();
			} else if (inputMode == UiConstants.tagFile) {
				showTextBox();
			} else {
				if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
					//数字数据输入
					inputDigit(keyCode);
				} else {
					commitPending(true);
				}
			}
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * 绘制输入框，根据不同的输入状态提供不同的绘图界面
     */
    public final void paint(Graphics g) {
		int ix = getAbsoluteX();
		int iy = getAbsoluteY();
		// 16777215 is 0xFFFFFF (white). A white background is not filled at all.
		if (color != 16777215) {
			g.setColor(color);
			g.fillRect(ix, iy, width, height);
		}
		if (active) {
			g.setColor(focusColor);
			g.fillRect(ix + 1, iy + 1, width - 2, height - 2);
		}
		g.setColor(highlighted ? alignment : borderColor);
		g.drawRect(ix, iy, width - 1, height - 1);
		//保存剪切区域，绘制完毕重置
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (mode == 0) {
			g.clipRect(ix + 2, iy + 1, width - 4, height - 2);
			String content = text;
			//如果想显示星号
			if (masked) {
				StringBuffer sb = new StringBuffer(text.length());
				for (int i = 0; i < text.length(); i++) {
					sb.append('*');
				}
				content = sb.toString();
			}
			int drawX;
			int yPosition, xPosition;
			ChatView chatView;
			font = UiConstants.smallFont;
			g.setFont(font);
			drawX = font.stringWidth(content);
			// Text wider than the box is right-aligned so the tail stays visible, leaving 11 px
			// for the cursor. With width 100 and text 120 px, x = ix - 33; the clip hides the
			// overflow.
			if (drawX > width - 4 - 11) {
				xPosition = ix + width - 2 - 11 - drawX;
			} else {
				xPosition = ix + 2;
			}
			yPosition = iy + height / 2 - font.getHeight() / 2;
			// For a chat of kind 4 the text is not drawn, and the cursor sits at the left edge.
			if ((chatView = ChatView.getInstance()) != null
					&& chatView.getCurrent(false).kind == 4) {
				drawX = 0;
			} else {
				GameCanvas.drawText(g, content, xPosition, yPosition, Graphics.TOP
						| Graphics.LEFT);
			}
			if (showCursor && active && cursorVisible) {
				g.fillRect(xPosition + drawX + 1, yPosition, 1, font.getHeight());
				g.setColor(16777215);
			}
			if (pendingChar != 65535) {
				g.drawChar(pendingChar, xPosition + drawX + 1, yPosition, Graphics.TOP
						| Graphics.LEFT);
			}
		} else if (mode == 1) {
			g.setColor(0xB0B0CC); //浅灰蓝色
			g.fillRect(ix + 2, iy + 2, (int) progressWidth, height - 4);
			// 录音时间
			g.setColor(0x000000);//黑色
			// Shows elapsed seconds against a fixed 20 s limit. For example, 7300 ms gives
			// "7s/20s".
			String progress = StringUtil.concat(new String[] {
					Long.toString(countdownMillis / 1000), "s/", Long.toString(20L), "s" });
			GameCanvas.drawText(g, progress, ix + (width >> 1), iy + height / 2
					- font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 2) {
			g.setColor(0xB0B0CC);//浅灰蓝色
			// progress is a percentage of the inner width: progress 50 with width 104 fills 50 px.
			g.fillRect(ix + 2, iy + 2, AudioDownloader.getInstance().progress
					* (width - 4) / 100, height - 4);//总长度的百分比
			g.setColor(0x000000);
			// A totalSize of 0 means the download has not started, so the connecting text is shown
			// instead of a percentage.
			String progress = (AudioDownloader.getInstance().totalSize == 0) ? PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_CONNECTING") : new StringBuffer().append(
					PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_DOWNLOAD")).append(
					" ").append(AudioDownloader.getInstance().progress).append("%").toString();
			GameCanvas.drawText(g, progress, ix + (width >> 1), iy + height / 2
					- font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		// Restores the caller's clip, which was narrowed above for text drawing.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
    
    /**
     * 发送输入框中的内容。
     */
    public final boolean submit() {
		//拿到对话框当前内容，发送
		if (text == null || text.length() == 0) {
			// Empty input is consumed without sending anything.
			return true;
		}
		try {
			//把短语添加到历史记录
			TextInputField.addHistory(text, true);
			final Chat chat = ChatView.getInstance().getCurrent(false);
			Screen chatCtrl = SendMessageScreen.instance.scrollDown(); //获取会话窗口MVC控制器
			chat.addMessage(ConfigSession.localUser, text, true);//在会话窗口显示发出去的消息，方便用户回看自己发的消息
			
			// maxLines picks the channel: 10 sends a chat message, 11 a file transfer, 12 and 13
			// an SMS.
			if (chat.maxLines == 10) {//实时对话
				ConfigSession s = ConfigSession.getInstance();
				s.sendChatMessage(text);
				text = "";//输入框内容清空
			} else if (chat.maxLines == 11) {
				chat.text = "";
				// For kinds 6 and 2 the text goes to every member except the local user and
				// entries already in buddyIndex.
				if (chat.kind == 6 || chat.kind == 2) {
					Enumeration keys = chat.values.keys();
					String s;
					while (keys.hasMoreElements()) {
						s = (String) keys.nextElement();
						if (!s.equals(ConfigSession.localUser)
								&& !ConfigSession.buddyIndex.containsKey(s)) {
							ConfigSession.getInstance().sendFileTransfer(s, text);
						}
					}
				} else {
					ConfigSession.getInstance().sendFileTransfer(chat.key, text);
				}
				
				text = "";//输入框内容清空
			} else if (chat.maxLines == 12 || chat.maxLines == 13) {//只发短信
				chat.text = "";
				//开一条新线程处理剩余步骤
				(new Thread() {
					public final void run() {
						// The text is read and the field cleared before sendSms runs, so that SMS
						// sending happens off the key-handling thread.
						String message = text;
						text = "";
						sendSms(chat, message);
					}
				}).start();
			}
			chatCtrl.prepareSelection(chat, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestLayout();
		return true;
	}
    
	/**
	 * 发送短信 
	 * @param chat
	 * @param text
	 */
	public final void sendSms(Chat chat, String text) {
		try {
			Contact2 buddy1;
			BuddyTree tree = BuddyTree.getInstance();
			buddy1 = tree.getSelected();
			// Without lastMessage, the SMS goes to the "service_no" number as
			// "FS#<number>#<text>". Otherwise it goes straight to the normalized chat key.
			if (buddy1.lastMessage == null) {
				String number = StringUtil.normalize(chat.key); //获取短信接收方的手机号
				StringUtil.send(ConfigSession.getConfig("service_no", (byte) 3),
						StringUtil.concat(new String[] { "FS#", number, "#", text }));
			} else {
				StringUtil.send(StringUtil.normalize(chat.key), text);
			}
		} catch (SecurityException e) {
			// A missing SMS permission is reported inside the chat rather than as an alert.
			chat.addMessage(null,//
					StringUtil.concat(new String[] {
							"由于无短信发送权限，您发送的\"",
							text,
							"\"失败！" }),
					true);
		} catch (Exception e) {
			e.printStackTrace();
			ScreenFlowController.showAlert("短信发送失败", (byte) 1);
		}
	}
		
    /**
     * 发送多媒体消息
     * @param mediaData
     */
    public final void sendMedia(final byte[] mediaData) {
		Screen chatCtrl = null;
		Chat chat = null;
		
		StringUtil.concat(new String[] { "mediaData.length = ",
				Integer.toString(mediaData.length) });
		chat = ChatView.getInstance().getCurrent(false);
		chatCtrl = ((SendMessageScreen)GameCanvas.getCurrent()).scrollDown();
		StringBuffer buffer = new StringBuffer().append("Prinofen_").append(
				ConfigSession.getInstance().formatTimestamp("", "", ""));
		// 显示发送中信息
		chat.addMediaMessage(ConfigSession.localUser,
				StringUtil.concat(new String[] {
						UiConstants.emotionCodes[39][0],
						(new StringBuffer()).append((char) 0).append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_SENDING")).append(
								(char) 1).toString() }), null, mediaData,
				2, true, true, buffer.toString());
		chatCtrl.prepareSelection(chat, true);
		// The field is cleared after the sending entry has been added to the chat.
		text = "";
		requestLayout();
    }
    
    /**
     * Consumes every released key except UP, DOWN, BACK and SEND, so list scrolling and the
     * softkeys still reach the screen.
     */
    public final boolean keyReleased(int keyCode) {
		if (super.keyReleased(keyCode)) {
			return true;
		} else if (GameCanvas.canvas.getGameAction(keyCode) != Canvas.UP
				&& GameCanvas.canvas.getGameAction(keyCode) != Canvas.DOWN
				&& keyCode != UiConstants.COMMAND_ID_BACK
				&& keyCode != UiConstants.COMMAND_ID_SEND) {
			return true;
		} else {
			return false;
		}
		
	}
    
    /**
     * 激活该控件
     */
    public final void activate() {
		ChatView.getInstance();
		active = true;
	}
    
    public final boolean isFocusable() {
		return highlighted;
	}
   
    /**
     * 闲时操作。
     */
    public final boolean isInteractive() {
    	// A field without a parent does no idle work.
    	if (parent == null) {
			return false;
		}
		boolean flag = false;
		// A pending multi-tap character is committed after 1 s with no further key press.
		if (pendingChar != '\uFFFF'
				&& System.currentTimeMillis() - pendingTime > 1000L) {
			commitPending(false);
			flag = true;
		}
		// The cursor toggles every 500 ms; a repaint is requested only when something changed.
		if (System.currentTimeMillis() - blinkTime > 500L) {
			cursorVisible = !cursorVisible;
			blinkTime = System.currentTimeMillis();
			flag = true;
		}
		if (flag) {
			requestLayout();
		}
		return true;
	}

	public final void deactivate() {
		ChatView.getInstance();
		active = false;
	}

	/**
	 * 
	 * @param text 文本内容
	 * @param isPrinofen 为true时记入recentTexts，否则记入savedTexts
	 */
    public static void addHistory(final String text, final boolean isPrinofen) {
		if (isPrinofen) {
			// Reset even when text is a duplicate, so the next history browse starts at the newest
			// entry.
			historyIndex = recentCount;
			for (int j = 0; j < recentCount; j++) {
				// Duplicates are dropped and keep their old position.
				if (recentTexts[j].equals(text)) {
					
					return;
				}
			}
			if (recentCount < recentTexts.length) {
				recentTexts[recentCount] = text;
				recentCount++;
			} else {
				// When full, the oldest entry is dropped: [a,b,c,d,e] plus f gives [b,c,d,e,f],
				// and the count stays 5.
				String[] newArray = new String[5];
				System.arraycopy(recentTexts, 1, newArray, 0, 4);
				newArray[newArray.length - 1] = text;
				recentTexts = newArray;
			}
		} else {
			for (int i = 0; i < savedCount; i++) {
				if (savedTexts[i].equals(text)) {
					return;
				}
			}
			if (savedCount < savedTexts.length) {
				savedTexts[savedCount] = text;
				savedCount++;
			} else {
				String[] newArray = new String[5];
				System.arraycopy(savedTexts, 1, newArray, 0, 4);
				newArray[newArray.length - 1] = text;
				savedTexts = newArray;
			}
		}
	}
	
} // 输入框
