/*
 * Shows withdrawal history entries in a RecyclerView. onCreateViewHolder inflates one row layout,
 * and the ViewHolder looks up its six text views once, so onBindViewHolder only fills them from
 * the item at the position. It sets the amounts, status text, method and account, date, and a
 * status colour. getItemCount limits the positions requested to the size of the list passed in.
 */
package com.example.tsonline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HistoryAdapter(
    private val list: List<WithdrawHistoryModel>
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        val tvAmount: TextView = v.findViewById(R.id.tvAmount)
        val tvBefore: TextView = v.findViewById(R.id.tvBefore)
        val tvAfter: TextView = v.findViewById(R.id.tvAfter)
        val tvDetails: TextView = v.findViewById(R.id.tvDetails)
        val tvDate: TextView = v.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_withdraw_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        
        // Numeric values are shown truncated to whole units; anything else is shown as-is
        fun String.amt(): Any {
            // For example "1500.75" becomes 1500 and "-2.9" becomes -2, while a blank or
            // non-numeric string such as "N/A" fails parsing and is shown unchanged.
            return this.toDoubleOrNull()?.toInt() ?: this
        }
        
        val amt = item.amount.amt()
        val before = item.before.amt()
        val after = item.after.amt()
        
        holder.tvAmount.text = "Amount : ₹" + amt
        holder.tvBefore.text = "Before: ₹" + before
        holder.tvAfter.text = "After: ₹" + after

        holder.tvStatus.text = item.status
        holder.tvDetails.text = "Method: ${item.method} | A/c: ${item.account}"
        holder.tvDate.text = "Date: ${item.date}"

        // The colour comes from rawStatus while the text shown comes from status. The else branch
        // resets to black so a recycled row never keeps a previous item's colour.
        when (item.rawStatus) {
            "pending" -> holder.tvStatus.setTextColor(Color.parseColor("#FF8800"))
            "complete" -> holder.tvStatus.setTextColor(Color.parseColor("#2E7D32"))
            "rejected" -> holder.tvStatus.setTextColor(Color.parseColor("#D32F2F"))
            else -> holder.tvStatus.setTextColor(Color.BLACK)
        }
    }

    override fun getItemCount(): Int = list.size
}
