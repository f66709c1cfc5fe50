/*
 * Shows the about layout, and the back button's handler finishes the activity, which returns to
 * the screen below it.
 */
package com.cysafen.pettutorblu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Tells what the app is for.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    public void backToMainPressed(View view) {
        finish();
    }
}
