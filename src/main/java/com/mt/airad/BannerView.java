/*
 * Shows one banner ad made of a stretched background image, a WebView supplied by the caller and a
 * clickable foreground image, all sized 320x54 density-independent pixels and hosted as the only
 * child of the AirAD container. A caller passes a WebView and the ad's key/value data to bind,
 * which stores the data and then shows the banner, or hides it when the WebView is null, through
 * the TransitionAnimator. A click on the foreground reads the action code and a JSON payload from
 * that data and starts the matching intent: the in-app MultiAD page, a dialer, SMS, mail or a
 * plain view. Show and click counts are reported to the container's manager when it exists.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

class BannerView extends RelativeLayout {
	private ImageView backgroundImage;
	private ImageView foregroundImage;
	private AirAD adContainer;
	/**
	 * These defaults are replaced in initViews by the density-scaled size before any view is laid
	 * out.
	 */
	private int adWidth=320,adHeight=54;
	private TransitionAnimator animator;
	private Activity activity;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Set by bind and cleared after a hide or a handled click; handleClick does nothing while it
	 * is null.
	 */
	private HashMap<String, String> adData = null;

	protected BannerView(Activity activity, AirAD adContainer) {
		super(activity);
		this.activity = activity;
		this.adContainer = adContainer;
		animator = new TransitionAnimator(activity);
		initViews();
	}

	/**
	 * Type 1 loads the shared background bitmap and type 2 the foreground bitmap; any other value
	 * is ignored. FIT_XY stretches the bitmap to the fixed banner size whatever its own aspect
	 * ratio.
	 */
	protected void setImageState(int imageType) {
		if (imageType == 1) {
			backgroundImage.setImageBitmap(AdState.bannerBackground);
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
		} else if (imageType == 2) {
			foregroundImage.setImageBitmap(AdState.bannerForeground);
			foregroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	private void initViews() {
		backgroundImage = new ImageView(activity);
		foregroundImage = new ImageView(activity);
		foregroundImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handleClick();
			}
		});
		// Converts the 320x54 dp banner to pixels: at density 1.5 this gives 480x81, and the cast
		// truncates any fraction.
		float density=activity.getResources().getDisplayMetrics().density;
		adWidth=(int)(320*density);
		adHeight=(int)(54*density);
		layoutParams = new RelativeLayout.LayoutParams(adWidth,adHeight);
		addView(backgroundImage,layoutParams);
		addView(foregroundImage,layoutParams);
		
		// The container gets the same pixel size, stays GONE until showView has a WebView to show,
		// and holds this banner as its only child.
		ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(adWidth,adHeight);
		adContainer.setLayoutParams(lp);
		adContainer.setVisibility( View.GONE);
		adContainer.removeAllViews();
		adContainer.addView(this);
	}

	/**
	 * Children are kept as background at index 0, an optional WebView at index 1 and the
	 * foreground last. A fourth child means an older WebView still sits at index 1 and is dropped.
	 * With three children, index 1 is removed only when it is not visible.
	 */
	private void attachView( WebView forwardView) {
		// if WebView is still present remove it
		if( getChildCount() > 3) {
			removeViewAt(1);
		}
		
		if (forwardView != null) {
			// if a hidden WebView is still present remove it
			if (getChildCount() == 3 ){
				if( getChildAt(1).getVisibility() != VISIBLE )
				removeViewAt(1);
			}
			 
			// detach the WebView from its current parent before adding it here
			BannerView parent = (BannerView)forwardView.getParent();
			if( parent != null) {
				parent.removeView(forwardView);
			}
			// Inserting at count minus one keeps the foreground image on top so it still receives
			// clicks: with two children the WebView goes to index 1, between background and
			// foreground.
			addView(forwardView, getChildCount() - 1, layoutParams);
		}
	}

	/**
	 * The container is forced VISIBLE before the images are loaded for a new ad. For a null
	 * WebView it is hidden only when the container's backgroundAutoHidden flag is set.
	 */
	private void showView( WebView forwardView) {
		if (forwardView == null) {
			if (adContainer.backgroundAutoHidden && adContainer.getVisibility() != View.GONE) {
				adContainer.setVisibility(View.GONE);
			}
		} else {
			if (adContainer.getVisibility() != View.VISIBLE ) {
				adContainer.setVisibility(View.VISIBLE);
			}
			setImageState(1);
			setImageState(2);
		}
		attachView( forwardView);
	     
		if( forwardView == null ) {
			animator.hidePage( activity, this);
			adData = null;
		} else {
			// Only the exact value "1" makes the page transition animated. adData must have been
			// set by bind before this point.
			String bt=adData.get("BT");
			boolean animated = bt.equals("1");
			animator.showPage( activity, this, animated);
			if(adData!=null&&adContainer.manager!=null)adContainer.manager.bannerShowCount(adData.get("ID"));
		}
	}

	/**
	 * The clicked listener and the manager's banner handler are notified before the action is
	 * read, so they hear about every click, even one whose action or payload is missing or
	 * unparseable.
	 */
	private void handleClick() {
		if (adData == null) {
			return;
		}

		notifyListener(AdState.msgBannerClicked);

		if (adContainer.manager != null) {
			Message msg = new Message();
			msg.obj = null;
			adContainer.manager.showBannerHandler.sendMessage(msg);
		}

		String action = adData.get("AA");
		if (action == null) {
			return;
		}

		String payload = adData.get("AU");
		if (payload == null) {
			return;
		}
		// The payload must be a JSON object with ADDR, SUB and BODY. A missing key makes getString
		// throw, which ends the click without an action and leaves adData set.
		String address=null,subject=null,body=null;
		try {
			JSONObject js=new JSONObject(payload);
			address=js.getString("ADDR");
			subject=js.getString("SUB");
			body=js.getString("BODY");
		} catch (Exception e) {
			return;
		}
		performAction(action,address,subject,body);

		// Cleared only after performAction, because performAction and countShow still read HN and
		// ID from adData.
		adData = null;

	}

	/**
	 * Codes map as follows: "0" opens MultiAD with HN prefixed to the address, "1" dials, "2"
	 * opens SMS with the body, "3" opens mail, and "4" and "5" view the address as a URI. Unknown
	 * codes do nothing.
	 */
	protected void performAction(String action, String address, String subject,
			String body) {
		if (action.equals("0")) {
			if (address != null) {
				Intent i = new Intent();
				i.setClass(activity, MultiAD.class);
				i.putExtra("adURL",
						adData.get("HN") + address);
				i.putExtra("adID", adData.get("ID"));
				activity.startActivity(i);
			}
		} else if (action.equals("1")) {
			if (address != null
					&& AdState.simReady) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
						+ address));
				try {
					activity.startActivity(i);
					countShow();
				} catch (ActivityNotFoundException e) {
					AirLog.logException(":No application can open " + address);
				}
			} else {
				AirLog.logException(":SIM Card is not available " );
			}
		} else if (action.equals("2")) {
			// Without a ready SIM, the SMS action is skipped silently. The log below runs only
			// when the SIM is ready but the address or body is null.
			if (AdState.simReady){
				if( address != null && body != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"
						+ address));
					i.putExtra("sms_body", body);
					try {
						activity.startActivity(i);
						countShow();
					} catch (ActivityNotFoundException e) {
						AirLog.logException(":No application can open " + address);
					}
				} else {
					AirLog.logException(":SIM Card is not available");
				}
			}
		} else if (action.equals("3")) {
			if (address != null && body != null && subject!=null) {
				Intent i = new Intent(
						Intent.ACTION_VIEW,
					Uri.parse("mailto:" + address + "?subject=" + subject
						+ "&body=" + body));

				try {
					activity.startActivity(i);
					countShow();
				} catch (ActivityNotFoundException e) {
					AirLog.logException(":No application can open " + address);
				}
			}else{
				AirLog.logException("");
			}
		} else if (action.equals("4")) {
			if (address != null) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
					activity.startActivity(i);
					countShow();
				} catch (Exception e) {
					AirLog.logException("");
				}
			}
		} else if (action.equals("5")) {
			if (address != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
				try {
					activity.startActivity(i);
					countShow();
				} catch (ActivityNotFoundException e) {
					AirLog.logException(":No application can open " + address);
				}
			}else{
				AirLog.logException("");
			}
		}
	}
	/**
	 * Reports a show for the current ad ID once an external activity has started. It needs adData
	 * to be non-null, which handleClick keeps true until performAction returns.
	 */
	private void countShow(){
		if(adContainer.manager!=null){
			adContainer.manager.adShowCount(adData.get("ID"));
		}
	}

	/**
	 * Events go through the container's handler as the message's what code, so listeners run on
	 * that handler's thread.
	 */
	protected void notifyListener(int eventId) {
		Message msg = new Message();
		msg.what = eventId;
		adContainer.listenerHandler.sendMessage(msg);
	}
	/**
	 * The data is stored before showView runs, because showView reads BT and ID from it.
	 */
	protected void bind(WebView forwardView, HashMap<String, String> dataMap){
		adData = dataMap;
		showView(forwardView);
	}
}
