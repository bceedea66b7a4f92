/*
 * Runs the call path against Robolectric fakes. setUp grants permissions, sets both start delays
 * to zero and installs a fake microphone and two encoders. Each test then sends phone-state and
 * outgoing-call broadcasts through state() and send(). call() answers for the system: it builds
 * the service from the start intent, lets it record for 300 ms of real time, and destroys it only
 * if the receiver asked for a stop. idle() moves the main looper's clock for delayed starts, while
 * pause() and awaitRows wait in real time for work on other threads.
 */
package polis.app.callrecorder.service;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.filter.FilterEntry;
import polis.app.callrecorder.notification.keeprec.KeepRecordActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone-state broadcasts reach the manifest's PhoneCallReceiver, which starts and stops
 * CallRecorderService; the service records with each method and format and RecordingSaver
 * stores the row. The test plays the system's part of starting and destroying the service.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    /**
     * Everything the call path needs; tests revoke single entries and later grant the whole set
     * again.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS};

    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Zero delays let the start happen within the first 200 ms idle after OFFHOOK, and commit
        // writes synchronously before any broadcast is sent.
        prefs().putString("in_call_delay", "0").putString("out_call_delay", "0").commit();
        // A microphone that delivers a tone in real time, as a device's does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A sine of amplitude 8000 with a period of about 63 samples (2π × 10), so the
                    // microphone output is never silent.
                    data[offset + i] = (short) (8000 * Math.sin(i / 10.0));
                }
                // Sleeps as long as the samples would take at 44100 per second: 4410 shorts take
                // 100 ms.
                pause(size * 1000L / 44100);
                return size;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes nothing into the buffer; it only waits 10 ms and reports size as read.
                pause(10);
                return size;
            }
        });
        // The device's AAC and AMR encoders; this codec passes the PCM through.
        for (String mime : new String[]{"audio/mp4a-latm", "audio/3gpp"}) {
            // Registers an encoder entry for each type so that a search of the codec list finds
            // one.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("enc." + mime)
                    .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                            .newBuilder().setIsEncoder(true)
                            .setMediaFormat(MediaFormat.createAudioFormat(mime, 8000, 1)).build())
                    .build());
            // 4096-byte input and output buffers; the lambda copies each input buffer to the
            // output unchanged.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096,
                    (in, out) -> out.put(in)));
        }
    }

    @Test
    public void recordsIncomingAndOutgoingCallsInEveryFormat() throws Exception {
        // Method and extension pairs: the audio method for four formats, and the media method for
        // 3gp.
        String[][] formats = {{"audio", "wav"}, {"audio", "mp3"}, {"audio", "m4a"}, {"audio", "amr"},
                {"media", "3gp"}};
        int rows = 0;
        for (String[] format : formats) {
            prefs().putString("recording_method", format[0]).putString("fileFormat", format[1]).commit();
            for (boolean outgoing : new boolean[]{false, true}) {
                MediaRecorder mediaRecorder = call(outgoing, "5550100");
                // rows counts every call so far, and awaitRows insists on exactly that many. Index
                // 0 is the newest row, which the filter test also relies on.
                RecordingInfo row = awaitRows(++rows).get(0);
                // The stamp is rebuilt to the minute from the stored timestamp, so the check still
                // holds if the clock changes minute during the call.
                String stamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault())
                        .format(new Date(row.getTimestamp()));
                String name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/"
                        + stamp + "_5550100_" + (outgoing ? "Out" : "In") + "." + format[1];
                assertEquals(name, row.getFileName());
                assertEquals("5550100", row.getPhoneNumber());
                assertEquals(outgoing ? "Out" : "In", row.getCallState());
                if (mediaRecorder != null) {
                    // Robolectric's MediaRecorder writes nothing, so its settings stand for the file.
                    assertEquals(name, shadowOf(mediaRecorder).getOutputPath());
                    assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(mediaRecorder).getOutputFormat());
                    // The media method is checked through its MediaRecorder settings because there
                    // is no file to read.
                    continue;
                }
                byte[] bytes = Files.readAllBytes(new File(name).toPath());
                if (format[1].equals("wav")) {
                    ByteBuffer header = ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
                    assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
                    // The RIFF size at offset 4 is the length minus 8, the sample rate at 24 is
                    // 44100, and the data size at 40 is the length minus the 44-byte header.
                    assertEquals(bytes.length - 8, header.getInt(4));
                    assertEquals(44100, header.getInt(24));
                    assertEquals(bytes.length - 44, header.getInt(40));
                    // More than 4410 bytes after the header shows that microphone output reached
                    // the file.
                    assertTrue(bytes.length > 44 + 4410);
                } else if (format[1].equals("mp3")) {
                    // MPEG-1 layer III frames at 64 kbps, 44100 Hz, each following the one before.
                    int frames = 0;
                    // Walks from frame to frame and stops when fewer than four bytes remain, so a
                    // trailing partial frame is not checked.
                    for (int p = 0; p + 4 <= bytes.length; frames++) {
                        assertEquals(0xFF, bytes[p] & 0xFF);
                        assertEquals(0xFB, bytes[p + 1] & 0xFF);
                        // The 0xFC mask drops the padding and private bits of the third byte,
                        // keeping the bitrate and sample-rate fields.
                        assertEquals(0x50, bytes[p + 2] & 0xFC);
                        // A frame is 144 × 64000 / 44100 bytes, which is 208 in integer
                        // arithmetic, plus 1 when the padding bit, bit 1 of the third byte, is
                        // set.
                        p += 144 * 64000 / 44100 + ((bytes[p + 2] >> 1) & 1);
                    }
                    assertTrue(frames > 5);
                } else {
                    // m4a and amr come from the pass-through codec, so only non-empty output is
                    // checked.
                    assertTrue(bytes.length > 0);
                }
            }
        }
        // The recording notification went with the recorder; the new-recording one stays.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(2));
        assertNotNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void keepPromptOpensWithTheNewRow() {
        // With this preference on, a finished recording opens KeepRecordActivity for the new row.
        prefs().putBoolean("saveReocrdQuestion", true).commit();
        call(false, "5550100");
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepRecordActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt's extra must hold the id of the row just saved; -1 would mean the extra is
        // missing.
        assertEquals(awaitRows(1).get(0).getId(), prompt.getLongExtra("call_recording_id", -1));
    }

    @Test
    public void serviceOffMissingPermissionOrFilteredNumberLeaveNoRow() {
        // Each of the three calls is blocked at a different point: the service switch, the
        // RECORD_AUDIO grant, and a filter listing the number.
        prefs().putBoolean("service_enabled", false).commit();
        call(false, "5550100");
        prefs().putBoolean("service_enabled", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call(false, "5550100");
        shadowOf(app).grantPermissions(PERMISSIONS);
        prefs().putBoolean("enable_filter", true).commit();
        // filtering_method is left unset here, and the listing blocks the number just as the false
        // setting does in the next test.
        new RecordDatabase(app).insertFilterEntry(new FilterEntry("5550100", app));
        call(true, "5550100");
        assertEquals(0, new RecordDatabase(app).getAllRecords().size());
    }

    @Test
    public void filterMethodChoosesListedOrUnlistedNumbers() {
        // true records only the listed numbers.
        prefs().putBoolean("enable_filter", true).putBoolean("filtering_method", true).commit();
        new RecordDatabase(app).insertFilterEntry(new FilterEntry("5550100", app));
        // Only listed numbers: the listed one is recorded, another is not.
        call(false, "5550100");
        call(false, "5550199");
        prefs().putBoolean("filtering_method", false).commit();
        // All but listed numbers: the other way round.
        call(true, "5550100");
        call(true, "5550177");
        // Two of the four calls are kept, listed newest first.
        List<RecordingInfo> rows = awaitRows(2);
        assertEquals("5550177", rows.get(0).getPhoneNumber());
        assertEquals("5550100", rows.get(1).getPhoneNumber());
    }

    @Test
    public void hiddenNumberAndDialledCodesShapeTheFileName() {
        // An incoming call without a number is stored as hidden, with the hidden string as its
        // contact name.
        call(false, null);
        // The * and # are dropped from the file name, so *31#5550100 becomes 315550100.
        call(true, "*31#5550100");
        List<RecordingInfo> rows = awaitRows(2);
        assertTrue(rows.get(1).getFileName().endsWith("_hidden_In.wav"));
        assertEquals("hidden", rows.get(1).getPhoneNumber());
        assertEquals(app.getString(R.string.hidden), rows.get(1).getContactName());
        assertTrue(rows.get(0).getFileName().endsWith("_315550100_Out.wav"));
    }

    @Test
    public void stateSequenceStartsOneRecordingPerAnsweredCall() {
        // Rung and not answered: nothing to start; the IDLE stops the service.
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // The set delay of 1.5 s passes before the service starts.
        prefs().putString("in_call_delay", "1.5").commit();
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // 1500 ms is not yet enough; the start arrives within the next 200 ms.
        idle(1500);
        assertNull(shadowOf(app).getNextStartedService());
        idle(200);
        assertNotNull(shadowOf(app).getNextStartedService());
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Hung up within the delay: the delayed start finds the line idle.
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        idle(2000);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // A second call answered during one: one recording start, and a repeated OFFHOOK is ignored.
        prefs().putString("in_call_delay", "0").commit();
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idle(200);
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550111");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idle(200);
        Intent started = shadowOf(app).getNextStartedService();
        // The start intent carries the first call's number and the state In.
        assertEquals("5550100", started.getStringExtra("PhoneNumber"));
        assertEquals("In", started.getStringExtra("CallState"));
        // The call answered during the first one caused no further start.
        assertNull(shadowOf(app).getNextStartedService());
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // One IDLE gives exactly one stop.
        assertNull(shadowOf(app).getNextStoppedService());
        // Ringing told twice, first without the caller's number: the number of the second is kept.
        state(TelephonyManager.EXTRA_STATE_RINGING, null);
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550122");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idle(200);
        assertEquals("5550122", shadowOf(app).getNextStartedService().getStringExtra("PhoneNumber"));
    }

    /**
     * One call as the phone reports it. Starts the service the receiver asks for, lets it record
     * briefly and destroys it when the receiver stops it. Returns the service's MediaRecorder, if
     * it used one.
     */
    private MediaRecorder call(boolean outgoing, String number) {
        if (outgoing) {
            // Outgoing calls announce their number through NEW_OUTGOING_CALL instead of a RINGING
            // state.
            send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        } else {
            state(TelephonyManager.EXTRA_STATE_RINGING, number);
        }
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // 200 ms of looper time lets a zero-delay start run before the start intent is read.
        idle(200);
        Intent start = shadowOf(app).getNextStartedService();
        MediaRecorder mediaRecorder = null;
        ServiceController<CallRecorderService> service = null;
        if (start != null) {
            // Flags 0 and startId 1: onCreate and then onStartCommand, as the system would call
            // them.
            service = Robolectric.buildService(CallRecorderService.class, start).create().startCommand(0, 1);
            mediaRecorder = mediaRecorder(service.get());
            // A real-time sleep, not looper time, so the recording threads read the fake
            // microphone for about 300 ms.
            pause(300);
        }
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The service is destroyed only when the receiver actually stopped it, as the system would
        // do.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
        }
        return mediaRecorder;
    }

    private void state(String state, String number) {
        // Keeps the shadow's call state in step with the broadcast for any code that asks
        // TelephonyManager directly.
        shadowOf(telephony).setCallState(state.equals(TelephonyManager.EXTRA_STATE_IDLE)
                ? TelephonyManager.CALL_STATE_IDLE : state.equals(TelephonyManager.EXTRA_STATE_RINGING)
                ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_OFFHOOK);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private static void idle(long ms) {
        // Moves the main looper's clock ahead by ms and runs the messages that fall due; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Delivers the broadcast to the registered receivers and runs their main-thread work
        // before returning.
        ShadowLooper.idleMainLooper();
    }

    /** The m4a and amr rows are saved by the encoder's thread after the service has stopped. */
    private List<RecordingInfo> awaitRows(int count) {
        // Polls up to 100 times, 50 ms apart, about five seconds in all. More rows than expected
        // fail at once instead of waiting.
        for (int i = 0; i < 100; i++) {
            List<RecordingInfo> rows = new RecordDatabase(app).getAllRecords();
            if (rows.size() >= count) {
                assertEquals(count, rows.size());
                return rows;
            }
            pause(50);
        }
        throw new AssertionError("no row " + count);
    }

    private static MediaRecorder mediaRecorder(CallRecorderService service) {
        try {
            // The service's mediaRecorder field holds a MediaRecordingMethod, which has its own
            // field of the same name. Null means no such method was set, and the caller reads the
            // output file instead.
            Field method = CallRecorderService.class.getDeclaredField("mediaRecorder");
            method.setAccessible(true);
            Object recording = method.get(service);
            if (recording == null) {
                return null;
            }
            Field recorder = MediaRecordingMethod.class.getDeclaredField("mediaRecorder");
            recorder.setAccessible(true);
            return (MediaRecorder) recorder.get(recording);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test here.
            throw new IllegalStateException(e);
        }
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
