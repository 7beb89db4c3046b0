/*
 * Robolectric tests of the account flows against a Backend started once for the whole class. Each
 * test adds its member, drives the real activities by typing and clicking, and then checks what is
 * left behind: the Aura preferences, the next started activity, the dialog shown and which button
 * is visible. Answers arrive after the click returns, so checks that depend on them go through
 * waitFor or dialogSaying. Members added by one test stay for the later ones, so each test uses
 * its own email.
 */
package com.evrefen.aura;

import static com.evrefen.aura.TestSupport.aura;
import static com.evrefen.aura.TestSupport.dialogSaying;
import static com.evrefen.aura.TestSupport.musicService;
import static com.evrefen.aura.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.activity.ForgetPassword;
import com.evrefen.aura.activity.MainActivity;
import com.evrefen.aura.activity.Registration;
import com.evrefen.aura.activity.Welcome;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh Welcome through setup, which runs create, start and resume, then fills both
     * fields and taps login; it returns before any answer, so callers must wait for the outcome.
     */
    private static Welcome signIn(String email, String password) {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        type(welcome, R.id.email_edit_text, email);
        type(welcome, R.id.password_edit_text, password);
        welcome.findViewById(R.id.loginButton).performClick();
        return welcome;
    }

    /**
     * Polls until the activity has recorded a start, then consumes that intent with
     * getNextStartedActivity, so a later check on the same activity needs a new start.
     */
    private static void assertStarted(Activity from, Class<?> activity) {
        ShadowActivity shadow = shadowOf(from);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(activity.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** A stored session opens MainActivity, whose Homepage signs in again with it. */
    private static MainActivity openWithStoredSession(String email, String password) {
        // commit writes synchronously, so the values are in place before MainActivity reads them;
        // "old" is only a marker that anExpiredTokenEndsTheSession waits to see replaced.
        aura().edit().putString("email", email).putString("password", password).putString("token", "old").commit();
        musicService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void signInStoresTheSessionOrRefusesAWrongPassword() {
        // The last argument is the member's valid date, which the sign-in must copy unchanged into
        // the preferences, as checked below.
        backend.addUser("Ana", "ana@example.com", "0123", "secret1", "2027-01-31 10:00:00");

        Welcome welcome = signIn("ana@example.com", "secret1");
        // Checked straight after the click: showProgress has already swapped the button for the
        // progress bar before any answer.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.progressBar).getVisibility());
        assertStarted(welcome, MainActivity.class);
        assertEquals("Ana", aura().getString("name", null));
        assertNotNull(aura().getString("token", null));
        assertEquals("2027-01-31 10:00:00", aura().getString("valid_date", null));

        // Clearing the preferences drops the first sign-in's token, so the assertNull below passes
        // only if the refused sign-in stores none.
        aura().edit().clear().commit();
        welcome = signIn("ana@example.com", "wrong");
        dialogSaying(welcome.getString(R.string.wrongEmailAndPassword));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.loginButton).getVisibility());
        assertEquals("", ((EditText) welcome.findViewById(R.id.password_edit_text)).getText().toString());
        assertNull(aura().getString("token", null));
    }

    @Test
    public void detailsHoldingTheWordFalseStillSignInAndLoadTheCards() {
        // The email contains the word false; signing in must still count as a success and open
        // MainActivity.
        backend.addUser("Flo", "falsetto@example.com", "0999", "secret6", Backend.NO_DATE);
        assertStarted(signIn("falsetto@example.com", "secret6"), MainActivity.class);
        musicService();
        // A new MainActivity built on the session just stored; once its Homepage has signed in
        // again, the list must hold one card per name in R.array.chakra_name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recycler_chakra);
        waitFor(() -> cards.getAdapter().getItemCount() == main.getResources().getStringArray(R.array.chakra_name).length);
    }

    @Test
    public void aRefusedSignInAgainUnlocksTheHomepage() {
        backend.addUser("Gil", "gil@example.com", "0888", "secret7", Backend.NO_DATE);
        // The stored password differs from the member's, so Homepage's sign-in again is refused.
        MainActivity main = openWithStoredSession("gil@example.com", "changed");
        dialogSaying(main.getString(R.string.wrongEmailAndPassword));
        // After the refusal, the loading screen must be hidden and FLAG_NOT_TOUCHABLE cleared, or
        // the window would keep ignoring touches.
        assertEquals(View.GONE, main.findViewById(R.id.rl_loading_screen).getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void registerOpensMainActivityOnceAnEmailIsNew() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.registerButton).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Registration.class.getName(), intent.getComponent().getClassName());

        // Two identical registrations: the first creates the member and opens MainActivity, and
        // the second must be refused because the email now exists, with its button shown again.
        for (int attempt = 0; attempt < 2; attempt++) {
            Registration registration = Robolectric.buildActivity(Registration.class, intent).setup().get();
            type(registration, R.id.name_edit_text, "Ben");
            type(registration, R.id.email_edit_text, "ben@example.com");
            type(registration, R.id.phone_edit_text, "0456");
            type(registration, R.id.password_edit_text, "secret2");
            registration.findViewById(R.id.registerButton).performClick();
            if (attempt == 0) {
                assertStarted(registration, MainActivity.class);
                assertNotNull(aura().getString("token", null));
                assertEquals("secret2", aura().getString("password", null));
            } else {
                dialogSaying(registration.getString(R.string.theGivenEmailAllReadyExists));
                assertEquals(View.VISIBLE, registration.findViewById(R.id.registerButton).getVisibility());
            }
        }
    }

    @Test
    public void forgottenPasswordReplacesTheOldOneOrFindsNoUser() {
        backend.addUser("Cy", "cy@example.com", "0789", "secret3", Backend.NO_DATE);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.forgetPasswordButton).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ForgetPassword.class.getName(), intent.getComponent().getClassName());

        ForgetPassword forgetPassword = Robolectric.buildActivity(ForgetPassword.class, intent).setup().get();
        type(forgetPassword, R.id.email_edit_text, "cy@example.com");
        forgetPassword.findViewById(R.id.submitForget).performClick();
        // After this dialog the member's password has been replaced, so the old one must now be
        // refused.
        dialogSaying(forgetPassword.getString(R.string.pleaseCheckYourEmailNewPasswordGenerated));
        welcome = signIn("cy@example.com", "secret3");
        dialogSaying(welcome.getString(R.string.wrongEmailAndPassword));

        // The same form is reused for an email with no member.
        type(forgetPassword, R.id.email_edit_text, "nobody@example.com");
        forgetPassword.findViewById(R.id.submitForget).performClick();
        dialogSaying(forgetPassword.getString(R.string.noUserWasFound));
        assertEquals(View.VISIBLE, forgetPassword.findViewById(R.id.submitForget).getVisibility());
    }

    @Test
    public void anExpiredTokenEndsTheSession() {
        backend.addUser("Di", "di@example.com", "0111", "secret4", Backend.NO_DATE);
        MainActivity main = openWithStoredSession("di@example.com", "secret4");
        // Waits until Homepage's sign-in again has replaced the "old" token, so the renewed
        // session is in place before it is spoiled below.
        waitFor(() -> !"old".equals(aura().getString("token", null)));

        // A token the backend refuses, so tapping historyToReloadPage on the Profile tab must
        // bring up the token-expired dialog.
        aura().edit().putString("token", "stale").commit();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navigation_profile);
        waitFor(() -> main.findViewById(R.id.historyToReloadPage) != null);
        main.findViewById(R.id.historyToReloadPage).performClick();
        SweetAlertDialog expired = dialogSaying(main.getString(R.string.tokenExpired));
        // Confirming must wipe every Aura preference, start Welcome and finish MainActivity.
        expired.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(aura().getAll().isEmpty());
        assertStarted(main, Welcome.class);
        assertTrue(main.isFinishing());
    }
}
