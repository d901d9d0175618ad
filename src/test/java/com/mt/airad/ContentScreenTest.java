/*
 * Opens the MultiAD content screen from a tapped content ad, then checks its show and dismiss
 * callbacks, the adShow and adShowFinished reports, and link handling. It also checks that an
 * Intent without an address closes the screen at once. openContent takes the content page to be
 * the WebView that loaded most recently.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ContentScreenTest extends AirAdTestBase {
	private ActivityController<MultiAD> content;
	private WebView page;

	/** Taps the content ad and starts the screen that the SDK asked for. */
	private MultiAD openContent() throws Exception {
		start("10001");
		content = Robolectric.buildActivity(MultiAD.class, showAndTap()).setup();
		// The content screen's WebView is the last one told to load a page.
		page = LoadedPages.loaded.get(LoadedPages.loaded.size() - 1);
		return content.get();
	}

	private void pressBack(MultiAD screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theContentScreenLoadsCountsAndClosesWithBack() throws Exception {
		AdState.getInstance().connectTimeoutMs = 60000;
		MultiAD screen = openContent();
		assertEquals(server.base() + "pages/content.html", shadowOf(page).getLastLoadedUrl());
		waitFor("slid in", () -> calls.contains("onAdContentDidShow"));
		assertTrue(calls.indexOf("onAdContentWillShow") < calls.indexOf("onAdContentDidShow"));

		// Plays the page engine by hand: started, progress 100, then finished. Only after this are
		// adShow and onAdContentLoadFinished seen and the close button made visible.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		waitFor("adShow", () -> server.requests.contains("adShow {\"ID\":\"101\"}") && calls.contains("onAdContentLoadFinished"));
		assertEquals(View.VISIBLE, screen.closeButton.getVisibility());
		// The close button draws the shared bitmap held in AdState.
		assertSame(AdState.closeButtonImage, ((BitmapDrawable) screen.closeButton.getDrawable()).getBitmap());

		// Finishes the third loaded page so that the banner check, restarted after the screen
		// closes, has a page to show as the second ad.
		finishPage(3);
		pressBack(screen);
		waitFor("slid out", () -> calls.contains("onAdContentDidDismiss") && screen.isFinishing());
		assertEquals(calls.indexOf("onAdContentWillDismiss") + 1, calls.indexOf("onAdContentDidDismiss"));
		// adShowFinished for ad 101 is waited for only after the finishing screen has been paused,
		// stopped and destroyed.
		content.pause().stop().destroy();
		waitFor("adShowFinished", () -> server.requests.contains("adShowFinished {\"ID\":\"101\"}"));
		waitFor("banner check restarted", () -> count("onAdBannerDidShow") == 2);
	}

	@Test
	public void closingBeforeThePageLoadedCountsNoFinishedShow() throws Exception {
		MultiAD screen = openContent();
		pressBack(screen);
		waitFor("closed", screen::isFinishing);
		content.pause().stop().destroy();
		// The sleep and idle give any late adShowFinished time to arrive, since the page never
		// loaded.
		Thread.sleep(300);
		idle();
		assertFalse(server.requests.contains("adShowFinished {\"ID\":\"101\"}"));
	}

	@Test
	public void linksToOtherAppsGoOutByIntentAndWebLinksStay() throws Exception {
		MultiAD screen = openContent();
		// A non-web scheme is taken over and sent out as an Intent from the screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086"));
		assertEquals("tel:10086", shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/next"));
		// A web link loads in the same WebView and starts no Activity.
		assertEquals("http://www.example.com/next", shadowOf(page).getLastLoadedUrl());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checking on, a market link that no app handles is still taken over, and
		// the screen stays open.
		assertTrue("no store app", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=example"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void anAdWithoutAnAddressFinishesAtOnce() {
		Intent intent = new Intent().putExtra("adID", "101");
		// An Intent with an ad id but no adURL makes the screen finish during setup.
		assertTrue(Robolectric.buildActivity(MultiAD.class, intent).setup().get().isFinishing());
	}
}
