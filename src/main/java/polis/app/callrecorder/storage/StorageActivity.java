/*
 * Hosts the storage screen: it applies the dark theme from Config, inflates the layout holding the
 * storage fragment and wires the toolbar's up arrow to back navigation. refreshStorageFragment
 * lets the preference fragment make the StorageFragment recompute its figures after a setting
 * changes.
 */
package polis.app.callrecorder.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class StorageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // setTheme has to come before super.onCreate and setContentView for the inflated views to
        // use the dark theme.
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.storage_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.storage));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void refreshStorageFragment(){
        // Assumes the layout holds a StorageFragment with the id storage_fragment.
        StorageFragment fragment = (StorageFragment)getSupportFragmentManager().findFragmentById(R.id.storage_fragment);
        fragment.updateStorageInfo();
    }
}
