/*
 * Shows wallet transactions in a RecyclerView, one inflated row per PassbookModel.
 * onBindViewHolder fills the balance, date and remark lines, then maps the numeric type through a
 * when-table to setUI, which writes the title, signed amount, amount colour and detail text.
 */
package com.example.tsonline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PassbookAdapter(private val list: List<PassbookModel>) :
    RecyclerView.Adapter<PassbookAdapter.ViewHolder>() {

    /**
     * Looks up the row's seven text views once at creation, so each later bind only assigns
     * values.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tvTransTitle)
        val tvAmount: TextView = v.findViewById(R.id.tvTransAmount)
        val tvDetails: TextView = v.findViewById(R.id.tvTransDetails)
        val tvBefore: TextView = v.findViewById(R.id.tvBeforeBal)
        val tvAfter: TextView = v.findViewById(R.id.tvAfterBal)
        val tvDate: TextView = v.findViewById(R.id.tvTransDate)
        val tvRemarks: TextView = v.findViewById(R.id.tvRemarks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the layout params resolve.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_passbook, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.tvBefore.text = "Before: ₹${item.before}"
        holder.tvAfter.text = "After: ₹${item.after}"
        holder.tvDate.text = "Date : ${item.date}"

        // Rows are recycled, so visibility is set in both branches; otherwise a row reused from an
        // item with a remark would keep showing it.
        if (item.remarks.isNotEmpty()) {
            holder.tvRemarks.visibility = View.VISIBLE
            holder.tvRemarks.text = "Remark: ${item.remarks}"
        } else {
            holder.tvRemarks.visibility = View.GONE
        }

        // The type code picks title, sign, colour and details, and the sign is plain text before
        // the amount string: type 3 with amount "50" shows "Bid Placed" and "-₹50", with market,
        // game plus session, and number on separate lines.
        when (item.type) {
            1 -> setUI(holder, "Admin Added", "+₹${item.amount}", "#2E7D32", "Points added to wallet")
            2 -> setUI(holder, "Admin Deduct", "-₹${item.amount}", "#C62828", "Points deducted from wallet")
            3 -> setUI(holder, "Bid Placed", "-₹${item.amount}", "#C62828", "Market: ${item.market}\nGame: ${item.gameType} | ${item.session}\nNumber: ${item.num}")
            4 -> setUI(holder, "Win Amount", "+₹${item.amount}", "#2E7D32", "Market: ${item.market}\nGame: ${item.gameType} | ${item.session}\nNumber: ${item.num}")
            5 -> setUI(holder, "Withdraw Pending", "-₹${item.amount}", "#FF8800", "Request sent for approval")
            6 -> setUI(holder, "Withdraw Success", "-₹${item.amount}", "#C62828", "Withdrawal completed")
            // A rejected withdrawal gets a plus sign and the credit colour, since the amount
            // returns to the wallet.
            7 -> setUI(holder, "Withdraw Rejected", "+₹${item.amount}", "#2E7D32", "Refunded to wallet")
            
            // --- Auto Added Transaction (Type 8) ---
            8 -> setUI(holder, "Auto Added", "+₹${item.amount}", "#2E7D32", "Points added via Payment Gateway")

            // --- STARLINE / JACKPOT BIDSTATUS ---
            33 -> setUI(holder, "Starline Bid", "-₹${item.amount}", "#C62828", "Market: ${item.market}\nGame: ${item.gameType}\nNumber: ${item.num}")
            // Types 33 and 34 leave the session out of the game line; any unlisted code gets a
            // generic row with no sign.
            34 -> setUI(holder, "Jackpot Bid", "-₹${item.amount}", "#C62828", "Market: ${item.market}\nGame: ${item.gameType}\nNumber: ${item.num}")

            else -> setUI(holder, "Transaction", "₹${item.amount}", "#000000", "Wallet update")
        }
    }

    private fun setUI(holder: ViewHolder, title: String, amt: String, color: String, details: String) {
        holder.tvTitle.text = title
        holder.tvAmount.text = amt
        holder.tvAmount.setTextColor(Color.parseColor(color))
        holder.tvDetails.text = details
    }

    override fun getItemCount() = list.size
}
