/*
 * Shows a how-to-play list fetched as JSON over Volley. onCreate forces light mode, reuses the
 * notification layout, wires the back button and recycler, then calls fetchData. When the reply's
 * status is "success", each data item becomes a HowToPlayModel appended to the activity's list,
 * and an inner adapter is attached. Tapping a row whose link is non-empty opens that link with an
 * ACTION_VIEW intent.
 */
package com.example.tsonline

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import org.json.JSONObject

class HowPlayActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var rvHowToPlay: RecyclerView
    private val list = ArrayList<HowToPlayModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Force light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The night mode is set before the activity is created so it is already in effect.
        // setDefaultNightMode is app-wide, not limited to this screen.
        super.onCreate(savedInstanceState)
        // Reuses the notification layout
        setContentView(R.layout.activity_notification)

        // Set Header Title
        findViewById<TextView>(R.id.tvTitle).text = "How To Play"

        // The IDs belong to the reused notification layout, so the recycler is rvNotifications
        // even though it shows how-to-play rows.
        rvHowToPlay = findViewById(R.id.rvNotifications)
        btnBack = findViewById(R.id.btnBack)

        // No adapter is set here. It only arrives in the response callback, so the list stays
        // blank until a successful reply is parsed.
        rvHowToPlay.layoutManager = LinearLayoutManager(this)
        btnBack.setOnClickListener { finish() }

        fetchData()
    }

    private fun fetchData() {
        // Each call fetches the whole list again.
        val url = "https://Tsonlline.net/api/how_to_play.php"

        // Volley runs both listeners on the main thread, so they can touch views and show a Toast
        // directly.
        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                try {
                    val obj = JSONObject(response)
                    // Any other status leaves the recycler without an adapter and shows nothing to
                    // the user.
                    if (obj.getString("status") == "success") {
                        val arr = obj.getJSONArray("data")
                        // An item missing title, message or link makes getString throw, and the
                        // catch below drops the whole reply.
                        for (i in 0 until arr.length()) {
                            val item = arr.getJSONObject(i)
                            // Items are appended to the activity's field, not to a fresh list.
                            list.add(HowToPlayModel(
                                title = item.getString("title"),
                                message = item.getString("message"),
                                link = item.getString("link")
                            ))
                        }
                        // The adapter is built once, after the whole array has parsed. For
                        // example, three items give a getItemCount of 3.
                        rvHowToPlay.adapter = HowToPlayAdapter(list)

                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            { error ->
                Toast.makeText(this, "Error connecting to server", Toast.LENGTH_SHORT).show()
            })
        // The request runs asynchronously, so fetchData returns before any reply arrives.
        AppRequestQueue.get(this).add(stringRequest)
    }

    /**
     * The adapter is inner so its click listener can call the activity's startActivity. Its list
     * parameter shadows the outer field but receives that same list.
     */
    inner class HowToPlayAdapter(private val list: List<HowToPlayModel>) : RecyclerView.Adapter<HowToPlayAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_how_to_play, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.title.text = item.title
            holder.message.text = item.message
            // Visibility is set on every bind because holders are recycled. GONE also removes the
            // view's space.
            holder.linkStatus.visibility = if (item.link.isNotEmpty()) View.VISIBLE else View.GONE

            // The listener is replaced on each bind, so a recycled row opens the link of its
            // current item. An empty link makes the tap do nothing.
            holder.itemView.setOnClickListener {
                if (item.link.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                    startActivity(intent)
                }
            }
        }

        override fun getItemCount() = list.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tvTitle)
            val message: TextView = v.findViewById(R.id.tvMessage)
            val linkStatus: TextView = v.findViewById(R.id.tvLinkStatus)
        }
    }
}
