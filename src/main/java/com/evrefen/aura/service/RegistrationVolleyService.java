/*
 * Registers a new account and, on success, stores the session and opens MainActivity. execute
 * first saves the name, email and phone to the "Aura" preferences, then posts the form in a
 * one-shot Volley request whose success callback passes the body and the uuid to getData. getData
 * turns a "false" status into a localized error dialog, and a "true" status into a stored email,
 * password, token and uuid followed by a switch to MainActivity. Any other status restores the
 * form. Every path that stays on this screen makes registerButton clickable again and hides the
 * progress bar.
 */
package com.evrefen.aura.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrefen.aura.R;
import com.evrefen.aura.activity.MainActivity;
import com.evrefen.aura.model.RegisterXhrModel;
import com.evrefen.aura.model.RegisterXhrWrongModel;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationVolleyService {

    private static final String TAG = RegistrationVolleyService.class.getName();

    private final View view;
    private final Activity activity;
    private final String URL;
    /**
     * These constructor values are saved on success instead of the execute arguments, so they must
     * match strings[1] and strings[3].
     */
    private final String email;
    private final String password;

    /**
     * Assigned in execute before the request is added, so the callbacks can clear and stop it.
     */
    private RequestQueue requestQueue;

    public RegistrationVolleyService(View view, Activity activity, String email, String password) {
        this.view = view;
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.URL = "https://auth.example/aura/api/authentication/registration";
    }

    /**
     * Expects strings[0] name, strings[1] email, strings[2] phone, strings[3] password and
     * strings[4] uuid.
     */
    public void execute(String... strings) {
        // save the entered information
        SharedPreferences setting = this.activity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("name", strings[0]);
        editor.putString("email", strings[1]);
        editor.putString("phone", strings[2]);
        // A fixed value; ReLoginVolleyService overwrites this key from the server reply after a
        // successful login.
        editor.putString("valid_date", "0000-00-00 00:00:00");
        editor.apply();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            requestQueue.getCache().clear();
            requestQueue.stop();
            getData(response, strings[4]);
        }, error -> {    // request failed
            Log.d(TAG, error.toString());
            requestQueue.stop();
            // On failure the form is restored before the dialog is shown, so the user can retry
            // after dismissing it.
            Button btnRegister = view.findViewById(R.id.registerButton);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            btnRegister.setClickable(true);
            btnRegister.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(activity.getString(R.string.app_name))
                    .setContentText(activity.getString(R.string.systemError))
                    .show();
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();

                map.put("first_name", strings[0]);//first_name
                map.put("email", strings[1]);//email
                map.put("phone", strings[2]);//phone
                map.put("password", strings[3]);//password
                map.put("user_mac_address", strings[4]);//uuid
                map.put("version_code", "2");
                map.put("type", "android");

                return map;
            }
        };

        requestQueue = Volley.newRequestQueue(this.activity);
        requestQueue.add(stringRequest);
    }

    private void getData(String response, String uuid) {

        Button btnRegister = this.view.findViewById(R.id.registerButton);
        ProgressBar progressBar = this.view.findViewById(R.id.progressBar);

        Log.d(TAG, "Response : [" + response + "]");

        try {
            // throws when the response is not valid JSON
            JSONObject jsonObject = new JSONObject(response);
            // optString returns "" for a missing status, which falls through to the last branch.
            if ("false".equals(jsonObject.optString("status"))) {
                //Wrong model
                RegisterXhrWrongModel jsonResponseWrong = new Gson().fromJson(response, RegisterXhrWrongModel.class);
                String errorMessage = jsonResponseWrong.getMessage();

                // Without an error_code the server's message is shown; otherwise, for example,
                // code "3" becomes theGivenEmailAllReadyExists, and "26" or "27" both give
                // versionIsNotSupported.
                if (jsonResponseWrong.getError_code() != null) {
                    switch (Integer.parseInt(jsonResponseWrong.getError_code())) {
                        case 3:
                            errorMessage = this.activity.getString(R.string.theGivenEmailAllReadyExists);
                            break;
                        case 4:
                            errorMessage = this.activity.getString(R.string.someProblemsOccurredPleaseTryAgain);
                            break;
                        case 5:
                            errorMessage = this.activity.getString(R.string.pleaseCompleteUserInfoToAdd);
                            break;
                        case 29:
                            errorMessage = this.activity.getString(R.string.updateIsRequired);
                            break;
                        case 26:
                        case 27:
                            errorMessage = this.activity.getString(R.string.versionIsNotSupported);
                            break;
                        default:
                            errorMessage = jsonResponseWrong.getMessage();
                            break;
                    }
                }

                new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(this.activity.getString(R.string.warning))
                        .setContentText(errorMessage)
                        .show();

                btnRegister.setClickable(true);
                btnRegister.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            } else if ("true".equals(jsonObject.optString("status"))) {

                RegisterXhrModel jsonModel = new Gson().fromJson(response, RegisterXhrModel.class);
                Log.d(TAG, jsonModel.toString());

                SharedPreferences setting = this.activity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putString("email", this.email);
                editor.putString("password", this.password);
                // Only the token comes from the reply; the email and password come from the
                // constructor, and the uuid comes from execute.
                editor.putString("token", jsonModel.getData().getToken());
                editor.putString("uuid", uuid);
                editor.apply();

                Intent intent = new Intent(this.activity, MainActivity.class);
                // MainActivity is started with FLAG_ACTIVITY_NEW_TASK, and finish then removes the
                // registration screen from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(intent);
                this.activity.finish();
            } else {

                // An unrecognised status shows no dialog; only the form comes back.
                Log.d(TAG, "unknown error");
                btnRegister.setClickable(true);
                btnRegister.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }
        } catch (JSONException ex) {

            // Any body that is not valid JSON ends here with the generic system-error text.
            Log.d(TAG, "JSON Error :[" + ex.getMessage() + "]");
            new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(this.activity.getString(R.string.warning))
                    .setContentText(this.activity.getString(R.string.systemError))
                    .show();
            btnRegister.setClickable(true);
            btnRegister.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } // catch

    }// getData

}
