/*
 * Helpers that act for Android and the user around the app under Robolectric: the app's "Aura"
 * preferences, a real MultiMusicService wired into bindService, a forced list layout, and polling
 * waits. waitFor is the core helper; it alternates main-looper passes with short sleeps so that
 * replies arriving from other threads get delivered, and dialogSaying builds on it.
 */
package com.evrefen.aura;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.service.MultiMusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** What Android and the user do around the app in the tests. */
final class TestSupport {
    private TestSupport() {
    }

    static SharedPreferences aura() {
        // The same private "Aura" file that the tests plant sessions in and read results from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Aura", Context.MODE_PRIVATE);
    }

    /** Android's part: builds the real MultiMusicService and hands its binder to every bind. */
    static MultiMusicService musicService() {
        // Creating the service and then calling startCommand with flags 0 and start id 1 leaves it
        // in the started state before any bind.
        MultiMusicService service = Robolectric.buildService(MultiMusicService.class).create().startCommand(0, 1).get();
        // From here on, any bindService naming this component is answered with this binder, so all
        // screens share the one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MultiMusicService.class), service.onBind(null));
        return service;
    }

    /** Lays a list out on a tall screen, so that a view holder stands for each of its rows. */
    static RecyclerView layOut(RecyclerView list) {
        // Exact specs of 1080 by 5000 pixels leave room for every row the tests add, so each row
        // gets a bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A 15-second deadline: each round idles the main looper, tests the condition, then sleeps
        // 20 ms so that network threads can post their replies.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for a SweetAlertDialog with the given text and returns it. */
    static SweetAlertDialog dialogSaying(String text) {
        waitFor(() -> find(text) != null);
        // The search runs again after the wait; the result can't be null here, because waitFor
        // fails the test on timeout.
        return find(text);
    }

    private static SweetAlertDialog find(String text) {
        // The content text must match exactly; among the dialogs shown so far, the first match is
        // returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && text.equals(((SweetAlertDialog) dialog).getContentText())) {
                return (SweetAlertDialog) dialog;
            }
        }
        return null;
    }
}
