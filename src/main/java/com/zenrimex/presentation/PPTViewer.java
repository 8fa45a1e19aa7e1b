/*
 * An Android activity that shows a presentation held by a remote side, using the stream in
 * ConnectionMaintainService, and drives that presentation with mouse and keyboard reports built
 * from touches and button presses. On creation it sets up two image loaders, the views and their
 * listeners, then starts LoadInfoTask. LoadInfoTask fetches the slide size and the speaker notes
 * and, on success, starts LoadImagesTask. LoadImagesTask downloads each slide image into a cache
 * directory and computes the letterbox offsets and scaled size that onTouchEvent uses to map
 * screen touches into remote slide coordinates. Both adapters read the shared notes and imagePaths
 * arrays, and currentPage is shared by the pager callback, ThumbAdapter and the clear button.
 */
package com.zenrimex.presentation;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v4.a.s;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrimex.classroom.bitmap.ImageLoader;
import com.zenrimex.classroom.bitmap.cache.CacheConfig;
import com.zenrimex.classroom.input.KeyboardSender;
import com.zenrimex.classroom.input.MouseSender;
import com.zenrimex.classroom.util.ByteUtils;
import com.zenrimex.classroom.util.CacheDirs;
import com.zenrimex.classroom.controls.ControlConfig;
import com.zenrimex.classroom.controls.OverlayView;
import com.zenrimex.classroom.network.ConnectionMaintainService;
import com.zenrimex.classroom.ui.ImageViewEx;
import com.zenrimex.classroom.ui.ViewPagerEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Holds all per-session state; the two background tasks write the slide fields directly, and the
 * adapters report zero pages until notes is set.
 */
public class PPTViewer extends android.support.v7.app.e {
    private RecyclerView thumbList = null;
    private ViewPagerEx pager = null;

    /**
     * Read from the launching intent; the start and page-change commands cast it to a single byte,
     * while image requests write it as a four-byte int.
     */
    private int presentationId = 0;
    /**
     * Absolute paths of the downloaded slide images, indexed by page; entries stay null until
     * LoadImagesTask reaches that page.
     */
    private String[] imagePaths;
    /**
     * Its length is the page count for both adapters; while it is null both adapters report zero
     * items.
     */
    private String[] notes;
    /**
     * Size of the slide on the remote side; onTouchEvent divides by these to scale coordinates
     * into the 0..65535 range.
     */
    private int slideWidth, slideHeight;
    /**
     * Where the letterboxed image starts inside the remote slide; one of the two is always 0,
     * depending on which dimension fills the slide.
     */
    private int offsetX, offsetY;
    /**
     * Size of the slide image after it is fitted into slideWidth by slideHeight while keeping its
     * aspect ratio.
     */
    private int scaledWidth, scaledHeight;

    /**
     * Index of the page the pager and the thumbnail list treat as selected.
     */
    private int currentPage = 0;

    ProgressBar progressBar; // 加载进度条

    private ImageLoader slideLoader, thumbLoader;

    /**
     * Toggled by the play button; it decides which buttons are visible and whether paging or tool
     * changes also send commands.
     */
    private boolean presenting = false;
    private MouseSender mouseSender = null;
    private KeyboardSender keySender = null;
    private OverlayView overlay;
    private int toolMode = 0; //0 正常, 1 绘图, 2 游标

    private ImageButton playButton, cursorButton, penButton, clearButton;
    private TextView noteView;
    private ImageViewEx currentImageView;

    /**
     * Screen-space rectangle covered by the drawn slide image, built for each touch in
     * onTouchEvent.
     */
    private class ScreenBounds {
        private float left, top;
        private float right, bottom;
    }

