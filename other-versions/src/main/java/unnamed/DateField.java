/*
 * A date entry widget that keeps its value in a Calendar and draws it as zero-padded
 * year-month-day text. FIRE toggles editing: entering copies the current field from the calendar
 * into a digit buffer, and leaving, or moving with left and right, commits that buffer through
 * clampYear, clampMonth or clampDay. These clamps keep the year within the last hundred years and
 * the day within its month. While editing, paint shows the typed digits in place of the current
 * field's value and highlights that field. setDate loads a value from text, and deactivate drops
 * uncommitted digits.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DateField
extends Widget
{
    /**
     * field is the part being edited: 0 year, 1 month, 2 day. fieldX holds the starting x of each
     * segment, measured with the shared font.
     */
    private int field; public DateField(int mode) {
    	this.fieldX = new int[]{this.getAbsoluteX() + 2, this.getAbsoluteX() + 2 + DateField.font.stringWidth("0000" + "-"), this.getAbsoluteX() + 2 + DateField.font.stringWidth("0000" + "-" + "00" + "-")};
        int[] fieldWidth = new int[]{this.fieldX[0] + DateField.font.stringWidth("0000"), this.fieldX[0] + DateField.font.stringWidth("0000" + "-" + "00"), this.fieldX[0] + DateField.font.stringWidth("0000" + "-" + "00" + "-" + "00")};
    	this.input = new StringBuffer(4);
    	this.mode = mode;
    	// Starts at the current date, and updateText builds the initial string from it.
    	this.calendar = Calendar.getInstance();
    	this.updateText();
    }
    public String text; public boolean editing = false; private int mode;
    /**
     * Mode value that enables the day field; in any other mode left and right move only between
     * year and month.
     */
    public static int FULL_DATE = 0;
    /**
     * Buffer length per field, 4 for the year and 2 for month and day; a further digit restarts
     * the buffer.
     */
    public Calendar calendar; private StringBuffer input; private static int[] maxDigits = {4, 2, 2}; public boolean highlighted = true;
    /**
     * updateText pads month and day to two digits, e.g. month 3 gives 03; unlike paint it does not
     * pad the year.
     */
    public int unfocusedColor = 8421504; public int focusedColor = 12446461; public int[] fieldX; private void updateText() {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        this.text = StringUtil.concat(new String[]{Integer.toString(year), "-", month > 9 ? "" : "0", Integer.toString(month), "-", day > 9 ? "" : "0", Integer.toString(day)});
    }
    public final boolean isFocusable() {
    	// Focus follows the highlighted flag, so an unhighlighted field is skipped by container
    	// navigation.
    	return this.highlighted;
    }
    public boolean cursorVisible = true; public final int getHeight2() {
    	// Font height plus 4 pixels of padding around the text inside the border.
    	return DateField.font.getHeight() + 4;
    }
    /**
     * Whenever the field gets a parent it passes itself to GameCanvas.setCurrent; detaching does
     * not.
     */
    public long lastBlinkTime = System.currentTimeMillis(); public final void setParent(Container parent) {
    	super.setParent(parent);
        if (parent != null)
        {
        	GameCanvas.setCurrent(this);
        }
    }

    public final void paint(Graphics graphics) {
        int absoluteX = this.getAbsoluteX();
        int absoluteY = this.getAbsoluteY();
        if (this.color != 16777215)
        {
            graphics.setColor(this.color);
            graphics.fillRect(absoluteX, absoluteY, this.width, this.height);
        }
        // The focus fill appears only when active and not editing; while editing, the current
        // segment gets its own highlight instead.
        if (this.active && !this.editing)
        {
            graphics.setColor(this.focusedColor);
            graphics.fillRect(absoluteX + 1, absoluteY + 1, this.width - 2, this.height - 2);
        }
        // The alignment field serves as the border and text colour when highlighted.
        int color = this.highlighted ? this.alignment : this.unfocusedColor;
        graphics.setColor(color);
        graphics.drawRect(absoluteX, absoluteY, this.width - 1, this.height - 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Text is clipped to the inside of the border, 2 pixels in from left and right and 1 from
        // top and bottom.
        graphics.clipRect(absoluteX + 2, absoluteY + 1, this.width - 4, this.height - 2);
        int year = this.calendar.get(Calendar.YEAR);
        int month = this.calendar.get(Calendar.MONTH) + 1;
        int day = this.calendar.get(Calendar.DAY_OF_MONTH);
        // While editing, the typed digits replace the current field's value so partial entry shows
        // before it is committed; an empty buffer shows 0.
        if (this.editing)
        {
            int number = 0;
            if (this.input.length() > 0)
            {
                number = Integer.parseInt(this.input.toString());
            }
            if (this.field == 0)
            {
                year = number;
            }
            else if (this.field == 1)
            {
                month = number;
            }
            else if (this.field == 2)
            {
                day = number;
            }
        }
        // pad the year to four digits
        String text = "";
        // E.g. year 5 becomes 0005 and 123 becomes 0123; four-digit years get no prefix.
        if (year < 10) {
        	text = "000";
        } else if (year < 100) {
        	text = "00";
        } else if (year < 1000) {
        	text = "0";
        }
        // this.text is rebuilt on every paint, so keyPressed compares lastText against the value
        // last drawn.
        this.text = StringUtil.concat(new String[]{text, Integer.toString(year), "-", month > 9 ? "" : "0", Integer.toString(month), "-", day > 9 ? "" : "0", Integer.toString(day)});
        int textWidth = this.font.stringWidth(this.text);
        int x = absoluteX + 2;
        // Text that does not fit is right-aligned, leaving 13 pixels on the right, e.g. width 100
        // and text 90 wide give x = absoluteX - 3.
        if (textWidth > this.width - 4 - 11)
        {
            x = absoluteX + this.width - 2 - 11 - textWidth;
        }
        // Centres the font vertically in the box; the text itself is drawn 2 pixels lower.
        int y = absoluteY + this.height / 2 - this.font.getHeight() / 2;
        if (this.editing)
        {
            graphics.setColor(this.focusedColor);
            switch (this.field)
            {
            case 0:
                // The highlight spans the width of the placeholder digits, so it matches the
                // padded segment.
                graphics.fillRect(x - 1, y, this.font.stringWidth("0000"), this.height - 4);
                break;
            case 1:
                graphics.fillRect(x + this.font.stringWidth("0000" + "-") - 1, y, this.font.stringWidth("00"), this.height - 4);
                break;
            case 2:
                graphics.fillRect(x + this.font.stringWidth("0000" + "-" + "00" + "-") - 1, y, this.font.stringWidth("00"), this.height - 4);
                break;
            default:
                graphics.setColor(color);
                GameCanvas.drawText(graphics, this.text, x, y + 2, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
        }
        graphics.setColor(color);
        GameCanvas.drawText(graphics, this.text, x, y + 2, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * Reports whether the field has a parent and is attached to the root; when it is, the call
     * also advances the cursor blink and repaints on a toggle.
     */
    public final boolean isInteractive() {
    	if (this.parent == null)
    	{
    		return false;
    	}
    	else if (!this.isAttachedToRoot())
    	{
    		return false;
    	}
    	// toggle the cursor blink every 500 ms
    	boolean flag = false;
        if (System.currentTimeMillis() - this.lastBlinkTime > 500L)
        {
        	this.cursorVisible = !this.cursorVisible;
        	this.lastBlinkTime = System.currentTimeMillis();
            flag = true;
        }
        if (flag)
        {
        	this.requestLayout();
        }
    	return true;
    }
    public final boolean keyPressed(int keyCode) {
    	// Game actions 1 and 6 are UP and DOWN; while editing they are consumed so the container
    	// cannot move focus, except for key codes 50 and 56, the digits 2 and 8, which fall
    	// through to digit entry.
    	if (GameCanvas.instance.getGameAction(keyCode) == 1 && keyCode != 50 || GameCanvas.instance.getGameAction(keyCode) == 6 && keyCode != 56)
        {
    		if (editing)
                return true;
        }
        // lastText captures the text at the first key while editing, and changed becomes true once
        // the drawn text differs from it; neither is reset here.
        if (this.editing && this.lastText == null)
    	{
            this.lastText = this.text;
        }
        if (this.lastText != null && !this.text.equals(this.lastText))
        {
        	this.changed = true;
        }
        // Game action 8, FIRE, toggles editing, but not when it comes from a soft key or key 53,
        // the digit 5, which must reach digit entry.
        if (GameCanvas.instance.getGameAction(keyCode) == 8 && keyCode != UiConstants.leftSoftKey && keyCode != UiConstants.rightSoftKey && keyCode != 53)
        {
            if (this.editing)
            {
            	// Leaving edit mode commits the buffer into the calendar; entering loads the
            	// current field's value so editing starts from it.
            	this.getCurrentValue();
            }
            else
            {
            	this.syncInputFromCalendar();
            }
            this.editing = !this.editing;
            this.requestLayout();
            return true;
        }
        if (this.editing)
        {
            if (keyCode >= 48 && keyCode <= 57)
            {
                // A full buffer restarts with the new digit, e.g. a month buffer of 03 plus 1
                // becomes 1, then 2 makes 12.
                if (this.input.length() < DateField.maxDigits[this.field])
                {
                	this.input.append(keyCode - 48);
                }
                else
                {
                	this.input.setLength(0);
                	this.input.append(keyCode - 48);
                }
                this.requestLayout();
            }
            else if (keyCode == UiConstants.keyBack && this.input.length() > 0)
            {
            	// keyBack removes a digit only when the buffer is non-empty; on an empty buffer it
            	// falls through and is not consumed.
            	this.input.deleteCharAt(this.input.length() - 1);
            	this.requestLayout();
            }
            else
            {
                if (GameCanvas.instance.getGameAction(keyCode) == 2 || GameCanvas.instance.getGameAction(keyCode) == 5)
                {
                	// LEFT (2) and RIGHT (5) commit the field being left before moving, so values
                	// are clamped one field at a time.
                	this.getCurrentValue();
                	this.requestLayout();
                    if (GameCanvas.instance.getGameAction(keyCode) == 2)
                    {
                        if (this.field > 0)
                        {
                        	this.field--;
                        }
                    }
                    else if (GameCanvas.instance.getGameAction(keyCode) == 5)
                    {
                        // The field index stays within 0..2 for FULL_DATE and 0..1 otherwise.
                        if (this.field < (this.mode == DateField.FULL_DATE ? 2 : 1))
                        {
                        	this.field++;
                        }
                    }
                    this.syncInputFromCalendar();
                }
                else
                {
                    // Any other key is left for the container.
                    return false;
                }
            }
            this.requestLayout();
            return true;
        }
        return false;
    }
    /**
     * The year is written unpadded and month and day as two digits, so a loaded month or day
     * already fills its buffer.
     */
    private void syncInputFromCalendar() {
    	this.input.setLength(0);
        if (this.field == 0)
        {
        	this.input.append(this.calendar.get(Calendar.YEAR));
        }
        else if (this.field == 1)
        {
            int month = this.calendar.get(Calendar.MONTH) + 1;
            if (month <= 9)
            {
            	this.input.append("0");
            }
            this.input.append(month);
        }
        else if (this.field == 2)
        {
            int day = this.calendar.get(Calendar.DAY_OF_MONTH);
            if (day <= 9)
            {
            	this.input.append("0");
            }
            this.input.append(day);
        }
    }
    /**
     * Commits the buffer into the calendar and returns which part was adjusted: -1 none, 0 year, 1
     * month, 2 day, with 2 winning when the day was also pulled back. An empty buffer counts as 0
     * and is clamped like any other value.
     */
    public final int getCurrentValue() {
    	int number = 0;
        if (this.input.length() != 0)
        {
            number = Integer.parseInt(this.input.toString());
        }
        switch (this.field)
        {
        case 0:
            return this.clampYear(number);
        case 1:
            // Typed months are 1-based, Calendar months 0-based.
            return this.clampMonth(number - 1);
        case 2:
            return this.clampDay(number);
        default:
            return -1;
        }
    }
    private int clampYear(int year) {
    	int val = -1;
        Calendar calendar = Calendar.getInstance();
        // Limits come from a fresh Calendar, so the edited one does not move them: from 100 years
        // before the current year up to last year.
        if (year < calendar.get(Calendar.YEAR) - 100)
        {
            year = calendar.get(Calendar.YEAR) - 100;
            val = 0;
        }
        else if (year > calendar.get(Calendar.YEAR) - 1)
        {
            year = calendar.get(Calendar.YEAR) - 1;
            val = 0;
        }
        this.calendar.set(Calendar.YEAR, year);
        // A new year or month can leave the day past the month's end, e.g. day 31 in a 30-day
        // month, so the day is pulled back.
        int daysInMonth = DateField.daysInMonth(year, this.calendar.get(Calendar.MONTH));
        if (this.calendar.get(Calendar.DAY_OF_MONTH) > daysInMonth)
        {
        	this.calendar.set(Calendar.DAY_OF_MONTH, daysInMonth);
            val = 2;
        }
        return val;
    }
    private int clampMonth(int month) {
    	int val = -1;
        if (month < 0)
        {
            month = 0;
            val = 1;
        }
        else if (month > 11)
        {
            month = 11;
            val = 1;
        }
        this.calendar.set(Calendar.MONTH, month);
        int daysInMonth = DateField.daysInMonth(this.calendar.get(Calendar.YEAR), month);
        if (this.calendar.get(Calendar.DAY_OF_MONTH) > daysInMonth)
        {
        	this.calendar.set(Calendar.DAY_OF_MONTH, daysInMonth);
            val = 2;
        }
        return val;
    }
    private int clampDay(int day) {
    	int val = -1;
        int daysInMonth = DateField.daysInMonth(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH));
        // The day is limited to 1..daysInMonth for the calendar's current year and month.
        if (day <= 0)
        {
            day = 1;
            val = 2;
        }
        else if (day > daysInMonth)
        {
            day = daysInMonth;
            val = 2;
        }
        this.calendar.set(Calendar.DAY_OF_MONTH, day);
        return val;
    }
    /**
     * month is 0-based. February follows the Gregorian rule: years divisible by 4 are leap years,
     * except century years not divisible by 400.
     */
    private static int daysInMonth(int year, int month) {
        switch (month + 1)
        {
        case 2:
            if (year % 100 == 0)
            {
                return (year % 400 == 0) ? 29 : 28;
            }
            return (year % 4 == 0) ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }
    public final boolean keyReleased(int keyCode){
    	// Only UP and DOWN releases while editing are consumed, matching keyPressed.
    	if (GameCanvas.instance.getGameAction(keyCode) != 1 && GameCanvas.instance.getGameAction(keyCode) != 6 || !this.editing)
        {
    		return false;
        }
        return true;
    }
    /**
     * Accepts year-month-day with a 1-based month and drops anything after the first space; text
     * without two hyphens, or with non-digits, throws. The text field is not rebuilt here; paint
     * regenerates it.
     */
    public final void setDate(String text) {
    	int endIdx;
    	int index;
        if ((endIdx = text.indexOf(" ")) > 0)
        {
        	text = text.substring(0, endIdx);
        }
        index = text.indexOf("-");
        int year = Integer.parseInt(text.substring(0, index));
        text = text.substring(index + 1);
        index = text.indexOf("-");
        int month = Integer.parseInt(text.substring(0, index));
        int day = Integer.parseInt(text.substring(index + 1));
        Calendar calendar;
        (calendar = Calendar.getInstance()).set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // A fresh Calendar replaces the old one, so fields not set here, such as time of day, come
        // from the current time.
        this.calendar = calendar;
    }
    /**
     * Edit state survives only when focusedWidget is a DateField; otherwise the field resets to
     * year and uncommitted digits are discarded by reloading the buffer.
     */
    public boolean changed = false; private String lastText; public final void deactivate() {
    	if (!(focusedWidget instanceof DateField))
        {
        	this.field = 0;
        	if (this.editing)
            {
        		this.syncInputFromCalendar();
            }
        	this.editing = false;
        }
    	this.active = false;
    }
}
