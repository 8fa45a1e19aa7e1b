/*
 * Shows a folder-filtered grid of the device's photos and opens a tapped one in a detail screen.
 * onCreate scans every image path in MediaStore once, grouping them into parent folders with
 * per-folder counts in the parallel lists imagePaths and imageCounts, and preselects a DCIM
 * folder. The spinner built in onCreateView restarts loader 0 on each selection; onCreateLoader
 * turns the chosen folder into a SQL filter, and onLoadFinished stores the resulting cursor that
 * GalleryAdapter reads positionally. ThumbnailLoader is paused, flushed and closed in step with
 * the fragment lifecycle and with fling scrolling.
 */
package app.blackboard

import android.app.ActivityOptions
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.connection2.DrawableRes
import app.connection2.LayoutIds
import app.connection2.ResourceIds
import app.connection2.StringIds
import app.connection2.ViewIds
import app.crypto.AndroidUtils
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.utilitytools.ImageDetailActivity
import com.zenrimex.utilitytools.MultiProjectorActivity
import com.zenrimex.utilitytools.ScreenProjectorService
import main.MainActivity
import imageloader.CacheConfig
import imageloader.ThumbnailLoader

class PhotoFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * foldername to display on the spinner
     */
    private val imagePaths = ArrayList<String>()

    /**
     * image count of each folder
     */
    private val imageCounts = ArrayList<Int>()

    /**
     * Latest loader result, newest DATE_TAKEN first; shared by the spinner listener and
     * GalleryAdapter, which treats null or closed as an empty grid.
     */
    private var cursor: Cursor? = null
    private var imageLoader: ThumbnailLoader? = null

    var recyclerView: RecyclerView? = null
        private set
    private var adapter: GalleryAdapter? = null

    /**
     * current selected folder
     */
    private var selectedFolder = 0

    /**
     * sql selection to retrieve images in selected folder
     */
    private var selection: String? = null

    /**
     * Only shows a snackbar when hosted by MultiProjectorActivity; any other host silently drops
     * the message.
     */
    private fun notifyProjectorActivity(messid: Int, messLen: Int) {
        (activity as? MultiProjectorActivity?)?.showSnackbar(messid, messLen)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The thumbnail cache opened in onCreate is released with the view.
        imageLoader?.closeCache()
    }

    override fun onResume() {
        super.onResume()
        imageLoader?.setPaused(false)
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Pausing, flushing the cache and stopping pending loads here is undone only by
        // setPaused(false) in onResume.
        imageLoader?.setPaused(true)
        imageLoader?.flushCache()
        imageLoader?.stopWork()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = this.activity ?: return
        // Set up thumbnail loader
        val thumbSize = resources.getDimensionPixelSize(ResourceIds.iconSizeLarge)
        // Memory cache is capped at 15% of the app's memory budget, under the "thumbs" cache name.
        val builder = CacheConfig(activity, "thumbs")
        builder.setMemoryCachePercent(0.15f)
        imageLoader =
            ThumbnailLoader(activity, thumbSize).apply { setPlaceholder(DrawableRes.photoPlaceholder) }
        imageLoader?.addImageCache(activity.supportFragmentManager, builder)


        // acquire folder info
        activity.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            pathProjection,
            null,
            null,
            null
        )?.apply {
            // Add to Result list
            if (count > 0) {
                moveToFirst()
                do {

                    // Column 0 is the only column in pathProjection, the file path.
                    val imagePath = getString(0)
                    val index1 = imagePath.lastIndexOf('/')
                    if (index1 != -1) {
                        // get the folder
                        val folder = imagePath.substring(0, index1 + 1)

                        // check the folder en if it's already added to the imagePaths
                        val index = imagePaths.indexOf(folder)
                        // imagePaths and imageCounts stay index-aligned: a new folder appends to
                        // both, a repeat bumps its count in place.
                        if (index == -1) {
                            imagePaths.add(folder)
                            imageCounts.add(1)
                        } else {
                            val rawrCount = imageCounts[index]
                            imageCounts[index] = rawrCount + 1
                        }
                    }

                } while (moveToNext())
            }

            close()
        }

        // Every folder is checked, so the last path containing the DCIM directory name becomes the
        // default selection.
        for (i in imagePaths.indices) {
            val path = imagePaths[i]
            if (path.contains(Environment.DIRECTORY_DCIM)) selectedFolder = i
        }

        if (selectedFolder == -1) {
            selectedFolder = 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(LayoutIds.fragmentPhotos, container, false)

        recyclerView = root.findViewById(ViewIds.recyclerView)

        val spinner = root.findViewById<Spinner>(ViewIds.folderSpinner)

        val list = ArrayList<String>()
        // Label is the last folder segment plus its count, e.g. "/storage/DCIM/Camera/" with 12
        // images trims the slash, keeps "Camera" and shows "Camera(12)".
        for (i in imagePaths.indices) {
            var path = imagePaths[i]
            path = path.substring(0, path.length - 1)
            path = path.substring(path.lastIndexOf("/") + 1)
            list.add("$path(" + imageCounts[i] + ')')
        }

        val context = this.activity
        if (context != null) {
            val adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_item,
                list
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, selectedView: View?,
                    position: Int, id: Long
                ) {
                    if (cursor != null) {
                        if (cursor?.isClosed == false) {
                            cursor?.close()
                            adapter?.notifyDataSetChanged()
                        }
                    }

                    // For an ArrayAdapter the row id equals the position, so this indexes
                    // imagePaths directly.
                    selectedFolder = id.toInt()
                    // restartLoader discards any previous query and calls onCreateLoader again
                    // with the new selectedFolder.
                    LoaderManager.getInstance(this@PhotoFragment).restartLoader(0, null, this@PhotoFragment)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            // Preselects the folder chosen in onCreate; the listener then starts the first load.
            spinner.setSelection(selectedFolder)


            // Four columns in portrait, six in landscape.
            if (AndroidUtils.isPortraitOrientation(context)) {
                recyclerView?.setLayoutManager(GridLayoutManager(this@PhotoFragment.context, 4))
            } else {
                recyclerView?.setLayoutManager(GridLayoutManager(this@PhotoFragment.context, 6))
            }

            this.adapter = GalleryAdapter()
            recyclerView?.setAdapter(this.adapter)
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Thumbnail work is suspended only during a fling (SETTLING) and resumes on
                    // any other scroll state.
                    imageLoader?.setPaused(newState == RecyclerView.SCROLL_STATE_SETTLING)
                }
            })
        }
        return root
    }

    /**
     * The cursor arrives already sorted by DATE_TAKEN descending, so adapter positions map
     * directly onto cursor rows.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        this.cursor = cursor
        adapter?.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // quotes in the folder path are doubled so they cannot end the SQL literal
        val folder = imagePaths[selectedFolder].replace("'", "''")
        // Matches files directly inside the folder but not in subfolders, e.g. for "/sdcard/DCIM/"
        // it keeps "/sdcard/DCIM/a.jpg" and excludes "/sdcard/DCIM/Camera/b.jpg".
        selection = MediaStore.Images.ImageColumns.DATA + " LIKE '" +
                folder + "%'" +
                " AND " + MediaStore.Images.ImageColumns.DATA + " NOT LIKE '" + folder + "%/%'"
        return CursorLoader(
            this.requireContext(),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            imageProjection,
            selection,
            null,
            MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
        )
    }


    inner class GalleryAdapter : RecyclerView.Adapter<GalleryAdapter.ImageViewHolder>(),
        View.OnClickListener {
        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            // Each bind moves the shared cursor to the row for this position; column 1 is _ID per
            // imageProjection.
            cursor?.moveToPosition(position)
            imageLoader?.loadImage(
                1,
                cursor?.getLong(1),
                holder.photo
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(LayoutIds.itemPhoto, parent, false)
            view.setOnClickListener(this)
            return ImageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return if (cursor == null) 0 else if (!cursor!!.isClosed) cursor!!.count else 0
        }

        override fun onClick(v: View) {
            val activity = activity ?: return
            // Grid position of the tapped cell, which is also the row position in the current
            // cursor.
            val itemPos = recyclerView?.getChildAdapterPosition(v)
            // Opening the detail screen requires an active connection and no running screen
            // projector; otherwise the user gets a shake or snackbar instead.
            if (!ConnectionMaintainService.isConnectionActive()) {
                (getActivity() as? MainActivity)?.shakeView()
            } else if (ScreenProjectorService.isRunning()) {
                notifyProjectorActivity(StringIds.projectorRunning, 0)
            } else {
                imageLoader?.stopWork()
                val intent = Intent(activity, ImageDetailActivity::class.java)
                // Passes both the row position and the current SQL selection.
                intent.putExtra("extra_image", itemPos)
                intent.putExtra("sqlsel", selection)

                // Animates the new screen scaling up from the tapped thumbnail's bounds.
                val options = ActivityOptions.makeScaleUpAnimation(
                    v,
                    0,
                    0,
                    v.width,
                    v.height
                )

                activity.startActivity(
                    intent,
                    options.toBundle()
                )
            }
        }

        inner class ImageViewHolder(v: View) :
            RecyclerView.ViewHolder(v) {
            val photo: ImageView = itemView.findViewById(ViewIds.photo)
        }
    }

    companion object {
        private val imageProjection = arrayOf(
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns._ID
        )

        private val pathProjection = arrayOf(
            MediaStore.Images.ImageColumns.DATA
        )
    }
}
