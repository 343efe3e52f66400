/*
 * Lets the user build a list of panna bets for one market and send it in one request. Tapping a
 * digit adds every panna listed for that digit in the chart picked by the panna-type radio group,
 * using the entered points and the checked session. betList and totalAmount are the shared state:
 * onDigitClick adds to them, the delete button in MotorAdapter removes from them, and updateUI
 * redraws after each change. A main-thread handler polls market status every two seconds, from
 * onCreate until onDestroy or until both sessions are reported closed. submitMotorBets sends
 * betList as JSON and closes the screen on success.
 */
package com.example.tsonline

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open, with protected state and overridable status and submit calls, so a subclass can change the
 * network side while keeping the digit grid and the bet list.
 */
open class SpDpTpBulkActivity : AppCompatActivity() {

    private lateinit var etPoints: EditText
    private lateinit var rvDigits: RecyclerView
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    private lateinit var rgSession: RadioGroup
    private lateinit var rgPannaType: RadioGroup

    /**
     * Rows shown by MotorAdapter, in the order they were added. onDigitClick adds a panna at most
     * once per session.
     */
    protected val betList = mutableListOf<MotorBetModel>()
    /**
     * Running sum of the points in betList. It is kept in step by adding on insert and subtracting
     * on delete, never recomputed, so every change to betList must adjust it too.
     */
    private var totalAmount = 0
    protected var userId = "1"
    /**
     * Stays empty when the intent has no MARKET_ID, and is sent as-is in both requests.
     */
    private var marketId = ""

    /**
     * Bound to the main looper, so the poll, its Toast and finish() all run on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable
    /**
     * Stays 0 until the first status response arrives, so before that any non-negative points pass
     * the check. A response without min_bet sets it to 10.
     */
    protected var minLimit = 0

    // Panna charts keyed by digit
    private val spChart = mapOf(
        "1" to listOf("128","137","146","236","245","290","380","470","489","560","579","678"),
        "2" to listOf("129","138","147","156","237","246","345","390","480","570","589","679"),
        "3" to listOf("120","139","148","157","238","247","256","346","490","580","670","689"),
        "4" to listOf("130","149","158","167","239","248","257","347","356","590","680","789"),
        "5" to listOf("140","159","168","230","249","258","267","348","357","456","690","780"),
        "6" to listOf("123","150","169","178","240","259","268","349","358","367","457","790"),
        "7" to listOf("124","160","278","179","250","269","340","359","368","458","467","890"),
        "8" to listOf("125","134","170","189","260","279","350","369","468","378","459","567"),
        "9" to listOf("126","135","180","234","270","289","360","379","450","469","478","568"),
        "0" to listOf("127","136","145","190","235","280","370","389","460","479","569","578")
    )

    /**
     * Each digit maps to nine pannas, against twelve in spChart and one in tpChart. Keys are "0"
     * to "9" to match digit.toString().
     */
    private val dpChart = mapOf(
        "1" to listOf("100","119","155","227","335","344","399","588","669"),
        "2" to listOf("110","200","228","255","336","499","660","688","778"),
        "3" to listOf("166","229","300","337","355","445","599","779","788"),
        "4" to listOf("112","220","266","338","400","446","455","699","770"),
        "5" to listOf("113","122","177","339","366","447","500","799","889"),
        "6" to listOf("600","114","277","330","448","466","556","880","899"),
        "7" to listOf("115","133","188","223","377","449","557","566","700"),
        "8" to listOf("116","224","233","288","440","477","558","800","990"),
        "9" to listOf("117","144","199","225","388","559","577","667","900"),
        "0" to listOf("118","226","244","299","334","488","550","668","677")
    )

