/*
 * Base activity that inflates a single container and fills it with whatever fragment the subclass
 * returns from createFragment. The null check keeps a recreated activity, whose fragment the
 * manager restores, from adding a second copy.
 */
package com.selvadex.dreamtalkrecorder;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * SingleFragmentActivity class to host the fragment
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_frame);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }

    }

    protected abstract Fragment createFragment();

}
