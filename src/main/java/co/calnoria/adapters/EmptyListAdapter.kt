/*
 * Fills a RecyclerView with three copies of the layout given by resourceID. onBindViewHolder does
 * nothing, so each row shows only what the layout itself draws.
 */
package co.calnoria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class EmptyListAdapter(
    private val context: Context?,
    private var resourceID: Int
) :
    RecyclerView.Adapter<EmptyListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            mInflater.inflate(resourceID, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Fixed at three rows, independent of any data.
        return 3
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

}
