/*
 * Reads each SMS in an incoming broadcast and turns its text into a broadcast sent only to this
 * app's package. A message with the "(VCODE):" marker yields a verification code, which is sent
 * with ACTION_SMS_VERIFICATION_RECIEVED, saved through DbHelper, and ends the whole broadcast's
 * processing. Any other message is read after its first colon and split on a slash, and exactly
 * two parts give a login and code sent with ACTION_SMS_RECIEVED.
 */
package com.dm.dmbook5.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.dm.dmbook5.db.DbHelper;

public class SmsBroadcastReceiver extends BroadcastReceiver {

	/*
	 * Identifies broadcast for setting and resetting code and password
	 */
	public final static String ACTION_SMS_RECIEVED = "DM_SMS_RECEIVED_ACTION";

	public final static String EXTRA_SMS_LOGIN = "dm_sms_login";

	public final static String EXTRA_SMS_CODE = "dm_sms_code";

	/*
	 * Identifies broadcast for verifying code
	 */
	public final static String ACTION_SMS_VERIFICATION_RECIEVED = "DM_SMS_VERIFICATION_RECEIVED_ACTION";


	private final static String LOGIN_DATE_START_KEY_WORD = ":";

	public final static String SMS_EXTRA_NAME = "pdus";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle intentExtras = intent.getExtras();
		if (intentExtras != null) {
			// Each element of the pdus array is one raw PDU byte array, decoded into an SmsMessage
			// below.
			Object[] sms = (Object[]) intentExtras.get(SMS_EXTRA_NAME);
			for (int i = 0; i < sms.length; ++i) {
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
				String smsBody = smsMessage.getMessageBody().toString();
				String verifyCode = getCode(smsBody);
				if (verifyCode != null) {
					Intent in = new Intent();
					in.setAction(ACTION_SMS_VERIFICATION_RECIEVED);
					in.setPackage(context.getPackageName());
					in.putExtra(EXTRA_SMS_CODE, verifyCode);
					context.sendBroadcast(in);
					DbHelper db = new DbHelper(context);
					db.setVerificationCode(verifyCode);
					// Returning here skips any remaining PDUs in the same broadcast once a code is
					// found.
					return;
				}
				String[] loginAndPassword = getLoginAndPassword(smsBody);
				if (loginAndPassword != null) {
					String login = loginAndPassword[0].trim();
					String code = loginAndPassword[1].trim();
					Intent in = new Intent();
					in.setAction(ACTION_SMS_RECIEVED);
					in.setPackage(context.getPackageName());
					in.putExtra(EXTRA_SMS_CODE, code);
					in.putExtra(EXTRA_SMS_LOGIN, login);
					context.sendBroadcast(in);
				}
			}
		}

	}

	private String getCode(final String message) {
		String code = null;
		int startVerificationIndex = message.indexOf("(VCODE):");
		if (startVerificationIndex != -1) {
			int startIndex = message.indexOf("(VCODE):");
			// The offset 9 skips the 8-character marker plus one following character, so "(VCODE):
			// 4821\n" gives "4821".
			code = message.substring(startIndex + 9).replace("\n", "");
		}
		return code;
	}

	private String[] getLoginAndPassword(final String msg) {
		String[] loginAndPassword = null;
		int startIndex = msg.indexOf(LOGIN_DATE_START_KEY_WORD);
		if (startIndex != -1) {
			String sLoginAndPass = msg.substring(startIndex + 1);
			sLoginAndPass = sLoginAndPass.replace("\n", "");
			// Only the first colon counts: "Login: user/pw" splits into " user" and "pw", trimmed
			// later, while "a:b/c/d" gives three parts and is rejected below.
			loginAndPassword = sLoginAndPass.split("/");
		}
		// Null here covers both a missing colon and a split that is not exactly two parts.
		if (loginAndPassword == null || loginAndPassword.length != 2) {
			loginAndPassword = null;
		}
		return loginAndPassword;
	}


}
