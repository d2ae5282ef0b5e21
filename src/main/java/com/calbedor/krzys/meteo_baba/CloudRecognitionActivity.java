/*
 * Shows the cloud-recognition screen; onCreate only inflates activity_cloud_recognition, so
 * everything on it comes from that layout.
 */
package com.calbedor.krzys.meteo_baba;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Helps to recognise clouds: the main kinds and the weather each brings. */
public class CloudRecognitionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_recognition);
    }
}
