/*
 * Wraps Android toasts, alert dialogs, keyboard, clipboard, intents, tones, notifications and
 * media scans in static helpers that mostly log or drop failures instead of throwing. Dialog
 * helpers share one path: builder() sets title, message and icon, then button or list listeners
 * write the user's choice into a CopyProgress through answer() or answerText(), and show()
 * displays the dialog, returning null when that throws. Many public methods only forward to
 * another with fixed defaults, so a change in behaviour belongs in the private helpers they reach.
 * showToastFromThread is the one helper here that moves its work onto the UI thread; the dialog
 * helpers touch views where they are called.
 */
package com.evvinia.lib.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Toasts, dialogs and small view helpers. A dialog answer goes back in its CopyProgress, which
 * is then sent to its handler: the picked entry or button in choice/which/resultCode/retryCount
 * (1 yes/OK, 0 no, 2 neutral, -1 cancelled list), typed text in text/inputText/resultText/
 * result. Confirm and input dialogs answer only on their positive button.
 */
public class UiUtils {

    /**
     * Channel id that ensureNotificationChannel creates and showNotification posts to. Changing it
     * makes a new channel on devices that already hold this one, and the old channel keeps its
     * user settings.
     */
    public static final String CHANNEL_ID = "app_notices";
    /**
     * showNotification always posts under this one id, so a new notification replaces the one
     * already shown rather than stacking beside it.
     */
    private static final int NOTIFICATION_ID = 7301;

    // toasts

    public static void showToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shared by both toast lengths. A null context returns quietly, and an exception from makeText
     * or show (for example a call from a thread without a looper) is logged instead of thrown.
     */
    private static void toast(Context context, String text, int duration) {
        if (context == null) return;
        try {
            Toast.makeText(context, text, duration).show();
        } catch (Exception e) {
            DebugLog.logError("ui", "toast failed: " + e.getMessage());
        }
    }

