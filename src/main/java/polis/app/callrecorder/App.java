/*
 * Keeps the application context in a static field set in onCreate, so code with no context of its
 * own can reach it through getContext.
 */
package polis.app.callrecorder;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for code that has none of its own, such as the cloud
 * uploaders.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
