/*
 * Turns a code typed by the user into a set of panas through pick, lists each at the entered
 * points for the chosen session, and posts the whole list to url as a bets array. Here pick takes
 * one digit and returns every pana of panas containing it, so "5" adds each single pana with a 5,
 * while "55" or an empty box adds none. A runnable polls the same URL every 2 s with action
 * get_status for the wallet, the minimum and the sessions on offer, and Submit compares the total
 * with the wallet text that poll last wrote. Subclasses swap layout, input, game, panas, url and
 * pick, and may reshape both request bodies.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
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
import com.android.volley.toolbox.JsonObjectRequest
import com.example.tsonline.SpDpTpBulkActivity.MotorBetModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * SP Common: a digit adds every single pana that contains it, at the entered points, for the
 * chosen session. The list is kept and posted as SpDpTpBulkActivity keeps and posts its own.
 * DpCommonActivity, SpMotorActivity, DpMotorActivity and CpPanaActivity change only the panas, the
 * input and how a code picks panas; the Star* subclasses are the starline twins.
 */
open class SpCommonActivity : AppCompatActivity() {

    /**
     * A subclass layout must still hold every view id this class looks up.
     */
    protected open val layout = R.layout.activity_sp_common
    /**
     * The id of the code box, so a subclass may use another input.
     */
    protected open val codeInput = R.id.etDigit
    protected open val game = "sp_common"
    protected open val panas = SinglePanaActivity.singlePanas
    protected open val url = "https://api.example/api/spdptp.php"

    /** The panas that the code entered stands for; none when it is malformed. */
    protected open fun pick(code: String) = panas.filter { code.length == 1 && code in it }

    private lateinit var etCode: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * Entries are MotorBetModel(panna, points, session, type) with the session in upper case; the
     * adapter, the total and the bet body all read this list.
     */
    protected val betList = mutableListOf<MotorBetModel>()
    /**
     * onCreate sets this from the saved user_id, an empty string when none is saved.
     */
    protected var userId = "1"
    private var marketId = ""
    /**
     * This screen has no upper limit; the minimum is 0 until the first poll answers.
     */
    private var minLimit = 0

