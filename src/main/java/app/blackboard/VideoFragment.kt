/*
 * Shows a grid of video thumbnails for one media folder, chosen from a dropdown, and starts video
 * projection when a thumbnail is tapped. onCreate scans the device's videos once and builds the
 * folder list with a video count for each folder. onCreateView fills the dropdown from that list,
 * and each selection restarts a cursor loader that queries the chosen folder. The adapter reads
 * rows from the loaded cursor by position. A tap runs a background send over the shared
 * connection, and a true result hands off to the projector service and activity.
 */
package app.blackboard

import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.connection2.DimenRes
import app.connection2.DrawableRes
import app.connection2.LayoutIds
import app.connection2.ViewIds
import app.crypto.AndroidUtils
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.utilitytools.ScreenProjectorService
import com.zenrimex.utilitytools.VideoProjectActivity
import com.zenrimex.utilitytools.VideoProjectorService
import java.lang.ref.WeakReference
import main.MainActivity
import imageloader.CacheConfig
import imageloader.ThumbnailLoader

class VideoFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    var recyclerView: RecyclerView? = null
    /**
     * Owned by the loader: set in onLoadFinished, and closed early by the spinner listener when
     * the folder changes.
     */
    private var cursor: Cursor? = null
    private var videoAdapter: VideoAdapter? = null
    private var thumbLoader: ThumbnailLoader? = null
    /**
     * Parallel to videoCounts: index i in both lists describes the same folder, and each path
     * keeps its trailing slash.
     */
    private val videoPaths = ArrayList<String?>()
    private val videoCounts = ArrayList<Int?>()
    /**
     * Index into videoPaths for the folder currently queried; it also sets the spinner's initial
     * position.
     */
    private var selectedIndex = 0

    override fun onDestroy() {
        super.onDestroy()
        // Releases the thumbnail cache once the fragment is gone; onPause has already flushed it.
        thumbLoader?.closeCache()
    }

    override fun onPause() {
        super.onPause()
        thumbLoader?.setPaused(false)
        thumbLoader?.setPaused(true)
        // Writes cached thumbnails out and halts pending loads while the fragment is not visible;
        // onResume only unpauses.
        thumbLoader?.flushCache()
        thumbLoader?.stopWork()
    }

    override fun onResume() {
        super.onResume()
        thumbLoader?.setPaused(false)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // videos directly inside the selected folder, not in its subfolders
        val selection = MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?"
        // For folder "/sdcard/DCIM/Camera/", "/sdcard/DCIM/Camera/a.mp4" matches the first
        // pattern, while "/sdcard/DCIM/Camera/sub/b.mp4" also matches the second and is excluded.
        val selectionArgs = arrayOf(videoPaths[selectedIndex] + "%", videoPaths[selectedIndex] + "%/%")
        // Uses the companion projection, so the rows hold DATE_TAKEN, _ID and DATA in that order,
        // newest first.
        return CursorLoader(activity!!, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val act = activity ?: return

        val thumbSize = resources.getDimensionPixelSize(DimenRes.iconSizeLarge)
        val configBuilder = CacheConfig(act, "thumbs_video")

        // Gives the in-memory thumbnail cache 15 percent of its memory budget.
        configBuilder.setMemoryCachePercent(.15f)
        thumbLoader = ThumbnailLoader(act, thumbSize)
        thumbLoader!!.setPlaceholder(DrawableRes.placeholder)
        thumbLoader?.addImageCache(act.supportFragmentManager, configBuilder)
        //gather video folders
        val videoCursor = act.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pathProjection, null, null, null)
        if (videoCursor != null) {
            if (videoCursor.count > 0) {
                videoCursor.moveToFirst()
                do {
                    val path = videoCursor.getString(0)
                    val index = path.lastIndexOf('/')
                    if (index != -1) {
                        // Cuts the path after its last slash, so "/sdcard/Movies/a.mp4" becomes
                        // "/sdcard/Movies/". Later videos in the same folder then raise that
                        // folder's count instead of adding a new entry.
                        val folderPath = path.substring(0, index + 1)
                        val pathIndex = videoPaths.indexOf(folderPath)
                        if (pathIndex == -1) {
                            videoPaths.add(folderPath)
                            videoCounts.add(1)
                        } else {
                            videoCounts[pathIndex] = videoCounts[pathIndex]!! +1
                        }
                    }
                } while (videoCursor.moveToNext())
            }
            videoCursor.close()
        }

        // Every folder whose path contains the DCIM directory name overwrites selectedIndex, so
        // the last such folder wins. If none match, it stays 0.
        for(index in 0..videoPaths.size - 1) {
            if(videoPaths[index]!!.contains(Environment.DIRECTORY_DCIM)) {
                selectedIndex = index
            }
        }

        if(selectedIndex == -1) {
            selectedIndex = 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragView = inflater.inflate(LayoutIds.fragmentVideo, container, false)
        val act = activity ?: return fragView

        recyclerView = fragView.findViewById(ViewIds.recyclerView)

        //dropdown menu
        val spinner = fragView.findViewById<Spinner>(ViewIds.spinner)

        val top_items = ArrayList<String>()

        for(i in 0..videoPaths.size - 1) {
            // Drops the trailing slash and keeps the last segment as the label, so
            // "/sdcard/DCIM/Camera/" with 3 videos shows "Camera(3)".
            val temp = videoPaths[i]!!.substring(0, videoPaths[i]!!.length - 1)
            val index = temp.lastIndexOf("/")
            top_items.add(temp.substring(index + 1) + "(" + videoCounts[i]!! + ")")
        }

        val adapter = ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, top_items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                // Closes the old cursor and notifies the adapter first, so getItemCount reports 0
                // until the restarted loader delivers the new folder.
                if (cursor != null && !cursor!!.isClosed()) {
                    cursor!!.close()
                    videoAdapter?.notifyDataSetChanged()
                }

                // ArrayAdapter uses the position as the item id, so this is the index into
                // videoPaths that onCreateLoader reads.
                selectedIndex = l.toInt()
                act.supportLoaderManager.restartLoader(1, null, this@VideoFragment)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        // The spinner reports this initial selection to the listener, which triggers the first
        // load for the chosen folder.
        spinner.setSelection(selectedIndex)

        // Uses 4 columns in portrait and 6 in landscape.
        if (AndroidUtils.isPortraitOrientation(act)) {
            recyclerView?.layoutManager = GridLayoutManager(context, 4)
        } else {
            recyclerView?.layoutManager = GridLayoutManager(context, 6)
        }
        videoAdapter = VideoAdapter()
        recyclerView?.adapter = videoAdapter
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val thumbLoader = thumbLoader ?: return
                // Thumbnail loading pauses only while a fling is settling, and resumes on drag or
                // idle.
                thumbLoader.setPaused(newState == RecyclerView.SCROLL_STATE_SETTLING)
            }
        })
        return fragView
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Keeps the loader's cursor for the adapter, which reads rows from it by position.
        cursor = data
        videoAdapter?.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    inner class VideoAdapter : RecyclerView.Adapter<VideoAdapter.ViewHolder>(), View.OnClickListener {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            cursor?.moveToPosition(position)
            // Column 1 is the _ID from the projection and serves as the thumbnail key.
            thumbLoader?.loadImage(2, cursor?.getLong(1), holder.photo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.videoItem, parent, false)
            view.setOnClickListener(this)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            val cursor = cursor
            // Shows an empty grid before the first load and after the spinner closes the cursor.
            return if (cursor == null || cursor.isClosed()) 0 else cursor.count
        }

        override fun onClick(v: View) {
            val recyclerView = recyclerView ?: return
            val position = recyclerView.getChildAdapterPosition(v)
            // Without an active connection the tap only shakes the host view. While screen
            // projection runs, the tap is ignored.
            if (!ConnectionMaintainService.isConnectionActive()) {
                (activity as? MainActivity)?.shakeView()
                return
            }
            if (ScreenProjectorService.isRunning())
                return

            val cursor = cursor ?: return
            cursor.moveToPosition(position)
            // Column 2 is the file path (DATA), passed to the projector service.
            VideoProjectorService.setFtpUrlForPath(cursor.getString(2))
            val iconView = ImageView(context)
            // Loads into an ImageView that is never displayed. Its drawable, as it stands right
            // after loadImage returns, becomes the service's icon.
            thumbLoader?.loadImage(2, cursor.getLong(1), iconView)
            VideoProjectorService.setIcon(iconView.drawable)

            LoadTask(this@VideoFragment).execute()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val photo: ImageView = itemView.findViewById<ImageView>(ViewIds.photo)
        }
    }

    private class LoadTask(fragment: VideoFragment) : AsyncTask<Void?, Void?, kotlin.Boolean?>() {
        /**
         * Holds the fragment weakly, so a pending task does not keep a destroyed fragment alive.
         * Each callback checks that the fragment is still there.
         */
        private val fragmentRef: WeakReference<VideoFragment> = WeakReference<VideoFragment>(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            val view = fragment?.view
            view?.findViewById<ProgressBar>(ViewIds.progressBar)?.setVisibility(View.VISIBLE)
        }

        override fun doInBackground(vararg voids: Void?): kotlin.Boolean? {
            var buffer = byteArrayOf(24, 0)
            // Yields null when there is no local connection, and onPostExecute then only hides the
            // progress bar.
            return ConnectionMaintainService.localConnection?.sendToServer(buffer)
        }

        override fun onPostExecute(result: kotlin.Boolean?) {
            super.onPostExecute(result)
            val fragment = fragmentRef.get() ?: return
            val view = fragment.view ?: return
            view.findViewById<ProgressBar>(ViewIds.progressBar)?.setVisibility(View.GONE)
            // A null or false result leaves the user on this screen. Only true stops the thumbnail
            // work, starts the projector service, opens the projection activity and finishes the
            // host activity.
            if(result == null) return
            if (result) {
                fragment.thumbLoader?.stopWork()
                val act = fragment.activity ?: return
                val serviceIntent = Intent(act, VideoProjectorService::class.java)
                act.startService(serviceIntent)
                fragment.startActivity(Intent(act, VideoProjectActivity::class.java))
                act.finish()
            }
        }

    }

    companion object {
        /**
         * Column order matters: the adapter reads _ID at index 1 and DATA at index 2.
         */
        private val projection = arrayOf(MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA)
        /**
         * Its only column, the file path, is read at index 0 while gathering folders.
         */
        private val pathProjection = arrayOf(MediaStore.Video.Media.DATA)
    }
}
