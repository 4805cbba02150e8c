/*
 * A fragment whose whole view is the fragment_my_data layout, with no code behind it.
 */
package com.privolor.keyboard.theme.supercolor.my_data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The "My data" screen.
 */
public class MyDataFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_my_data, container, false);
    }
}
