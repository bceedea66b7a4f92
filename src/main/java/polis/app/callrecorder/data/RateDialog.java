/*
 * Shows a star-rating dialog and handles the user according to the score. A score of four or more
 * opens the app's store page. A lower score turns the same dialog into a feedback form that sends
 * the text by e-mail, together with device details, the app version and the recording settings.
 * Config is the shared settings store: the dialog writes the chosen score to it, and the "later"
 * path resets the run count there. The views are looked up once in showRateDialog and passed into
 * the listener methods, which swap the button's click handler as the dialog changes state.
 */
package polis.app.callrecorder.data;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.info.AppInfoHelper;

public class RateDialog {

    private Context context;
    /**
     * Shared settings singleton; it is written by the rating and "later" paths and read when the
     * feedback body is built.
     */
    private Config config;

    public RateDialog(Context context) {
        this.context = context;
        this.config = Config.getInstance();
        // Initialised here so that the getters used in sendFeedbackEmail have this context.
        config.init(context);
    }

    public void showRateDialog() {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rate_dialog);
        dialog.setCancelable(true);

        final TextView mRateTitle = dialog.findViewById(R.id.rate_dialog_title);
        final TextInputLayout mRateEditTextLayout = dialog.findViewById(R.id.rate_dialog_edit_text_layout);
        final TextInputEditText mRateEditText = dialog.findViewById(R.id.rate_dialog_edit_text);
        final Button mRateButton = dialog.findViewById(R.id.rate_dialog_button);

        // Until a low rating is given, the single button acts as "later".
        mRateButton.setOnClickListener(v -> onRateLater(dialog, v));

        // declare shake animation
        final TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        // The animation moves the view up to 10 pixels sideways and back; it is used only to nudge
        // the user when they submit empty feedback.
        shake.setDuration(500); // 500ms
        shake.setInterpolator(new CycleInterpolator(2)); // two back-forth

        final RatingBar ratingBar = dialog.findViewById(R.id.rate_dialog_ratingbar);
        // rBar and ratingBar are the same view; both are passed on to the handler.
        ratingBar.setOnRatingBarChangeListener((RatingBar rBar, float rating, boolean fromUser) -> onRatingChanged(dialog, mRateTitle, ratingBar, mRateEditTextLayout, mRateButton, mRateEditText, shake, rBar, rating, fromUser));

        dialog.show();
    }

    /**
     * Stores a run count of zero in Config and closes the dialog without storing a score.
     */
    private void onRateLater(Dialog dialog, View v) {
        config.setRunCount(0);
        dialog.dismiss();
    }

    private void onRatingChanged(Dialog dialog, TextView mRateTitle, RatingBar ratingBar, TextInputLayout mRateEditTextLayout, Button mRateButton, TextInputEditText mRateEditText, TranslateAnimation shake, RatingBar rBar, float rating, boolean fromUser) {
        // The score is saved before the branch, so both the store path and the feedback path keep
        // it. For example, 4.0 or 4.5 goes to the store, while 3.5 opens the feedback form.
        config.setRatedScore(rating);
        if (rating >= 4) {
            // present in play store here
            try {
                // The market scheme is handled by the store app. If no activity handles it, the
                // catch opens the store's web page for the same package id instead.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(goMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }

            dialog.dismiss();
        } else {
            // Hides the title and the stars and shows the text field in the same dialog, so the
            // feedback is written without opening a new window.
            mRateTitle.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            mRateEditTextLayout.setVisibility(View.VISIBLE);
            mRateEditTextLayout.requestFocus();
            // The button becomes "submit" and its listener is replaced, so the "later" behaviour
            // no longer applies.
            mRateButton.setText(context.getString(R.string.submit));
            // listen on submit click
            mRateButton.setOnClickListener(v -> sendFeedbackEmail(mRateEditText, mRateEditTextLayout, shake, ratingBar, dialog, v));
        }

    }

    /**
     * An empty field only shakes the input. Otherwise the method builds a plain-text body with
     * these parts in order: the user's text, a blank line, one "Label: value" line each for the
     * rating, five build fields, the app version, five recording settings and the storage path,
     * and then the REC lines. It then offers the mail through a chooser.
     */
    private void sendFeedbackEmail(TextInputEditText mRateEditText, TextInputLayout mRateEditTextLayout, TranslateAnimation shake, RatingBar ratingBar, Dialog dialog, View v) {

        // Only an empty string is rejected; text made only of spaces is sent.
        if (TextUtils.isEmpty(mRateEditText.getText().toString())) {
            mRateEditTextLayout.startAnimation(shake);
        } else {
            String body = mRateEditText.getText().toString() + "\n\n";
            // body feedback
            body += "Rating: " + ratingBar.getRating() + "\n";
            // get device info
            body += "Manufacturer: " + Build.MANUFACTURER + "\n";
            body += "Brand: " + Build.BRAND + "\n";
            body += "Product: " + Build.PRODUCT + "\n";
            body += "Model: " + Build.MODEL + "\n";
            body += "Android: " + Build.VERSION.RELEASE + "\n";
            // find app version
            PackageManager manager = context.getPackageManager();
            // If the package is not found, only the version line is missing; the rest of the mail
            // is still built and sent.
            try {
                PackageInfo info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                body += "App version: " + info.versionName + "\n";
            } catch (PackageManager.NameNotFoundException e) {
                // suppress
                e.printStackTrace();
            }
            // recording settings
            body += "Recording method: " + config.getRecordingMethod() + "\n";
            body += "Audio Source: " + config.getAudioSource() + "\n";
            body += "File format: " + config.getFileFormat() + "\n";
            body += "Delay for incoming: " + String.valueOf(config.getInCallDelay()) + "\n";
            body += "Delay for outgoing: " + String.valueOf(config.getOutCallDelay()) + "\n";
            body += "Storage: " + config.getRecordingPath() + "\n";
            // get app info list
            List<String> appInfo = AppInfoHelper.getPackageDetails(manager, "polis.app.callrecorder");
            for (String info : appInfo) {
                body += "\n" + "REC: " + info;
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND

            intent.setData(Uri.parse("mailto:")); // only email apps should handle this

            String to = "feedback@mail.example";

            String subject = "Call Recorder improvements";

            // EXTRA_EMAIL expects an array of addresses, even when there is only one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            try {
                // The chooser title comes from R.string.share; the dialog is dismissed only after
                // the chooser has started.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
                dialog.dismiss();
            } catch (ActivityNotFoundException ex) {
                // no app can handle the e-mail, keep the dialog open
            }
        }
    }

}
