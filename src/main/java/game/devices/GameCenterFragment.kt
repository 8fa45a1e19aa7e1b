/*
 * Shows a list of game devices held by a view model, grouped into titled sections, and starts a
 * game when an item is tapped. On resume it checks the connection state and, only when both checks
 * pass, reloads devices on a background dispatcher and then refreshes the adapter on the main
 * dispatcher. A tap runs addSelfAndApply and then startGame off the main thread, and reports the
 * outcome through the host activity's snackbar. The view model and adapter are created in
 * onCreateView, and the binding field is set at its end, so the progress bar calls elsewhere do
 * nothing while it is null.
 */
package game.devices

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.RecyclerScreenBinding
import app.connection.pc.SectionDecoration
import app.gamepad.DeviceManager
import main.MainActivity
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.ui.MToolbar
import app.connection2.LayoutIds
import app.connection2.StringIds
import app.connection2.ViewIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * A fragment representing a list of Items.
 *
 */
class GameCenterFragment : Fragment() {

    private lateinit var viewModel: GameDeviceViewModel
    private var binding: RecyclerScreenBinding? = null
    private var recyclerAdapter: GameListAdapter? = null
    /**
     * Work is launched in the view model's scope rather than the fragment's, so it can finish
     * after the view is gone; results are posted back in a second launch on the main dispatcher.
     */
    private val listener = object : ItemListener {
        override fun onListFragmentInteraction(item: GameDevice, pos: Int) {
            Log.e("GameCenter", "onListFragmentInteraction: $item, $pos")
            binding?.progressBar?.show()
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                try {
                    // An IOException here is only printed; startGame still runs afterwards.
                    DeviceManager().addSelfAndApply()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                val result = viewModel.startGame(item, pos)
                // Progress bar and snackbar calls must run on the main thread, and binding may
                // already be null if the view was destroyed meanwhile, hence the safe calls.
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    if (result) {
                        (activity as? MainActivity)?.selectNavItem(ViewIds.gameCenterNav)
                        (activity as? MainActivity)?.showSnackbar(StringIds.gameStarted, Snackbar.LENGTH_LONG)
                    } else (activity as? MainActivity)?.showSnackbar(StringIds.gameStartFailed, Snackbar.LENGTH_SHORT)
                    binding?.progressBar?.hide()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model outlives the view, but its socket is closed each time the view is
        // destroyed.
        viewModel.deviceSocket?.close()
    }

    override fun onResume() {
        super.onResume()
        // A null local connection counts as not connected in the second branch, so devices are
        // only loaded when the service is active and the local connection reports connected.
        if(!ConnectionMaintainService.isConnectionActive()){
            (activity as? MainActivity)?.shakeView()
        }
        else if(ConnectionMaintainService.localConnection?.isConnected() != true){
            (activity as? MainActivity)?.showSnackbar(
                StringIds.notConnected,
                Snackbar.LENGTH_LONG
            )
        }
        else {
            binding?.progressBar?.show()
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                val result = viewModel.loadDevices()
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    binding?.progressBar?.hide()
                    if (result) {
                        // Redraws every row from the list the adapter was given in onCreateView.
                        recyclerAdapter?.notifyDataSetChanged()
                    } else {
                        (activity as? MainActivity)?.showSnackbar(
                            StringIds.refreshFailed,
                            Snackbar.LENGTH_LONG
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? MainActivity)?.apply mainActivity@{
            findViewById<MToolbar?>(ViewIds.toolbar)?.apply {
                setupWith(
                    this@mainActivity,
                    PlaceholderFragment.newInstance(),
                    "gc_toolbar_fg"
                )
            }
        }
    }

    class PlaceholderFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Passing false leaves attaching the view to the fragment manager.
            return inflater.inflate(LayoutIds.fragmentPlaceholder, container, false)
        }

        companion object {
            /**
             * Use this factory method to create a new instance of
             * this fragment with an empty argument bundle.
             *
             * @return A new instance of fragment PlaceholderFragment.
             */
            fun newInstance(): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                fragment.arguments = args
                return fragment
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = RecyclerScreenBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        // Without a context the bare root is returned, before the view model and adapter are set
        // up.
        val context = context ?: return binding.root

        val factory = GameDeviceViewModelFactory()
        viewModel = ViewModelProvider(this, factory)
            .get(GameDeviceViewModel::class.java)

        // Set the adapter
        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(SectionDecoration(context, object : SectionDecoration.SectionCallbacks {
                override fun getSectionTitle(position: Int): String {
                    // locate returns an array read by index: element 0 is the device whose
                    // groupName is the title, 1 the section id, 2 the position within the section;
                    // a null result or wrong type falls back to an empty string or 0.
                    val indexGroupPair = recyclerAdapter?.locate(position)
                    return if(indexGroupPair!=null) (indexGroupPair[0] as? GameDevice)?.groupName ?: "" else ""
                }

                override fun getSectionId(position: Int): Int {
                    val indexGroupPair = recyclerAdapter?.locate(position)
                    return if(indexGroupPair!=null) indexGroupPair[1] as? Int ?: 0 else 0
                }

                override fun getPositionInSection(position: Int): Int {
                    val indexGroupPair = recyclerAdapter?.locate(position)
                    return if(indexGroupPair!=null) indexGroupPair[2] as? Int ?: 0 else 0
                }

            }))
            // The adapter is kept in recyclerAdapter as well so the decoration callbacks can call
            // locate and onResume can notify it.
            val gameListAdapter = GameListAdapter(viewModel.gameDevices, listener)
            recyclerAdapter = gameListAdapter
            adapter = gameListAdapter
        }
        // Stored only after setup, so the nullable uses elsewhere see either nothing or a fully
        // wired binding.
        this.binding = binding
        return binding.root
    }

    interface ItemListener {
        fun onListFragmentInteraction(item: GameDevice, pos: Int)
    }

    companion object {
        /**
         * Returns a fragment with an empty arguments bundle.
         */
        @Suppress("unused")
        fun newInstance(): GameCenterFragment =
            GameCenterFragment().apply { arguments = Bundle() }
    }
}
