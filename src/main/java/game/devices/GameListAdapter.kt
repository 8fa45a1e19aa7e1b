package game.devices

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.connection2.LayoutIds
import app.connection2.ViewIds

class GameListAdapter(
    private val devices: List<GameDevice>,
    private val listener: GameCenterFragment.ItemListener
) : RecyclerView.Adapter<GameListAdapter.ViewHolder>() {

    /**
     * Returns [device, header id, position within its group] for a list position, or null when
     * the position is outside the list (RecyclerView.NO_POSITION included).
     */
    fun locate(position: Int): Array<Any?>? {
        val item = devices.getOrNull(position) ?: return null
        var groupPosition = 0
        while (groupPosition < position && devices.getOrNull(position - groupPosition - 1)?.groupId == item.groupId) {
            groupPosition++
        }
        return arrayOf(item, item.groupId, groupPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.list_item_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = devices[position]
        holder.nameText.text = item.name
        holder.itemView.setOnClickListener {
            listener.onListFragmentInteraction(item, position)
        }
    }

    override fun getItemCount(): Int = devices.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(ViewIds.itemText)
    }
}
