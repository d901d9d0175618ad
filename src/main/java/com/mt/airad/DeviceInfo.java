/*
 * Gathers app, screen, SIM and device details into a map of short string keys for ad requests. It
 * also offers static checks for declared activities and granted permissions. The constructor
 * records in AdState.hasMultiAd whether the MultiAD activity is declared. collectInfo sets
 * AdState.simReady and asks ImageCache for the image version, which also loads any cached images.
 */
package com.mt.airad;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;

class DeviceInfo {
    private Context context;
	private ImageCache imageCache;

    protected DeviceInfo(Context context){
    	this.context = context;
    	AdState.hasMultiAd = hasActivity(context, "com.mt.airad.MultiAD");
    	this.imageCache = ImageCache.getInstance(context);
    }

    protected static boolean hasActivity(Context context, String activityName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null && packageInfo.activities != null) {
                ActivityInfo[] activities = packageInfo.activities;
                for (ActivityInfo activity : activities) {
                    // Matches the fully qualified name from the manifest. The missing-activity log
                    // is written only when no entry matched; a lookup that throws returns false
                    // without logging.
                    if (activityName.equals(activity.name))
                        return true;
                }
            }
            AirLog.logMissingActivity();
            return false;
        } catch (Exception exception) {
            return false;
        }
    }
    
    protected static boolean hasPermission(Context context, String permission) {
        if(context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        AirLog.logMissingPermission(permission);
        return false;
    }

    /**
    * 收集设备信息.
    * 
    */
	protected HashMap<String, String> collectInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        // This only ever sets simReady to true, so a later call without a ready SIM leaves an
        // earlier true in place.
        if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
        	AdState.simReady = true;
        }
        
        params.put("AI", AdState.appId); 
        
        try { 
        	PackageManager packageManager = context.getPackageManager(); 
        	PackageInfo packageInfo = packageManager.getPackageInfo( 
        			context.getPackageName(), PackageManager.GET_ACTIVITIES); 
        	// If the label lookup throws, AV is skipped as well, since it is put after AN in the
        	// same try.
        	params.put("AN", context.getResources().getString(packageInfo.applicationInfo.labelRes));
        	
        	params.put("AV", packageInfo.versionName); 
        } catch (Exception e) {
        }
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        
        params.put("SA", getDeviceType());
        
        params.put("SW", "" + metrics.widthPixels);
        
        params.put("SH", "" + metrics.heightPixels);

        // getVersion also loads the cached images into AdState. It yields 0 when any image file is
        // missing.
        params.put("FV", imageCache.getVersion()); 
        
        params.put("CA", AdState.defaultCa);

        params.put("D", Build.MODEL);
        
        // The SIM serial, device ID and line number are mapped from null to an empty string, so
        // these keys are always present. The operator name is stored as returned.
        params.put("SM", (tm.getSimSerialNumber() == null) ? "" : tm.getSimSerialNumber());
        
        params.put("SID", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
        
        params.put("O", tm.getNetworkOperatorName());
        
        params.put("SY", "android");
        
        params.put("V", Build.VERSION.RELEASE);
        
        params.put("SV", AdState.sdkVersion);
        
        params.put("PN", (tm.getLine1Number() == null) ? "" : tm.getLine1Number());
        
        return params;
    }
    
    private String getDeviceType(){
    	// When READ_PHONE_STATE is granted, the device ID decides: null or equal to the literal in
    	// the check gives sim. Without that permission, only a model named sdk, in any case,
    	// counts as sim.
    	if(hasPermission(context, "android.permission.READ_PHONE_STATE")){
	    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	return (tm.getDeviceId() == null || tm.getDeviceId().equals("000000000000000")) ? "sim" : "dev";
    	} else {
    		if(Build.MODEL.equalsIgnoreCase("sdk")){
    			return "sim";
    		} else {
    			return "dev";
    		}
    	}
    }

}
