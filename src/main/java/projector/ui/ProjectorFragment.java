/*
 * Hosts a three-tab pager for screen sharing, photo and video, and shows its pages only once read
 * access to external storage is granted. onCreate checks the permission. If it is missing, the
 * fragment either shows a rationale dialog or requests the permission directly, both with request
 * code 0. onRequestPermissionsResult then sets storagePermitted and notifies the adapter, so
 * getCount moves from 0 to 3. The options menu and action bar title are set up only when the
 * permission was already held at creation. Menu taps made while the connection service reports no
 * connection show a snackbar and shake the connection button on a ModeListActivity host.
 */
package projector.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.u_2;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.presentation.ModeListActivity;
import com.zenrimex.presentation.R;

import appbar.ActionBarHost;
import appbar.AppCompatActionBar;

import app.blackboard.PhotoFragment;
import app.blackboard.VideoFragment;

public final class ProjectorFragment extends Fragment {
    /**
     * Shared instance used to build new fragments through Factory.create.
     */
    public static final Factory FACTORY = new Factory();
    /**
     * Built in onCreateView and null before the view exists, which onRequestPermissionsResult
     * checks for.
     */
    private ProjectorPagerAdapter pagerAdapter;
    /**
     * Read by the adapter's getCount; while it is false the pager is empty.
     */
    private boolean storagePermitted;

