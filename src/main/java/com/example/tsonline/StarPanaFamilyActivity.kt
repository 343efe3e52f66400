/*
 * Lets a user build a list of "pana family" bets for one market and then submit them in a single
 * request. The market comes from intent extras and the user id from stored preferences. While the
 * screen is open, a main-thread handler re-posts a status POST every two seconds, which refreshes
 * the wallet balance and bet limits or closes the screen when the server answers with an error.
 * Adding a panna looks up its family in an in-memory chart, appends each family member not already
 * in betList with the entered points, and keeps totalAmount in step; the adapter renders and
 * deletes rows from that same list. Submitting sends every queued panna with its points as one
 * JSON object and finishes the activity on success.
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
import android.widget.RadioGroup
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
import org.json.JSONObject

/**
 * State is shared between the click handlers, the polling callbacks and the inner adapter, and all
 * of it is touched on the main thread only, since the handler uses the main looper and Volley
 * delivers responses there.
 */
class StarPanaFamilyActivity : AppCompatActivity() {

    private lateinit var etPanna: EditText
    private lateinit var etPoints: EditText
    private lateinit var rgSession: RadioGroup
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * Backing list for the adapter. Pannas in it are unique, because addFamilyLocally skips any
     * panna already present.
     */
    private val betList = mutableListOf<FamilyBetModel>()
    /**
     * Running sum of points over betList. It is raised per added row and lowered per deleted row
     * instead of being recomputed, so every change to betList must adjust it too.
     */
    private var totalAmount = 0
    private var userId = ""
    private var timeId = ""
    /**
     * Starts at 10 and is overwritten on each status poll with the server's min_bet, or 10 when
     * that key is absent.
     */
    private var minLimit = 10
    private var maxLimit = 100000

    private val apiUrl = "https://betting-api.example/api/starline_family_pana.php"
    /**
     * Bound to the main looper, so the polling runnable and the UI updates it triggers run on the
     * UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before its first post. onDestroy and the error branch of the status
     * response both rely on it already being set.
     */
    private lateinit var statusRunnable: Runnable

    // Session label shown with each bid
    private var marketTimeLabel = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode before super.onCreate, so the hardcoded light row colours in the
        // adapter are not shown on a dark theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_pana_family)

        // With edge-to-edge enabled, the root view is padded by the system bar insets so content
        // does not sit under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Initialize Views
        etPanna = findViewById(R.id.etPanna)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rgSession = findViewById(R.id.rgSession)

        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        // Without a stored session, the user id is empty. The same id is sent in every
        // status and submit request.
        userId = sharedPref.getString("user_id", "") ?: ""
        // A missing TIME_ID extra leaves an empty string, which is still sent as time_id in every
        // request.
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        // Falls back to "MARKET", so the title reads "MARKET - PANA FAMILY" when no name is
        // passed.
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "MARKET"
        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - PANA FAMILY"

        // Session comes from the market name; the session toggle stays hidden
        marketTimeLabel = marketName
        // The radio group stays in the layout but is never read. Every bet's session is the market
        // name captured just above.
        rgSession.visibility = View.GONE

        rvBidsList.layoutManager = LinearLayoutManager(this)
        // The adapter is an inner class and reads betList directly, so it needs no list passed in.
        rvBidsList.adapter = FamilyBidsAdapter()

        // Real-time sync
        statusRunnable = object : Runnable {
            // Each run sends one status request and then schedules itself again 2000 ms later. The
            // schedule does not wait for the response, so slow replies can overlap the next poll.
            override fun run() {
                fetchInitialStatus()
                // Passing this re-posts the same Runnable instance, which is what lets
                // removeCallbacks(statusRunnable) cancel the loop.
                statusHandler.postDelayed(this, 2000)
            }
        }
        // The first poll is posted rather than run inline, so it executes after onCreate returns.
        statusHandler.post(statusRunnable)

