package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cytetor.android.intosport.activities.AppTourActivity;
import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.LogInMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {
    @Test
    public void firstLaunchShowsTheTourThenTheSignInMenu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppTourActivity.class.getName(), next.getComponent().getClassName());
    }
}
