package com.zenrimex.utilitytools;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;

import app.binding.ToolbarScreenBinding;
import app.connection2.ConnectionActivity;
import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import core.StyleRes;

import com.google.android.material.snackbar.Snackbar;
import com.zenrimex.network.ConnectionMaintainService;

import androidx.appcompat.app.ActionBar;

public final class MicrophoneActivity extends ConnectionActivity {

    private ToolbarScreenBinding binding;

    public final void showSnackbar(int messageRes, int duration) {
        ToolbarScreenBinding binding = this.binding;
        if (binding == null) {
            return;
        }
        CoordinatorLayout content = binding.coordinatorLayout;
        if (content == null) {
            return;
        }
        Snackbar snack = Snackbar.make(content, messageRes, duration);
        snack.getView().setBackgroundResource(DrawableRes.pure_dark_bg);
        snack.setTextColor(-1);
        snack.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在super.onCreate之前设置主题
        setTheme(StyleRes.AppTheme_MainNoActionBar);

        super.onCreate(savedInstanceState);

        ToolbarScreenBinding binding = (ToolbarScreenBinding) DataBindingUtil.setContentView(this, LayoutIds.toolbar_screen);

        binding.setLifecycleOwner(this);
        setSupportActionBar(binding.toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setHomeAsUpIndicator(DrawableRes.ic_arrow_back);

        if (ConnectionMaintainService.Companion.isConnectionActive()) {
            LinearLayout adView = binding.contentLayout;
            showAd(adView);
        }

        this.binding = binding;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
