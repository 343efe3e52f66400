/*
 * Binds each TimeTableModel to an item_time_table row showing its name, open time and close time.
 * The adapter keeps a reference to the caller's list rather than a copy, so the owner must call a
 * notify method after changing that list.
 */
package com.example.tsonline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TimeTableAdapter(private val list: List<TimeTableModel>) : RecyclerView.Adapter<TimeTableAdapter.ViewHolder>() {

    /**
     * Looks up the three text views once per inflated row, so rebinding a recycled row does not
     * repeat findViewById.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvMarketName: TextView = v.findViewById(R.id.tvMarketName)
        val tvOpenTime: TextView = v.findViewById(R.id.tvOpenTime)
        val tvCloseTime: TextView = v.findViewById(R.id.tvCloseTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_time_table, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.tvMarketName.text = item.name
        holder.tvOpenTime.text = item.open
        holder.tvCloseTime.text = item.close
    }

    override fun getItemCount() = list.size
}
