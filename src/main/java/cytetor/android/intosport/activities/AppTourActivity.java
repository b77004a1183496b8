package cytetor.android.intosport.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.UserManager;

/**
 * The app tour, shown on the first launch and from the side menu. Leaving it signed out goes on to
 * the sign-in menu.
 */
public class AppTourActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tour);
    }

    public void clickDone(View button) {
        if (!new UserManager(this).isLoggedIn()) {
            startActivity(new Intent(this, LogInMenuActivity.class));
            overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
        }
        finish();
    }
}
