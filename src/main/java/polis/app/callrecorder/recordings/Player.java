/*
 * Plays one audio recording named by the intent extras "play_Uri" and "file_Name", in a draggable
 * card over the screen. PlayerState drives playback: playFile builds and prepares a MediaPlayer
 * when Stopped and resumes it when Paused. startProgressTimer then starts a thread that, every 500
 * ms while Playing, posts seek bar and position updates to the UI thread, and pausing ends that
 * loop. If the setting is on, the proximity sensor switches audio to the earpiece and turns the
 * screen off through a wake lock while the phone is near. The speaker button switches the same
 * routing by hand. The card's vertical position is saved in Config while dragging and restored on
 * start, and back or destroy stops the player and puts audio back to normal speaker mode.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class Player extends AppCompatActivity implements SensorEventListener, MediaPlayer.OnCompletionListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * True means the next button press moves audio to the earpiece. The far-sensor branch also
     * reads it and brings the speaker back only while it is still true.
     */
    boolean speakerOn = true;
    /**
     * Remembers which side of the sensor threshold the last reading was on, so each near or far
     * change acts once.
     */
    boolean isProximityFar = true;
    /**
     * Read from the progress thread and from the UI thread; any value other than Playing ends the
     * polling loop.
     */
    PlayerState state = PlayerState.Stopped;
    ImageButton speakerButton;
    MediaPlayer mediaPlayer;
    TextView positionText;
    Thread progressThread;
    ImageView playPauseButton;
    SeekBar seekBar;
    TextView durationText;
    Config preferences;
    /**
     * Holds the saved card position after onCreate; during a drag it holds the offset from the
     * finger to the card's top.
     */
    float dY;
    int screenHeight;
    private AudioManager audioManager;

    /**
     * Pausing sets the state to Paused, which also ends the progress thread.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        pausePlayback();
        this.mediaPlayer.seekTo(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Config must be initialised before the theme and the saved position are read, and the
        // theme set before super.onCreate.
        preferences = Config.getInstance();
        preferences.init(getApplicationContext());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (preferences.isDarkTheme()) {
            AppLog.log("PlayerActivity", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        Bundle extras = getIntent().getExtras();

        // Without extras no view is bound and nothing plays.
        if (extras != null) {
            Uri playUri = Uri.parse(extras.getString("play_Uri"));
            String fileName = extras.getString("file_Name");

            playPauseButton = findViewById(R.id.playerPauseButton);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (state == PlayerState.Playing) {
                        pausePlayback();
                        return;
                    }
                    playFile(playUri);
                }
            });
            seekBar = findViewById(R.id.playerSeekBar);
            durationText = findViewById(R.id.playerDuration);
            positionText = findViewById(R.id.playerCurrentLoc);
            positionText.setText("00:00");

            speakerButton = findViewById(R.id.playerSpeakerSwitcherButton);
            speakerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Example: speakerOn starts true, so the first press calls
                    // setSpeakerphone(true), routing to the earpiece, and flips it to false; the
                    // second press restores the speaker.
                    setSpeakerphone(speakerOn);
                    speakerOn = !speakerOn;
                }
            });
            TextView nameTV = findViewById(R.id.playerDescription);
            nameTV.setText(fileName);

            View card_view_player = findViewById(R.id.card_view_player);

            // withEndAction, used when dragging, needs API 16, so on older devices the card is
            // neither placed nor draggable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dY = preferences.getPlayerYCoordinate();
                AppLog.log("PlayerActivity", "dY = " + String.valueOf(dY));

                screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                AppLog.log("PlayerActivity", "displaydY = " + String.valueOf(screenHeight));

                // Example: on a 1920 px screen a saved 1800 is not below 1720, so the card goes to
                // y = 0; a saved 0 or less also falls back to the top.
                if (dY > 0 && dY < screenHeight - 200) {
                    card_view_player.animate().y(dY).setDuration(0).start();
                    AppLog.log("PlayerActivity", "moved to dY = " + String.valueOf(dY));
                } else {
                    card_view_player.animate().y(0).setDuration(0).start();
                }

                card_view_player.setOnTouchListener(this);
            }

            // A tap on the surrounding layout stops playback and closes the player; stop is
            // wrapped because it throws IllegalStateException when the player is not in a
            // stoppable state.
            findViewById(R.id.player_FrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException ee) {
                        ee.printStackTrace();
                    }
                    finish();
                }
            });

            // If the setting is off, sensorManager stays null and onResume never registers the
            // sensor, so onSensorChanged never fires.
            if (preferences.isUseProximitySensor()) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {

                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "app:proximity");

                    if (proximityWakeLock != null)
                        AppLog.log("PlayerActivity", "proximityWakeLock is not null");
                    else
                        AppLog.log("PlayerActivity", "proximityWakeLock is NULL !!!");
                } else
                    AppLog.log("PlayerActivity", "sensorManager is NULL !!!");
            }

            AppLog.log("PlayerActivity", "start !!!");
            // Playback starts as soon as the screen opens.
            playFile(playUri);
        } else
            AppLog.log("PlayerActivity", "No extra !!!!!!!!!!");
    }

    /**
     * Each unit keeps only what the larger unit leaves over, and whole days are dropped from the
     * hours. Example: 3,725,000 ms is 1 h 2 min 5 s, giving "01:02:05", and 65,000 ms gives
     * "01:05".
     */
    private String formatTime(long millis) {

        long hours = TimeUnit.MILLISECONDS.toHours(millis)
                - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        return hours != 0 ? String.format(Locale.getDefault(),
                "%02d:%02d:%02d",
                hours,
                minutes,
                seconds) : String.format(Locale.getDefault(),
                "%02d:%02d",
                minutes,
                seconds);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onProgressChanged(SeekBar seekBar,
                                  int progress, boolean fromUser) {
        // Seeks while paused are not applied here; startProgressTimer applies the seek bar
        // position when playback resumes.
        if (fromUser) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.seekTo(seekBar.getProgress());
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void playFile(Uri path) {
        // Only Stopped and Paused act; in Playing, Preparing or Error a call does nothing.
        switch (state) {
            case Stopped:
                try {
                    mediaPlayer = new MediaPlayer();

                    // Audio attributes exist from API 21, so older devices use the player's
                    // default stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        mediaPlayer.setAudioAttributes(audioAttributes);
                    }

                    mediaPlayer.setDataSource(getApplicationContext(), path);
                    // prepare() runs synchronously on the UI thread.
                    mediaPlayer.prepare();
                    int duration = mediaPlayer.getDuration();

                    // A negative duration means the length is unknown, which is treated as an
                    // error.
                    if (duration >= 0) {
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(this);
                        startProgressTimer();
                        seekBar.setMax(duration);
                        seekBar.setOnSeekBarChangeListener(this);
                        durationText.setText(formatTime(duration));
                        return;
                    }
                    // Once in Error, playFile does nothing and the back and destroy paths skip the
                    // released player.
                    state = PlayerState.Error;
                    mediaPlayer.release();
                    durationText.setText("00:00");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("PlayerActivity", e.toString());
                    AppLog.log("PlayerActivity", e.getMessage());
                    state = PlayerState.Error;
                    mediaPlayer.release();
                    return;
                }
            case Paused:
                mediaPlayer.start();
                startProgressTimer();
                return;
            default:
                return;
        }
    }

    public void startProgressTimer() {
        // Applies any seek bar move made while paused before playback goes on.
        mediaPlayer.seekTo(seekBar.getProgress());
        state = PlayerState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);
        // A new thread is made on every start. It exits within 500 ms of a pause, or when the
        // sleep is interrupted.
        progressThread = new Thread(new Runnable() {
            public void run() {
                while (state == PlayerState.Playing) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Posted before a stop, this finds the player released.
                            if (state == PlayerState.Stopped) {
                                return;
                            }
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));
                        }
                    });
                }
            }
        });
        progressThread.start();
    }

    private void pausePlayback() {
        // Leaving Playing ends the polling loop.
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        state = PlayerState.Paused;
    }

    @Override
    public void onBackPressed() {
        // In Error the player is already released, so it is not touched.
        if (state != PlayerState.Error) {
            state = PlayerState.Stopped;
            mediaPlayer.stop();

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        finish();
    }

    public void onDestroy() {
        super.onDestroy();
        if (state != PlayerState.Error) {
            state = PlayerState.Stopped;
            // The state is set first so a pending UI update returns early, and the interrupt wakes
            // the thread from its sleep.
            progressThread.interrupt();
            mediaPlayer.release();

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        // The screen goes on again if the player closes while near the ear.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // This local value hides the screenHeight field.
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Example: with the card at y = 300 and the finger at raw y = 450, dY is -150,
                    // so a move to raw y = 600 puts the card at 450.
                    dY = view.getY() - motionEvent.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:

                    AppLog.log("PlayerActivity", "dY = " + String.valueOf(view.getY()));

                    // Moves are ignored outside 0 to screenHeight - 200, the same range onCreate
                    // accepts when restoring.
                    if (motionEvent.getRawY() + dY >= 0 && motionEvent.getRawY() + dY <= screenHeight - 200)
                        view.animate().y(motionEvent.getRawY() + dY).setDuration(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                int[] loc = new int[2];
                                view.getLocationOnScreen(loc);
                                // Saved once the move is applied, as a screen y measured below the
                                // status bar.
                                preferences.setPlayerYCoordinate(loc[1] - getStatusBarHeight(getApplicationContext()));
                            }
                        }).start();
                    break;

                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Reads the system status_bar_height dimension; failing that it uses 24 dp on API 23 and later
     * or 25 dp before, rounded up. Example: at density 3.0 on API 23, 24 × 3.0 gives 72 px.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen",
                "android");

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            // fall back to the default status bar height in dp

            float heightPx = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25)
                    * resources.getDisplayMetrics().density;
            result = (int) Math.ceil(heightPx);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered only while the screen is in the foreground and removed in
        // onPause.
        if (sensorManager != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A reading below 5 counts as near: audio goes to the earpiece and the wake lock turns the
        // screen off.
        if (sensorEvent.values[0] < 5) {
            if (isProximityFar) {
                isProximityFar = false;
                AppLog.log("PlayerActivity", "isProximitySensorFar = false");

                setSpeakerphone(!isProximityFar);

                proximityWakeLock.acquire();
            }
        } else {
            if (!isProximityFar) {
                isProximityFar = true;
                AppLog.log("PlayerActivity", "isProximitySensorFar = true");

                // The speaker comes back only if the user has not chosen the earpiece with the
                // button.
                if (speakerOn)
                    setSpeakerphone(!isProximityFar);

                proximityWakeLock.release();
            }
        }
    }

    /**
     * Example: enable = true routes to the earpiece, using communication mode from API 21 and
     * in-call mode before it, with the speakerphone off; false puts back normal mode with the
     * speaker on.
     */
    private void setSpeakerphone(boolean enable) {

        AppLog.log("PlayerActivity", "Speaked OFF = " + String.valueOf(enable));
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            else
                audioManager.setMode(AudioManager.MODE_IN_CALL);

            audioManager.setSpeakerphoneOn(false);
            speakerButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            speakerButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
        }
    }

    /**
     * The states playFile, the progress thread, onBackPressed and onDestroy switch on.
     */
    enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused,
        Error
    }
}
