/*
 * Stand-in for the device's call-audio helper: on a phone, a native routine that opens the voice
 * call stream to an AudioRecord (start3 on Huawei, start7/stop7 up to Android 7, start8/stop8
 * from Android 8). There is no phone here, so each routine does nothing and returns 0; the
 * AudioRecord records from the source it was built with.
 */
package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioRecord;

public class Native {
    public static int start3(Context context, AudioRecord audioRecord) {
        return 0;
    }

    public static int start7(Context context, AudioRecord audioRecord) {
        return 0;
    }

    public static int start8(Context context, AudioRecord audioRecord) {
        return 0;
    }

    public static int stop7() {
        return 0;
    }

    public static int stop8() {
        return 0;
    }
}
