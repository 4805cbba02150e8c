package com.privolor.keyboard.theme.supercolor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.splittest.SplitHome;

/**
 * The launcher: shows the home of the current split test.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SplitHome.getCurrent().layoutId);
    }
}
