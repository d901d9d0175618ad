/*
 * Keeps the banner's four images both on external storage under AdState.cacheDir and in AdState's
 * static bitmap fields. The images are named by AdState.imageNames, and their version is stored in
 * PreferenceStore under FV. getVersion reports that version and loads the files into AdState; it
 * reports 0 when a file is missing or storage is unusable. handleResponse reads a server JSON of
 * image paths and downloads them through HttpRequestClient. It then places them in AdState, writes
 * them to disk and records the new version.
 */
package com.mt.airad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

class ImageCache {
    private PreferenceStore prefs;
    private AdState state;
    private Bitmap bitmap;
    private int cachedVersion;
    private Context context;
    
    private static ImageCache instance = null;
    protected static ImageCache getInstance(Context context){
    	// The first caller's context is kept for the life of the process; later arguments are
    	// ignored.
    	if(instance == null){
    		instance = new ImageCache(context);
    	}
    	return instance;
    }
    
    private ImageCache(Context context){
    	this.context = context;
    	this.prefs = PreferenceStore.getInstance(this.context );
    	this.state = AdState.getInstance();
    }

    protected String getVersion() { 
    	// Version 0 here matches PreferenceStore's default for an unset FV, so missing files and
    	// no stored version look the same.
    	if (hasMissingFiles()) {
        	cachedVersion = 0;
        } else {
        	cachedVersion = prefs.getInt("FV");
        	loadBitmaps();
        }
        return "" + cachedVersion;
    }

    private void loadBitmaps() { 
    	for (String file: state.imageNames) {
    		// A path is the external storage root, then cacheDir, then the bare image name with no
    		// extension, for example .airAD/1.2.6/close.
    		File cacheFile = new File(Environment.getExternalStorageDirectory() + "/" + state.cacheDir + file);
        	FileInputStream fs = null;
    		try { 
    			fs = new FileInputStream(cacheFile); 
    		} catch (FileNotFoundException e) { 
    			// 忽略
    		}
            if (file.equals("close")) {
            	AdState.closeButtonImage = BitmapFactory.decodeStream(fs);
            } else if (file.equals("banner_bg")) {
            	AdState.bannerBackground = BitmapFactory.decodeStream(fs);
            } else if (file.equals("banner_fg")) {
            	AdState.bannerForeground = BitmapFactory.decodeStream(fs);
            } else if (file.equals("ad_conner")) {
            	AdState.adCorner = BitmapFactory.decodeStream(fs);
            }
    	}
    }

    private boolean hasMissingFiles() {
    	if (!hasStorageSpace()) {
    		return true;
    	}
    	for (String file: state.imageNames) {
    		File cacheFile = new File(Environment.getExternalStorageDirectory() + "/" + state.cacheDir + file);
    		if (!cacheFile.exists()) {
    			return true;
    		}
    	}
    	return false;
    }

    protected boolean handleResponse(String version, String body, String hostUrl) {
    	HashMap<String, String> entityMap = new HashMap<String, String>();
        try { 
            // 解析json
            JSONObject jsonResponse = new JSONObject(body); 
            String[] images = state.imageNames;	 
            // Each image name whose JSON value is non-empty maps to hostUrl followed by that
            // value; names absent from the JSON are left out.
            if (jsonResponse.length() != 0) {
                for (String image: images) {  
                    if (!jsonResponse.optString(image).equals("")) {
                    	String src = jsonResponse.getString(image); 
                    	entityMap.put(image, hostUrl + src);
                    }
                }
            } 
        } catch (Exception e) { 
        	// 若出现异常，捕获之
        }
        // A parse failure keeps whatever entries were added before it, possibly none, and the
        // fetch still runs.
        boolean imagesSet = fetchImages(entityMap);
        // The version is saved only when some image came back, storage is usable and a version was
        // given. Integer.parseInt sits outside the try, so a non-numeric version throws
        // NumberFormatException to the caller.
        if (imagesSet && hasStorageSpace() && version != null) { 
        	prefs.put("FV", Integer.parseInt(version));
        } 
        return false;
    }
    
    private boolean fetchImages(HashMap<String, String> urls) {
        try { 
            // 取得HTTP连接
        	HttpRequestClient client = HttpRequestClient.getInstance();
            HashMap<String, Bitmap> results = client.fetchBitmaps(urls);
            // An empty result leaves AdState's images unchanged and returns false. A
            // NullPointerException in the loop also returns false.
            if (results.isEmpty()) {
            	return false;
            }
            for (String resultKey: state.imageNames) { 
            	bitmap = results.get(resultKey);
                // Names missing from the results keep their earlier bitmap, so a partial download
                // mixes new and old images.
                if (bitmap != null) {
                    if (resultKey.equals("close")) {
                        AdState.closeButtonImage = bitmap;
                    } else if (resultKey.equals("banner_bg")) {
                        AdState.bannerBackground = bitmap;
                    } else if (resultKey.equals("banner_fg")) {
                        AdState.bannerForeground = bitmap;
                    } else if (resultKey.equals("ad_conner")) {
                        AdState.adCorner = bitmap;
                    }
                    // 保存图片
                    saveBitmap(bitmap, resultKey);
                }
            }
            bitmap = null;
        } catch (NullPointerException e) { 
            return false; 
        }
        return true;
    } 

    private void saveBitmap(Bitmap bm, String fileName) {
        if (!hasStorageSpace()) {
        	return;
        }            
        try { 			
        	String dirName = Environment.getExternalStorageDirectory() + "/" + state.cacheDir; 
        	File cacheFile = new File(dirName + fileName);
            // An existing file is not rewritten here, so a newly downloaded image with the same
            // name updates AdState but not the copy on disk.
            if (!cacheFile.exists()) {
            	File dir = new File(dirName);
            	dir.mkdirs();
            	File f = new File(dirName, fileName); 
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
            }
        } catch (IOException e) { 
        	// 若保存图片失败，忽略它，对系统没有影响
        } 
    } 

    private boolean hasStorageSpace() {
    	// Usable storage needs the write permission, mounted media and more than 1000 KB free;
    	// otherwise the method returns false.
    	if(DeviceInfo.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
    		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			File path = Environment.getExternalStorageDirectory(); 
    			StatFs stat = new StatFs(path.getPath()); 
    			long blockSize = stat.getBlockSize(); 
    			long availableBlocks = stat.getAvailableBlocks(); 
    			// Free space is computed in KB: for example, 4096-byte blocks with 300 free give
    			// 1228800 / 1024 = 1200 KB, which passes the check.
    			int size = (int) (blockSize * availableBlocks / 1024); 
    			if (size > 1000) 
    				return true; 
    		}
    	} 
    	return false;
    }

}
