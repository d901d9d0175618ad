/*
 * The example: a host app's Activity that shows airAD banners, run under Robolectric against the
 * ad server stand-in (stubs/). It does the host's part only: the APPID, an AirAD in the layout, a
 * listener printing every callback, window focus, mounted storage, a GPS fix and starting the
 * content screen that the SDK asks for; the user taps the banner and the close button;
 * Robolectric's WebView plays the page engine, and the example reports each page loaded. Run it:
 *   mvn test -Dtest=AirAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import adserver.AdServerStub;

import com.mt.airad.AirAD;
import com.mt.airad.MultiAD;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirAdExample.PageEngine.class)
public class AirAdExample {
	static final List<String> callbacks = new CopyOnWriteArrayList<String>();
	static final int AD = 1;

	/** The host app's Activity with an airAD banner. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			AirAD.setGlobalParameter("10001", false);
			LinearLayout layout = new LinearLayout(this);
			AirAD ad = new AirAD(this);
			ad.setId(AD);
			ad.setAirADListener((AirAD.AirADListener) Proxy.newProxyInstance(getClassLoader(),
					new Class<?>[] { AirAD.AirADListener.class }, (proxy, method, args) -> {
						System.out.println("[host] listener: " + method.getName());
						callbacks.add(method.getName());
						return null;
					}));
			layout.addView(ad);
			setContentView(layout);
		}
	}

	/** Robolectric's WebView as the page engine: it fetches each page that it is told to load. */
	@Implements(WebView.class)
	public static class PageEngine extends ShadowWebView {
		static final Queue<WebView> fetched = new ConcurrentLinkedQueue<WebView>();
		@RealObject
		private WebView page;

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			try (InputStream body = new URL(url).openStream()) {
				body.readAllBytes();
				fetched.add(page);
			} catch (IOException e) {
				System.out.println("[host] page failed: " + url);
			}
		}

		/** Reports each fetched page loaded: started, progress 100, finished. */
		static void finishPages() {
			for (WebView page; (page = fetched.poll()) != null;) {
				ShadowWebView engine = Shadows.shadowOf(page);
				engine.getWebViewClient().onPageStarted(page, engine.getLastLoadedUrl(), null);
				if (engine.getWebChromeClient() != null) {
					engine.getWebChromeClient().onProgressChanged(page, 100);
				}
				engine.getWebViewClient().onPageFinished(page, engine.getLastLoadedUrl());
			}
		}
	}

	@Test
	public void run() throws Exception {
		AdServerStub server = AdServerStub.start();
		System.setProperty("airad.server", server.base());
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9151);
		fix.setLongitude(116.4039);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
		host.windowFocusChanged(true);
		play(() -> callbacks.contains("onAdBannerDidShow"));

		// The user taps the banner's top image; the SDK asks for its content screen.
		ViewGroup banner = (ViewGroup) ((ViewGroup) host.get().findViewById(AD)).getChildAt(0);
		banner.getChildAt(banner.getChildCount() - 1).performClick();
		play(() -> callbacks.contains("onAdBannerDidDismiss"));
		Intent asked = Shadows.shadowOf(host.get()).getNextStartedActivity();
		System.out.println("[host] started " + asked.getComponent().getShortClassName() + " " + asked.getExtras());
		ActivityController<MultiAD> content = Robolectric.buildActivity(MultiAD.class, asked).setup();

		// The page loads; the user taps the close button once it shows.
		ViewGroup screen = (ViewGroup) ((ViewGroup) content.get().findViewById(android.R.id.content)).getChildAt(0);
		View close = screen.getChildAt(1);
		play(() -> callbacks.contains("onAdContentLoadFinished") && close.getVisibility() == View.VISIBLE);
		close.performClick();
		play(() -> callbacks.contains("onAdContentDidDismiss") && content.get().isFinishing());
		content.pause().stop().destroy();

		// The banner check restarts and shows the next ad.
		play(() -> server.requests.stream().filter(r -> r.startsWith("bannerShow")).count() == 2
				&& server.requests.stream().anyMatch(r -> r.startsWith("adShowFinished")));
		// The next ad request carries the place that the location report found.
		play(() -> server.bodies("ad").size() == 2);
		System.out.println("[host] second ad request: " + server.bodies("ad").get(1));
		server.stop();
	}

	/** Lets the app's main thread and the page engine run until the condition holds, for at most 60 s. */
	private static void play(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			PageEngine.finishPages();
		}
		throw new AssertionError("the example did not finish");
	}
}
