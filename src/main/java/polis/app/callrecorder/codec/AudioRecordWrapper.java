/*
 * Extends AudioRecord so that starting and stopping also show or hide the recording notification
 * and record failures in Config. It also calls Native routines picked by selectApiLevel. On
 * Lollipop and later, the constructor calls Native.start7 or start8 for levels 1 and 2.
 * startRecording then schedules a delayed main-thread task that calls start3 for level 0, or stop7
 * or stop8 for the other levels. Each level's native work is therefore split between construction
 * and the start call.
 */
package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.notification.NotificationHelper;

public class AudioRecordWrapper extends AudioRecord {
    private Context context;

    private static String tag = AudioRecordWrapper.class.getSimpleName();

    private Config settings;

    public AudioRecordWrapper(Context context, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        this.context = context;

        // The shared Config is initialised with this context on every construction. It is kept so
        // the failure paths can mark the last recording unsuccessful.
        settings = Config.getInstance();
        settings.init(context);

        // This unbraced if governs only the chain below. Level 0 (Huawei on M and later) does no
        // native call here; its call happens in startRecording.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        if(selectApiLevel() == 1) {
            // Api7
            int res7 = Native.start7(context, this);
            AppLog.d(tag, "Start7 result " + res7);
        } else if(selectApiLevel() == 2) {
            // Api8
            int res8 = Native.start8(context, this);
            AppLog.d(tag, "Start8 result " + res8);
        }
    }

    @Override
    public void startRecording() {
        // The notification is shown before super.startRecording, which is why the
        // IllegalStateException path hides it again.
        NotificationHelper notifMgr = NotificationHelper.getInstance();
        notifMgr.showRecordingNotification(context);
        try {
            super.startRecording();
            // The level is computed once and captured as final, so the delayed task uses the same
            // value.
            final int apiLevel = selectApiLevel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Level 0 waits 3200 ms before calling start3. Levels 1 and 2 wait 200 ms before
                // their stop call.
                int timeOut = apiLevel == 0?3200:200;
                // Posting to the main looper runs the task on the UI thread, whatever thread
                // called startRecording.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (apiLevel) {
                            case 0:
                                AppLog.d(tag, "Using Api3! Send3 start now");
                                int res3 = Native.start3(context, AudioRecordWrapper.this);
                                AppLog.d(tag, "Start3 result " + res3);
                                break;

                            case 1:
                                int result7 = Native.stop7();
                                AppLog.d(tag, "Stop7 result " + result7);
                                break;

                            case 2:
                                int result8 = Native.stop8();
                                AppLog.d(tag, "Stop8 result " + result8);
                                break;
                        }
                    }
                }, timeOut);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            notifMgr.hideRecordingNotification(context);
            AppLog.d(tag, "set false recording state");
            settings.setLastRecordingSuccessful(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        NotificationHelper notifMgr = NotificationHelper.getInstance();
        notifMgr.hideRecordingNotification(context);
        try {
            // AudioRecord.stop throws IllegalStateException on an uninitialised instance, so it is
            // only called when the state is STATE_INITIALIZED.
            if(getState() == STATE_INITIALIZED) {
                super.stop();
            }
        } catch (Exception e) {
            notifMgr.hideRecordingNotification(context);
            e.printStackTrace();
            AppLog.d(tag, "set false recording state");
            settings.setLastRecordingSuccessful(false);
        }
    }

    /**
     * The Huawei test comes first, so a Huawei device on O or later still gets 0 rather than 2.
     * Other devices get 2 on O and later, otherwise 1.
     */
    private static int selectApiLevel() {
        // read device manufacturer
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
            // Locale.ENGLISH keeps the uppercasing independent of the device locale. If reading
            // the manufacturer fails, the choice rests on SDK level alone.
            manufacturer = manufacturer.toUpperCase(Locale.ENGLISH);
        } catch (Exception e) {
            AppLog.d(tag, e.toString());
        }
        AppLog.d(tag, manufacturer);

        if(manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 0;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return 2;
        } else {
            return 1;
        }
    }
}
