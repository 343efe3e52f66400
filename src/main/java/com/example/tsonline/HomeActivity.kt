/*
 * Home screen of the app: it wires up buttons, the side drawer, a support popup and the market
 * list, then fills them from one POST endpoint. A main-thread Handler reruns fetchHomeData every 4
 * seconds. The first automatic run comes 4 seconds after onCreate, and the refresh button can
 * trigger one sooner. Each successful response updates the wallet, the contact fields, the drawer
 * header, the notification dot, the Starline/Jackpot visibility and the shared marketList, and may
 * raise a notice popup. The support dialog reads the contact fields at click time, so it always
 * uses the latest poll's values.
 */
package com.example.tsonline

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.navigation.NavigationView

import java.net.URLEncoder

import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var rvMarkets: RecyclerView
    private val marketList = mutableListOf<MarketModel>()
    private lateinit var adapter: MarketAdapter
    private lateinit var tvWallet: TextView
    private lateinit var navView: NavigationView

    /**
     * These stay empty until a successful response fills them, and the support dialog checks for
     * emptiness before using them.
     */
    private var callNo = ""
    private var whatsappNo = ""
    private var realName = ""
    private var realMobile = ""
    /**
     * Id of the notice already popped up by this activity instance. It stops every 4-second poll
     * from reopening the same popup before the user taps OK, since the persisted id is written
     * only on OK.
     */
    private var shownNoticeId = ""

    // --- BACKGROUND API CALL EVERY 4 SECONDS (CANCELABLE) ---
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before it is first posted, and removed from the handler in onDestroy.
     */
    private lateinit var statusRunnable: Runnable
    // ---------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode for the whole app, and runs before super.onCreate so this activity is
        // created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val tvMarquee = findViewById<TextView>(R.id.tvMarquee)

        // The marquee scrolls only while selected and single-line
        tvMarquee.isSelected = true
        tvMarquee.isSingleLine = true

        // ======================================================
        // BOTTOM SPACE
        // ======================================================
        val rootView = findViewById<View>(android.R.id.content) // Poori Screen

        // Sets the content's bottom padding to the system bar inset, for example a 48px navigation
        // bar gives 48px padding. Left, top and right padding are reset to 0, and the insets are
        // returned unconsumed.
        rootView.setOnApplyWindowInsetsListener { v, insets ->
            // Space taken at the bottom by the system bars
            val bottomPadding = insets.systemWindowInsetBottom

            // Pad the content by the same amount so nothing sits under the bars
            v.setPadding(0, 0, 0, bottomPadding)

            insets
        }
        // ======================================================

        drawerLayout = findViewById(R.id.drawerLayout)
        rvMarkets = findViewById(R.id.rvMarkets)
        tvWallet = findViewById(R.id.tvWallet)
        val btnRefresh = findViewById<RelativeLayout>(R.id.btnHomeRefresh)
        val progressBar = findViewById<ProgressBar>(R.id.homeLoader)
        navView = findViewById(R.id.navview)
        val btnMenu = findViewById<View>(R.id.btnMenu)
        // Add Money Click
        findViewById<View>(R.id.btnAddMoney).setOnClickListener {
            startActivity(Intent(this, AddFundActivity::class.java))
        }
        // Tapping the wallet balance opens the same add-funds screen as the Add Money button.
        findViewById<View>(R.id.tvWallet).setOnClickListener {
            startActivity(Intent(this, AddFundActivity::class.java))
        }
        // Withdraw Click
        findViewById<View>(R.id.btnWithdraw).setOnClickListener {
            startActivity(Intent(this, WithdrawActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.llMyBids).setOnClickListener { startActivity(Intent(this, MyBidsActivity::class.java)) }
        findViewById<LinearLayout>(R.id.llPassbook).setOnClickListener { startActivity(Intent(this, PassbookActivity::class.java)) }
        findViewById<LinearLayout>(R.id.llFunds).setOnClickListener { startActivity(Intent(this, FundsActivity::class.java)) }
        findViewById<LinearLayout>(R.id.llStarline).setOnClickListener { startActivity(Intent(this, StarHomeActivity::class.java)) }
        findViewById<LinearLayout>(R.id.llJackpot).setOnClickListener { startActivity(Intent(this, JackpotHomeActivity::class.java)) }
        val llSupport = findViewById<LinearLayout>(R.id.llSupport)

        // A fresh Dialog is built on each tap, so its listeners read callNo and whatsappNo as they
        // stand at that moment.
        llSupport.setOnClickListener {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_support)

            // Transparent Background
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val btnCall = dialog.findViewById<LinearLayout>(R.id.btnCallUs)
            val btnWA = dialog.findViewById<LinearLayout>(R.id.btnWhatsapp)
            val btnClose = dialog.findViewById<ImageView>(R.id.btnClose)

            // Close button dismisses the popup
            btnClose?.setOnClickListener {
                dialog.dismiss()
            }

            // 1. CALL US
            btnCall.setOnClickListener {
                // Empty before the first successful fetch, or when the response carries no
                // call_no.
                if (callNo.isNotEmpty()) {
                    // ACTION_DIAL needs no call permission
                    val intent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL opens the dialer with the number filled in and leaves the actual
                    // call to the user.
                    intent.data = Uri.parse("tel:$callNo")
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Call number not available", Toast.LENGTH_SHORT).show()
                }
            }

            // 2. WHATSAPP US
            btnWA.setOnClickListener {
                if (whatsappNo.isNotEmpty()) {

                    // 1. Message taiyar karein
                    val message = "User Name: $realName\nUser Mobile: $realMobile"

                    // URLEncoder turns spaces into '+' and the newline into %0A, so "User Name: A"
                    // becomes "User+Name%3A+A". The link prefixes 91 to the stored number. Any
                    // exception, such as no app being able to open the link, is only logged.
                    try {
                        // 2. Text ko URL safe banayein
                        val encodedMsg = URLEncoder.encode(message, "UTF-8")

                        // 3. Link taiyar karein (+91 prefix)
                        val url = "https://api.whatsapp.com/send?phone=91$whatsappNo&text=$encodedMsg"

                        // 4. Link Open karein
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    Toast.makeText(this, "Whatsapp number not available", Toast.LENGTH_SHORT).show()
                }
            }

            dialog.show()
        }

        // Recycler View
        rvMarkets.layoutManager = LinearLayoutManager(this)
        // The adapter gets the same marketList instance that fetchHomeData clears and refills, so
        // notifyDataSetChanged is enough to redraw the rows.
        adapter = MarketAdapter(marketList)
        rvMarkets.adapter = adapter

        btnMenu.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        findViewById<ImageView>(R.id.idBellIcon).setOnClickListener {
            startActivity(Intent(this, NotificationActivity::class.java))
        }

        // --- 4 SECONDS WALA API CALL (REGULAR) ---
        statusRunnable = object : Runnable {
            // fetchHomeData only enqueues a request, so the next tick is scheduled right away.
            // Ticks stay 4 seconds apart regardless of response time, and requests can overlap
            // when a response is slower than that.
            override fun run() {
                // Silently refreshes the data, then schedules itself again
                fetchHomeData()
                statusHandler.postDelayed(this, 4000) // 4 Seconds wait karega
            }
        }

        // Background check shuru karein
        statusHandler.postDelayed(statusRunnable, 4000)
        // ----------------------------------------------

        // Side Menu Click
        navView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Starts another HomeActivity on top of this one rather than reusing it.
                R.id.nav_home -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                    drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.nav_add_money -> { startActivity(Intent(this, AddFundActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_bank -> { startActivity(Intent(this, BankDetailsActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_withdraw -> { startActivity(Intent(this, WithdrawActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_my_bids -> { startActivity(Intent(this, MyBidsActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_passbook -> { startActivity(Intent(this, PassbookActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_funds -> { startActivity(Intent(this, FundsActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_notice -> { startActivity(Intent(this, NotificationActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_how -> { startActivity(Intent(this, HowPlayActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_time -> { startActivity(Intent(this, TimeTableActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_rates -> { startActivity(Intent(this, RateActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_share -> { startActivity(Intent(this, ReferActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                R.id.nav_notification -> { startActivity(Intent(this, NotificationActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START); true }
                // Clearing UserSession removes the stored user_id. CLEAR_TASK with NEW_TASK
                // empties the back stack under MainActivity, and finish ends this activity, so
                // onDestroy stops the polling.
                R.id.nav_logout -> {
                    val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
                    with(sharedPref.edit()) { clear(); apply() }
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent); finish(); drawerLayout.closeDrawer(GravityCompat.START); true
                }
                else -> false
            }
        }

        // Refresh Click (Manual) - shows the loader until data arrives
        btnRefresh.setOnClickListener {
            // Hides the list and shows the loader. Both the success and error listeners undo this
            // when the request completes.
            progressBar.visibility = View.VISIBLE
            rvMarkets.visibility = View.GONE
            fetchHomeData()
        }
    }

    /**
     * Reads user_id from UserSession and POSTs it, then applies the JSON reply on the main thread
     * where Volley delivers responses. Periodic and manual refreshes share this path; only the
     * manual one shows the loader first.
     */
    private fun fetchHomeData() {
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        val userId = sharedPref.getString("user_id", "") ?: ""
        val queue = AppRequestQueue.get(this)
        val url = "https://market-host.example/api/get_market.php"

        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            findViewById<ProgressBar>(R.id.homeLoader).visibility = View.GONE
            rvMarkets.visibility = View.VISIBLE
            try {
                val jsonObject = JSONObject(response)
                // getString throws if "status" is missing. The outer catch then only logs it, and
                // nothing on screen changes.
                if (jsonObject.getString("status") == "success") {

                    // --- CENTER NOTIFICATION DOT LOGIC ---
                    val totalApiNotif = jsonObject.optInt("total_notif", 0)
                    val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val lastSeenCount = prefs.getInt("last_notif_count", 0)

                    // Store the latest API count temporarily
                    prefs.edit().putInt("temp_api_count", totalApiNotif).apply()

                    val bellDot = findViewById<View>(R.id.notificationDot)

                    if (totalApiNotif > lastSeenCount) {
                        bellDot.visibility = View.VISIBLE
                    } else {
                        bellDot.visibility = View.GONE
                    }
                    // --------------------------------------

                    // --- STARLINE CONTROL VIA API ---
                    try {
                        // API se status nikalein ("on" ya "off")
                        val starlineStatus = jsonObject.optString("starline_status", "off")

                        // UI Elements dhundein
                        val llStarline = findViewById<LinearLayout>(R.id.llStarline)
                        val llJackpot = findViewById<LinearLayout>(R.id.llJackpot)

                        if (starlineStatus == "on") {
                            // Agar ON hai to dikhao (Visible)
                            llStarline.visibility = View.VISIBLE
                            llJackpot.visibility = View.VISIBLE
                        } else {
                            // Agar OFF hai to chhupa do (Gone)
                            llStarline.visibility = View.GONE
                            llJackpot.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // -------------------------------------

                    val walletBal = jsonObject.optString("wallet", "0.")
                    tvWallet.text = "\u20b9 $walletBal"

                    // These values feed both the support dialog and every MarketModel built below.
                    callNo = jsonObject.optString("call_no", "")
                    whatsappNo = jsonObject.optString("whatsapp_no", "")
                    realName = jsonObject.optString("name")
                    realMobile = jsonObject.optString("mobile")
                    val createdAt = jsonObject.optString("created_at")

                    // Each header field falls back to placeholder text when the server sends an
                    // empty value.
                    val headerView = navView.getHeaderView(0)
                    if (headerView != null) {
                        headerView.findViewById<TextView?>(R.id.tvUserNameSidebar)?.text = if (realName.isNotEmpty()) realName else "Guest User"
                        headerView.findViewById<TextView?>(R.id.tvUserMobileSidebar)?.text = if (realMobile.isNotEmpty()) realMobile else "No Number"
                        headerView.findViewById<TextView?>(R.id.tvSinceDate)?.text = if (createdAt.isNotEmpty()) "Since $createdAt" else "Since --"
                    }

                    // Items are read with strict getters, so a missing key or non-boolean is_open
                    // in any item throws to the outer catch. The list is cleared before the loop
                    // and refilled in server order.
                    val jsonArray = jsonObject.getJSONArray("data")
                    marketList.clear()
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        marketList.add(MarketModel(item.getString("id"), item.getString("name"), item.getString("result"), item.getString("open_time"), item.getString("close_time"), item.getBoolean("is_open"), item.getString("status"), callNo, whatsappNo))
                    }
                    adapter.notifyDataSetChanged()

                    // A notice pops up only if its id differs both from the id saved on OK and
                    // from the one already shown here. For example, notice "7" shows once, and the
                    // next poll skips it because shownNoticeId is "7". A new activity instance
                    // would show it again unless OK was tapped.
                    val noticeObj = jsonObject.optJSONObject("latest_notice")
                    if (noticeObj != null) {
                        val noticeId = noticeObj.optString("id", "0")
                        val title = noticeObj.optString("title")
                        val message = noticeObj.optString("message")
                        val lastSeenId = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("last_seen_notice_id", "")
                        if (noticeId != lastSeenId && noticeId != shownNoticeId) {
                            shownNoticeId = noticeId
                            showPopup(noticeId, title, message)
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, Response.ErrorListener { _ ->
            findViewById<ProgressBar>(R.id.homeLoader).visibility = View.GONE
            rvMarkets.visibility = View.VISIBLE
            Toast.makeText(this, "Network Error: Check API", Toast.LENGTH_SHORT).show()
        }) {
            // Sent as form parameters. With no stored user_id the body is empty and no user_id key
            // is sent.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                if (userId.isNotEmpty()) params["user_id"] = userId
                return params
            }
        }
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops future ticks only; requests already added to the queue are not cancelled
        // here.
        statusHandler.removeCallbacks(statusRunnable) // Stop the periodic refresh
    }

    /**
     * The popup can be dismissed with back or an outside tap. Only the OK button saves noticeId as
     * last_seen_notice_id, which is what keeps the notice from popping up in later sessions.
     */
    private fun showPopup(noticeId: String, title: String, message: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_notice)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvTitle = dialog.findViewById<TextView>(R.id.notice_title)
        val tvMsg = dialog.findViewById<TextView>(R.id.notice_message)
        val btnOk = dialog.findViewById<Button>(R.id.notice_btn)

        tvTitle.text = title
        tvMsg.text = message

        btnOk.setOnClickListener {
            val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            prefs.edit().putString("last_seen_notice_id", noticeId).apply()
            dialog.dismiss()
        }
        dialog.show()
    }
}
