/*
 * Sends the user's email to the forgot-password endpoint and turns the server's JSON reply into a
 * dialog on the hosting activity. execute builds a POST request whose form fields come from
 * getParams and queues it on a fresh Volley queue. The reply goes either to getData or to the
 * error listener. Every outcome ends by making the submit button clickable and visible again and
 * hiding the progress bar, so the user can retry. The view passed in must contain the submitForget
 * button and the progressBar, because each path looks them up by id.
 */
package com.evrefen.aura.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.evrefen.aura.model.ForgetXhrModel;
import com.evrefen.aura.model.ForgetXhrWrongModel;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordVolleyService {
    /**
     * Created anew on every execute call and stopped by whichever callback fires, so each queue
     * serves exactly one request.
     */
    private RequestQueue requestQueue;
    private final String URL;
    private final View view;
    private final FragmentActivity fragmentActivity;
    private static final String TAG = ForgetPasswordVolleyService.class.getName();

    public ForgetPasswordVolleyService(View view, FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        this.view = view;
        URL = "https://api.example/aura/api/authentication/forgotpassword";

    }

    /**
     * Only args[0], the email, is read. getParams runs when Volley builds the request body, so an
     * empty args array fails there rather than at this call.
     */
    public void execute(final String... args) {
        StringRequest request = new StringRequest(Request.Method.POST, URL, response -> {
            // The queue is stopped once its single reply has arrived. The next execute builds a
            // new queue instead of reusing this one.
            requestQueue.getCache().clear();
            requestQueue.stop();
            // Volley delivers responses on the main thread, so getData may touch views and show
            // dialogs directly.
            getData(response);
        }, error -> {
            // Network failures, timeouts and error HTTP statuses arrive here. The user sees the
            // generic system-error text, never a server message.
            Log.d(TAG, error.toString());
            requestQueue.stop();
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.app_name))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            Button submitForget = view.findViewById(R.id.submitForget);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);

            // Undoes the busy state so the user can press submit again.
            submitForget.setClickable(true);
            submitForget.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Log.d(TAG, "email:[" + args[0] + "]");

                Map<String, String> params = new HashMap<>();
                params.put("email", args[0]);
                // The fixed version value lets the server answer with the version error codes that
                // getData maps (27 and 29).
                params.put("version_code", "2");
                params.put("type", "android");
                return params;
            }
        };

        // The field is assigned before add, so the callbacks, which run later, always find a
        // non-null queue to stop.
        requestQueue = Volley.newRequestQueue(fragmentActivity);
        requestQueue.add(request);

    }

    /**
     * Parses the body twice: once as a JSONObject just to read "status", then with Gson into the
     * matching model for that branch.
     */
    private void getData(String response) {
        Log.d(TAG, "Response : [" + response + "]");

        Button submitForget = view.findViewById(R.id.submitForget);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);


        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString turns a JSON boolean into text, so both {"status":false} and
            // {"status":"false"} match here. A missing status yields an empty string and falls
            // through to the final else.
            if ("false".equals(jsonObject.optString("status"))) {

                ForgetXhrWrongModel forgetXhrWrongModel = new Gson().fromJson(response, ForgetXhrWrongModel.class);

                String message = forgetXhrWrongModel.getMessage();

                // With no error_code, the server's own message is shown unchanged.
                if (forgetXhrWrongModel.getError_code() != null) {

                    // The code arrives as a string and is parsed to an int. For example, "6" swaps
                    // in the localized no-user text, while an unlisted code such as "12" reaches
                    // default and keeps the server message.
                    switch (Integer.parseInt(forgetXhrWrongModel.getError_code())) {
                        case 6:
                            message = fragmentActivity.getString(R.string.noUserWasFound);
                            break;
                        case 7:
                            message = fragmentActivity.getString(R.string.provideUserId);
                            break;
                        case 27:
                            message = fragmentActivity.getString(R.string.versionIsNotSupported);
                            break;
                        case 29:
                            message = fragmentActivity.getString(R.string.updateIsRequired);
                            break;
                        // Code 30 gets its own warning dialog instead of the error dialog below.
                        case 30:

                            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                                    .setContentText(fragmentActivity.getString(R.string.tokenExpired))
                                    .setConfirmText(fragmentActivity.getString(R.string.ok))
                                    .showCancelButton(true)
                                    .setConfirmClickListener(sweetAlertDialog -> {

                                        // Wipes every key in the "Aura" preferences, including the
                                        // session the login service stores there. Then the
                                        // activity opens Welcome and finishes itself so the user
                                        // cannot navigate back.
                                        SharedPreferences sharedpreferences = fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                                        sharedpreferences.edit().clear().apply();

                                        Intent welcome = new Intent(fragmentActivity, Welcome.class);
                                        fragmentActivity.startActivity(welcome);
                                        fragmentActivity.finish();
                                    })
                                    .show();
                            // the token dialog stands alone: no second error dialog
                            submitForget.setClickable(true);
                            submitForget.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            return;
                        default:
                            message = forgetXhrWrongModel.getMessage();

                    }
                }


                // A single error dialog covers both the localized mapped messages and the raw
                // server text.
                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.warning))
                        .setContentText(message)
                        .show();

                submitForget.setClickable(true);
                submitForget.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            } else if ("true".equals(jsonObject.optString("status"))) {
                // On success the model is parsed only for logging. The user is told to check their
                // email, and nothing is stored.
                ForgetXhrModel forgetXhrModel = new Gson().fromJson(response, ForgetXhrModel.class);
                Log.d(TAG, forgetXhrModel.toString());

                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                        .setContentText(fragmentActivity.getString(R.string.pleaseCheckYourEmailNewPasswordGenerated))
                        .show();
                submitForget.setClickable(true);
                submitForget.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);


            } else {
                // Any status other than "true" or "false" shows no dialog. Only the button and
                // spinner are restored.
                Log.d(TAG, "unknown error");
                submitForget.setClickable(true);
                submitForget.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Raised when the body is not a JSON object, for example an HTML error page, and
            // reported as a system error.
            Log.d(TAG, "JSON Error :[" + e.getMessage() + "]");
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.warning))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            submitForget.setClickable(true);
            submitForget.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

}
