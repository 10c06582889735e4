/*
 * Shows the app's information screen with an up button in the action bar, and fills the version
 * text by formatting R.string.version with BuildConfig.VERSION_NAME.
 */
package app.selviren.kartrider_garage;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's information screen: its name and the version from BuildConfig.
 */
public class AppInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        // getSupportActionBar returns null under a theme without an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView version = findViewById(R.id.app_version);
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }
}
