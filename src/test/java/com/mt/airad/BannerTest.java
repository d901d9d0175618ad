/*
 * Checks the banner end to end against the ad server. It covers ads shown in turn with flips and
 * bannerShow reports, reuse of a WebView, an app that gets no ads, hiding on focus loss, stopping
 * on finish, and hiding when a check finds no loaded page. Each test advances by finishing pages
 * with finishPage and waiting on the listener calls recorded in calls.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;

public class BannerTest extends AirAdTestBase {

	@Test
	public void adsShowInTurnInTheBannerAndAreCounted() throws Exception {
		mountStorage();
		start("10001");
		WebView first = finishPage(1);
		assertEquals(server.base() + "pages/banner.html?ad=101", shadowOf(first).getLastLoadedUrl());
		JSONObject adRequest = server.bodies("ad").get(0);
		// No location has been reported yet, so the ad request carries "0" for longitude and for
		// the place.
		assertEquals("0", adRequest.getString("LO"));
		assertEquals("0", adRequest.getString("P"));
		waitFor("first ad shown", () -> count("onAdBannerDidShow") == 1);
		assertTrue(shadowOf(first).getAnimations().get(0) instanceof AxisFlipAnimation);
		// The ad is received before the banner starts to show it.
		assertTrue(calls.indexOf("onAdReceived") < calls.indexOf("onAdBannerWillShow"));
		assertEquals(View.VISIBLE, activity.ad.getVisibility());
		assertSame(activity.ad.banner, first.getParent());
		assertEquals(View.VISIBLE, first.getVisibility());
		waitFor("bannerShow 101", () -> server.requests.contains("bannerShow {\"ID\":\"101\"}"));

		WebView second = finishPage(2);
		assertEquals(server.base() + "pages/banner.html?ad=102", shadowOf(second).getLastLoadedUrl());
		waitFor("second ad shown", () -> count("onAdBannerDidShow") == 2);
		// The second ad is shown without a flip, so its page records no animation, and the first
		// page is simply made invisible.
		assertTrue(shadowOf(second).getAnimations().isEmpty());
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals(View.INVISIBLE, first.getVisibility());
		waitFor("bannerShow 102", () -> server.requests.contains("bannerShow {\"ID\":\"102\"}"));
		waitFor("third page", () -> LoadedPages.loaded.size() == 3);
		// For the third ad the SDK loads the first WebView again instead of creating a new one.
		assertSame(first, LoadedPages.loaded.get(2));
		assertNull("a reused page shows only once it has loaded again", first.getTag());
		finishPage(3);
		waitFor("third ad flipped in over the second", () -> count("onAdBannerDidShow") == 3);
		// The third ad is animated over a visible page, so the second page flips out first and the
		// first page then flips back in and ends visible.
		assertTrue(shadowOf(second).getAnimations().get(0) instanceof AxisFlipAnimation);
		assertEquals(View.INVISIBLE, second.getVisibility());
		assertEquals(View.VISIBLE, first.getVisibility());
	}

	@Test
	public void anAppWithoutAdsIsToldTheRequestFailed() throws Exception {
		start("10002");
		waitFor("onAdReceivedFailed", () -> calls.contains("onAdReceivedFailed"));
		// The server gives app 10002 no ads, so the listener hears of the failure and no page is
		// ever loaded.
		assertTrue(LoadedPages.loaded.isEmpty());
	}

	@Test
	public void theBannerHidesWhenTheActivityLosesFocusAndStopsWhenItFinishes() throws Exception {
		start("10001");
		// With auto-hide on, losing window focus hides the page and sets the whole AirAD view to
		// GONE.
		activity.ad.setBackgroundAutoHidden(true);
		WebView page = finishPage(1);
		waitFor("ad shown", () -> calls.contains("onAdBannerDidShow"));
		controller.windowFocusChanged(false);
		waitFor("ad hidden", () -> calls.contains("onAdBannerDidDismiss"));
		// hidePage sends WillDismiss and DidDismiss back to back, with nothing in between.
		assertEquals(calls.indexOf("onAdBannerWillDismiss") + 1, calls.indexOf("onAdBannerDidDismiss"));
		assertEquals(View.INVISIBLE, page.getVisibility());
		assertEquals(View.GONE, activity.ad.getVisibility());

		activity.finish();
		// Finishing the host Activity makes the manager drop its singleton.
		waitFor("SDK stopped", () -> BannerAdManager.getExistingInstance() == null);
	}

	@Test
	public void aCheckWithoutALoadedPageHidesTheBanner() throws Exception {
		start("10001");
		finishPage(1);
		waitFor("ad shown", () -> calls.contains("onAdBannerDidShow"));
		// The second page is never finished, so the next check finds no loaded page and dismisses
		// the current one, while the AirAD view itself stays visible.
		waitFor("next page requested", () -> LoadedPages.loaded.size() == 2);
		waitFor("ad hidden", () -> calls.contains("onAdBannerDidDismiss"));
		assertEquals(View.VISIBLE, activity.ad.getVisibility());
	}
}
