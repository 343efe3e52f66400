/*
 * Shows the user's add-fund transactions in a list, reusing the passbook layout with its title
 * changed. onCreate binds the views and attaches an AddFundHistoryAdapter to historyList.
 * fetchAddFundHistory then posts the stored user id and, on a "success" reply, refills that same
 * list from the data array and notifies the adapter. The adapter holds the very list object passed
 * in, so the list must be changed in place and followed by notifyDataSetChanged for the rows to
 * update.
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

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONObject

class AddFundHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var tvNoData: TextView
    /**
     * Owned here and shared with the adapter. Assigning a new list instead of mutating this one
     * would leave the adapter showing the old entries.
     */
    private val historyList = mutableListOf<AddFundModel>()
    private lateinit var historyAdapter: AddFundHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_passbook)
        // Looked up as nullable and checked, so a layout without R.id.main skips the insets
        // padding instead of throwing.
        val mainView = findViewById<View?>(R.id.main)
        if (mainView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        val tvTitle = findViewById<TextView?>(R.id.tvTitle)
        tvTitle?.text = "Add Fund History"
        rvHistory = findViewById(R.id.rvPassbook)
        loader = findViewById(R.id.pbLoader)
        tvNoData = findViewById(R.id.tvNoData)

        rvHistory.layoutManager = LinearLayoutManager(this)
        historyAdapter = AddFundHistoryAdapter(historyList)
        rvHistory.adapter = historyAdapter

        // Must run after the adapter is attached, because the response callback notifies
        // historyAdapter.
        fetchAddFundHistory()
    }

    private fun fetchAddFundHistory() {

        // Shows the spinner and hides the empty message before the request. Both the success and
        // error callbacks hide the spinner again.
        loader.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE

        val sharedPref =
            getSharedPreferences(
                "UserSession",
                Context.MODE_PRIVATE
            )

        // Falls back to "0" when no id is stored, whereas AddFundActivity sends an empty string.
        val uid =
            sharedPref.getString(
                "user_id",
                "0"
            ) ?: "0"

        val url =
            "https://backend.example/api/add-fund-history.php"

        val request =

            object : StringRequest(
                Method.POST,
                url,

                Response.Listener { response ->

                    loader.visibility =
                        View.GONE

                    try {

                        val json =
                            JSONObject(
                                response
                            )

                        if (
                            json.getString(
                                "status"
                            ) == "success"
                        ) {

                            val dataArray =
                                json.getJSONArray(
                                    "data"
                                )

                            // Cleared only after the status is confirmed, so an error or
                            // non-success reply keeps whatever rows were already shown.
                            historyList.clear()

                            for (
                            i in 0 until dataArray.length()
                            ) {

                                val obj =
                                    dataArray.getJSONObject(i)

                                // Every key is read with getString, so one missing field in any
                                // entry throws. That skips notifyDataSetChanged and shows the
                                // no-data text through the catch.
                                historyList.add(

                                    AddFundModel(
                                        amount =
                                            obj.getString(
                                                "amount"
                                            ),

                                        type =
                                            obj.getString(
                                                "type"
                                            ),

                                        status =
                                            obj.getString(
                                                "status"
                                            ),

                                        before =
                                            obj.getString(
                                                "before_bal"
                                            ),

                                        after =
                                            obj.getString(
                                                "after_bal"
                                            ),

                                        date =
                                            obj.getString(
                                                "date"
                                            )
                                    )
                                )
                            }

                            // Because tvNoData was hidden before the request, it reappears only
                            // for an empty array here or on a parse error. A non-success status
                            // changes neither the rows nor the message.
                            if (
                                historyList.isEmpty()
                            ) {

                                tvNoData.visibility =
                                    View.VISIBLE
                            }

                            historyAdapter
                                .notifyDataSetChanged()
                        }

                    } catch (e: Exception) {

                        e.printStackTrace()

                        tvNoData.visibility =
                            View.VISIBLE
                    }
                },

                Response.ErrorListener {

                    loader.visibility =
                        View.GONE

                    Toast.makeText(
                        this@AddFundHistoryActivity,
                        "Network Error!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            ) {

                override fun getParams():
                        MutableMap<String, String> {

                    val params =
                        HashMap<String, String>()

                    // The id goes in the form body under user_id, the same key used by the other
                    // requests.
                    params["user_id"] =
                        uid

                    return params
                }
            }

        AppRequestQueue.get(this)
            .add(request)
    }
}
