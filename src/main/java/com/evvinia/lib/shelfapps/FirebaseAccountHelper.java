/*
 * Static wrappers around Firebase Authentication for the current user. Account changes report
 * through a CopyProgress. onTaskComplete sets status 1 or 0 and any error message, then calls
 * complete. A call made with nobody signed in completes at once through reportNotSignedIn or its
 * own branch. The getters read the current user and return an empty string when there is none or
 * on error. buildSignInIntent builds the FirebaseUI sign-in screen, and showSignInPrompt uses the
 * stored and given login state to decide whether to go on, ask the user, or finish the result
 * itself.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.Arrays;
import java.util.List;

import app.drawer.ThemeUtils;

public class FirebaseAccountHelper {

    /**
     * Deletion runs asynchronously and the result completes in onTaskComplete; with no user it
     * completes at once with status -1.
     */
    public static void deleteAccount(final CopyProgress result)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            user.delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            onTaskComplete(task, result);
                        }
                    });
        }
        else
        {
            reportNotSignedIn(result);
        }
    }

    /**
     * Returns an empty string when nobody is signed in, when the display name is null or empty, or
     * when the lookup throws.
     */
    public static String getLoggedInName()	{

        String result = "";
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                String name = user.getDisplayName();
                if (name != null && name.length() > 0) {
                    result = name;
                }
            }
        } catch (Exception ex) {
            DebugLog.logError("Auth", "get logged in name error: " + ex.getMessage());
        }
        return result;
    }

    public static String getLoggedInEmail()	{
        String result = "";
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                String email = user.getEmail();
                if (email != null && email.length() > 0)
                {
                    result = email;
                }
            }
        } catch (Exception ex) {
            DebugLog.logError("Auth", "get logged in email error: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Falls back to the email when the uid is null or empty; isSignedIn depends on this value
     * being non-blank.
     */
    public static String getLoggedInUid()	{
        String result = "";
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                String uid = user.getUid();
                if (uid == null || uid.length() == 0) uid = user.getEmail();
                if (uid != null && uid.length() > 0) result = uid;
            }
        } catch (Exception ex) {
            DebugLog.logError("Auth", "get logged in UID error: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the display name first and the email as fallback, or an empty string if neither is
     * set.
     */
    public static String getLoggedInUserLabel()	{
        String result = "";
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                String label = user.getDisplayName();
                if (label == null || label.length() == 0) label = user.getEmail();
                if (label != null && label.length() > 0) result = label;
            }
        } catch (Exception ex) {
            DebugLog.logError("Auth", "get logged in user error: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Email and Google are the only sign-in providers offered.
     */
    protected static List<AuthUI.IdpConfig> getIdpProviders() {
        return Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );
    }

    public static Intent buildSignInIntent()
    {
        // The same cloud URL is passed as both the terms link and the privacy link.
        String tos = CentralData.buildCloudUrl(0, "{u:root}privacypolicy.{u:type}?app={app}&mobile=1");
        AuthUI.SignInIntentBuilder intent = AuthUI.getInstance()
                .createSignInIntentBuilder();
        intent = intent.setAvailableProviders(getIdpProviders());
        intent = intent.setLogo(ResourceIds.resourceId);
        intent = intent.setTosAndPrivacyPolicyUrls(tos, tos);
        // The sign-in screen takes the app's current accent theme.
        intent = intent.setTheme(ThemeUtils.getCurrentAccent());
        return intent.build();
    }

    public static void initFirebase(Context context)
    {
        FirebaseApp.initializeApp(context);
        // Refreshes the cached user with a null result, so nothing is reported back.
        reloadUser(null);
    }

    public static boolean isSignedIn()
    {
        return !StringUtil.isBlank(FirebaseAccountHelper.getLoggedInUid());
    }


    /**
     * Shared completion for the task-based calls. A null result or task returns without
     * completing. Otherwise status is 1 on success and 0 on failure, the exception message becomes
     * the result message on failure, and complete is called.
     */
    private static void onTaskComplete(Task<Void> task, CopyProgress result)
    {
        if (result == null || task == null) return;
        result.status = (task.isSuccessful()) ? 1 : 0;
        setResultError(result, task.isSuccessful(), task.getException());
        result.complete();
    }

    private static void reportNotSignedIn(CopyProgress result) {
        // With a null result there is no one to notify.
        if (result == null) return;
        result.status = -1;
        result.message = "Not Signed In";
        result.complete();
    }

    /**
     * RESULT_OK yields "Signed in". Otherwise the message comes from the FirebaseUI response's
     * error; when the intent carries no response, the string stays empty.
     */
    public static String getSignInResultMessage(int aCode, Intent result) {
        String message = "";
        if (aCode == Activity.RESULT_OK) return "Signed in";
        IdpResponse response = IdpResponse.fromResultIntent(result);
        if (response != null)
        {
            Exception error = response.getError();
            message = error.getMessage();
        }
        return message;
    }

    /**
     * With a user, the reload runs asynchronously and completes the result in onTaskComplete. With
     * no user, or if reaching the user throws, a non-null result completes at once with status 1,
     * so the caller still gets an answer.
     */
    public static void reloadUser(final CopyProgress result)
    {
        try
        {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> completed) {
                        onTaskComplete(completed, result);
                    }
                });
                return;
            }
        }
        catch (Exception ex)
        {
            DebugLog.logError("Auth", "reload error: " + ex.getMessage());
        }
        if (result != null)
        {
            result.status = 1;
            result.complete();
        }
    }

    /**
     * Needs no signed-in user: Firebase sends the reset email to the given address, and the task's
     * outcome completes the result.
     */
    public static void sendPasswordReset(String emailAddress, final CopyProgress result)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.sendPasswordResetEmail(emailAddress)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> completed) {
                        onTaskComplete(completed, result);
                    }
                });
    }

    /**
     * Only a failed task that carries an exception changes the message; success leaves any earlier
     * message as it was.
     */
    private static void setResultError(CopyProgress result, boolean isSuccess, Exception ex)
    {
        if (!isSuccess && ex != null && result != null)
        {
            result.message = ex.getMessage();
        }
    }

    /**
     * Returns true when the caller should go on with its own action now. Returns false when a
     * dialog was shown, when the result was completed here, or when the state is unknown. Dialog
     * buttons complete the result with status 1 for the positive button in state 0, 2 for its
     * negative, 4 for the positive in state 2, and 3 for skip. Cancel only dismisses and leaves
     * the result incomplete.
     */
    public static boolean showSignInPrompt(final Context context, final CopyProgress result, int loginState, boolean showSkip)
    {
        int supportedThemeResource = ThemeUtils.getThemeResourceId(context, AttrIds.dialogIcon, DrawableIds.dialogIconDefault);
        DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener useOtherClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                result.status = 1;
                result.complete();
            }
        };
        DialogInterface.OnClickListener changeClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                result.status = 2;
                result.complete();
            }
        };
        DialogInterface.OnClickListener changeUseOtherClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                result.status = 4;
                result.complete();
            }
        };
        DialogInterface.OnClickListener skipClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                result.status = 3;
                result.complete();
            }
        };

        boolean shouldContinue = false;
        String mainMessage = "";
        String positive = "";
        String neutral = "";
        String negative = null;
        DialogInterface.OnClickListener positiveClick = null;
        DialogInterface.OnClickListener neutralClick = null;
        DialogInterface.OnClickListener negativeClick = null;
        // the given state only replaces a stored state that is set
        int state = ShelfSettings.loginState;
        // For example, a stored 0 with a given 2 stays 0 and shows the first prompt, and a stored
        // 2 with a given 3 becomes 3. A given -1 always keeps the stored state.
        if (loginState != -1 && state != 0) { state = loginState; }

        switch (state)
        {
            case 0:
                mainMessage = LanguageStrings.getStringById(context, StringIds.signInPrompt);
                positive = LanguageStrings.getStringById(context, StringIds.signInContinue);
                negative = LanguageStrings.getStringById(context, StringIds.signInAlternative);
                neutral = LanguageStrings.getStringById(context, StringIds.cancel);
                positiveClick = useOtherClick;
                negativeClick = changeClick;
                neutralClick = cancelClick;
                break;
            case 1:
                shouldContinue = true;
                break;
            case 2:
                if (isSignedIn())
                {
                    mainMessage = LanguageStrings.getStringById(context, StringIds.signedInAsUser);
                    mainMessage = mainMessage.replace("{user}", getLoggedInUserLabel());
                    positive = LanguageStrings.getStringById(context, StringIds.signInContinue);
                    // Skip is offered only when showSkip is set; otherwise negative stays null and
                    // no skip listener is attached.
                    if (showSkip) negative = LanguageStrings.getStringById(context, StringIds.signInSkip);
                    neutral = LanguageStrings.getStringById(context, StringIds.cancel);
                    positiveClick = changeUseOtherClick;
                    if (showSkip) negativeClick = skipClick;
                    neutralClick = cancelClick;
                }
                else
                {
                    shouldContinue = true;
                }
                break;
            case 3:
                // State 3 goes on when nobody is signed in. With a user already signed in, it
                // completes the result with status 4 and returns false without a dialog.
                if (!isSignedIn())
                {
                    shouldContinue = true;
                }
                else
                {
                    result.status = 4;
                    result.complete();
                    return false;
                }
                break;
            // Any other state returns false without touching the result.
            default:
                return false;
        }

        if (shouldContinue) return true;

        // Both dialogs put cancel on the neutral button.
        UiUtils.showAlertDialogWithNegative(context, LanguageStrings.getStringById(context, StringIds.signInTitle), mainMessage, supportedThemeResource,
                positive, negative, neutral,
                positiveClick, negativeClick, neutralClick);
        return false;
    }

    /**
     * Changes only the display name. The result completes through onTaskComplete, or with status
     * -1 when nobody is signed in.
     */
    public static void updateDisplayName(String newName, final CopyProgress result)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            UserProfileChangeRequest.Builder changeRequest = new UserProfileChangeRequest.Builder();
            changeRequest.setDisplayName(newName);
            user.updateProfile(changeRequest.build())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            onTaskComplete(task, result);
                        }
                    });
            return;
        }
        else
        {
            reportNotSignedIn(result);
        }
    }

    /**
     * Same completion and not-signed-in handling as updateDisplayName.
     */
    public static void updateEmail(String email, final CopyProgress result)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            user.updateEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            onTaskComplete(task, result);
                        }
                    });
        }
        else
        {
            reportNotSignedIn(result);
        }
    }

    /**
     * Same completion and not-signed-in handling as updateDisplayName.
     */
    public static void updatePassword(String password, final CopyProgress result)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            user.updatePassword(password)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            onTaskComplete(task, result);
                        }
                    });
        }
        else
        {
            reportNotSignedIn(result);
        }
    }

    /**
     * After signing out, reloadUser finds no user and completes the result at once with status 1.
     * Without a user, the result completes with status 0 and the not-signed-in message.
     */
    public static void signOut(CopyProgress result)
    {
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
        {
            FirebaseAuth.getInstance().signOut();
            reloadUser(result);
        }
        else
        {
            result.status = 0;
            result.message ="Not Signed In";
            result.complete();
        }
    }
}
