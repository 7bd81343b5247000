package ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.evvinia.lib.utility.AppInfo;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Calendar;

/**
 * Shared state for the ad and store code: debug flag, preferred store, consent mode and time.
 */
public class AdUtils {

    public static boolean debug = false;
    /** 1 Amazon, 2 Play Store, 3 test store */
    public static int preferredStore = 2;
    /** 0 no answer ("N"), 1 answered non-personalised ("A"), 2 personalised consent given ("G") */
    public static int consentMode = 0;

    public static void init(Context context) {
        if (context == null)
            return;
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        preferredStore = 2;
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (installer != null && installer.startsWith("com.amazon."))
                preferredStore = 1;
        } catch (Exception e) {
        }
        updateConsent(context);
    }

    public static void prepare(Activity activity) {
        init(activity);
    }

    private static void updateConsent(Context context) {
        ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
        if (status == ConsentStatus.PERSONALIZED)
            consentMode = 2;
        else if (status == ConsentStatus.NON_PERSONALIZED)
            consentMode = 1;
        else
            consentMode = 0;
    }

    /**
     * The key matched against the app lists of the ads config: the app's name.
     */
    public static String getUserConsent(Context context, boolean lowerCase) {
        if (AppInfo.appNameFull.length() == 0)
            AppInfo.initContext(context);
        String key = AppInfo.appNameFull;
        return lowerCase ? key.toLowerCase() : key;
    }

    public static void prepareRequest() {
        AdManager.log("request consent mode " + consentMode + ", personalised " + AdManager.personalized);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getTimestamp() {
        return now();
    }

    public static Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now());
        return cal;
    }
}
