/*
 * Checks what a first start sends to the online request and that the skins it caches on external
 * storage spare the next start a download, and that a start with no app id sends nothing.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AirAdTestBase {

	@Test
	public void startSendsTheDeviceAndCachesTheSkinsForTheNextStart() throws Exception {
		mountStorage();
		start("10001");
		// The server sends a skin list only while the sent FV differs from its skinVersion, and a
		// stored FV of 2 shows the list was saved.
		waitFor("skins cached", () -> PreferenceStore.getInstance(activity).getInt("FV") == 2);
		JSONObject online = server.bodies("online").get(0);
		assertEquals("10001", online.getString("AI"));
		// No skins are stored yet, so FV is 0 and the server answers with the full skin list in
		// RL.
		assertEquals("0", online.getString("FV"));
		assertEquals("robolectric", online.getString("D"));
		assertEquals("airAD", online.getString("AN"));
		assertTrue(server.requests.contains("GET skin/close.png"));
		assertNotNull(AdState.closeButtonImage);
		assertNotNull(AdState.adCorner);
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".airAD/1.2.6/banner_fg").isFile());

		BannerAdManager.getExistingInstance().stopAd();
		waitFor("stopped", () -> BannerAdManager.getExistingInstance() == null);
		// Clearing the image and the request log makes the second start prove the image is loaded
		// again without a GET.
		AdState.closeButtonImage = null;
		server.requests.clear();
		start("10001");
		waitFor("second online", () -> AdState.enabled);
		// The stored version now matches, so RL comes back empty and close.png must come from the
		// cache.
		assertEquals("2", server.bodies("online").get(0).getString("FV"));
		assertFalse(server.requests.contains("GET skin/close.png"));
		assertNotNull(AdState.closeButtonImage);
	}

	@Test
	public void withoutAnAppIdNothingIsRequestedAndTheSdkStops() throws Exception {
		start(null);
		idle();
		assertTrue(ShadowLog.getLogsForTag("airAD").stream().anyMatch(log -> log.msg.contains("APPID")));
		assertNull(BannerAdManager.getExistingInstance());
		// The pause gives any background request time to arrive before the empty request log is
		// checked.
		Thread.sleep(200);
		assertTrue(server.requests.isEmpty());
	}
}
