/*
 * Follows the phone's call state from system broadcasts and starts or stops CallRecorderService to
 * match. Outgoing-call broadcasts only store the dialled number. Phone-state broadcasts are mapped
 * to RINGING, OFFHOOK or IDLE and passed to setState, which compares them with the previous state
 * to tell incoming calls from outgoing ones. The number, last state and call flags are static, so
 * they carry over from one broadcast to the next. A start is posted on the main thread after a
 * configured delay and dropped if the call has ended by then.
 */
package polis.app.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.Config;

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Number of the current call, set by an outgoing-call broadcast or a RINGING state and sent to
     * the service when recording starts.
     */
    private static String phoneNumber;
    private Context context;
    /**
     * Set on RINGING and on OFFHOOK, where it records whether the call rang first.
     */
    private static boolean incomingCall = false;
    /**
     * Written only at the end of setState, after a real state change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set when a second call rings while one is already off hook, so answering it does not start
     * another recording; cleared on IDLE.
     */
    private static boolean incomingCallDuringRecording;
    Config settings;

    /**
     * Broadcast receiver on call changes
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("PhoneCallReceiver", "Receiver called");
        if (intent == null) {
            return;
        }
        settings = Config.getInstance();
        settings.init(context);
        // The application context is kept because the delayed start runs after onReceive has
        // returned.
        this.context = context.getApplicationContext();

        handleIntent(intent);

    }

    /**
     * Method to handle the intent
     *
     * @param intent the intent
     */
    private void handleIntent(Intent intent) {
        String callState;
        String number = "";

        // An outgoing-call broadcast changes no state; the OFFHOOK that follows starts the
        // recording with the number stored here. The second try reads the same key from the extras
        // bundle.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {                 //  OUTGOING_CALL
            AppLog.debug("PhoneCallReceiver", "Start recording service on outgoing call");
            //get outgoing number
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            AppLog.debug("PhoneCallReceiver", "OUT phone number = " + phoneNumber);
            if ((phoneNumber == null) && (intent.getExtras() != null)) {
                phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
                AppLog.debug("PhoneCallReceiver", "OUT phone number (second try) = " + phoneNumber);
            }
        } else {                                                                                    //  RINGING, OFFHOOK or IDLE

            callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Falls back to the state key in the extras. Without any state the broadcast is
            // ignored.
            if (callState == null && intent.getExtras() != null) {
                callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            }
            if (callState == null) {
                return;
            }
            // A null incoming number becomes "". An empty one is retried from the outgoing number
            // key, which may still give null.
            if (intent.getExtras() != null) {
                number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
            if (number != null) {
                if (number.isEmpty()) {
                    number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                }
            } else {
                number = "";
            }
            // A state string that matches none of the three stays CALL_STATE_IDLE, so it is
            // handled as idle.
            int state = TelephonyManager.CALL_STATE_IDLE;

            if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            AppLog.debug("PhoneCallReceiver", "number= " + number);
            setState(state, number);
        }
    }

    /**
     * Changes the call-state and starts or stops the recording service accordingly
     */
    private void setState(int currentState, String phoneNumber) {
        // Repeated broadcasts of the same state are ignored, except that a repeated RINGING can
        // bring the caller's number the first one lacked. Because lastState starts at IDLE, a
        // first IDLE broadcast is ignored too.
        if (lastState == currentState) {
            if (currentState == TelephonyManager.CALL_STATE_RINGING && phoneNumber != null && !phoneNumber.isEmpty()) {
                // Qualified because the parameter hides the static field of the same name.
                PhoneCallReceiver.phoneNumber = phoneNumber;
            }
            return;
        }

        switch (currentState) {

            case TelephonyManager.CALL_STATE_RINGING:                           // RINGING
                AppLog.debug("PhoneCallReceiver", "CALL_STATE_RINGING");
                AppLog.debug("PhoneCallReceiver", "lastState = " + Integer.toString(lastState));

                incomingCall = true;
                //save incoming number
                PhoneCallReceiver.phoneNumber = phoneNumber;
                AppLog.debug("PhoneCallReceiver", "savedNumer = " + PhoneCallReceiver.phoneNumber);

                // A RINGING that follows OFFHOOK is a waiting call during a call that is already
                // being recorded.
                if (lastState == TelephonyManager.CALL_STATE_OFFHOOK)   // call already during recording
                {
                    incomingCallDuringRecording = true;
                }
                AppLog.debug("PhoneCallReceiver", "incomingCallDuringRecording = "
                                + Boolean.toString(incomingCallDuringRecording)
                );
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:                           // OFFHOOK
            {
                AppLog.debug("PhoneCallReceiver", "CALL_STATE_OFFHOOK");
                // OFFHOOK without RINGING just before it is taken as a call the user dialled.
                if (lastState != TelephonyManager.CALL_STATE_RINGING)           // => outgoing call
                {
                    incomingCall = false;
                    AppLog.debug("PhoneCallReceiver", "onCallStateChanged: OUT phoneNumber = " + PhoneCallReceiver.phoneNumber);
                    // The setting is in seconds, plus 100 ms; e.g. a setting of 2 gives 2100 ms.
                    long delay = (long) (settings.getOutCallDelay() * 1000 + 100);
                    AppLog.debug("PhoneCallReceiver", "Delay for outgoing = " + Long.toString(delay));
                    // Posting to the main looper lets the start happen after onReceive has
                    // returned. startOutgoingRecording checks the enabled setting again at that
                    // time.
                    new Handler(Looper.getMainLooper()).postDelayed(this::startOutgoingRecording, delay);

                } else {                                                    // => incomingCall
                    incomingCall = true;
                    AppLog.debug("PhoneCallReceiver", "incomingCallDuringRecording = " + Boolean.toString(incomingCallDuringRecording));
                    // When the answered call was a waiting one, the recording started for the
                    // first call keeps running and no second start is posted.
                    if (!incomingCallDuringRecording)                               // if not already  recording earlier
                    {
                        long delay = (long) (settings.getInCallDelay() * 1000 + 100);
                        AppLog.debug("PhoneCallReceiver", "Delay for incoming = " + Long.toString(delay));
                        new Handler(Looper.getMainLooper()).postDelayed(this::startIncomingRecording, delay);
                    }
                }
                break;
            }
            // IDLE ends any call. All three branches below stop the service when it is enabled and
            // differ only in what they log.
            case TelephonyManager.CALL_STATE_IDLE:                              // IDLE
                incomingCallDuringRecording = false;
                AppLog.debug("PhoneCallReceiver", "CALL_STATE_IDLE");

                if (lastState == TelephonyManager.CALL_STATE_RINGING)
                    // case ringing once then terminate call during ringing
                {
                    AppLog.debug("PhoneCallReceiver", "lastState = " + Integer.toString(lastState));
                    if (settings.isServiceEnabled()) {
                        stopRecordingService();
                    }
                } else if (incomingCall)                          // incomingCall
                {
                    AppLog.debug("PhoneCallReceiver", "Stop recording service for incoming");
                    AppLog.debug("PhoneCallReceiver", "!!!phoneNumber = " + PhoneCallReceiver.phoneNumber);
                    if (settings.isServiceEnabled()) {
                        stopRecordingService();
                    }
                } else {                                          // outgoing call
                    AppLog.debug("PhoneCallReceiver", "Stop recording service for outgoing");
                    AppLog.debug("PhoneCallReceiver", "!!!phoneNumber = " + PhoneCallReceiver.phoneNumber);
                    if (settings.isServiceEnabled()) {
                        stopRecordingService();
                    }
                }
                break;
        }
        lastState = currentState;
    }

    /**
     * Starts the recording - if enabled and if phone is not on hook
     */
    private void startOutgoingRecording() {
        AppLog.debug("PhoneCallReceiver", "Start recording service on outgoing call");
        if (settings.isServiceEnabled())
            startRecordingService(phoneNumber, true);
    }

    private void startIncomingRecording() {
        AppLog.debug("PhoneCallReceiver", "Start recording service on incoming call");
        if (settings.isServiceEnabled())
            startRecordingService(phoneNumber, false);
    }

    /**
     * The call state is read again because the delay may outlast the call; an IDLE phone means no
     * service is started. The extras use the keys CallRecorderService reads, and "Out" or "In"
     * becomes part of the file name.
     */
    private void startRecordingService(String phoneNumber, boolean isOutgoing) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            Intent intent = new Intent(context, CallRecorderService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("PhoneNumber", phoneNumber);
            if (isOutgoing)
                intent.putExtra("CallState", "Out");
            else
                intent.putExtra("CallState", "In");
            // From Android O a background start must use startForegroundService, which
            // CallRecorderService answers with startForeground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            AppLog.debug("AppController", "Recording Service started!!!");
        } else {
            AppLog.debug("AppController", "Call is ended - service was not started!!!");
        }
        }

    /**
     * stopService runs CallRecorderService.onDestroy, which stops the recorder; it has no effect
     * when the service is not running.
     */
    public void stopRecordingService() {
        context.stopService(new Intent(context, CallRecorderService.class));
        AppLog.debug("AppController", "Recording Service stopped!!!");
    }
    }
