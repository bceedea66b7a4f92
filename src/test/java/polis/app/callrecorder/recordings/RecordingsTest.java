package polis.app.callrecorder.recordings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private RecyclerView list;
    private File dir;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Config.getInstance().init(app);
        dir = new File(Config.getInstance().getRecordingPath());
        dir.mkdirs();
        add("Bob", "0123", "Out", 2, 125_000);
        add("Alice", "5551234", "In", 1, 65_000);
        add("5559876", "5559876", "In", 3, 3_725_000);
    }

    private RecordingInfo add(String name, String number, String state, int hoursAgo, int ms) throws Exception {
        File file = new File(dir, "2024_01_0" + hoursAgo + "_10_00_" + number + "_" + state + ".wav");
        Files.write(file.toPath(), new byte[1500]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        RecordDatabase db = new RecordDatabase(app);
        RecordingInfo r = db.insertFilter(new RecordingInfo(name, number, state,
                System.currentTimeMillis() - hoursAgo * 3_600_000L, 0, file.getPath(), 0));
        r.setPhoneNumber(name);
        db.updateRecord(r);
        db.close();
        return r;
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Activity a = Robolectric.buildActivity(Activity.class, launcher.setClassName(app, info.activityInfo.name)).get();
        a = start(launcher);
        while (!(a instanceof MainActivity)) {
            a = start(shadowOf(a).getNextStartedActivity());
        }
        activity = (MainActivity) a;
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.recordList);
        layout();
    }

    private static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void layout() {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private String row(int i) {
        View v = list.findViewHolderForAdapterPosition(i).itemView;
        return ((TextView) v.findViewById(R.id.contact_name)).getText() + "|"
                + ((TextView) v.findViewById(R.id.call_duration)).getText() + "|"
                + ((TextView) v.findViewById(R.id.callDate)).getText();
    }

    private static ActionMode mode() throws Exception {
        Field f = RecordingsFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(null);
    }

    @Test
    public void explore() throws Exception {
        launch();
        System.out.println("count " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) System.out.println(row(i));
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("555", false);
        layout();
        System.out.println("search count " + list.getAdapter().getItemCount());
        search.setIconified(true);
        layout();
        System.out.println("after X count " + list.getAdapter().getItemCount() + " iconified " + search.isIconified());
        search.setIconified(true);
        layout();
        System.out.println("after X2 count " + list.getAdapter().getItemCount() + " iconified " + search.isIconified());
        // selection
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        layout();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.contactPhoto).performClick();
        layout();
        System.out.println("mode " + mode() + " title " + (mode() == null ? null : mode().getTitle()));
        mode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        layout();
        System.out.println("after delete " + list.getAdapter().getItemCount() + " mode " + mode());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(11));
        layout();
        System.out.println("after timeout files " + java.util.Arrays.toString(dir.list()));
        RecordDatabase db = new RecordDatabase(app);
        System.out.println("db " + db.getAllRecords().size());
        // swipe
        android.support.v4.widget.SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        System.out.println("swipe size " + swipe.getWidth() + "x" + swipe.getHeight() + " list " + list.getWidth());
        long t = android.os.SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        System.out.println("refreshing " + swipe.isRefreshing());
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888);
        for (int k = 0; k < 20; k++) { shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50)); swipe.draw(new android.graphics.Canvas(bm)); }
        add("New", "777", "In", 0, 1000);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout();
        System.out.println("after refresh " + list.getAdapter().getItemCount() + " refreshing " + swipe.isRefreshing());
        RecordingsFragment fr = (RecordingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        Field sa = RecordingsFragment.class.getDeclaredField("searchActive"); sa.setAccessible(true);
        System.out.println("searchActive " + sa.get(fr));
    }
}
