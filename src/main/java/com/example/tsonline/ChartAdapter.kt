/*
 * Binds ChartModel rows to item_chart views, showing a date cell and seven day cells per row. It
 * reads the owner's list directly, so its item count and contents follow whatever that list holds
 * when a redraw is requested. Day values are normalised at bind time.
 */
package com.example.tsonline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChartAdapter(private val chartList: List<ChartModel>) :
    RecyclerView.Adapter<ChartAdapter.ViewHolder>() {

    /**
     * All eight cells are looked up once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvMon: TextView = view.findViewById(R.id.tvMon)
        val tvTue: TextView = view.findViewById(R.id.tvTue)
        val tvWed: TextView = view.findViewById(R.id.tvWed)
        val tvThu: TextView = view.findViewById(R.id.tvThu)
        val tvFri: TextView = view.findViewById(R.id.tvFri)
        val tvSat: TextView = view.findViewById(R.id.tvSat)
        val tvSun: TextView = view.findViewById(R.id.tvSun)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chart, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = chartList[position]
        holder.tvDate.text = item.date_range

        val days = mapOf(
            holder.tvMon to item.Mon,
            holder.tvTue to item.Tue,
            holder.tvWed to item.Wed,
            holder.tvThu to item.Thu,
            holder.tvFri to item.Fri,
            holder.tvSat to item.Sat,
            holder.tvSun to item.Sun
        )

        for ((view, value) in days) {
            when {
                // For example, "" or "--" shows "--", "45" shows "\n45\n" padded to three lines,
                // and "4\n5" is shown unchanged.
                value.isEmpty() || value == "--" -> {
                    view.text = "--"
                }
                !value.contains("\n") -> {
                    view.text = "\n$value\n"
                }
                else -> {
                    view.text = value
                }
            }
        }
    }

    override fun getItemCount() = chartList.size
}
