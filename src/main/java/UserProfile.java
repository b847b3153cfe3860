/*
 * Holds one account's profile fields. Gender is stored as a display word and can be read back as a
 * one-letter code. The account checks compare fixed codes, and the birthday and id strings are
 * parsed on demand.
 */
import java.util.Calendar;
import java.util.Date;

public class UserProfile {

	public static int friendPolicy = 0;

	public String nickname = "游客";
	private String gender = "保密";
	/** year-month-day */
	public String birthday = "1983-1-1";
	public String phone;
	public String address;
	public String email;
	/** account id in the form name@domain */
	public String id;
	public String username;
	public String location;
	public String remark;
	public String accountType;
	public String memberLevel;

	public String storage = "rms";

	/**
	 * Maps null, "U", "M" and "F" to display words and stores any other string unchanged.
	 */
	public final void setGender(String gender) {
		if (gender == null)
			this.gender = "保密";
		else if (gender.equals("U"))
			this.gender = "保密";
		else if (gender.equals("M"))
			this.gender = "男";
		else if (gender.equals("F"))
			this.gender = "女";
		else
			this.gender = gender;
	}

	/**
	 * With code true, any stored word other than the three known ones maps to "U", so an unknown
	 * gender set earlier comes back as "U".
	 */
	public final String getGenderCode(boolean code) {
		if (code) {
			if (gender.equals("保密"))
				return "U";
			else if (gender.equals("男"))
				return "M";
			else if (gender.equals("女"))
				return "F";
			else
				return "U";
		} else {
			return gender;
		}
	}

	public final boolean isPremium() {
		if (accountType != null)
			return accountType.equals("300");
		else
			return false;
	}

	public final boolean isSilver() {
		if (memberLevel != null)
			return memberLevel.equals("400");
		else
			return false;
	}

	public final boolean isHighLevel() {
		if (memberLevel != null)
			return memberLevel.equals("600") || memberLevel.equals("500");
		else
			return false;
	}

	/**
	 * Needs "year-month-day" with two dashes and numbers; otherwise substring or parseInt throws.
	 * "1983-1-1" sets year 1983, Calendar.MONTH 0 and day 1, and the time of day stays at the
	 * current time from getInstance.
	 */
	public final Date getBirthday() {
		int idx1 = birthday.indexOf('-');
		int idx2 = birthday.indexOf('-', idx1 + 1);
		int year = Integer.parseInt(birthday.substring(0, idx1).trim());
		int month = Integer.parseInt(birthday.substring(idx1 + 1, idx2).trim());
		int day = Integer.parseInt(birthday.substring(idx2 + 1, birthday.length()).trim());
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return calendar.getTime();
	}
	/**
	 * The id must contain '@': indexOf returns -1 otherwise and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public final void setId(String accountId) {
		this.id = accountId;
		username = this.id.substring(0, this.id.indexOf('@'));
	}
}
