package com.example.tsonline

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDatePickerDialog
import stubs.Backend
import java.net.HttpURLConnection
import java.net.URL

/** Starline: StarHome's open slot → StarGameSelect → each game's bet; the result and bid histories. */
class StarlineTest : AppTest() {
    @Test
    fun singleDigit() {
        val uid = signUp()
        val s = play(R.id.cvSingleDigit, 50)
        s.type(R.id.etAmount3, "20"); s.type(R.id.etAmount7, "10")
        submit(s)
        assertBids(uid, "single_digit", mapOf("3" to 20, "7" to 10), 50)
    }

    @Test
    fun oddEven() {
        val uid = signUp()
        val s = play(R.id.cvOddEven, 50)
        s.click(R.id.cbEven); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        submit(s)
        // Starline sends Odd Even as single_digit bids on the chosen digits.
        assertBids(uid, "single_digit", "0 2 4 6 8".split(" ").associateWith { 10 }, 50)
    }

    @Test
    fun triplePana() {
        val uid = signUp()
        val s = play(R.id.cvTriplePana, 50)
        s.cell(R.id.rvPanaGrid, "111", "20"); s.cell(R.id.rvPanaGrid, "222", "10")
        submit(s)
        assertBids(uid, "triple_panna", mapOf("111" to 20, "222" to 10), 50)
    }

    /** The family of 337 is six panas, 288 among them. */
    @Test
    fun panaFamily337() = listBet(R.id.cvPanaFamily, R.id.etPanna, "337", "family_pana", "233 238 288 337 378 788")

    @Test
    fun singlePana() {
        val uid = signUp()
        val s = play(R.id.cvSinglePana, 50)
        s.cell(R.id.rvPanaGrid, "136", "10"); s.cell(R.id.rvPanaGrid, "145", "30")
        submit(s)
        assertBids(uid, "single_pana", mapOf("136" to 10, "145" to 30), 50)
    }

    @Test
    fun doublePana() {
        val uid = signUp()
        val s = play(R.id.cvDoublePana, 50)
        s.cell(R.id.rvPanaGrid, "118", "20"); s.cell(R.id.rvPanaGrid, "226", "20")
        submit(s)
        assertBids(uid, "double_pana", mapOf("118" to 20, "226" to 20), 50)
    }

    @Test
    fun spCommon() = listBet(R.id.cvSpCommon, R.id.etDigit, "9", "sp_common",
        "129 139 149 159 169 179 189 190 239 249 259 269 279 289 290 349 359 369 379 389 390 459 469 479 489 490 " +
            "569 579 589 590 679 689 690 789 790 890")

    @Test
    fun dpCommon() = listBet(R.id.cvDpCommon, R.id.etDigit, "5", "dp_common",
        "115 155 225 255 335 355 445 455 500 550 556 557 558 559 566 577 588 599")

    @Test
    fun spMotor() = listBet(R.id.cvSpMotor, R.id.etMotorCode, "4567", "sp_motor", "456 457 467 567")

    @Test
    fun dpMotor() = listBet(R.id.cvDpMotor, R.id.etMotorCode, "459", "dp_motor", "445 449 455 499 559 599")

    @Test
    fun cpPana() = listBet(R.id.cvCpPana, R.id.etMotorCode, "38", "cp_pana", "138 238 348 358 368 378 380 389 338 388")

    /** The SP DP TP card and the SP DP TP Bulk card both bet a digit's chart of the chosen pana type. */
    @Test
    fun spDpTpCards() {
        val uid = signUp(); Backend.credit(uid, 1000)
        val sp = play(R.id.cvSpDpTp, 1050)
        sp.type(R.id.etPoints, "10"); sp.digit(1)
        submit(sp)
        // 12 single panas at 10 came out of 1050, which leaves 930.
        val bulk = play(R.id.cvSpDpTpBulk, 930)
        bulk.click(R.id.rbDP); bulk.type(R.id.etPoints, "10"); bulk.digit(2)
        submit(bulk)
        // The twelve single panas of digit 1 come first, then the nine double panas of digit 2.
        val expect = ("128 137 146 236 245 290 380 470 489 560 579 678 " + "110 200 228 255 336 499 660 688 778").split(" ")
        assertBids(uid, "spdptp", expect.associateWith { 10 }, 1050)
    }

