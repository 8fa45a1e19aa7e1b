/*
 * Lets the user page through a remote presentation's slides and tells the remote side which slide
 * is selected. onCreate sets up a ViewPager and starts ConnectServerTask, which handshakes over
 * m_inet, picks the stream (a TCP connection for m_itype 1, otherwise m_bth) and reads the page
 * titles. setupPages then builds a placeholder image and a dot per page, and RefreshImagesTask
 * fetches each page image in order and swaps it in. The connection fields are static in
 * ConnectionMaintainService, so this activity shares them and clears m_inet_stream in onDestroy.
 */
package com.zenrimex.classroom.utilitytools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.classroom.core.R;
import com.zenrimex.classroom.network.NetworkTCP;
import com.zenrimex.classroom.ui.ConnectProgressDialog;
import com.zenrimex.classroom.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import static com.zenrimex.classroom.network.ConnectionMaintainService.m_bth;
import static com.zenrimex.classroom.network.ConnectionMaintainService.m_inet;
import static com.zenrimex.classroom.network.ConnectionMaintainService.m_inet_stream;
import static com.zenrimex.classroom.network.ConnectionMaintainService.m_itype;
import static com.zenrimex.classroom.network.ConnectionMaintainService.m_wifi_tcp;
import static com.zenrimex.classroom.network.ConnectionMaintainService.m_wifi_udp;

public class PPTSelector extends AppCompatActivity {

    /**
     * One entry per page, sized in receiveTitles; holds the placeholder first and the decoded
     * slide image after refresh.
     */
    private Bitmap[] pageBitmaps;

    /**
     * Backs ImagePagerAdapter; list position equals page index and equals the view id set in
     * setupPages.
     */
    private List<ImageView> pageViews;
    private List<View> dotViews;
    private String[] pageTitles;

    private TextView titleView;

    private ImagePagerAdapter pagerAdapter;


    public boolean initialized = false;

    /**
     * At most one dialog is shown at a time; each stage dismisses and nulls it before showing the
     * next.
     */
    private ConnectProgressDialog progressDialog = null;

    // Kept so that onDestroy can cancel them before it drops the stream that they read.
    private ConnectServerTask connectToServerTask = null;
    private RefreshImagesTask refreshImagesTask = null;