        // Bets are only collected locally until SUBMIT is pressed. The back icon discards them by
        // finishing.
        findViewById<Button>(R.id.btnAdd).setOnClickListener { addFamilyLocally() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitFamilyBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Sends uid and time_id to the same endpoint used for submission, but without an amounts key.
     * Each response refreshes the wallet text and the min/max limits. A network error runs an
     * empty listener, so the last values remain and polling continues.
     */
    private fun fetchInitialStatus() {
        val jsonBody = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
        }

        // The request body is a JSONObject, and Volley parses the reply as a JSONObject passed to
        // this lambda.
        val request = JsonObjectRequest(Request.Method.POST, apiUrl, jsonBody, { response ->
            try {
                // A missing wallet key shows "₹ 0.00" rather than a blank.
                txtWalletBalance.text = "₹ " + response.optString("wallet", "0.00")
                // addFamilyLocally reads minLimit at click time, so a bet is checked against
                // whichever limit the latest poll returned.
                minLimit = response.optInt("min_bet", 10)
                maxLimit = response.optInt("max_bet", 100000)

                // Any reply with status "error" ends the screen. The pending re-post is removed
                // first so no further polls fire, then the server's message is shown before
                // finish.
                if (response.optString("status") == "error") {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, { })
        // Each poll adds a new request to AppRequestQueue. Nothing here cancels requests already
        // queued.
        AppRequestQueue.get(this).add(request)
    }

    // --- MAIN PANNA FAMILY LOGIC ---
    private fun addFamilyLocally() {
        // The panna is trimmed, but the points text is not. A value such as " 50" therefore fails
        // toIntOrNull and becomes 0.
        val mainPanna = etPanna.text.toString().trim()
        val pointsStr = etPoints.text.toString()
        // Empty or non-numeric points become 0, which then fails the minimum check below with the
        // "Minimum bet" message.
        val points = pointsStr.toIntOrNull() ?: 0

        // Only the length is checked here. Input such as "12a" passes this step and is then
        // rejected as "Family not found" because the chart has no such key.
        if (mainPanna.length != 3) {
            Toast.makeText(this, "Enter valid 3 digit panna", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the lower bound is enforced when adding. With the default limit, 5 points is
        // rejected and 10 is accepted.
        if (points < minLimit) {
            Toast.makeText(this, "Minimum bet is ₹$minLimit", Toast.LENGTH_SHORT).show()
            return
        }

        // Look up the pannas of this family in the chart
        val familyPannas = pannaFamilyMap[mainPanna]

        // The chart's keys are three-digit strings. Each family list has 4, 6 or 8 members, and
        // many keys share the same member list, so entering any member of a family usually adds
        // that whole family.
        if (familyPannas != null) {
            val currentSession = marketTimeLabel

            // Members are appended in the chart's list order. For example, "127" with 20 points,
            // when "177" is already queued, adds the other five pannas and raises totalAmount by
            // 100; "177" keeps its earlier points.
            familyPannas.forEach { panna ->
                // Skip pannas that are already in the list
                if (betList.none { it.panna == panna }) {
                    betList.add(FamilyBetModel(panna, points, currentSession))
                    // Only added pannas are counted, so the total stays equal to the sum of points
                    // in betList.
                    totalAmount += points
                }
            }

            // The inputs are cleared only on success. On any rejection they are kept so the user
            // can correct them.
            updateUI()
            etPanna.text.clear()
            etPoints.text.clear()
        } else {
            Toast.makeText(this, "Family not found for this Panna!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * notifyDataSetChanged rebinds every row. This is also why each delete click listener is
     * recreated with current data.
     */
    private fun updateUI() {
        tvTotalPoints.text = "Total: ₹ $totalAmount"
        rvBidsList.adapter?.notifyDataSetChanged()
    }

    /**
     * Sends all queued bets in one POST. Its body differs from the status poll only by the added
     * amounts object.
     */
    private fun submitFamilyBets() {
        // An empty list never reaches the network.
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one family", Toast.LENGTH_SHORT).show()
            return
        }

        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        // Disabled while the request is in flight so repeated taps cannot submit the same list
        // twice. Every non-success path below re-enables it.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val amountsObj = JSONObject()
        // The keys are the panna strings, mapped to integer points. Because betList never holds a
        // panna twice, no entry overwrites another; for example, {"122":20,"127":20,…}.
        for (bet in betList) { amountsObj.put(bet.panna, bet.points) }

        val jsonData = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
            put("amounts", amountsObj)
        }

        // Only status "success" counts as placed. Any other status, including a missing one, falls
        // to the else branch and shows the server's message.
        val request = JsonObjectRequest(Request.Method.POST, apiUrl, jsonData, { response ->
            if (response.optString("status") == "success") {
                Toast.makeText(this, "Family Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // betList is left untouched on failure, so the user can retry the same bets.
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
            }
        }, {
            // Volley's error listener covers network failures and error HTTP responses. It
            // restores the button label and shows a generic message.
            btnSubmit.isEnabled = true
            btnSubmit.text = "SUBMIT"
            Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
        })
        // Submission uses the same shared queue as polling, so status polls may still be in flight
        // alongside it.
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Stops the two-second loop. Without this, the handler would keep posting status requests
     * after the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }

    /**
     * One queued row. session is always the market name and is only displayed; submitFamilyBets
     * sends just panna and points.
     */
    data class FamilyBetModel(val panna: String, val points: Int, val session: String)

    /**
     * Rows are built in code instead of from XML. The adapter reads and mutates the outer betList
     * and totalAmount.
     */
    inner class FamilyBidsAdapter : RecyclerView.Adapter<FamilyBidsAdapter.VH>() {
        /**
         * Holds direct references to the three text cells and the delete icon, so binding needs no
         * findViewById calls.
         */
        inner class VH(v: View, val panna: TextView, val pts: TextView, val sess: TextView, val del: ImageView) : RecyclerView.ViewHolder(v)
        /**
         * Each row is a rounded grey horizontal bar. The three text cells share its width equally
         * through weight 1 and zero width, and the delete button has a fixed size.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val row = LinearLayout(parent.context).apply {
                // The sizes here are raw pixels, not dp.
                orientation = LinearLayout.HORIZONTAL; val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, 10, 0, 10); layoutParams = lp; setPadding(35, 25, 35, 25); gravity = Gravity.CENTER_VERTICAL; background = GradientDrawable().apply { setColor(Color.parseColor("#F1F1F1")); cornerRadius = 100f }
            }
            /**
             * The panna cell is left-aligned and bold. The points and session cells below are
             * centred.
             */
            val pannaView = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); setTextColor(Color.BLACK); setTypeface(null, Typeface.BOLD) }
            val pointsView = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            val sessionView = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            /**
             * The 80×80 size and 15 padding are raw pixels, like the row sizes. The white colour
             * filter tints the system delete icon over the dark oval background.
             */
            val deleteView = ImageView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(80, 80); setImageResource(android.R.drawable.ic_menu_delete); background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { shape = GradientDrawable.OVAL }; setPadding(15,15,15,15); setColorFilter(Color.WHITE) }
            /**
             * Order of addView sets the on-screen column order: panna, points, session, delete.
             */
            row.addView(pannaView); row.addView(pointsView); row.addView(sessionView); row.addView(deleteView); return VH(row, pannaView, pointsView, sessionView, deleteView)
        }
        /**
         * Text comes straight from the model. Points render with a rupee prefix, for example
         * "₹20".
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val bet = betList[position]; holder.panna.text = bet.panna; holder.pts.text = "₹${bet.points}"; holder.sess.text = bet.session
            // Position is read from the holder at click time, not from the bind argument, because
            // earlier deletions shift positions without rebinding. NO_POSITION appears while the
            // row is being removed, and such clicks are ignored. The total is lowered by the bound
            // bet's points before the row is removed.
            holder.del.setOnClickListener { val pos = holder.adapterPosition; if (pos != RecyclerView.NO_POSITION) { totalAmount -= bet.points; betList.removeAt(pos); updateUI() } }
        }
        /**
         * Size is read live from betList, so it is correct as soon as updateUI calls
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = betList.size
    }

    // -------------------------------------------------------------
    // FAMILY CHART
    // -------------------------------------------------------------
    private val pannaFamilyMap: Map<String, List<String>> = mapOf(
        "127" to listOf("122","127","177","226","267","677"), "136" to listOf("113","118","136","168","366","668"), "145" to listOf("140","145","159","190","456","460","569","690"),
        "190" to listOf("140","145","159","190","456","460","569","690"), "280" to listOf("230","235","258","280","357","370","578","780"), "235" to listOf("230","235","258","280","357","370","578","780"),
        "370" to listOf("230","235","258","280","357","370","578","780"), "389" to listOf("334","339","348","389","488","889"), "460" to listOf("140","145","159","190","456","460","569","690"),
        "479" to listOf("244","249","299","447","479","799"), "569" to listOf("140","145","159","190","456","460","569","690"), "578" to listOf("230","235","258","280","357","370","578","780"),
        "128" to listOf("123","128","137","178","236","268","367","678"), "146" to listOf("114","119","146","169","466","669"), "245" to listOf("240","245","259","290","457","470","579","790"),
        "380" to listOf("330","335","358","380","588","880"), "489" to listOf("344","349","399","448","489","899"), "579" to listOf("240","245","259","290","457","470","579","790"),
        "137" to listOf("123","128","137","178","236","268","367","678"), "236" to listOf("123","128","137","178","236","268","367","678"), "290" to listOf("240","245","259","290","457","470","579","790"),
        "470" to listOf("240","245","259","290","457","470","579","790"), "560" to listOf("100","150","155","556","560","600"), "678" to listOf("123","128","137","178","236","268","367","678"),
        "129" to listOf("124","129","147","179","246","269","467","679"), "138" to listOf("133","138","188","336","368","688"), "147" to listOf("124","129","147","179","246","269","467","679"),
        "237" to listOf("223","228","237","278","377","778"), "345" to listOf("340","345","359","390","458","480","589","890"), "480" to listOf("340","345","359","390","458","480","589","890"),
        "589" to listOf("340","345","359","390","458","480","589","890"), "156" to listOf("110","115","156","160","566","660"), "246" to listOf("124","129","147","179","246","269","467","679"),
        "390" to listOf("340","345","359","390","458","480","589","890"), "570" to listOf("200","250","255","557","570","700"), "679" to listOf("124","129","147","179","246","269","467","679"),
        "120" to listOf("120","125","157","170","256","260","567","670"), "148" to listOf("134","139","148","189","346","369","468","689"), "238" to listOf("233","238","288","337","378","788"),
        "256" to listOf("120","125","157","170","256","260","567","670"), "490" to listOf("440","445","459","490","599","990"), "670" to listOf("120","125","157","170","256","260","567","670"),
        "139" to listOf("134","139","148","189","346","369","468","689"), "157" to listOf("120","125","157","170","256","260","567","670"), "247" to listOf("224","229","247","279","477","779"),
        "346" to listOf("134","139","148","189","346","369","468","689"), "580" to listOf("300","350","355","558","580","800"), "689" to listOf("134","139","148","189","346","369","468","689"),
        "130" to listOf("130","135","158","180","356","360","568","680"), "158" to listOf("130","135","158","180","356","360","568","680"), "239" to listOf("234","239","248","289","347","379","478","789"),
        "257" to listOf("220","225","257","270","577","770"), "356" to listOf("130","135","158","180","356","360","568","680"), "680" to listOf("130","135","158","180","356","360","568","680"),
        "149" to listOf("144","149","199","446","469","699"), "167" to listOf("112","117","126","167","266","667"), "248" to listOf("234","239","248","289","347","379","478","789"),
        "347" to listOf("234","239","248","289","347","379","478","789"), "590" to listOf("400","450","455","559","590","900"), "789" to listOf("234","239","248","289","347","379","478","789"),
        "140" to listOf("140","145","159","190","456","460","569","690"), "168" to listOf("113","118","136","168","366","668"), "249" to listOf("244","249","299","447","479","799"),
        "267" to listOf("122","127","177","226","267","677"), "357" to listOf("230","235","258","280","357","370","578","780"), "690" to listOf("140","145","159","190","456","460","569","690"),
        "159" to listOf("140","145","159","190","456","460","569","690"), "230" to listOf("230","235","258","280","357","370","578","780"), "258" to listOf("230","235","258","280","357","370","578","780"),
        "348" to listOf("334","339","348","389","488","889"), "456" to listOf("140","145","159","190","456","460","569","690"), "780" to listOf("230","235","258","280","357","370","578","780"),
        "123" to listOf("123","128","137","178","236","268","367","678"), "169" to listOf("114","119","146","169","466","669"), "240" to listOf("240","245","259","290","457","470","579","790"),
        "268" to listOf("123","128","137","178","236","268","367","678"), "358" to listOf("330","335","358","380","588","880"), "457" to listOf("240","245","259","290","457","470","579","790"),
        "150" to listOf("100","150","155","556","560","600"), "178" to listOf("123","128","137","178","236","268","367","678"), "259" to listOf("240","245","259","290","457","470","579","790"),
        "349" to listOf("344","349","399","448","489","899"), "367" to listOf("123","128","137","178","236","268","367","678"), "790" to listOf("240","245","259","290","457","470","579","790"),
        "124" to listOf("124","129","147","179","246","269","467","679"), "278" to listOf("223","228","237","278","377","778"), "250" to listOf("200","250","255","557","570","700"),
        "340" to listOf("340","345","359","390","458","480","589","890"), "368" to listOf("133","138","188","336","368","688"), "467" to listOf("124","129","147","179","246","269","467","679"),
        "160" to listOf("110","115","156","160","566","660"), "179" to listOf("124","129","147","179","246","269","467","679"), "269" to listOf("124","129","147","179","246","269","467","679"),
        "359" to listOf("340","345","359","390","458","480","589","890"), "458" to listOf("340","345","359","390","458","480","589","890"), "890" to listOf("340","345","359","390","458","480","589","890"),
        "125" to listOf("120","125","157","170","256","260","567","670"), "134" to listOf("134","139","148","189","346","369","468","689"), "170" to listOf("120","125","157","170","256","260","567","670"),
        "260" to listOf("120","125","157","170","256","260","567","670"), "350" to listOf("300","350","355","558","580","800"), "468" to listOf("134","139","148","189","346","369","468","689"),
        "459" to listOf("440","445","459","490","599","990"), "189" to listOf("134","139","148","189","346","369","468","689"), "279" to listOf("224","229","247","279","477","779"),
        "369" to listOf("134","139","148","189","346","369","468","689"), "378" to listOf("233","238","288","337","378","788"), "567" to listOf("120","125","157","170","256","260","567","670"),
        "126" to listOf("112","117","126","167","266","667"), "180" to listOf("130","135","158","180","356","360","568","680"), "270" to listOf("220","225","257","270","577","770"),
        "360" to listOf("130","135","158","180","356","360","568","680"), "450" to listOf("400","450","455","559","590","900"), "135" to listOf("130","135","158","180","356","360","568","680"),
        "234" to listOf("234","239","248","289","347","379","478","789"), "289" to listOf("234","239","248","289","347","379","478","789"), "379" to listOf("234","239","248","289","347","379","478","789"),
        "469" to listOf("144","149","199","446","469","699"), "478" to listOf("234","239","248","289","347","379","478","789"), "568" to listOf("130","135","158","180","356","360","568","680"),
        "100" to listOf("100","150","155","556","560","600"), "155" to listOf("100","150","155","556","560","600"), "335" to listOf("330","335","358","380","588","880"),
        "399" to listOf("344","349","399","448","489","899"), "669" to listOf("114","119","146","169","466","669"), "119" to listOf("114","119","146","169","466","669"),
        "227" to listOf("222","227","277","777"), "344" to listOf("344","349","399","448","489","899"), "588" to listOf("330","335","358","380","588","880"),
        "110" to listOf("110","115","156","160","566","660"), "228" to listOf("223","228","237","278","377","778"), "366" to listOf("113","118","136","168","366","668"),
        "660" to listOf("110","115","156","160","566","660"), "778" to listOf("223","228","237","278","377","778"), "200" to listOf("200","250","255","557","570","700"),
        "255" to listOf("200","250","255","557","570","700"), "499" to listOf("444","449","499","999"), "688" to listOf("133","138","188","336","368","688"),
        "336" to listOf("133","138","188","336","368","688"), "166" to listOf("111","116","166","666"), "229" to listOf("224","229","247","279","477","779"),
        "300" to listOf("300","350","355","558","580","800"), "337" to listOf("233","238","288","337","378","788"), "355" to listOf("300","350","355","558","580","800"),
        "445" to listOf("440","445","459","490","599","990"), "599" to listOf("440","445","459","490","599","990"), "779" to listOf("224","229","247","279","477","779"),
        "788" to listOf("233","238","288","337","378","788"), "112" to listOf("112","117","126","167","266","667"), "266" to listOf("112","117","126","167","266","667"),
        "400" to listOf("400","450","455","559","590","900"), "455" to listOf("400","450","455","559","590","900"), "770" to listOf("220","225","257","270","577","770"),
        "220" to listOf("220","225","257","270","577","770"), "338" to listOf("333","338","388","888"), "446" to listOf("144","149","199","446","469","699"),
        "699" to listOf("144","149","199","446","469","699"), "113" to listOf("113","118","136","168","366","668"), "177" to listOf("122","127","177","226","267","677"),
        "500" to listOf("000","555","500","550"), "889" to listOf("334","339","348","389","488","889"), "122" to listOf("122","127","177","226","267","677"),
        "339" to listOf("334","339","348","389","488","889"), "447" to listOf("244","249","299","447","479","799"), "799" to listOf("244","249","299","447","479","799"),
        "600" to listOf("100","150","155","556","560","600"), "277" to listOf("222","227","277","777"), "448" to listOf("344","349","399","448","489","899"),
        "556" to listOf("100","150","155","556","560","600"), "899" to listOf("344","349","399","448","489","899"), "114" to listOf("114","119","146","169","466","669"),
        "330" to listOf("330","335","358","380","588","880"), "466" to listOf("114","119","146","169","466","669"), "880" to listOf("330","335","358","380","588","880"),
        "115" to listOf("110","115","156","160","566","660"), "188" to listOf("133","138","188","336","368","688"), "377" to listOf("223","228","237","278","377","778"),
        "557" to listOf("200","250","255","557","570","700"), "700" to listOf("200","250","255","557","570","700"), "133" to listOf("133","138","188","336","368","688"),
        "223" to listOf("223","228","237","278","377","778"), "449" to listOf("444","449","499","999"), "566" to listOf("110","115","156","160","566","660"),
        "116" to listOf("111","116","166","666"), "233" to listOf("233","238","288","337","378","788"), "440" to listOf("440","445","459","490","599","990"),
        "558" to listOf("300","350","355","558","580","800"), "990" to listOf("440","445","459","490","599","990"), "224" to listOf("224","229","247","279","477","779"),
        "288" to listOf("233","238","288","337","378","788"), "477" to listOf("224","229","247","279","477","779"), "800" to listOf("300","350","355","558","580","800"),
        "117" to listOf("112","117","126","167","266","667"), "199" to listOf("144","149","199","446","469","699"), "388" to listOf("333","338","388","888"),
        "577" to listOf("220","225","257","270","577","770"), "900" to listOf("400","450","455","559","590","900"), "144" to listOf("144","149","199","446","469","699"),
        "225" to listOf("220","225","257","270","577","770"), "559" to listOf("400","450","455","559","590","900"), "667" to listOf("112","117","126","167","266","667"),
        "118" to listOf("113","118","136","168","366","668"), "244" to listOf("244","249","299","447","479","799"), "334" to listOf("334","339","348","389","488","889"),
        "550" to listOf("000","500","550","555"), "226" to listOf("122","127","177","226","267","677"), "299" to listOf("244","249","299","447","479","799"),
        "488" to listOf("334","339","348","389","488","889"), "668" to listOf("113","118","136","168","366","668"), "677" to listOf("122","127","177","226","267","677"),
        "000" to listOf("000","500","550","555"), "555" to listOf("000","500","550","555"), "111" to listOf("111","116","166","666"),
        "666" to listOf("111","116","166","666"), "222" to listOf("222","227","277","777"), "777" to listOf("222","227","277","777"),
        "333" to listOf("333","338","388","888"), "888" to listOf("333","338","388","888"), "444" to listOf("444","449","499","999"),
        "999" to listOf("444","449","499","999")
    )}
