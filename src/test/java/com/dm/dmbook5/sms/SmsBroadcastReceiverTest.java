package com.dm.dmbook5.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.Host;
import com.dm.dmbook5.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The phone confirmation SMS (the job tests type its code by hand; J8 covers only login/password). */
@RunWith(DmTestRunner.class)
public class SmsBroadcastReceiverTest {

	@Test
	public void vcodeSmsBroadcastsAndStoresOnlyTheCode() throws Exception {
		Host.boot();
		Application app = RuntimeEnvironment.getApplication();
		assertNull(new DbHelper(app).getVerificationCode());
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { Host.smsPdu("+79001234567", "DM Book phone confirmation code (VCODE): 4711\n") });
		new SmsBroadcastReceiver().onReceive(app, sms);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(SmsBroadcastReceiver.ACTION_SMS_VERIFICATION_RECIEVED, sent.get(0).getAction());
		assertEquals("4711", sent.get(0).getStringExtra(SmsBroadcastReceiver.EXTRA_SMS_CODE));
		assertNull(sent.get(0).getStringExtra(SmsBroadcastReceiver.EXTRA_SMS_LOGIN));
		assertEquals("only this app gets the code", app.getPackageName(), sent.get(0).getPackage());
		assertEquals("4711", new DbHelper(app).getVerificationCode());
	}

	@Test
	public void loginSmsGoesOnlyToThisApp() throws Exception {
		Host.boot();
		Application app = RuntimeEnvironment.getApplication();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { Host.smsPdu("+79001234567", "DM Book login and password: 89105550001/pw1234\n") });
		new SmsBroadcastReceiver().onReceive(app, sms);

		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(SmsBroadcastReceiver.ACTION_SMS_RECIEVED, sent.getAction());
		assertEquals("pw1234", sent.getStringExtra(SmsBroadcastReceiver.EXTRA_SMS_CODE));
		assertEquals(app.getPackageName(), sent.getPackage());
	}
}
