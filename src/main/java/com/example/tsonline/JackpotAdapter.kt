/*
 * Adapter that turns a fixed list of jackpot bid records into rows of item_jackpot_history, one
 * row per record, reading the list only by index and size. Each bind fills labelled text fields
 * from the record, then sets a status label whose text and colour are chosen from the record's
 * status string. It holds no other state, so changes to the data appear only when the list is
 * rebound.
 */
package com.example.tsonline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class JackpotAdapter(private val list: List<JackpotBidModel>) :
    RecyclerView.Adapter<JackpotAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvMarket: TextView    = v.findViewById(R.id.tvMarketName)
        val tvAmount: TextView    = v.findViewById(R.id.tvBidAmount)
        val tvNum: TextView       = v.findViewById(R.id.tvNumber)
        val tvStatus: TextView    = v.findViewById(R.id.tvStatus)
        val tvBefore: TextView    = v.findViewById(R.id.tvBefore)
        val tvAfter: TextView     = v.findViewById(R.id.tvAfter)
        val tvWin: TextView       = v.findViewById(R.id.tvWinAmount)
        val tvDate: TextView      = v.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jackpot_history, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // For example, playTime "10:00" with type "open" shows "10:00 (open)".
        holder.tvMarket.text = "${item.playTime} (${item.type})"
        holder.tvAmount.text = "Bid ₹${item.amount}"
        holder.tvNum.text    = "Number : ${item.num}"
        holder.tvBefore.text = "Before Balance : ₹${item.before}"
        holder.tvAfter.text  = "After Balance : ₹${item.after}"
        holder.tvWin.text    = ": ₹${item.win}"
        holder.tvDate.text   = "Date : ${item.date}"

        // Status chip
        holder.tvStatus.text = item.status.uppercase()
        // Matching ignores case, so "Win" or "LOSS" are recognised. Every branch replaces the
        // uppercase text written just above and sets a colour, so recycled rows never keep a stale
        // colour. Any unrecognised or empty status shows PENDING.
        when (item.status.lowercase()) {
            "won", "win" -> {
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32"))
                holder.tvStatus.text = "WON"
            }
            "lost", "loss" -> {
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
}
