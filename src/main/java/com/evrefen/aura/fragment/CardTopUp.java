/*
 * Lets the user redeem a top-up card PIN from a form with a back-navigating toolbar and a submit
 * button. The fragment is its own click listener, so a tap on the submit button reaches submitPin,
 * which checks that the PIN is exactly 14 characters. A valid PIN is handed to
 * CardTopUpVolleyService together with the token stored in the "Aura" preferences; otherwise the
 * form is restored and shows an error.
 */
package com.evrefen.aura.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evrefen.aura.R;
import com.evrefen.aura.service.CardTopUpVolleyService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

public class CardTopUp extends Fragment implements View.OnClickListener {
    public CardTopUp() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_card_top_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final FragmentActivity fragmentActivity=requireActivity();
        MaterialToolbar topAppBar=view.findViewById(R.id.topAppBar);
        // The toolbar's navigation icon behaves like the system back button for the hosting
        // activity.
        topAppBar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                fragmentActivity.onBackPressed();
            }
        });

        view.findViewById(R.id.submitPin).setOnClickListener(this);
    }


    /**
     * Swaps the button for the progress bar first, so a second tap can't start another request
     * while this one is under way.
     */
    private void submitPin(){
        requireView().findViewById(R.id.submitPin).setVisibility(View.GONE);
        requireView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // The "token" entry may be absent, in which case null is passed on to the service
        // unchanged.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("Aura", Context.MODE_PRIVATE);
        TextInputLayout txtInputLayoutPIN=requireView().findViewById(R.id.txtInputLayoutPIN);
        AppCompatEditText pinEditText=requireView().findViewById(R.id.pin_edit_text);
        // Only an exact length of 14 is sent: a 13- or 15-character entry takes the else branch
        // and gets the error on the input layout.
        if(pinEditText.getText().toString().length()==14){
            new CardTopUpVolleyService(requireView(),requireActivity()).execute(Objects.requireNonNull(pinEditText.getText()).toString(),sharedPreferences.getString("token",null));
        }
        else{
            // nothing is sent, so let the user try again
            requireView().findViewById(R.id.progressBar).setVisibility(View.GONE);
            requireView().findViewById(R.id.submitPin).setVisibility(View.VISIBLE);
            txtInputLayoutPIN.setError(getString(R.string.notEnough14Character));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this listener, but the id check keeps other
        // views from triggering a submission.
        if(v.getId()==R.id.submitPin){
            submitPin();
        }
    }
}
