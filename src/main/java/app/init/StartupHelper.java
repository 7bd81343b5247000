/*
 * Startup helpers that derive a logging tag from the package name, execute an empty InitTask, and
 * loosen StrictMode. The static tag is shared: deriveTag computes it, three methods store it, and
 * log writes under it. initAll runs getAppPackage, initAsync and relaxStrictMode in that order,
 * and init delegates to it.
 */
package app.init;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.evvinia.lib.utility.StringUtil;

import java.lang.reflect.Method;

/**
 * Pre-initialise static methods
 */
public class StartupHelper {

    //region members
    private static String tag = "sample";

    /**
     * List of suffixes which should removed from packagenames when determining the logging tag
     */
    public static String[] packageSuffixes = {".paid", ".r2", ".pro"};
    /**
     * key/Value pairs of aliases which should be applied to the app name after suffixes have been removed
     */
    public static String[] packageAliases = {};

    //endregion

    //region utils

    /**
     * Initialise async processing
     *
     */
    public static void initAsync(Context context)
    {
        if (context == null)
        {
            return;
        }
        String error = "";
        try
        {
            ClassLoader classLoader = context.getClass().getClassLoader();
            // Sets the current thread's context class loader to the loader of the context's class
            // before the task is created.
            Thread.currentThread().setContextClassLoader(classLoader);
            tag = deriveTag(context, true);
            InitTask initTask = new InitTask();
            // Executes on the calling thread; initAsyncOnUi is the variant that posts execution to
            // the UI thread.
            initTask.execute("");
            log("initialised async processing");
        }
        catch (Exception e)
        {
            error = "Unable to initialise async processing";
        }
        if (error.length() > 0)
        {
            log(error);
        }
    }

    /**
     * Initialise async processing on the UI thread
     *
     */
    public static void initAsyncOnUi(Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        try
        {
            ClassLoader classLoader = activity.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            tag = deriveTag(activity, true);
            // The tag and class loader are set on the calling thread, but the task runs later on
            // the UI thread, outside this try block.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    InitTask initTask = new InitTask();
                    initTask.execute("");
                    log("initialised async processing (ui)");
                }
            });
        }
        catch (Exception e)
        {
            log("Unable to initialise async processing");
        }
    }

    /**
     * Return the app package name
     */
    public static String getAppPackage(Context context)
    {
        if (context == null)
        {
            return null;
        }
        String packagename = context.getPackageName();
        if (packagename == null || packagename.length() == 0)
        {
            return null;
        }
        // Rederives the tag only if an earlier deriveTag call left it null.
        if (tag == null)
        {
            tag = deriveTag(context, true);
        }
        return packagename;
    }

    /**
     * Calculate the logging tag for the passed application
     */
    public static String deriveTag(Context context, boolean useAlias)
    {
        if (context == null)
        {
            return null;
        }
        String packagename = context.getPackageName();
        if (packagename == null || packagename.length() == 0)
        {
            return null;
        }

        String result = packagename;
        // remove any suffixes
        for (String suffix : packageSuffixes)
        {
            // String.replace removes every occurrence of a suffix, wherever it appears in the
            // name.
            result = result.replace(suffix, "");
        }
        // apply any aliasing
        if (useAlias)
        {
            packagename = result;
            // Aliases are name/replacement pairs; the length - 1 bound skips an unpaired trailing
            // entry, and each pair is compared against the already replaced name.
            for (int i = 0; i < packageAliases.length - 1; i += 2)
            {
                if (packagename.equalsIgnoreCase(packageAliases[i]))
                {
                    packagename = packageAliases[i + 1];
                }
            }
            result = packagename;
        }
        // Keeps the text after the last dot; with useAlias true and no aliases,
        // "com.example.app.pro" becomes "com.example.app", then "app".
        int pos = result.lastIndexOf(".");
        if (pos >= 0)
        {
            packagename = packagename.substring(pos+1);
        }
        return packagename;
    }

    /**
     * Relax the strict mode thread policy and allow file URIs to be exposed
     */
    public static void relaxStrictMode()
    {
        // Applies only when StringUtil.isSdkAtLeast(24) is true; each step has its own try so one
        // failure does not skip the rest.
        if (StringUtil.isSdkAtLeast(24))
        {
            try
            {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().permitNetwork().build());
            }
            catch (Exception e)
            {

            }
            try
            {
                StrictMode.allowThreadDiskReads();
            }
            catch (Exception e)
            {

            }
            try
            {
                StrictMode.allowThreadDiskWrites();
            }
            catch (Exception e)
            {

            }
            try
            {
                // Reached by reflection; failures finding or invoking it are logged with their
                // message.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                if (m != null)
                {
                    m.invoke(null);
                    log("Enabled file URI access");
                }
            }
            catch (Exception e)
            {
                log("Failed to enable file URI access: " + e.getMessage());
            }
        }

    }

    public static void initAll(Context context)
    {
        getAppPackage(context);
        initAsync(context);
        relaxStrictMode();
    }

    public static void init(Context context)
    {
        initAll(context);
    }

    /**
     * write a debug message
     */
    public static void log(String message)
    {
        try
        {
            // Exceptions from Log.d are swallowed so logging cannot break a caller.
            Log.d(tag, message);
        }
        catch (Exception e)
        {
        }
    }
    //endregion
}
