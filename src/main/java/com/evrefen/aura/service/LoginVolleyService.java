/*
 * Logs the user in by posting email, password and a device identifier. On success it stores the
 * returned profile and session in the "Aura" preferences and opens MainActivity; otherwise it
 * shows an error and resets the login form. execute builds and queues the request, the response
 * callback hands the raw body to getData, and the error callback handles transport failures. The
 * password reaches getData through a field set inside getParams. Volley builds the body before
 * sending, so that field is always filled by the time a response arrives.
 */
package com.evrefen.aura.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrefen.aura.R;
import com.evrefen.aura.activity.MainActivity;
import com.evrefen.aura.model.AuthenticationXhrModel;
import com.evrefen.aura.model.AuthenticationXhrWrongModel;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginVolleyService {
    /**
     * A new queue is created per execute call and stopped after its one reply.
     */
    private RequestQueue requestQueue;
    private final String URL;
    private final View view;
    private final FragmentActivity fragmentActivity;
    /**
     * Copied from args[1] when the request body is built, and written to preferences only on a
     * successful login.
     */
    private String password;
    private static final String TAG = LoginVolleyService.class.getName();

    public LoginVolleyService(View view, FragmentActivity fragmentActivity) {
        this.view = view;
        this.fragmentActivity = fragmentActivity;
        URL = "https://api.example/aura/api/authentication/login";

    }

    /**
     * Expects args in the order email, password, device identifier. The identifier goes to the
     * server as user_mac_address and is stored locally as uuid.
     */
    public void execute(final String... args) {
        StringRequest request = new StringRequest(Request.Method.POST, URL, response -> {
            requestQueue.getCache().clear();
            requestQueue.stop();
            // args[2] is passed through so the success branch can save it under "uuid".
            getData(response, args[2]);
        }, error -> {
            Log.d(TAG, error.toString());
            requestQueue.stop();
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.normalTitleText))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            Button login = view.findViewById(R.id.loginButton);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            // Restores the login button and hides the spinner so the user can try again.
            login.setClickable(true);
            login.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The password field is emptied after a transport failure. requireNonNull throws if
            // the field has no Editable.
            Objects.requireNonNull(((AppCompatEditText) view.findViewById(R.id.password_edit_text)).getText()).clear();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Log.d(TAG, "email:[" + args[0] + "]");
                Log.d(TAG, "uuid:[" + args[2] + "]");
                // Side effect needed by getData: keeps the submitted password for storage on
                // success.
                password = args[1];

                Map<String, String> params = new HashMap<>();
                params.put("email", args[0]);
                params.put("password", args[1]);
                params.put("user_mac_address", args[2]);
                // This endpoint takes the key "version", not the "version_code" used by the
                // forgot-password request.
                params.put("version", "2");
                params.put("type", "android");
                return params;
            }
        };

        requestQueue = Volley.newRequestQueue(fragmentActivity);
        requestQueue.add(request);

    }

    private void getData(String response, String uuid) {

        Button login = view.findViewById(R.id.loginButton);
        Log.d(TAG, "Response : [" + response + "]");
        try {
            JSONObject jsonObject = new JSONObject(response);
            if ("false".equals(jsonObject.optString("status"))) {

                AuthenticationXhrWrongModel authenticationXhrWrongModel = new Gson().fromJson(response, AuthenticationXhrWrongModel.class);
                String message = authenticationXhrWrongModel.getMessage();

                if (authenticationXhrWrongModel.getError_code() != null) {

                    // For example, "1" maps to the wrong-credentials text. 26 and 27 fall through
                    // to the same unsupported-version message, and any other code keeps the server
                    // message.
                    switch (Integer.parseInt(authenticationXhrWrongModel.getError_code())) {
                        case 1:
                            message = fragmentActivity.getString(R.string.wrongEmailAndPassword);
                            break;
                        case 2:
                            message = fragmentActivity.getString(R.string.pleaseProvideEmailAndPassword);
                            break;
                        case 26:
                        case 27:
                            message = fragmentActivity.getString(R.string.versionIsNotSupported);
                            break;
                        case 29:
                            message = fragmentActivity.getString(R.string.updateIsRequired);
                            break;
                        default:
                            message = authenticationXhrWrongModel.getMessage();

                    }
                }


                new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(fragmentActivity.getString(R.string.warning))
                        .setContentText(message)
                        .show();

                ProgressBar progressBar = view.findViewById(R.id.progressBar);
                login.setClickable(true);
                login.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // On a server-reported failure the password is cleared as well. The unknown-status
                // and JSON-error paths leave it in place.
                Objects.requireNonNull(((AppCompatEditText) view.findViewById(R.id.password_edit_text)).getText()).clear();
            } else if ("true".equals(jsonObject.optString("status"))) {

                // Gson fills the model from the same body. Every put below assumes getData() is
                // non-null on a successful reply.
                AuthenticationXhrModel authenticationXhrModel = new Gson().fromJson(response, AuthenticationXhrModel.class);
                Log.d(TAG, authenticationXhrModel.toString());

                //Shared preferences stuff
                SharedPreferences sharedpreferences = fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
                // These keys live in the same "Aura" file that the forgot-password code-30 handler
                // clears entirely.
                SharedPreferences.Editor editor = sharedpreferences.edit();

                editor.putString("name", authenticationXhrModel.getData().getFirst_name());
                editor.putString("email", authenticationXhrModel.getData().getEmail());
                editor.putString("password", password);
                editor.putString("token", authenticationXhrModel.getData().getToken());
                editor.putString("phone", authenticationXhrModel.getData().getPhone());
                editor.putString("valid_date", authenticationXhrModel.getData().getValid_date());
                editor.putString("uuid", uuid);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so MainActivity, started next, already sees the values.
                editor.apply();

                Intent in = new Intent(fragmentActivity, MainActivity.class);
                // The login activity finishes right after starting MainActivity, so Back does not
                // return to the login form.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(in);
                fragmentActivity.finish();


            } else {
                // An unrecognised status shows no dialog and does not clear the password. Only the
                // button and spinner are restored.
                Log.d(TAG, "unknown error");
                login.setClickable(true);
                login.setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A body that is not a JSON object is reported as a system error.
            Log.d(TAG, "JSON Error :[" + e.getMessage() + "]");
            new SweetAlertDialog(fragmentActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(fragmentActivity.getString(R.string.warning))
                    .setContentText(fragmentActivity.getString(R.string.systemError))
                    .show();
            login.setClickable(true);
            login.setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }


}
