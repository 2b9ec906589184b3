/*
 * Static helpers shared across the SDK, grouped into alert dialogs, file and zip handling, storage
 * and cache paths, bitmap decoding and merging, and device, network and path checks. The class
 * holds no state: each method works only from its arguments and Android system services. The file
 * helpers build on one another's conventions: zipFile and getPathNewFile use the same
 * numbered-suffix scheme to avoid overwriting. decodeSampledBitmapFromFile relies on
 * calculateInSampleSize after a bounds-only decode. checkLink and isPathOnline classify the paths
 * that readBookData later opens either over HTTP or from disk.
 */
package com.belrilor.dbviewer.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonUtils {

	/**
	 * Result codes of checkLink: a URL, an absolute local path, or anything else.
	 */
	public final static int LINK_ONLINE = 1;
	public final static int LINK_OFFLINE = 2;
	public final static int LINK_ERROR = -1;
	
	/**
	 * The dialog is not cancelable, so back and outside taps are ignored and only the OK button
	 * closes it. Any exception while building or showing it is printed rather than thrown.
	 */
	public static void showMessageDialog(Context context, String title, String message, OnClickListener setOnOk){
		
		if (context == null)
			return;
		
		try {
			
			Builder builder = new AlertDialog.Builder(context);
			if (title != null)
				builder.setTitle(title);
			
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(context.getResources().getString(R.string.common_utils_dialog_button_ok), setOnOk);
			
        	AlertDialog alert = builder.create();
		    alert.show();
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike showMessageDialog this dialog is cancelable, so it can close without either listener
	 * running.
	 */
	public static void showConfirmDialog(Context context, String title, String message, OnClickListener setOnOk, OnClickListener setOnCancel){
		
		if (context == null)
			return;
		
		try {
			
			Builder builder = new AlertDialog.Builder(context);
			if (title != null)
				builder.setTitle(title);
			
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getResources().getString(R.string.common_utils_dialog_button_yes), setOnOk);
			builder.setNegativeButton(context.getResources().getString(R.string.common_utils_dialog_button_no), setOnCancel);
			
        	AlertDialog alert = builder.create();
		    alert.show();
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the other confirm dialog, but the caller supplies both button labels instead of the
	 * string resources.
	 */
	public static void showConfirmDialog(Context context, String title, String message, String stringPositive, OnClickListener setOnOk, String stringNegative, OnClickListener setOnCancel){
		
		if (context == null)
			return;
		
		try {
			
			Builder builder = new AlertDialog.Builder(context);
			if (title != null)
				builder.setTitle(title);
			
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(stringPositive, setOnOk);
			builder.setNegativeButton(stringNegative, setOnCancel);
			
        	AlertDialog alert = builder.create();
		    alert.show();
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static void showExceptionDialog(Context context, Exception e, OnClickListener setOnOk){
		// A null title means no title bar is set; the exception message itself may be null.
		showMessageDialog(context, null, e.getMessage(), setOnOk);
	}
	
	/**
	 * Zips only the regular files directly inside pathFolder, under their bare names; subfolders
	 * are skipped. Returns true on success, otherwise throws IOException.
	 */
	public static boolean zipFile(String pathFolder, String pathSave, String fileName) throws IOException{
    	
    	String outFilename = pathSave + File.separator + fileName + ".zip";
    	File file= new File(outFilename);
    	int i = 0;
    	
    	// If "name.zip" exists, tries "name1.zip", "name2.zip" and so on until a free name is
    	// found, so no existing archive is overwritten.
    	while(file.exists()){
    		i++;
    		outFilename = pathSave + File.separator + fileName + i + ".zip";
    		file= new File(outFilename);
    	}
    	file.createNewFile();
    	
    	byte[] buf = new byte[1024];
    	FileOutputStream fos = new FileOutputStream(outFilename);
    	ZipOutputStream zipOUT = new ZipOutputStream(fos);
    	try {
    	File folder = new File(pathFolder);
    	if (folder.isDirectory()){
    		File[] listFile = folder.listFiles();
    		for (File file1 : listFile) {
    			if (file1.exists() && file1.isFile()){
    				ZipEntry ze= new ZipEntry(file1.getName());
    				zipOUT.putNextEntry(ze);
    				FileInputStream in = new FileInputStream(file1.getPath());
    				try {
    				int len;
    				while ((len = in.read(buf)) > 0) {
    					zipOUT.write(buf, 0, len);
    				}
    				} finally {
    				in.close();
    				}
    			}
    		}
    	}
    	// Closes the last open entry; entries before it are closed implicitly by the next
    	// putNextEntry.
    	zipOUT.closeEntry();
    	} finally {
    	zipOUT.close();
    	}
    	
    	return true;
    }
	
	/**
	 * Deletes only the direct files, then the folder itself. File.delete fails on a non-empty
	 * directory, so a folder holding subfolders stays. The result is true either way.
	 */
	public static boolean deleteFolder(String path){
    	
    	File folder = new File(path);
    	if (folder.exists()){
    		File[] listFile = folder.listFiles();
    		for (File file : listFile) {
    			if (file.exists() && file.isFile()){
    				file.delete();
    			}
			}
    		folder.delete();
    	}
		return true;
    }
	
	/**
	 * Same numbering as zipFile, so the extension must include its dot, e.g. ".db". Nothing is
	 * created, so the name is only free at the moment of the check.
	 */
	public static String getPathNewFile(String path, String name, String extension) throws IOException{
    	
    	String filename = path + File.separator + name + extension;
    	File file= new File(filename);
    	int i = 0;
    	
    	while(file.exists()){
    		i++;
    		filename = path + File.separator + name + i + extension;
    		file= new File(filename);
    	}
		return filename;
    }

	/**
	 * Writes to samplePath, truncating any existing file there. Paths that are missing or are not
	 * regular files are skipped silently. Entries use only the file name, so two inputs with the
	 * same name in different folders make ZipOutputStream throw a duplicate-entry ZipException.
	 */
	public static boolean zipListFileSporadic(Set<String> listPathFiles, String samplePath) throws IOException{
    	
    	String outFilename = samplePath;
    	byte[] buf = new byte[1024];
    	FileOutputStream fos = new FileOutputStream(outFilename);
    	ZipOutputStream zipOUT = new ZipOutputStream(fos);
    	try {
    	for (String itemFile : listPathFiles) {
			File fileTMP = new File(itemFile);
			if (fileTMP.exists() && fileTMP.isFile()){
				ZipEntry ze= new ZipEntry(fileTMP.getName());
				zipOUT.putNextEntry(ze);
				FileInputStream in = new FileInputStream(fileTMP.getPath());
				try {
				int len;
				while ((len = in.read(buf)) > 0) {
					zipOUT.write(buf, 0, len);
				}
				} finally {
				in.close();
				}
			}
		}
    	zipOUT.closeEntry();
    	} finally {
    	zipOUT.close();
    	}
    	
    	return true;
    }
	
	@SuppressWarnings("deprecation")
	public static long getFreeSpace(){
	    // Measures the internal data partition, not external storage.
	    StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
	    long availableSpace = 0;
	    
	    // API 18 added the long-returning getters. Before that, block size and count were ints.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        final long blockSize = stats.getBlockSizeLong();
	        final long availableBlocks = stats.getAvailableBlocksLong();
	        availableSpace = blockSize * availableBlocks;
	        
	        // The split only feeds the log line. For example, 1,074,790,400 bytes logs "1:1:0:0"
	        // (1 GiB plus 1 MiB). The returned value stays in raw bytes.
	        long gb = availableSpace/(1024*1024*1024);
	        long mb = (availableSpace % (1024*1024*1024))/(1024*1024);
	        long kb = ((availableSpace % (1024*1024*1024)) % (1024*1024))/1024;
	        long bb = ((availableSpace % (1024*1024*1024)) % (1024*1024))%1024;
	        Log.d("AppDev", "Free Space: " + gb + ":" + mb + ":" + kb + ":" + bb);
	    } else {
	        final long blockSize = stats.getBlockSize();
	        final long availableBlocks = stats.getAvailableBlocks();
	        availableSpace = blockSize * availableBlocks;
	        
	        long gb = availableSpace/(1024*1024*1024);
	        long mb = (availableSpace % (1024*1024*1024))/(1024*1024);
	        long kb = ((availableSpace % (1024*1024*1024)) % (1024*1024))/1024;
	        long bb = ((availableSpace % (1024*1024*1024)) % (1024*1024))%1024;
	        Log.d("AppDev", "Free Space: " + gb + ":" + mb + ":" + kb + ":" + bb);
	    }

	    return availableSpace;
	}
	
	/**
	 * Returns "" for a missing path. Each line is re-terminated with '\n', so "\r\n" endings
	 * become "\n" and a final newline is always present.
	 */
	public static String readFile(String path) throws IOException {
    	File file = new File(path);
    	StringBuilder text = new StringBuilder();
    	if (file.exists()){
	    	BufferedReader br = new BufferedReader(new FileReader(file));
	        String line;
	        while ((line = br.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	        br.close();
    	}
        return text.toString();
    }
	
	public static boolean deleteFile(String path) {
    	boolean deleted = false;
    	
    	File file= new File(path);
    	// Returns false for a directory or a missing path as well as for a failed delete.
    	if (file != null && file.exists() && file.isFile()){
    		deleted = file.delete();
    	}
    	
    	return deleted;
    }
	
	/**
	 * Splits a file name at its last dot: "a.b.db" gives {"a.b", ".db"}. The name must contain a
	 * dot, otherwise lastIndexOf returns -1 and substring throws.
	 */
	public static String[] getNameFileExtensionFile(String path){
		
		String[] returnValue = new String[2];
		
		File file = new File(path);
		returnValue[0] = file.getName().substring(0, file.getName().lastIndexOf("."));
		returnValue[1] = file.getName().substring(file.getName().lastIndexOf("."));
		
		return returnValue;
	}
	
	/**
	 * Creates or truncates newPath and copies the whole source in one channel transfer. The result
	 * is true even when the source is missing or is a directory, in which case nothing is written.
	 */
	public static boolean copyFile(String oldPath, String newPath) throws IOException {
		
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		
		if (oldFile.exists()) {
			if (oldFile.isFile()){
				FileChannel src = new FileInputStream(oldFile).getChannel();
				try {
					FileChannel dst = new FileOutputStream(newFile).getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
					} finally {
						dst.close();
					}
				} finally {
					src.close();
				}
			}
		}
    	return true;
    }
	
	/**
	 * Also true for directories, since only existence is checked.
	 */
	public static boolean isFileExit(String path){
		
		File file = new File(path);
		return file.exists();
	}

	/**
	 * pathBook selects the source. A prefix of "http" (case-sensitive here, unlike isPathOnline)
	 * reads over the network, anything else reads from disk. Lines are joined with '\n' as in
	 * readFile.
	 */
	public static String readBookData(Context context, String pathBook, String filePath) throws Exception {
		
		StringBuilder text = new StringBuilder();
		BufferedReader br;
		InputStream inputStream;
		
		if (pathBook.startsWith("http")){
		
			// The URL is plain concatenation with no separator added, whereas the local branch
			// inserts File.separator.
			URL url = new URL(pathBook +  filePath);
            URLConnection urlConnection = url.openConnection();
            AuthenticatePresenter authenticatePresenter = AuthenticatePresenter.getInstance();
			
			// The presenter receives the connection before connect(), so whatever it configures
			// applies to this request.
			authenticatePresenter.setupURLConnection(urlConnection, pathBook +  filePath);
			urlConnection.connect();
			inputStream = urlConnection.getInputStream();

		} else {
			
			File file = new File(pathBook + File.separator + filePath);
			inputStream = new FileInputStream(file);
		}
		
		br = new BufferedReader(new InputStreamReader(inputStream));

		try {
		String line;
		while ((line = br.readLine()) != null) {
			text.append(line);
			text.append('\n');
		}
		} finally {
			br.close();
		}
		
		return text.toString();
	}
	
	public static String getCacheDir(Context context){

		final String cachePath;

		// External cache is used when storage is mounted or built in. Only removable, unmounted
		// storage falls back to internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()){
			cachePath = getExternalCacheDir(context).getPath();
			
		} else {
			cachePath = context.getCacheDir().getPath();
		}

		return cachePath;
	}

	private static boolean isExternalStorageRemovable(){

		if (hasGingerbread())
			return Environment.isExternalStorageRemovable();

		return true;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private static File getExternalCacheDir(Context context){
		
		if (hasFroyo()) {
			return context.getExternalCacheDir();
		}

		// Fallback path under external storage that mirrors the layout of the app's external cache
		// directory.
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/**
	 * Decodes twice. The first pass reads only the image bounds, without allocating pixels, so the
	 * sample size can be chosen. A zero requested dimension skips sampling and decodes at full
	 * size.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int requestW, int requestH){

		if (requestH == 0 || requestW == 0)
			return BitmapFactory.decodeFile(path);
		
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options, requestW, requestH);

		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Picks a power-of-two sample size. For a 4000x3000 image and a 500x500 request, the first
	 * loop stops at 4 (1000x750), then the pixel cap of 500,000 raises it to 8, which decodes
	 * 500x375 = 187,500 pixels.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int requestW, int requestH){
		
		final int heightScreen = options.outHeight;
		final int widthScreen = options.outWidth;
		int inSampleSize = 1;
		
		// An image already within the request in both dimensions keeps a sample size of 1.
		if (heightScreen > requestH || widthScreen > requestW){
			
			final int halfHeight = heightScreen / 2;
			final int halfWidth = widthScreen / 2;

			// The loop stops as soon as either halved dimension would drop to the requested size,
			// so both sampled dimensions stay at least as large as the request.
			while ((halfHeight / inSampleSize) > requestH && (halfWidth / inSampleSize) > requestW) {
				
				inSampleSize *= 2;
			}

			// Keep halving until the decoded pixel count is at most twice the requested area
			long totalPixels = widthScreen * heightScreen / (inSampleSize * inSampleSize);

			final long totalReqPixelsCap = requestW * requestH * 2;

			while (totalPixels > totalReqPixelsCap) {
				
				inSampleSize *= 2;
				totalPixels /= 4;
			}
		}

		return inSampleSize;
	}


	/**
	 * Check if OS version has froyo.
	 */
	public static boolean hasFroyo(){
		// Returns true without consulting the running version. The other has* checks below are the
		// same up to hasJellyBean.
		return true;
	}

	/**
	 * Check if OS version has gingerbread.
	 */
	public static boolean hasGingerbread(){
		return true;
	}

	/**
	 * Check if OS version has honeycomb.
	 */
	public static boolean hasHoneycomb(){
		return true;
	}

	/**
	 * Check if OS version has MR1 honeycomb.
	 */
	public static boolean hasHoneycombMR1(){
		return true;
	}

	/**
	 * Check if OS Version has Jelly Bean(API 16).
	 */
	public static boolean hasJellyBean(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Check if OS Version has KitKat(API 19).
	 */
	public static boolean hasKitKat(){
		return Build.VERSION.SDK_INT >= 19;
	}
	
	/**
	 * Hide keyboard
	 * 
	 * @param context
	 */
	public static void hideSoftKeyboard(Context context) {
		
		// Only an Activity has a focused view whose window token can be used, so any other context
		// is ignored.
		if (context == null || !(context instanceof Activity))
			return;
		
		Activity activity = (Activity) context;
		
		InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so nothing happens.
		if (inputMethodManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null){
		    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    // Connected means usable for traffic, not merely available or connecting.
	    return (networkInfo != null && networkInfo.isConnected());
	}
	
	public static boolean isPathOnline(String path){
		
		String checkPath = path.toLowerCase();
		
		if (checkPath.startsWith("http://") || checkPath.startsWith("https://")){
			return true;
			
		} else {
			return false;
		}
	}
	
	/**
	 * A relative path such as "data/x" or a drive path such as "C:\x" returns LINK_ERROR.
	 */
	public static int checkLink(String path){
		
		String checkPath = path.toLowerCase();
		
		if (checkPath.startsWith("http://") || checkPath.startsWith("https://")){
			return LINK_ONLINE;

		} else if (checkPath.startsWith("/") || checkPath.startsWith("\\")){
			return LINK_OFFLINE;
		}

		return LINK_ERROR;
	}
	
	public static String joinPaths(String path, String fileName){
		
		// Keeps exactly one separator at the join: "/a/" + "/b" and "/a" + "b" both give "/a/b".
		// If exactly one side has a separator, the parts are concatenated as they are.
		if (path.endsWith(File.separator) && fileName.startsWith(File.separator)){
			return path + fileName.substring(1);
			
		} else if (!path.endsWith(File.separator) && !fileName.startsWith(File.separator)) {
			
			return path + File.separator + fileName;
		} else {
		
			return path + fileName;
		}
	}
	
	/**
	 * The receiver must read the list in this order: book code, record code, language.
	 */
	public static Bundle createParameter(String bookCode, String recordCode, String bookLang){
		
		ArrayList<String> serviceBookItem = new ArrayList<String>();
		serviceBookItem.add(bookCode);
		serviceBookItem.add(recordCode);
		serviceBookItem.add(bookLang);
		
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("PARAM_BOOK_ID", serviceBookItem);
		return bundle;
	}
	
	public static Bundle createParameterObject(Serializable value){
		
		Bundle bundle = new Bundle();
		// This uses the same key as createParameter, so the receiver has to know whether a list or
		// a Serializable was stored.
		bundle.putSerializable("PARAM_BOOK_ID", value);
		return bundle;
	}
	
	public static int getColor(Context context, int id){
		
		int version = android.os.Build.VERSION.SDK_INT;
	    
		// Context.getColor exists from API 23 and applies the context's theme. Older versions use
		// the Resources call instead.
		if(version >=  Build.VERSION_CODES.M){
	        
	        return context.getColor(id);
	        
	    } else{
	        
	        return context.getResources().getColor(id);
	    }
	}

	/**
	 * Combine bitmap to new bitmap
	 *
	 * @param bitmaps
     */
	public static Bitmap combineBitmaps(List<Bitmap> bitmaps, float imageW, float imageH, float itemW, float itemH ){

		if (bitmaps == null) return null;

		int count = bitmaps.size();

		Bitmap drawnImage = Bitmap.createBitmap(Math.round(imageW), Math.round(imageH), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawnImage);

		float left = 0;
		float top = 0;
		float width = 0;
		float height = 0;

		// Items whose cells fall beyond imageH are still drawn but land outside the bitmap.
		for (int i = 0; i < count; i++){
			width = left + itemW;
			height = top + itemH;

			RectF rect = new RectF(left, top, width, height);

			canvas.drawBitmap(bitmaps.get(i), null, rect, null);

			// The position only advances when another item follows.
			if (i + 1 < count){

				if (itemW + width > imageW){

					left = 0;
					top = height;

				} else {

					left = width;
				}
			}
		}

		return drawnImage;
	}
	
	/**
	 * Check device is tablet
	 * 
	 * @param activity
	 */
	public static boolean DeviceIsTablet(Activity activity){
	    
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Pixels divided by dots per inch give physical inches. For 1200x1920 at 240 dpi that is 5
		// by 8 inches, a diagonal of about 9.43.
		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;
		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

		return diagonalInches >= Constant.DEVICE_TABLE_SIZE;
	}
	
	/**
	 * Check if Phone is Phone type
	 * 
	 * @param context
	 */
	public static boolean isPhoneType(Context context){
		
		TelephonyManager tm =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony radio.
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Return userAgent
	 */
	public static String getUserAgent() {
		// The tag is appended only once, so a system agent that already carries it is returned
		// unchanged.
		if (System.getProperty("http.agent").contains("Meclib")){
	    	return System.getProperty("http.agent");
	    	
		} else {
			return System.getProperty("http.agent").concat(" Meclib/3.0.0");
		}
	}
}
