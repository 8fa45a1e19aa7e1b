package app.connection2;

import com.zenrimex.presentation.R;

public final class StringRes {
    public static final int camera_permission_denied = R.string.camera_permission_denied;
    public static final int camera_permission_rationale = R.string.camera_permission_rationale;
    public static final int camera_permission_title = R.string.camera_permission_title;
    public static final int gyroscope_unavailable = R.string.gyroscope_unavailable;
    public static final int lan_connection_required = R.string.lan_connection_required;
    public static final int ok = R.string.ok;
    public static final int photo_upload_failed = R.string.photo_upload_failed;
    public static final int photo_upload_succeeded = R.string.photo_upload_succeeded;
    public static final int photo_uploading = R.string.photo_uploading;
}
