/*
 * Binds each AddFundModel to a row of the passbook item layout. Each row shows the type as the
 * title, the amount after a plus sign, the date, and the before and after balances. The status
 * picks the amount colour and the details text, and the remarks view is always hidden.
 */
package com.example.tsonline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AddFundHistoryAdapter(
    private val list: List<AddFundModel>
) : RecyclerView.Adapter<AddFundHistoryAdapter.ViewHolder>() {

    /**
     * Looks up all seven child views once per inflated row, so binding does not search the
     * hierarchy again.
     */
    class ViewHolder(v: View) :
        RecyclerView.ViewHolder(v) {

        val tvTitle: TextView =
            v.findViewById(R.id.tvTransTitle)

        val tvAmount: TextView =
            v.findViewById(R.id.tvTransAmount)

        val tvDetails: TextView =
            v.findViewById(R.id.tvTransDetails)

        val tvBefore: TextView =
            v.findViewById(R.id.tvBeforeBal)

        val tvAfter: TextView =
            v.findViewById(R.id.tvAfterBal)

        val tvDate: TextView =
            v.findViewById(R.id.tvTransDate)

        val tvRemarks: TextView =
            v.findViewById(R.id.tvRemarks)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        val v =
            LayoutInflater.from(
                parent.context
            ).inflate(
                R.layout.item_passbook,
                parent,
                false
            )

        return ViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {

        val item = list[position]

        // Title
        holder.tvTitle.text =
            item.type

        // Amount
        holder.tvAmount.text =
            "+₹${item.amount}"

        // Date
        holder.tvDate.text =
            "Date: ${item.date}"

        // Balance
        holder.tvBefore.text =
            "Before: ₹${item.before}"

        holder.tvAfter.text =
            "After: ₹${item.after}"

        // Status UI
        when {

            // Matching is case-sensitive. Only "Success" and "Pending" get fixed texts; any other
            // value, such as "success" or "Failed", takes the else branch and shows the raw
            // status.
            item.status == "Success" -> {

                // Colour and details are set in every branch. This matters because recycled
                // holders otherwise keep the values from their previous item.
                holder.tvAmount.setTextColor(
                    Color.parseColor("#2E7D32")
                )

                holder.tvDetails.text =
                    "Status: Payment Successful"
            }

            item.status == "Pending" -> {

                holder.tvAmount.setTextColor(
                    Color.parseColor("#FF8800")
                )

                holder.tvDetails.text =
                    "Status: Payment Pending"
            }

            else -> {

                holder.tvAmount.setTextColor(
                    Color.parseColor("#C62828")
                )

                holder.tvDetails.text =
                    "Status: ${item.status}"
            }
        }

        // Hide remarks
        holder.tvRemarks.visibility =
            View.GONE
    }

    /**
     * Reads the size of the shared list on each call, so the count follows the owner's in-place
     * changes once it notifies.
     */
    override fun getItemCount(): Int {

        return list.size
    }
}