    protected val statusHandler = Handler(Looper.getMainLooper())
    protected lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(layout)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, i ->
            i.getInsets(WindowInsetsCompat.Type.systemBars()).apply { v.setPadding(left, top, right, bottom) }; i
        }

        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        findViewById<TextView>(R.id.tvMarketName).text = (intent.getStringExtra("MARKET_NAME") ?: "MARKET") + " - " + game.replace('_', ' ').uppercase()

        // Runs after setContentView(layout), so codeInput resolves in the subclass's layout.
        etCode = findViewById(codeInput)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = BetsAdapter()

        statusRunnable = object : Runnable {
            // Each run schedules the next 2 s later without waiting for its reply.
            override fun run() { fetchStatus(); statusHandler.postDelayed(this, 2000) }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { addBets() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun addBets() {
        // The code is trimmed before pick, so " 5 " counts as "5".
        val list = pick(etCode.text.toString().trim())
        // The code is checked before the points, so a bad code is reported even when the points
        // are missing too.
        if (list.isEmpty()) { Toast.makeText(this, "Enter valid digits", Toast.LENGTH_SHORT).show(); return }
        val pointsStr = etPoints.text.toString()
        if (pointsStr.isEmpty()) { Toast.makeText(this, "Please enter point first", Toast.LENGTH_SHORT).show(); return }
        // Non-numeric points become 0 and are then held to the minimum.
        val points = pointsStr.toIntOrNull() ?: 0
        if (points < minLimit) { Toast.makeText(this, "Minimum bet is ₹$minLimit", Toast.LENGTH_SHORT).show(); return }

        // Kept upper-case for display; betBody lowercases it.
        val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "OPEN" else "CLOSE"
        // a panna already listed for this session keeps its first points
        for (panna in list) if (betList.none { it.panna == panna && it.session == session }) betList.add(MotorBetModel(panna, points, session, game))
        // Adding "5" at 10 and then "5" at 20 for OPEN leaves each pana at 10, while the same code
        // for CLOSE adds new rows.
        updateUI()
        etCode.text.clear(); etPoints.text.clear()
    }

    /**
     * Shares url with the bet post; the action field tells the two apart.
     */
    protected open fun statusBody() = JSONObject().apply { put("uid", userId); put("market_id", marketId); put("action", "get_status") }

    protected open fun onStatus(res: JSONObject) {
        val rbO = findViewById<RadioButton>(R.id.rbOpen); val rbC = findViewById<RadioButton>(R.id.rbClose)
        val isO = res.optBoolean("open_btn", false); val isC = res.optBoolean("close_btn", false)
        // With no session offered the poll is removed and the screen finishes before the buttons
        // are touched.
        if (!isO && !isC) { statusHandler.removeCallbacks(statusRunnable); Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show(); finish(); return }
        rbO.visibility = if (isO) View.VISIBLE else View.GONE; rbC.visibility = if (isC) View.VISIBLE else View.GONE
        if (!isO) rbC.isChecked = true else if (!isC) rbO.isChecked = true // a chosen session stays while offered
    }

    /**
     * One bet on 128 at 10 for OPEN sends bets
     * [{"panna":"128","point":10,"session":"open","type":"sp_common"}].
     */
    protected open fun betBody() = JSONObject().apply {
        val bArr = JSONArray()
        betList.forEach { b -> bArr.put(JSONObject().apply { put("panna", b.panna); put("point", b.points); put("session", b.session.lowercase()); put("type", b.type) }) }
        put("uid", userId); put("market_id", marketId); put("action", "submit_bet"); put("bets", bArr)
    }

    private fun fetchStatus() {
        // Poll failures are ignored; the next tick retries.
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, statusBody(), { res ->
            txtWalletBalance.text = "₹ " + res.optString("wallet", "0.00")
            // A reply without min_bet sets the minimum to 10.
            minLimit = res.optInt("min_bet", 10)
            onStatus(res)
        }, {}))
    }

    private fun updateUI() {
        tvTotalPoints.text = "Total: ₹ ${betList.sumOf { it.points }}"
        rvBidsList.adapter?.notifyDataSetChanged()
    }

    private fun submitBets() {
        if (betList.isEmpty()) { Toast.makeText(this, "Add at least one bet", Toast.LENGTH_SHORT).show(); return }
        // The balance is read back from the wallet text: "₹ 250.00" becomes 250.0, so a total of
        // 300 is refused; text that doesn't parse counts as 0.0 and refuses any bet.
        if (betList.sumOf { it.points } > (txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0)) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show(); return
        }
        // Disabled until the reply so a second tap can't post twice.
        val btn = findViewById<Button>(R.id.btnSubmit); btn.isEnabled = false; btn.text = "Processing..."
        // Success closes the screen; otherwise the button is restored and the server message or
        // "Server Error" is shown.
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, betBody(), { res ->
            if (res.optString("status") == "success") { Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show(); finish() }
            else { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show() }
        }, { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() }))
    }

    /**
     * Stops the poll once the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }

    // The list rows, drawn as SpDpTpBulkActivity.MotorAdapter draws them
    inner class BetsAdapter : RecyclerView.Adapter<BetsAdapter.VH>() {
        inner class VH(v: View, val p: TextView, val pt: TextView, val ty: TextView, val d: ImageView) : RecyclerView.ViewHolder(v)
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            /**
             * The row is built in code; its padding, margins and sizes are raw pixels, not dp.
             */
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
            // Shows the panna, the points with a rupee sign and the session as stored.
            val b = betList[pos]; h.p.text = b.panna; h.pt.text = "₹${b.points}"; h.ty.text = b.session
            // The position is read at click time because earlier deletes shift rows; NO_POSITION
            // during a layout change is ignored.
            h.d.setOnClickListener { val pos = h.adapterPosition; if (pos != RecyclerView.NO_POSITION) { betList.removeAt(pos); updateUI() } }
        }
        override fun getItemCount() = betList.size
    }
}
