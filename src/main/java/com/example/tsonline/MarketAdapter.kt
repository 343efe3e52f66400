/*
 * Binds each MarketModel in a fixed list to a row of item_market, showing name, result, open and
 * close times and status, and wires two buttons on each row. The chart button opens ChartActivity
 * with the market's id and name. The play button opens GameSelectActivity only when is_open is
 * true, and otherwise shows a toast. The status colour, play icon and icon tint are chosen from
 * is_open on every bind, so a recycled row never keeps the look of the market it showed before.
 */
package com.example.tsonline

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter reads the list only by index and size and never calls a notify method, so the rows
 * show whatever the list holds when RecyclerView asks for them.
 */
class MarketAdapter(private val marketList: List<MarketModel>) :
    RecyclerView.Adapter<MarketAdapter.ViewHolder>() {

    /**
     * Looks up every row view once, when the holder is created, so binding only has to set values
     * on these fields.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvMarketName)
        val tvResult: TextView = view.findViewById(R.id.tvResult)
        val tvOpenTime: TextView = view.findViewById(R.id.tvOpenTime)
        val tvCloseTime: TextView = view.findViewById(R.id.tvCloseTime)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val btnPlay: ImageView = view.findViewById(R.id.btnPlay)
        val btnChart: ImageView = view.findViewById(R.id.btnChart)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_market, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = marketList[position]

        // The listener is replaced on each bind and captures this position's model, so a recycled
        // holder sends the id and name of the market it now shows. The extra keys here are lower
        // case, unlike the keys passed to GameSelectActivity below.
        holder.btnChart.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, ChartActivity::class.java)

            intent.putExtra("market_id", model.id)
            intent.putExtra("market_name", model.name)

            context.startActivity(intent)
        }

        holder.tvName.text = model.name
        holder.tvResult.text = model.result
        holder.tvOpenTime.text = model.open_time
        holder.tvCloseTime.text = model.close_time
        holder.tvStatus.text = model.status

        // Open / Close Logic with Different Icons
        if (model.is_open) {
            // Market OPEN: Play icon on Green Background
            holder.tvStatus.setTextColor(Color.parseColor("#3BB143"))
            // Both branches set the icon, the tint and the text colour, so no value is carried
            // over from an earlier bind of the same holder.
            holder.btnPlay.setImageResource(R.drawable.ic_play_white)
            holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3BB143"))
        } else {
            // Market CLOSE: Close icon on Red Background
            holder.tvStatus.setTextColor(Color.RED)
            holder.btnPlay.setImageResource(R.drawable.ic_close)
            holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.RED)
        }

        // is_open is read again at click time from the captured model, so the action always
        // matches the icon set above.
        holder.btnPlay.setOnClickListener {
            val context = holder.itemView.context

            if (model.is_open) {
                // Market Khula hai toh Navigate karein
                val intent = Intent(context, GameSelectActivity::class.java).apply {
                    putExtra("MARKET_ID", model.id)
                    putExtra("MARKET_NAME", model.name)
                    putExtra("IS_OPEN", model.is_open)
                }
                context.startActivity(intent)
            } else {
                // Market Band hai toh alert
                Toast.makeText(context, "Market is Closed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getItemCount() = marketList.size
}
