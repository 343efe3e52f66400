package com.example.tsonline

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.Backend

/** The main-market game screens, each opened from GameSelectActivity's card. */
class NewGamesTest : AppTest() {
    /** SP Common: digit 1 bets every single pana holding a 1 (36), at the points, in the open session. */
    @Test
    fun spCommon() = panaBet(R.id.cvSpCommon, R.id.etDigit, "1", "sp_common", "open",
        "123 124 125 126 127 128 129 120 134 135 136 137 138 139 130 145 146 147 148 149 140 " +
            "156 157 158 159 150 167 168 169 160 178 179 170 189 180 190")

    /** DP Common: digit 1 bets every double pana holding a 1 (18), in the close session. */
    @Test
    fun dpCommon() = panaBet(R.id.cvDpCommon, R.id.etDigit, "1", "dp_common", "close",
        "112 113 114 115 116 117 118 119 110 122 133 144 155 166 177 188 199 100")

    /** SP Motor: 1230 bets the single panas of those digits only, 0 ranking as 10. */
    @Test
    fun spMotor() = panaBet(R.id.cvSpMotor, R.id.etMotorCode, "1230", "sp_motor", "close", "123 120 130 230")

    /** DP Motor: 120 bets the double panas of those digits only. */
    @Test
    fun dpMotor() = panaBet(R.id.cvDpMotor, R.id.etMotorCode, "120", "dp_motor", "open", "112 110 122 100 220 200")

    /** CP Pana: 12 bets every single and double pana holding both a 1 and a 2. */
    @Test
    fun cpPana() = panaBet(R.id.cvCpPana, R.id.etMotorCode, "12", "cp_pana", "open",
        "123 124 125 126 127 128 129 120 112 122")

    /** Single Pana: amounts typed beside two panas of ank 0 become two bets, in the close session. */
    @Test
    fun singlePana() {
        val uid = signUp()
        val s = play(R.id.cvSinglePana, 50)
        s.click(R.id.rbClose)
        s.cell("127", "10"); s.cell("136", "30")
        s.click(R.id.btnSubmit)
        waitForToast("Bet Placed Successfully!")
        assertBids(uid, "single_pana", "close", mapOf("127" to 10, "136" to 30))
        // 50 minus the bets of 10 and 30 leaves 10.
        assertEquals(10, Backend.wallet(uid))
    }

    /** Odd Even: odd and even together bet the ten digits at the points, in the close session. */
    @Test
    fun oddEven() {
        val uid = signUp(); Backend.credit(uid, 100)
        // The credit makes 150. Ten digits at 12 points come to 120, which leaves 30.
        val s = play(R.id.cvOddEven, 150)
        s.click(R.id.rbClose); s.click(R.id.cbOdd); s.click(R.id.cbEven)
        s.type(R.id.etPoints, "12"); s.click(R.id.btnAdd)
        assertEquals("₹ 120", s.text(R.id.tvTotalPoints))
        s.click(R.id.btnSubmit)
        waitForToast("Bet Placed Successfully!")
        assertBids(uid, "odd_even", "close", "1 3 5 7 9 0 2 4 6 8".split(" ").associateWith { 12 })
        assertEquals(30, Backend.wallet(uid))
    }

    /** The entries the screens turn away themselves: nothing reaches the backend. */
    @Test
    fun refusals() {
        val uid = signUp()
        val sp = play(R.id.cvSpCommon, 50)
        sp.type(R.id.etPoints, "10"); sp.refused(R.id.btnAdd, "Enter valid digits")
        sp.type(R.id.etDigit, "1"); sp.type(R.id.etPoints, "5"); sp.refused(R.id.btnAdd, "Minimum bet is ₹10")
        // Both Adds above were refused, so the list is still empty.
        sp.refused(R.id.btnSubmit, "Add at least one bet")
        sp.type(R.id.etDigit, "1"); sp.type(R.id.etPoints, "10"); sp.click(R.id.btnAdd)
        // 36 panas at 10 points come to 360, more than the wallet of 50.
        sp.refused(R.id.btnSubmit, "Insufficient Balance!")
        val cp = play(R.id.cvCpPana, 50)
        // Three digits are refused here.
        cp.type(R.id.etMotorCode, "123"); cp.type(R.id.etPoints, "10"); cp.refused(R.id.btnAdd, "Enter valid digits")
        val pana = play(R.id.cvSinglePana, 50)
        pana.cell("127", "5"); pana.refused(R.id.btnSubmit, "Minimum bet is ₹10")
        val oe = play(R.id.cvOddEven, 50)
        oe.click(R.id.cbOdd); oe.type(R.id.etPoints, "5"); oe.refused(R.id.btnAdd, "Limit: ₹10 - ₹10000")
        // A second click unchecks Odd, so neither box is ticked.
        oe.click(R.id.cbOdd); oe.type(R.id.etPoints, "10"); oe.refused(R.id.btnAdd, "Select Odd or Even")
        assertEquals(0, Backend.bids(uid).length())
        assertEquals(50, Backend.wallet(uid))
    }

    /** Adds [code] at 20 points on an SP Common-like screen, submits, and checks the bets are exactly [panas]. */
    private fun panaBet(card: Int, input: Int, code: String, game: String, session: String, panas: String) {
        val uid = signUp(); Backend.credit(uid, 1000)
        // The sign-up's 50 plus the 1000 credit; a 36-pana bet at 20 costs 720.
        val s = play(card, 1050)
        if (session == "close") s.click(R.id.rbClose)
        s.type(input, code); s.type(R.id.etPoints, "20"); s.click(R.id.btnAdd)
        s.click(R.id.btnSubmit)
        waitForToast("Bet Placed Successfully!")
        val expect = panas.split(" ").associateWith { 20 }
        assertBids(uid, game, session, expect)
        assertEquals(1050 - 20 * expect.size, Backend.wallet(uid))
    }

    /** Opens MORNING STAR's game select as MarketAdapter does, clicks [card], and waits for the game's wallet poll. */
    private fun play(card: Int, wallet: Int): Activity {
        val games = open(GameSelectActivity::class.java, "MARKET_ID" to "1", "MARKET_NAME" to "MORNING STAR")
        games.click(card)
        return next(games).also { s -> waitFor("wallet $wallet") { s.text(R.id.txtWalletBalance).endsWith(" $wallet") } }
    }

    private fun assertBids(uid: String, game: String, session: String, expect: Map<String, Int>) {
        val b = Backend.bids(uid).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        b.forEach { assertEquals(game, it.getString("game_type")); assertEquals(session, it.getString("session")) }
        // The size check catches duplicate numbers, which the map below would collapse.
        assertEquals(expect.size, b.size)
        assertEquals(expect.toSortedMap(), b.associate { it.getString("num") to it.getString("amount").toInt() }.toSortedMap())
    }

    /** Types [amount] into the Single Pana grid cell of [pana]. */
    private fun Activity.cell(pana: String, amount: String) {
        val rv = findViewById<RecyclerView>(R.id.rvPanaGrid)
        // Only laid-out children are searched, so the pana's row must be on screen.
        val c = (0 until rv.childCount).map { rv.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .first { (it.getChildAt(0) as TextView).text == pana }
        (c.getChildAt(1) as EditText).setText(amount)
    }

}
