package com.dm.dmbook5.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The phone confirmation SMS (the job tests type its code by hand; J8 covers only login/password). */
@RunWith(DmTestRunner.class)
public class SmsBroadcastReceiverTest {

	@Test
	public void vcodeSmsBroadcastsAndStoresOnlyTheCode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNull(new DbHelper(app).getVerificationCode());
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu("DM Book phone confirmation code (VCODE): 4711\n") });
		new SmsBroadcastReceiver().onReceive(app, sms);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(SmsBroadcastReceiver.ACTION_SMS_VERIFICATION_RECIEVED, sent.get(0).getAction());
		assertEquals("4711", sent.get(0).getStringExtra(SmsBroadcastReceiver.EXTRA_SMS_CODE));
		assertNull(sent.get(0).getStringExtra(SmsBroadcastReceiver.EXTRA_SMS_LOGIN));
		assertEquals("4711", new DbHelper(app).getVerificationCode());
	}

	/** A UCS-2 SMS-DELIVER PDU from +79001234567. */
	private static byte[] pdu(String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = "79001234567F";
		pdu.write(new byte[] { 0x00, 0x04, 11, (byte) 0x91 });
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x51, 0x50, 0x00, 0x00, 0x00 });
		byte[] ud = text.getBytes("UTF-16BE");
		pdu.write(ud.length);
		pdu.write(ud);
		return pdu.toByteArray();
	}
}