    /**
     * Hides the overlay and resets the tool before queuing the command. The play button calls this
     * while presenting is still false, so the mode-0 key combination is not sent on the first
     * start. The 6-byte command holds an opcode, the id as one byte, and the page as an int at
     * offset 2. It is sent on a new thread, and a send failure is only printed.
     */
    private void startPresentation(final int presentationId, final int page) {
        overlay.setVisibility(View.GONE);
        toolMode = 0;
        applyToolMode();

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = new byte[6];
                cmd[0] = 5;
                cmd[1] = (byte) presentationId;
                ByteUtils.writeInt(page, cmd, 2);
                try {
                    ConnectionMaintainService.m_inet_stream.send(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        pager.requestLayout();
    }

    /**
     * Uses the same 6-byte layout as startPresentation with a different opcode. setCurrentPage
     * calls it on every page change, whether or not a presentation is running.
     */
    private void sendPageChange(final int presentationId, final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = new byte[6];
                cmd[0] = 4;
                cmd[1] = (byte) presentationId;
                ByteUtils.writeInt(page, cmd, 2);
                try {
                    ConnectionMaintainService.m_inet_stream.send(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * While presenting, the thumbnail list is hidden and the pen and clear buttons are shown; the
     * cursor button and the notes view are not touched here.
     */
    private void updatePresentButtons() {
        if (presenting) {
            thumbList.setVisibility(View.GONE);
            penButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.im_stop);
        } else {
            thumbList.setVisibility(View.VISIBLE);
            penButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36px);
        }
    }

    /**
     * Sends a one-byte command on a background thread, then resets the local state. presenting is
     * cleared before applyToolMode runs, so mode 0 sends no key combination here.
     */
    private void stopPresentation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = new byte[1];
                cmd[0] = 6;
                try {
                    ConnectionMaintainService.m_inet_stream.send(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        presenting = false;
        updatePresentButtons();
        thumbList.a(currentPage);
        toolMode = 0;
        applyToolMode();
        pager.requestLayout();
    }

    /**
     * 按 toolMode 切换工具: 0 普通鼠标, 1 点笔, 2 激光笔
     */
    private void applyToolMode() {
        // Paging is enabled only in mode 0, so in pen and cursor modes swipes reach the drawing
        // and pointer handling instead of changing slides. The active tool's button is tinted with
        // the secondary color. Unlike modes 0 and 2, mode 1 sends its key combination whether or
        // not a presentation is running.
        switch (toolMode) {
            case 0: //普通鼠标
                if (presenting) {
                    keySender.setKey(224); //send "Ctrl"
                    keySender.setKey(4); //send "A"
                    keySender.send();
                    // Each combination is sent as one report and then followed by a report with
                    // key 0.
                    keySender.setKey(0);
                    keySender.send();
                }
                cursorButton.clearColorFilter();
                penButton.clearColorFilter();
                pager.setPageEnable(true);
                break;
            case 1: //点笔
                keySender.setKey(224); //send Ctrl press for pen
                keySender.setKey(19); //send "P" press for pen
                keySender.send();
                keySender.setKey(0);
                keySender.send();
                penButton.setColorFilter(android.support.v4.content.c.c(this, R.color.secondaryColor));
                cursorButton.clearColorFilter();
                pager.setPageEnable(false);
                break;
            case 2: //激光笔
                if (presenting) {
                    keySender.setKey(224);
                    keySender.setKey(4);
                    keySender.send();
                    keySender.setKey(0);
                    keySender.send();
                }
                cursorButton.setColorFilter(android.support.v4.content.c.c(this, R.color.secondaryColor));
                penButton.clearColorFilter();
                pager.setPageEnable(false);
        }
    }

    public ImageLoader getSlideLoader() {
        return slideLoader;
    }

    @Override
    public void onBackPressed() {
        if (presenting)
            stopPresentation();
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the views that are created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        // Requires the intent to carry extras; without the "presentation id" key, Bundle.getInt
        // yields 0.
        presentationId = getIntent().getExtras().getInt("presentation id");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Slides are sized to half the longer screen side, e.g. a 1080x1920 screen gives 960;
        // thumbnails use a tenth of the width, e.g. 108.
        int longer = displayMetrics.heightPixels > displayMetrics.widthPixels
                ? displayMetrics.heightPixels
                : displayMetrics.widthPixels;
        final int slideSize = longer / 2;
        CacheConfig slideCacheConfig = new CacheConfig(this, "images");
        // The slide cache takes 25% of memory and the thumbnail cache takes 10%.
        slideCacheConfig.setMemCacheSizePercent(0.25f);
        slideLoader = new ImageLoader(this, slideSize);
        slideLoader.addImageCache(f(), slideCacheConfig);
        slideLoader.setImageFadeIn(true);
        // Both caches are cleared here and in onDestroy, and CacheDirs.clear empties the download
        // directory, so each session works from freshly downloaded files.
        slideLoader.clearCache();

        CacheConfig thumbCacheConfig = new CacheConfig(this, "thumbs");
        thumbCacheConfig.setMemCacheSizePercent(0.1f);
        thumbLoader = new ImageLoader(this, displayMetrics.widthPixels / 10);
        thumbLoader.addImageCache(f(), thumbCacheConfig);
        thumbLoader.setImageFadeIn(true);
        thumbLoader.clearCache();

        CacheDirs.clear(this);

        // m_itype picks between the default sender constructors and the ones given an explicit
        // byte.
        if (ConnectionMaintainService.m_itype == 1)
            mouseSender = new MouseSender();
        else
            mouseSender = new MouseSender((byte) 9);
        if (ConnectionMaintainService.m_itype == 1)
            keySender = new KeyboardSender();
        else
            keySender = new KeyboardSender((byte) 8);

        setContentView(R.layout.ppt_viewer);

        // The overlay is a translucent black layer (alpha 100 of 255) inserted at index 0 of
        // touch_pad, behind the pad's other children. It stays hidden except in cursor mode while
        // not presenting.
        overlay = new OverlayView(this, 0, 0, 1.0f, 1.0f);
        overlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
        overlay.setTouchEnabled(true);
        if (ConnectionMaintainService.m_itype != 1)
            ControlConfig.DeviceMode.instance.setMode((byte) 16);
        else
            ControlConfig.DeviceMode.instance.setMode((byte) 2);
        ViewGroup vg = (ViewGroup)findViewById(R.id.touch_pad);
        vg.addView(overlay, 0);
        overlay.setVisibility(View.GONE);

        playButton = (ImageButton)findViewById(R.id.play);
        // startPresentation runs before presenting is set, so its tool reset sends no key
        // combination.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenting) {
                    stopPresentation();
                } else {
                    startPresentation(presentationId, currentPage);
                    presenting = true;
                    updatePresentButtons();
                }
            }
        });
        cursorButton = (ImageButton)findViewById(R.id.cursor);
        // Toggles between modes 2 and 0. The overlay is shown or hidden only when not presenting;
        // while presenting it stays hidden.
        cursorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toolMode == 2) {
                    toolMode = 0;
                    if (!presenting) overlay.setVisibility(View.GONE);
                } else {
                    toolMode = 2;
                    if (!presenting) overlay.setVisibility(View.VISIBLE);
                }
                applyToolMode();
            }
        });
        penButton = (ImageButton)findViewById(R.id.pen);
        // Toggles between modes 1 and 0; from cursor mode (2) a press switches straight to the
        // pen.
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolMode = (toolMode == 1) ? 0 : 1;
                applyToolMode();
            }
        });
        clearButton = (ImageButton)findViewById(R.id.clear);
        // Sends the key report and then a report with key 0 to the remote side, then clears the
        // local strokes on the current page's image. It finds the page view by using currentPage
        // as the view id.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keySender.setKey(8);//send "E"
                keySender.send();
                keySender.setKey(0);
                keySender.send();

                View pageView = pager.findViewById(currentPage);
                ImageViewEx imageView = (ImageViewEx) pageView.findViewById(R.id.imageView);
                imageView.clearStrokes();
            }
        });

        thumbList = (RecyclerView) findViewById(R.id.thumb_list);
        // Thumbnail decoding is paused only while the list is settling after a fling and resumes
        // in any other scroll state.
        thumbList.a(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                    thumbLoader.setPauseWork(true);
                else
                    thumbLoader.setPauseWork(false);
            }
        });
        thumbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        thumbAdapter = new ThumbAdapter();
        thumbList.setAdapter(thumbAdapter);

        pager = (ViewPagerEx)findViewById(R.id.ppt_pager);
        // Each tap on the pager sends a report with the first flag set and then one with it
        // cleared, both at coordinates 0,0.
        pager.setOnClickListenerEx(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mouseSender.send(true, false, false, 0, 0);
                mouseSender.send(false, false, false, 0, 0);
            }
        });
        pagerAdapter = new SlideAdapter(f());
        pager.setAdapter(pagerAdapter);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Keeps one page on each side of the current one alive, so neighbouring slides are already
        // loaded when swiped to.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(0);
        pager.a(new ViewPager.f() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void a(int position) {

            }

            // When a page is selected, a running presentation is restarted at that page, the notes
            // view is updated, and setCurrentPage sends the page change and moves the highlight.
            // Because currentPage now equals position, the lookup finds the new page's view. If no
            // view is found, currentImageView keeps its previous value.
            @Override
            public void b(int position) {
                if (presenting) {
                    startPresentation(presentationId, position);
                }
                noteView.setText(notes[position]);
                thumbAdapter.setCurrentPage(position);
                thumbList.a(currentPage);

                View pageView = pager.findViewById(currentPage);
                if (pageView != null) {
                    currentImageView = (ImageViewEx) pageView.findViewById(R.id.imageView);
                }
            }
        });
        noteView = (TextView)findViewById(R.id.pptv_note);
        updatePresentButtons();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Started last, after every view it touches (progress bar, adapters) has been assigned.
        new LoadInfoTask(this).execute(presentationId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        slideLoader.clearCache();
        thumbLoader.clearCache();
        CacheDirs.clear(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        slideLoader.setExitTasksEarly(true);
        slideLoader.flushCache();
        thumbLoader.setExitTasksEarly(true);
        thumbLoader.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        slideLoader.setExitTasksEarly(false);
        thumbLoader.setExitTasksEarly(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentImageView != null) {
            int[] location = new int[2];
            currentImageView.getLocationOnScreen(location);
            Matrix matrix = currentImageView.getImageMatrix();
            Drawable drawable = currentImageView.getDrawable();
            Rect drawableRect = drawable.getBounds();
            float[] values = new float[9];
            matrix.getValues(values);
            ScreenBounds bounds = new ScreenBounds();
            bounds.left = values[2] + location[0];
            bounds.top = values[5] + location[1];
            bounds.right = bounds.left + drawableRect.width() * values[Matrix.MSCALE_X];
            bounds.bottom = bounds.top + drawableRect.height() * values[Matrix.MSCALE_X];

            // The bounds are strict, so touches on or outside the image edge are ignored entirely,
            // including an ACTION_UP that ends outside it.
            if (event.getX() > bounds.left
                    && event.getX() < bounds.right
                    && event.getY() > bounds.top
                    && event.getY() < bounds.bottom) {

                float paddingX = event.getX() - bounds.left;
                float paddingY = event.getY() - bounds.top;

                float scaledPaddingX = paddingX
                        / (bounds.right - bounds.left) * scaledWidth;
                float x = offsetX + scaledPaddingX;

                float scaledPaddingY = paddingY
                        / (bounds.bottom - bounds.top) * scaledHeight;
                float y = offsetY + scaledPaddingY;

                // getAction is compared without masking, so multi-touch pointer actions match no
                // case and send nothing.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (toolMode == 2)//Cursor mode : send mouse absolute
                            mouseSender.send(false, false, false,
                                    (int) (x / slideWidth * 65535.0f),
                                    (int) (y / slideHeight * 65535.0f));
                        else //otherwise press the button at that position
                            mouseSender.send(true, false, false,
                                    (int) (x / slideWidth * 65535.0f),
                                    (int) (y / slideHeight * 65535.0f));
                        break;
                    case MotionEvent.ACTION_UP:
                        mouseSender.send(false, false, false,
                                (int) (x / slideWidth * 65535.0f),
                                (int) (y / slideHeight * 65535.0f));
                        break;
                }

                // In pen mode the event also goes to the image view for local drawing, after the
                // mouse report has already been sent.
                if (toolMode == 1) //drawing mode: draw lines
                    currentImageView.handleTouch(event);
            }
        }
        // Returns false, so the event is never reported as consumed.
        return false;
    }


    private SlideAdapter pagerAdapter;
    /**
     * Gives one page per note, each built from that page's image path, which is null until
     * LoadImagesTask has downloaded it; the second notifying pass supplies the real paths.
     */
    private class SlideAdapter extends s {
        SlideAdapter(android.support.v4.a.n fm) {
            super(fm);
        }

        @Override
        public i a(int position) {
            return SlideFragment.newInstance(imagePaths[position], position);
        }

        @Override
        public int b() {
            return notes == null ? 0 : notes.length;
        }

        @Override
        public int a(Object object) {
            return -2; // recreate pages whenever the data set changes
        }
    }

    private ThumbAdapter thumbAdapter;
    /**
     * Binds one row per note and serves as the click listener for every row it inflates.
     */
    class ThumbAdapter extends RecyclerView.a<ThumbAdapter.ThumbHolder> implements View.OnClickListener {
        @Override
        public int a() {
            return notes == null ? 0 : notes.length;
        }

        @Override
        public ThumbHolder b(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ppt_thumb_item, parent, false);
            view.setOnClickListener(this);

            return new ThumbHolder(view);
        }

        @Override
        public void a(ThumbHolder holder, int position) {
            holder.pageNumber.setText(String.valueOf(position + 1));
            // Between the two tasks the list is refreshed while imagePaths entries are still null,
            // so early binds pass null paths to the loader.
            thumbLoader.loadImage(0, imagePaths[position], holder.thumbImage);

            // Only the row at currentPage gets the selection background and primary color; every
            // other row is reset, because recycled rows may still carry the highlight.
            if (position == currentPage) {
                holder.a.setBackgroundResource(R.drawable.pptview_selbg);
                holder.pageNumber.setTextColor(android.support.v4.content.c.c(PPTViewer.this, R.color.primaryColor));
            } else {
                holder.a.setBackgroundResource(0);
                holder.pageNumber.setTextColor(android.support.v4.content.c.c(PPTViewer.this, R.color.primaryTextColor));
            }
        }

        class ThumbHolder extends RecyclerView.w {
            ImageView thumbImage;
            TextView pageNumber;

            ThumbHolder(View itemView) {
                super(itemView);
                thumbImage = (ImageView)itemView.findViewById(R.id.thumb);
                pageNumber = (TextView)itemView.findViewById(R.id.id);
            }
        }

        /**
         * Sends a page change each time, even when not presenting. It then records the new page
         * between two calls of c, the first with the old index and the second with the new one.
         */
        void setCurrentPage(int page) {
            sendPageChange(presentationId, page);
            c(currentPage);
            currentPage = page;
            c(currentPage);
        }

        @Override
        public void onClick(View v) {
            // Takes the index of the clicked row, makes it the current page, then moves the pager
            // to it.
            int index = thumbList.f(v);
            thumbAdapter.setCurrentPage(index);
            pager.a(index, true);
        }
    }

    /**
     * Holds the activity only through a WeakReference, and each callback checks it for null so a
     * destroyed activity is not touched.
     */
    private static class LoadInfoTask extends AsyncTask<Integer, Void, Boolean> {
        WeakReference<PPTViewer> viewerRef;

        LoadInfoTask(PPTViewer viewer) {
            viewerRef = new WeakReference<>(viewer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PPTViewer viewer = viewerRef.get();
            if (viewer != null) {
                viewer.progressBar.setVisibility(View.VISIBLE);
                viewer.progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            PPTViewer viewer = viewerRef.get();
            if (viewer == null) return false;
            try {
                int presentationId = params[0];
                byte[] cmd = new byte[3];
                cmd[0] = 3;
                if (ConnectionMaintainService.m_itype == 1)
                    cmd[1] = 3;
                else
                    cmd[1] = 2;
                cmd[2] = (byte)presentationId;
                ConnectionMaintainService.m_inet_stream.send(cmd);
                viewer.slideWidth = ConnectionMaintainService.m_inet_stream.receiveInteger();
                // The inner catch only prints and rethrows, so the outer catch still returns
                // false.
                try {
                    viewer.slideHeight = ConnectionMaintainService.m_inet_stream.receiveInteger();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                int imgCount = ConnectionMaintainService.m_inet_stream.receiveInteger();
                if (imgCount < 0)
                    throw new IOException("Invalid slide count: " + imgCount);
                viewer.notes = new String[imgCount];
                viewer.imagePaths = new String[imgCount];
                for (int i = 0; i < imgCount; i++) {
                    int noteLen = ConnectionMaintainService.m_inet_stream.receiveInteger();
                    if (noteLen < 0)
                        throw new IOException("Invalid note length: " + noteLen);
                    if (noteLen > 0) {
                        byte[] noteBytes = new byte[noteLen];
                        ConnectionMaintainService.m_inet_stream.receiveTargetSize(noteBytes, noteLen);
                        viewer.notes[i] = new String(noteBytes, "UTF-16LE");
                    } else {
                        viewer.notes[i] = viewer.getText(R.string.ppt_nonote).toString();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            PPTViewer viewer = viewerRef.get();
            if (viewer != null) {
                viewer.progressBar.setVisibility(View.GONE);
                if (result) {
                    viewer.pagerAdapter.c();
                    viewer.thumbAdapter.e();
                    new LoadImagesTask(viewer).execute();
                } else {
                    viewer.finish();
                }
            }
        }
    }

    private static class LoadImagesTask extends AsyncTask<Void, Double, Boolean> {
        WeakReference<PPTViewer> viewerRef;

        LoadImagesTask(PPTViewer viewer) {
            viewerRef = new WeakReference<>(viewer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PPTViewer viewer = viewerRef.get();
            if (viewer != null) {
                viewer.progressBar.setVisibility(View.VISIBLE);
                viewer.progressBar.setIndeterminate(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            PPTViewer viewer = viewerRef.get();
            if (viewer == null) return false;
            try {
                byte[] temp = new byte[9];
                temp[0] = 1;
                File cacheDir = CacheDirs.getDir(viewer);
                for (int i = 0; i < viewer.notes.length; i++) {
                    ByteUtils.writeInt(viewer.presentationId, temp, 1);
                    ByteUtils.writeInt(i, temp, 5);
                    ConnectionMaintainService.m_inet_stream.send(temp);
                    int fileLen = ConnectionMaintainService.m_inet_stream.receiveInteger();

                    int recvTotalLen = 0;
                    int byteRecv = 0;
                    byte[] fileBuffer = new byte[10240];
                    File imgFile = new File(cacheDir.getAbsolutePath(), String.valueOf(viewer.presentationId) + String.valueOf(i) + ".jpg");
                    viewer.imagePaths[i] = imgFile.getAbsolutePath();
                    FileOutputStream fos = new FileOutputStream(imgFile);
                    try {
                        // Loops until the running total reaches fileLen; a length of 0 leaves an
                        // empty file, and each chunk is written and flushed as it arrives.
                        while (recvTotalLen < fileLen) {
                            byteRecv = ConnectionMaintainService.m_inet_stream.recv(fileBuffer);
                            recvTotalLen += byteRecv;

                            fos.write(fileBuffer, 0, byteRecv);
                            fos.flush();
                        }
                    } finally {
                        fos.close();
                    }
                    // Reported as a fraction of pages done, e.g. 3 of 12 gives 0.25, shown as 25
                    // by onProgressUpdate.
                    publishProgress((double)(i + 1) / viewer.notes.length);
                }

                // Only the first image's size is decoded, with inJustDecodeBounds so no pixels are
                // loaded, and every slide is assumed to share that aspect ratio; 800x600 is the
                // fallback.
                int originWidth = 800, originHeight = 600;
                if (viewer.imagePaths[0] != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(viewer.imagePaths[0], options);
                    originWidth = options.outWidth;
                    originHeight = options.outHeight;
                }
                // Fits the image into the slide by comparing aspect ratios. Example for the first
                // branch: a 1024x768 image in a 1600x900 slide gives scaledWidth = 1024*900/768 =
                // 1200 and offsetX = 200. Example for the second branch: a 1920x800 image gives
                // scaledHeight = 800*1600/1920 = 666 with integer division, and offsetY = 117.
                if ((float)originWidth / (float)originHeight <= (float)viewer.slideWidth / (float)viewer.slideHeight) {
                    viewer.offsetY = 0;
                    viewer.scaledHeight = viewer.slideHeight;
                    viewer.scaledWidth = originWidth * viewer.slideHeight / originHeight;
                    viewer.offsetX = (int)(((float)viewer.slideWidth - viewer.scaledWidth) / 2.0f);
                } else {
                    viewer.offsetX = 0;
                    viewer.scaledWidth = viewer.slideWidth;
                    viewer.scaledHeight = originHeight * viewer.slideWidth / originWidth;
                    viewer.offsetY = (int)(((float)viewer.slideHeight - viewer.scaledHeight) / 2.0f);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            PPTViewer viewer = viewerRef.get();
            if (viewer != null)
                viewer.progressBar.setProgress((int)(values[0] * 100));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            PPTViewer viewer = viewerRef.get();
            if (viewer != null) {
                viewer.progressBar.setVisibility(View.GONE);
                if (!result) {
                    viewer.finish();
                    return;
                }
                viewer.noteView.setText(viewer.notes[0]);
                viewer.pagerAdapter.c();
                viewer.thumbAdapter.e();
            }
        }
    }

}
