/*
 * A tap on the submit button reads the email field and calls Welcome.showProgress to hide the
 * button behind the progress bar. It then passes the email to ForgetPasswordVolleyService,
 * together with the root content view and this activity.
 */
package com.evrefen.aura.activity;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.evrefen.aura.R;
import com.evrefen.aura.service.ForgetPasswordVolleyService;

/** Forgotten-password form: asks the backend to send a new password to the given email. */
public class ForgetPassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        findViewById(R.id.submitForget).setOnClickListener(v -> {
            String email = ((EditText) findViewById(R.id.email_edit_text)).getText().toString();
            // The button stays hidden until the service answers; AccountTest expects it to be
            // visible again after an email with no member.
            Welcome.showProgress(this, R.id.submitForget);
            new ForgetPasswordVolleyService(findViewById(android.R.id.content), this).execute(email);
        });
    }
}
