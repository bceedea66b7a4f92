/*
 * Settings screen for the passcode. It applies the saved theme, sets up the toolbar with an up
 * arrow and places PasscodeSettingsFragment in the shared content container. Both the toolbar
 * arrow and the Home menu item leave the screen.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class PasscodeSettingsActivity extends AppCompatActivity{

  @Override
  public void onCreate(Bundle savedInstanceState) {

    Config settings = Config.getInstance();
    settings.init(getApplicationContext());
    // setTheme() is called before super.onCreate() so the theme is in place when the window and
    // layout are created.
    if(settings.isDarkTheme()){
      setTheme(R.style.AppThemeDark);
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_general);
    Toolbar toolbar = findViewById(R.id.toolbar_general);
    toolbar.setTitle(getString(R.string.passcode));
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Wrap Toolbar onClick
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onNavigationClick(v);
      }
    });

    // PasscodeSettingsFragment
    Fragment fragment = new PasscodeSettingsFragment();
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content_main_general, fragment)
        .commit();
  }

  private void onNavigationClick(View v) {
    onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // android.R.id.home is the action bar's up button. It finishes the activity directly instead
    // of going through onBackPressed().
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