    /** StarHome's History opens the result history, which lists the seeded results of the date picked. */
    @Test
    fun resultHistory() {
        val home = open(StarHomeActivity::class.java)
        home.click(R.id.btnHistory)
        val h = next(home)
        // The history opens on the phone's today, and no results are seeded for it.
        waitForToast("No results found")
        h.click(R.id.btnSelectDate)
        (ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2025, 5, 14); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        val rv = h.findViewById<RecyclerView>(R.id.rvHistory)
        waitFor("results") { rv.adapter!!.itemCount == 6 }
        assertEquals("2025-06-14", h.text(R.id.tvSelectedDate))
        assertEquals(listOf("10:00 AM", "114-6"), rv.row(0, R.id.tvHistoryTime, R.id.tvHistoryResult))
        assertEquals(listOf("08:00 PM", "380-1"), rv.row(5, R.id.tvHistoryTime, R.id.tvHistoryResult))
    }

    /** MyBids' Starline History lists the user's starline bids of today. */
    @Test
    fun bidHistory() {
        val uid = signUp()
        // time_id 2 is the 12:00 PM slot that the row below shows.
        post("https://game-server.example/api/starline_single_digit.php", JSONObject("""{"uid":"$uid","time_id":"2","game_type":"single_digit","amounts":{"4":15}}"""))
        val bids = open(MyBidsActivity::class.java)
        bids.click(R.id.cardStarlineHistory)
        val h = next(bids)
        val rv = h.findViewById<RecyclerView>(R.id.rvJackpotHistory)
        waitFor("bids") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("12:00 PM (single_digit)", "Number : 4", "Bid ₹15"), rv.row(0, R.id.tvMarketName, R.id.tvNumber, R.id.tvBidAmount))
    }

    /** Opens StarHome, taps PLAY on the 10:00 AM slot, then [card]; waits until the game shows [wallet]. */
    private fun play(card: Int, wallet: Int): Activity {
        val home = open(StarHomeActivity::class.java)
        val rv = home.findViewById<RecyclerView>(R.id.rvStarlineMarkets)
        // Row 0 is the 10:00 AM slot, time_id 1, and it must be laid out before PLAY can be
        // tapped.
        waitFor("slots") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnPlay).performClick()
        val games = next(home)
        assertEquals("10:00 AM", games.text(R.id.tvMarketName))
        games.click(card)
        // Only the digits are compared because this screen's wallet text has a different layout
        // around the number.
        return next(games).also { s -> waitFor("wallet $wallet") { s.text(R.id.txtWalletBalance).filter(Char::isDigit) == "$wallet" } }
    }

    /** Adds [code] at 10 points on a code-and-points screen and submits; the bets are exactly [panas]. */
    private fun listBet(card: Int, input: Int, code: String, game: String, panas: String) {
        val uid = signUp(); Backend.credit(uid, 1000)
        val s = play(card, 1050)
        s.type(input, code); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        submit(s)
        assertBids(uid, game, panas.split(" ").associateWith { 10 }, 1050)
    }

    private fun submit(s: Activity) {
        s.click(R.id.btnSubmit)
        // A placed bet finishes the game screen, and that is the only sign of success waited on
        // here.
        waitFor("bet placed") { s.isFinishing }
    }

    /** Every bid is the slot's (time_id 1) and of [game]; the numbers and points are [expect]; the wallet fell by their total. */
    private fun assertBids(uid: String, game: String, expect: Map<String, Int>, before: Int) {
        val b = Backend.bids(uid).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // All three fields are joined into one string, so a failure shows them together.
        b.forEach { assertEquals("starline 1 $game", "${it["kind"]} ${it["place_id"]} ${it["game_type"]}") }
        assertEquals(expect.toSortedMap(), b.associate { it.getString("num") to it.getString("amount").toInt() }.toSortedMap())
        assertEquals(before - expect.values.sum(), Backend.wallet(uid))
    }

    /** Types [amount] into the grid cell of [num]. */
    private fun Activity.cell(rvId: Int, num: String, amount: String) {
        val rv = findViewById<RecyclerView>(rvId)
        fun c() = (0 until rv.childCount).map { rv.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .firstOrNull { (it.getChildAt(0) as TextView).text == num }
        // The grid's rows appear after the first layout, so the wait is needed before the cell can
        // be typed into.
        waitFor("cell $num") { c() != null }
        (c()!!.getChildAt(1) as EditText).setText(amount)
    }

    /** Taps digit [d] on the SP DP TP screen. */
    private fun Activity.digit(d: Int) {
        (findViewById<RecyclerView>(R.id.rvDigits).findViewHolderForAdapterPosition(d)!!.itemView as ViewGroup).getChildAt(0).performClick()
    }

    /** Row [i] as its adapter draws it: the texts of [ids]. */
    private fun RecyclerView.row(i: Int, vararg ids: Int): List<String> = adapter!!.let { a ->
        @Suppress("UNCHECKED_CAST") val ad = a as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is bound for row i, so rows that are off screen can be read too.
        val v = ad.createViewHolder(this, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
        ids.map { v.findViewById<TextView>(it).text.toString() }
    }

    /** A bet placed straight through the backend's API, as another phone would. */
}
