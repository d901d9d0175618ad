package com.mt.airad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import adserver.AdServerStub;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/** An AirAD in a focused Activity of a host app, talking to the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirAdTestBase.LoadedPages.class)
public abstract class AirAdTestBase {
	protected static AdServerStub server;
	protected ActivityController<HostActivity> controller;
	protected HostActivity activity;
	/** Listener callbacks, in order. */
	protected static final List<String> calls = new CopyOnWriteArrayList<String>();

	public static class HostActivity extends Activity {
		protected AirAD ad;

		/** The AirAD goes into the layout once the window has focus, so the SDK's first check finds it. */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			if (!hasFocus || ad != null) {
				return;
			}
			LinearLayout layout = new LinearLayout(this);
			ad = new AirAD(this);
			ad.setAirADListener((AirAD.AirADListener) Proxy.newProxyInstance(getClassLoader(),
					new Class<?>[] { AirAD.AirADListener.class }, (proxy, method, args) -> {
						calls.add(method.getName());
						return null;
					}));
			layout.addView(ad);
			setContentView(layout);
		}
	}

	/** Robolectric's WebView, remembering each one that was told to load a page. */
	@Implements(WebView.class)
	public static class LoadedPages extends ShadowWebView {
		protected static final List<WebView> loaded = new CopyOnWriteArrayList<WebView>();
		@RealObject
		private WebView page;

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			loaded.add(page);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = AdServerStub.start();
		System.setProperty("airad.server", server.base());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetSdk() throws Exception {
		for (Class<?> singleton : new Class<?>[] { AdState.class, BannerAdManager.class, PreferenceStore.class,
				ImageCache.class, HttpRequestClient.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		AdState.appId = null;
		AdState.enabled = false;
		AdState.simReady = false;
		AdState.closeButtonImage = AdState.bannerBackground = AdState.bannerForeground = AdState.adCorner = null;
		AdState.getInstance().connectTimeoutMs = 5000;
		AdState.getInstance().readTimeoutMs = 200;
		server.requests.clear();
		calls.clear();
		LoadedPages.loaded.clear();
	}

	@After
	public void stopSdk() {
		BannerAdManager manager = BannerAdManager.getExistingInstance();
		if (manager != null) {
			manager.stopAd();
			idle();
		}
	}

	/** The host's part: the APPID, the Activity with its AirAD and a listener, window focus. */
	protected void start(String appId) {
		AirAD.setGlobalParameter(appId, false);
		controller = Robolectric.buildActivity(HostActivity.class).setup();
		activity = controller.get();
		controller.windowFocusChanged(true);
	}

	protected static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the n-th page (from 1) that the SDK loads, and lets it finish. */
	protected static WebView finishPage(int n) throws InterruptedException {
		waitFor("page " + n, () -> LoadedPages.loaded.size() >= n);
		WebView page = LoadedPages.loaded.get(n - 1);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		return page;
	}

	/** Shows the first ad and taps the banner's top image, as the user does; gives what it started. */
	protected Intent showAndTap() throws InterruptedException {
		finishPage(1);
		waitFor("ad shown", () -> calls.contains("onAdBannerDidShow"));
		BannerView banner = activity.ad.banner;
		banner.getChildAt(banner.getChildCount() - 1).performClick();
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	protected int count(String call) {
		return Collections.frequency(calls, call);
	}
}
