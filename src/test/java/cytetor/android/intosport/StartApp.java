/*
 * Walks the first screens in the order the app starts them, building each activity from the intent
 * the previous screen started, and prints each screen's visible views as an indented text tree.
 * Launching HomeActivity first yields the tour, the tour's button yields the sign-in menu, and so
 * on to the sign-up form. A successful sign-up then yields the home screen, printed with its side
 * menu closed and open.
 */
package cytetor.android.intosport;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cytetor.android.intosport.activities.AppTourActivity;
import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.LogInMenuActivity;
import cytetor.android.intosport.activities.SignUpEmailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app from its launcher activity under Robolectric, with the stand-ins, and prints
 * what the first screens show: the app tour, the sign-in menu, the sign-up form, and the home
 * screen with its side menu once signed up. Run by the README's start command; not a test.
 */
public class StartApp extends AppTestCase {

    /**
     * A header names the screen and activity class; the whole view tree follows from the window's
     * decor view.
     */
    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Recursive: a hidden view prints nothing, and neither do its children. An EditText is checked
     * before TextView, since it is one, and prints as [hint: text]. Clickable text prints in
     * parentheses, and empty text is skipped. Each level of depth adds two spaces.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view.isClickable() ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void start() throws Exception {
        // On a first launch the home screen starts the app tour; nextStarted() returns that intent
        // on the next line.
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, nextStarted()).setup().get();
        print("First launch", tour);

        click(tour, "Get Started");
        LogInMenuActivity menu = Robolectric.buildActivity(LogInMenuActivity.class, nextStarted()).setup().get();
        print("Sign-in menu", menu);

        click(menu, "Sign Up");
        SignUpEmailActivity form = Robolectric.buildActivity(SignUpEmailActivity.class, nextStarted()).setup().get();
        // The timestamp makes the address new on each run.
        type(form, R.id.field_email, "ann" + System.currentTimeMillis() + "@example.com");
        type(form, R.id.field_password, "password1");
        type(form, R.id.field_confirm_password, "password1");
        type(form, R.id.field_first_name, "Ann");
        type(form, R.id.field_last_name, "Lee");
        print("Sign-up form, filled in", form);

        click(form, "Sign Up");
        // The form finishes once the sign-up completes, and its start of the home screen is then
        // read.
        waitFor("the home screen", () -> form.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStarted()).setup().get();
        // Idling lets the home screen finish loading before it is printed.
        idle();
        print("Home screen, side menu closed", home);
        HomeTest.openSideMenu(home);
        print("Home screen, side menu open", home);
    }
}
