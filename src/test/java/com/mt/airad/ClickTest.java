/*
 * Taps banner ads and checks which Intent the SDK starts for each action code: the content screen,
 * a call, an SMS, a mail or a web page. When the data or the device does not allow the action,
 * nothing is started. tapAd restarts the SDK for each case with one ad served for the next ad
 * request.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ClickTest extends AirAdTestBase {

	@Test
	public void tappingAContentAdHidesTheBannerAndOpensTheContentScreen() throws Exception {
		start("10001");
		Intent started = showAndTap();
		assertEquals(MultiAD.class.getName(), started.getComponent().getClassName());
		assertEquals(server.base() + "pages/content.html", started.getStringExtra("adURL"));
		assertEquals("101", started.getStringExtra("adID"));
		// The banner reports the click before it dismisses itself.
		assertTrue(calls.indexOf("onAdBannerClicked") < calls.indexOf("onAdBannerDidDismiss"));
		// Opening the content screen counts no adShow at the tap; ContentScreenTest shows it is
		// sent once the page loads.
		assertEquals(0, server.bodies("adShow").size());
	}

	@Test
	public void eachActionStartsItsIntentOnlyWhenItCan() throws Exception {
		Intent call = tapAd("1", "10086", "", "");
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		// A call ad counts its show with adShow for ad 7 at the tap itself.
		waitFor("adShow", () -> server.requests.contains("adShow {\"ID\":\"7\"}"));

		Intent sms = tapAd("2", "10086", "", "Hi");
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("Hi", sms.getStringExtra("sms_body"));

		Intent mail = tapAd("3", "ads@mail.example", "Offer", "More");
		assertEquals("mailto:ads@mail.example?subject=Offer&body=More", mail.getDataString());

		Intent page = tapAd("4", "http://www.example.com/offer", "", "");
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.example.com/offer", page.getDataString());

		// An action-4 ad whose AU object lacks BODY starts nothing.
		assertNull("AU without BODY", tapAd("4", "http://www.example.com/offer", "", null));
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertNull("no SIM", tapAd("1", "10086", "", ""));

		// With activity checking on, Robolectric resolves each Intent, so a mail Intent that no
		// installed app handles starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull("no mail app", tapAd("3", "ads@mail.example", "Offer", "More"));
	}

	/** Starts the SDK afresh with one ad of this action and taps it. */
	private Intent tapAd(String action, String address, String subject, String body) throws Exception {
		// Stopping and then resetting clears the singletons, recorded calls and server log, so
		// each tap sees a fresh SDK.
		stopSdk();
		resetSdk();
		// For example, ("2", "10086", "", "Hi") gives {"ADDR":"10086","SUB":"","BODY":"Hi"}, while
		// a null body leaves out the BODY key entirely.
		String au = "{\"ADDR\":\"" + address + "\",\"SUB\":\"" + subject + "\"" + (body == null ? "" : ",\"BODY\":\"" + body + "\"") + "}";
		server.answerOnce("ad", "{\"STEP\":\"1\",\"CF\":\"1\",\"MSG\":\"\",\"HN\":\"" + server.base() + "\",\"IDL\":[{\"ID\":\"7\",\"AA\":\""
				+ action + "\",\"BT\":\"0\",\"BU\":\"pages/banner.html\",\"AU\":" + au + "}]}");
		start("10001");
		return showAndTap();
	}
}
