/*
 * A banner ad view that an Activity places in its layout. When constructed, it registers itself as
 * the current ad in the shared AdState, gets the shared BannerAdManager and builds its BannerView.
 * Events arrive as Messages on listenerHandler, whose what codes are the AdState msg constants,
 * and are forwarded to the app's AirADListener. DeviceInfo reads AdState.appId, which
 * setGlobalParameter fills in.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AirAD extends RelativeLayout{
	private AdState adState;
	protected boolean backgroundAutoHidden = false;
	protected AirADListener airADListener = null;
	protected BannerAdManager manager;
	protected BannerView banner;
	protected Activity activity;
	protected Handler listenerHandler;
	protected Handler mainHandler;

	/**
	 * 必需，申请内容的配置
	 */
	public static void setGlobalParameter(String appId, boolean isSimulator) {
		// Only the first call with a non-null id takes effect; a null id leaves the field open for
		// a later call. When isSimulator is true, the given id is replaced by a fixed test value.
		if(AdState.appId == null){
			AdState.appId = appId;
			
			if(isSimulator){
				AdState.appId = "123456789";
			}
		}
	}
	
	public AirAD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AirAD(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 广告view在后台是否被隐藏
	 */
	public void setBackgroundAutoHidden(boolean enable) {
		this.backgroundAutoHidden = enable;
	}

	public interface AirADListener {
		public void onAirADFailed();
		
		public void onAdReceived();
		public void onAdReceivedFailed();

		public void onAdBannerWillShow();
		public void onAdBannerDidShow();
		public void onAdBannerClicked();
		public void onAdBannerWillDismiss();
		public void onAdBannerDidDismiss();
		
		public void onAdContentWillShow();
		public void onAdContentDidShow();
		public void onAdContentLoadFinished();
		public void onAdContentWillDismiss();
		public void onAdContentDidDismiss();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// banner的尺寸固定
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		super.setLayoutParams(params);
	}

	private void init(Context context) {
		// A context that is not an Activity throws ClassCastException here, before the view is
		// registered.
		activity = (Activity) context;
		adState = AdState.getInstance();
		// Registration comes before the banner is built, so getCurrentAd already returns this view
		// while BannerView is being constructed.
		adState.addOrReplaceAd(this);
		initListenerHandler();
		manager = BannerAdManager.getInstance(context);
		banner = new BannerView(activity, this);
	}

	private void initListenerHandler() {
    	// The no-argument Handler binds to the looper of the thread that runs init, so callbacks
    	// run on that thread even when messages are sent from others.
    	listenerHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			// Messages that arrive before a listener is set are dropped, not queued. Unknown
    			// what values are ignored.
    			if(airADListener == null){
    				return;
    			}
    			switch(msg.what){
    				case AdState.msgAirADFailed:
    					airADListener.onAirADFailed();
    					break;
    				case AdState.msgAdReceived:
    					airADListener.onAdReceived();
    					break;
    				case AdState.msgAdReceivedFailed:
    					airADListener.onAdReceivedFailed();
	    				break;
	    			case AdState.msgBannerWillShow:
	    				airADListener.onAdBannerWillShow();
	    				break;
	    			case AdState.msgBannerDidShow:
	    				airADListener.onAdBannerDidShow();
	    				break;
	    			case AdState.msgBannerClicked:
	    				airADListener.onAdBannerClicked();
	    				break;
	    			case AdState.msgBannerWillDismiss:
	    				airADListener.onAdBannerWillDismiss();
	    				break;
	    			case AdState.msgBannerDidDismiss:
	    				airADListener.onAdBannerDidDismiss();
	    				break;
	    			case AdState.msgContentWillShow:
	    				airADListener.onAdContentWillShow();
	    				break;
	    			case AdState.msgContentDidShow:
	    				airADListener.onAdContentDidShow();
	    				break;
	    			case AdState.msgContentLoadFinished:
	    				airADListener.onAdContentLoadFinished();
	    				break;
	    			case AdState.msgContentWillDismiss:
	    				airADListener.onAdContentWillDismiss();
	    				break;
	    			case AdState.msgContentDidDismiss:
	    				airADListener.onAdContentDidDismiss();
	    				break;
	    		}
    		}
    	};
    }
		
    public void setAirADListener(AirADListener listener) {
		this.airADListener = listener;
	}
}
