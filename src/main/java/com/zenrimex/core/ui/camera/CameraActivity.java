/*
 * Shows the camera screen under the camera theme in a data-bound linear layout, and places an ad
 * in that layout's container only when the connection service reports an active connection.
 */
package com.zenrimex.core.ui.camera;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import app.binding.LinearFragmentBinding;

import com.zenrimex.network.ConnectionMaintainService;

import app.connection2.ConnectionActivity;
import app.connection2.LayoutIds;
import core.Styles;

public final class CameraActivity extends ConnectionActivity {

   @Override
    protected void onCreate(Bundle bundle) {
        setTheme(Styles.cameraTheme);
        super.onCreate(bundle);
        LinearFragmentBinding bind = DataBindingUtil.setContentView(this, LayoutIds.linear_fragment);
        // Lets LiveData-backed expressions in the binding follow this activity's lifecycle.
        bind.setLifecycleOwner(this);

        if (ConnectionMaintainService.Companion.isConnectionActive()) {
            LinearLayout linearLayout = bind.container;
            showAd(linearLayout);
        }
    }
}