    public static void showLongToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, String text) {
        showLongToast(context, text);
    }

    public static void showToastResource(Context context, int stringId) {
        // The null check has to come before the LanguageStrings lookup, which is handed the
        // context.
        if (context == null) return;
        showToast(context, LanguageStrings.getStringById(context, stringId));
    }

    public static void showToastRes(Context context, int stringId) {
        showToastResource(context, stringId);
    }

    public static void showErrorToast(Context context, int stringId) {
        showLongToastResource(context, stringId);
    }

    public static void showNoticeResource(Context context, int stringId) {
        showLongToastResource(context, stringId);
    }

    public static void showLongToastResource(Context context, int stringId) {
        if (context == null) return;
        showLongToast(context, LanguageStrings.getStringById(context, stringId));
    }

    public static void showToastFromThread(final Activity activity, final String text) {
        if (activity == null) return;
        // runOnUiThread posts the toast to the activity's main thread, so a worker thread can call
        // this; a null activity shows nothing.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showToast(activity, text);
            }
        });
    }

    // answers

    private static void answer(CopyProgress progress, int which) {
        // A null progress means the caller wants no reply. The same value goes into all four
        // fields so a handler reading any of them sees it; for example, a list pick at position 3
        // sets choice, which, resultCode and retryCount to 3 before send delivers the progress.
        if (progress == null) return;
        progress.choice = progress.which = progress.resultCode = progress.retryCount = which;
        progress.send();
    }

    private static void answerText(CopyProgress progress, String text) {
        if (progress == null) return;
        progress.text = progress.inputText = progress.resultText = text;
        progress.result = text;
        // Typed text also sets the number fields to 1, the same code a positive button gives, so a
        // handler checking resultCode == 1 treats submitted input like OK.
        progress.choice = progress.which = progress.resultCode = progress.retryCount = 1;
        progress.send();
    }

    /**
     * The returned listener ignores the button code Android passes in and always answers the fixed
     * value given here, so answers never carry the negative DialogInterface.BUTTON_* constants.
     */
    private static DialogInterface.OnClickListener answerListener(final CopyProgress progress, final int which) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                answer(progress, which);
            }
        };
    }

    private static DialogInterface.OnClickListener runListener(final Runnable action, final CopyProgress progress) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // The action runs first and a failure in it is only logged, so answer 2 is still
                // sent afterwards; a null action only answers.
                if (action != null) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        DebugLog.logError("ui", "dialog action failed: " + e.getMessage());
                    }
                }
                // The answer is sent only when there is a progress to send it to.
                if (progress != null) answer(progress, 2);
            }
        };
    }

    private static AlertDialog.Builder builder(Context context, String title, String message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Null title or message is left off the dialog entirely rather than shown as empty text.
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        if (icon > 0xffffff) builder.setIcon(icon); // a resource id has a package byte; small codes get no icon
        return builder;
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        try {
            // Every dialog goes through here. show() can throw, for instance when the context's
            // window is gone, and then the failure is logged and null is returned, so callers must
            // allow a null dialog.
            return builder.show();
        } catch (Exception e) {
            DebugLog.logError("ui", "dialog failed: " + e.getMessage());
            return null;
        }
    }

    // plain dialogs

    public static AlertDialog showAlert(Context context, String message) {
        // The OK button has no listener: it only closes the dialog, and no progress is involved.
        return show(builder(context, null, message, 0).setPositiveButton(android.R.string.ok, null));
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, int icon, String positive, String negative,
                                              DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
        // Forwards with no neutral button and a cancelable dialog.
        return showAlertDialogWithNegative(context, title, message, icon, positive, negative, null, positiveClick, negativeClick, null);
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message, int icon, String positive, String negative,
                                                DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
        return showAlertDialog(context, title, message, icon, positive, negative, positiveClick, negativeClick);
    }

    /** Buttons with a null text are left out. */
    public static AlertDialog showAlertDialogWithNegative(Context context, String title, String message, int icon, String positive, String negative, String neutral,
                                                          DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick, DialogInterface.OnClickListener neutralClick) {
        // Fills the private overload with no extra line and a cancelable dialog.
        return showDialog(context, title, message, icon, null, positive, negative, positiveClick, negativeClick, null, true, neutral, neutralClick);
    }

    /** extra is a second line of text under the message. */
    public static AlertDialog showDialog(Context context, String title, String message, int icon, String extra, String positive, String negative,
                                         DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick, DialogInterface.OnClickListener neutralClick, boolean cancelable) {
        return showDialog(context, title, message, icon, extra, positive, negative, positiveClick, negativeClick, null, cancelable, null, neutralClick);
    }

    private static AlertDialog showDialog(Context context, String title, String message, int icon, String extra, String positive, String negative,
                                          DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick, Object unused, boolean cancelable,
                                          String neutral, DialogInterface.OnClickListener neutralClick) {
        // When StringUtil.isBlank reports extra blank, the message is left as it was. Otherwise
        // extra is appended on its own line: message "Saved" and extra "3 files" give "Saved\n3
        // files", and a null message gives just "3 files".
        if (!StringUtil.isBlank(extra)) message = (message == null ? "" : message + "\n") + extra;
        AlertDialog.Builder builder = builder(context, title, message, icon);
        if (positive != null) builder.setPositiveButton(positive, positiveClick);
        if (negative != null) builder.setNegativeButton(negative, negativeClick);
        // Each button is added only when its text is non-null, so a listener passed without its
        // text is never attached.
        if (neutral != null) builder.setNeutralButton(neutral, neutralClick);
        // With cancelable false, back and outside taps do not close the dialog, so one of its
        // buttons has to.
        builder.setCancelable(cancelable);
        return show(builder);
    }

    // confirm dialogs: the positive button answers 1

    public static AlertDialog showOkCancelDialog(Context context, String title, String message, CopyProgress progress) {
        // Only OK answers. Cancel has a null listener, so cancelling, like back, sends nothing and
        // the handler is never called for a refusal.
        return show(builder(context, title, message, 0)
                .setPositiveButton(android.R.string.ok, answerListener(progress, 1))
                .setNegativeButton(android.R.string.cancel, null));
    }

    public static AlertDialog showYesNoDialog(Context context, String title, String message, CopyProgress progress) {
        // As in the OK/Cancel dialog, No and back send no answer; only Yes reaches the handler.
        return show(builder(context, title, message, 0)
                .setPositiveButton(android.R.string.yes, answerListener(progress, 1))
                .setNegativeButton(android.R.string.no, null));
    }

    /**
     * Yes answers 1 and no answers 0. The neutral button runs action and answers 2, or only
     * closes the dialog when there is no action.
     */
    public static AlertDialog showYesNoDialogWithNeutral(Context context, String title, String message, CopyProgress progress, String neutral, int icon, Runnable action) {
        AlertDialog.Builder builder = builder(context, title, message, icon)
                .setPositiveButton(android.R.string.yes, answerListener(progress, 1))
                .setNegativeButton(android.R.string.no, answerListener(progress, 0));
        // A null action leaves the neutral listener null, so that button only closes the dialog
        // and sends no answer; with an action, runListener runs it and then answers 2.
        if (neutral != null) builder.setNeutralButton(neutral, action == null ? null : runListener(action, progress));
        return show(builder);
    }

    /**
     * positive replaces the OK text when given. extra, when given, is a neutral button that runs
     * action and answers 2.
     */
    public static AlertDialog showOkCancelDialogWithNeutral(Context context, String title, String message, CopyProgress progress, String positive, String extra, int icon, Runnable action) {
        AlertDialog.Builder builder = builder(context, title, message, icon);
        // Custom positive text changes only the label; the button still answers 1.
        if (positive != null) builder.setPositiveButton(positive, answerListener(progress, 1));
        else builder.setPositiveButton(android.R.string.ok, answerListener(progress, 1));
        builder.setNegativeButton(android.R.string.cancel, null);
        // A null action is allowed here: runListener skips it and still answers 2, while
        // showYesNoDialogWithNeutral sends nothing from its neutral button in that case.
        if (extra != null) builder.setNeutralButton(extra, runListener(action, progress));
        return show(builder);
    }

    /** positive is the button text; settings, when given, is a neutral button that runs action. */
    public static AlertDialog showConfirmDialog(Activity activity, String title, String message, CopyProgress progress, String positive, String settings, int icon, Runnable action) {
        // The activity is passed on as a plain Context, and settings becomes the neutral button's
        // text.
        return showOkCancelDialogWithNeutral(activity, title, message, progress, positive, settings, icon, action);
    }

    // list dialogs: a pick answers its position, cancelling answers -1

    public static AlertDialog showListDialog(Context context, String title, CharSequence[] items, final CopyProgress progress) {
        // setItems closes the dialog on a pick. Positions start at 0, so the -1 sent on cancel
        // never matches a real entry.
        return show(builder(context, title, null, 0)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(progress, which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        answer(progress, -1);
                    }
                }));
    }

    public static AlertDialog showMenuDialog(Context context, String title, String[] items, CopyProgress progress) {
        // A String[] is a CharSequence[], so the menu is the same list dialog.
        return showListDialog(context, title, items, progress);
    }

    public static AlertDialog showSingleChoiceDialog(Context context, String title, CharSequence[] items, int selected, CopyProgress progress) {
        return showSingleChoiceDialogWithNeutral(context, title, items, selected, null, progress);
    }

    public static AlertDialog showSingleChoiceDialogList(Context context, String title, CharSequence[] items, int selected, CopyProgress progress) {
        return showSingleChoiceDialog(context, title, items, selected, progress);
    }

    public static AlertDialog showChoiceDialog(Context context, String title, String[] items, int selected, CopyProgress progress) {
        return showSingleChoiceDialog(context, title, items, selected, progress);
    }

    /** A pick answers at once; the neutral button, when given, answers -1. */
    public static AlertDialog showSingleChoiceDialogWithNeutral(Context context, String title, CharSequence[] items, int selected, String neutral, final CopyProgress progress) {
        AlertDialog.Builder builder = builder(context, title, null, 0)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss is called here because setSingleChoiceItems, unlike setItems,
                        // leaves the dialog open after a tap; the pick is then answered at once
                        // with no OK step.
                        dialog.dismiss();
                        answer(progress, which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside tap answers -1, matching the neutral button below.
                        answer(progress, -1);
                    }
                });
        // The neutral button answers -1 as well, so the handler cannot tell it from cancelling; a
        // pick of the first entry answers 0.
        if (neutral != null) builder.setNeutralButton(neutral, answerListener(progress, -1));
        return show(builder);
    }

    /** OK answers 1 with the ticked states as a boolean[] in extras. */
    public static AlertDialog showMultiChoiceDialog(Context context, String title, CharSequence[] items, boolean[] checked, final CopyProgress progress) {
        // Ticks go into a copy, so the caller's checked array keeps its values while the user
        // ticks and unticks. A null checked starts every entry unticked, e.g. three items give
        // {false, false, false}. Cancel drops the copy and sends nothing.
        final boolean[] states = checked == null ? new boolean[items.length] : checked.clone();
        return show(builder(context, title, null, 0)
                .setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The dialog shows this same array, so after each toggle states matches
                        // what is on screen when OK is pressed.
                        states[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The ticked states are handed over only on OK, just before answer sends
                        // the progress.
                        progress.extras = states;
                        answer(progress, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    // input dialogs

    /**
     * inputType 2 asks for a number (signed and decimal when flag is set); any other asks for
     * text. The field starts with the progress text.
     */
    public static AlertDialog showTextInputDialog(Context context, int inputType, boolean flag, String title, String hint, final CopyProgress progress) {
        final EditText input = new EditText(context);
        // Only 2 asks for a number: with flag set, input such as "-3.5" is allowed; without it,
        // only unsigned digits.
        if (inputType == 2) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | (flag ? InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        } else {
            // Any other inputType gives a text field that starts sentences with a capital letter.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // One line only, so Enter does not add a newline to the answer.
        input.setSingleLine(true);
        if (hint != null) input.setHint(hint);
        // Prefills the field with the progress text and puts the cursor after it, so typing adds
        // to the end.
        if (progress != null && progress.text != null) {
            input.setText(progress.text);
            input.setSelection(input.getText().length());
        }
        return show(builder(context, title, null, 0)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is pressed and passed on as typed, possibly
                        // empty.
                        answerText(progress, input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    public static AlertDialog showInputDialog(Context context, int inputType, boolean flag, String title, String hint, CopyProgress progress) {
        return showTextInputDialog(context, inputType, flag, title, hint, progress);
    }

    // custom view dialogs: OK answers 1 with the view in viewRef

    public static AlertDialog showViewDialog(Context context, String title, String message, CopyProgress progress, View content, String neutral, DialogInterface.OnClickListener neutralClick) {
        // Uses the default OK and Cancel labels. The neutral listener is the caller's own and does
        // not answer the progress.
        AlertDialog.Builder builder = viewDialog(context, title, message, progress, content, null, null, true, true);
        if (neutral != null) builder.setNeutralButton(neutral, neutralClick);
        return show(builder);
    }

    /** showPositive/showNegative add the buttons (null texts give OK/Cancel). */
    public static AlertDialog showViewDialogWithButtons(Context context, String title, String message, CopyProgress progress, View content, String positive, String negative,
                                boolean showPositive, boolean showNegative, boolean cancelable, boolean showNeutral) {
        AlertDialog.Builder builder = viewDialog(context, title, message, progress, content, positive, negative, showPositive, showNegative);
        // cancelable false keeps back and outside taps from closing the dialog.
        builder.setCancelable(cancelable);
        // The neutral button added by showNeutral carries the platform Cancel label and only
        // closes the dialog.
        if (showNeutral) builder.setNeutralButton(android.R.string.cancel, null);
        return show(builder);
    }

    private static AlertDialog.Builder viewDialog(Context context, String title, String message, final CopyProgress progress, final View content,
                                                  String positive, String negative, boolean showPositive, boolean showNegative) {
        // The content view is shown as the dialog body; OK hands that same view back to the
        // handler.
        AlertDialog.Builder builder = builder(context, title, message, 0).setView(content);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With no progress, OK only closes the dialog.
                if (progress == null) return;
                // A WeakReference does not keep the view alive, so the handler reads the view
                // through viewRef while the view still exists.
                progress.viewRef = new WeakReference<View>(content);
                answer(progress, 1);
            }
        };
        // With showPositive false no button answers, so this dialog never sends its progress.
        if (showPositive) {
            if (positive != null) builder.setPositiveButton(positive, ok);
            else builder.setPositiveButton(android.R.string.ok, ok);
        }
        // The negative button, with or without custom text, has no listener and only closes the
        // dialog.
        if (showNegative) {
            if (negative != null) builder.setNegativeButton(negative, null);
            else builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder;
    }

    /**
     * Two colour wheels. OK answers 1 with the first wheel (starting at firstColor) in data and
     * the second (starting at secondColor) in extra. size is the wheel size in dp, 0 for the
     * default.
     */
    public static AlertDialog showColorPickerDialog(Context context, String title, String message, final CopyProgress progress, int firstColor, int secondColor, int size) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final ColorPickerView first = new ColorPickerView(context, null);
        final ColorPickerView second = new ColorPickerView(context, null);
        first.setColor(firstColor);
        second.setColor(secondColor);
        // A size of 0 or below falls back to 120 dp. For example, size 80 on a density-2 screen
        // gives 160-pixel squares.
        int px = dpToPx(context, size > 0 ? size : 120);
        // second is added first, so it sits on the left and first on the right; the preset
        // overload keeps the same order.
        layout.addView(second, new LinearLayout.LayoutParams(px, px, 1));
        layout.addView(first, new LinearLayout.LayoutParams(px, px, 1));
        return show(builder(context, title, message, 0)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (progress == null) return;
                        // data and extra get the wheel views themselves, not colour ints; the
                        // handler reads the chosen colours from those views.
                        progress.data = first;
                        progress.extra = second;
                        answer(progress, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * The two wheels of showColorPickerDialog above with the preset (text, background) colour pairs in a row below;
     * tapping a pair sets the second wheel to its text colour and the first to its background.
     */
    public static AlertDialog showColorPickerDialog(Context context, String title, String message, final CopyProgress progress, int firstColor, int secondColor, int[][] presets) {
        // A LinearLayout is horizontal by default, so the two wheels sit side by side as in the
        // other overload.
        LinearLayout wheels = new LinearLayout(context);
        final ColorPickerView first = new ColorPickerView(context, null);
        final ColorPickerView second = new ColorPickerView(context, null);
        first.setColor(firstColor);
        second.setColor(secondColor);
        int px = dpToPx(context, 120);
        wheels.addView(second, new LinearLayout.LayoutParams(px, px, 1));
        wheels.addView(first, new LinearLayout.LayoutParams(px, px, 1));
        LinearLayout swatches = new LinearLayout(context);
        // A null presets gives an empty swatch row. Each pair is read as [0] text colour and [1]
        // background, so every inner array needs at least two entries.
        for (final int[] pair : presets == null ? new int[0][] : presets) {
            android.widget.TextView swatch = new android.widget.TextView(context);
            swatch.setText("Aa");
            swatch.setGravity(android.view.Gravity.CENTER);
            swatch.setTextColor(pair[0]);
            swatch.setBackgroundColor(pair[1]);
            swatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap only moves the wheels; nothing is sent until OK is pressed.
                    second.setColor(pair[0]);
                    first.setColor(pair[1]);
                }
            });
            // Width 0 with weight 1 shares the row evenly between swatches, each 40 dp tall.
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, dpToPx(context, 40), 1));
        }
        // Wheels above, swatches below, in one vertical column set as the dialog body.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(wheels);
        layout.addView(swatches);
        return show(builder(context, title, message, 0)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (progress == null) return;
                        progress.data = first;
                        progress.extra = second;
                        answer(progress, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    // views and keyboard

    public static int dpToPx(Context context, int dp) {
        // Converts with the screen's density and rounds to the nearest pixel: 120 dp at density
        // 2.625 gives 315 px, and 40 dp at density 1.5 gives 60 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void setProgressIndeterminate(Activity activity, boolean visible) {
        // Any exception from this window call is dropped, so the method returns with no sign of
        // failure.
        try {
            activity.setProgressBarIndeterminateVisibility(visible);
        } catch (Exception e) {
        }
    }

    public static void setBusy(Activity activity, boolean busy) {
        setProgressIndeterminate(activity, busy);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still lets hideSoftInputFromWindow
        // close the keyboard for this window.
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Activity activity, int viewId) {
        if (activity == null) return;
        View view = activity.findViewById(viewId);
        // An id that is not found in the layout makes the call do nothing.
        if (view != null) hideKeyboard(activity, view);
    }

    private static void hideKeyboard(Activity activity, View view) {
        // Any error while hiding the keyboard is dropped.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public static void showSoftInput(Activity activity, View view, boolean show) {
        if (activity == null || view == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                // The view is focused first, since the input method opens for the focused view;
                // SHOW_IMPLICIT marks the request as not made directly by the user.
                view.requestFocus();
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } else {
                // Passing false hides the keyboard through the view's window token, as
                // hideKeyboard does.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    public static void performLongPress(View view) {
        // A null view does nothing.
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    // clipboard, links, sharing

    // true when the text was put on the clipboard
    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Any failure, including a null context or a missing service, ends in the catch and
            // returns false.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Exception e) {
            DebugLog.logError("ui", "clipboard failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // resolveActivity gives null when no installed activity matches, so false means
        // startActivity with this intent would throw.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the url in a browser; title heads the app chooser. */
    public static void openUrl(Context context, String url, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A chooser lets the user pick the app each time; a failure, including one from
            // parsing the url, is logged and not thrown.
            context.startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
            DebugLog.logError("ui", "cannot open url " + url + ": " + e.getMessage());
        }
    }

    /** Shares text through the app chooser; errorText is shown when that fails. */
    public static void shareText(Context context, String chooserTitle, String text, String type, String subject, String errorText) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // A null type falls back to plain text.
            intent.setType(type != null ? type : "text/plain");
            if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (Exception e) {
            // errorText comes first in the toast, followed by the exception message after a colon.
            showToast(context, errorText + ": " + e.getMessage());
        }
    }

    public static void sendEmail(Context context, String to, String subject, String body, String chooserTitle, String appName) {
        // Sends with no cc, no attachment and no override address.
        sendEmail(context, to, subject, null, body, chooserTitle, Boolean.FALSE, null, null);
    }

    /**
     * Opens an e-mail app. toAddress, when set, wins over to; with attach the file at
     * attachPath is added through the FileProvider.
     */
    public static void sendEmail(Context context, String to, String subject, String cc, String body, String chooserTitle, Boolean attach, String attachPath, String toAddress) {
        try {
            // toAddress wins only when StringUtil.isBlank reports it non-blank; otherwise to is
            // used.
            String address = !StringUtil.isBlank(toAddress) ? toAddress : to;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            // The address is sent only when non-blank, so a blank one leaves the recipient for the
            // user to fill in.
            if (!StringUtil.isBlank(address)) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            if (!StringUtil.isBlank(cc)) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // attach is a Boolean, so null counts as no attachment, as does a blank attachPath.
            if (attach != null && attach && !StringUtil.isBlank(attachPath)) {
                intent.putExtra(Intent.EXTRA_STREAM, FileHelper.getFileUri(context, attachPath));
                // The read grant lets the picked mail app open the uri that FileHelper.getFileUri
                // returns.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // A blank chooser title falls back to the subject.
            context.startActivity(Intent.createChooser(intent, StringUtil.isBlank(chooserTitle) ? subject : chooserTitle));
        } catch (Exception e) {
            DebugLog.logError("ui", "cannot send email: " + e.getMessage());
        }
    }

    // settings screens

    public static void openAppSettings(Activity activity, int requestCode) {
        try {
            // The package uri with this app's own name opens the settings page for this app; the
            // result comes back to onActivityResult with requestCode.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            DebugLog.logError("ui", "cannot open app settings: " + e.getMessage());
        }
    }

    public static void openNetworkSettings(Activity activity, int requestCode) {
        try {
            // Failure to start the screen is logged, and the activity gets no result for
            // requestCode.
            activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
        } catch (Exception e) {
            DebugLog.logError("ui", "cannot open network settings: " + e.getMessage());
        }
    }

    // True when no app answers the network settings intent, so no settings link is offered.
    public static boolean isSettingsLinkHidden(Context context) {
        return !canHandleIntent(context, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    // True when online; otherwise false (the caller shows why).
    public static boolean isOnline(Activity activity) {
        return NetworkUtils.isNetworkAvailable(activity);
    }

    // sounds

    public static void playAlertTone(Context context, boolean enabled) {
        playTone(enabled, ToneGenerator.TONE_PROP_NACK, 200);
    }

    public static void playBeep(Context context, boolean enabled) {
        playTone(enabled, ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public static void playNotifyTone(Context context, boolean enabled) {
        playTone(enabled, ToneGenerator.TONE_PROP_ACK, 150);
    }

    /**
     * enabled lets callers pass a sound setting straight through. The tone plays on the
     * notification stream at volume 80 of 100 without blocking, so a short-lived thread waits the
     * tone length plus 100 ms before release; a 150 ms beep is released after 250 ms.
     */
    private static void playTone(boolean enabled, int tone, final int ms) {
        if (!enabled) return;
        try {
            final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            generator.startTone(tone, ms);
            new Thread(new Runnable() {
                public void run() {
                    StringUtil.sleepQuietly(ms + 100);
                    generator.release();
                }
            }).start();
        } catch (Exception e) {
        }
    }

    // notifications

    public static boolean hasNotificationPermission(Context context) {
        // Before API 33 there is no runtime notification permission, so true is returned.
        if (Build.VERSION.SDK_INT < 33) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNotificationsEnabled(Context context) {
        // Both the runtime permission and the user's per-app switch have to allow notifications.
        return hasNotificationPermission(context) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void ensureNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once; later calls find it and leave the user's changes to it in
        // place.
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            // IMPORTANCE_LOW posts without sound, and the channel takes the app's full name as its
            // label.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, AppInfo.appNameFull, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static void showNotification(Context context, String title, String text) {
        // Returns silently when notifications are off or not allowed, so callers get no sign that
        // nothing was shown.
        if (!isNotificationsEnabled(context)) return;
        try {
            // The channel is made before posting, because on API 26 and later a notification needs
            // an existing channel.
            ensureNotificationChannel(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            DebugLog.logError("ui", "notification refused: " + e.getMessage());
        }
    }

    // media

    /**
     * Tells the media scanner about a saved, changed or deleted image. Callers use it while
     * images may show in the gallery (FileHelper.nomediaImages).
     */
    public static void hideFromMedia(Context context, String dir, String name) {
        // Returns early when the context, dir or name is null.
        if (context == null || dir == null || name == null) return;
        try {
            // The joined path goes to the media scanner with no MIME type and no callback, so the
            // scan runs in the background and its result is not reported. The application context
            // keeps the scan from holding on to an activity.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{FileHelper.joinFileName(dir, name)}, null, null);
        } catch (Exception e) {
            DebugLog.logError("ui", "media scan failed: " + e.getMessage());
        }
    }

}
