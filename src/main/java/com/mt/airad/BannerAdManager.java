/*
 * Runs the banner life cycle as a singleton. It validates the app id, then sends the online
 * request on requestTimer, retrying until answered. On CF "1" it starts location refresh and a
 * repeating check on bannerTimer. Each check drops finishing activities, fetches the next ad
 * config, loads it into one of two pooled WebViews via adHandler, and shows loaded pages in the
 * current AirAD's banner via showBannerHandler. Reply codes decide whether to continue, hide and
 * restart with a forced online request, or stop. stopAd posts once to stopHandler, which cancels
 * the timers, clears ads and drops the instance.
 */
package com.mt.airad;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Banner 显示模块
 */
class BannerAdManager {
	// 单例模式 如果实例化了就调用实例 否则就直接new
	private static BannerAdManager instance = null;

	// 单例模式不能实例Activity就传递上下文
	private Context context = null;
	// 上线请求和计数请求使用的定时器
	protected Timer requestTimer;
	// 检查状态以及决定是否应该加载广告的定时器
	protected Timer bannerTimer = null;
	// 检查广告的任务实例
	private TimerTask checkTask = null;

	// 可重用的WebView队列，为了提高效率
	private Queue<WebView> webViewPool;
	// 最近一次从队列中取出的WebView
	private WebView webView;

	// 位置调用类
	private LocationResolver locationResolver;
	// 更新位置自动调时间类
	private Timer refreshTimer;
	// 获取广告处理用的Handler
	private Handler adHandler;
	// 显示广告处理用的Handler
	protected Handler showBannerHandler;
	// 结束广告Handler
	private Handler stopHandler;
	// 隐藏广告Handler
	private Handler hideHandler;
	// 保存有关广告请求数据的基类
	protected AdState adState;
	// 请求获取广告
	private AdConfigRequester requester;
	// 偏向类单例
	private PreferenceStore settings;
	// 图片缓存类
	private ImageCache imageCache;
	// 最近一次获取的广告信息
	private HashMap<String, String> lastAd = null;
	// 等待页面加载完成后显示广告
	private boolean pendingShow = false;
	// 是否已经停止
	protected boolean stopped = false;

	// 正在加载的广告WebView
	private WebView currentWebView = null;

	/**
	 * The first caller's context is kept. Later calls ignore their argument and return the same
	 * manager until stopHandler sets instance back to null.
	 */
	protected static BannerAdManager getInstance(Context context) {
		if (instance == null) {
			instance = new BannerAdManager(context);
		}
		return instance;
	}

	/**
	 * Returns null instead of creating a manager when none exists.
	 */
	protected static BannerAdManager getExistingInstance() {
		return instance;
	}

