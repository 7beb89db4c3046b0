/*
 * Submits a card number with the session token as a single POST to a top-up endpoint and updates
 * the screen from the reply. execute builds the request on a fresh Volley queue. The success
 * handler clears and stops that queue and passes the body to getData, which branches on the JSON
 * status field. On success, the returned valid date is stored with status "1" in the Aura
 * preferences, and a confirm dialog goes back to the previous screen. On the handled failures, a
 * dialog or log replaces the progress bar with the submit button again. Network errors and most
 * false statuses also empty the PIN field, while the token-expired code offers to clear the
 * session and go to Welcome.
 */
package com.evrefen.aura.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrefen.aura.R;
import com.evrefen.aura.activity.Welcome;
import com.evrefen.aura.model.CardTopUpXhrModel;
import com.evrefen.aura.model.CardTopUpXhrWrongModel;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardTopUpVolleyService {
    private static final String TAG = CardTopUpVolleyService.class.getCanonicalName();
    /**
     * Root view of the top-up screen. Both handlers look up the PIN field, the submit button and
     * the progress bar in it.
     */
    private final View view;
    /**
     * Replaced on each execute and read by the handlers to stop the queue.
     */
    private RequestQueue requestQueue;
    private final String URL;
    private final FragmentActivity fragmentActivity;

    public CardTopUpVolleyService(View view, FragmentActivity fragmentActivity) {
        this.view = view;
        this.fragmentActivity = fragmentActivity;
        URL = "https://www.service.example/aura/api/Topup/topup";
    }

    /**
     * param[0] is the card number and param[1] the token. The log below reads param[1] at once, so
     * fewer than two arguments throw ArrayIndexOutOfBoundsException before any request is built.
     */
    public void execute(String... param) {

        Log.d(TAG, " token provided: " + (param[1] != null) + " card number provided: " + (param[0] != null));

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                URL,
                response -> {
                    // Each call has its own queue; once the response arrives its cache is
                    // cleared and the queue stopped.
                    requestQueue.getCache().clear();
                    requestQueue.stop();
                    Log.d(TAG, response);
                    getData(response);
                },
                error -> {
                    Log.d(TAG, error.toString());
                    // After a network failure the PIN is emptied and the button restored, so the
                    // user can enter the PIN again.
                    requestQueue.stop();
                    new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(fragmentActivity.getString(R.string.app_name))
                            .setContentText(fragmentActivity.getString(R.string.systemError))
                            .show();
                    //reset input to empty
                    ((AppCompatEditText) view.findViewById(R.id.pin_edit_text)).setText("");
                    MaterialButton submitPinBtn = view.findViewById(R.id.submitPin);
                    ProgressBar progressBar = view.findViewById(R.id.progressBar);
                    submitPinBtn.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("card_number", param[0]);
                params.put("token", param[1]);
                params.put("version_code", "2");
                params.put("type", "android");
                return params;

            }
        };
        requestQueue = Volley.newRequestQueue(fragmentActivity);
        requestQueue.add(stringRequest);
    }

    private void getData(String response) {
        String message = null;

        Log.d(TAG, "Raw" + response);

        try {
            // throws if the response is not valid JSON
            JSONObject jsonObj = new JSONObject(response);
            // The branch follows the status field.
            if ("false".equals(jsonObj.optString("status"))) {
                // Gson parses the same body again, into the error model, and message starts as the
                // server text.
                CardTopUpXhrWrongModel cardTopUpXhrWrongModel = new Gson().fromJson(response, CardTopUpXhrWrongModel.class);
                message = cardTopUpXhrWrongModel.getMessage();

                if (cardTopUpXhrWrongModel.getError_code() != null) {
                    // A non-numeric code throws NumberFormatException, which propagates because
                    // only JSONException is caught, and the progress bar stays shown.
                    switch (Integer.parseInt(cardTopUpXhrWrongModel.getError_code())) {
                        case 14://"Invalid user id passed"
                            message = fragmentActivity.getString(R.string.invalidUserId);
                            break;
                        case 15://"Please provide card number and user id"
                            message = fragmentActivity.getString(R.string.pleaseProvideCardNumberAndUserId);
                            break;
                        // Codes 26 and 27 share the version-not-supported message.
                        case 26:
                        case 27:
                            message = fragmentActivity.getString(R.string.versionIsNotSupported);
                            break;
                        case 29:
                            message = fragmentActivity.getString(R.string.updateIsRequired);
                            break;
                        // Token expired: confirming clears the stored session and returns to
                        // Welcome, while cancelling keeps it and lets the user submit again. No
                        // error dialog follows.
                        case 30://token expired
                            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                                    .setContentText(fragmentActivity.getString(R.string.tokenExpired))
                                    .setConfirmText(fragmentActivity.getString(R.string.ok))
                                    .showCancelButton(true)
                                    .setConfirmClickListener(sDialog -> {
                                        SharedPreferences auraSharePreferences = fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = auraSharePreferences.edit();
                                        editor.clear();
                                        editor.apply();
                                        Intent myIntent = new Intent(fragmentActivity, Welcome.class);
                                        fragmentActivity.startActivity(myIntent);
                                        fragmentActivity.finish();
                                    })
                                    .show();
                            // The button returns behind the warning dialog. The PIN is not
                            // emptied, so cancelling and submitting again sends the same entry.
                            view.findViewById(R.id.submitPin).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                            return;
                        // Unlisted codes keep the server's own message.
                        default:
                            message = cardTopUpXhrWrongModel.getMessage();
                            break;
                    }
                }

                // Every other error reaches this dialog and the input reset below it.
                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.warning))
                        .setContentText(message)
                        .show();

                //reset input to empty
                ((AppCompatEditText) view.findViewById(R.id.pin_edit_text)).setText("");
                MaterialButton submitPinBtn = view.findViewById(R.id.submitPin);
                ProgressBar progressBar = view.findViewById(R.id.progressBar);
                submitPinBtn.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            } else if ("true".equals(jsonObj.optString("status"))) {

                // The data object supplies valid_date. If the body has no data object, getData()
                // returns null and the line below throws NullPointerException.
                CardTopUpXhrModel cardTopUpXhrModel = new Gson().fromJson(response, CardTopUpXhrModel.class);
                Log.d(TAG, cardTopUpXhrModel.toString());

                SharedPreferences auraSharePreferences = fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = auraSharePreferences.edit();
                // When the top-up screen was opened from Profile, going back rebuilds Profile's
                // view, and initPage shows this new date.
                editor.putString("valid_date", cardTopUpXhrModel.getData().getValid_date());
                Log.d(TAG, cardTopUpXhrModel.getData().getValid_date());
                editor.putString("status", "1");
                // apply updates the in-memory preferences at once and writes both keys to disk in
                // the background.
                editor.apply();

                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.app_name))
                        .setContentText(cardTopUpXhrModel.getMessage())
                        .setConfirmButton("Confirm", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Back pops the top-up screen first, then the dialog closes.
                                fragmentActivity.onBackPressed();
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            } else {
                // Only logged; the submit button replaces the progress bar so the user can retry.
                Log.d(TAG, "unknown error");
                view.findViewById(R.id.submitPin).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Invalid JSON shows the dialog, and the submit button replaces the progress bar. The
            // PIN field is left as it is.
            Log.d(TAG, "JSON Error :[" + e.getMessage() + "]");
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.warning))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            view.findViewById(R.id.submitPin).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}
