/*
 * Shows a bottom sheet with a question and a single Apply button. Pressing the button posts an
 * OnApplyPackage on GlobalEventBus for the package stored at creation, then closes the sheet.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.livewallpaper.events.OnApplyPackage;

/**
 * Asks to set the live wallpaper; Apply posts OnApplyPackage.
 */
public class ApplyWallpaperBSD extends BottomSheetDialogFragment {

    private static final String ARG_PACKAGE = "arg_package";

    /**
     * The package goes into the arguments bundle, so a sheet that the system recreates still has
     * it.
     */
    public static ApplyWallpaperBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE, packageName);
        ApplyWallpaperBSD bsd = new ApplyWallpaperBSD();
        bsd.setArguments(args);
        return bsd;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_wallpaper_action, container, false);
        ((TextView) view.findViewById(R.id.bsd_wallpaper_message)).setText(R.string.lw_apply_question);
        TextView button = view.findViewById(R.id.bsd_wallpaper_button);
        button.setText(R.string.lw_apply);
        button.setOnClickListener(v -> {
            // The package is read from the arguments when the button is clicked. requireArguments
            // throws if the sheet was built without newInstance.
            GlobalEventBus.getInstance().post(new OnApplyPackage(requireArguments().getString(ARG_PACKAGE)));
            dismiss();
        });
        return view;
    }
}
