package com.evvinia.lib.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.cache.StorageFile;
import app.init.StartupHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** gather info relevant to 
 * 		AppInfo.init(context);
 * 		version
 * 		debug mode
 * 		device info
 * 		env info
 */
public class AppInfo {
	public static int versionCode = 0;
	public static String versionName = "";
	
	// app names set in init
	public static String appNameShort="dah";
	public static String packageName="";
	public static String appTitle="";
	public static String appNameFull="";
	
	public static boolean debugMode = false;  // flags if debuggable
	public static int logLevel = 0; // depth
	
	// device info set in init
	public static String deviceId = "";
	
	// pre-loaded
	public static MessageDigest md5Digest = null;
	public static MessageDigest sha1Digest = null;

	// update versions from activity
	public static void initActivity(Activity context) {
		// An empty appNameFull marks init as not yet run; init fills it through loadAppNames.
		if (appNameFull.length()==0) init(context);  // init if app name not yet set
		if (versionName==null || versionName.length()==0) {  // get if not yet set
			loadVersionInfo(context);
		}
	}
	
	// update versions from context
	public static void initContext(Context context) {
		if (appNameFull.length()==0) init(context);  // init if app name not yet set
		if (versionName==null || versionName.length()==0) {  // get if not yet set
			loadVersionInfo(context);
		}
	}

	// check if debug mode
	public static boolean updateDebugFlag(Context c) {
		// Reads the debuggable flag from the installed application info, not from the build
		// config.
		debugMode = ((c.getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		return debugMode;
	}
	
	// device info
	@SuppressLint("HardwareIds")
	private static String getDeviceId(Context context) {
		try {
    		String aid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    		// ANDROID_ID is hex-encoded, uppercased and prefixed "D-"; this returns an empty
    		// string when it is absent or unreadable.
    		if (aid!=null && !aid.isEmpty()) return "D-"+IoUtil.toHex(aid).toUpperCase();
		} catch (Exception e) {
		}
		return "";
	}

	
	// get app names (read only, from resource)
	private static void loadAppNames(Context context) {
		context.getResources().getInteger(ConfigIds.secondId);
		packageName = StartupHelper.getAppPackage(context);
		appTitle = StartupHelper.deriveTag(context,false);
		// The "dah" default for appNameShort holds only until init runs.
		appNameFull = appNameShort = StartupHelper.deriveTag(context,true);
		DebugLog.logWarning("pub", "App Names: "+packageName+","+appTitle+","+appNameFull);
	}
	
	// get version values
	private static void loadVersionInfo(Context context) {
        try {
        	String pp = StartupHelper.getAppPackage(context);
		    // On failure the previous versionCode and versionName are kept.
		    PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(pp,0);
    		versionCode = pi.versionCode;
    		versionName = pi.versionName;
    	} catch (Exception e) {
    		DebugLog.logWarning("pub", "failed to get app info: " + e.getMessage());
    	}
		// versionName is never null after this point.
		if (versionName == null) versionName = "";
    	DebugLog.logWarning("pub", "App Version: "+versionCode+","+versionName);
	}
	
	// build date from the newest of apk file, manifest and classes entries
	public static String getBuildDate(Context ctx) {
		ZipFile zf = null;
		try { 
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
    		StorageFile file = IoUtil.openFile(ai.sourceDir);
			long time = 0;
			if (file!=null && file.exists()) {
				time = file.lastModified();
			}
			zf = new ZipFile(ai.sourceDir);
			long time2 = 0;
			ZipEntry entry = zf.getEntry("META-INF/MANIFEST.MF");
			if (entry!=null) {
				time2 = entry.getTime();
			}
			// The newest of the apk file time, manifest entry time and classes.dex entry time is
			// used; an entry time of -1 (unknown) never wins.
			if (time2 > time) time = time2;
			time2=0;
			entry = zf.getEntry("classes.dex");
			if (entry!=null) {
				time2 = entry.getTime();
			}
			if (time2 > time) time = time2;
			// Returns an empty string when no usable time is found or on any error.
			if (time > 0) {
			    Calendar mcal = Calendars.currentCalendar();
			    mcal.setTime(new Date(time));
		        return TextUtil.formatTimestamp(mcal,".");
			} 
		} catch(Exception ex) {
		} finally {
			if (zf != null) try { zf.close(); } catch (IOException e) { }
		}
		return "";
	}

	// get or create md5 digest
	public static MessageDigest getMd5() {
		try {
			// Created lazily and shared, so callers use one stateful instance; this is null if the
			// algorithm is unavailable.
			if (md5Digest==null) md5Digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
		}
		return md5Digest;
	}

	// get or create sha1 digest
	public static MessageDigest getSha1() {
		try {
			if (sha1Digest==null) sha1Digest = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
		}
		return sha1Digest;
	}
	
	// static prefs for activity
	public static SharedPreferences getPrefs(Context c) {
		return getPrefsWithDefaults(c, PrefIds.id);
	}
	    
	// static prefs for activity with param for id
	public static SharedPreferences getPrefsWithDefaults(Context c, int id) {
		if (c==null) return null;
	    // set defaults, if called first set all, or if subsequently not yet set
	    try {
	    	// With readAgain false, defaults are written only when they have not been set before.
	    	PreferenceManager.setDefaultValues(c, id, false);
	    } catch (Exception ex) {
	    	DebugLog.logDebug("Pref", "Failed to set pref defaults: "+ex.getMessage());
	    }
	    return PreferenceManager.getDefaultSharedPreferences(c);
	}
	    
	// init static settings
	public final static Object lock = new Object();
	public static void init(Context context) {
		// Startup helpers and digests run on every call, before the already-initialized check.
		StartupHelper.initAll(context);
		getMd5();   // preload digests
		getSha1();
		if (appNameFull.length() > 0) return;   // skip if already called

		updateDebugFlag(context);
		deviceId = getDeviceId(context);
		logLevel =(debugMode?100:0); // for debug only
		// Debug builds log up to level 15; other builds take the level from the config resource.
		DebugLog.maxLevel =(debugMode?15:context.getResources().getInteger(ConfigIds.firstId));
		DebugLog.allLogging = false;
		loadAppNames(context);  // sets appname and package name

		loadVersionInfo(context);
        IoUtil.setupPaths(context);   // initial setup
        DebugLog.logWarning("start", "DEBUG = "+debugMode);
	}
}
