/*
 * Shows the premium offer with an up button that acts as back, and sends the buy button to the key
 * app's store listing. Premium itself depends only on whether the package named by KEY_PACKAGE is
 * installed, which this screen does not check.
 */
package polis.app.callrecorder.billing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

/**
 * Offers premium, which is the separate key app being installed, and opens the key app's store
 * listing. Nothing is unlocked here; Config.isPointEnabled() sees the key once it is installed.
 */
public class BuyPremiumActivity extends AppCompatActivity {

    /**
     * The package id appended to both listing addresses; it must match the key app's package for
     * the right listing to open.
     */
    private static final String KEY_PACKAGE = "polis.app.callrecorder.pro";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate, so the inflated views use it.
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_premium);
        Toolbar toolbar = findViewById(R.id.toolbar_buy_premium);
        toolbar.setTitle(getString(R.string.premium));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The method reference fits View.OnClickListener; the tapped view it receives is not used.
        findViewById(R.id.buy_premium_button).setOnClickListener(this::openStoreListing);
    }

    /**
     * The market scheme targets the store app; if no app handles it, the web listing is opened
     * instead.
     */
    private void openStoreListing(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + KEY_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            // This second call is outside the try, so its own failure is not caught here.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + KEY_PACKAGE)));
        }
    }
}
