/*
 * Displays the device's images in a swipeable full-screen pager and sends the chosen image over a
 * network connection to a server. onCreate builds the views and the thumbnail cache, then starts
 * ConnectTask, which opens a UDP and then a TCP link and, on success, starts the media-store
 * cursor loader. Its callbacks fill the pager from that cursor. Each page change sends a short
 * header for the new image and recolors the overlay from that image's palette. The two buttons
 * start ImageTransferTask, which streams the file's bytes. The header sends and the transfer share
 * inetStream under streamLock, and the pager, the page listener and the transfer task all move the
 * one shared cursor.
 */
package com.zenrimex.utilitytools;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.zenrimex.network.ConnectionMaintainService;

import app.blackboard.ImageDetailFragment;
import app.connection.SocketConnection;
import app.connection.UdpConnection;
import app.connection2.DimenRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.ViewIds;
import app.crypto.AndroidUtils;
import app.crypto.BitmapUtils;
import base.StyleRes;
import imageloader.CacheConfig;
import imageloader.ThumbnailLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Shows images from the media store in a {@link ViewPager} and sends the selected one
 * over the current connection.
 */
public class ImageDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The columns fetched for each image. Rows are read by index, and index 3, the _ID column, is
     * read directly as getLong(3) in two places.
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

    /**
     * Made in onCreate with half the longer screen side as its image size, and paused, flushed and
     * closed by the lifecycle methods further down.
     */
    private ThumbnailLoader imageLoader;
    private ViewPager pager;
    /**
     * Stays null until onLoadFinished runs. The adapter, the page listener and ImageTransferTask
     * all move this one cursor to their own row before reading it.
     */
    private Cursor cursor = null;
    private TextView titleView, dateView;
    private String sqlSelection;

    ProgressBar progressBar;
    /**
     * The index of the selected page, written in onPageSelected and read in
     * ImageTransferTask.onPreExecute to find which row to send. It starts at 0, which matches the
     * pager's first page.
     */
    private int position = 0;
    private UdpConnection udpNetwork;
    private SocketConnection inetStream;
    /**
     * Guards writes to inetStream, so a header sent from a page-change thread never interleaves
     * with the bytes of a running ImageTransferTask.
     */
    private final Object streamLock = new Object();

    /**
     * These hold the last colors applied to the overlay. They are the start values for the next
     * color animation and are compared against to skip animations that would change nothing.
     */
    int backgroundColor = Color.BLACK;
    int textColor = Color.WHITE;

    /**
     * Builds a 13-byte packet and writes it only if a stream exists. Byte 0 is tag 0, bytes 1 to 8
     * hold the id, and the orientation is written from offset 9. ImageTransferTask's non-save
     * branch uses the same layout with tag 1.
     */
    private void sendImageHeader(long id, String path) throws IOException {
        byte[] tmpBytes = new byte[13];
        tmpBytes[0] = 0;
        byte[] idBytes = AndroidUtils.longToBytes(id);
        System.arraycopy(idBytes, 0, tmpBytes, 1, 8);

        // A failure to read EXIF is only logged. exif then stays null and the orientation falls
        // back to 0.
        ExifInterface exif = null;
        try {

            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int orientation = 0;
        if (exif != null) {


            // Maps the EXIF orientation tag to clockwise degrees. Tags 6, 3 and 8 give 90, 180 and
            // 270. A missing tag (the default 0), the normal tag and the flip or transpose tags
            // all give 0.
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
        AndroidUtils.intToBytes(orientation, tmpBytes, 9);
        // This may run on a worker thread from onPageSelected. Holding streamLock makes the write
        // wait until any transfer in progress has finished with the stream.
        synchronized (streamLock) {
            if (inetStream != null)
                inetStream.write(tmpBytes);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries external images filtered by sqlSelection, which was read from the intent. The
        // selection arguments are null, so the selection string must be complete on its own, and a
        // null selection returns every image. Results come newest first by date taken, and pager
        // indexes follow this order.
        return new CursorLoader(
                this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                sqlSelection,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }


    public Palette createPalette(Bitmap bm) {
        // The palette is built only from the region left 0, top 50, right 100, bottom 100 in
        // bitmap pixels. That is the lower half of a 100 by 100 area, which is roughly where the
        // title and date overlay sits.
        return Palette.from(bm).setRegion(0, 50, 100, 100).generate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> eLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs on the UI thread after the loader delivers the cursor. The adapter's page count is
        // fixed from the cursor's row count at this moment.
        Log.e("dsa", "onLoadFinished: setAdapter");
        cursor = data;
        FragmentStatePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), cursor.getCount());
        pager.setAdapter(adapter);
        // The page to open comes from the "extra_image" intent extra. If the extra is missing, the
        // default -1 keeps the pager on page 0. If the target differs from the current page,
        // ViewPager calls onPageSelected, which records position and sends the header for that
        // page.
        int pagerPosition = getIntent().getIntExtra("extra_image", -1);
        if (pagerPosition != -1) {
            pager.setCurrentItem(pagerPosition);
        }
        // An empty cursor fails this move, so the title, date and colors are left untouched.
        if (!cursor.moveToPosition(pager.getCurrentItem()))
            return;
        titleView.setText(cursor.getString(PROJECTION_TITLE));
        java.text.DateFormat format = DateFormat.getLongDateFormat(this);
        dateView.setText(format.format(new Date(cursor.getLong(PROJECTION_DATE_TAKEN))));


        final String path = cursor.getString(PROJECTION_DATA);


        // This runs on the UI thread, so the bitmap decode and palette generation happen there as
        // well. The runOnUiThread inside applyPaletteColors then runs at once.
        applyPaletteColors(path);

    }

    /**
     * Decodes a small bitmap of the image, takes its vibrant swatch and animates the overlay
     * toward it. The decode and palette work happen on the calling thread, and only the view
     * changes are posted to the UI thread. If the decode fails or there is no vibrant swatch,
     * nothing changes.
     */
    void applyPaletteColors(String path) {
        Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(path, 100, 100, null);
        if (bitmap != null) {
            Palette palette = createPalette(bitmap);

            final Palette.Swatch swatch = palette.getVibrantSwatch();
            if (swatch != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The swatch color is given an alpha of 180 of 255, so the overlay is
                        // partly transparent. For example, an RGB of 0x336699 becomes 0xB4336699.
                        int newBackgroundColor = ColorUtils.setAlphaComponent(swatch.getRgb(), 180);

                        View ab = findViewById(ViewIds.contentLayout);

                        // ObjectAnimator resolves "BackgroundColor" to setBackgroundColor on the
                        // content layout. ArgbEvaluator blends each channel separately, because
                        // stepping the packed int directly would pass through unrelated colors.
                        if (newBackgroundColor != backgroundColor) {
                            ObjectAnimator backgroundAnim = ObjectAnimator.ofInt(ab, "BackgroundColor",
                                    backgroundColor, newBackgroundColor);
                            backgroundAnim.setDuration(500);
                            backgroundAnim.setEvaluator(new ArgbEvaluator());
                            backgroundAnim.start();
                            backgroundColor = newBackgroundColor;
                        }

                        // The date, the title and the save button all animate from the one shared
                        // textColor to the swatch's body text color over the same 500 ms, so they
                        // stay matched.
                        int newTextColor = swatch.getBodyTextColor();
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
                            Button saveButton = (Button) findViewById(ViewIds.pagerButton);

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

    /**
     * Supplies one ImageDetailFragment per cursor row, built from that row's file path and index.
     * FragmentStatePagerAdapter keeps only the saved state of pages that are off screen.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final int mSize;

        ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // This moves the shared cursor away from the selected row, which is why
            // ImageTransferTask re-selects the row by position before reading it.
            cursor.moveToPosition(position);
            return ImageDetailFragment.factory.newInstance(cursor.getString(PROJECTION_DATA), position);
        }
    }

    /**
     * Returns the loader built in onCreate. The field is null until onCreate has run.
     */
    public ThumbnailLoader getThumbnailLoader() {
        return imageLoader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(StyleRes.NoActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_detail);

        // Full screen; half the longer screen side is the image size for the loader
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fullscreen is set before the display metrics are read. The longer side is halved after
        // it is chosen, so on a 1080 by 2340 screen the loader size is 2340 / 2 = 1170.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int longest = (displayMetrics.heightPixels > displayMetrics.widthPixels ?
                displayMetrics.heightPixels : displayMetrics.widthPixels) / 2;

        CacheConfig cacheParams =
                new CacheConfig(this, "images");
        // The image cache may use a quarter of the memory-cache budget, as set through
        // CacheConfig.
        cacheParams.setMemoryCachePercent(0.25f);

        imageLoader = new ThumbnailLoader(this, longest);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        // Fade-in is switched off, so decoded images appear at once rather than fading in.
        imageLoader.setFadeInEnabled(false);

        titleView = (TextView) findViewById(ViewIds.pagerTitleText);
        dateView = (TextView) findViewById(ViewIds.pagerStatusText);
        FloatingActionButton projectButton;
        projectButton = (FloatingActionButton) findViewById(ViewIds.fab);

        // Both buttons check inetStream first. If there is no connection, they show a toast and
        // close the activity instead of starting a transfer. Passing false sends the image without
        // its file name, as tag 1.
        projectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inetStream == null) {
                    Toast.makeText(ImageDetailActivity.this, StringIds.connection_lost, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    new ImageTransferTask(ImageDetailActivity.this).execute(false);
                }


            }
        });
        Button saveButton;
        saveButton = (Button) findViewById(ViewIds.pagerButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (inetStream == null) {
                    Toast.makeText(ImageDetailActivity.this, StringIds.connection_lost, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Passing true selects the save branch of ImageTransferTask, which sends tag 2
                    // together with the file name.
                    new ImageTransferTask(ImageDetailActivity.this).execute(true);
                }


            }
        });

        // Set up ViewPager
        pager = (ViewPager) findViewById(ViewIds.viewPager);
        pager.setPageMargin((int) getResources().getDimension(DimenRes.image_detail_pager_margin));
        // Keeps one page on each side of the current page alive, so a swipe shows an image that
        // has already been loaded.
        pager.setOffscreenPageLimit(1);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int page_position) {
                Log.e("sdsa", "onPageSelected: " + page_position);
                // The cursor is moved and read on the UI thread, and the new thread gets only the
                // copied id and path.
                cursor.moveToPosition(page_position);
                position = page_position;
                // The row id and path are copied into final locals. The worker thread then uses
                // those values and never touches the cursor, which the UI thread may move later.
                final long imageId = cursor.getLong(3);
                final String imagePath = cursor.getString(PROJECTION_DATA);
                // A new thread is started for every page change. sendImageHeader can block on
                // streamLock during a transfer, and applyPaletteColors decodes a bitmap, and
                // neither should run on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendImageHeader(imageId, imagePath);
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                        applyPaletteColors(imagePath);
                    }
                }).start();

                titleView.setText(cursor.getString(PROJECTION_TITLE));
                java.text.DateFormat format = DateFormat.getLongDateFormat(ImageDetailActivity.this);
                dateView.setText(format.format(new Date(cursor.getLong(PROJECTION_DATE_TAKEN))));


            }
        });

        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        // This must be set before ConnectTask starts. onCreateLoader reads it when building the
        // media query.
        sqlSelection = getIntent().getStringExtra("sqlsel");
        // ConnectTask must run before the loader starts. The loader is only started from
        // ConnectTask's result callback, so the pager stays empty until the connection attempt
        // ends.
        new ConnectTask(this).execute();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing inetStream makes later button clicks and sendImageHeader see no connection.
        if (inetStream != null) {
            // Closes TCP first, then UDP, and nulls each field. A task that is still running can
            // therefore find no stream.
            inetStream.close();
            inetStream = null;
        }
        if (udpNetwork != null) {
            udpNetwork.close();
            udpNetwork = null;
        }
        // Writes pending cache entries out before closing the cache, so thumbnails already decoded
        // are kept.
        imageLoader.flushCache();
        imageLoader.closeCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and stopping work ends pending image loads while the activity is hidden.
        // Flushing keeps what has already been decoded.
        imageLoader.setPaused(true);

        imageLoader.stopWork();
        imageLoader.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setPaused(false);
    }

    /**
     * Sends the selected image. onPreExecute copies the row, transfer streams it on a background
     * thread while reporting progress, and showResult reacts on the UI thread. The Boolean
     * argument chooses between tag 2, which carries the file name, and tag 1, which does not.
     */
    private static class ImageTransferTask extends AsyncTask<Boolean, Double, Integer> {
        /**
         * The task holds only a weak reference, so a pending task does not keep a closed activity
         * alive. Every callback therefore checks the reference for null.
         */
        WeakReference<ImageDetailActivity> activityRef;
        private long id;
        private String filePath;

        ImageTransferTask(ImageDetailActivity imageDetailActivity) {
            this.activityRef = new WeakReference<>(imageDetailActivity);
        }

        /**
         * Returns 1 if the activity is gone or an IOException occurs. Otherwise the save branch
         * returns 2 and the other branch returns 0. The whole exchange runs under streamLock, so
         * header writes from page changes wait for it to finish.
         */
        protected Integer transfer(Boolean... inBackgrounds) {
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return 1;
            int result = 2;
            synchronized (activity.streamLock) {
            if (inBackgrounds[0]) {
                try {
                    //remove path information from the filename
                    String tmpName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    // Java's "UTF-16" encoding writes a 2-byte byte-order mark and then two bytes
                    // per char. The name "a.jpg" therefore becomes 2 + 5 * 2 = 12 bytes, and the
                    // length prefix counts the mark too.
                    byte[] tmpNameBytes = tmpName.getBytes("UTF-16");
                    // The layout is a tag byte, a 4-byte name length, the name bytes, an 8-byte id
                    // and a 4-byte orientation. For "a.jpg" that is 1 + 4 + 12 + 8 + 4 = 29 bytes.
                    byte[] transferPack = new byte[1 + 4 + tmpNameBytes.length + 8 + 4];
                    transferPack[0] = 2;
                    AndroidUtils.intToBytes(tmpNameBytes.length, transferPack, 1);
                    System.arraycopy(tmpNameBytes, 0, transferPack, 5, tmpNameBytes.length);
                    byte[] idBytes = AndroidUtils.longToBytes(id);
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
                    // The orientation goes after the name and the id, at offset 5 + name length +
                    // 8, which fills the last four bytes of the packet.
                    AndroidUtils.intToBytes(orientation, transferPack, 5 + tmpNameBytes.length + idBytes.length);
                    activity.inetStream.write(transferPack);
                    // Blocks until the server replies with one byte, reusing the first byte of
                    // transferPack. Only a reply of 1 leads on to the file data. Any other value
                    // sends nothing more and returns 2.
                    activity.inetStream.readRange(transferPack, 0, 1);
                    if (transferPack[0] == 1) {
                        File file = new File(filePath);
                        // File.length gives 0 for a file that cannot be found. The server is still
                        // sent an 8-byte size of 0, the extension follows, and the read below then
                        // fails and returns 1.
                        long fileSize = file.length();
                        byte[] fileSizeBytes = AndroidUtils.longToBytes(fileSize);
                        activity.inetStream.write(fileSizeBytes);


                        // The extension is the text after the last '.'. For "/x/img.jpeg" it is
                        // "jpeg". A path without a dot yields the whole path.
                        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
                        byte[] extBuffer = ext.getBytes("UTF-16");
                        // The length excludes the 2-byte byte-order mark. "jpg" encodes to 8
                        // bytes, so 6 is sent.
                        short stringLen = (short) (extBuffer.length - 2);
                        byte[] extLenBuffer = new byte[2];
                        extLenBuffer[0] = (byte) (stringLen >> 8);
                        // The length goes out as two big-endian bytes. The first byte is the high
                        // byte. The second keeps only the low 8 bits when cast, so 6 is sent as
                        // 0x00 0x06.
                        extLenBuffer[1] = (byte) (stringLen << 8 >> 8);
                        activity.inetStream.write(extLenBuffer);
                        // Starts at offset 2 to skip the byte-order mark, so the server receives
                        // only the stringLen bytes of big-endian characters.
                        activity.inetStream.writeRange(extBuffer, 2, stringLen);

                        //open the file to read
                        FileInputStream file_reader = new FileInputStream(file);
                        try {
                        long totalBytes = 0;

                        // The file is sent in 16 KB chunks. Each chunk is written in full before
                        // the running total is updated.
                        byte[] bytes_read = new byte[16384];
                        int nBytesRead;
                        while ((nBytesRead = file_reader.read(bytes_read)) != -1) {
                            activity.inetStream.writeRange(bytes_read, 0, nBytesRead);
                            totalBytes += nBytesRead;
                            // Progress is the fraction sent so far. After 16384 of 65536 bytes it
                            // is 0.25, which updateProgress shows as 25. An empty file gives no
                            // chunks, so no division and no progress update happen.
                            publishProgress((double) totalBytes / fileSize);
                        }

                        } finally {
                        // The finally block closes the reader even when a socket write throws. The
                        // IOException then reaches the outer catch and gives result 1.
                        file_reader.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return 1;

                }
            } else {
                try {

                    // The same 13-byte layout as sendImageHeader, with tag 1 instead of 0. The
                    // reply byte is read back into the first byte of this array.
                    byte[] tmpBytes = new byte[13];
                    tmpBytes[0] = 1;
                    byte[] idBytes = AndroidUtils.longToBytes(id);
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
                    AndroidUtils.intToBytes(orientation, tmpBytes, 9);
                    activity.inetStream.write(tmpBytes);
                    activity.inetStream.readRange(tmpBytes, 0, 1);


                    // As in the save branch, only a reply of 1 sends the size, the extension and
                    // the file body. Any other reply still ends with result 0.
                    if (tmpBytes[0] == 1) {
                        File file = new File(filePath);
                        long fileSize = file.length();
                        byte[] fileSizeBytes = AndroidUtils.longToBytes(fileSize);
                        activity.inetStream.write(fileSizeBytes);


                        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
                        byte[] extBuffer = ext.getBytes("UTF-16");
                        short stringLen = (short) (extBuffer.length - 2);
                        byte[] extLenBuffer = new byte[2];
                        extLenBuffer[0] = (byte) (stringLen >> 8);
                        extLenBuffer[1] = (byte) (stringLen << 8 >> 8);
                        activity.inetStream.write(extLenBuffer);
                        activity.inetStream.writeRange(extBuffer, 2, stringLen);

                        //open the file to read
                        FileInputStream file_reader = new FileInputStream(file);
                        try {
                        long totalBytes = 0;

                        byte[] bytes_read = new byte[16384];
                        int nBytesRead;
                        while ((nBytesRead = file_reader.read(bytes_read)) != -1) {
                            activity.inetStream.writeRange(bytes_read, 0, nBytesRead);
                            totalBytes += nBytesRead;
                            publishProgress((double) totalBytes / fileSize);
                        }

                        } finally {
                        file_reader.close();
                        }
                    }
                    result = 0;
                } catch (IOException e) {
                    e.printStackTrace();

                    result = 1;

                }
            }
            }
            return result;
        }

        /**
         * Runs on the UI thread after the transfer. The progress bar is hidden in every case. Only
         * result 1 closes the activity and shows the network-error toast. The toast uses the
         * application context, so it still shows after finish.
         */
        protected void showResult(Integer result) {
            super.onPostExecute(result);
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.GONE);
            switch (result) {
                case 1:
                    activity.finish();
                    Toast.makeText(activity.getApplicationContext(), StringIds.network_error, Toast.LENGTH_LONG).show();

                    break;
                case 2:
                    View ab = activity.findViewById(ViewIds.contentLayout);
                    break;
            }
        }

        /**
         * Converts the fraction to a whole percentage of the maximum of 100 set in onPreExecute.
         * For example, 0.999 becomes 99 because the cast truncates.
         */
        protected void updateProgress(final Double... values) {
            super.onProgressUpdate(values);
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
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
            // The adapter moves the shared cursor on this thread whenever it builds a page, so the
            // selected page's row is re-selected and read here, before the transfer starts.
            activity.cursor.moveToPosition(activity.position);
            // id and filePath are copied on the UI thread, before doInBackground starts. The
            // background thread reads only these two fields and never the shared cursor.
            id = activity.cursor.getLong(3);
            filePath = activity.cursor.getString(PROJECTION_DATA);




        }
        @Override
        protected void onProgressUpdate(Double... values) {

            updateProgress(values);

        }
    }

    /**
     * Opens the connection pair in the background. It asks the local connection's server with byte
     * 24, opens UDP on port 28454 and sends byte 1, then opens TCP to the same server address on
     * port 28454. Its result decides whether the activity loads images or closes.
     */
    private static class ConnectTask extends AsyncTask<Void, Integer, Boolean> {
        WeakReference<ImageDetailActivity> activityRef;

        ConnectTask(ImageDetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * This returns false only on IOException. If either sendToServer fails, it still returns
         * true, and inetStream keeps its earlier value.
         */
        protected Boolean connect(Void... args) {

            try {
                ImageDetailActivity activity = activityRef.get();
                if (activity == null)
                    return true;
                byte[] sendbuf = new byte[1];
                // Byte 24 goes to the server first, over the connection kept by
                // ConnectionMaintainService. The UDP link is opened only if that send succeeds.
                sendbuf[0] = 24;

                if (ConnectionMaintainService.Companion.getLocalConnection().sendToServer(sendbuf)) {
                    // The new UDP connection uses the same server as the maintained connection, so
                    // both the UDP and TCP links reach one host.
                    activity.udpNetwork = new UdpConnection(28454);
                    activity.udpNetwork.setServer(ConnectionMaintainService.Companion.getLocalConnection().getServer());
                    sendbuf[0] = 1;
                    if (activity.udpNetwork.sendToServer(sendbuf)) {
                        // inetStream is replaced only when both UDP sends succeed.
                        activity.inetStream = new SocketConnection(ConnectionMaintainService.Companion.getLocalConnection().getServer().getInetAddress(), 28454);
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

        /**
         * A true result starts the loader, and images load only after this point. A false result
         * closes the activity. A missing activity skips both.
         */
        protected void showConnectResult(Boolean result) {
            super.onPostExecute(result);
            ImageDetailActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.GONE);
            // false shows a toast and closes the activity. true calls initLoader with this activity,
            // which implements LoaderCallbacks<Cursor>.
            if (!result) {
                Toast.makeText(activity.getApplicationContext(), activity.getText(StringIds.connect_failed), Toast.LENGTH_SHORT).show();
                activity.finish();

            } else {
                activity.getSupportLoaderManager().initLoader(0, null, activity);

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
        /**
         * The progress bar shows while connecting. showConnectResult hides it again whatever the
         * result.
         */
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
