/*
 * Shows the settings screen and lets one row open a data screen. A click on the my_data view asks
 * the hosting ThemeSettingsActivity to show a new MyDataFragment. Each time the view is created, a
 * "screen_settings" analytics event is logged with action "show". Analytics errors are caught so
 * they never break the screen.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataFragment;
import com.privolor.keyboard.theme.utils.FirebaseHelper;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.my_data).setOnClickListener(v -> {
            openMyData(v);
        });

        sendFirebaseEvent("screen_settings", "show");
    }

    private void openMyData(View v){
        // The host must be a ThemeSettingsActivity; any other host makes this cast throw
        // ClassCastException.
        ThemeSettingsActivity activity = (ThemeSettingsActivity)getActivity();
        // A fresh MyDataFragment is built on every click and passed with the fixed tag
        // "MyDataFragment".
        activity.showFragment(new MyDataFragment(), "MyDataFragment");
    }

    private void sendFirebaseEvent(String event, String action) {
        // The event name is the first argument and the bundle carries one "action" string. Any
        // exception is logged locally and forwarded to FirebaseHelper rather than thrown, so
        // showing the screen never fails over analytics.
        try {
            Bundle params = new Bundle();
            params.putString("action", action);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            firebaseAnalytics.logEvent(event, params);
        } catch (Exception e) {
            Log.e(SettingsFragment.class.getSimpleName(),"sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }
}