    /**
     * Tapping 7 with the triple type checked adds only "777".
     */
    private val tpChart = mapOf(
        "1" to listOf("111"), "2" to listOf("222"), "3" to listOf("333"),
        "4" to listOf("444"), "5" to listOf("555"), "6" to listOf("666"),
        "7" to listOf("777"), "8" to listOf("888"), "9" to listOf("999"), "0" to listOf("000")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode before super.onCreate, so the activity is created with the light
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_sp_dp_tp_bulk)
        // Pads the root by the system-bar insets, because edge-to-edge drawing would otherwise
        // place content under the bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, i ->
            i.getInsets(WindowInsetsCompat.Type.systemBars()).apply { v.setPadding(left, top, right, bottom) }; i
        }

        // When no session is stored, user_id is empty.
        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        // Without MARKET_NAME the title reads "MARKET - SP DP TP BULK".
        findViewById<TextView>(R.id.tvMarketName).text = (intent.getStringExtra("MARKET_NAME") ?: "MARKET") + " - SP DP TP BULK"

        etPoints = findViewById(R.id.etPoints)
        rvDigits = findViewById(R.id.rvDigits)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rgSession = findViewById(R.id.rgSession)
        rgPannaType = findViewById(R.id.rgPannaType)

        // Five columns over ten digits gives two rows of buttons.
        rvDigits.layoutManager = GridLayoutManager(this, 5)
        rvDigits.adapter = DigitAdapter { digit -> onDigitClick(digit) }
        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = MotorAdapter()

        // Each run starts a request and then schedules the next run 2000 ms later, without waiting
        // for the previous response.
        statusRunnable = object : Runnable {
            override fun run() { fetchInitialStatus(); statusHandler.postDelayed(this, 2000) }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitMotorBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Adds the chart pannas for the tapped digit and refreshes the list. Example: points 20, SP
     * checked, digit 3, none listed yet; twelve rows are added and the total rises by 240.
     */
    private fun onDigitClick(digit: Int) {
        val pointsStr = etPoints.text.toString()
        if (pointsStr.isEmpty()) { Toast.makeText(this, "Please enter point first", Toast.LENGTH_SHORT).show(); return }
        // Non-numeric text becomes 0 and is then judged against minLimit.
        val points = pointsStr.toIntOrNull() ?: 0
        if (points < minLimit) { Toast.makeText(this, "Minimum bet is ₹$minLimit", Toast.LENGTH_SHORT).show(); return }

        // Only rbOpen is read, so when neither session button is checked the bets go to CLOSE.
        val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "OPEN" else "CLOSE"
        val key = digit.toString()

        // Logic: Kisi bhi einzelner digit par click karne se uski korresponding patti aayengi
        val checkedId = rgPannaType.checkedRadioButtonId
        // The else branch covers TP and also no selection (checkedId of -1), so with no type
        // chosen the triple chart is used.
        val filteredList = when(checkedId) {
            R.id.rbSP -> spChart[key] ?: emptyList()
            R.id.rbDP -> dpChart[key] ?: emptyList()
            else -> tpChart[key] ?: emptyList()
        }

        val typeLabel = when(checkedId) {
            R.id.rbSP -> "Single Panna"
            R.id.rbDP -> "Double Panna"
            else -> "Triple Panna"
        }

        for (panna in filteredList) {
            // Duplicates are matched on panna and session only. Tapping digit 1 in SP again at 50
            // points after 10 adds nothing and keeps the 10-point rows. The same panna can still
            // be listed once for OPEN and once for CLOSE.
            if (betList.none { it.panna == panna && it.session == session }) {
                betList.add(MotorBetModel(panna, points, session, typeLabel))
                totalAmount += points
            }
        }
        updateUI()
    }

    /**
     * Sends uid, market_id and action get_status. The reply sets the wallet text, minLimit and
     * which session buttons show.
     */
    protected open fun fetchInitialStatus() {
        val req = JsonObjectRequest(Request.Method.POST, "https://api.example/api/spdptp.php", JSONObject().apply {
            put("uid", userId); put("market_id", marketId); put("action", "get_status")
        }, { res ->
            txtWalletBalance.text = "₹ " + res.optString("wallet", "0.00")
            minLimit = res.optInt("min_bet", 10)
            val rbO = findViewById<RadioButton>(R.id.rbOpen); val rbC = findViewById<RadioButton>(R.id.rbClose)
            val isO = res.optBoolean("open_btn", false); val isC = res.optBoolean("close_btn", false)
            // Missing open_btn and close_btn keys count as false, so such a reply also stops
            // polling and closes the screen.
            if (!isO && !isC) { statusHandler.removeCallbacks(statusRunnable); Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show(); finish(); return@JsonObjectRequest }
            // Hidden buttons keep their checked state; the next line moves the check when only one
            // session is offered.
            rbO.visibility = if(isO) View.VISIBLE else View.GONE; rbC.visibility = if(isC) View.VISIBLE else View.GONE
            // This runs on every poll: a chosen session stays while offered
            if(!isO) rbC.isChecked = true else if(!isC) rbO.isChecked = true
        }, {})
        // The error callback is empty, so a failed poll leaves the shown values unchanged until
        // the next run.
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Redraws the whole list, which is why the delete handler needs no per-item notify call.
     */
    private fun updateUI() {
        tvTotalPoints.text = "Total: ₹ $totalAmount"
        rvBidsList.adapter?.notifyDataSetChanged()
    }

    /**
     * An empty list returns with no message. The button stays disabled while the request is in
     * flight and is enabled again on a non-success status or a network error.
     */
    protected open fun submitMotorBets() {
        if (betList.isEmpty()) return
        val btn = findViewById<Button>(R.id.btnSubmit); btn.isEnabled = false; btn.text = "Processing..."
        val bArr = JSONArray()
        // Session is sent lower case ("open" or "close"), while the list shows it upper case.
        betList.forEach { b ->
            bArr.put(JSONObject().apply { put("panna", b.panna); put("point", b.points); put("session", b.session.lowercase()); put("type", b.type) })
        }
        val post = JSONObject().apply { put("uid", userId); put("market_id", marketId); put("action", "submit_bet"); put("bets", bArr) }
        // On success the activity finishes without clearing betList, since the screen closes.
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, "https://api.example/api/spdptp.php", post, { res ->
            if (res.optString("status") == "success") { Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show(); finish() }
            else { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show() }
        }, { btn.isEnabled = true; btn.text = "SUBMIT" }))
    }

    /**
     * Removing the callbacks ends the self-rescheduling poll loop.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }

    // Digit button adapter (0-9)
    inner class DigitAdapter(val onClick: (Int) -> Unit) : RecyclerView.Adapter<DigitAdapter.VH>() {
        inner class VH(v: View, val btn: Button) : RecyclerView.ViewHolder(v)
        /**
         * Each cell is a button 120 px tall, built in code and wrapped in a padded FrameLayout so
         * the grid shows gaps between cells.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            val btn = Button(p.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120)
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { cornerRadius = 15f; setStroke(1, Color.parseColor("#25A38C")) }
                setTextColor(Color.WHITE); textSize = 18f; setTypeface(null, Typeface.BOLD) }
            return VH(FrameLayout(p.context).apply { setPadding(8,8,8,8); addView(btn) }, btn)
        }
        /**
         * The adapter position is the digit itself, 0 to 9, for both the label and the click.
         */
        override fun onBindViewHolder(h: VH, p: Int) { h.btn.text = p.toString(); h.btn.setOnClickListener { onClick(p) } }
        override fun getItemCount() = 10
    }

    // Selected bets list adapter
    inner class MotorAdapter : RecyclerView.Adapter<MotorAdapter.VH>() {
        inner class VH(v: View, val p: TextView, val pt: TextView, val ty: TextView, val d: ImageView) : RecyclerView.ViewHolder(v)
        /**
         * Builds a row with panna, points and session columns and a round delete icon. The weights
         * give the panna column slightly more width.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            val l = LinearLayout(p.context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(35, 25, 35, 25); gravity = Gravity.CENTER_VERTICAL; background = GradientDrawable().apply { setColor(Color.parseColor("#F1F1F1")); cornerRadius = 100f }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 10, 0, 10) } }
            val pn = TextView(p.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f); setTextColor(Color.BLACK); setTypeface(null, Typeface.BOLD) }
            val po = TextView(p.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            val ty = TextView(p.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            val d = ImageView(p.context).apply { layoutParams = LinearLayout.LayoutParams(80, 80); setImageResource(android.R.drawable.ic_menu_delete); background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { shape = GradientDrawable.OVAL }; setPadding(15,15,15,15)
                setColorFilter(Color.WHITE) }
            l.addView(pn); l.addView(po); l.addView(ty); l.addView(d)
            return VH(l, pn, po, ty, d)
        }
        override fun onBindViewHolder(h: VH, pos: Int) {
            // The third view shows the session; the type label is stored but not displayed.
            val b = betList[pos]; h.p.text = b.panna; h.pt.text = "₹${b.points}"; h.ty.text = b.session.uppercase()
            // Removes by the holder's current adapterPosition, not the bound pos. Earlier
            // deletions shift the rows, and pos would be stale. The total is reduced first so it
            // keeps matching the sum of betList. A tap before the list is laid out again has no
            // position and removes nothing.
            h.d.setOnClickListener { val at = h.adapterPosition; if (at != RecyclerView.NO_POSITION) { totalAmount -= b.points; betList.removeAt(at); updateUI() } }
        }
        /**
         * Tracks betList directly, so the refresh in updateUI always matches the list's current
         * size.
         */
        override fun getItemCount() = betList.size
    }

    /**
     * session is "OPEN" or "CLOSE", and type is one of the three labels chosen in onDigitClick.
     */
    data class MotorBetModel(val panna: String, val points: Int, val session: String, val type: String)
}
