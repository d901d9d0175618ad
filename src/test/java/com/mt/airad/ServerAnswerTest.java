/*
 * Checks how the SDK reacts to each kind of answer from the local ad server: an unregistered app
 * id, the codes of a count answer, an online answer with missing keys, and a repeated stop. Each
 * test starts the SDK through the base class, changes one answer with answerOnce or a direct call,
 * then waits on server requests, callbacks, AdState and the singleton manager.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ServerAnswerTest extends AirAdTestBase {

	@Test
	public void anUnknownAppIdFailsAndStopsTheSdk() throws Exception {
		// The server answers CF 0 for any app id apps.json does not list, and this test relies on
		// 99999 being such an id.
		start("99999");
		waitFor("onAirADFailed", () -> calls.contains("onAirADFailed"));
		waitFor("SDK stopped", () -> BannerAdManager.getExistingInstance() == null);
		assertFalse(AdState.enabled);
		assertTrue(server.bodies("ad").isEmpty());
	}

	@Test
	public void aCountAnsweredWithCode2HidesTheBannerAndGoesOnlineAgain() throws Exception {
		// Only the first bannerShow POST gets code 2, because answerOnce is removed when used;
		// later ones get the server's own answer.
		server.answerOnce("bannerShow", "{\"STEP\":\"1\",\"CF\":\"2\",\"MSG\":\"\"}");
		start("10001");
		finishPage(1);
		// A second online request shows that code 2 made the SDK go online again and not stop.
		waitFor("online again", () -> server.requests.stream().filter(r -> r.startsWith("online ")).count() == 2);
		assertEquals(View.GONE, activity.ad.getVisibility());
		waitFor("enabled again", () -> AdState.enabled);
		assertSame(BannerAdManager.getExistingInstance(), activity.ad.manager);
	}

	@Test
	public void countCode1ChangesNothingAndAnyOtherCodeStops() throws Exception {
		start("10001");
		waitFor("online", () -> AdState.enabled);
		BannerAdManager manager = activity.ad.manager;
		// The count answer is passed straight to the manager as a map, without going through the
		// server.
		HashMap<String, String> answer = new HashMap<String, String>();
		answer.put("CF", "1");
		manager.handleCountResponse(answer);
		idle();
		assertSame(manager, BannerAdManager.getExistingInstance());
		answer.put("CF", "3");
		manager.handleCountResponse(answer);
		idle();
		assertNull(BannerAdManager.getExistingInstance());
	}

	@Test
	public void anOnlineAnswerMissingAKeyIsRetried() throws Exception {
		// This online answer lacks MSG, FV, HN, RL and NU, so the SDK must log the failure and ask
		// once more; the retry gets the server's full answer.
		server.answerOnce("online", "{\"STEP\":\"1\",\"CF\":\"1\"}");
		start("10001");
		waitFor("online after a retry", () -> AdState.enabled && server.requests.contains("GET skin/close.png"));
		assertEquals(2, server.bodies("online").size());
		assertTrue(ShadowLog.getLogsForTag("airAD").stream().anyMatch(log -> log.msg.contains("Online failed")));
	}

	@Test
	public void stopRunsOnceAndTheNextStartBuildsAFreshManager() throws Exception {
		start("10001");
		waitFor("online", () -> AdState.enabled);
		BannerAdManager manager = activity.ad.manager;
		// The second stopAd must do nothing, which the single "airAD closed" log checks.
		manager.stopAd();
		manager.stopAd();
		idle();
		assertEquals(View.GONE, activity.ad.getVisibility());
		assertNull(manager.bannerTimer);
		assertNull(manager.requestTimer);
		assertFalse(AdState.enabled);
		assertNull(AdState.getInstance().getCurrentAd());
		assertEquals(1, ShadowLog.getLogsForTag("airAD").stream().filter(log -> log.msg.contains("airAD closed")).count());
		assertNull("the next getInstance builds a fresh manager", BannerAdManager.getExistingInstance());
	}
}
