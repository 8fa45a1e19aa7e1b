package com.zenrimex.utilitytools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.connection2.ConnectionActivity;
import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import common.StyleRes;
import app.connection2.ViewIds;
import app.binding.TabsScreenBinding;
import app.blackboard.PhotoFragment;
import app.blackboard.ScreenShareFragment;
import app.blackboard.VideoFragment;
import app.crypto.AndroidUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zenrimex.network.ConnectionMaintainService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Tab host for the screen share, photo and video projection pages. If a video projection is
 * already running, it redirects to VideoProjectActivity instead.
 */
public final class MultiProjectorActivity extends ConnectionActivity {

    static {
        new Companion(null);
    }

    /**
     * Sets the tab title for a position. Positions 0, 1 and 2 match the pages the adapter creates.
     * Any other position leaves the tab without a title.
     */
    private static final void configureTab(MultiProjectorActivity activity, TabLayout.Tab tab, int i) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(tab, "tab");
        if (i == 0) {
            tab.setText(activity.getString(StringIds.screenShareTab));
        } else if (i == 1) {
            tab.setText(activity.getString(StringIds.photoTab));
        } else if (i == 2) {
            tab.setText(activity.getString(StringIds.videoTab));
        }
    }

    /**
     * Shows a message with the custom background in the snackbarContainer view. Does nothing if
     * that view is not in the current layout.
     */
    public final void showSnackbar(int messageRes, int duration) {
        View viewById = findViewById(ViewIds.snackbarContainer);
        if (viewById != null) {
            Snackbar snackbar = Snackbar.make(viewById, messageRes, duration);
            Intrinsics.checkNotNullExpressionValue(snackbar, "make(view, messageRes, duration)");
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(DrawableRes.snackbarBackground);
            snackbar.setTextColor(-1);
            snackbar.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are applied before super.onCreate so that the first views inflated
        // already use them.
        AndroidUtils.applyOrientationPreference(this);
        setTheme(StyleRes.appTheme);
        super.onCreate(savedInstanceState);
        // The finish and return happen before the content view is set, so this screen never builds
        // its layout while a video projection runs.
        if (VideoProjectorService.Companion.isRunning()) {
            startActivity(new Intent(this, VideoProjectActivity.class));
            finish();
            return;
        }
        TabsScreenBinding binding = (TabsScreenBinding) DataBindingUtil.setContentView(this, LayoutIds.multiProjectorLayout);
        binding.setLifecycleOwner(this);
        // The ad is shown only while a connection is active.
        if (ConnectionMaintainService.Companion.isConnectionActive()) {
            LinearLayout adView = binding.contentLayout;
            Intrinsics.checkNotNullExpressionValue(adView, "adView");
            showAd(adView);
        }
        ProjectorPagerAdapter adapter = new ProjectorPagerAdapter(this);
        binding.viewPager.setAdapter(adapter);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(binding.tabLayout, binding.viewPager, (tab, position) -> configureTab(MultiProjectorActivity.this, tab, position));
        tabLayoutMediator.attach();
    }

    private final class ProjectorPagerAdapter extends FragmentStateAdapter {

        public ProjectorPagerAdapter(FragmentActivity fa) {
            super(fa);
            Intrinsics.checkNotNullParameter(MultiProjectorActivity.this, "this$0");
            Intrinsics.checkNotNullParameter(fa, "fa");
        }

        @Override
        public int getItemCount() {
            // Fixed page count. It must stay in step with configureTab and createFragment.
            return 3;
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is screen share, 1 is photo and 2 is video.
            if (position != 0) {
                if (position != 1) {
                    return position != 2 ? new ScreenShareFragment() : new VideoFragment();
                }
                return new PhotoFragment();
            }
            return new ScreenShareFragment();
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
