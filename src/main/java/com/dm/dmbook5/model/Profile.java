/*
 * Holds a user's profile and converts its dates to and from the strings exchanged with the server.
 * Expiration uses the full timestamp pattern of dateFormat. The birthday uses sendingDateFormat
 * for both parsing and formatting, so a date read by setBDay formats back the same way in
 * getBDayAsString. Both string setters treat a null reference and the text "null" as no date, and
 * set null when parsing fails. constructPostParams assembles the editable fields into request
 * parameters.
 */
package com.dm.dmbook5.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Profile extends BaseModel implements Serializable {

	/**
	 * Date format used by server
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss Z");
	
	/**
	 * Day-month-year with hyphens. It parses incoming birthdays and formats the outgoing one.
	 */
	private static final SimpleDateFormat sendingDateFormat = new SimpleDateFormat(
			"dd-MM-yyyy");
	
	private static final String TAG = "Profile";
	
	public static final String FIELD_FIRST_NAME = "first_name";
	public static final String FIELD_LAST_NAME = "last_name";
	public static final String FIELD_GENDER = "gender";
	public static final String FIELD_ZIP = "zip_code";
	public static final String FIELD_BIRTH_DAY = "birthday";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_CITY = "city";
	public static final String FIELD_SUPPORT = "support";
	public static final String FIELD_EXPIRATION = "expiration";
	public static final String FIELD_EXPIRATION_TEXT = "expiration_text";
	public static final String FIELD_PHONE = "phone";
	/**
	 * Unlike the other FIELD_ constants, these two hold photo size labels in width-by-height form.
	 */
	public static final String FIELD_PHOTO_SMALL = "50x62";
	public static final String FIELD_PHOTO_LARGE = "100x125";
	public static final String FIELD_DEFAULT_AVATAR = "default_avatar";

	public static final String GENDER_MALE = "M";
	public static final String GENDER_FEMALE = "F";

    /**
     * Private, so it changes only through the two setExpiration overloads: one takes a Date
     * directly, the other parses a server string.
     */
    private Date   expiration;
    public City city;
    public String email;
    public Region region;
    public Country country;
    public String gender;
    public String zip;
    public Date bDay;
    public String expirationText;
    public String phone;
    public String photoUrlSmall;
    public String photoUrlLarge;
    public String defaultAvatar;
	
	public String support;
	public String firstName;
	public String lastName;
	
	public void setExpiration(String expirationDate) {
		try {
			// Checks for the literal text "null" as well as a null reference, so either one clears
			// the date without reaching parse.
			expiration = ((expirationDate != null)
					&& !expirationDate.equals("null")) ? dateFormat
					.parse(expirationDate) : null;
		} catch (ParseException e) {
			// A malformed string clears any earlier value instead of keeping it, and the failure
			// is only logged.
			expiration = null;
			Log.e(TAG, "Can't parse expiration date: " + expirationDate);
		}
	}

	public void setBDay(String bDay) {
		try {
			// Parses with sendingDateFormat rather than dateFormat, so the input is read as
			// day-month-year.
			this.bDay = ((bDay != null) && !bDay.equals("null")) ? sendingDateFormat
					.parse(bDay) : null;
		} catch (ParseException e) {
			this.bDay = null;
			Log.e(TAG, "Can't parse bDay date: " + bDay);
		}
	}

	public void setExpiration(Date expirationDate) {
		this.expiration = expirationDate;
	}
	
	public String getExpirationAsString() {
		// Returns null when no expiration is set. Otherwise it formats in the same pattern that
		// setExpiration(String) parses.
		return (expiration != null) ? dateFormat.format(expiration) : null;
	}
	
	public String getBDayAsString() {
		return (bDay != null) ? sendingDateFormat.format(bDay) : null;
	}

	public Date getExpiration() {
		return expiration;
	}
	
	public boolean isMale() {
		return GENDER_MALE.equals(gender);
	}
	
	public boolean isFemale() {
		return GENDER_FEMALE.equals(gender);
	}

	public boolean getDefaultAvatar() {
		// True only for the exact lower-case text "true". Null, "TRUE" or any other value gives
		// false.
		return (defaultAvatar != null) ? defaultAvatar.equals("true") : false;
	}
	
	public List<NameValuePair> constructPostParams() {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		// The value is null when bDay is unset, because getBDayAsString returns null in that case.
		parameters.add(new BasicNameValuePair(FIELD_BIRTH_DAY, this.getBDayAsString()));
		// city must be set before this call, since its id is read directly. The id is sent as
		// decimal text.
		parameters.add(new BasicNameValuePair(FIELD_CITY, String.valueOf(city.id)));
		parameters.add(new BasicNameValuePair(FIELD_FIRST_NAME, firstName));
		
        // Gender is the only parameter left out when null. The other null values are still added
        // as pairs.
        if (gender != null) {
            parameters.add(new BasicNameValuePair(FIELD_GENDER, gender));
        }
        
		parameters.add(new BasicNameValuePair(FIELD_LAST_NAME, lastName));
		parameters.add(new BasicNameValuePair(FIELD_ZIP, zip));
		
		return parameters;
	}
}
