/*
 * Holds process-wide SDK state in one lazily created instance reached through getInstance. The
 * instance keeps a stack of AirAD views and queued server results, and static fields hold flags,
 * the cached banner bitmaps, timeouts and message codes. AirAD pushes itself onto the stack when
 * it is constructed. ImageCache fills the bitmap fields and uses imageNames and cacheDir to find
 * files on external storage. The msg constants are the Message.what values that AirAD's handler
 * turns into listener callbacks.
 */
package com.mt.airad;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every caller in these files goes through getInstance, so instance fields such as the ad stack
 * and pending results act as globals too.
 */
class AdState{
	// --各种实例-- 
    //存储启动过的AirAD实例的堆栈
    private ArrayList<AirAD> activeAds = new ArrayList<AirAD>(); 
    protected final String encryptedOnlineName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=";
    protected final String encryptedLongLatName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==";
    protected final String encryptedLocationName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7";
    protected final String encryptedAdName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=";
    protected final String encryptedBannerShowName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==";
    protected final String encryptedAdShowName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==";
    protected final String encryptedAdShowFinishedName = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==";
  //pendingResults暂时存储下一次请求
    protected List<HashMap<String,String>> pendingResults = null;
    //设定该sdk是否正常运转的状态
  	protected static boolean enabled = false;
  	//向服务器请求的信息暂存
    protected HashMap<String, String> requestParams = null;
    //app_id,由setGlobalParameter设置
    protected static String appId = null;
	//sdk版本
    protected static final String sdkVersion = "1.2.6";
    //编号
    protected static final String defaultCa = "0";
    //sim卡是否已插
  	protected static boolean simReady = false;
  	//cache目录
  	protected String cacheDir = ".airAD/" + sdkVersion + "/";
  	//图片名表
    protected final  String imageNames[] = {"close", "banner_bg", "banner_fg", "ad_conner"};
    //图片
    protected static Bitmap closeButtonImage; 
    protected static Bitmap bannerBackground; 
    protected static Bitmap bannerForeground; 
    protected static Bitmap adCorner;
    
    //广告响应码
    protected final static int code0 = 0;
    protected final static int code1 = 1;
    protected final static int code2 = 2;
    protected final static int code3 = 3;
    //请求的默认超时时间
    protected static int maxWaitMs = 20000;
    //位置变化小于该值（经纬度）时不上送
	protected static float minLocationChange = 0.5f;
	//网络相关设置
    protected int connectTimeoutMs = 15000;
    protected int readTimeoutMs = 15000;
    //调试模式开关
  	protected static boolean debugMode = false;
  	//是否声明了MultiAD Activity
    protected static boolean hasMultiAd = false;
    //消息
    protected final static int msgAirADFailed = 1;
    protected final static int msgAdReceived = 2;
    protected final static int msgAdReceivedFailed = 3;
    protected final static int msgBannerWillShow = 4;
    protected final static int msgBannerDidShow = 5;
    protected final static int msgBannerClicked = 6;
    protected final static int msgBannerWillDismiss = 7;
    protected final static int msgBannerDidDismiss = 8;
    protected final static int msgContentWillShow = 9;
    protected final static int msgContentDidShow = 10;
    protected final static int msgContentLoadFinished = 11;
    protected final static int msgContentWillDismiss = 12;
    protected final static int msgContentDidDismiss = 13;
    //状态码
    protected final static int code16 = 16;
    protected final static int code17 = 17;
    protected final static int code18 = 18;
    protected final static int code19 = 19;
    protected final static int code20 = 20;

    //--ad运行-- 
    protected AirAD getCurrentAd() {
		// An empty stack yields null, so callers must handle the case where no ad has been
		// started.
		if (activeAds.size() == 0) {
			return null;
		}
		return activeAds.get(activeAds.size() - 1);
	}
	
	protected boolean addOrReplaceAd(AirAD ad) {
		int last = activeAds.size();
		// Two ads share a slot when their activities have the same local class name. For example,
		// stack [A, B] plus an ad from another B becomes [A, B'] and returns false, while an ad
		// from C gives [A, B, C] and returns true.
		if(last != 0 && activeAds.get(last - 1).activity.getLocalClassName().equals(ad.activity.getLocalClassName())){
			activeAds.set(last - 1, ad);
			return false;
		}
		activeAds.add(ad);
		return true;
	}
	
	/**
	 * Returns whether any ad is left after the top is removed. From [A, B] it drops B and returns
	 * true, and from [A] it empties the stack and returns false. On an empty stack it changes
	 * nothing and returns false.
	 */
	protected boolean popAd() {
		if (activeAds.size() == 0) {
			return false;
		} else {
			activeAds.remove(activeAds.size() - 1);
		}
		if (activeAds.size() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	protected void clearAds(){
		activeAds.clear();
	}
	//--------pendingResults 
    protected HashMap<String, String> pollPendingResult() {
		// Creating the list here lets polling work even if setPendingResults was never called.
		if(pendingResults == null)
			pendingResults = new ArrayList<HashMap<String, String>>();
		// Entries are taken from the front, so they come out in list order, and each poll removes
		// its entry. Null means nothing is queued.
		return (pendingResults.size() == 0) ? null : pendingResults.remove(0);
	}
	protected void setPendingResults(List<HashMap<String,String>> results){
		this.pendingResults = results;
	}
    //------------------静态构造------------------
    private static AdState instance = null;
    protected static AdState getInstance(){
    	if(instance == null){
    		instance = new AdState();
    	}
    	return instance;
    }
}
