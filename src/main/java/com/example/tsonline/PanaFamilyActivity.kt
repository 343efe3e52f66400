/*
 * Lets a user enter a three-digit panna, expands it to every panna in its group from a fixed
 * lookup table, and queues one bet row per group member with the entered points and the chosen
 * session. A self-reposting two-second poll to the same endpoint refreshes the wallet balance, the
 * bet limits and which session buttons are shown, and closes the screen when neither session is
 * offered. Queued rows live in betList and are drawn by FamilyBidsAdapter, with totalAmount kept
 * as their sum; adding, deleting and submitting each change both fields before calling updateUI.
 * Submission sends the rows grouped by session, one request at a time, and closes the screen after
 * the last group succeeds.
 */
package com.example.tsonline

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Holds the whole pana family flow in plain fields, which click handlers, Volley response
 * callbacks and the adapter all read and write.
 */
class PanaFamilyActivity : AppCompatActivity() {

    /**
     * Panna input. addFamilyLocally trims it, accepts exactly three characters, and clears it only
     * after a successful add.
     */
    private lateinit var etPanna: EditText
    /**
     * Points input. Text that doesn't parse as an Int counts as 0, which then fails the minimum
     * check unless minLimit is 0 or below.
     */
    private lateinit var etPoints: EditText
    /**
     * List of queued rows, backed directly by betList through FamilyBidsAdapter.
     */
    private lateinit var rvBidsList: RecyclerView
    /**
     * Rewritten on every poll response with the server's wallet value, or with "0.00" when that
     * field is missing.
     */
    private lateinit var txtWalletBalance: TextView
    /**
     * Shows totalAmount and is written only by updateUI.
     */
    private lateinit var tvTotalPoints: TextView
    private lateinit var rgSession: RadioGroup

    /**
     * Read once in onCreate from the "UserSession" preferences, and left empty when no user_id is
     * stored. Both requests send it as "uid".
     */
    private var userId: String = ""
    /**
     * Taken from the MARKET_ID intent extra, or empty when the extra is absent. Both the poll and
     * the submit send it as "market_id".
     */
    private var marketId: String = ""
    /**
     * Bet limits in points. These defaults apply until the first poll response replaces them, and
     * each response falls back to the same values when a field is missing.
     */
    private var minLimit = 10
    private var maxLimit = 100000

    /**
     * Queued bets in display order. addFamilyLocally never adds two rows with the same panna and
     * session, so the amounts built on submit have one key per row.
     */
    private val betList = mutableListOf<FamilyBetModel>()
    /**
     * Running sum of points in betList. An add raises it for each row actually added, a delete
     * lowers it by the removed row, and a successful submit recomputes it from the rows left.
     */
    private var totalAmount = 0

    /**
     * Created in onCreate. It reposts itself to keep the poll going until it is removed, either in
     * onDestroy or when the market reports both sessions closed.
     */
    private lateinit var statusRunnable: Runnable
    /**
     * Bound to the main looper, so each poll starts on the UI thread and can touch views.
     */
    private val statusHandler = Handler(Looper.getMainLooper())

    /**
     * One endpoint serves both the status poll and bet submission. The submit body adds "session"
     * and "amounts" to the uid and market_id the poll sends.
     */
    private val apiUrl = "https://betting-api.example/api/panna_family.php"

    // --- Family Mapping: every panna maps to its complete family ---
    private val pannaFamilyMap = mapOf(
        "120" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "125" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "157" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "170" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "256" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "260" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "567" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),
        "670" to listOf("120", "125", "157", "170", "256", "260", "567", "670"),

