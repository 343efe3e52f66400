/*
 * Shows a read-only list of game rates fetched once from the server. onCreate forces light mode,
 * pads the root view by the system bar insets, wires the back button, and then calls
 * fetchGameRates, which sends one GET through the shared AppRequestQueue. On a successful reply
 * each entry of the data array is inflated into its own card inside containerLayout, and failures
 * appear as short toasts.
 */
package com.example.tsonline

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

class RateActivity : AppCompatActivity() {

    private val apiUrl = "https://api.service.example/api/game_rate.php"
    private lateinit var btnBack: ImageView
    private lateinit var containerLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so this activity is built in light mode from the start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_rate)

        // With edge-to-edge drawing the content would sit under the status and navigation bars;
        // padding the root view by their insets keeps it inside the visible area, and the insets
        // are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Views initialize kiye
        btnBack = findViewById(R.id.btnBack)
        containerLayout = findViewById(R.id.containerLayout)

        // Back button click logic
        btnBack.setOnClickListener {
            finish()
        }

        // Fetch data from API
        fetchGameRates()
    }

    private fun fetchGameRates() {
        val queue = AppRequestQueue.get(this)

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, apiUrl, null,
            { response ->
                try {
                    val status = response.getString("status")
                    // Any other status leaves the container as it was and shows no message.
                    if (status == "success") {
                        // getJSONArray throws if data is missing, which jumps to the catch before
                        // the container is cleared, so earlier cards stay on screen.
                        val dataArray = response.getJSONArray("data")

                        // Container clear karein taaki duplication na ho
                        containerLayout.removeAllViews()

                        // JSON Data ko loop chalayein
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // getString throws on a missing key, so an item without game_type or
                            // game_rate ends the loop: cards already added stay and the error
                            // toast is shown.
                            val gameType = item.getString("game_type")
                            val gameRate = item.getString("game_rate")

                            // Item card ko inflate karein
                            val inflater = LayoutInflater.from(this)
                            // attachToRoot is false, so the card takes containerLayout's layout
                            // params but is attached only by the addView below.
                            val itemView = inflater.inflate(R.layout.item_game_rate, containerLayout, false)

                            // View ke andar text set karein
                            val tvType = itemView.findViewById<TextView>(R.id.tvGameType)
                            val tvRate = itemView.findViewById<TextView>(R.id.tvGameRate)

                            tvType.text = gameType
                            // A game_rate of "95" makes the card read "1 -> 95".
                            tvRate.text = "1 -> $gameRate"

                            // List mein add karein
                            containerLayout.addView(itemView)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Catches JSON errors from any step above, including a missing status key.
                    Toast.makeText(this, "Data Error!", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                Toast.makeText(this, "Admin Panel Connection Failed!", Toast.LENGTH_SHORT).show()
            }
        )
        // Volley delivers both callbacks on the main thread, which is why they touch views
        // directly.
        queue.add(jsonObjectRequest)
    }
}
