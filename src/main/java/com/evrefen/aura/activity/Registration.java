/*
 * The button reads the four fields and hides itself behind the progress bar. It then sends name,
 * email, phone, password and a freshly generated random UUID string to RegistrationVolleyService.
 */
package com.evrefen.aura.activity;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.evrefen.aura.R;
import com.evrefen.aura.service.RegistrationVolleyService;

import java.util.UUID;

/** Registration form: name, email, phone and password. */
public class Registration extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        findViewById(R.id.registerButton).setOnClickListener(v -> register());
    }

    private void register() {
        String name = ((EditText) findViewById(R.id.name_edit_text)).getText().toString();
        String email = ((EditText) findViewById(R.id.email_edit_text)).getText().toString();
        String phone = ((EditText) findViewById(R.id.phone_edit_text)).getText().toString();
        String password = ((EditText) findViewById(R.id.password_edit_text)).getText().toString();
        Welcome.showProgress(this, R.id.registerButton);
        // The email and password go to the constructor as well as to execute; AccountTest expects
        // the typed password in the Aura preferences after a successful registration, and the
        // already-exists dialog with the button back for a repeated email.
        new RegistrationVolleyService(findViewById(android.R.id.content), this, email, password)
                .execute(name, email, phone, password, UUID.randomUUID().toString());
    }
}
