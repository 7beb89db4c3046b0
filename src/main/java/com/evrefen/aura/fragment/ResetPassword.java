/*
 * Collects the current password and a new password, checks that both are filled in, and passes
 * them with the stored token to PasswordVolleyService. The toolbar navigation icon acts as Back.
 * On submit, each field's error is set or cleared on its own, so both errors can show at once.
 * Only when both fields have text does it hide the submit button, show the progress bar and start
 * the request. Nothing in this class shows the button again; PasswordVolleyService receives the
 * root view and the activity.
 */
package com.evrefen.aura.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evrefen.aura.R;
import com.evrefen.aura.service.PasswordVolleyService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ResetPassword extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Get the Toolbar from the fragment's root view
        MaterialToolbar toolbar = view.findViewById(R.id.topAppBar);
        // Set up the back button click listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this screen was opened from Profile, this pops its back stack entry and
                // returns to the profile.
                requireActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.submitReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireView and requireActivity are read at click time, and they throw if the
                // fragment is no longer attached.
                submitResetPassword(requireView(), requireActivity());
            }
        });

    }

    private void submitResetPassword(View view, FragmentActivity activity) {

        //get view components
        TextInputLayout textInputLayoutCurrentPassword = view.findViewById(R.id.txtInputLayoutCurrentPassword);
        TextInputLayout textInputLayoutNewPassword = view.findViewById(R.id.txtInputLayoutNewPassword);

        TextInputEditText textCurrentPassword = view.findViewById(R.id.current_password_edit_text);
        TextInputEditText textNewPassword = view.findViewById(R.id.new_password_edit_text);

        //read entered passwords
        String currentPassword = textCurrentPassword.getText().toString();
        String newPassword = textNewPassword.getText().toString();

        //assign state var
        boolean bothPasswordsEntered = true;


        //check current password
        if (TextUtils.isEmpty(currentPassword)) {
            textInputLayoutCurrentPassword.setError(getString(R.string.pleaseEnterYourCurrentPassword));
            bothPasswordsEntered = false;
        } else {
            // Clearing removes an error left over from an earlier failed submit.
            textInputLayoutCurrentPassword.setError(null);
        }
        //check new password
        if (TextUtils.isEmpty(newPassword)) {
            textInputLayoutNewPassword.setError(getString(R.string.pleaseEnterNewPassword));
            bothPasswordsEntered = false;
        } else {
            textInputLayoutNewPassword.setError(null);

        }

        if (bothPasswordsEntered) {

            Button submitResetBtn = view.findViewById(R.id.submitReset);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);

            // The button is both unclickable and gone, so no second submit can start while the
            // request is pending.
            submitResetBtn.setClickable(false);
            submitResetBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            SharedPreferences auraSharePreferences = activity.getSharedPreferences("Aura", Context.MODE_PRIVATE);

            PasswordVolleyService passwordVolleyService = new PasswordVolleyService(view, activity);
            // Argument order is token, current password, new password. The token is null if none
            // was stored.
            passwordVolleyService.execute(auraSharePreferences.getString("token", null), currentPassword, newPassword);

        }
    }
}
