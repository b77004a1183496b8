/*
 * Drives sign-up, email log-in, the password reminder, and Facebook and Google sign-in through the
 * real activities. Each test types into fields by id, clicks buttons by their label, and polls
 * with waitFor while the requests to the ApiServer run in the background. Every successful path
 * ends in assertLandedHome, which checks the stored user, the loaded catalogue and the start of
 * the home screen. Failure paths read the texts shown in the server_messages container. Tests that
 * stop the server start it again in a finally block before asserting.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.LogInEmailActivity;
import cytetor.android.intosport.activities.LogInMenuActivity;
import cytetor.android.intosport.activities.PasswordReminderActivity;
import cytetor.android.intosport.activities.SignUpEmailActivity;
import cytetor.android.intosport.helpers.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing up and in against the web API, each ending on the home screen. */
public class SignInTest extends AppTestCase {

    /**
     * The field must be an EditText, or the cast throws.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Each child of server_messages holds a TextView with id message. Texts are collected in
     * display order, and the list is empty while no message is shown.
     */
    private static List<String> serverMessages(Activity activity) {
        ViewGroup messages = (ViewGroup) activity.findViewById(R.id.server_messages);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            texts.add(((TextView) messages.getChildAt(i).findViewById(R.id.message)).getText().toString());
        }
        return texts;
    }

    /** After a sign-in: the user is stored, the catalogue is loaded and the home screen starts. */
    private void assertLandedHome(Activity signIn) throws Exception {
        // The sign-in screen finishes itself once the sign-in and catalogue load are done.
        waitFor("the home screen", () -> signIn.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStartedClass());
        assertTrue(new UserManager(app).isLoggedIn());
        // A page id other than -1 shows the catalogue was loaded during sign-in.
        assertTrue(pageID("hill-sprints") != -1);
        // A later catalogue reload does not bring the finished screen back.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("navigation_node_reload"));
        idle();
        // Null means the reload broadcast started no further activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Fills all six fields with matching passwords but does not submit the form.
     */
    private SignUpEmailActivity signUpForm(String email, String password) {
        SignUpEmailActivity form = Robolectric.buildActivity(SignUpEmailActivity.class).setup().get();
        type(form, R.id.field_email, email);
        type(form, R.id.field_password, password);
        type(form, R.id.field_confirm_password, password);
        type(form, R.id.field_first_name, "Bo");
        type(form, R.id.field_last_name, "Diaz");
        type(form, R.id.field_year_of_birth, "1990");
        return form;
    }

    @Test
    public void signUpByEmail() throws Exception {
        // A new address each run keeps the first sign-up from meeting an address already taken.
        String email = "bo" + System.nanoTime() + "@example.com";
        SignUpEmailActivity form = signUpForm(email, "password1");
        click(form, "Sign Up");
        assertLandedHome(form);
        assertEquals(email, new UserManager(app).getEmail());
        // The stored name is the first and last names joined by a space.
        assertEquals("Bo Diaz", new UserManager(app).getName());

        // The same address again: the server's reasons are listed on the form.
        form = signUpForm(email, "short");
        click(form, "Sign Up");
        // form is reassigned above, so the lambda needs this unchanging copy.
        SignUpEmailActivity shown = form;
        waitFor("the server's messages", () -> !serverMessages(shown).isEmpty());
        // Both reasons are listed, in the order the server gives them.
        assertEquals(List.of("Email has already been taken", "Password is too short (minimum is 8 characters)"),
                serverMessages(form));
    }

    @Test
    public void logInByEmail() throws Exception {
        signIn();
        // The account exists on the server, but the app starts the test logged out.
        new UserManager(app).logOut();
        LogInEmailActivity form = Robolectric.buildActivity(LogInEmailActivity.class).setup().get();
        type(form, R.id.field_email, email);
        type(form, R.id.field_password, "wrong password");
        click(form, "Log In");
        waitFor("the server's message", () -> !serverMessages(form).isEmpty());
        assertEquals(List.of("Invalid email or password."), serverMessages(form));
        // A failed log-in stores no user.
        assertTrue(!new UserManager(app).isLoggedIn());

        // The same form is reused; the email typed earlier is still in its field.
        type(form, R.id.field_password, "password1");
        click(form, "Log In");
        assertLandedHome(form);
        // The stored token matches the one the earlier signIn() received.
        assertEquals(token, new UserManager(app).getToken());
    }

    @Test
    public void noCsrfTokenShowsTheFailedMessage() throws Exception {
        LogInEmailActivity form = Robolectric.buildActivity(LogInEmailActivity.class).setup().get();
        // With the server stopped before the click, the token request fails and the CSRF failure
        // text is shown.
        ApiServer.stop();
        try {
            click(form, "Log In");
            waitFor("the message", () -> !serverMessages(form).isEmpty());
        } finally {
            server = ApiServer.start(ApiServer.PORT);
        }
        assertEquals(List.of(app.getString(R.string.csrf_failed_message)), serverMessages(form));
    }

    @Test
    public void passwordReminderEndsInItsConfirmation() throws Exception {
        signIn();
        PasswordReminderActivity form = Robolectric.buildActivity(PasswordReminderActivity.class).setup().get();
        type(form, R.id.field_email, email);
        click(form, "Send Reminder");
        // The progress dialog is an AlertDialog too: the confirmation comes after it.
        waitFor("the confirmation", () -> "Password reminder sent\nPlease check your email".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The server recorded a reset for this address.
        assertTrue(server.getPasswordResets().contains(email));

        // OK on the confirmation finishes the reminder screen.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());

        // When the request fails after the token came, the form says so and no confirmation shows.
        PasswordReminderActivity again = Robolectric.buildActivity(PasswordReminderActivity.class).setup().get();
        // A token is taken while the server is still up.
        String csrf_token = csrf();
        ApiServer.stop();
        try {
            // Passing the token in directly skips the token request, so the reminder request is
            // the one that meets the stopped server.
            again.onCSRFToken(csrf_token);
            waitFor("the message", () -> !serverMessages(again).isEmpty());
        } finally {
            server = ApiServer.start(ApiServer.PORT);
        }
        assertEquals(List.of(app.getString(R.string.csrf_failed_message)), serverMessages(again));
        // The latest dialog is still the earlier confirmation, so the failed request opened no new
        // one.
        assertEquals(confirmation, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void facebookSignIn() throws Exception {
        LogInMenuActivity menu = Robolectric.buildActivity(LogInMenuActivity.class).setup().get();
        click(menu, "Log in with Facebook");
        assertLandedHome(menu);
        // The Facebook path stores an email that starts with "facebook-".
        assertTrue(new UserManager(app).getEmail().startsWith("facebook-"));
    }

    @Test
    public void googleSignIn() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        // The shadow AccountManager gets one com.google account for the Google sign-in to find.
        shadowOf(accounts).addAccount(new Account("ann@gmail.example", "com.google"));
        LogInMenuActivity menu = Robolectric.buildActivity(LogInMenuActivity.class).setup().get();
        click(menu, "Sign in with Google");
        assertLandedHome(menu);
        // The stored name comes from the server's reply to the Google sign-in.
        assertEquals("Google User", new UserManager(app).getName());
    }
}
