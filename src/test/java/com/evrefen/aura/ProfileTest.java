/*
 * Drives the profile tab of MainActivity under Robolectric against the Backend server started in
 * the same JVM. Each test registers a member in Backend and plants that member's email, password
 * and a placeholder token in the "Aura" preferences. It then starts the activity and waits for it
 * to sign in again before acting. The click, menu and type helpers act on views of the current
 * activity, and the TestSupport waits run the main looper so that Volley replies and fragment
 * transactions land before each assertion. Assertions read the shown fragment, view texts,
 * SweetAlert dialogs, stored preferences, and the intents and service bindings Robolectric
 * records.
 */
package com.evrefen.aura;

import static com.evrefen.aura.TestSupport.aura;
import static com.evrefen.aura.TestSupport.dialogSaying;
import static com.evrefen.aura.TestSupport.musicService;
import static com.evrefen.aura.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.activity.MainActivity;
import com.evrefen.aura.activity.Welcome;
import com.evrefen.aura.fragment.CardTopUp;
import com.evrefen.aura.fragment.Profile;
import com.evrefen.aura.fragment.ResetPassword;
import com.evrefen.aura.service.MultiMusicService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The activity built by the latest openProfile; every helper looks views up in it, so a second
     * openProfile in one test moves them all to the new activity.
     */
    private MainActivity main;
    /**
     * The MultiMusicService instance that every bind in the test receives, kept so the logout test
     * can inspect its player.
     */
    private MultiMusicService service;

    /** Signs the member in as a stored session does and opens the profile tab. */
    private void openProfile(String email, String password, String validDate) throws Exception {
        // Backend.start returns the one server already running in this JVM, so members pile up
        // across calls and tests; each call therefore passes an email of its own.
        Backend.start().addUser("Fay", email, "0333", password, validDate);
        // commit writes synchronously, so the activity built below already sees this session; "t"
        // is a token Backend never issued and would reject.
        aura().edit().putString("email", email).putString("password", password).putString("token", "t").commit();
        // Registered before the activity is built, so the binds made while it starts get this
        // service's binder.
        service = musicService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Backend answers a login with a fresh UUID token, so the stored token moving away from
        // "t" shows that the app has signed in again and holds a token Backend accepts.
        waitFor(() -> !"t".equals(aura().getString("token", null)));
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navigation_profile);
        // Waiting for the view as well as the fragment matters: the tab switch is committed on the
        // main looper, and the lookups by id that follow need the inflated layout.
        waitFor(() -> screen() instanceof Profile && screen().getView() != null);
    }

    /**
     * Returns whatever fragment currently fills the container; the tests follow navigation by
     * checking its type.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        ((MaterialToolbar) main.findViewById(R.id.topAppBar)).getMenu().performIdentifierAction(id, 0);
        // A condition that is already true makes waitFor idle the main looper exactly once, which
        // lets the menu action's fragment transaction and posted work run before the caller
        // checks.
        waitFor(() -> true);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // The same single looper pass as in menu.
        waitFor(() -> true);
    }

    /**
     * Only sets the text and runs no looper; the click that follows both submits and lets the
     * result settle.
     */
    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    @Test
    public void profileShowsTheGreetingAndTheExpiryDate() throws Exception {
        // The stored "2027-01-31 10:00:00" is shown as 31-01-2027: day-month-year, with the time
        // dropped.
        openProfile("fay@example.com", "pw", "2027-01-31 10:00:00");
        assertEquals("Hi, Fay", text(R.id.user_greeting));
        assertEquals("Music Expired Date: 31-01-2027", text(R.id.txtValidDate));

        // A second session in the same test, with a new member and a new activity that replaces
        // main.
        openProfile("fay2@example.com", "pw", Backend.NO_DATE);
        // NO_DATE is shown as the not-available text rather than as a date.
        assertEquals("Music Expired Date: " + main.getString(R.string.notAvailableText), text(R.id.txtValidDate));
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheCurrentPassword() throws Exception {
        openProfile("gus@example.com", "old", Backend.NO_DATE);
        menu(R.id.menu_reset_password);
        assertTrue(screen() instanceof ResetPassword);

        // With both fields empty, the submit only sets errors on the two layouts; the progress bar
        // staying gone shows that no request was started.
        click(R.id.submitReset);
        assertEquals(main.getString(R.string.pleaseEnterYourCurrentPassword), ((TextInputLayout) main.findViewById(R.id.txtInputLayoutCurrentPassword)).getError());
        assertEquals(main.getString(R.string.pleaseEnterNewPassword), ((TextInputLayout) main.findViewById(R.id.txtInputLayoutNewPassword)).getError());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());

        type(R.id.current_password_edit_text, "nope");
        type(R.id.new_password_edit_text, "new");
        click(R.id.submitReset);
        // Backend answers "Wrong password" when old_password differs from the stored one, and the
        // app's stored password stays as it was.
        dialogSaying(main.getString(R.string.wrongPassword));
        assertEquals("old", aura().getString("password", null));

        // The new-password field still holds "new" from the earlier attempt, so only the current
        // password is retyped.
        type(R.id.current_password_edit_text, "old");
        click(R.id.submitReset);
        dialogSaying(main.getString(R.string.theUserPasswordHasBeenUpdatedSuccessfully));
        // After a successful change, the session password stored in the preferences follows the
        // new value.
        assertEquals("new", aura().getString("password", null));
    }

    @Test
    public void cardTopUpExtendsTheExpiryDateOnceACardIsValid() throws Exception {
        openProfile("hal@example.com", "pw", Backend.NO_DATE);
        click(R.id.paymentToReloadPage);
        assertTrue(screen() instanceof CardTopUp);

        // Five characters are rejected before anything is sent, with the 14-character error shown
        // and the submit button left visible.
        type(R.id.pin_edit_text, "AURA0");
        click(R.id.submitPin);
        assertEquals(main.getString(R.string.notEnough14Character), ((TextInputLayout) main.findViewById(R.id.txtInputLayoutPIN)).getError());
        assertEquals(View.VISIBLE, main.findViewById(R.id.submitPin).getVisibility());

        // A 14-character card number that Backend accepts; the test expects it to add 30 days.
        type(R.id.pin_edit_text, "AURA0000000030");
        click(R.id.submitPin);
        // LocalDate.toString gives yyyy-MM-dd, the prefix of the stored yyyy-MM-dd HH:mm:ss value.
        // For a member at NO_DATE, Backend counts from the current time, so the stored value is
        // now plus 30 days with the time of day kept.
        String validDate = LocalDate.now().plusDays(30).toString();
        waitFor(() -> aura().getString("valid_date", "").startsWith(validDate));
        // Backend's message carries the exact stored value, so the expected text is built from the
        // preference rather than recomputed.
        SweetAlertDialog success = dialogSaying("Top-up successful, music valid until " + aura().getString("valid_date", null));
        // Confirming the success dialog leads back to the profile, which the next wait checks for.
        success.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> screen() instanceof Profile && screen().getView() != null);
        // The profile shows the same new date reformatted as dd-MM-yyyy.
        assertEquals("Music Expired Date: " + LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(R.id.txtValidDate));

        // The same card a second time: Backend keeps the numbers already used, and after this
        // refusal the app clears the PIN field.
        click(R.id.paymentToReloadPage);
        type(R.id.pin_edit_text, "AURA0000000030");
        click(R.id.submitPin);
        dialogSaying("The card has already been used");
        assertEquals("", text(R.id.pin_edit_text));
    }

    @Test
    public void historyListsTheTopUpsOrSaysThereAreNone() throws Exception {
        openProfile("ida@example.com", "pw", Backend.NO_DATE);
        // A member with no top-ups gets an empty list, and the empty-record view becomes visible.
        click(R.id.historyToReloadPage);
        waitFor(() -> main.findViewById(R.id.emptyRecordReload).getVisibility() == View.VISIBLE);

        // Back returns to the profile, so its top-up link can be clicked.
        main.onBackPressed();
        click(R.id.paymentToReloadPage);
        type(R.id.pin_edit_text, "AURA1000000090");
        click(R.id.submitPin);
        // Any change away from NO_DATE shows the top-up is stored before the history is read.
        waitFor(() -> !aura().getString("valid_date", "").equals(Backend.NO_DATE));
        main.onBackPressed();
        click(R.id.historyToReloadPage);
        RecyclerView history = main.findViewById(R.id.cardTopUpHistoryLists);
        // The adapter fills only after the history request returns, hence the wait on the item
        // count.
        waitFor(() -> history.getAdapter().getItemCount() == 1);
        // layOut gives the list room to bind its row; without a layout pass, no view holder exists
        // for position 0.
        View row = TestSupport.layOut(history).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("AURA1000000090", ((TextView) row.findViewById(R.id.txtCardNumber)).getText().toString());
        // The record's day count is shown with a plus sign and a unit.
        assertEquals("+90 days", ((TextView) row.findViewById(R.id.txtTopUpDays)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.emptyRecordReload).getVisibility());
    }

    @Test
    public void logoutStopsTheMusicAndEndsTheSession() throws Exception {
        openProfile("jo@example.com", "pw", Backend.NO_DATE);
        menu(R.id.menu_logout);
        // Logout releases the music service's player, which shows as a null field on the instance
        // the binds were given.
        assertNull(service.mediaPlayer);
        // Every preference is removed, not only the session keys.
        assertTrue(aura().getAll().isEmpty());
        // The app starts Welcome and finishes MainActivity.
        assertEquals(Welcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingAScreenUnbindsItsMusicConnection() throws Exception {
        openProfile("lou@example.com", "pw", Backend.NO_DATE);
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        // the homepage that was left has unbound: only the profile's connection stays
        assertEquals(1, android.getBoundServiceConnections().size());
        // Kept so the test can check that this very connection goes away, not only that the count
        // changes.
        ServiceConnection profile = android.getBoundServiceConnections().get(0);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navigation_home);
        waitFor(() -> true);
        assertFalse(android.getBoundServiceConnections().contains(profile));
    }

    @Test
    public void linksOpenTheWebsiteAndWhatsApp() throws Exception {
        openProfile("kim@example.com", "pw", Backend.NO_DATE);
        // Each link starts a VIEW intent, which Robolectric records instead of opening anything;
        // getNextStartedActivity hands them back in order.
        click(R.id.profileToWebsite);
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.service.example/Imz", website.getDataString());
        click(R.id.profileToWhatsApp);
        assertEquals("https://api.whatsapp.com/send?phone=6000-0000000", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
