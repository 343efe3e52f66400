/*
 * Shows the logged-in user's wallet transaction history as a scrolling list. onCreate wires the
 * views and creates an adapter over passbookList, then calls fetchPassbookHistory. That method
 * posts the user_id stored in UserSession to the passbook endpoint through the Volley queue from
 * AppRequestQueue. The response listener parses each JSON entry into a PassbookModel, refills
 * passbookList in place and notifies the adapter. The loader and the no-data label are switched by
 * visibility as the request starts and ends.
 */
package com.example.tsonline

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class PassbookActivity : AppCompatActivity() {

    private lateinit var rvPassbook: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var tvNoData: TextView
    
    private lateinit var passbookAdapter: PassbookAdapter
    /**
     * This list is refilled in place on every successful load and handed to the adapter when the
     * adapter is created.
     */
    private val passbookList = ArrayList<PassbookModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_passbook)

        // If the layout has no view with id main, the insets padding is skipped. Otherwise the
        // padding keeps content clear of the system bars that enableEdgeToEdge draws over.
        findViewById<View>(R.id.main)?.let {
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        // Back Button
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Views Initialize
        rvPassbook = findViewById(R.id.rvPassbook)
        loader = findViewById(R.id.pbLoader)
        tvNoData = findViewById(R.id.tvNoData)

        rvPassbook.layoutManager = LinearLayoutManager(this)
        passbookAdapter = PassbookAdapter(passbookList)
        rvPassbook.adapter = passbookAdapter

        // Data Load Karein
        fetchPassbookHistory()
    }

    private fun fetchPassbookHistory() {
        // Shows the loader and hides the no-data label before each request.
        loader.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE

        // Session se user_id nikal rahe hain
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // Falls back to "0" when OtpActivity has not saved a user_id, so the request is still sent
        // with user_id 0.
        val userId = sharedPref.getString("user_id", "0") ?: "0"

        val url = "https://backend.example/api/passbook.php"

        // An anonymous subclass is needed to override getParams. Volley sends those params as a
        // form-encoded POST body and delivers both listeners on the main thread.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                loader.visibility = View.GONE
                try {
                    // Malformed JSON, or a missing status, data, t, amount, before, after or date,
                    // throws here and goes to the catch, which shows the no-data label.
                    val jsonObject = JSONObject(response)
                    
                    // Check karein kya success aaya
                    if (jsonObject.getString("status") == "success") {
                        // A status other than "success" only hides the loader and leaves the list
                        // and the label as they were.
                        val dataArray = jsonObject.getJSONArray("data")
                        // Clearing first stops repeat loads from appending duplicate entries.
                        passbookList.clear()
                        
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            
                            // Data JSON se nikal kar Model me bhar rahe hain
                            val model = PassbookModel(
                                type = obj.getInt("t"),
                                amount = obj.getString("amount"),
                                before = obj.getString("before"),
                                after = obj.getString("after"),
                                market = obj.optString("market", ""),
                                gameType = obj.optString("game_type", ""),
                                num = obj.optString("num", ""),
                                session = obj.optString("session", ""),
                                remarks = obj.optString("remarks", ""),
                                date = obj.getString("date")
                            )
                            passbookList.add(model)
                        }

                        // A successful reply with an empty data array shows the no-data label.
                        if (passbookList.isEmpty()) {
                            tvNoData.visibility = View.VISIBLE
                        }
                        // Refreshes the whole list, because the rows were replaced rather than
                        // individually inserted.
                        passbookAdapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvNoData.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener { error ->
                loader.visibility = View.GONE
                // On a network error the existing rows and the label are left unchanged, and only
                // the loader is hidden.
                Toast.makeText(this@PassbookActivity, "Network Error!", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf("user_id" to userId)
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }
}
