/*
 * Shows a dialog that cannot be cancelled and asks for personalized or non-personalized ads. The
 * answer is stored both in the consent library's ConsentInformation and in app preferences,
 * together with the date. showConsentDialog asks only when no answer is recorded, when the pending
 * ad id is blank, or when forced. Either button saves the choice, closes the dialog and completes
 * a progress object bound to the caller's handler. hasConsentAnswer reads the same library status
 * that saveConsent writes.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import ads.AdManager;

public class ConsentHelper {

    /**
     * Returns null when asking is skipped, otherwise the dialog that is already showing.
     */
    public static AlertDialog showConsentDialog(final Activity activity, Handler handler, boolean force, boolean fromSettings) {

        // GDPR preferences are loaded before the stored answer is checked.
        ShelfSettings.loadGdpr(ShelfSettings.prefs(activity));
        boolean hasAnswer = ConsentHelper.hasConsentAnswer(activity);
        // A blank pending ad id counts as no answer, so the dialog appears even if a status was
        // saved earlier.
        if (StringUtil.isBlank(AdManager.pendingId))
            hasAnswer = false;
        if (hasAnswer && !force) {
            DebugLog.logDebug("Ads", "not asking for consent: "
                    + consentInfo(activity).getConsentStatus().toString() + " "
                    + AdManager.pendingId + " "
                    + AdManager.personalized);
            return null;
        }

        // Created before the buttons so both click handlers can set its result code and complete
        // it.
        final CopyProgress progress = new CopyProgress(1, 10293, "1", handler);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(LayoutIds.consentForm, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(LanguageStrings.getStringById(activity, StringIds.consentTitle));
        dialogBuilder.setView(view);
        // Back and outside taps cannot close it; only the yes and no buttons dismiss it.
        dialogBuilder.setCancelable(false);

        // The dialog is created before the listeners are attached because each listener dismisses
        // this instance.
        final AlertDialog dialog = dialogBuilder.create();
        Button yesButton = (Button) view.findViewById(ResourceIds.yesCheckbox);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons set result code 1; the choice itself travels through saveConsent,
                // not through the progress result.
                progress.resultCode = 1;
                saveConsent(activity, ConsentStatus.PERSONALIZED);
                dialog.dismiss();
                progress.complete();
            }
        });
        Button noButton = (Button) view.findViewById(ResourceIds.noCheckbox);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.resultCode = 1;
                saveConsent(activity, ConsentStatus.NON_PERSONALIZED);
                dialog.dismiss();
                progress.complete();
            }
        });
        TextView privacyLink = (TextView) view.findViewById(ResourceIds.privacyLink);
        privacyLink.setClickable(true);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CentralData.showPrivacyPolicy(activity);
            }
        });
        TextView vendorInsideText = (TextView) view.findViewById(ResourceIds.consentArgumentText);
        // Placeholders in the consent text are filled before it is shown.
        vendorInsideText.setText(StringUtil.fillPlaceholders(LanguageStrings.getStringById(activity, StringIds.consentText)));
        dialog.show();
        return dialog;
    }
    private static ConsentInformation consentInfo(Context context) {
        return ConsentInformation.getInstance(context);
    }

    /**
     * Any status other than UNKNOWN counts as answered, whether personalized or not.
     */
    public static boolean hasConsentAnswer(Context context) {
        ConsentStatus currentAnswer = consentInfo(context).getConsentStatus();
        return (currentAnswer != ConsentStatus.UNKNOWN);
    }
    /**
     * Preferences get true only for PERSONALIZED, and the date is blank when the status is
     * UNKNOWN. For example, choosing no stores false with today's formatted date.
     */
    private static void saveConsent(Context context, ConsentStatus status) {
        consentInfo(context).setConsentStatus(status);
        DebugLog.logInfo("gdpr", "Consent: " + status.toString());
        String dateStr = DateUtil.formatDate(DateUtil.currentCalendar());
        if (status == ConsentStatus.UNKNOWN)
            dateStr = "";
        ShelfPreferences.setGdprConsent(context, status == ConsentStatus.PERSONALIZED, dateStr);
    }
}
