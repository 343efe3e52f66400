/*
 * Shows the user's notifications in a list and marks them as seen. onCreate stores the seen count
 * first, then binds a RecyclerView whose adapter reads the activity's own list, and only then
 * starts the fetch. The Retrofit callback refills that same list in place and tells the adapter,
 * so rows appear only after a reply whose status is "success"; a network failure only shows a
 * toast.
 */
package com.example.tsonline

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationActivity : AppCompatActivity() {

    private lateinit var rvNotifications: RecyclerView
    /**
     * The adapter holds this list object, so the callback must clear and refill it; assigning a
     * new list would leave the rows unchanged.
     */
    private val list = ArrayList<NotiItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the screen is created in light mode; the setting applies to
        // the whole app, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // Home compares last_notif_count with the count it last received, so the bell's dot clears
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // When temp_api_count was never written, 0 is stored as the seen count.
        prefs.edit().putInt("last_notif_count", prefs.getInt("temp_api_count", 0)).apply()

        findViewById<TextView>(R.id.tvTitle).text = "Notifications"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        rvNotifications = findViewById(R.id.rvNotifications)
        rvNotifications.layoutManager = LinearLayoutManager(this)
        // Attached while the list is still empty, so no rows show until the reply arrives.
        rvNotifications.adapter = NotificationAdapter(list)

        fetchNotifications()
    }

    private fun fetchNotifications() {
        // Retrofit rejects a base URL that does not end in '/'.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://backend.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(ApiInterface::class.java).getNotifications()
            .enqueue(object : Callback<NotificationResponse> {

                override fun onResponse(
                    call: Call<NotificationResponse>,
                    response: Response<NotificationResponse>
                ) {
                    val data = response.body()
                    // A non-2xx code, an empty body or any status other than "success" keeps the
                    // current rows and shows nothing.
                    if (response.isSuccessful && data != null && data.status == "success") {
                        list.clear()
                        list.addAll(data.data)
                        rvNotifications.adapter?.notifyDataSetChanged()
                    }
                }

                // Reached on no connection, a timeout or a body the Gson converter can't read, not
                // on an HTTP error code.
                override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                    Toast.makeText(this@NotificationActivity, "Network Error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    inner class NotificationAdapter(private val items: List<NotiItem>) :
        RecyclerView.Adapter<NotificationAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title = v.findViewById<TextView>(R.id.tvTitle)
            val message = v.findViewById<TextView>(R.id.tvMessage)
            val date = v.findViewById<TextView>(R.id.tvDate)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Passing the parent with false gives the row the parent's layout params and leaves
            // attaching it to RecyclerView.
            val view = layoutInflater.inflate(R.layout.item_notification, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.message.text = item.message
            holder.date.text = item.date
        }

        override fun getItemCount(): Int = items.size
    }
}
