/*
 * onCreate first checks the Aura preferences for a token; if there is one, it starts MainActivity
 * and finishes before any layout is set. Otherwise it shows the form, and login reads the two
 * fields, hides the login button through showProgress and passes email, password and a random UUID
 * to LoginVolleyService. showProgress is also called by ForgetPassword and Registration for their
 * own submit buttons.
 */
package com.evrefen.aura.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.evrefen.aura.R;
import com.evrefen.aura.service.LoginVolleyService;

import java.util.UUID;

/**
 * Launcher screen: the sign-in form, with links to registration and the forgotten-password form.
 * A stored session (a token in "Aura") goes straight to MainActivity, whose Homepage signs in
 * again with the stored email and password.
 */
public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("Aura", Context.MODE_PRIVATE).getString("token", null) != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here skips setContentView, so no view lookup may run on this path.
            return;
        }
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.loginButton).setOnClickListener(v -> login());
        findViewById(R.id.registerButton).setOnClickListener(v -> startActivity(new Intent(this, Registration.class)));
        findViewById(R.id.forgetPasswordButton).setOnClickListener(v -> startActivity(new Intent(this, ForgetPassword.class)));
    }

    private void login() {
        String email = ((EditText) findViewById(R.id.email_edit_text)).getText().toString();
        String password = ((EditText) findViewById(R.id.password_edit_text)).getText().toString();
        showProgress(this, R.id.loginButton);
        new LoginVolleyService(findViewById(android.R.id.content), this).execute(email, password, UUID.randomUUID().toString());
    }

    /** Hides the submit button and shows the progress bar while a request runs. */
    static void showProgress(AppCompatActivity activity, int buttonId) {
        // Every caller's layout must hold both this button and R.id.progressBar, or findViewById
        // returns null and the calls below throw a NullPointerException.
        View button = activity.findViewById(buttonId);
        button.setClickable(false);
        button.setVisibility(View.GONE);
        activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }
}
