/*
 * Shows the signed-in user's profile screen: a greeting and a music expiry date read from the
 * "Aura" shared preferences, toolbar actions for password reset and logout, and buttons that open
 * top-up screens or external links. The fragment binds to MultiMusicService in onCreate and
 * unbinds in onDestroy. The ServiceConnection callbacks fill multiMusicService and the musicBound
 * flag, which logout checks before it stops playback. Logout stops and unbinds the service when it
 * is running, clears all stored preferences and restarts at Welcome. Screen switches replace the
 * container with id fragment and go onto the back stack, so Back returns here.
 */
package com.evrefen.aura.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evrefen.aura.R;
import com.evrefen.aura.activity.Welcome;
import com.evrefen.aura.service.MultiMusicService;
import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

public class Profile extends Fragment implements View.OnClickListener {
    /**
     * Set only by onServiceConnected, so it stays null until the asynchronous bind completes;
     * logout tests it together with musicBound.
     */
    private MultiMusicService multiMusicService;
    /**
     * True from onServiceConnected until onServiceDisconnected; logout touches the service only
     * while it is true.
     */
    private boolean musicBound = false;
    private static final String TAG = "Profile";

    //create service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only if MultiMusicService hands out a MultiMusicBinder; any other
            // binder type would throw ClassCastException here.
            MultiMusicService.MultiMusicBinder binder = (MultiMusicService.MultiMusicBinder) service;
            multiMusicService = binder.getService();
            musicBound = true;
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on a normal unbind. The
            // service reference is kept, but the cleared flag stops logout from using it.
            musicBound = false;
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent(requireActivity(), MultiMusicService.class);
        // The running check only logs. Binding happens either way, and BIND_AUTO_CREATE creates
        // the service if it does not exist yet.
        if (isMyServiceRunning()) {
            Log.d(TAG, "service music all-ready started");
        }
        // If logout is tapped before onServiceConnected arrives, multiMusicService is still null
        // and logout skips the stop and unbind steps.
        try {
            requireActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bound in onCreate, so released here. Logout may have unbound it already.
        try {
            requireActivity().unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Get the Toolbar from the fragment's root view
        MaterialToolbar toolbar = view.findViewById(R.id.topAppBar);

        // Reset password pushes ResetPassword onto the back stack, and logout ends the session.
        // Returning false marks any other item as not handled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.menu_reset_password:
                        requireActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment, new ResetPassword())
                                .addToBackStack(null)
                                .commit();
                        return true;
                    case R.id.menu_logout:
                        logout(requireActivity());
                        return true;
                }
                return false;
            }
        });


        // All four buttons send their clicks to this fragment's onClick, which switches on the
        // view id.
        View paymentToReloadPageBtn = view.findViewById(R.id.paymentToReloadPage);
        paymentToReloadPageBtn.setOnClickListener(this);

        View historyToReloadPageBtn = view.findViewById(R.id.historyToReloadPage);
        historyToReloadPageBtn.setOnClickListener(this);

        View webSiteBtn = view.findViewById(R.id.profileToWebsite);
        webSiteBtn.setOnClickListener(this);

        View whatsappBtn = view.findViewById(R.id.profileToWhatsApp);
        whatsappBtn.setOnClickListener(this);

        // The view is rebuilt when the user comes back from the back stack, so the greeting and
        // date are read again and show any value stored meanwhile.
        initPage(view);
    }

    private void initPage(View view) {
        String dbValidDateLocal;
        String userName;

        //change local date format to my date format

        SharedPreferences auraSharePreferences = requireActivity().getSharedPreferences("Aura", Context.MODE_PRIVATE);
        // Null when no name is stored; the greeting then keeps its layout text.
        userName = auraSharePreferences.getString("name", null);
        TextView txtUserView = view.findViewById(R.id.user_greeting);
        TextView txtValidDateView = view.findViewById(R.id.txtValidDate);

        if (userName != null) {
            txtUserView.setText(String.format("Hi, %s", userName));
        }

        // There are three outcomes. The sentinel timestamp shows the not-available text. A missing
        // value also enters this branch, because null does not equal the sentinel, and the inner
        // check then shows not-available. Any other value is parsed and reformatted.
        if (!Objects.equals(auraSharePreferences.getString("valid_date", null), "0000-00-00 00:00:00")) {
            // Input and output formats share the ms-MY locale.
            Locale msLocale = new Locale("ms", "MY");
            SimpleDateFormat sdfOutput = new SimpleDateFormat("dd-MM-yyyy", msLocale);
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", msLocale);
            try {
                Log.d(TAG, "valid date : " + auraSharePreferences.getString("valid_date", null));
                if (auraSharePreferences.getString("valid_date", null) != null) {
                    // The stored year-month-day hour:minute:second text becomes day-month-year,
                    // and the time is dropped. Text that does not match throws ParseException,
                    // which the catch below swallows, so the date view keeps its layout text.
                    dbValidDateLocal = sdfOutput.format(Objects.requireNonNull(sdfInput.parse(Objects.requireNonNull(auraSharePreferences.getString("valid_date", null)))));
                } else {
                    dbValidDateLocal = null;
                }

                if (dbValidDateLocal != null) {
                    txtValidDateView.setText(String.format("Music Expired Date: %s", dbValidDateLocal));

                } else {
                    txtValidDateView.setText(String.format("Music Expired Date: %s", getString(R.string.notAvailableText)));
                }
            } catch (Exception ignored) {


            }
        } else {
            txtValidDateView.setText(String.format("Music Expired Date: %s", getString(R.string.notAvailableText)));

        }
    }

    /**
     * The order matters. Playback is stopped and receivers removed while the service reference is
     * still live. Then the service is stopped and unbound. Last, the preferences are cleared and
     * Welcome starts. Clearing removes every key in the Aura file, including the token, name and
     * valid_date that other screens read.
     */
    private void logout(FragmentActivity activity) {
        Log.d(TAG, "logging out");

        if ((multiMusicService != null) && musicBound) {
            Log.d(TAG, "masuk stop");
            multiMusicService.stopMusic();
            multiMusicService.removeAllIntentReceiver();

            if (serviceConnection != null) {
                Log.d(TAG, "destroy service connection");
                // A started service that still has bound clients is not destroyed by stopService,
                // so the unbind right after it lets the service end.
                if (isMyServiceRunning()) {
                    try {
                        Log.d(TAG, "exterminate/stop service connection(Dalek)");
                        activity.stopService(new Intent(activity, MultiMusicService.class));
                        Log.d(TAG, "exterminate/unbind service");
                        // After this, the unbind in onDestroy throws IllegalArgumentException for
                        // a connection that is no longer registered, and its catch absorbs it.
                        activity.unbindService(serviceConnection);

                    } catch (Exception ignored) {
                    }
                } else {
                    Log.d(TAG, "cannot exterminate service(Run doctor who is here)Dalek");
                }
            } else {
                Log.d(TAG, "connection doesn't exist. run berry run");
            }
        }

        SharedPreferences auraSharePreferences = activity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = auraSharePreferences.edit();
        editor.clear();
        editor.apply();

        // Finishing the hosting activity means Back from Welcome does not return to this profile.
        Intent myIntent = new Intent(activity, Welcome.class);
        activity.startActivity(myIntent);
        activity.finish();
    }

    /**
     * Walks the running services and returns true at the first one whose class name matches
     * MultiMusicService. Integer.MAX_VALUE places no practical limit on how many are listed.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MultiMusicService.class.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "checking service is running true");
                return true;
            }
        }
        Log.d(TAG, "service not running");
        return false;
    }

    @Override
    public void onClick(View v) {
        // Two ids push top-up screens onto the back stack. Two open a link with ACTION_VIEW, which
        // the system routes to a browser or a matching app. Any other id does nothing.
        switch (v.getId()) {
            case R.id.paymentToReloadPage:
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, new CardTopUp())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.historyToReloadPage:
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, new CardTopUpHistory())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.profileToWebsite:
                // startActivity throws ActivityNotFoundException when no installed app can view
                // the link.
                requireActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.service.example/Imz")));
                break;
            case R.id.profileToWhatsApp:
                requireActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=6000-0000000")));

                break;
            default:
                break;

        }
    }
}
