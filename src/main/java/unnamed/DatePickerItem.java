/*
 * A date entry component that shows a calendar date as zero-padded year-month-day text, edited one
 * field at a time with number keys or through a native DateField form. Key presses drive a small
 * state machine: the first digit or FIRE arms editing and loads the current field's value into the
 * input buffer. After that, digits fill the buffer, LEFT and RIGHT commit it and move between
 * fields, and soft-left or FIRE commits it and leaves editing. commitInput sends the buffer to
 * applyYear, applyMonth or applyDay, which clamp the value and keep the day within daysInMonth.
 * paint draws the uncommitted buffer in place of the edited field, and pointer presses open the
 * form and turn taps into synthetic key presses.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class DatePickerItem extends Component implements CommandListener {
     
    /**
     * Indexed by fieldIndex: four digits for the year and two for month and day. A digit typed
     * into a full buffer starts a fresh buffer holding just that digit.
     */
    private static int[] maxDigits = { 4, 2, 2 };
    /**
     * Compared with mode in onKeyPressed: when they match, RIGHT can reach the day field;
     * otherwise it stops at the month.
     */
    public static int defaultMode = 0;
    private int mode;

    /**
     * 0 is the year, 1 the month and 2 the day; it picks the buffer cap, the highlight rectangle
     * and the apply method commitInput uses.
     */
    private int fieldIndex;
    /**
     * Holds only decimal digits, from resetInput or the number keys, because paint and commitInput
     * parse it with Integer.parseInt.
     */
    private StringBuffer input;
    public Calendar calendar;
    public String dateText;

    public boolean enabled = true;
    public int unfocusedColor = 0x808080;
    public int focusColor = 0xbdeafd;
    /**
     * editing and armed are toggled together in onKeyPressed and cleared together in deselect and
     * commandAction.
     */
    public boolean editing = false;
    public boolean armed = false;
    public boolean cursorVisible = true;
    public long lastBlinkTime = System.currentTimeMillis();
    private String savedText;
    /**
     * Recomputed from getAbsoluteX() on each press in onPointerPressed. They are the
     * tap ranges used by onPointerPressed.
     */
    public int[] fieldStartX = {
    		getAbsoluteX()+2, 
    		getAbsoluteX()+2+font.stringWidth("0000-"), 
    		getAbsoluteX()+2+font.stringWidth("0000-00-")};

    /**
     * Each range is half-open, from start inclusive to end exclusive, and all ends are measured
     * from the text's left edge, so the month range covers the "00" after "0000-".
     */
    public int[] fieldEndX = {fieldStartX[0]+font.stringWidth("0000"), 
    		                  fieldStartX[0]+font.stringWidth("0000-00"),
    		                  fieldStartX[0]+font.stringWidth("0000-00-00")};

    public DateField dateField;

    /**
     * The calendar starts at the current time; mode decides whether the day field can be reached
     * with RIGHT.
     */
    public DatePickerItem(int mode) {
        super();
        input = new StringBuffer(4);
        this.mode = mode;
        calendar = Calendar.getInstance();
        updateText();
    }

    private void updateText() {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1; for example, year 2024, month index 2 and
        // day 5 give "2024-03-05".
        dateText = StringUtil.concat(new String[] { Integer.toString(year),"-", month > 9 ? "" : "0", Integer.toString(month),"-", day > 9 ? "" : "0" , Integer.toString(day) });
    }

    public final boolean isEnabled() { return enabled; }
    /**
     * Font height plus two pixels of padding above and below.
     */
    public final int getHeight2() { return font.getHeight() +4; }

    public final void setParent(ItemPanel itemList) {
        super.setParent(itemList);
        // Registers with MainCanvas only when attached to a non-null parent.
        if (itemList != null)
            MainCanvas.addComponent(this);

    }
	public final void paint(Graphics g) {
		int x = getAbsoluteX();
		int y = getAbsoluteY();

		// total background
		if ((color != 0xffffff)) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}

		// Draw the background if the component is selected
		if (selected && !editing) {
			g.setColor(focusColor);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
		// Component border
		int border = enabled ? style : unfocusedColor;
		g.setColor(border);
		g.drawRect(x, y, width - 1, height - 1);

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Narrows the clip to the inner area so shifted text cannot overdraw the border; the saved
		// clip is restored after drawing.
		g.clipRect(x + 2, y + 1, width - 4, height - 2);

		int yeartemp = calendar.get(Calendar.YEAR);
		int monthtemp = calendar.get(Calendar.MONTH) + 1;
		int daytemp = calendar.get(Calendar.DAY_OF_MONTH);

		// While editing, the typed buffer replaces the field's value, so typing "1" in the month
		// shows "-01-" before anything is committed; an empty buffer shows 0.
		if (this.editing) {
			int value = 0;
			if (input.length() > 0) {
				value = Integer.parseInt(input.toString());
			}
			// Update the corresponding date part based on the fieldIndex
			if (fieldIndex == 0) {
				yeartemp = value;
			} else if (fieldIndex == 1) {
				monthtemp = value;
			} else if (fieldIndex == 2) {
				daytemp = value;
			}
		}
		// Pad the year to four digits
		String dateTextTemp = "";
		// Pads the year to four digits so the "0000-" and "0000-00-" offsets used for the
		// highlight and tap ranges line up with the drawn text.
		if (yeartemp < 10) {
			dateTextTemp = "000";
		} else if (yeartemp < 100) {
			dateTextTemp = "00";
		} else if (yeartemp < 1000) {
			dateTextTemp = "0";
		}

		dateText = StringUtil.concat(new String[] {dateTextTemp,Integer.toString(yeartemp),"-", monthtemp > 9 ? "" : "0",Integer.toString(monthtemp),"-", daytemp > 9 ? "" : "0",Integer.toString(daytemp) });
		int textWidth = font.stringWidth(dateText);
		int minTextX = x + 2;
		int minTextY = y + (height / 2) - font.getHeight() / 2;
		// When the text is wider than the inner width less 11 reserved pixels, it is shifted left
		// so that its right end sits 11 pixels inside the right padding.
		if (textWidth > width - 2 - 2 - 11) {
			minTextX = x + width - 2 - 11 - textWidth;
		}

			if (editing) {
				// Highlight the field being edited
				g.setColor(focusColor);

				switch (fieldIndex) {
				case 0:
					g.fillRect(minTextX-1, minTextY, font.stringWidth("0000"), height-4);
					break;
				case 1:
					g.fillRect(minTextX + font.stringWidth("0000-")-1, minTextY, font.stringWidth("00"), height-4);
					break;
				case 2:
					g.fillRect(minTextX +font.stringWidth("0000-00-")-1, minTextY, font.stringWidth("00"), height-4);
					break;
				}
			}

			// Draw the text
			g.setColor(border);
			MainCanvas.drawString(g, dateText, minTextX, minTextY+2, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(clipX, clipY, clipW, clipH);
	}
	

    /**
     * Returns false when detached or not showing; otherwise it flips cursorVisible at most every
     * 500 ms, asks the parent to repaint and returns true.
     */
    public final boolean isAlive(){
        if (parent == null)
            return false;
        if (!isShowing())
            return false;
        boolean needPaint = false;
        if (System.currentTimeMillis() - lastBlinkTime > 500) {
            cursorVisible = !cursorVisible;
            lastBlinkTime = System.currentTimeMillis();
            needPaint = true;
        }
        if (needPaint)
            notifyParent();
        return true;
    }

    public final boolean onKeyPressed(int keyCode) {

    	// While editing, UP and DOWN are swallowed unless they come from keys 2 or 8, which must
    	// still reach the digit handling below.
    	if((MainCanvas.instance.getGameAction(keyCode) == Canvas.UP && keyCode != Canvas.KEY_NUM2)||MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
    		if(editing)
    		return true;
    	}
    	
    	if (editing && savedText == null) {
            savedText = dateText;
        }
        // comparison result is not used
        dateText.equals(savedText);
        
        // Entering edit mode reloads the buffer from the calendar, so the digit that armed the
        // field is not itself typed.
        if (!armed && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) ||
        		MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) && keyCode != Config.keySoftLeft && keyCode != Config.keySoftRight) {
            resetInput();
            editing = !editing;
            armed = !armed;
            notifyParent();
            return true;
        } else if (armed && (keyCode == Config.keySoftLeft ||MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE)) {
                commitInput();
                editing = !editing;
                armed = !armed;
                notifyParent();
                return true;
        } else if (editing) {
        
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Example: a full year buffer "2024" followed by 7 becomes "7", and the next digits
            // append after it.
            if (input.length() < maxDigits[fieldIndex])
                input.append(keyCode - Canvas.KEY_NUM0);
            else {
            	input.setLength(0);
            	input.append(keyCode - Canvas.KEY_NUM0);
            } 
            notifyParent();
        } else if (keyCode == Config.keyOk && input.length() > 0) {
            input.deleteCharAt(input.length() - 1);
            notifyParent();
        } else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT || MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) {
            // The buffer is committed and clamped before the field moves, and resetInput
            // afterwards loads the new field's calendar value.
            commitInput();
            notifyParent();
            
            if (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT) {
                if (fieldIndex > 0) {
                	fieldIndex--;
                }
        }
            else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) {
                if (mode == defaultMode) {
                    if (fieldIndex < 2) 
                    	fieldIndex++;
                } else if (fieldIndex < 1) 
                	fieldIndex++;
                } 
            resetInput();
            
        } else return false;
        notifyParent();
        return true;
        }
        return false;
    }
    /**
     * Loads the calendar's value for the current field as text: month and day are padded to two
     * digits (May gives "05"), and the year is left unpadded.
     */
    private void resetInput() {
        input.setLength(0);
        int temp;
        // Reset the input buffer based on the current field index
        if (fieldIndex == 0) {
            // Year
            input.append(calendar.get(Calendar.YEAR));
        } else if (fieldIndex == 1) {
            // Month
        	temp = calendar.get(Calendar.MONTH) + 1;
        	if(temp<=9)
        	input.append("0");
            input.append(temp);
        } else if (fieldIndex == 2) {
            // Day
        	temp = calendar.get(Calendar.DAY_OF_MONTH);
        	if(temp<=9)
        	input.append("0");
            input.append(temp);
        }
    }
    /**
     * An empty buffer commits 0, which clamps to the lower bound. The result is -1 when nothing
     * was clamped, 0 for the year, 1 for the month and 2 when the day changed. The month buffer is
     * 1-based, so it is decremented first.
     */
    public final int commitInput() {
        	int text = 0;
        	if(input.length() != 0)
            text = Integer.parseInt(input.toString());
            switch (fieldIndex) {
                case 0:
                    return applyYear(text);
                case 1:
                	text--;
                    return applyMonth(text);
                case 2:
                    return applyDay(text);
                default:
                    return -1;
            }
    }

    /**
     * Clamps the year to between the current year minus 100 and the current year minus 1. A 29
     * February moved into a non-leap year becomes 28, and the return value then becomes 2,
     * replacing 0.
     */
    private int applyYear(int year) {
    	int clamped = -1;
    	Calendar now = Calendar.getInstance();
    	if(year < (now.get(Calendar.YEAR)-100)) {
    		year = now.get(Calendar.YEAR)-100;
    		clamped = 0;
    	}else if(year > (now.get(Calendar.YEAR)-1)) {
    		year = now.get(Calendar.YEAR)-1;
    		clamped = 0;
    	}
        calendar.set(Calendar.YEAR, year);
        
        int maxDay = daysInMonth(year, calendar.get(Calendar.MONTH));
        if (calendar.get(Calendar.DAY_OF_MONTH) > maxDay) {
            calendar.set(Calendar.DAY_OF_MONTH, maxDay);
            clamped = 2;
        }
       
        return clamped;
    }

    /**
     * Takes a zero-based month: typing 13 arrives as 12 and clamps to 11, December, and the day is
     * then cut to that month's length.
     */
    private int applyMonth(int month) {
    	int clamped = -1;
    	if(month <0) {
    		month = 0;
    		clamped = 1;
    	}else if(month >11) {
    		month = 11;
    		clamped = 1;
    	}
        calendar.set(Calendar.MONTH, month);
        // Adjust the day if it exceeds the maximum day of the new month
        int maxDay = daysInMonth(calendar.get(Calendar.YEAR), month);
        if (calendar.get(Calendar.DAY_OF_MONTH) > maxDay) {
            calendar.set(Calendar.DAY_OF_MONTH, maxDay);
            clamped = 2;
        }
        return clamped;
    }

    /**
     * The day is clamped to between 1 and the current month's length before being set; for
     * example, 31 in April becomes 30.
     */
    private int applyDay(int day) {
    	int clamped = -1;
    	int maxDay = daysInMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    	if(day <=0) {
    		day = 1;
    		clamped = 2;
    	}else if(day >maxDay) {
    		day = maxDay;
    		clamped = 2;
    	}
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return clamped;
    }
    
    /**
     * The month is zero-based, hence month + 1. Century years are leap years only when divisible
     * by 400, so 1900 gives 28 and 2000 gives 29; out-of-range months give 31.
     */
    private int daysInMonth(int year,  int month) {
        switch (month + 1) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                // February
                if ((year % 100) == 0) {
                    if ((year % 400) == 0) // leap year
                        return 29;
                    else
                        return 28;
                } else {
                    if ((year % 4) == 0) // leap year
                        return 29;
                    else
                        return 28;
                }
            default:
                return 31;
        }
    }

    /**
     * Repeated UP and DOWN are consumed while editing; unlike onKeyPressed, there is no exception
     * here for keys 2 and 8.
     */
    public final boolean onKeyRepeated(int keyCode) {
    	if((MainCanvas.instance.getGameAction(keyCode) == Canvas.UP ||MainCanvas.instance.getGameAction(keyCode) == Canvas.DOWN)&& editing)
    		return true;
    	else
    		return false;
    }

    /**
     * Expects "year-month-day", optionally followed by a space and more text; "1990-07-04 00:00"
     * sets month index 6 and day 4. Input with fewer than two dashes makes substring throw, and
     * dateText is only refreshed on the next paint.
     */
    public final void setDate(String date) {
        Calendar c;
        
        int tIndex;
        String year;
        String month;
        String day;
        int firstTIndex;
        if ((firstTIndex = date.indexOf(" ")) > 0) {
        	date = date.substring(0, firstTIndex);
        }
        tIndex = date.indexOf("-");
        year = date.substring(0, tIndex);
        date = date.substring(tIndex + 1);
        tIndex = date.indexOf("-");
        month = date.substring(0, tIndex);
        day = date.substring(tIndex + 1);
        c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.parseInt(year));
        c.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        calendar = c;
    }

    /**
     * Field state is kept when the pressed component is any DatePickerItem, this one included;
     * otherwise any uncommitted digits are discarded by reloading the buffer.
     */
    public final void deselect() {
        if (!(Component.pressedComponent instanceof DatePickerItem)) {
            fieldIndex = 0;
            if (editing)
                resetInput();
            editing = false;
            armed = false;
            
        }
        selected = false;
    }

    /**
     * Recomputes the tap ranges from the current position, opens the native form, and then sends a
     * synthetic key. FIRE toggles editing, while LEFT or RIGHT steps toward the tapped field. For
     * a two-field jump, fieldIndex is first set to the month and reloaded so that one step lands
     * on the target: editing the day and tapping the year commits the month and moves to 0.
     */
    public final boolean onPointerPressed(int x, int y) {
        if (!enabled) {
            return false;
        }
        if(contains(x, y)) {
        	int ax = getAbsoluteX();
        	fieldStartX = new int[] {ax+2, ax+2+font.stringWidth("0000-"), ax+2+font.stringWidth("0000-00-")};
        	fieldEndX = new int[] {fieldStartX[0]+font.stringWidth("0000"), fieldStartX[0]+font.stringWidth("0000-00"), fieldStartX[0]+font.stringWidth("0000-00-00")};
        	setActive(true);
        showDatePicker();
        int code = Canvas.FIRE;
        	if (x >= fieldStartX[0] && x < fieldEndX[0]) {
                // Year selected
                if (fieldIndex == 2) {
                    fieldIndex = 1;
                    resetInput();
                    code = Canvas.LEFT;
                } else if (fieldIndex == 1) {
                    code = Canvas.LEFT;
                }} else if (x >= fieldStartX[1] && x < fieldEndX[1]) {
                // Month selected
                if (fieldIndex == 0) {
                	code = Canvas.RIGHT;
                } else if (fieldIndex == 2) {
                    code = Canvas.LEFT;
                }} else if (x >= fieldStartX[2] && x < fieldEndX[2]) {
                // Day selected
                if (fieldIndex == 0) {
                	fieldIndex = 1;
                    resetInput();
                    code = Canvas.RIGHT;
                } else if (fieldIndex == 1) {
                    code = Canvas.RIGHT;
                }
            }
        	this.onKeyPressed(MainCanvas.instance.getKeyCode(code));
        // Set after the key is handled, so that a later deselect keeps this item's field state.
        this.pressedComponent = this;
        return true;
        }
        return false;
    }

	public final void commandAction(Command c, Displayable d) {
	    // Both OK and EXIT come from the Form; only OK copies the DateField date into
	    // calendar.
	    if (d instanceof Form) {
	        if (c.getCommandType() == Command.OK) {
	            Date selectedDate = dateField.getDate();
	            calendar.setTime(selectedDate);
	            updateText();
	        }
	        // Both commands leave edit mode and return the display to the main canvas; a typed but
	        // uncommitted buffer is not applied.
	        editing = false;
	        armed = false;
	        MainCanvas.display.setCurrent(MainCanvas.instance);
	    }
	}

	/**
	 * Builds a fresh form on each call, seeds the DateField with the calendar's time, and makes
	 * this item the listener that receives its commands.
	 */
	public final void showDatePicker() {
	    Form dateFieldForm = new Form("日期");
	    dateField = new DateField("生日", DateField.DATE);
	    dateField.setDate(calendar.getTime());
	    dateFieldForm.append(dateField);
	    Command okCommand = new Command("确定", Command.OK, 1);
	    Command cancelCommand = new Command("退出", Command.EXIT, 1);
	    dateFieldForm.addCommand(okCommand);
	    dateFieldForm.addCommand(cancelCommand);
	    dateFieldForm.setCommandListener(this);
	    MainCanvas.display.setCurrent(dateFieldForm);
	}
}
