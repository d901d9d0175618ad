/*
 * Full-screen, portrait-only activity that shows an ad page in a WebView, started with the adURL
 * and adID extras. onCreate builds the WebView, the progress bar, the close button and the corner
 * logo, then loads the URL and slides the content up into view. The WebView callbacks drive the
 * progress bar and reveal the close button. The progress bar reaching 100 counts the ad as shown,
 * and is also the point after which onDestroy counts the ad as finished. The close button and the
 * back key slide the content out and finish the activity. Lifecycle events reach the current
 * AirAD's listener handler as message codes.
 */
package com.mt.airad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MultiAD extends Activity {
	private WebView webView;
	private RelativeLayout rootLayout;
	protected ImageButton closeButton;
	private Animation hideAnimation;
	private Animation showAnimation;
	private ProgressBar progressBar;
	private ImageView logoView;
	/**
	 * Every use is guarded against null, so without a manager the page still works but nothing is
	 * counted.
	 */
	private BannerAdManager adManager;
	private String adId=null;
	/**
	 * Set when the page fails to load or is closed before progress reaches 100. Either case
	 * suppresses both the show count and the finished count.
	 */
	private boolean closed=false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		adManager=BannerAdManager.getExistingInstance();
		requestNoTitle();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setupWebView();
		setupCloseButton();
		setupContent();
		Intent intent=getIntent();
		adId=intent.getStringExtra("adID");
		// Without adID nothing is loaded, so the root layout stays GONE and no animation or count
		// takes place.
		if(adId!=null){
			String adURL=intent.getStringExtra("adURL");
			loadAd(adURL);
		}
	}

	private void requestNoTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	/**
	 * A null URL ends the activity at once. Otherwise, will-show is sent before loading begins,
	 * and the WebView takes focus so key events reach it.
	 */
	protected void loadAd(String url){
		if(url==null) {
			finish();
			return;
		}
		notifyListener(AdState.msgContentWillShow);
		webView.loadUrl(url);
		slideIn(rootLayout);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
	}

	@SuppressWarnings("deprecation")
	private RelativeLayout createProgressLayout(){
		Display display=getWindowManager().getDefaultDisplay();
		RelativeLayout layout=new RelativeLayout(this);
		progressBar=new ProgressBar(this);
		// turn off indeterminate-only mode; the field name differs between platform versions
		if(!ReflectUtil.setFieldValue(progressBar, "mIndeterminateOnly", Boolean.FALSE)){
			ReflectUtil.setFieldValue(progressBar, "mOnlyIndeterminate", Boolean.FALSE);
		}
		progressBar.setIndeterminate(false);
		progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
		progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		progressBar.setMinimumHeight(20);
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);

		// The bar is two thirds of the display width with a one-sixth margin on each side, so it
		// is centered: on a 480-pixel-wide display it is 320 wide with 80 on each side. It sits a
		// third of the display height above the bottom.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(display.getWidth()*2/3,10);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(display.getWidth()/6, 0, display.getWidth()/6, display.getHeight()/3);
		layout.addView(progressBar,params);
		return layout;
	}

	private RelativeLayout createLogoLayout(){
		RelativeLayout layout=new RelativeLayout(this);
		logoView=new ImageView(this);
		logoView.setImageBitmap(AdState.adCorner);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(logoView,params);
		return layout;
	}
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void setupWebView() {
		webView = new WebView(this);
		// The progress layout is overlaid inside the WebView itself, filling it.
		webView.addView(createProgressLayout(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Touch input stays off until onPageFinished enables it.
		webView.setEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// These schemes are handed to other apps, and a missing handler is only logged.
				// Every other URL is loaded in this same WebView, and true is returned in both
				// cases.
				if(url.startsWith("mailto:")||url.startsWith("geo:")||url.startsWith("tel:")||
						url.startsWith("market:")||url.startsWith("smsto:")||url.startsWith("sms:")||
						url.startsWith("content:")	){
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AirLog.logException(":No application can open " + url);
					}
					return true;
				}
				view.loadUrl(url);
				
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				showCloseButton();
				webView.setEnabled(true);
				super.onPageFinished(view, url);
			}

			// Marks the load as failed, so that hideProgress and onDestroy skip their counts.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				closed=true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress();
				super.onPageStarted(view, url, favicon);
			}
		});
		WebChromeClient client = new WebChromeClient() {
			// progressBar becomes null in hideProgress, so only the first report of 100 hides the
			// bar and triggers the show count. Later reports are ignored.
			public void onProgressChanged(WebView view, int newProgress) {
				if(progressBar!=null){
					if (newProgress == 100) {
						progressBar.setProgress(newProgress);
						hideProgress();
					}else {
						progressBar.setProgress(newProgress);
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		};
		webView.setWebChromeClient(client);

		// Downloads are passed to whatever app handles ACTION_VIEW for that URL; no
		// ActivityNotFoundException is caught here.
		DownloadListener listener = new DownloadListener() {
			public void onDownloadStart(String url, String useragent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(downloadIntent);
			}
		};
		webView.setDownloadListener(listener);
	}

	private void setupCloseButton() {
		closeButton = new ImageButton(this);
		// The background is fully transparent so only the bitmap shows. That bitmap is set later,
		// in showCloseButton.
		closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAd();
			}
		});
	}

	private void setupContent() {
		rootLayout = new RelativeLayout(this);
		rootLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// The button is 40x40 raw pixels with 10-pixel margins, not scaled by screen density.
		RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(
				40, 40);
		buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		buttonLayout.topMargin = 10;
		buttonLayout.rightMargin = 10;
		closeButton.setVisibility(View.INVISIBLE);
		rootLayout.addView(closeButton, buttonLayout);
		rootLayout.addView(createLogoLayout(),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Starting as GONE is what lets slideIn run its animation. slideIn acts only on a GONE
		// view.
		rootLayout.setVisibility(View.GONE);
	}

	private void showCloseButton() {
		if (closeButton.getVisibility() != View.VISIBLE) {
			// The button stays invisible when no close image is loaded, leaving the back key as
			// the way out.
			if(AdState.closeButtonImage!=null){
				closeButton.setImageBitmap(AdState.closeButtonImage);
				closeButton.setVisibility(View.VISIBLE);
			}
		}
	}
	private void showProgress(){
		if(progressBar!=null){
			progressBar.setVisibility(View.VISIBLE);
			Animation animation=new AlphaAnimation(0.0f,1.0f);
			animation.setDuration(800);
			progressBar.startAnimation(animation);
		}
	}
	/**
	 * Setting progressBar to null marks the load as complete. That makes this run once, stops
	 * later showProgress calls, and lets onDestroy count the finished show unless closed was set.
	 */
	private void hideProgress(){
		if(progressBar!=null){
			progressBar.setVisibility(View.GONE);			
			Animation animation=new AlphaAnimation(1.0f,0.0f);
			animation.setDuration(800);
			progressBar.startAnimation(animation);
			progressBar=null;
			if(!closed&&adManager!=null){
				adManager.adShowCount(adId);
				notifyListener(AdState.msgContentLoadFinished);
			}
		}
	}
	/**
	 * Back closes with the slide-out. Menu is swallowed. Other keys reach super, but false is
	 * returned whatever super decided.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeAd();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		super.onKeyDown(keyCode, event);
		return false;
	}

	/**
	 * Closing while progressBar is still set means the page never reached 100, so closed is set
	 * and no finished count follows. If anything throws, the activity finishes directly without
	 * the dismiss animation.
	 */
	private void closeAd() {
		try{
			webView.stopLoading();
			if(progressBar!=null){
				progressBar=null;
				closed=true;
			}
			closeButton.setClickable(false);
			closeButton.setVisibility(View.GONE);
			notifyListener(AdState.msgContentWillDismiss);
			slideOut(rootLayout);
		}catch(Exception e){
			if(progressBar!=null){
				progressBar=null;
				closed=true;
			}
			finish();
		}
	}

	/**
	 * Animates from one full view height below its place (Y delta 1.0 relative to self) up to 0
	 * over 400 ms, then reports did-show.
	 */
	private void slideIn(View view) {
		if (view.getVisibility() == View.GONE) {
			view.setVisibility(View.VISIBLE);
			showAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			showAnimation.setDuration(400);
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					notifyListener(AdState.msgContentDidShow);
				}
			});
			view.startAnimation(showAnimation);
		}
	}

	/**
	 * When the view is not visible, for example after a failed or skipped slide-in, the activity
	 * finishes at once and no did-dismiss event is sent.
	 */
	private void slideOut(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			hideAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			hideAnimation.setDuration(400);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					notifyListener(AdState.msgContentDidDismiss);
					MultiAD.this.finish();
				}
			});
			view.startAnimation(hideAnimation);
		} else {
			MultiAD.this.finish();
		}
	}

	/**
	 * The event is dropped when AdState has no current ad.
	 */
	private void notifyListener(int eventId){
		Message msg=new Message();
		msg.what=eventId;
		AirAD ad=AdState.getInstance().getCurrentAd();
		if(ad!=null)ad.listenerHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		// The finished count runs only when progress reached 100 (progressBar is null) and neither
		// an error nor an early close set closed.
		if(progressBar==null && !closed&&adManager!=null)adManager.adShowFinishedCount(adId);
		if(webView!=null){
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
		}
		super.onDestroy();
		if(adManager!=null)adManager.resetCheckTimer(0);
	}

}
