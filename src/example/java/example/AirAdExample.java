/*
 * The example: a host app's Activity that shows airAD banners, run under Robolectric against the
 * ad server stand-in (stubs/). It does the host's part only: the APPID, an AirAD in the layout, a
 * listener printing every callback, window focus and mounted storage; Robolectric's WebView plays
 * the page engine. Run it with:
 *   mvn test -Dtest=AirAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import adserver.AdServerStub;

import com.mt.airad.AirAD;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirAdExample.PageEngine.class)
public class AirAdExample {
	static final List<String> callbacks = new CopyOnWriteArrayList<String>();

	/** The host app's Activity with an airAD banner. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			AirAD.setGlobalParameter("10001", false);
			LinearLayout layout = new LinearLayout(this);
			AirAD ad = new AirAD(this);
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

	/** Robolectric's WebView as the page engine: it fetches each page and reports it loaded. */
	@Implements(WebView.class)
	public static class PageEngine extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			try (InputStream page = new URL(url).openStream()) {
				page.readAllBytes();
				performSuccessfulPageLoadClientCallbacks();
			} catch (IOException e) {
				System.out.println("[host] page failed: " + url);
			}
			super.loadUrl(url);
		}
	}

	@Test
	public void run() throws Exception {
		AdServerStub server = AdServerStub.start();
		System.setProperty("airad.server", server.base());
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
		host.windowFocusChanged(true);
		play(() -> callbacks.stream().filter("onAdBannerDidShow"::equals).count() == 2);
		server.stop();
	}

	/** Lets the app's main thread run until the condition holds, for at most 60 s. */
	private static void play(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the example did not finish");
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
