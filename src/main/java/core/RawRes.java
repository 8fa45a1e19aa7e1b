package core;

import com.zenrimex.presentation.R;

public final class RawRes {
    public static final int ftp_users = R.raw.users;
}
