/*
 * Sends a change-password request and turns the server's JSON reply into dialogs and button state.
 * The constructor binds to MultiMusicService so that a token-expired reply can stop playback and
 * tear the service down. execute builds a one-shot Volley POST from the token, old password and
 * new password, and its success callback hands the body to getData. getData branches on the
 * "status" field: "false" maps error_code to a localized message, "true" saves the new password to
 * the "Aura" preferences, and anything else only resets the form. Every exit path makes the
 * submitReset button clickable and visible again and hides the progress bar.
 */
package com.evrefen.aura.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrefen.aura.R;
import com.evrefen.aura.activity.Welcome;
import com.evrefen.aura.model.PasswordXhrModel;
import com.evrefen.aura.model.PasswordXhrWrongModel;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordVolleyService {

    private static final String TAG = PasswordVolleyService.class.getName();
    /**
     * Endpoint for the POST, set once in the constructor.
     */
    private final String URL;
    /**
     * A new queue is created by each execute call; the callbacks read this field, so it must be
     * assigned before the request is added.
     */
    private RequestQueue requestQueue;
    private final View view;
    private final FragmentActivity fragmentActivity;
    /**
     * Filled in getParams when Volley builds the body and read by getData on success, so the saved
     * password is always the one that was sent.
     */
    private String newPassword;
    private MultiMusicService multiMusicService;
    /**
     * Set only by the connection callbacks below; bindService returns before onServiceConnected
     * runs, so a reply can arrive while this is still false.
     */
    private boolean musicBound = false;

    // region Service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MultiMusicService.MultiMusicBinder binder = (MultiMusicService.MultiMusicBinder) service;
            // Keeps a direct reference to the service object from the binder, so stopMusic and
            // removeAllIntentReceiver can be called on it.
            multiMusicService = binder.getService();
            musicBound = true;
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; multiMusicService keeps its last value, which is why
            // getData tests musicBound as well as null.
            musicBound = false;
            Log.d(TAG, "onServiceDisconnected");
        }
    };
    // endregion

    public PasswordVolleyService(View view, FragmentActivity fragmentActivity) {
        this.view = view;
        this.fragmentActivity = fragmentActivity;
        this.URL = "https://auth.example/aura/api/authentication/changepassword";

        // region Bind
        Intent intent = new Intent(this.fragmentActivity, MultiMusicService.class);
        // The running check only logs; binding happens either way, and BIND_AUTO_CREATE creates
        // the service if it is not running yet.
        if (isMyServiceRunning())
            Log.d(TAG, "service music all-ready started");

        // Any exception from bindService is swallowed, leaving musicBound false so the
        // token-expired branch skips the service teardown.
        try {
            this.fragmentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
            // if fails dont care!
        }
        // endregion
    }

    /**
     * Scans the running services for one whose class name equals MultiMusicService's; used for
     * logging in the constructor and to decide whether stopService and unbindService are
     * attempted.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) fragmentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so a match cannot be cut off by the
        // list limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MultiMusicService.class.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "checking service is running true");
                return true;
            }
        }
        Log.d(TAG, "service not running");
        return false;
    }

    /**
     * Expects strings[0] token, strings[1] old password and strings[2] new password. The call
     * returns at once, and the result arrives through the callbacks on the main thread.
     */
    public void execute(String... strings) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            // The queue is single-use: its cache is cleared and it is stopped before parsing, so
            // nothing from this request carries over to a later execute.
            requestQueue.getCache().clear();
            requestQueue.stop();
            getData(response);
        }, error -> {    // request failed
            // On a network or HTTP failure a generic system-error dialog appears and the form is
            // re-enabled so the user can retry.
            Log.d(TAG, error.toString());
            requestQueue.stop();
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            Button btnSubmitReset = view.findViewById(R.id.submitReset);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            btnSubmitReset.setClickable(true);
            btnSubmitReset.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();

                newPassword = strings[2];

                map.put("token", strings[0]);//token
                map.put("old_password", strings[1]);//oldPassword
                map.put("new_password", strings[2]);//newPassword
                // Fixed values sent with every request alongside the user input.
                map.put("version_code", "2");
                map.put("type", "1");

                return map;
            }
        };

        // Creating the queue starts its dispatchers; the request goes out once it is added.
        requestQueue = Volley.newRequestQueue(fragmentActivity);
        requestQueue.add(stringRequest);
    }

    private void getData(String response) {
        Log.d(TAG, "Response : [" + response + "]");
        Button btnSubmitReset = view.findViewById(R.id.submitReset);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        try {
            // throws when the response is not valid JSON
            JSONObject jsonObject = new JSONObject(response);
            // optString yields "" when status is missing, and a JSON boolean reads as "true" or
            // "false", so string and boolean statuses both reach the right branch and anything
            // else falls to the last else.
            if ("false".equals(jsonObject.optString("status"))) {
                //Wrong model
                PasswordXhrWrongModel passwordXhrWrongModel = new Gson().fromJson(response, PasswordXhrWrongModel.class);
                // The server's message is the fallback text: it stays when error_code is null and
                // is also used by the default case.
                String errorMessage = passwordXhrWrongModel.getMessage();

                if (passwordXhrWrongModel.getError_code() != null) {
                    // Known codes are replaced with localized strings; for example error_code "10"
                    // becomes the wrongPassword text, while "26" and "27" share the
                    // versionIsNotSupported text.
                    switch (Integer.parseInt(passwordXhrWrongModel.getError_code())) {
                        case 8:
                            errorMessage = fragmentActivity.getString(R.string.someProblemsOccurredPleaseTryAgain);
                            break;
                        case 11:
                            errorMessage = fragmentActivity.getString(R.string.provideTheOldAndNewPassword);
                            break;
                        case 29:
                            errorMessage = fragmentActivity.getString(R.string.updateIsRequired);
                            break;
                        case 26:
                        case 27:
                            errorMessage = fragmentActivity.getString(R.string.versionIsNotSupported);
                            break;
                        case 30:
                            // When Service is running close it
                            if (multiMusicService != null && musicBound) {
                                multiMusicService.stopMusic();//stop music
                                multiMusicService.removeAllIntentReceiver();//clear notification
                                if (serviceConnection != null) {//double check connection exist before continue
                                    Log.d(TAG, "destroy service connection");
                                    // stopService and unbindService are attempted only if the
                                    // service still shows as running; any exception from either is
                                    // ignored so the dialog below still appears.
                                    if (isMyServiceRunning()) {//test service in the system
                                        try {
                                            Log.d(TAG, "exterminate/stop service connection(Dalek)");
                                            fragmentActivity.stopService(new Intent(fragmentActivity, MultiMusicService.class));//kill Dalek a.k.a. service
                                            Log.d(TAG, "exterminate/unbind service");
                                            fragmentActivity.unbindService(serviceConnection);//kill communication
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        Log.d(TAG, "cannot exterminate service(Run doctor who is here)Dalek");
                                    }
                                } else {
                                    Log.d(TAG, "connection doesn't exist. run berry run");
                                }
                            }
                            // token expired: clear the stored session and go back to the welcome screen
                            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                                    .setContentText(fragmentActivity.getString(R.string.tokenExpired))
                                    .setConfirmText(fragmentActivity.getString(R.string.ok))
                                    .showCancelButton(true)
                                    .setConfirmClickListener(sDialog -> {
                                        // Confirming wipes every key in the "Aura" preferences,
                                        // token and password included, then starts Welcome and
                                        // finishes this activity so the expired session is not
                                        // reused.
                                        fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE).edit().clear().apply();
                                        //restart activity
                                        Intent intent = new Intent(fragmentActivity, Welcome.class);
                                        fragmentActivity.startActivity(intent);
                                        fragmentActivity.finish();
                                    })
                                    .show();
                            // the token dialog stands alone: no second error dialog
                            btnSubmitReset.setClickable(true);
                            btnSubmitReset.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // The early return skips the shared error dialog after the switch,
                            // once the form has been re-enabled.
                            return;
                        case 10:
                            errorMessage = fragmentActivity.getString(R.string.wrongPassword);
                            break;
                        default:
                            errorMessage = passwordXhrWrongModel.getMessage();
                            break;
                    }
                }

                // Reached by every error reply except code 30, with errorMessage holding the
                // localized or server text.
                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.warning))
                        .setContentText(errorMessage)
                        .show();
                btnSubmitReset.setClickable(true);
                btnSubmitReset.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if ("true".equals(jsonObject.optString("status"))) {

                // Parsed only to be logged; the stored value comes from newPassword, not from the
                // reply.
                PasswordXhrModel jsonModel = new Gson().fromJson(response, PasswordXhrModel.class);
                Log.d(TAG, jsonModel.toString());

                // saving new password
                SharedPreferences setting = this.fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the new value for later reads.
                editor.putString("password", newPassword);
                editor.apply();

                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                        .setContentText(fragmentActivity.getString(R.string.theUserPasswordHasBeenUpdatedSuccessfully))
                        .setConfirmButton(fragmentActivity.getString(R.string.confirm), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Confirming returns to the previous screen before the dialog is
                                // dismissed.
                                fragmentActivity.onBackPressed();
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
                btnSubmitReset.setClickable(true);
                btnSubmitReset.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {

                // A status other than "true" or "false", or none at all, shows no dialog; only the
                // form is restored.
                Log.d(TAG, "unknown error");
                btnSubmitReset.setClickable(true);
                btnSubmitReset.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }
        } catch (JSONException ex) {

            // Any body that is not valid JSON ends here and shows the generic system-error text.
            Log.d(TAG, "JSON Error :[" + ex.getMessage() + "]");
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.warning))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            btnSubmitReset.setClickable(true);
            btnSubmitReset.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } // catch

    }// getData
}
