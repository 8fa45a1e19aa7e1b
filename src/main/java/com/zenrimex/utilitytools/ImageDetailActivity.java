package com.zenrimex.presentation;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.s;
import android.support.v4.a.x;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.classroom.image.BitmapUtils;
import com.zenrimex.classroom.image.ImageLoader;
import com.zenrimex.classroom.image.cache.CacheConfig;
import com.zenrimex.classroom.network.ConnectionMaintainService;
import com.zenrimex.classroom.network.NetworkTCP;
import com.zenrimex.classroom.network.NetworkUDP;
import com.zenrimex.classroom.util.ByteUtils;
import com.zenrimex.classroom.util.ColorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Shows images from the media store in a {@link ViewPager} and sends the selected one
 * over the current connection.
 */
public class ImageDetailActivity extends android.support.v7.app.e implements x.a<Cursor> {
    /**
     * The order matters. The PROJECTION_* constants index into this array, and column 3 (_ID) is
     * read by the literal index 3 elsewhere.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media._ID};

    // column indexes into PROJECTION
    private static final int PROJECTION_TITLE = 0;
    private static final int PROJECTION_DATA = 1;
    private static final int PROJECTION_DATE_TAKEN = 2;

    private ImageLoader imageLoader;
    private ViewPager pager;
    private Cursor cursor = null;
    private TextView titleView, dateView;
    private String sqlSelection;

    ProgressBar progressBar;
    private int position = 0;
    private NetworkUDP udpNetwork;

    int backgroundColor = Color.BLACK;
    int textColor = Color.WHITE;

    private void sendImageHeader(long id, String path) throws IOException {
        // Header layout: byte 0 = type, 1..8 = image id, 9..12 = orientation in degrees. The type
        // byte is 0 here and 1 in the project branch of ImageTransferTask.
        byte[] tmpBytes = new byte[13];
        tmpBytes[0] = 0;
        byte[] idBytes = ByteUtils.longToBytes(id);
        System.arraycopy(idBytes, 0, tmpBytes, 1, 8);

        ExifInterface exif = null;
        try {

            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int orientation = 0;
        if (exif != null) {


            int exif_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Only the three rotate values map to degrees. Flips, transposes, a missing tag, or
            // Exif that could not be read all send 0.
            switch (exif_orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
            }
        }
        ByteUtils.intToBytes(orientation, tmpBytes, 9);
        // With no open stream the header is built and then dropped without an error.
        if (ConnectionMaintainService.m_inet_stream != null)
            ConnectionMaintainService.m_inet_stream.send(tmpBytes);
    }

    @Override
    public android.support.v4.content.e<Cursor> a(int id, Bundle bundle) {
        return new android.support.v4.content.d(
                this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                sqlSelection,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }


    public android.support.v7.d.b createPalette(Bitmap bm) {
        return android.support.v7.d.b.a(bm).a(0, 50, 100, 100).a();
    }

    @Override
    public void a(android.support.v4.content.e<Cursor> eLoader) {
    }

    @Override
    public void a(android.support.v4.content.e<Cursor> loader, Cursor data) {
        Log.e("dsa", "onLoadFinished: setAdapter");
        cursor = data;
        // The page count is fixed from the cursor at this point. A new cursor needs a new adapter.
        s adapter = new ImagePagerAdapter(f(), cursor.getCount());
        pager.setAdapter(adapter);
        // -1 means the intent has no starting page, and the pager stays at page 0.
        int pagerPosition = getIntent().getIntExtra("extra_image", -1);
        if (pagerPosition != -1) {
            pager.setCurrentItem(pagerPosition);
        }
        titleView.setText(cursor.getString(PROJECTION_TITLE));
        java.text.DateFormat format = DateFormat.getLongDateFormat(this);
        dateView.setText(format.format(new Date(cursor.getLong(PROJECTION_DATE_TAKEN))));


        final String path = cursor.getString(PROJECTION_DATA);


        applyPaletteColors(path);

    }

    /**
     * This can run on any thread. The decode and palette work happen on the caller's thread, and
     * only the animations are posted to the UI thread.
     */
    void applyPaletteColors(String path) {
        Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(path, 100, 100, null);
        if (bitmap != null) {
            android.support.v7.d.b palette = createPalette(bitmap);

            final android.support.v7.d.b.c swatch = palette.a();
            if (swatch != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int newBackgroundColor = ColorUtils.withAlpha(swatch.a(), 180);

                        View ab = findViewById(R.id.background);

                        // backgroundColor and textColor hold the last target colours, starting at
                        // black and white. Equal colours skip the animation, so paging between
                        // similar images does not restart it.
                        if (newBackgroundColor != backgroundColor) {
                            ObjectAnimator backgroundAnim = ObjectAnimator.ofInt(ab, "BackgroundColor",
                                    backgroundColor, newBackgroundColor);
                            backgroundAnim.setDuration(500);
                            backgroundAnim.setEvaluator(new ArgbEvaluator());
                            backgroundAnim.start();
                            backgroundColor = newBackgroundColor;
                        }

                        int newTextColor = swatch.e();
                        if (newTextColor != textColor) {
                            ObjectAnimator dateAnim = ObjectAnimator.ofInt(dateView, "TextColor",
                                    textColor, newTextColor);
                            dateAnim.setDuration(500);
                            dateAnim.setEvaluator(new ArgbEvaluator());
                            dateAnim.start();

                            ObjectAnimator titleAnim = ObjectAnimator.ofInt(titleView, "TextColor",
                                    textColor, newTextColor);
                            titleAnim.setDuration(500);
                            titleAnim.setEvaluator(new ArgbEvaluator());
                            titleAnim.start();
                            Button saveButton = (Button) findViewById(R.id.save);

                            ObjectAnimator saveAnim = ObjectAnimator.ofInt(saveButton, "TextColor",
                                    textColor, newTextColor);
                            saveAnim.setDuration(500);
                            saveAnim.setEvaluator(new ArgbEvaluator());
                            saveAnim.start();
                            textColor = newTextColor;
                        }
                    }

                });
            }
        }
    }

    private class ImagePagerAdapter extends s {

        private final int mSize;

        ImagePagerAdapter(n fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int b() {
            return mSize;
        }

        @Override
        public i a(int position) {
            // This moves the cursor that the rest of the activity also reads, so its position
            // afterwards belongs to the last page built, not to the page shown.
            cursor.moveToPosition(position);
            return ImageFragmentFactory.newInstance(cursor.getString(PROJECTION_DATA), position);
        }
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView, so the layout inflates with
        // it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        // Full screen; half the longer screen side is the image size for the loader
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, on a 1080x1920 screen the loader size is 1920 / 2 = 960.
        final int longest = (displayMetrics.heightPixels > displayMetrics.widthPixels ?
                displayMetrics.heightPixels : displayMetrics.widthPixels) / 2;

        CacheConfig cacheParams =
                new CacheConfig(this, "images");
        cacheParams.setMemoryCachePercent(0.25f);

        imageLoader = new ImageLoader(this, longest);
        imageLoader.addImageCache(f(), cacheParams);
        imageLoader.setFadeInEnabled(false);

        titleView = (TextView) findViewById(R.id.title);
        dateView = (TextView) findViewById(R.id.date);
        FloatingActionButton projectButton;
        projectButton = (FloatingActionButton) findViewById(R.id.project);

        projectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an open stream the activity closes instead of starting a transfer.
                if (ConnectionMaintainService.m_inet_stream == null) {
                    Toast.makeText(ImageDetailActivity.this, R.string.lostconnection, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    new ImageTransferTask(ImageDetailActivity.this).execute(false);
                }


            }
        });
        Button saveButton;
        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ConnectionMaintainService.m_inet_stream == null) {
                    Toast.makeText(ImageDetailActivity.this, R.string.lostconnection, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    new ImageTransferTask(ImageDetailActivity.this).execute(true);
                }


            }
        });

        // Set up ViewPager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // This keeps one page built on each side of the current one.
        pager.setOffscreenPageLimit(1);

        pager.a(new ViewPager.f() {
            @Override
            public void a(int state) {
            }

            @Override
            public void a(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void b(final int page_position) {
                Log.e("sdsa", "onPageSelected: " + page_position);
                // The cursor is moved on the UI thread and then read on the new thread, so the
                // header and colours use whatever row it holds when that thread runs.
                cursor.moveToPosition(page_position);
                position = page_position;
                // The network send and the bitmap decode stay off the UI thread.
                // applyPaletteColors posts its view changes back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendImageHeader(cursor.getLong(3), cursor.getString(PROJECTION_DATA));
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                        applyPaletteColors(cursor.getString(PROJECTION_DATA));
                    }
                }).start();

                titleView.setText(cursor.getString(PROJECTION_TITLE));
                java.text.DateFormat format = DateFormat.getLongDateFormat(ImageDetailActivity.this);
                dateView.setText(format.format(new Date(cursor.getLong(PROJECTION_DATE_TAKEN))));


            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // This must be set before ConnectTask starts. a(int, Bundle) reads it when building the
        // media query.
        sqlSelection = getIntent().getStringExtra("sqlsel");
        new ConnectTask(this).execute();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing m_inet_stream makes later button clicks and sendImageHeader see no connection.
        if (ConnectionMaintainService.m_wifi_tcp != null) {
            ConnectionMaintainService.m_wifi_tcp.cleanUp();
            ConnectionMaintainService.m_inet_stream = null;
        }
        if (udpNetwork != null) {
            udpNetwork.cleanUp();
            udpNetwork = null;
        }
        // The cache is flushed before it is closed.
        imageLoader.flushCache();
        imageLoader.closeCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.setPaused(true);

        // Pausing and stopping the loader here is undone only by setPaused(false) in onResume.
        imageLoader.stopWork();
        imageLoader.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setPaused(false);
    }

    private static class ImageTransferTask extends AsyncTask<Boolean, Double, Integer> {
        /**
         * A weak reference lets a finished activity be collected while the task runs. Each step
         * returns early once it is gone.
         */
        WeakReference<ImageDetailActivity> activityRef;

        ImageTransferTask(ImageDetailActivity imageDetailActivity) {
            this.activityRef = new WeakReference<>(imageDetailActivity);
        }

        protected Integer transfer(Boolean... inBackgrounds) {
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return 1;
            // Result codes: 1 means the activity is gone or an IOException occurred. In the save
            // branch a successful send leaves 2, while the project branch sets 0.
            int result = 2;
            // true comes from the save button and sends the type-2 packet with the file name.
            // false comes from the project button and sends the 13-byte type-1 header.
            if (inBackgrounds[0]) {
                try {
                    // The adapter moves the shared cursor whenever it builds a page, so the row
                    // for the selected page must be re-selected before reading it.
                    activity.cursor.moveToPosition(activity.position);
                    long id = activity.cursor.getLong(3);
                    String filePath = activity.cursor.getString(PROJECTION_DATA);
                    //remove path information from the filename
                    String tmpName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    // Java's "UTF-16" encoding writes a 2-byte byte-order mark before the
                    // big-endian characters, and the length sent at offset 1 counts it. For
                    // example, "a.jpg" gives 2 + 5*2 = 12 bytes, so the packet is 1 + 4 + 12 + 8 +
                    // 4 = 29 bytes.
                    byte[] tmpNameBytes = tmpName.getBytes("UTF-16");
                    // Layout: byte 0 = type 2, 1..4 = name length, 5.. = name bytes, then the
                    // 8-byte id, then the 4-byte orientation. The offsets below must follow this
                    // order.
                    byte[] transferPack = new byte[1 + 4 + tmpNameBytes.length + 8 + 4];
                    transferPack[0] = 2;
                    ByteUtils.intToBytes(tmpNameBytes.length, transferPack, 1);
                    System.arraycopy(tmpNameBytes, 0, transferPack, 5, tmpNameBytes.length);
                    byte[] idBytes = ByteUtils.longToBytes(id);
                    System.arraycopy(idBytes, 0, transferPack, 5 + tmpNameBytes.length, idBytes.length);

                    ExifInterface exif = null;
                    try {

                        exif = new ExifInterface(filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    int orientation = 0;
                    if (exif != null) {


                        int exif_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (exif_orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                orientation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                orientation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                orientation = 270;
                                break;
                            default:
                                orientation = 0;
                        }
                    }
                    ByteUtils.intToBytes(orientation, transferPack, 5 + tmpNameBytes.length + idBytes.length);
                    ConnectionMaintainService.m_inet_stream.send(transferPack);
                    // The one-byte reply overwrites byte 0 of the packet buffer. Only a reply of 1
                    // makes the size, extension and file contents follow.
                    ConnectionMaintainService.m_inet_stream.recv(transferPack, 0, 1);
                    if (transferPack[0] == 1) {
                        File file = new File(filePath);
                        long fileSize = file.length();
                        byte[] fileSizeBytes = ByteUtils.longToBytes(fileSize);
                        ConnectionMaintainService.m_inet_stream.send(fileSizeBytes);


                        // With no '.' in the path, lastIndexOf returns -1 and the whole path
                        // becomes the extension.
                        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
                        byte[] extBuffer = ext.getBytes("UTF-16");
                        // Dropping 2 bytes skips the byte-order mark, and send(extBuffer, 2,
                        // stringLen) starts after it. For example, "jpg" encodes to 8 bytes, so
                        // stringLen is 6.
                        short stringLen = (short) (extBuffer.length - 2);
                        byte[] extLenBuffer = new byte[2];
                        extLenBuffer[0] = (byte) (stringLen >> 8);
                        // The length goes out as 2 bytes, high byte first. The byte cast keeps
                        // only the low 8 bits, so for 6 this sends 0x00, 0x06.
                        extLenBuffer[1] = (byte) (stringLen << 8 >> 8);
                        ConnectionMaintainService.m_inet_stream.send(extLenBuffer);
                        ConnectionMaintainService.m_inet_stream.send(extBuffer, 2, stringLen);

                        //open the file to read
                        FileInputStream file_reader = new FileInputStream(file);
                        long totalBytes = 0;

                        // The file goes out in chunks of up to 16384 bytes. A 40000-byte file
                        // sends 16384, 16384 and 7232, publishing 0.4096, 0.8192 and 1.0.
                        byte[] bytes_read = new byte[16384];
                        int nBytesRead;
                        // An empty file ends the loop at once, so no progress is published and the
                        // division by a zero size never runs.
                        while ((nBytesRead = file_reader.read(bytes_read)) != -1) {
                            ConnectionMaintainService.m_inet_stream.send(bytes_read, 0, nBytesRead);
                            totalBytes += nBytesRead;
                            publishProgress((double) totalBytes / fileSize);
                        }

                        file_reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return 1;

                }
            } else {
                try {

                    activity.cursor.moveToPosition(activity.position);
                    long id = activity.cursor.getLong(3);
                    String filePath = activity.cursor.getString(PROJECTION_DATA);

                    byte[] tmpBytes = new byte[13];
                    tmpBytes[0] = 1;
                    byte[] idBytes = ByteUtils.longToBytes(id);
                    System.arraycopy(idBytes, 0, tmpBytes, 1, 8);

                    ExifInterface exif = null;
                    try {

                        exif = new ExifInterface(filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    int orientation = 0;
                    if (exif != null) {


                        int exif_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (exif_orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                orientation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                orientation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                orientation = 270;
                                break;
                            default:
                                orientation = 0;
                        }
                    }
                    ByteUtils.intToBytes(orientation, tmpBytes, 9);
                    ConnectionMaintainService.m_inet_stream.send(tmpBytes);
                    ConnectionMaintainService.m_inet_stream.recv(tmpBytes, 0, 1);


                    if (tmpBytes[0] == 1) {
                        File file = new File(filePath);
                        long fileSize = file.length();
                        byte[] fileSizeBytes = ByteUtils.longToBytes(fileSize);
                        ConnectionMaintainService.m_inet_stream.send(fileSizeBytes);


                        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
                        byte[] extBuffer = ext.getBytes("UTF-16");
                        short stringLen = (short) (extBuffer.length - 2);
                        byte[] extLenBuffer = new byte[2];
                        extLenBuffer[0] = (byte) (stringLen >> 8);
                        extLenBuffer[1] = (byte) (stringLen << 8 >> 8);
                        ConnectionMaintainService.m_inet_stream.send(extLenBuffer);
                        ConnectionMaintainService.m_inet_stream.send(extBuffer, 2, stringLen);

                        //open the file to read
                        FileInputStream file_reader = new FileInputStream(file);
                        long totalBytes = 0;

                        byte[] bytes_read = new byte[16384];
                        int nBytesRead;
                        while ((nBytesRead = file_reader.read(bytes_read)) != -1) {
                            ConnectionMaintainService.m_inet_stream.send(bytes_read, 0, nBytesRead);
                            totalBytes += nBytesRead;
                            publishProgress((double) totalBytes / fileSize);
                        }

                        file_reader.close();
                    }
                    result = 0;
                } catch (IOException e) {
                    e.printStackTrace();

                    result = 1;

                }
            }
            return result;
        }

        protected void showResult(Integer result) {
            super.onPostExecute(result);
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.GONE);
            switch (result) {
                // A failed transfer closes the activity. The toast uses the application context
                // because the activity is finishing.
                case 1:
                    activity.finish();
                    Toast.makeText(activity.getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();

                    break;
                case 2:
                    View ab = activity.findViewById(R.id.background);
                    break;
            }
        }

        protected void updateProgress(final Double... values) {
            super.onProgressUpdate(values);
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            // The fraction becomes a percent for the bar, whose max is set to 100 in onPreExecute.
            // For example, 0.8192 becomes 81.
            activity.progressBar.setProgress((int) (values[0] * 100));

        }

        @Override
        protected Integer doInBackground(Boolean... inBackgrounds) {
            return transfer(inBackgrounds);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);


        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressBar.setIndeterminate(false);
            activity.progressBar.setMax(100);
            activity.progressBar.setVisibility(View.VISIBLE);




        }
        @Override
        protected void onProgressUpdate(Double... values) {

            updateProgress(values);

        }
    }

    private static class ConnectTask extends AsyncTask<Void, Integer, Boolean> {
        WeakReference<ImageDetailActivity> activityRef;

        ConnectTask(ImageDetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * This returns false only on IOException. If either sendSurely fails, it still returns
         * true, and m_inet_stream keeps its earlier value.
         */
        protected Boolean connect(Void... args) {

            try {
                ImageDetailActivity activity = activityRef.get();
                if (activity == null)
                    return true;
                byte[] sendbuf = new byte[1];
                sendbuf[0] = 24;

                if (ConnectionMaintainService.m_wifi_udp.sendSurely(sendbuf)) {
                    activity.udpNetwork = new NetworkUDP(activity, 28454);
                    activity.udpNetwork.connectedServer = ConnectionMaintainService.m_wifi_udp.connectedServer;
                    sendbuf[0] = 1;
                    if (activity.udpNetwork.sendSurely(sendbuf)) {
                        // m_inet_stream is replaced only when both UDP sends succeed.
                        ConnectionMaintainService.m_wifi_tcp = new NetworkTCP(ConnectionMaintainService.m_wifi_udp.connectedServer.getINetAddress(), 28454);
                        ConnectionMaintainService.m_inet_stream = ConnectionMaintainService.m_wifi_tcp;
                        return true;
                    }

                    return true;
                } else
                    return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }


        }

        protected void showConnectResult(Boolean result) {
            super.onPostExecute(result);
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.GONE);
            // false shows a toast and closes the activity. true calls g().a with this activity,
            // which implements x.a<Cursor>.
            if (!result) {
                Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT).show();
                activity.finish();

            } else {
                activity.g().a(0, null, activity);

            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return connect(args);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showConnectResult(result);


        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.VISIBLE);


        }
    }


}
