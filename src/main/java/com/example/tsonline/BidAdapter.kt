/*
 * Shows a fixed list of bid history entries in a RecyclerView, one item_bid_history row per
 * BidModel. ViewHolder looks up the row's text views once. onBindViewHolder formats each field
 * into labeled text and colors the status. The list is used exactly as passed in, and the adapter
 * has no method to change it.
 */
package com.example.tsonline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BidAdapter(private val list: List<BidModel>) : RecyclerView.Adapter<BidAdapter.ViewHolder>() {

    /**
     * Caching the views here avoids calling findViewById on every bind.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvMarket: TextView = v.findViewById(R.id.tvMarketName)
        val tvAmount: TextView = v.findViewById(R.id.tvBidAmount)
        val tvNum: TextView = v.findViewById(R.id.tvNumber)
        val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        val tvBefore: TextView = v.findViewById(R.id.tvBefore)
        val tvAfter: TextView = v.findViewById(R.id.tvAfter)
        val tvWin: TextView = v.findViewById(R.id.tvWinAmount)
        val tvDate: TextView = v.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bid_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // For example, market "Kalyan" with type "Jodi" shows as "Kalyan (Jodi)".
        holder.tvMarket.text = "${item.market} (${item.type})"
        holder.tvAmount.text = "Bid ₹${item.amount}"
        holder.tvNum.text = "Number : ${item.num} (${item.session})"

        // Setting Wallet Data
        holder.tvBefore.text = "Before Balance : ₹${item.before}"
        holder.tvAfter.text = "After Balance : ₹${item.after}"
        holder.tvWin.text = " : ₹${item.win}"

        holder.tvDate.text = "Date : ${item.date}"

        // Status Logic (anything other than won/lost shows as PENDING)
        holder.tvStatus.text = item.status.uppercase()

        // Matching ignores case, so "Won" and "WON" both show WON. Each branch sets the color as
        // well as the text, because a recycled row may still carry the color of the entry it
        // showed before.
        when(item.status.lowercase()) {
            "won" -> {
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32")) // Green
                holder.tvStatus.text = "WON"
            }
            "lost" -> {
                holder.tvStatus.setTextColor(Color.RED)
                holder.tvStatus.text = "LOST"
            }
            else -> {
                holder.tvStatus.setTextColor(Color.parseColor("#FF8800")) // Orange for Pending
                holder.tvStatus.text = "PENDING"
            }
        }
    }

    override fun getItemCount() = list.size
}
