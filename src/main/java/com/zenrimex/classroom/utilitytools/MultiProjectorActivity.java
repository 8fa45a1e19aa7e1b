/*
 * Activity whose creation only runs the AppCompatActivity base step; it sets no layout and keeps
 * no state.
 */
package com.zenrimex.classroom.utilitytools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MultiProjectorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
