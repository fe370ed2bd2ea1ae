package com.garrorel.example;

import android.app.Activity;
import android.os.Bundle;

import com.garrorel.android.GarroRel;

/** The example app's one screen: a session from onStart to onStop, and a banner in its layout. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with GarroRel.onStop in onStop, so each start to stop period is one session.
        GarroRel.onStart(this, "example-api-key");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GarroRel.onStop(this);
    }
}
