/*
 * Fetches the card top-up history with a single POST to a fixed endpoint. It then fills the given
 * adapter, shows an empty-record label, or shows an error dialog. execute builds the request on a
 * fresh Volley queue. The success handler clears and stops that queue and passes the body to
 * getData, which branches on the JSON status field. A false status maps known error codes to
 * localized messages, and the token-expired code offers a logout to Welcome. A true status passes
 * a non-empty list to the adapter. Network failures and malformed JSON show a generic system-error
 * dialog.
 */
package com.evrefen.aura.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrefen.aura.R;
import com.evrefen.aura.activity.Welcome;
import com.evrefen.aura.adapter.CardTopUpHistoryAdapter;
import com.evrefen.aura.model.CardTopUpHistoryRespondModel;
import com.evrefen.aura.model.CardTopUpHistoryXhrModel;
import com.evrefen.aura.model.CardTopUpHistoryXhrWrongModel;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardTopUpHistoryVolleyService {
    private static final String TAG = CardTopUpHistoryVolleyService.class.getCanonicalName();
    /**
     * Set once in the constructor, so every call posts to the same address.
     */
    private final String URL;
    /**
     * Root view of the history screen; getData looks up the empty-record label in it.
     */
    private final View view;
    private final FragmentActivity fragmentActivity;
    private RequestQueue requestQueue;
    /**
     * Supplied by the caller. getData pushes rows into it from the response listener, which Volley
     * runs on the main thread.
     */
    private final CardTopUpHistoryAdapter cardTopUpHistoryAdapter;

    public CardTopUpHistoryVolleyService(View view, FragmentActivity fragmentActivity, CardTopUpHistoryAdapter cardTopUpHistoryAdapter) {
        this.view = view;
        this.fragmentActivity = fragmentActivity;
        this.cardTopUpHistoryAdapter = cardTopUpHistoryAdapter;
        URL = "https://www.service.example/aura/EasyPay/history";
    }

    /**
     * param[0] must hold the token; getParams reads it when Volley builds the request body.
     */
    public void execute(String... param) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                URL,
                response -> {
                    // This call's queue serves one response and is then cleared and stopped. A
                    // later execute creates a new queue.
                    requestQueue.getCache().clear();
                    requestQueue.stop();
                    getData(response);
                },
                error -> {
                    Log.d(TAG, error.toString());
                    // The queue is stopped on error too, and this class makes no further attempt.
                    requestQueue.stop();
                    new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(fragmentActivity.getString(R.string.app_name))
                            .setContentText(fragmentActivity.getString(R.string.systemError))
                            .show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Logs only whether a token is present, never its value.
                Log.d(TAG, "token provided: " + (param[0] != null));
                Map<String, String> params = new HashMap<>();
                params.put("token", param[0]);
                params.put("version_code", "2");
                params.put("type", "android");
                return params;

            }
        };
        // A new queue is created on every call and kept in the field so the handlers can clear
        // its cache and stop it.
        requestQueue = Volley.newRequestQueue(fragmentActivity);
        requestQueue.add(stringRequest);
    }

    private void getData(String response) {
        // Starts null. For a false status it becomes the server message unless a known code
        // replaces it.
        String message = null;
        Log.d(TAG, "Response : [" + response + "]");

        try {
            // throws if the response is not valid JSON
            JSONObject jsonObj = new JSONObject(response);
            // The branch follows the status field.
            if ("false".equals(jsonObj.optString("status"))) {
                // Gson parses the same body again, into the error model. The JSONObject above is
                // used only to read status.
                CardTopUpHistoryXhrWrongModel cardTopUpHistoryXhrWrongModel = new Gson().fromJson(response, CardTopUpHistoryXhrWrongModel.class);
                message = cardTopUpHistoryXhrWrongModel.getMessage();

                // A missing error_code keeps the server message. A non-numeric code throws
                // NumberFormatException, which propagates out of getData because only
                // JSONException is caught.
                if (cardTopUpHistoryXhrWrongModel.getError_code() != null) {
                    switch (Integer.parseInt(cardTopUpHistoryXhrWrongModel.getError_code())) {
                        case 6://no user was found
                            message = fragmentActivity.getString(R.string.noUserWasFound);
                            break;
                        case 7://user ID Need to provide
                            message = fragmentActivity.getString(R.string.provideUserId);
                            break;
                        case 16://"No user history was found"
                            message = fragmentActivity.getString(R.string.noUserHistoryWasFound);
                            break;
                        // Code 25 shows the same no-history message as code 16.
                        case 25:
                            message = fragmentActivity.getString(R.string.noUserHistoryWasFound);
                            break;
                        case 26:
                        case 27:
                            message = fragmentActivity.getString(R.string.versionIsNotSupported);
                            break;
                        case 29:
                            message = fragmentActivity.getString(R.string.updateIsRequired);
                            break;
                        case 30://token expired
                            // Token expired: confirming clears the stored session and returns to
                            // Welcome, while cancelling keeps it. No error dialog follows.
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
                            return;
                        // Unlisted codes keep the server's own message.
                        default:
                            message = cardTopUpHistoryXhrWrongModel.getMessage();
                            break;
                    }
                }

                // Reached for every false status except the token-expired code, which returns
                // before this point.
                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.warning))
                        .setContentText(message)
                        .show();

            } else if ("true".equals(jsonObj.optString("status"))) {

                CardTopUpHistoryXhrModel cardTopUpHistoryXhrModel = new Gson().fromJson(response, CardTopUpHistoryXhrModel.class);

                // The parsed status is checked again. If it is false here, the result is only
                // logged.
                if (cardTopUpHistoryXhrModel.getStatus()) {
                    Log.d(TAG, cardTopUpHistoryXhrModel.toString());


                    List<CardTopUpHistoryRespondModel> cardTopUpHistoryRespondModelList = cardTopUpHistoryXhrModel.getData();
                    // A missing data array leaves the list null, and size then throws
                    // NullPointerException. An empty list shows the label and leaves the adapter
                    // unchanged.
                    if (cardTopUpHistoryRespondModelList.size() > 0) {
                        // The adapter receives the rows first, then notifyDataSetChanged redraws
                        // the list.
                        cardTopUpHistoryAdapter.execute(cardTopUpHistoryRespondModelList);
                        cardTopUpHistoryAdapter.notifyDataSetChanged();
                        Log.d(TAG, "Assign data to adapter");
                    } else {
                        Log.d(TAG, "record not found: CardTopUp history");
                        // The label is looked up in the view given to the constructor, so that
                        // view must contain emptyRecordReload.
                        TextView emptyRecord = view.findViewById(R.id.emptyRecordReload);

                        emptyRecord.setVisibility(View.VISIBLE);
                    }

                } else {
                    Log.d(TAG, "something wrong getting CardTopUp list");
                }

            } else {

                // A body whose status is neither true nor false is only logged, and no dialog
                // appears.
                Log.d(TAG, "unknown error");
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON Error :[" + e.getMessage() + "]");
            // Malformed JSON shows the generic system-error text rather than any server message.
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.warning))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();

        }
    }
}
