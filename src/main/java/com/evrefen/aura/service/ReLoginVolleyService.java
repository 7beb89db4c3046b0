/*
 * Logs the user in again with stored credentials and, on success, refreshes the saved session and
 * fills the song cards. execute posts the email, password and device uuid in a one-shot Volley
 * request, and the success callback passes the body and the uuid to getData. getData either maps
 * failure codes to localized messages or saves the profile fields and token to the "Aura"
 * preferences and then calls setContent. Every path lifts FLAG_NOT_TOUCHABLE from the window and
 * hides rlLoadingScreen. getMusic builds songsList from the asset folder, and setContent then
 * sorts that list and hands it to the adapter.
 */
package com.evrefen.aura.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrefen.aura.R;
import com.evrefen.aura.adapter.ChakraCardAdapter;
import com.evrefen.aura.fragment.SongsList;
import com.evrefen.aura.model.AuthenticationXhrModel;
import com.evrefen.aura.model.AuthenticationXhrWrongModel;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReLoginVolleyService {

    private static final String TAG = ReLoginVolleyService.class.getName();

    private final View view;
    private final FragmentActivity fragmentActivity;
    private final RelativeLayout rlLoadingScreen;
    private final ChakraCardAdapter chakraCardAdapter;
    private final MultiMusicService multiMusicService;
    /**
     * Shared with the caller: getMusic appends to it and setContent sorts it in place, so the
     * adapter works on this same list.
     */
    private final List<SongsList> songsList;

    /**
     * A new queue is created by each execute call; it is assigned before the request is added so
     * the callbacks can stop it.
     */
    private RequestQueue requestQueue;
    private final String URL = "https://auth.example/aura/api/authentication/login";

    public ReLoginVolleyService(
        View view, FragmentActivity fragmentActivity, RelativeLayout rlLoadingScreen,
        ChakraCardAdapter chakraCardAdapter, MultiMusicService multiMusicService, List<SongsList> songsList) {
        this.view = view;
        this.fragmentActivity = fragmentActivity;
        this.rlLoadingScreen = rlLoadingScreen;
        this.chakraCardAdapter = chakraCardAdapter;
        this.multiMusicService = multiMusicService;
        this.songsList = songsList;
    }

    /**
     * Expects strings[0] email, strings[1] password and strings[2] uuid; the uuid is captured here
     * and passed to getData so it is saved with the session.
     */
    public void execute(String... strings) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            requestQueue.getCache().clear();
            requestQueue.stop();
            getData(response, strings[2]);
        }, error -> {    // request failed
            Log.d(TAG, error.toString());
            requestQueue.stop();
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            // Clearing the flag gives touch input back to the window, and hiding the loading
            // screen reveals the content beneath.
            fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            rlLoadingScreen.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();

                // Only the email and uuid are logged; the password goes into the body without
                // being logged.
                Log.d(TAG, "email:[" + strings[0] + "]");
                Log.d(TAG, "uuid:[" + strings[2] + "]");
                map.put("email", strings[0]);//email
                map.put("password", strings[1]);//password
                map.put("user_mac_address", strings[2]);//uuid
                map.put("version", "2");
                map.put("type", "android");

                return map;
            }
        };

        requestQueue = Volley.newRequestQueue(fragmentActivity);
        requestQueue.add(stringRequest);

    }

    private void getData(String response, String uuid) {
        Log.d(TAG, "Response : [" + response + "]");

        try {
            // throws when the response is not valid JSON
            JSONObject jsonObject = new JSONObject(response);
            if ("false".equals(jsonObject.optString("status"))) {
                //Wrong model
                AuthenticationXhrWrongModel jsonResponseWrong = new Gson().fromJson(response, AuthenticationXhrWrongModel.class);
                String errorMessage = jsonResponseWrong.getMessage();
                // When error_code is null the server's message is shown as is; otherwise, for
                // example, code "1" becomes wrongEmailAndPassword and "2" becomes
                // pleaseProvideEmailAndPassword.
                if (jsonResponseWrong.getError_code() != null) {
                    switch (Integer.parseInt(jsonResponseWrong.getError_code())) {
                        case 1:
                            errorMessage = fragmentActivity.getString(R.string.wrongEmailAndPassword);
                            break;
                        case 2:
                            errorMessage = fragmentActivity.getString(R.string.pleaseProvideEmailAndPassword);
                            break;
                        case 26:
                        case 27:
                            errorMessage = fragmentActivity.getString(R.string.versionIsNotSupported);
                            break;
                        case 29:
                            errorMessage = fragmentActivity.getString(R.string.updateIsRequired);
                            break;
                        default:
                            errorMessage = jsonResponseWrong.getMessage();
                            break;
                    }
                }

                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.warning))
                        .setContentText(errorMessage)
                        .show();
                fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                rlLoadingScreen.setVisibility(View.GONE);

            } else if ("true".equals(jsonObject.optString("status"))) {

                AuthenticationXhrModel jsonModel = new Gson().fromJson(response, AuthenticationXhrModel.class);
                Log.d(TAG, jsonModel.toString());

                // Overwrites name, email, token, phone, valid_date and uuid; the password key is
                // left as it was.
                SharedPreferences setting = this.fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putString("name", jsonModel.getData().getFirst_name());
                editor.putString("email", jsonModel.getData().getEmail());
                editor.putString("token", jsonModel.getData().getToken());
                editor.putString("phone", jsonModel.getData().getPhone());
                editor.putString("valid_date", jsonModel.getData().getValid_date());
                editor.putString("uuid", uuid);
                editor.apply();

                // The cards are rebuilt before the overlay is removed, so the list is in place
                // when touch input returns.
                setContent(chakraCardAdapter);

                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise.
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        rlLoadingScreen.setVisibility(View.GONE);
                    }
                });
            } else {

                // A status other than "true" or "false", or none at all, closes the overlay
                // without a message.
                Log.d(TAG, "unknown error");
                fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                rlLoadingScreen.setVisibility(View.GONE);

            }
        } catch (JSONException ex) {

            Log.d(TAG, "JSON Error :[" + ex.getMessage() + "]");
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.warning))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            rlLoadingScreen.setVisibility(View.GONE);
        } // catch

    }// getData

    // sorting list of songs and cards content
    public void setContent(ChakraCardAdapter chakraCardAdapter) {
        // Titles are compared as text ignoring case, so with the "counter: name" format from
        // getMusic, "10: …" sorts before "2: …".
        Collections.sort(songsList, (a, b) ->
                a.getTitle().compareToIgnoreCase(b.getTitle()));

        // The activity is passed for two separate parameters of the adapter's execute;
        // notifyDataSetChanged then redraws the cards.
        chakraCardAdapter.execute(songsList, fragmentActivity, view, multiMusicService, fragmentActivity);
        chakraCardAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one entry per file under the "songs" asset folder; calling it twice adds each file
     * twice.
     */
    public void getMusic() {
        AssetManager assetManager = null;
        try {
            assetManager = fragmentActivity.getApplicationContext().getAssets();
        } catch (NullPointerException ne) {
            Log.d(TAG, "Error: " + ne.getMessage());
        }

        String[] songList = null;
        try {
            songList = assetManager.list("songs");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }

        int counter = 1;
        String[] chakras = fragmentActivity.getResources().getStringArray(R.array.chakra_name);

        // The counter pairs each file with a chakra name by position: the first file gets "1: "
        // plus chakras[0], the second "2: " plus chakras[1], so chakra_name needs at least as many
        // entries as there are files. Every entry gets the fixed duration "30:00" and the asset
        // file name.
        for (String item : songList) {
            this.songsList.add(
                    new SongsList(
                            String.format("%s: %s", counter, chakras[counter - 1]),
                            "30:00",
                            item)
            );
            counter += 1;
        }
    }

}
