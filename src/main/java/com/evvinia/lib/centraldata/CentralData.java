/*
 * Static helpers that connect an Android app to a remote cloud server and keep local state in step
 * with it. Every cloud request goes through callCloud. buildCloudUrl expands the server and app
 * tokens, buildSignedQuery fills in call-specific values and appends a checksum, sendCloudQuery
 * tries GET and POST and then a webview, and sendCloudCall splits the reply into parts on "$@R$".
 * On top of this sit receipt loading and syncing guarded by receiptLock, cloud dates and usage
 * counts written into AppPrefs static fields, advanced-key checking, ad config refresh with
 * advert-prompt timing, and help and support page openers. The InBackground variants run the
 * blocking calls on a newly started thread.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.AdManager;
import ads.IapManager;
import app.cache.StorageFile;

import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.Base64Coder;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.TaskCallback;
import com.evvinia.lib.utility.UiUtils;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentralData {
	
    /**
     * Held around the receipt load call, the receipt sync call and the IapManager receipt updates,
     * so a load and a sync never interleave their cloud round trips.
     */
    private static final Object receiptLock = new Object();
    /**
     * Process-wide flag set only after a successful receipt load; later loads are skipped unless
     * force is passed.
     */
    private static boolean receiptsLoaded = false;
    
	//********** RECEIPTS **********************************************//
	public static void loadCloudReceiptsInBackground(final Context activity, final Runnable work, final boolean force){
		// Each call starts a fresh thread; nothing stops two loads from running at once except
		// receiptLock.
		new Thread(new Runnable(){
			@Override
			public void run() {loadCloudReceipts(activity,work,force);}
		}).start();		
	}
	/**
	 * work runs at the end only when the method gets past the early checks: returning for inactive
	 * IAP, offline, empty ids or a failed cloud response skips it, while an already-loaded state
	 * or a caught exception still runs it.
	 */
	private static void loadCloudReceipts(Context context, Runnable work, boolean force){
		try{
			// Registration info is checked before the IAP state is tested, so it runs even when
			// IAP is inactive or the device is offline.
			AppPrefs.checkRegInfo(context);
			if(!IapManager.isActive()) return;//don't need
			if(!NetworkUtils.isOnline(context)) return;
			// Without force, only the first successful load in the process contacts the cloud;
			// later calls fall through straight to work.
			if(force || !receiptsLoaded){ //not loaded yet
				String deviceId = AppInfo.deviceId;
				String devPayload = IapManager.getDeveloperPayload();
				DebugLog.logDebug("iap", "load iap receipts: " +deviceId+","+devPayload);
				// With neither a device id nor a payload there is nothing to identify the receipts
				// by, so no call is made.
				if(deviceId.isEmpty() && devPayload.isEmpty()) return;

				// Both ids are encrypted with ServerUrls.lastUrl before being sent; an empty
				// payload stays empty so the sh parameter goes out blank.
				deviceId = ChecksumHelper.encryptValue(deviceId,ServerUrls.lastUrl);
				if(!devPayload.isEmpty()) devPayload = ChecksumHelper.encryptValue(devPayload,ServerUrls.lastUrl);

				// The "e=&" to "e=a&" replacement covers an empty cloud route: buildCloudUrl turns
				// e={cloud}& into e=&, which is then sent as e=a&.
				synchronized (receiptLock) {
					ActivityHelper helper = new ActivityHelper(context);
					//get
					CloudResponse response = CentralData.callCloud(
							"{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=regrg&id={id}&sh={id2}",
							new String[] {"{id}", "e=&", "{id2}"},	new String[] {deviceId, "e=a&", devPayload},
							helper, null);
					// On failure receiptsLoaded stays false, so the next call retries even without
					// force.
					if (!response.success) {
						DebugLog.logDebug("cloud", "load iap receipts failed: " + response.error);
						return;
					}
					DebugLog.logDebug("cloud", "loaded iap receipts * " + response.parts.length);
					// The reply parts are joined back with the same "$@R$" separator that
					// sendCloudCall split on and handed to IapManager as one string; an empty
					// reply leaves the stored receipts untouched.
					if(response.parts.length>0){
						IapManager.restoreReceipts(null, StringUtil.joinArray(response.parts,"$@R$"));
						IapManager.saveReceipts();
						randomizeMaxCount();
					}
					// Marked loaded even when zero parts came back, so an empty cloud record is
					// not requested again.
					receiptsLoaded =  true;				//done
					// ready is cleared here and set true again only when the following sync
					// succeeds.
					IapManager.ready=false;
				}
				// Called after the lock is released because syncCloudReceipts takes receiptLock
				// itself; the merged local receipts are pushed back to the cloud right after
				// loading.
				syncCloudReceipts(context);
			}
		} catch (Exception e) {
			DebugLog.logError("iap", "error loading receipts: " + e.getMessage());

		}
		// A failing work callback is swallowed so it cannot break the background thread.
		try{if(work!=null) work.run();} catch(Exception ex){}
	}
	public static void syncCloudReceiptsInBackground(final Context activity){
		new Thread(new Runnable(){
			@Override
			public void run() {syncCloudReceipts(activity);}
		}).start();
	}
	/**
	 * Uploads the current IapManager receipts, encrypted, under the same device id and payload
	 * keys that loadCloudReceipts reads; a successful upload sets IapManager.ready and recomputes
	 * the list limit.
	 */
	public static void syncCloudReceipts(Context context){
		try{
			if(!IapManager.isActive()) return;
			if(!NetworkUtils.isOnline(context)) return;
			synchronized (receiptLock) {
				// Receipts are read and encrypted inside the lock so a concurrent load cannot
				// change them mid-upload.
				String value = ChecksumHelper.encryptValue(IapManager.getReceipts(),ServerUrls.lastUrl);
				String deviceId = AppInfo.deviceId;	String devPayload = IapManager.getDeveloperPayload();
				DebugLog.logDebug("iap", "save cloud iap receipts " + deviceId+","+devPayload+" ="+value);
	    		// The receipt value is already encrypted at this point, but nothing is sent when
	    		// both ids are empty.
	    		if(deviceId.isEmpty() && devPayload.isEmpty()) return;
	    		deviceId = ChecksumHelper.encryptValue(deviceId,ServerUrls.lastUrl);
	    		if(!devPayload.isEmpty()) devPayload = ChecksumHelper.encryptValue(devPayload,ServerUrls.lastUrl);
	        	ActivityHelper helper = new ActivityHelper(context);
				CloudResponse response = CentralData.callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=regrs&id={id}&sh={id2}&va={value}",
					    	new String[]{"{id}","{value}","e=&","{id2}"},
					    	new String[]{deviceId,value,"e=a&",devPayload},
					    	helper, null);
				DebugLog.logDebug("iap", "save cloud iap receipts response " + response.success +" "+response.resultCount);
				// An upload counts as saved only when the server returns at least one part;
				// otherwise ready stays false.
				if(!response.success || response.parts.length==0){
					DebugLog.logDebug("iap", "save cloud iap receipts failed: " + response.error);
					return;
				}
			}
			IapManager.ready=true; //done
			randomizeMaxCount();
		} catch (Exception e) {
			DebugLog.logError("iap", "error saving cloud receipts: " + e.getMessage());
		}
	}
	//********** ADVERT PROMPT ***********************************************//
	private static int advertChanceOdds = 50;//1 in 50 chance to go through
	private static int advertDelaySeconds = 300;//seconds before the first prompt
	/**
	 * 0 means not yet scheduled, -1 means the prompt has already fired or been consumed in this
	 * process, and any other value is the epoch-millisecond time after which the prompt may
	 * appear.
	 */
	private static long advertNextTime = 0;
	/**
	 * When the upsell prompt is not shown on this call, an interstitial is tried instead.
	 */
	public static void maybeShowAdvert(final Activity host, final Runnable run){
		if(!showAdvertPrompt(host,run)) AdManager.tryShowInterstitial(host, true);
	}
	
	/**
	 * Returns true only when the dialog was actually shown; every false return lets
	 * maybeShowAdvert fall back to an interstitial.
	 */
	private static boolean showAdvertPrompt(final Activity host, final Runnable run){
		// Once the prompt has been drawn it is never offered again until the process restarts,
		// because advertNextTime is static.
		if(advertNextTime==-1) return false;
		if(host==null || run==null) return false;
		if(AppPrefs.hasLicense()) return false;
		if(!IapManager.isActive()) return false;
		if(!IapManager.isSubscriptionActive("ADVERTS")) return false;
		if(IapManager.isPurchased("ADVERTS")) return false;
		if(IapManager.isPurchased("PROMODE")) return false;
		Calendar cal = DateUtil.currentCalendar();		
		// The first eligible call only starts the clock: with advertDelaySeconds at 300 the prompt
		// becomes possible five minutes later, and this call returns false.
		if(advertNextTime==0){
			cal.add(Calendar.SECOND, advertDelaySeconds);
			advertNextTime = cal.getTimeInMillis();
			return false;
		}
		// Before the scheduled time has passed nothing happens.
		if (cal.getTimeInMillis() < advertNextTime) return false;
		// After the delay each call has a 1 in advertChanceOdds chance; nextInt(50) returns 0 for
		// one value out of 50.
		if (new Random().nextInt(advertChanceOdds) != 0) return false;
		// Set to -1 before the "don't ask" check, so a user who opted out also consumes the one
		// chance per process.
		advertNextTime=-1;
		// Value 1 is written by the "don't ask again" button below.
		if(AppPrefs.getIntPref(host,"pref_not_ask_adverts_iap")==1) return false;
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		};
		DialogInterface.OnClickListener dont = new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); AppPrefs.putIntPref(host,"pref_not_ask_adverts_iap",1);}
		};
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); run.run(); }
		};
		// Positive runs the caller's purchase action, negative stores the opt-out, and neutral
		// only closes the dialog.
		UiUtils.showAlertDialogWithNegative(host, LanguageStrings.getStringById(host, MediaFileUpdater.advertTitle), 
				LanguageStrings.getStringById(host, MediaFileUpdater.advertMessage), 0,
				LanguageStrings.getStringById(host, MediaFileUpdater.positiveButton), 
				LanguageStrings.getStringById(host, MediaFileUpdater.negativeButton),
				LanguageStrings.getStringById(host, MediaFileUpdater.neutralButton), 
				ok, dont, close);
		return true;
	}
	//********** ADVERTS *****************************************************//
	public static void updateAdvertViews(Activity host, boolean checkRegistration, final Runnable run){
		// Any exception in the view updates is swallowed, so a layout without these views or with
		// a differently typed view does nothing.
		try{
			// show is true when adverts are hidden, because mirrorUpdateAdvertState returns the
			// hidden flag; the button and message are therefore shown only while adverts are
			// active.
			boolean show = mirrorUpdateAdvertState(host);
			View button = null;
			button = host.findViewById(R.id.button_view);
			if(button!=null) button.setVisibility(show?View.GONE:View.VISIBLE);
			String status = LanguageStrings.getStringById(host,MediaFileUpdater.statusText);
			View message = null;
			message = host.findViewById(R.id.message_view);
			if(message!=null){
				TextView t = (TextView)message;
				t.setText(status);
				message.setVisibility(show?View.GONE:View.VISIBLE);
			}
			ViewGroup topView = null;
			topView = (ViewGroup)host.findViewById(R.id.top_container);
			if(topView!=null){
				int ii = topView.getChildCount();
				for(int i=0; i<ii; i++){
					View v = topView.getChildAt(i);
					// With adverts hidden every child is GONE; otherwise the message stays visible
					// and the rest become INVISIBLE, keeping their space for the banner.
					v.setVisibility(show?View.GONE:(v.getId()==R.id.message_view?View.VISIBLE:View.INVISIBLE));
				}
			}
			// The banner and the prompt are skipped when adverts are hidden or when the caller
			// only checks registration.
			if(show || checkRegistration) return;
			// topView may be null here if the layout has no top container; it is passed on as is.
			AdManager.getBannerView(host, topView);			
			if(run!=null) showAdvertPrompt(host,run);
		}
		catch(Exception e){}
	}

	//********** CLOUD **********************************************//
	//********** SHELF


	public static void loadCloudDates(ActivityHelper activityHelper){
		// Three cloud calls in sequence fill baseUrl, shelfIdPref and settingsPref; a failure
		// throws, so fields from earlier calls keep their new values while later ones keep their
		// old values.
		try{	    			
			//check
			if(StringUtil.isBlank(AppPrefs.pendingRoute)) {
				AppPrefs.baseUrl = "";
				AppPrefs.shelfIdPref = "";	    				
				AppPrefs.settingsPref = "";	    				
				return;
			}
		    //get last ts
			CloudResponse response = CentralData.callCloud(
						"{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=regut&id=0",
				    	null, null,
						activityHelper, null);
        	// Each reply is read from its first part only, split on "[!]", and only the first
        	// field is used; for example "abc[!]x" gives "abc".
        	if(!response.success || response.parts.length==0) throw new Exception("Cloud last ts connection failed");
        	String[] resultParts = StringUtil.splitArray(response.parts[0],"[!]");
        	if(resultParts==null || resultParts.length==0) AppPrefs.baseUrl = "";
        	else AppPrefs.baseUrl = resultParts[0];
        	//get last active ts
			response = CentralData.callCloud(
						"{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=regua&id=0",
						null, null,
						activityHelper, null);
        	if(!response.success || response.parts.length==0) throw new Exception("Cloud last active ts connection failed");
        	resultParts = StringUtil.splitArray(response.parts[0],"[!]");
        	// An empty first field clears the preference rather than keeping an old value.
        	if(resultParts==null || resultParts.length==0 || resultParts[0].isEmpty()) AppPrefs.shelfIdPref = "";
        	else AppPrefs.shelfIdPref = resultParts[0];
        	//get last image ts
			response = CentralData.callCloud(
						"{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=reguu&id=0",
						null, null,
						activityHelper, null);
        	if(!response.success || response.parts.length==0) throw new Exception("Cloud last image ts connection failed");
        	resultParts = StringUtil.splitArray(response.parts[0],"[!]");
        	// The third value is converted by DateUtil.formatMillisString before storing, unlike
        	// the first two, which are stored as received.
        	if(resultParts==null || resultParts.length==0 || resultParts[0].isEmpty()) AppPrefs.settingsPref = "";
        	else AppPrefs.settingsPref = DateUtil.formatMillisString(resultParts[0]);
        	//success
        }
		catch(Exception ex){DebugLog.logError("cloud", "cloud dates failed:" + ex.getMessage()); ex.printStackTrace();}
	}
	//********** COUNT
	public static void randomizeMaxCount(){
		// Base limit is 500, or 5000 with a license, plus IapManager.getStatus(2); for example a
		// licensed user with status 0 gets 5000.
		AppPrefs.listLimit = (AppPrefs.hasLicense() ? 5000 : 500) + IapManager.getStatus(2);
	}
	public static void refreshCloudUsedCountInBackground(final ActivityHelper helper){ 
		new Thread(new Runnable(){
			@Override
			public void run() { loadCloudUsedCount(helper); }
		}).start();
	}
	/**
	 * Fills AppPrefs.counter and flagCount from the regux reply; with no cloud route both are
	 * reset to 0 without a network call.
	 */
	public static void loadCloudUsedCount(ActivityHelper helper){
		try{	    			
			if(StringUtil.isBlank(AppPrefs.pendingRoute)) {
				AppPrefs.counter=0; AppPrefs.flagCount=0;
				return;
			}
			CloudResponse response = CentralData.callCloud(
						"{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=regux&id=0",
						null, null,
						helper, null);
        	if(!response.success || response.parts.length==0) throw new Exception("Cloud count connection failed");
        	String[] resultParts = StringUtil.splitArray(response.parts[0],"[!]");
        	// The reply must hold at least two "[!]" fields with a non-empty second one, for
        	// example "120[!]30" gives counter 120 and flagCount 30; otherwise the exception
        	// leaves both counts unchanged.
        	if(resultParts.length<2 || resultParts[1].length()==0) throw new Exception("Cloud count no response");
			// A non-numeric field throws NumberFormatException, which is caught below; counter may
			// already be updated when flagCount fails.
			if(resultParts[0].length()>0) AppPrefs.counter = Integer.parseInt(resultParts[0]);
			else AppPrefs.counter =0;
			if(resultParts[1].length()>0) AppPrefs.flagCount = Integer.parseInt(resultParts[1]);
			else AppPrefs.flagCount = AppPrefs.counter; //use counter instead			
        }
		catch(Exception ex){ DebugLog.logError("cloud", "cloud used failed:" + ex.getMessage()); }
	}
	//********** DELETE
	public static void deleteCloudDataInBackground(final TaskCallback callback, final int shelfType, final ActivityHelper helper){
		// The callback runs on this background thread, not the UI thread; resultCode 1 means
		// success and 0 means failure with the message set.
		new Thread(new Runnable(){
			@Override
			public void run() {
				String error = deleteCloudData(shelfType, helper);
				if(!error.isEmpty()){ callback.resultCode=0; callback.resultMessage=error; }
				else { callback.resultCode=1; callback.resultMessage=""; }
				callback.onComplete();
			}
		}).start();
	}
	//returns an error message, empty on success
	public static String deleteCloudData(int shelfType, ActivityHelper helper){
		// The va value is shelfType plus AppInfo.logLevel, the same number buildCloudUrl puts into
		// {appD}.
		CloudResponse response = CentralData.callCloud(
					"{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_CLOUD_X_KEY&c=YOUR_CLOUD_C_KEY&date={date}&z={checksum}&action=regdx&id=0&va={value}",
					new String[] {"{value}"}, new String[] {""+(shelfType + AppInfo.logLevel)},
					helper, null);
		// The used count is refreshed whether or not the delete succeeded, before the result is
		// checked.
		loadCloudUsedCount(helper);
		if(!response.success) return "Delete cloud data error";
		// A successful parse still counts as failed unless the reply carried a result count.
		if(response.resultCount.isEmpty()) return "Connection failed";
		return "";
	}
	//********** KEY **********************************************//
	public static boolean setAdvancedKey(Context context, SharedPreferences prefs, String value, boolean showMessage){ 
		// An empty key clears both the stored key and its hash and reloads AppPrefs, so a key is
		// removed by passing empty text.
		if(value==null || value.length()==0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_advanced_key", ""); editor.putString("pref_v", ""); editor.commit(); AppPrefs.loadPrefs(prefs);
			DebugLog.logDebug("database", "no key");
			if(showMessage)	UiUtils.showToast(context, LanguageStrings.getStringById(context,MediaFileUpdater.noKey));
			return false;
		}
		//check online 			
		if(!NetworkUtils.isOnline(context)) { if(showMessage) UiUtils.showToast(context, LanguageStrings.getStringById(context, MediaFileUpdater.noConnection));  return false; }
		//check key	
		String urlTemplate =buildCloudUrl(0, "{u:call}?action=key&k={u-key}");
		// The raw key is put straight into the URL query without encoding.
		String query = urlTemplate.replace("{u-key}", value);
		String resultValue = ChecksumHelper.fetchText(query,true,ServerUrls.charset);
		if(resultValue==null || resultValue.length()==0) { DebugLog.logDebug("database", "no key return from cloud"); if(showMessage) UiUtils.showToast(context, LanguageStrings.getStringById(context, MediaFileUpdater.noKeyResponse)); return false; }
		// Pattern.quote makes regex characters in the key match literally; a reply such as "<key
		// k='abc' r='true'></key>" matches the key abc, and the closing > of the opening tag is
		// optional.
		String pattern = ".*?[<]key\\s*k[=][']{u-key}[']\\s*r[=][']true[']\\s*[>]?\\s*[<][/]key[>].*".replace("{u-key}", Pattern.quote(value));
		// Line breaks are turned into spaces first because . in the pattern does not match line
		// terminators by default.
		if(!resultValue.replace('\r',' ').replace('\n',' ').trim().matches(pattern)) { DebugLog.logDebug("database", "incorrect key"); if(showMessage) UiUtils.showToast(context, LanguageStrings.getStringById(context, MediaFileUpdater.incorrectKey)); return false; }  		
		//save
		SharedPreferences.Editor editor = prefs.edit();
		// The hashed form is stored beside the key under pref_v, then AppPrefs is reloaded so the
		// new key takes effect.
		editor.putString("pref_advanced_key", value); editor.putString("pref_v", hashKey(value)); editor.commit(); AppPrefs.loadPrefs(prefs);
		DebugLog.logDebug("database", "key set");
		if(showMessage) UiUtils.showToast(context, LanguageStrings.getStringById(context,MediaFileUpdater.keySet));
		return true;	    		
	}

	/**
	 * Returns the Base64 of the SHA-1 digest of the value's bytes in the platform default charset,
	 * and falls back to returning the input unchanged when no digest is available or hashing
	 * fails.
	 */
	public static String hashKey(String value){
		if(value==null || value.length()==0) return "";
		// The digest from AppInfo.getSha1 is used only while holding AppInfo.lock and is reset
		// before use, so leftover input is discarded.
		synchronized(AppInfo.lock){
			try {
				MessageDigest md = AppInfo.getSha1();
				if(md==null) return value;
				md.reset();
				md.update(value.getBytes());
				byte[] byteArray = md.digest();			
				if(byteArray == null || byteArray.length==0) return value;				    				    
				return  new String(Base64Coder.encode(byteArray));
			}
			catch(Exception ex){ return value;}			
		}		
	}
	
	//********** ADS **********************************************//
	  public static boolean updateAdsIfNewer(final Context context, SharedPreferences prefs) {
			// Returns true only when a new ad config was downloaded and applied.
			if(!NetworkUtils.isOnline(context)) return false;
			String resultValue;	
			String urlTemplate;		
			urlTemplate =buildCloudUrl(0, "{u:root}ads.{u:type}?&vv=vv");
			resultValue = ChecksumHelper.fetchText(urlTemplate, true,ServerUrls.charset);
			DebugLog.logDebug("ads", "start ad version check");
			if(resultValue==null) return false;
			// The version follows the "::V:V:" marker; the + 6 skips the marker itself.
			int index = resultValue.indexOf("::V:V:");
			if(index<0) return false;
			// For a reply "...::V:V: 1.2.3:rest" the tail is trimmed and lowercased, then cut at
			// the next colon, giving "1.2.3"; a colon at position 0 is not cut.
			resultValue = resultValue.substring(index+6).trim().toLowerCase();
			index = resultValue.indexOf(":");
			if(index>0) resultValue = resultValue.substring(0,index);
			DebugLog.logDebug("ads", "web ads version:"+resultValue+":");
			// A blank version also forces a download, as does any version other than
			// AdManager.appVersion, compared without case.
			if(StringUtil.isBlank(resultValue) || !resultValue.equalsIgnoreCase(AdManager.appVersion)){ //different			
	    		urlTemplate =buildCloudUrl(0, "{u:root}ads.{u:type}");
	    		resultValue = ChecksumHelper.fetchText(urlTemplate, true,ServerUrls.charset);
	    		if(resultValue==null) return false;
	    		// A full config without "::" is rejected before anything is saved.
	    		if(!resultValue.contains("::")) return false;
	    		AppPrefs.saveAiPref(context, prefs, resultValue);
	    		AdManager.applyRemoteConfig(context, AppPrefs.loadPrefIds(context));
	    		AdManager.resetState(context);
	    		if(context instanceof Activity) updateAdvertState((Activity)context);
	    		DebugLog.logDebug("ads", "updated ads:"+AdManager.appVersion+":");
	    		return true;
			}
			DebugLog.logDebug("ads", "not downloading ads:" + resultValue);
			return false;
	  }

    //********** MAIN **************************************************************//
   	public static void showPage(Activity host, String page, int requestCode){
		showHelpPage(host,page);
	}	
	public static void showPage(Activity host, String page){
		showHelpPage(host,page);
	}
	public static void openPage(Activity host, String page, int requestCode){
		showPage(host,page,requestCode);
	}
	//the bare site name of a www address, e.g. "https://www.name.com/" gives "name"
	public static String getSiteName(int index){
		String host = android.net.Uri.parse(ServerUrls.wwwUrls[index]).getHost();
		if(host==null) return "";
		host = host.toLowerCase();
		if(host.startsWith("www.")) host = host.substring(4);
		if(host.endsWith(".com")) host = host.substring(0, host.length()-4);
		return host;
	}
	//reloads the central settings from the preferences (e.g. after a restore); checkKey also checks the advanced key again
	public static void syncSettings(Context context, SharedPreferences prefs, boolean checkKey){
		// A null prefs falls back to AppInfo.getPrefs.
		if(prefs==null) prefs = AppInfo.getPrefs(context);
		AppPrefs.loadPrefs(prefs);
		if(checkKey) AppPrefs.checkRegistration(context);
	}
	
	//********** TRANSLATIONS *****************************************************//
	public static String fetchTranslation(String code, String test){
		// The language code is lowercased before it goes into the g parameter.
		String query = buildCloudUrl(0, "{u:call}?action=tranload&g={code}&a={app}&f=t");
		query = query.replace("{code}", code.toLowerCase());
		String result = ChecksumHelper.fetchText(query,false,ServerUrls.lastHost);
		if(result==null || result.length()==0) return null; //failed
		// test is a marker that a valid reply must contain; any other reply, such as an error
		// page, yields null.
		if(!result.contains(test)) return null; //failed
		return decodeLineBreaks(result.trim());
	}

	public static String fetchTranslationStatus(String test){
		String query = buildCloudUrl(0, "{u:call}?action=transtatus&a={app}");
		String result = ChecksumHelper.fetchText(query,false,ServerUrls.lastHost);
		if(result==null || result.length()==0) return null; //failed
		if(!result.contains(test)) return null; //failed
		return decodeLineBreaks(result);
	}

	public static String decodeLineBreaks(String text){
		//tokens to return to line breaks etc
		text = text.replace("||-13--||","\n");
		// Both token families map to the same characters, for example "a||-13--||b" and
		// "a[[-13--]]b" both give "a", a line break and "b".
		text = text.replace("||-9--||","\t");
		text = text.replace("[[-13--]]","\n");
		text = text.replace("[[-9--]]","\t");
		// The pipe token is decoded last, so a | it produces cannot be read as part of a
		// "||-13--||" or "||-9--||" token.
		text = text.replace("[[-p--]]","|");
		return text;
	}	
	
    //********** SUPPORT *****************************************************//
	
    public static void showSupport(Activity host){
		emailSupport(host);
	}
    public static void emailSupport(Activity host){
		String emailSubject = LanguageStrings.getStringById(host,MediaFileUpdater.emailSubject);
		String emailBody = LanguageStrings.getStringById(host,MediaFileUpdater.emailBody);
		// {shelf} in the localized subject and body is filled with the app title.
		emailSubject = emailSubject.replace("{shelf}",AppInfo.appTitle);
		emailBody = emailBody.replace("{shelf}",AppInfo.appTitle);
		String chooserText = LanguageStrings.getStringById(host,MediaFileUpdater.emailChooserText);
		UiUtils.sendEmail(host, "support@mail.example", emailSubject, emailBody, chooserText, LanguageStrings.getStringById(host, MediaFileUpdater.appName));
	}
	//********** COMPARE **************************************************//
	public static String replaceUsageTokens(String text){
		// {pc} is the counter as a percentage of listLimit with one decimal, for example 125 of
		// 500 gives "25.0%".
		return text
			.replace("{pc}", String.format("%1.1f%%", (float)AppPrefs.counter/(float)AppPrefs.listLimit *100))
			.replace("{cnt}", ""+AppPrefs.counter)
			.replace("{max}", ""+AppPrefs.listLimit);
	}
	//********** COMPARE ADVERT STATE **************************************************//
	public static void updateAdvertState(Activity host){
		// The remote ad config is reapplied from stored pref ids before ads are paused for
		// entitled users or started for everyone else.
		AdManager.applyRemoteConfig(host, AppPrefs.loadPrefIds(host));
		if(AppPrefs.isEntitled())  
			AdManager.pauseAds(host);		
		else 
			AdManager.startAds(host);		
	}
	public static boolean refreshAdvertFlag(Activity host){
		return mirrorUpdateAdvertState(host);
	}
	//returns true when adverts are hidden
	public static boolean mirrorUpdateAdvertState(Activity host){
		// Unlike updateAdvertState this never starts ads; it only pauses them for entitled users,
		// and it also reports hidden when ads were already paused for another reason.
		boolean isOk = AppPrefs.isEntitled();
		if(isOk && !AdManager.paused) AdManager.pauseAds(host);
		boolean hidden = isOk || AdManager.paused;
		DebugLog.logDebug("home", "update advert state: " + !hidden);
		return hidden;
	}
	/**
	 * Returns the new timestamp when the interval has passed, otherwise null; the preference is
	 * rewritten only when updateTimestamp is true, so a caller can test without consuming the
	 * interval.
	 */
	public static String syncPreferenceDate(SharedPreferences prefs, Context context, String pref, int intervalHours, boolean updateTimestamp){
        String lastTimestamp=null;
        // A failed read leaves null, which compareSyncDate treats as never synced, so the sync
        // becomes due.
        try{lastTimestamp=prefs.getString(pref, "");} catch(Exception ex){}
		try{
			lastTimestamp = compareSyncDate(lastTimestamp, intervalHours);
			if(lastTimestamp!=null && updateTimestamp) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(pref, lastTimestamp); editor.commit();
			}
		}
		catch(Exception ex){ 
			DebugLog.logError("sync", "COMPARE SYNC PREF error: " + ex.getMessage());
			lastTimestamp=null;
		}

		return lastTimestamp;
	}
  //returns the current timestamp when the interval has passed, otherwise null
  public static String compareSyncDate(String lastTimestamp, int intervalHours){
		// cal starts one second in the past, so with no stored timestamp it is always before now
		// and the sync is due.
		Calendar cal = DateUtil.currentCalendar();
		cal.add(Calendar.SECOND, -1);
		Calendar now = DateUtil.currentCalendar();
		try{
			// A timestamp that fails to parse leaves cal at one second ago and so also counts as
			// due; for example a last sync at 10:00 with intervalHours 6 is due at 17:00 because
			// 16:00 is before now.
			if(lastTimestamp!=null && lastTimestamp.length()>0){ try{ cal.setTime(DateUtil.DATE_TIME_FORMATTER.parse(lastTimestamp)); cal.add(Calendar.HOUR, intervalHours);} catch(Exception ex){} }
			// The returned value is formatted with DATE_TIME_FORMATTER, the same formatter used to
			// parse it back on the next call.
			if(cal.before(now)) return DateUtil.DATE_TIME_FORMATTER.format(now.getTime());
		} catch(Exception ex){ DebugLog.logError("Sync", "COMPARE SYNC DATE error: " + ex.getMessage());}			
		return null;		
  }
	//********** ALARM **************************************************//
	public static void scheduleAlarm(Context context, boolean fromRecurring){
		// If enqueuing the alarm work throws, the error is logged and the alarm callback is
		// invoked directly instead.
		try {
			Intent intent = new Intent(context, AppActionService.class);
			intent.putExtra("action","alarm");
			AppActionService.enqueueAlarmWork(context, intent);
		} 
		catch(Exception ex){
			DebugLog.logError("Alarm", LanguageStrings.getStringById(context,MediaFileUpdater.appName) + ": "+ex.getMessage());
			AppActionService.invokeAlarmCallback(context);
		}
	}	

	   //********** HELP **************************************************//
	   private static void showDefaultHelp(Activity host){
	      //default help  
		  String finalUrl = buildCloudUrl(0, ServerUrls.helpMenuUrl);
		  openWebPage( host, finalUrl);
	   }
	   public static void openWebPage( Activity host, String finalUrl){
		   // The {shelf} token is filled with the shelf type before the URL is opened.
		   finalUrl = finalUrl.replace("{shelf}", ""+AppPrefs.shelfType);
           UiUtils.openUrl(host,finalUrl,LanguageStrings.getStringById(host,MediaFileUpdater.appName));
	   }
	   public static void showHelpPage(Activity host, String page){
		   // An empty page name opens the default help menu URL; otherwise the page name is put
		   // into the help URL before the cloud tokens are expanded.
		   if(page.length()==0){ showDefaultHelp(host); return; }
		   openWebPage(host, buildCloudUrl(0, "{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}".replace("{page}", page)));
	   }
	   public static void showPrivacyPolicy(Activity host){
		   openWebPage(host, buildCloudUrl(0, "{u:root}privacypolicy.{u:type}?app={app}&mobile=1"));
	   }
	
	/**
	 * index picks which entry of the ServerUrls arrays is used.
	 */
	public static String buildCloudUrl(int index, String urlTemplate){
		String url = urlTemplate;
		// {u:call} must be expanded first because it produces {u:control} and {u:type};
		// "{u:call}?action=key" becomes controlPanelUrls[index] + "shelfremotecall." +
		// noUrls[index] + "?action=key".
		url = url.replace("{u:call}", "{u:control}shelfremotecall.{u:type}");
		url = url.replace("{u:help}",ServerUrls.rootUrls[index]);
		url = url.replace("{u:control}",ServerUrls.controlPanelUrls[index]);		
		url = url.replace("{u:folder}",AppPrefs.appTitle);		
	    url = url.replace("{u:root}",ServerUrls.wwwUrls[index]);
	    url = url.replace("{u:connect}",ServerUrls.connectUrls[index]);
	    url = url.replace("{u:type}",ServerUrls.noUrls[index]);
        // The version code is left-padded with zeros to four digits, for example 37 becomes
        // "0037".
        String version = ""+AppInfo.versionCode;
        while(version.length()<4) version = "0"+version;
	    // Debug builds add "_TEST" to the endpoint name, for example shelfcloudcall_TEST.
	    url = url.replace("{testpoint}",AppInfo.debugMode? "_TEST":"");
        url = url.replace("{shelf}",""+AppPrefs.shelfType);
        // {app} and {shelf} both carry the shelf type; {appD} adds AppInfo.logLevel to it.
        url = url.replace("{app}",""+AppPrefs.shelfType); //replace app with shelf
		url = url.replace("{appD}",""+(AppPrefs.shelfType + AppInfo.logLevel));
		url = url.replace("{key}", AppPrefs.advancedKey);
		url = url.replace("{instance}", AppPrefs.instanceId);
		url = url.replace("{cloud}", AppPrefs.pendingRoute);
		// {rnd} gives each request a different query string from the shared random field.
		url = url.replace("{rnd}", ""+random.nextLong());
		url = url.replace("{ver}", version);
		url = url.replace("{date}", ChecksumHelper.encodeDate(DateUtil.DATE_TIME_FORMATTER.format(new Date())));
		return url;		
	}
    //********** CLOUD API **********************************************//

	private static String sendCloudQuery(String query, ActivityHelper helper){
		String result="";
		// Queries of 8000 characters or more start with POST and shorter ones with GET; the loop
		// tries the other method if the first returns blank.
		boolean post = false;
		//try direct then post and then webview
		if(query.length()>=8000) post=true;
		for(int i=0; i<2; i++){
			 if(post){
				 DebugLog.logDebug("Cloud", "call using post #"+(i==0?"first":"second")+", length="+query.length());
				 result = ChecksumHelper.postRequest(query, ServerUrls.lastHost,null,null,null,null);
			 }
			 else {result = ChecksumHelper.fetchText(query,true,ServerUrls.lastHost);}
			 // A blank result after both attempts falls through to the webview only when a helper
			 // is given; otherwise the blank result is returned.
			 if(!StringUtil.isBlank(result)) return result;
			 post = !post;
		}
		if(helper!=null ) {
			DebugLog.logDebug("Cloud", "query/post failed, call via webview");
			result = ChecksumHelper.cleanResponse(helper.fetchInWebView(query, true, ServerUrls.lastHost));
		}
		return result;	
	}
    /**
     * Signs and sends the call, then returns the parsed response after copyToAliases.
     */
    public static CloudResponse callCloud(String urlFormat, String[] keys, String[] values, ActivityHelper helper, StorageFile f){
        return sendCloudCall(urlFormat, keys, values, helper, f).copyToAliases();
    }
    private static CloudResponse sendCloudCall(String urlFormat, String[] keys, String[] values, ActivityHelper helper, StorageFile f){
        CloudResponse response = new CloudResponse();
        // Call-specific values are substituted before the checksum is computed, so they are
        // covered by it.
        String query = buildSignedQuery(urlFormat,keys,values);
 	    String result="";
 	    DebugLog.logDebug("Cloud", "call "+(helper==null?"":" hasWebview")+(f==null?"":" file")+" *"+query.length() +" "+query);
        // A file upload goes out as a single POST with the file under the "image" field, with no
        // GET or webview fallback.
        if(f!=null) result = ChecksumHelper.postRequest(query, ServerUrls.lastHost,null,"image",f,null);
        else result=sendCloudQuery(query,helper);
 	    // A blank reply fails with an empty error and null parts, so callers must test success
 	    // before reading parts.
 	    if(StringUtil.isBlank(result)) {response.error=""; response.parts=null; response.success=false;  DebugLog.logDebug("cloud", "empty response");  return response; }
 	    Matcher matcher = ServerUrls.errorPattern.matcher(result);
 	    // An error match stores the text of the pattern's last group as the error.
 	    if(matcher.find()) {response.error=matcher.group(matcher.groupCount()); response.parts=null; response.success=false; DebugLog.logDebug("cloud", "error response: "+response.error);  return response; }
 	    matcher = ServerUrls.resultCountPattern.matcher(result);
 	    // The result-count header is stripped from the reply so it does not end up in the first
 	    // part.
 	    if(matcher.find()){ response.resultCount = matcher.group(matcher.groupCount()); result = result.substring(matcher.end());}
 	    // The -1 limit keeps trailing empty parts, and an empty remainder still yields one empty
 	    // part.
 	    response.parts = result.split(Pattern.quote("$@R$"),-1);
 	    DebugLog.logDebug("cloud", "cloud response *"+response.parts.length);
 	    response.success=true;
        return response;
    }    
	/**
	 * Shared generator for {rnd}; the checksum starts from its own new Random.
	 */
	private static Random random = new Random();
    public static String buildSignedQuery(String urlFormat, String[] keys, String[] values){ 
    	// buildCloudUrl expands the shared tokens first, and the caller's keys are replaced in
    	// order afterwards.
    	String url = buildCloudUrl(0, urlFormat);//will only replace tokens
    	if(keys!=null && values!=null){
	    	int cnt = keys.length;
	    	for(int i=0; i<cnt; i++){
	    		// A null key or value, or a values array shorter than keys, skips that pair and
	    		// leaves its token in the URL.
	    		if(keys[i]==null || values.length<=i || values[i]==null) continue;
	    		url = url.replace(keys[i], values[i]);
	    	}
    	}
    	// nextInt(61) picks an index 0 to 60 in the 61-character alphabet of A to Z, a to z and 1
    	// to 9, used as the first checksum character.
    	int fromIndex= new Random().nextInt(61);
		String x = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(fromIndex,fromIndex+1);
        final int cs = 61;//total alphanumerics
    	// The sum starts from that character's code and adds the code of every character of the
    	// listed query parameters.
    	int sum = (int)x.charAt(0);
    	//go through keys and get sums
    	String[] cryptKeys = {"date","e","a","action","id","fg","dm","pt","va"};
    	for(String key : cryptKeys){
		    	String v = ChecksumHelper.getParam(url,key);
		    	int vi=0;
		    	while(vi<v.length()){ sum+=(int)v.charAt(vi); vi++;}
    	}
    	//convert sum to alphanumeric
		int u = sum%cs;
		x+="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(u,u+1);
		int r = (sum-u)/cs;
		u = r%cs;
		x+="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(u,u+1);
		r = (r-u)/cs;
		r = r%cs;
		// Higher digits beyond the third are dropped by the final modulo; the four-character
		// result is encrypted and replaces {checksum}.
		x+="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring((int)r,(int)r+1);	    	
	    //add encoded sum as appendix
		url = url.replace("{checksum}",ChecksumHelper.encryptValue(x,ServerUrls.lastUrl));
    	//send to use as querystring token	
    	return url;
    }

}