    /**
     * Returns true only when the permission is already held, and records that in storagePermitted.
     * Both other branches start or offer a request and return false, so the caller learns the
     * outcome only later, in onRequestPermissionsResult with code 0.
     */
    private final boolean ensureStoragePermission(Activity host) {
        // 0 means the permission is already granted
        if (androidx.core.content.b_2.a(host, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            this.storagePermitted = true;
            return true;
        }
        // When the system suggests a rationale, a dialog explains the need first and only its OK
        // button sends the request; closing it any other way sends none.
        if (ActivityCompat.shouldShowRequestPermissionRationale(host, "android.permission.READ_EXTERNAL_STORAGE")) {
            ProjectorFragment projectorFragment = this;
            AlertDialog alertDialog = new AlertDialog.Builder(host).setTitle(R.string.info).setMessage(R.string.projector_permission_request).setPositiveButton(R.string.button_ok, (di, i) -> {
                requestStoragePermissionFromDialog(projectorFragment, di, i);
            }).create();
            alertDialog.show();
            return false;
        }
        requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
        return false;
    }

    /**
     * Dialog callback that uses the same request code 0 as the direct path, so both paths end in
     * the same result branch.
     */
    private static final void requestStoragePermissionFromDialog(ProjectorFragment this$0, DialogInterface dialogInterface, int i) {
        this$0.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
    }

    /**
     * Exposed for the inner adapter, which bases its page count on it.
     */
    public final boolean getStoragePermitted() {
        return this.storagePermitted;
    }

    /**
     * Messages appear only when the host is a ModeListActivity; with any other host, or none, the
     * call does nothing.
     */
    private final void showActivityMessage(int message, int duration) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null && (parentActivity instanceof ModeListActivity)) {
            ((ModeListActivity) parentActivity).showSnackbar(message, duration);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no live connection the tap is reported to the user instead of handled; in both
        // cases the event is still passed to the superclass.
        if (!ConnectionMaintainService.Companion.isConnected()) {
            FragmentActivity parentActivity = getActivity();
            if (parentActivity != null && (parentActivity instanceof ModeListActivity)) {
                showActivityMessage(R.string.lostconnection, 0);
                ((ModeListActivity) parentActivity).shakeConnectionButton();
            }
        } else {
            item.getItemId();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // androidx.fragment.app.Fragment
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Code 0 comes from ensureStoragePermission. A grant sets the flag and refreshes
                // the adapter, and because getItemPosition returns POSITION_NONE the pages are
                // rebuilt as the count goes from 0 to 3. An empty results array counts as a
                // denial.
                if (!(grantResults.length == 0) && grantResults[0] == 0) {
                    this.storagePermitted = true;
                    PagerAdapter pagerAdapter = this.pagerAdapter;
                    // When the view has not been created yet there is no adapter to refresh; the
                    // adapter built later reads the flag itself.
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                showActivityMessage(R.string.permission_request, -2);
                return;
            // Code 5 is the camera request; only a denial is acted on, with a message.
            case 5:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    showActivityMessage(R.string.camera_permission_request_failed, -2);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity parentActivity = getActivity();
        // The menu and title are set only when ensureStoragePermission returns true, that is, when
        // the permission was already held at this point.
        if (parentActivity != null && ensureStoragePermission(parentActivity)) {
            setHasOptionsMenu(true);
            FragmentActivity activity = getActivity();
            // The title is set only when the host implements ActionBarHost and supplies an action
            // bar.
            ActionBarHost actionBarHost = activity instanceof ActionBarHost ? (ActionBarHost) activity : null;
            AppCompatActionBar supportActionBar = actionBarHost == null ? null : actionBarHost.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.projector);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Activity activity = getActivity();
        if (activity != null) {
            MenuInflater menuInflater = activity.getMenuInflater();
            if (menuInflater != null) {
                menuInflater.inflate(R.menu.projector, menu);
            }
        }
        // Relies on the projector menu resource, inflated above, providing the take_photo item.
        MenuItem takePhotoItem = menu.findItem(R.id.take_photo);
        takePhotoItem.setIcon(R.drawable.camera);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projector, container, false);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // A fresh adapter is built on the child fragment manager each time the view is created.
        this.pagerAdapter = new ProjectorPagerAdapter(childFragmentManager);
        View findViewById = view.findViewById(R.id.container);
        ViewPager viewPager = (ViewPager) findViewById;
        viewPager.setAdapter(this.pagerAdapter);
        View findViewById2 = view.findViewById(R.id.tabs);
        TabLayout tabs = (TabLayout) findViewById2;
        // Tab labels come from getPageTitle, and the tab strip follows count changes on the
        // adapter.
        tabs.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * Three pages in fixed order: 0 is screen sharing, 1 is photo, 2 is video. Its count depends
     * on the outer fragment's storagePermitted, so it works only inside a ProjectorFragment.
     */
    public final class ProjectorPagerAdapter extends u_2 {
        public ProjectorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // POSITION_NONE, so pages are rebuilt after notifyDataSetChanged
        @Override // androidx.viewpager.widget.PagerAdapter
        public int getItemPosition(Object object) {
            return -2;
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public CharSequence getPageTitle(int position) {
            CharSequence string;
            if (position == 0) {
                string = ProjectorFragment.this.getString(R.string.screen);
            } else if (position == 1) {
                string = ProjectorFragment.this.getString(R.string.photo);
            } else {
                // Positions beyond 2 have no title and yield null.
                string = position != 2 ? null : ProjectorFragment.this.getString(R.string.video);
            }
            return string;
        }

        // No pages until storage access is granted
        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            if (ProjectorFragment.this.getStoragePermitted()) {
                return 3;
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ScreenShareFragment();
            }
            if (position == 1) {
                return new PhotoFragment();
            }
            // Any position other than 0, 1 or 2 falls back to a screen sharing page; since
            // getCount is at most 3, the pager does not ask for such positions.
            if (position != 2) {
                return new ScreenShareFragment();
            }
            return new VideoFragment();
        }
    }

    /**
     * The private constructor leaves FACTORY as the only instance.
     */
    public static final class Factory {
        private Factory() {
        }

        public final ProjectorFragment create() {
            ProjectorFragment projectorFragment = new ProjectorFragment();
            // Every instance gets an empty arguments bundle, so getArguments returns a bundle
            // rather than null.
            projectorFragment.setArguments(new Bundle());
            return projectorFragment;
        }
    }
}
