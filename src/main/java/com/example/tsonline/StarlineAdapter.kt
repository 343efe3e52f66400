/*
 * Shows starline bid history records in a RecyclerView, one row of the item_jackpot_history layout
 * per StarlineBidModel. ViewHolder looks up the eight text views once for each inflated row.
 * onBindViewHolder fills them from the item at the given position, formatting amounts and balances
 * with a rupee sign and mapping the raw status to a coloured WON, LOST or PENDING label.
 */
package com.example.tsonline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class StarlineAdapter(private val list: List<StarlineBidModel>) :
    RecyclerView.Adapter<StarlineAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_jackpot_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // Shows the play time followed by the type in parentheses.
        holder.tvMarket.text = "${item.playTime} (${item.type})"
        holder.tvAmount.text = "Bid ₹${item.amount}"
        holder.tvNum.text = "Number : ${item.num}"
        holder.tvBefore.text = "Before Balance : ₹${item.before}"
        holder.tvAfter.text = "After Balance : ₹${item.after}"
        holder.tvWin.text =  " : ₹${item.win}"
        holder.tvDate.text = "Date : ${item.date}"

        holder.tvStatus.text = item.status.uppercase()
        // Matching is case-insensitive, so "WIN" and "Won" both give green WON and "Loss" gives
        // red LOST; any other value, including an empty string, shows orange PENDING.
        when (item.status.lowercase()) {
            "win", "won" -> {
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32"))
                holder.tvStatus.text = "WON"
            }

            "loss", "lost" -> {
                holder.tvStatus.setTextColor(Color.RED)
                holder.tvStatus.text = "LOST"
            }

            else -> {
                holder.tvStatus.setTextColor(Color.parseColor("#FF8800"))
                holder.tvStatus.text = "PENDING"
            }
        }

    }

    override fun getItemCount() = list.size

    /**
     * Looks up all view references once when the row is created, so binding does not repeat
     * findViewById.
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
}
