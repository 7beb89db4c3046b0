/*
 * One Robolectric test of the launch path. The manifest's launcher intent must name Welcome, and a
 * Welcome with no token must show the sign-in form. With a token in the Aura preferences, Welcome
 * must start MainActivity and finish at once. Building MainActivity from that same intent must put
 * Homepage in the fragment container.
 */
package com.evrefen.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.evrefen.aura.activity.MainActivity;
import com.evrefen.aura.activity.Welcome;
import com.evrefen.aura.fragment.Homepage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void welcomeShowsTheSignInFormOrOpensMainActivityWithASession() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Welcome.class.getName(), launcher.getComponent().getClassName());

        // Robolectric gives each test fresh preferences, so no token is stored yet and the form's
        // views must exist.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertNotNull(welcome.findViewById(R.id.loginButton));
        assertNotNull(welcome.findViewById(R.id.password_edit_text));
        assertNotNull(welcome.findViewById(R.id.forgetPasswordButton));

        // Any non-null token is enough, since Welcome checks only for its presence; commit writes
        // it before the next Welcome reads it.
        context.getSharedPreferences("Aura", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // The music service is prepared before MainActivity is built, the order every test here
        // keeps.
        TestSupport.musicService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof Homepage);
    }
}