    /**
     * Sends the two-byte command {2, index} on a new thread, because Android rejects network I/O
     * on the main thread. The page count arrives as one non-negative signed byte, so indices stay
     * within 0..126 and fit the single byte.
     */
    private void sendPageChange(final int index)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = {2, (byte)index};
                try {
                    m_inet_stream.send(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Loops because one recv may return fewer bytes than asked; each read is capped at 8192 bytes.
     * Example: length 20000 reads 8192, 8192, then 3616. A length of 0 skips the loop and returns
     * an empty array; a negative length or end of stream throws.
     */
    private static byte[] recvFully(int length) throws IOException
    {
        if (length < 0)
            throw new IOException("Invalid length: " + length);
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = m_inet_stream.recv(chunk, 0, Math.min(chunkSize, remaining));
            if (n < 0)
                throw new IOException("Connection closed");
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Protocol: send command 0, read one count byte, then for each page a 4-byte length followed
     * by that many bytes of UTF-16LE text. For example, the title "Intro" has length 10. A count
     * byte above 127 reads as negative and is rejected.
     */
    private void receiveTitles() throws IOException
    {
        byte[] buf = {0};

        m_inet_stream.send(buf);

        byte[] recvBuf = recvFully(1);

        if (recvBuf[0] < 0)
            throw new IOException("Invalid page count: " + recvBuf[0]);

        // Both arrays are replaced here, so the empty pageTitles set in onCreate is only used
        // until a connection succeeds.
        pageBitmaps = new Bitmap[recvBuf[0]];
        pageTitles = new String[recvBuf[0]];

        for(int i=0;i<recvBuf[0];++i)
        {
            byte[] titleLen = recvFully(4);
            int nTitleLen = ByteUtils.readInt(titleLen, 0);
            byte[] strArray = recvFully(nTitleLen);
            pageTitles[i] = new String(strArray, "UTF-16LE");
        }
    }

    /**
     * Touches views, so it must run on the UI thread; it is called from onPostExecute. Returns the
     * page count, which decides whether images are fetched.
     */
    private int setupPages()
    {
        LinearLayout dotsGroup = (LinearLayout) findViewById(R.id.pptsel_dots);
        dotsGroup.removeAllViews();

        dotViews.clear();
        pageViews.clear();

        TextView tvTips = (TextView) findViewById(R.id.pptsel_msg);

        if(pageTitles.length > 0) {
            // Tells the remote side to show page 0, matching the pager's first position and the
            // focused first dot.
            sendPageChange(0);
            // Zeroing the layout size hides the tips text without removing it; it is only shown
            // when no pages exist.
            tvTips.getLayoutParams().width = 0;
            tvTips.getLayoutParams().height = 0;

            for(int i=0;i<pageTitles.length;++i)
            {
                View dotView = getLayoutInflater().inflate(R.layout.ppt_dot_view, null);

                if(i==0) {
                    titleView.setText(pageTitles[i]);
                    dotView.setBackgroundResource(R.drawable.dot_focused);
                }
                else
                    dotView.setBackgroundResource(R.drawable.dot_normal);

                dotViews.add(dotView);
                dotsGroup.addView(dotView, ByteUtils.dpToPx(this, 5.0f), ByteUtils.dpToPx(this, 5.0f));
                // Spacers go only between dots, so n pages give n dots and n-1 spacers; for
                // example, 3 pages give 3 dots and 2 spacers.
                if(i != pageTitles.length-1)
                {
                    View space = new View(this);
                    dotsGroup.addView(space, ByteUtils.dpToPx(this, 3.0f), 0);
                }

                // Generic file icon shown until RefreshImagesTask decodes the real slide image for
                // this index.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ppt_file);
                pageBitmaps[i] = bmp;

                ImageView imgView = new ImageView(this);
                imgView.setImageBitmap(bmp);
                imgView.setId(i);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                pageViews.add(imgView);

            }
        }
        else
        {
            tvTips.setText(R.string.ppt_notfound);
        }
        // getCount reads pageViews.size(), so the pager only learns the new page count through
        // this notification.
        pagerAdapter.notifyDataSetChanged();

        return pageTitles.length;
    }

    private class ConnectServerTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Builds an 11-byte hello packet: 0x17, a mode byte, and the screen width and height as
         * 4-byte ints at offsets 2 and 6. Mode 3 with a 1 s UDP receive timeout is used for
         * m_itype 1; mode 2 is used otherwise. The loop resends until it gets the 0x04 ack. Five
         * timeouts end the loop, and any other I/O error aborts it. A reply byte other than 0x04
         * is not counted as an attempt, so the packet is simply resent.
         */
        protected Boolean connectToServer(Integer... params)
        {
            byte[] recv = new byte[1];

            byte[] bytesToSend = new byte[11];
            byte cmdByte;
            bytesToSend[0] = 0x17;
            if (m_itype == 1) {
                cmdByte = 0x03;
                m_wifi_udp.setRecvTimeout(1000);
            } else {
                cmdByte = 0x02;
            }
            bytesToSend[1] = cmdByte;
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            ByteUtils.writeInt(dm.widthPixels, bytesToSend, 2);
            ByteUtils.writeInt(dm.heightPixels, bytesToSend, 6);

            Boolean connected = false;
            int attempt_time = 0;

            do{
                try {
                    m_inet.send(bytesToSend);
                } catch (IOException e) {
                    e.printStackTrace();
                }


                try{
                    m_inet.recv(recv);
                    if(recv[0]==0x04) { // acknownledged
                        connected = true;
                        break;
                    }
                } catch(SocketTimeoutException e) {
                    e.printStackTrace();
                    attempt_time++;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

            }while(attempt_time < 5);

            // Checking isCancelled here keeps a destroyed activity from opening the data stream
            // after a late handshake.
            if(!connected || isCancelled())
            {
                return false;
            }

            if (m_itype == 1) {
                try {
                    // The TCP stream goes to the address that answered the UDP handshake, port
                    // 28452. It is stored in m_wifi_tcp so that onDestroy can clean it up.
                    m_wifi_tcp = new NetworkTCP(m_wifi_udp.connectedServer.getINetAddress(), 28452);
                    m_inet_stream = m_wifi_tcp;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                m_inet_stream = m_bth;
            }

            try {
                receiveTitles();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;

        }

        /**
         * Runs on the UI thread via onPostExecute. On success it swaps the connect dialog for a
         * progress dialog used by the image fetch. When there are no pages, it dismisses that
         * dialog at once because no fetch is started. On failure it shows a toast and closes the
         * activity.
         */
        protected void onConnected(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result) {
                progressDialog = ByteUtils.showProgress(PPTSelector.this, null, true, false);
                int plen = setupPages();
                if (plen > 0) {
                    refreshImagesTask = new RefreshImagesTask();
                    refreshImagesTask.execute(0);
                }
                else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }


            } else {
                Toast.makeText(getApplicationContext(),
                        getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return connectToServer(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnected(result);
        }
    }


    /**
     * The pages are prebuilt ImageViews. instantiateItem adds one and returns the view itself as
     * the key, so isViewFromObject compares by identity, and destroyItem removes that same view.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across configuration changes.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("dsad", "instantiateItem: " + position+"");
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.e("dsad", "destroyItem: " + position+"");
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

    }

    /**
     * The lists and the empty title array are created before setAdapter, since the pager asks the
     * adapter for getCount, which reads pageViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pptselector);

        titleView = (TextView) findViewById(R.id.tv_title);


        pagerAdapter = new ImagePagerAdapter();
        pageViews = new ArrayList<ImageView>();
        dotViews = new ArrayList<View>();
        pageTitles = new String[0];

        ViewPager vp = (ViewPager) findViewById(R.id.pptpager);
        vp.setAdapter(pagerAdapter);
        vp.setPageMargin(
                (int) getResources().getDimension(R.dimen.image_detail_pager_margin)
        );
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Remembers the focused dot so it can be reset. It starts at 0 to match the dot that
            // setupPages focuses.
            private int currentPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                sendPageChange(position);

                titleView.setText(pageTitles[position]);
                dotViews.get(currentPage).setBackgroundResource(R.drawable.dot_normal);
                dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);



                currentPage = position;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Shown before the task starts so it covers the handshake; onConnected dismisses it.
        progressDialog = ByteUtils.showProgress(this, null, false, false);

        ByteUtils.applyFullscreen(this);

        connectToServerTask = new ConnectServerTask();
        connectToServerTask.execute(0);


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel(false) does not interrupt a running task. doInBackground continues until it
        // checks isCancelled, and AsyncTask then calls onCancelled instead of onPostExecute, so no
        // UI step runs on a destroyed activity.
        connectToServerTask.cancel(false);
        if (refreshImagesTask != null)
            refreshImagesTask.cancel(false);

        // For Wi-Fi, the TCP connection opened by ConnectServerTask is cleaned up. For the other
        // link, m_bth is left open, and only the one-byte command 7 is sent before the shared
        // reference is cleared.
        if (m_itype == 1) {
            if (m_wifi_tcp != null)
                m_wifi_tcp.cleanUp();
            m_inet_stream = null;
        } else {
            if(m_inet_stream != null){
                byte[] buf = {7};
                try {
                    m_inet_stream.send(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                m_inet_stream = null;
            }
        }
        System.gc();

    }

    private class RefreshImagesTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * For each page, it sends a 9-byte request: byte 1, the page index at offset 1, and 0 at
         * offset 5. The reply is a 4-byte length followed by that many image bytes. A zero length
         * keeps the placeholder. Cancellation is checked once per page, and publishProgress hands
         * each finished index to the UI thread.
         */
        protected Boolean refreshImages(Integer... params)
        {

            try {
                byte[] buff = new byte[9];
                buff[0] = 1;

                progressDialog.setMax(pageTitles.length);
                for (int i = 0; i < pageTitles.length && !isCancelled(); ++i) {
                    ByteUtils.writeInt(i, buff, 1);
                    ByteUtils.writeInt(0, buff, 5);
                    m_inet_stream.send(buff);

                    byte[] header = recvFully(4);
                    int iimglen = ByteUtils.readInt(header, 0);
                    byte[] recvBuf = recvFully(iimglen);
                    Log.e("dsadd", "RefreshImages:iimglen =  " + iimglen);

                    if (iimglen > 0) {
                        // decodeByteArray returns null for data it cannot decode; updateThumbnail
                        // then leaves that page's view unchanged.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(recvBuf, 0, iimglen);
                        pageBitmaps[i] = bitmap;
                    }

                    publishProgress(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread. Progress is index + 1, so after page index 2 the dialog shows 3
         * of pageTitles.length.
         */
        protected void updateThumbnail(Integer... values) {
            super.onProgressUpdate(values);

            progressDialog.setProgress(values[0] + 1);
            if (pageBitmaps[values[0]] != null) {
                pageViews.get(values[0]).setImageBitmap(pageBitmaps[values[0]]);
                pagerAdapter.notifyDataSetChanged();
            }
        }

        /**
         * On success the pager stays open with the fetched images; on a failed read the activity
         * shows a toast and finishes.
         */
        protected void onRefreshDone(Boolean result)
        {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (!result) {
                Toast.makeText(getApplicationContext(),
                        getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT)
                        .show();
                finish();
            }

        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return refreshImages(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRefreshDone(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateThumbnail(values);
        }
    }

}
