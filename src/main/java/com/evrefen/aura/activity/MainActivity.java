/*
 * Shows Homepage in the R.id.fragment container on first creation and swaps between Homepage and
 * Profile whenever a bottom-navigation item is picked. Every swap goes through show, which empties
 * the back stack before replacing the container, so only one tab's screens are ever stacked.
 */
package com.evrefen.aura.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evrefen.aura.R;
import com.evrefen.aura.fragment.Homepage;
import com.evrefen.aura.fragment.Profile;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** Hosts Homepage and Profile in R.id.fragment, switched by the bottom navigation. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Skipped on recreation because the fragment manager restores the fragment it held;
        // without the check a fresh Homepage would replace the restored one.
        if (savedInstanceState == null) {
            show(new Homepage());
        }
        BottomNavigationView bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            // Any item other than navigation_profile opens Homepage, and each pick builds a new
            // fragment; returning true marks the item as selected.
            show(item.getItemId() == R.id.navigation_profile ? new Profile() : new Homepage());
            return true;
        });
    }

    private void show(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // screens that Profile pushed belong to the tab being left
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragment, fragment).commit();
    }
}
