/*
 * Robolectric tests of the chakra player on Homepage. Before each test, a member is added to a new
 * Backend, a session is stored, and ShadowMediaPlayer is told that every source lasts five
 * seconds. MainActivity is then opened and waited on until its loading screen is gone. Tests tap
 * cards and player controls and advance the main looper's clock with idle, so playback, track
 * completion and the seek bar move without real time passing.
 */
package com.evrefen.aura;

import static com.evrefen.aura.TestSupport.aura;
import static com.evrefen.aura.TestSupport.musicService;
import static com.evrefen.aura.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.activity.MainActivity;
import com.evrefen.aura.service.MultiMusicService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private MainActivity main;
    private MultiMusicService service;
    private String[] chakraNames;

    @Before
    public void openHomepage() throws Exception {
        Backend.start().addUser("Eve", "eve@example.com", "0222", "secret5", Backend.NO_DATE);
        // Token "t" is only a marker; homepageListsACardPerTrackOnceSignedInAgain checks that the
        // sign-in again replaced it.
        aura().edit().putString("email", "eve@example.com").putString("password", "secret5").putString("token", "t").commit();
        // the device's decoder: every track lasts five seconds
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = musicService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chakraNames = main.getResources().getStringArray(R.array.chakra_name);
        // Setup returns only once Homepage has hidden its loading screen.
        waitFor(() -> main.findViewById(R.id.rl_loading_screen).getVisibility() == View.GONE);
    }

    private RecyclerView cards() {
        return TestSupport.layOut(main.findViewById(R.id.recycler_chakra));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main-looper tasks due within the given time and moves its clock forward; the
     * five-second tracks end only through this.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void homepageListsACardPerTrackOnceSignedInAgain() throws Exception {
        RecyclerView cards = cards();
        // The cards must match the files under assets/songs one to one, titled in the order of
        // R.array.chakra_name.
        String[] tracks = RuntimeEnvironment.getApplication().getAssets().list("songs");
        assertEquals(tracks.length, cards.getAdapter().getItemCount());
        String[] titles = new String[tracks.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) cards.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtChakraTitle)).getText().toString();
        }
        assertArrayEquals(chakraNames, titles);
        assertFalse("t".equals(aura().getString("token", null)));
    }

    @Test
    public void aTappedCardPlaysAndTheControlsDriveThePlayer() {
        // The 150 ms idle lets the queued main-thread work start the track and update the player
        // views.
        cards().findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(150);
        assertTrue(service.isPlaying());
        assertEquals(2, service.currentPosition);
        assertEquals(chakraNames[2], text(R.id.curr_song_title));
        // 5000 ms from the media info set in openHomepage formats as 00:05.
        assertEquals("00:05", text(R.id.tv_total_time));

        // The play button toggles: paused after the first tap and playing after the second.
        main.findViewById(R.id.img_btn_play).performClick();
        assertFalse(service.isPlaying());
        main.findViewById(R.id.img_btn_play).performClick();
        assertTrue(service.isPlaying());

        main.findViewById(R.id.img_btn_next).performClick();
        idle(150);
        assertEquals(3, service.currentPosition);
        assertEquals(chakraNames[3], text(R.id.curr_song_title));
        main.findViewById(R.id.img_btn_previous).performClick();
        idle(150);
        assertEquals(2, service.currentPosition);

        // After 5000 ms the five-second track 2 has ended, and completion moves on to track 3 and
        // keeps playing.
        idle(5000);
        assertEquals(3, service.currentPosition);
        assertTrue(service.isPlaying());
        assertEquals(chakraNames[3], text(R.id.curr_song_title));

        MaterialToolbar toolbar = main.findViewById(R.id.topAppBar);
        // The toolbar's btnPlayer item toggles the controls panel between GONE and VISIBLE.
        toolbar.getMenu().performIdentifierAction(R.id.btnPlayer, 0);
        assertEquals(View.GONE, main.findViewById(R.id.ll_include_controls).getVisibility());
        toolbar.getMenu().performIdentifierAction(R.id.btnPlayer, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_include_controls).getVisibility());
    }

    @Test
    public void aLeftHomepageNoLongerDrivesItsPlayer() {
        cards().findViewHolderForAdapterPosition(0).itemView.performClick();
        SeekBar seekBar = main.findViewById(R.id.seek_bar_controller);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navigation_profile);
        // Progress is read once the Profile tab is shown; the 6000 ms idle runs past the track's
        // end, and the left Homepage's seek bar must not move.
        idle(100);
        int progress = seekBar.getProgress();
        // the track ends while the profile is shown
        idle(6000);
        assertEquals(progress, seekBar.getProgress());
    }

    @Test
    public void headphonesBecomingNoisyPausePlayback() {
        cards().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(service.isPlaying());
        // Sent as the system does when headphones are unplugged; idling the main looper delivers
        // it before the check.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
    }
}