	private BannerAdManager(Context context) {
		this.context = context;
		settings = PreferenceStore.getInstance(context);
		adState = AdState.getInstance();
		locationResolver = new LocationResolver(context);
		requestTimer = new Timer();
		bannerTimer = new Timer(true);
		// Handlers built with no Looper bind to the constructing thread, so their handleMessage
		// bodies run there while the timers post to them from timer threads.
		adHandler = new Handler() {
			public void handleMessage(Message message) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> config = (HashMap<String, String>) message.obj;
				// The ad URL loaded below is HN followed by BU from the config sent by
				// fetchAndSendAd.
				currentWebView = obtainWebView();
				// 加载从服务器上保存过来的那些地址
				if (currentWebView != null) {
					// 复用的WebView要等新页面加载完成后才能显示
					currentWebView.setTag(null);
					currentWebView.loadUrl(config.get("HN") + config.get("BU"));
				}
			}
		};
		showBannerHandler = new Handler() {
			public void handleMessage(Message message) {
				// The WebView may be null, as when the activity has lost focus; showInBanner
				// passes it on unchanged to BannerView.bind.
				WebView webView = (WebView) message.obj;
				showInBanner(webView);
			}
		};
		stopHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Teardown: hides the current ad, cancels and nulls both timers so later
				// scheduleLoad and reportCount calls return early, clears ads, disables AdState
				// and drops the singleton.
				AirAD ad = adState.getCurrentAd();
				if (ad != null) {
					ad.setVisibility(View.GONE);
				}
				AirLog.logClosed();
				if (bannerTimer != null) {
					bannerTimer.cancel();
					bannerTimer = null;
				}
				if (requestTimer != null) {
					requestTimer.cancel();
					requestTimer = null;
				}
				// 清楚所有广告的引用
				adState.clearAds();
				AdState.enabled = false;
				instance = null;
			}
		};
		// 隐藏广告并重新开始的handler
		hideHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Path for code "2": the ad is hidden but the manager survives, and restartCycle
				// forces a new online request.
				AirAD ad = adState.getCurrentAd();
				if (ad != null) {
					ad.setVisibility(View.GONE);
				}
				restartCycle();
			}
		};
		// Validation runs from the constructor, so the first getInstance call already starts the
		// online request.
		validateAppIdAndInit();
	}

	private void validateAppIdAndInit() {
		// Without AdState.hasMultiAd, with a null appId, or with an appId failing the character
		// check below, the manager stops before any request is made.
		if (!AdState.hasMultiAd) {

			stopAd();
			return;
		}
		String appId = AdState.appId;
		if (appId == null) {
			AirLog.logError("没有设置APPID！");
			stopAd();
			return;
		}
		if (appId.indexOf(1) == 45 && appId.indexOf(0) != 49) {
			AirLog.logError("APPID不合法！");
			stopAd();
			return;
		}
		// imageCache and requester are created only after validation passes; until then they stay
		// null.
		AirLog.logStart();
		imageCache = ImageCache.getInstance(context);
		requester = new AdConfigRequester(context);
		// 通过请求定时器异步发起上线请求，成功后才开始检查和显示广告
		scheduleLoad(false);
	}

	/**
	 * Returns without scheduling once stopHandler has nulled requestTimer; force goes to every
	 * online attempt of this run.
	 */
	private void scheduleLoad(final boolean force) {
		if (requestTimer == null) {
			return;
		}
		requestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				requestOnlineLoop(force);
			}
		}, 0);
	}

	private void requestOnlineLoop(boolean force) {
		// 反复发送上线请求，直到有返回结果
		HashMap<String, String> config;
		// Loops until fetchOnlineConfig returns a non-empty map, sleeping readTimeoutMs between
		// tries. Each retry first drops ads whose activity is finishing and stops when none are
		// left, so the loop also ends when the host screens close.
		while ((config = requester.fetchOnlineConfig(force)).isEmpty()) {
			try {
				AirLog.logOnlineFailed();
				// 等待后重试
				Thread.sleep(adState.readTimeoutMs);
			} catch (InterruptedException e) {
			}
			if (adState == null) {
				stopAd();
				return;
			}
			// 移除所在Activity已经结束的广告
			while (adState.getCurrentAd() != null && adState.getCurrentAd().activity.isFinishing()) {
				adState.popAd();
			}
			if (adState.getCurrentAd() == null) {
				stopAd();
				return;
			}
		}

		handleOnlineResponse(config);
	}

	protected void handleOnlineResponse(HashMap<String, String> config) {
		if (config.get("MSG") != null) {
			AirLog.logInfo(config.get("MSG"));
		}
		// CF "1" enables ads, starts location refresh, hands FV, RL and HN to imageCache, stores
		// NU and checks at once. CF "5" and every other code notify the listener of failure and
		// stop.
		if (config.get("CF").equals("1")) {
			AdState.enabled = true;
			// 10分钟反复一次发送获取坐标的请求
			int refreshRate = 10 * 60 * 1000;
			startRefreshTimer(refreshRate);
			imageCache.handleResponse(config.get("FV"), config.get("RL"), config
					.get("HN"));
			// buildOnlineJson reads this NU next time to decide whether to resend the device keys.
			settings.put("NU", config.get("NU"));
			scheduleNextCheck(0);
		} else if (config.get("CF").equals("5")) {
			sendListenerMessage(AdState.msgAirADFailed);
			stopAd();
		} else {
			sendListenerMessage(AdState.msgAirADFailed);
			stopAd();
		}
	}

	private void startRefreshTimer(int refreshRate) {
		// Calls locationResolver.updateLocation at once and then every refreshRate ms (600000 for
		// ten minutes) on its own timer, skipping it while AdState.enabled is false.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			public void run() {
				if (AdState.enabled) {
					locationResolver.updateLocation();
				}
			}
		}, 0, refreshRate);
	}

	/**
	 * Keeps one check pending at a time: the previous checkTask is cancelled before the new one is
	 * scheduled milliSec ms ahead. A missing bannerTimer is recreated here as a daemon timer.
	 */
	private void scheduleNextCheck(int milliSec) {
		if (bannerTimer == null) {
			bannerTimer = new Timer(true);
		}
		// 取消之前的检查任务
		if (checkTask != null) {
			checkTask.cancel();
		}
		checkTask = new TimerTask() {
			@Override
			public void run() {
				checkAndShowBanner();
			}
		};
		bannerTimer.schedule(checkTask, milliSec);
	}

	// 取消任务并重新刷新时间
	protected void resetCheckTimer(int milliSec) {
		if (bannerTimer == null) {
			return;
		}
		// Cancelling the whole timer also drops any fetch queued by scheduleFetch; a fresh
		// non-daemon timer replaces it before rescheduling.
		bannerTimer.cancel();
		bannerTimer = new Timer();
		scheduleNextCheck(milliSec);
	}

	private void checkAndShowBanner() {
		// Drops every ad whose activity is finishing; with none left the manager stops instead of
		// showing.
		while (adState.getCurrentAd() != null
				&& adState.getCurrentAd().activity.isFinishing()) {
			adState.popAd();
		}
		if (adState.getCurrentAd() == null) {
			stopAd();
			return;
		}
		// While focused there are three cases. With no WebView in flight, it fetches and marks
		// pendingShow. With a loaded page (tag set), it shows that page and queues the next fetch.
		// With a page still loading, it shows null and queues a fetch. When unfocused, it discards
		// the WebView and shows null.
		if (isActivityFocused()) {
			if (currentWebView == null) {
				Message m = new Message();
				m.obj = currentWebView;
				showBannerHandler.sendMessage(m);
				// pendingShow makes onPageFinished rerun this check as soon as the new page loads,
				// instead of waiting for the next timer tick.
				setPendingShow();
			} else {
				if (currentWebView.getTag() != null) {
					Message m = new Message();
					m.obj = currentWebView;
					showBannerHandler.sendMessage(m);
					scheduleFetch();
					currentWebView = null;
				} else {
					// 页面尚未加载完成，放弃当前WebView并重新获取广告
					currentWebView = null;
					Message m = new Message();
					m.obj = currentWebView;
					showBannerHandler.sendMessage(m);
					scheduleFetch();
				}
			}
		} else {
			currentWebView = null;
			// 此时页面失去焦点
			Message m = new Message();
			m.obj = currentWebView;
			showBannerHandler.sendMessage(m);
		}
		// The check repeats every connectTimeoutMs ms while the manager runs.
		scheduleNextCheck(adState.connectTimeoutMs);
	}

	private void setPendingShow() {
		// The flag is set before fetching so a page that finishes quickly still finds it set.
		pendingShow = true;
		fetchAndSendAd();
	}

	private void scheduleFetch() {
		if (bannerTimer == null) {
			return;
		}
		// The 2000 ms delay gives the next page time to load; the task is lost if resetCheckTimer
		// cancels bannerTimer first.
		bannerTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				fetchAndSendAd();
			}
		}, 2000);
	}

	private void processPendingShow() {
		if (pendingShow) {
			// Clears the flag before the check, which may set it again through setPendingShow.
			pendingShow = false;
			checkAndShowBanner();
		}
	}

	/**
	 * Runs on a timer thread. The fetched map goes to adHandler so the WebView is created on the
	 * handler's thread. lastAd is set first because showInBanner binds it.
	 */
	private void fetchAndSendAd() {
		// Without window focus nothing is fetched, so pending results stay queued for later.
		if (!isActivityFocused()) {
			return;
		}
		HashMap<String, String> config = fetchNextAd();
		if (config == null) {
			return;
		}
		lastAd = config;
		Message m = new Message();
		m.obj = config;
		adHandler.sendMessage(m);
	}

	private void showInBanner(WebView webView) {
		// 获取显示的广告容器
		BannerView banner = getCurrentBanner();
		// No current AirAD means there is nowhere to show, so the manager stops.
		if (banner == null) {
			stopAd();
			return;
		}
		banner.bind(webView, lastAd);
	}

	// 最多保存两个WebView控件，轮流使用
	private WebView obtainWebView() {
		if (webViewPool == null) {
			webViewPool = new LinkedList<WebView>();
		}
		// Below two WebViews a new one is built and queued. After that, poll plus offer rotates
		// the queue, so the third call returns the first view and the fourth returns the second.
		if (webViewPool.size() < 2) {
			// 新建WebView
			final WebView newWV = new WebView(context);
			// 设置WebView的背景
			newWV.setBackgroundDrawable(new BitmapDrawable(
					AdState.bannerBackground));
			// 默认是不显示的
			newWV.setVisibility(View.INVISIBLE);
			// 加入WebSet的控件
			WebSettings wSet = newWV.getSettings();
			// 不支持缩放
			wSet.setSupportZoom(false);
			// 设置支持JavaScript
			wSet.setJavaScriptEnabled(true);
			// 不显示横向滚动条
			newWV.setHorizontalScrollBarEnabled(false);

			// 页面加载完成后做标记，并处理等待中的显示
			newWV.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// 不将滚动条显示
					newWV.setVerticalScrollBarEnabled(false);
					// A non-null tag marks the page as loaded; adHandler resets it before each
					// load, and checkAndShowBanner shows only tagged views.
					newWV.setTag(true);
					processPendingShow();
				}
			});
			webViewPool.offer(newWV);
			webView = newWV;
		} else {
			webView = webViewPool.poll();
			webViewPool.offer(webView);
		}
		return webView;
	}

	private BannerView getCurrentBanner() {
		AirAD ad = adState.getCurrentAd();
		if (ad == null) {
			return null;
		} else {
			return ad.banner;
		}
	}

	private boolean isActivityFocused() {
		AirAD ad = adState.getCurrentAd();
		if (ad == null) {
			return false;
		} else {
			// Window focus of the current ad's activity gates both showing and fetching.
			return ad.activity.hasWindowFocus();
		}
	}

	private HashMap<String, String> fetchNextAd() {
		// Cached results are used first. A new ad request is made only when none remain, and the
		// poll is repeated after processAdResponse stores the list.
		HashMap<String, String> config = adState.pollPendingResult();
		if (config == null && loadAndProcessAd()) {
			config = adState.pollPendingResult();
		}
		return config;
	}

	private boolean loadAndProcessAd() {
		return processAdResponse(requester.fetchAd());
	}

	/**
	 * Sends msgAdReceived once any response arrives, and msgAdReceivedFailed on failure or an empty
	 * list.
	 */
	protected boolean processAdResponse(HashMap<String, Object> config) {
		// An empty map comes from any network or parse failure in fetchAd.
		if (config.isEmpty()) {
			AirLog.logAdRequestFailed();
			sendListenerMessage(AdState.msgAdReceivedFailed);
			return false;
		}
		// 获取广告操作完成
		sendListenerMessage(AdState.msgAdReceived);
		if (config.get("MSG") != null) {
			AirLog.logInfo((String) config.get("MSG"));
		}
		// CF "1" stores IDL as pending results and returns true even for an empty list; any other
		// code goes to handleAdStatus, which may hide or stop.
		if (config.get("CF").equals("1")) {
			//正常获取广告
			adState.setPendingResults((List<HashMap<String, String>>) config.get("IDL"));
			if(((List<HashMap<String, String>>) config.get("IDL")).isEmpty()){
				sendListenerMessage(AdState.msgAdReceivedFailed);
			}
			return true;
		} else {
			//广告获取失败，根据返回码停止或隐藏广告
			handleAdStatus(config);
			return false;
		}
	}

	private void sendListenerMessage(int type) {
		// Listener messages are dropped when no AirAD is current.
		Message m = new Message();
		m.what = type;
		AirAD ad = adState.getCurrentAd();
		if (ad != null) {
			ad.listenerHandler.sendMessage(m);
		}
	}

	protected void bannerShowCount(String adId) {
		reportCount("bannerShow", adId);
	}

	protected void adShowCount(String adId) {
		reportCount("adShow", adId);
	}

	protected void adShowFinishedCount(String adId) {
		reportCount("adShowFinished", adId);
	}

	/**
	 * Count reports share requestTimer's single thread with the online request, so they run one at
	 * a time. They are skipped once stop has nulled the timer.
	 */
	private void reportCount(final String action, final String adId) {
		if (requestTimer == null) {
			return;
		}
		requestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handleCountResponse(requester.requestCountReport(action, adId));
			}
		}, 0);
	}

	// 根据计数请求的返回码进行处理
	protected void handleCountResponse(HashMap<String, String> config) {
		// A failed report gives an empty map, so CF is null and handleCode ignores it.
		if (config != null) {
			handleCode(config.get("CF"));
		}
	}

	// 根据返回结果的状态将广告隐藏或停止，或者什么都不执行
	private void handleAdStatus(HashMap<String, Object> config) {
		if (config != null) {
			handleCode((String) config.get("CF"));
		}
	}

	// 具体处理某种状态的操作，默认是停止广告
	private void handleCode(String code) {
		// Code "1" keeps running, "2" hides and restarts through hideHandler, and anything else
		// stops; null changes nothing.
		if (code == null) {
			return;
		}
		if (!code.equals("1")) {
			if (code.equals("2")) {
				hideHandler.sendEmptyMessage(0);
			} else {
				stopAd();
			}
		}
	}

	private void restartCycle() {
		// Cancels the check timer and disables ads before the forced online request; a successful
		// reply recreates the timer in scheduleNextCheck.
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		AdState.enabled = false;
		scheduleLoad(true);
	}

	protected void stopAd() {
		// The stopped flag lets only the first call post to stopHandler; it is never reset, and a
		// new manager starts with it false.
		if (stopped) {
			return;
		} else {
			stopped = true;
		}
		stopHandler.sendEmptyMessage(0);
	}

}