        "130" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "135" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "158" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "180" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "356" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "360" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "568" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),
        "680" to listOf("130", "135", "158", "180", "356", "360", "568", "680"),

        "134" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "139" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "148" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "189" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "346" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "369" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "468" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),
        "689" to listOf("134", "139", "148", "189", "346", "369", "468", "689"),

        "110" to listOf("110", "115", "156", "160", "566", "660"),
        "115" to listOf("110", "115", "156", "160", "566", "660"),
        "156" to listOf("110", "115", "156", "160", "566", "660"),
        "160" to listOf("110", "115", "156", "160", "566", "660"),
        "566" to listOf("110", "115", "156", "160", "566", "660"),
        "660" to listOf("110", "115", "156", "160", "566", "660"),

        "100" to listOf("100", "150", "155", "556", "560", "600"),
        "150" to listOf("100", "150", "155", "556", "560", "600"),
        "155" to listOf("100", "150", "155", "556", "560", "600"),
        "556" to listOf("100", "150", "155", "556", "560", "600"),
        "560" to listOf("100", "150", "155", "556", "560", "600"),
        "600" to listOf("100", "150", "155", "556", "560", "600"),

        "112" to listOf("112", "117", "126", "167", "266", "667"),
        "117" to listOf("112", "117", "126", "167", "266", "667"),
        "126" to listOf("112", "117", "126", "167", "266", "667"),
        "167" to listOf("112", "117", "126", "167", "266", "667"),
        "266" to listOf("112", "117", "126", "167", "266", "667"),
        "667" to listOf("112", "117", "126", "167", "266", "667"),

        "113" to listOf("113", "118", "136", "168", "366", "668"),
        "118" to listOf("113", "118", "136", "168", "366", "668"),
        "136" to listOf("113", "118", "136", "168", "366", "668"),
        "168" to listOf("113", "118", "136", "168", "366", "668"),
        "366" to listOf("113", "118", "136", "168", "366", "668"),
        "668" to listOf("113", "118", "136", "168", "366", "668"),

        "114" to listOf("114", "119", "146", "169", "466", "669"),
        "119" to listOf("114", "119", "146", "169", "466", "669"),
        "146" to listOf("114", "119", "146", "169", "466", "669"),
        "169" to listOf("114", "119", "146", "169", "466", "669"),
        "466" to listOf("114", "119", "146", "169", "466", "669"),
        "669" to listOf("114", "119", "146", "169", "466", "669"),

        "111" to listOf("111", "116", "166", "666"),
        "116" to listOf("111", "116", "166", "666"),
        "166" to listOf("111", "116", "166", "666"),
        "666" to listOf("111", "116", "166", "666"),

        "122" to listOf("122", "127", "177", "226", "267", "677"),
        "127" to listOf("122", "127", "177", "226", "267", "677"),
        "177" to listOf("122", "127", "177", "226", "267", "677"),
        "226" to listOf("122", "127", "177", "226", "267", "677"),
        "267" to listOf("122", "127", "177", "226", "267", "677"),
        "677" to listOf("122", "127", "177", "226", "267", "677"),

        "123" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "128" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "137" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "178" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "236" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "268" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "367" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),
        "678" to listOf("123", "128", "137", "178", "236", "268", "367", "678"),

        "124" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "129" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "147" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "179" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "246" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "269" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "467" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),
        "679" to listOf("124", "129", "147", "179", "246", "269", "467", "679"),

        "140" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "145" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "159" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "190" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "456" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "460" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "569" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),
        "690" to listOf("140", "145", "159", "190", "456", "460", "569", "690"),

        "144" to listOf("144", "149", "199", "446", "469", "699"),
        "149" to listOf("144", "149", "199", "446", "469", "699"),
        "199" to listOf("144", "149", "199", "446", "469", "699"),
        "446" to listOf("144", "149", "199", "446", "469", "699"),
        "469" to listOf("144", "149", "199", "446", "469", "699"),
        "699" to listOf("144", "149", "199", "446", "469", "699"),

        "133" to listOf("133", "138", "188", "336", "368", "688"),
        "138" to listOf("133", "138", "188", "336", "368", "688"),
        "188" to listOf("133", "138", "188", "336", "368", "688"),
        "336" to listOf("133", "138", "188", "336", "368", "688"),
        "368" to listOf("133", "138", "188", "336", "368", "688"),
        "688" to listOf("133", "138", "188", "336", "368", "688"),

        "222" to listOf("222", "227", "277", "777"),
        "227" to listOf("222", "227", "277", "777"),
        "277" to listOf("222", "227", "277", "777"),
        "777" to listOf("222", "227", "277", "777"),

        "224" to listOf("224", "229", "247", "279", "477", "779"),
        "229" to listOf("224", "229", "247", "279", "477", "779"),
        "247" to listOf("224", "229", "247", "279", "477", "779"),
        "279" to listOf("224", "229", "247", "279", "477", "779"),
        "477" to listOf("224", "229", "247", "279", "477", "779"),
        "779" to listOf("224", "229", "247", "279", "477", "779"),

        "220" to listOf("220", "225", "257", "270", "577", "770"),
        "225" to listOf("220", "225", "257", "270", "577", "770"),
        "257" to listOf("220", "225", "257", "270", "577", "770"),
        "270" to listOf("220", "225", "257", "270", "577", "770"),
        "577" to listOf("220", "225", "257", "270", "577", "770"),
        "770" to listOf("220", "225", "257", "270", "577", "770"),

        "230" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "235" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "258" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "280" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "357" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "370" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "578" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),
        "780" to listOf("230", "235", "258", "280", "357", "370", "578", "780"),

        "233" to listOf("233", "238", "288", "337", "378", "788"),
        "238" to listOf("233", "238", "288", "337", "378", "788"),
        "288" to listOf("233", "238", "288", "337", "378", "788"),
        "337" to listOf("233", "238", "288", "337", "378", "788"),
        "378" to listOf("233", "238", "288", "337", "378", "788"),
        "788" to listOf("233", "238", "288", "337", "378", "788"),

        "234" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "239" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "248" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "289" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "347" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "379" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "478" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),
        "789" to listOf("234", "239", "248", "289", "347", "379", "478", "789"),

        "244" to listOf("244", "249", "299", "447", "479", "799"),
        "249" to listOf("244", "249", "299", "447", "479", "799"),
        "299" to listOf("244", "249", "299", "447", "479", "799"),
        "447" to listOf("244", "249", "299", "447", "479", "799"),
        "479" to listOf("244", "249", "299", "447", "479", "799"),
        "799" to listOf("244", "249", "299", "447", "479", "799"),

        "240" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "245" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "259" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "290" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "457" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "470" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "579" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),
        "790" to listOf("240", "245", "259", "290", "457", "470", "579", "790"),

        "223" to listOf("223", "228", "237", "278", "377", "778"),
        "228" to listOf("223", "228", "237", "278", "377", "778"),
        "237" to listOf("223", "228", "237", "278", "377", "778"),
        "278" to listOf("223", "228", "237", "278", "377", "778"),
        "377" to listOf("223", "228", "237", "278", "377", "778"),
        "778" to listOf("223", "228", "237", "278", "377", "778"),

        "330" to listOf("330", "335", "358", "380", "588", "880"),
        "335" to listOf("330", "335", "358", "380", "588", "880"),
        "358" to listOf("330", "335", "358", "380", "588", "880"),
        "380" to listOf("330", "335", "358", "380", "588", "880"),
        "588" to listOf("330", "335", "358", "380", "588", "880"),
        "880" to listOf("330", "335", "358", "380", "588", "880"),

        "334" to listOf("334", "339", "348", "389", "488", "889"),
        "339" to listOf("334", "339", "348", "389", "488", "889"),
        "348" to listOf("334", "339", "348", "389", "488", "889"),
        "389" to listOf("334", "339", "348", "389", "488", "889"),
        "488" to listOf("334", "339", "348", "389", "488", "889"),
        "889" to listOf("334", "339", "348", "389", "488", "889"),

        "333" to listOf("333", "338", "388", "888"),
        "338" to listOf("333", "338", "388", "888"),
        "388" to listOf("333", "338", "388", "888"),
        "888" to listOf("333", "338", "388", "888"),

        "344" to listOf("344", "349", "399", "448", "489", "899"),
        "349" to listOf("344", "349", "399", "448", "489", "899"),
        "399" to listOf("344", "349", "399", "448", "489", "899"),
        "448" to listOf("344", "349", "399", "448", "489", "899"),
        "489" to listOf("344", "349", "399", "448", "489", "899"),
        "899" to listOf("344", "349", "399", "448", "489", "899"),
        "340" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "345" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "359" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "390" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "458" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "480" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "589" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),
        "890" to listOf("340", "345", "359", "390", "458", "480", "589", "890"),

        "000" to listOf("000", "500", "550", "555"),
        "500" to listOf("000", "555", "500", "550"),
        "550" to listOf("000", "500", "550", "555"),
        "555" to listOf("000", "500", "550", "555"),

        "200" to listOf("200", "250", "255", "557", "570", "700"),
        "250" to listOf("200", "250", "255", "557", "570", "700"),
        "255" to listOf("200", "250", "255", "557", "570", "700"),
        "557" to listOf("200", "250", "255", "557", "570", "700"),
        "570" to listOf("200", "250", "255", "557", "570", "700"),
        "700" to listOf("200", "250", "255", "557", "570", "700"),

        "300" to listOf("300", "350", "355", "558", "580", "800"),
        "350" to listOf("300", "350", "355", "558", "580", "800"),
        "355" to listOf("300", "350", "355", "558", "580", "800"),
        "558" to listOf("300", "350", "355", "558", "580", "800"),
        "580" to listOf("300", "350", "355", "558", "580", "800"),
        "800" to listOf("300", "350", "355", "558", "580", "800"),

        "400" to listOf("400", "450", "455", "559", "590", "900"),
        "450" to listOf("400", "450", "455", "559", "590", "900"),
        "455" to listOf("400", "450", "455", "559", "590", "900"),
        "559" to listOf("400", "450", "455", "559", "590", "900"),
        "590" to listOf("400", "450", "455", "559", "590", "900"),
        "900" to listOf("400", "450", "455", "559", "590", "900"),

        "440" to listOf("440", "445", "459", "490", "599", "990"),
        "445" to listOf("440", "445", "459", "490", "599", "990"),
        "459" to listOf("440", "445", "459", "490", "599", "990"),
        "490" to listOf("440", "445", "459", "490", "599", "990"),
        "599" to listOf("440", "445", "459", "490", "599", "990"),
        "990" to listOf("440", "445", "459", "490", "599", "990"),

        "444" to listOf("444", "449", "499", "999"),
        "449" to listOf("444", "449", "499", "999"),
        "499" to listOf("444", "449", "499", "999"),
        "999" to listOf("444", "449", "499", "999"),

    )

    /**
     * Binds the lateinit views before posting the poll. post only queues the first run, so it
     * happens after onCreate returns, when every view it writes is already bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so light mode is set when the activity's configuration is
        // built. The setting applies to the whole app process, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_pana_family)



        // Pads the root by the system bar insets, because enableEdgeToEdge lets content draw
        // beneath the bars. Returning insets passes them on to the children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        etPanna = findViewById(R.id.etPanna)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rgSession = findViewById(R.id.rgSession)

        // getString returns a nullable String, so the Elvis operator keeps userId non-null.
        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""

        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        // Without a name extra the title reads "MARKET - PANA FAMILY".
        findViewById<TextView>(R.id.tvMarketName).text =
            (intent.getStringExtra("MARKET_NAME") ?: "MARKET") + " - PANA FAMILY"

        rvBidsList.layoutManager = LinearLayoutManager(this)
        // The adapter reads betList itself rather than a copy, so every change to the list must be
        // followed by a notify, which updateUI provides.
        rvBidsList.adapter = FamilyBidsAdapter()

        // 2 Seconds Polling
        statusRunnable = object : Runnable {
            override fun run() {
                // Fetches first, then schedules the next run 2000 ms later. Scheduling at the
                // start rather than on the response means polling continues even when a request
                // fails or never answers.
                fetchInitialStatus()
                statusHandler.postDelayed(this, 2000)
            }
        }
        // post runs the first poll right away, instead of after a two-second wait.
        statusHandler.post(statusRunnable)

        // Add only queues rows in memory; nothing reaches the server until Submit is pressed.
        findViewById<Button>(R.id.btnAdd).setOnClickListener { addFamilyLocally() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitFamilyBets() }

        // Leaves without submitting, and the queued rows go with the activity since they exist
        // only in betList.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Posts uid and market_id and applies the reply: wallet text, bet limits and session button
     * visibility. statusRunnable calls it every two seconds. Its error listener is empty, so a
     * failed poll changes nothing and the next run tries again.
     */
    private fun fetchInitialStatus() {
        val postData = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
        }

        val request = JsonObjectRequest(Request.Method.POST, apiUrl, postData, { response ->
            try {
                // Adds a "₹ " prefix to the server's string unchanged, with no number formatting.
                txtWalletBalance.text = "₹ ${response.optString("wallet", "0.00")}"
                minLimit = response.optInt("min_bet", 10)
                maxLimit = response.optInt("max_bet", 100000)

                val rbOpen = findViewById<RadioButton>(R.id.rbOpen)
                val rbClose = findViewById<RadioButton>(R.id.rbClose)

                val openBtn = response.optBoolean("open_btn", false)
                val closeBtn = response.optBoolean("close_btn", false)

                // With neither session offered, this cancels the pending poll so no further
                // requests are scheduled, shows a notice and closes the screen before any button
                // is touched.
                if (!openBtn && !closeBtn) {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show()
                    finish()
                    return@JsonObjectRequest
                }

                // Only the sessions still open are shown; a chosen session stays while offered
                rbOpen.visibility = if (openBtn) View.VISIBLE else View.GONE
                rbClose.visibility = if (closeBtn) View.VISIBLE else View.GONE

                // When only one session is offered it gets checked. For example, open_btn false
                // with close_btn true checks rbClose even if rbOpen was picked before. With both
                // true, nothing is changed.
                if (!openBtn) rbClose.isChecked = true
                else if (!closeBtn) rbOpen.isChecked = true

            } catch (e: Exception) { e.printStackTrace() }
        }, {})
        AppRequestQueue.get(this).add(request)
    }

    /**
     * One queued bet: a single panna with its points and an "open" or "close" session. A family
     * add creates one model per group member, all with the same points.
     */
    data class FamilyBetModel(val panna: String, val points: Int, val session: String)

    /**
     * Validates the input, looks up the panna's group in pannaFamilyMap, and queues a row for each
     * member not yet queued in the current session. For example, "120" with 50 points in open adds
     * 8 rows of 50 and raises totalAmount by 400. If "125" was already queued for open, 7 rows are
     * added, the total rises by 350, and the old 125 row keeps its points.
     */
    private fun addFamilyLocally() {
        val pInput = etPanna.text.toString().trim()
        val amt = etPoints.text.toString().toIntOrNull() ?: 0

        /**
         * Only the length is checked here. A three-character entry that isn't a map key, such as
         * "12a", passes this check and is rejected by the lookup below.
         */
        if (pInput.length != 3) {
            Toast.makeText(this, "Enter valid 3 digit panna", Toast.LENGTH_SHORT).show()
            return
        }
        /**
         * The limits come from the latest poll. An empty or non-numeric points field is 0 at this
         * point.
         */
        if (amt < minLimit) {
            Toast.makeText(this, "Minimum bet is ₹$minLimit", Toast.LENGTH_SHORT).show()
            return
        }
        if (amt > maxLimit) {
            Toast.makeText(this, "Maximum bet is ₹$maxLimit", Toast.LENGTH_SHORT).show()
            return
        }

        /**
         * The lookup matches the exact trimmed string, so only the three-digit keys in the table
         * find a group.
         */
        val family = pannaFamilyMap[pInput]
        if (family != null) {
            // Only rbOpen is read. If it isn't checked, whether rbClose is checked or neither is,
            // the rows go to "close".
            val currentSession = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"

            for (p in family) {
                // Duplicates are checked per panna and session, so the same panna can be queued
                // once for open and once for close.
                val exists = betList.any { it.panna == p && it.session == currentSession }
                if (!exists) {
                    betList.add(FamilyBetModel(p, amt, currentSession))
                    // Adds to the total only for rows actually added, which keeps totalAmount
                    // equal to the sum of the rows.
                    totalAmount += amt
                }
            }
            updateUI()
            // The inputs are cleared only on success; any rejection leaves their text in place for
            // correction.
            etPanna.text.clear()
            etPoints.text.clear()
        } else {
            // Three-character inputs with no entry in the map end here, and nothing is queued.
            Toast.makeText(this, "Family not found for this Panna!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Refreshes the total label and redraws the whole list. Callers change betList and totalAmount
     * first, then call this.
     */
    private fun updateUI() {
        tvTotalPoints.text = "Total: ₹ $totalAmount"
        rvBidsList.adapter?.notifyDataSetChanged()
    }

    /**
     * Sends the rows of one session and, on success, calls itself for the next, so sessions go out
     * one after another and never in parallel. For example, with 8 open rows of 50 and 8 close
     * rows of 20, the first post sends "open" with eight 50-point amounts. On success the open
     * rows are removed, the total becomes 160, and a second post sends "close". When that succeeds
     * the list is empty and the screen closes.
     */
    private fun submitFamilyBets() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one family", Toast.LENGTH_SHORT).show()
            return
        }

        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        // The button stays disabled while a request is out, so another tap can't resend the same
        // rows. It remains disabled through the chained posts and is re-enabled only on failure.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        // one post per session: the first row's session now, the rest once it is placed
        val session = betList[0].session
        // Maps each panna to its points, for example {"120":50,"125":50,...}. Keys are unique
        // within a session because addFamilyLocally blocks duplicate panna and session pairs.
        val amountsObj = JSONObject()
        for (bet in betList) {
            if (bet.session == session) amountsObj.put(bet.panna, bet.points)
        }

        val postData = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
            put("session", session)
            put("amounts", amountsObj)
        }

        val request = JsonObjectRequest(Request.Method.POST, apiUrl, postData, { response ->
            if (response.optString("status") == "success") {
                // Removes only the rows just sent. totalAmount is then recomputed from the
                // remaining rows rather than reduced.
                betList.removeAll { it.session == session }
                totalAmount = betList.sumOf { it.points }
                updateUI()
                // The recursive call takes its session from whatever row is now first.
                if (betList.isNotEmpty()) submitFamilyBets()
                else {
                    Toast.makeText(this, "Family Bet Placed!", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } else {
                // On a non-success status the unsent rows stay queued and the server's message is
                // shown. Sessions already placed earlier in the chain are not resent, because
                // their rows were removed.
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
            }
        }, {
            // A network or parse failure recovers the same way as a rejected reply, but shows a
            // generic message.
            btnSubmit.isEnabled = true
            btnSubmit.text = "SUBMIT"
            Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
        })
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Draws the rows of betList. Being inner, it reads betList and totalAmount and calls updateUI
     * on the activity directly.
     */
    inner class FamilyBidsAdapter : RecyclerView.Adapter<FamilyBidsAdapter.VH>() {
        /**
         * Holds the three column views and the delete icon, so binding never searches the view
         * tree.
         */
        inner class VH(v: View, val panna: TextView, val pts: TextView, val sess: TextView, val del: ImageView) : RecyclerView.ViewHolder(v)

        /**
         * Builds each row in code as a rounded horizontal bar, with three equal-weight text
         * columns and a fixed-size round delete icon at the end. The sizes are raw pixels, not dp.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 10, 0, 10) }
                setPadding(35, 25, 35, 25)
                gravity = android.view.Gravity.CENTER_VERTICAL
                val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                    setColor(android.graphics.Color.parseColor("#F1F1F1"))
                    cornerRadius = 100f
                }
                background = bgDrawable
            }
            /**
             * Zero width with weight 1 splits the free space equally across the three columns.
             * Column 0, the panna, is bold and the others are centered.
             */
            fun stylishText(column: Int) = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setTextColor(android.graphics.Color.BLACK)
                if (column == 0) setTypeface(null, Typeface.BOLD) else gravity = android.view.Gravity.CENTER
            }
            val r1 = stylishText(0); val r2 = stylishText(1); val r3 = stylishText(2)
            val delBtn = ImageView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(80, 80)

                setImageResource(android.R.drawable.ic_menu_delete)

                val bgDrawable = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        android.graphics.Color.parseColor("#000000"),
                        android.graphics.Color.parseColor("#000080")
                    )
                ).apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                }

                background = bgDrawable
                setPadding(15, 15, 15, 15)

                // Tints the delete icon white so it shows against the dark gradient circle.
                setColorFilter(android.graphics.Color.WHITE)
            }

            row.addView(r1); row.addView(r2); row.addView(r3); row.addView(delBtn)
            return VH(row, r1, r2, r3, delBtn)
        }
        /**
         * Fills the columns from betList at this position: the panna, the points with "₹", and the
         * session in upper case, such as "OPEN".
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = betList[position]
            holder.panna.text = item.panna
            holder.pts.text = "₹${item.points}"
            holder.sess.text = item.session.uppercase()
            // The listener is set again on every bind. It reads adapterPosition at click time
            // because positions shift after earlier deletions, and it does nothing when the row
            // has no position.
            holder.del.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                // Subtracts the points of the item bound here and removes the row at the current
                // index. updateUI then redraws the whole list.
                totalAmount -= item.points
                betList.removeAt(pos)
                updateUI()
            }
        }
        /**
         * Follows betList directly, so the count is current after each notifyDataSetChanged.
         */
        override fun getItemCount() = betList.size
    }

    /**
     * Stops the poll. Without this, the handler's self-reposting runnable would keep sending
     * requests after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        statusHandler.removeCallbacks(statusRunnable)
    }
}
