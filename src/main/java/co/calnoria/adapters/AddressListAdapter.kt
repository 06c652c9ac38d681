/*
 * Shows a list of address models as rows, each with the name, a combined address line, the
 * landmark, the phone number and a default badge. Any text field that is null or empty has its
 * view hidden. setListType picks whether the edit and delete action strip is shown, and it only
 * affects rows bound after the call. Taps on delete, edit or the row itself pass the row's adapter
 * position to the ActionClickListener, which decides what that position means.
 */
package co.calnoria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.model.AddressDetailsModel

class AddressListAdapter(
    private val context: Context?,
    private val addresses: ArrayList<AddressDetailsModel>?,
    private val actionClickListener: ActionClickListener,
) :
    RecyclerView.Adapter<AddressListAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Starts empty, so the action strip stays visible until the type is set to "simple", matched
     * without regard to case.
     */
    private var type: String = ""

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<TextView>(R.id.tv_deleteAddress).setOnClickListener {
                // adapterPosition is read at tap time, so the listener gets the row's current
                // position rather than the one it was bound with.
                actionClickListener.onDeleteClick(adapterPosition)
            }
            itemView.findViewById<TextView>(R.id.tv_editAddress).setOnClickListener {
                actionClickListener.onEditClick(adapterPosition)
            }
            itemView.setOnClickListener {
                actionClickListener.onDefaultClick(adapterPosition)
            }
        }
    }

    //inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = this.mInflater.inflate(R.layout.address_list_item, parent, false)
        return ViewHolder(view)
    }

    fun setListType(type: String) {
        this.type = type
    }

    //binds the data to text views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (type.equals("simple", ignoreCase = true)) {
            holder.itemView.findViewById<LinearLayout>(R.id.ln_action).visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ln_action).visibility = View.VISIBLE
        }
        setValueWithNullCheck(
            data = addresses!![position].name,
            textView = holder.itemView.findViewById(R.id.tv_name)
        )
        // For example, house_no "12", address1 "Main St", city "Pune" and zipcode "411001" give
        // "12, Main St, Pune - 411001". The data argument always contains ", ", so the null or
        // empty check never hides this view.
        setValueWithNullCheck(
            data = addresses[position].house_no + ", " + addresses[position].address1,
            suffix = ", " + addresses[position].city + " - " + addresses[position].zipcode,
            textView = holder.itemView.findViewById(R.id.tv_address),
        )
        setValueWithNullCheck(
            data = addresses[position].landmark,
            textView = holder.itemView.findViewById(R.id.tv_landmark),
        )
        setValueWithNullCheck(
            data = addresses[position].contact_number,
            textView = holder.itemView.findViewById(R.id.tv_phoneNo),
        )
        if (addresses[position].is_default) {
            holder.itemView.findViewById<TextView>(R.id.tv_defaultAddressText).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_defaultAddressText).visibility =
                View.GONE
        }
    }

    @Synchronized
    fun setValueWithNullCheck(
        prefix: String = "",
        suffix: String = "",
        data: String?,
        textView: TextView,
    ) {
        // A null or empty value hides the view and skips prefix and suffix, so a recycled row
        // never keeps another address's text visible.
        if (data == null || data.isEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = "${prefix}${data}${suffix}"
        }
    }

    //total number of rows
    override fun getItemCount(): Int {
        // Requires the list to be non-null; the !! throws otherwise.
        return addresses!!.size
    }

    interface ActionClickListener {
        fun onDeleteClick(pos: Int)
        fun onEditClick(pos: Int)
        fun onDefaultClick(pos: Int)
    }
}
