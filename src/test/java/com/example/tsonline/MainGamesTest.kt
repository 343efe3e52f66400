package com.example.tsonline

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Backend
import java.time.Duration

/** The first commit's main-market games, each started from GameSelectActivity's card, and the market chart. */
class MainGamesTest : AppTest() {
    /** While MORNING STAR is open the cards start their games with the market; SP DP TP and Digit Jodi reuse existing screens. */
    @Test
    fun selectOpensGamesWhileOpen() {
        // The extras match what MarketAdapter's Play button sends, so the cards see MORNING STAR
        // as market "1" and open.
        val sel = select()
        assertEquals("MORNING STAR", sel.text(R.id.tvMarketName))
        for ((card, cls) in listOf(R.id.cvJodi to JodiActivity::class.java, R.id.cvFullSangam to FullSangamActivity::class.java,
                R.id.cvSpDpTp to SpDpTpBulkActivity::class.java, R.id.cvDigitJodi to CycleJodiActivity::class.java)) {
            sel.click(card)
            // nextStartedActivity consumes the intent it returns, so each pass of the loop sees
            // only the start from its own card.
            val i = shadowOf(sel).nextStartedActivity
            assertEquals(cls.name, i.component!!.className)
            assertEquals("1", i.getStringExtra("MARKET_ID")); assertEquals("MORNING STAR", i.getStringExtra("MARKET_NAME"))
        }
    }

    /** After the 10:00 open the status poll closes the jodi and sangam cards; the digit games still open. */
    @Test
    fun selectRefusesJodiAndSangamAfterOpen() {
        // This is half an hour after the 10:00 open, so the status poll reports the open session
        // as over.
        Backend.clock = "10:30"
        val sel = select()
        // The screen opens before the poll has answered, so Jodi is clicked again until the
        // refusal toast appears.
        waitFor("status poll") { sel.click(R.id.cvJodi); ShadowToast.getTextOfLatestToast() == "Open time is over" }
        // Clicks made before the poll answered may have started JodiActivity; clearing them leaves
        // the check below only the starts after the refusal.
        shadowOf(sel).clearNextStartedActivities()
        val cards = listOf(R.id.cvRedJodi, R.id.cvDigitJodi, R.id.cvCycleJodi, R.id.cvJodiFamily, R.id.cvHalfSangam, R.id.cvFullSangam)
        val shown = ShadowToast.shownToastCount()
        cards.forEach { sel.click(it) }
        // Every refused card must show exactly one toast of its own.
        assertEquals(shown + cards.size, ShadowToast.shownToastCount())
        assertEquals("Open time is over", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(sel).nextStartedActivity)
        // Single Digit still starts after the open, because it has a close session.
        sel.click(R.id.cvSingleDigit)
        assertEquals(SingleDigitActivity::class.java.name, shadowOf(sel).nextStartedActivity.component!!.className)
    }

    @Test
    fun singleDigit() {
        val uid = signUp()
        // 50 is the wallet a fresh sign-up shows. After the bets of 10 and 25 it falls to 15.
        val s = play(R.id.cvSingleDigit, 50)
        s.type(R.id.etAmount0, "10"); s.type(R.id.etAmount7, "25")
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "single_digit 0 open 10", "single_digit 7 open 25")
    }

    @Test
    fun doublePana() {
        val uid = signUp()
        val s = play(R.id.cvDoublePana, 50)
        s.click(R.id.rbClose)
        // The grid index picks the row, and cell() checks its label, so a reordered grid fails
        // there and not with a wrong bet.
        s.cell(R.id.rvPanaGrid, 1, "118", "10"); s.cell(R.id.rvPanaGrid, 12, "119", "20")
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "double_pana 118 close 10", "double_pana 119 close 20")
    }

    @Test
    fun triplePana() {
        val uid = signUp()
        val s = play(R.id.cvTriplePana, 50)
        s.cell(R.id.rvPanaGrid, 5, "555", "30")
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "triple_pana 555 open 30")
    }

    /** 118 bets its family of six panas. */
    @Test
    fun panaFamily() {
        // The credit brings the wallet to 100, which covers six panas at 10 each.
        val uid = signUp(); Backend.credit(uid, 50)
        val s = play(R.id.cvPanaFamily, 100)
        s.type(R.id.etPanna, "118"); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        // The six panas of 118 at 10 points each make 60.
        assertEquals("Total: ₹ 60", s.text(R.id.tvTotalPoints))
        s.click(R.id.btnSubmit)
        placed(uid, 100, "Family Bet Placed!", *"113 118 136 168 366 668".split(" ").map { "panna_family $it open 10" }.toTypedArray())
    }

    /** Triple panna and digit 5 bets 555. */
    @Test
    fun spDpTpBulk() {
        val uid = signUp()
        val s = play(R.id.cvSpDpTpBulk, 50)
        s.click(R.id.rbTP); s.type(R.id.etPoints, "20")
        // The first child of row 5 is digit 5's button, and under TP it bets 555.
        s.row(R.id.rvDigits, 5).getChildAt(0).performClick()
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "Triple Panna 555 open 20")
    }

    @Test
    fun jodi() {
        val uid = signUp()
        val s = play(R.id.cvJodi, 50)
        // Here the row index is the jodi itself: row 5 is "05" and row 37 is "37".
        s.cell(R.id.rvJodi, 5, "05", "10"); s.cell(R.id.rvJodi, 37, "37", "20")
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "jodi 05 open 10", "jodi 37 open 20")
    }

    @Test
    fun redJodi() {
        val uid = signUp()
        val s = play(R.id.cvRedJodi, 50)
        // Red Jodi's grid holds only some jodis, so its row 5 is "27".
        s.cell(R.id.rvJodi, 5, "27", "15")
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "red_jodi 27 open 15")
    }

    /** Open ank 12 and close ank 34 cycle into 13, 14, 23, 24. */
    @Test
    fun cycleJodi() {
        val uid = signUp()
        val s = play(R.id.cvCycleJodi, 50)
        // Each open digit pairs with each close digit: 1-3, 1-4, 2-3, 2-4.
        s.type(R.id.etOpenAnk, "12"); s.type(R.id.etCloseAnk, "34"); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", *"13 14 23 24".split(" ").map { "jodi_digit $it open 10" }.toTypedArray())
    }

    /** 27 bets its family 22, 27, 72, 77. */
    @Test
    fun familyJodi() {
        val uid = signUp()
        val s = play(R.id.cvJodiFamily, 50)
        s.type(R.id.etJodiDigit, "27"); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", *"22 27 72 77".split(" ").map { "digit_jodi $it open 10" }.toTypedArray())
    }

    /** A close half sangam is panna-ank. */
    @Test
    fun halfSangam() {
        val uid = signUp()
        val s = play(R.id.cvHalfSangam, 50)
        // A close half sangam is sent as panna then ank, "140-5".
        s.click(R.id.rbClose); s.type(R.id.etPanna, "140"); s.type(R.id.etAnk, "5"); s.type(R.id.etPoints, "20"); s.click(R.id.btnAdd)
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Half Sangam Bet Placed!", "half_sangam 140-5 close 20")
    }

    @Test
    fun fullSangam() {
        val uid = signUp()
        val s = play(R.id.cvFullSangam, 50)
        s.type(R.id.etOpenPanna, "123"); s.type(R.id.etClosePanna, "456"); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        s.click(R.id.btnSubmit)
        placed(uid, 50, "Full Sangam Bet Placed!", "full_sangam 123-456 open 10")
    }

    /** Refusing a closed open session gives the Submit button back, so a close bet goes through. */
    @Test
    fun singleDigitClosedOpenSessionKeepsSubmit() {
        // The open session is already over at 10:30, so the screen should move itself to the close
        // session.
        Backend.clock = "10:30"
        val uid = signUp()
        val s = play(R.id.cvSingleDigit, 50)
        // Open is picked only after the poll has selected Close, so the poll can't undo the
        // choice.
        waitFor("close session") { s.findViewById<RadioButton>(R.id.rbClose).isChecked }
        s.click(R.id.rbOpen); s.type(R.id.etAmount4, "10")
        s.click(R.id.btnSubmit)
        assertEquals("Open market is closed now!", ShadowToast.getTextOfLatestToast())
        val btn = s.findViewById<Button>(R.id.btnSubmit)
        // After the refusal the button must be usable again, with its label restored.
        assertTrue(btn.isEnabled); assertEquals("Submit", btn.text.toString())
        s.click(R.id.rbClose); s.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "single_digit 4 close 10")
    }

    /** While both sessions are offered, a Close choice outlives the status poll on every screen that offers it. */
    @Test
    fun closeChoiceOutlivesPoll() {
        val uid = signUp()
        var wallet = 50
        // Each screen picks Close, and then a credit of 10 changes the wallet. The new balance
        // shows that at least one poll ran after the choice.
        val screens = listOf(R.id.cvDoublePana, R.id.cvTriplePana, R.id.cvPanaFamily, R.id.cvSpDpTpBulk, R.id.cvSingleDigit).map { card ->
            play(card, wallet).also { s ->
                s.click(R.id.rbClose)
                Backend.credit(uid, 10); wallet += 10
                waitFor("a poll after Close") { s.text(R.id.txtWalletBalance).endsWith(" $wallet") }
                assertTrue(s.findViewById<RadioButton>(R.id.rbClose).isChecked)
            }
        }
        // The last screen is Single Digit, and by then the wallet is 100, after the five credits
        // of 10.
        screens.last().run { type(R.id.etAmount4, "10"); click(R.id.btnSubmit) }
        placed(uid, wallet, "Bet Placed Successfully!", "single_digit 4 close 10")
    }

    /** Pana Family places each row under the session its row shows, the same panna in both sessions too. */
    @Test
    fun panaFamilyBothSessions() {
        // The wallet is 200, enough for 6 panas at 10 plus 6 at 20, which is 180.
        val uid = signUp(); Backend.credit(uid, 150)
        val s = play(R.id.cvPanaFamily, 200)
        s.type(R.id.etPanna, "118"); s.type(R.id.etPoints, "10"); s.click(R.id.btnAdd)
        // The same panna in the close session makes new rows. It does not merge with the open
        // ones.
        s.click(R.id.rbClose); s.type(R.id.etPanna, "118"); s.type(R.id.etPoints, "20"); s.click(R.id.btnAdd)
        assertEquals("Total: ₹ 180", s.text(R.id.tvTotalPoints))
        s.click(R.id.btnSubmit)
        val family = "113 118 136 168 366 668".split(" ")
        placed(uid, 200, "Family Bet Placed!", *(family.map { "panna_family $it open 10" } + family.map { "panna_family $it close 20" }).toTypedArray())
    }

    /** A jodi listed more than once is placed at the sum of its rows, as the total shows. */
    @Test
    fun repeatedJodiSummed() {
        val uid = signUp()
        val cj = play(R.id.cvCycleJodi, 50)
        // Open 33 and close 44 cycle into four copies of 34, so one bet of 4 × 10 = 40 is placed.
        cj.type(R.id.etOpenAnk, "33"); cj.type(R.id.etCloseAnk, "44"); cj.type(R.id.etPoints, "10"); cj.click(R.id.btnAdd)
        cj.click(R.id.btnSubmit)
        placed(uid, 50, "Bet Placed Successfully!", "jodi_digit 34 open 40")
        // Without the reset, the first user's success toast would satisfy the second user's wait
        // before that bet is placed.
        ShadowToast.reset()
        // A second user keeps the first user's bids out of the check. The credit brings this
        // wallet to 100.
        val other = signUp("9876500001", "Ravi"); Backend.credit(other, 50)
        val fj = play(R.id.cvJodiFamily, 100)
        fj.type(R.id.etJodiDigit, "27"); fj.type(R.id.etPoints, "10"); fj.click(R.id.btnAdd)
        // The family of 72 is the family of 27, so each of the four jodis is listed twice and
        // placed at 20.
        fj.type(R.id.etJodiDigit, "72"); fj.type(R.id.etPoints, "10"); fj.click(R.id.btnAdd)
        fj.click(R.id.btnSubmit)
        placed(other, 100, "Bet Placed Successfully!", *"22 27 72 77".split(" ").map { "digit_jodi $it open 20" }.toTypedArray())
    }

    /** Points rules that differ by screen: a local minimum, the backend's limit, a local balance check. */
    @Test
    fun refusedPoints() {
        val uid = signUp()
        val sd = play(R.id.cvSingleDigit, 50)
        // The 10-point minimum is checked on the phone, so the button never shows a sending state.
        sd.type(R.id.etAmount2, "5"); sd.refused(R.id.btnSubmit, "Amount ₹10 aur ₹10000 Min Ammount")
        assertEquals("Submit", sd.text(R.id.btnSubmit))
        val tp = play(R.id.cvTriplePana, 50)
        // Triple Pana lets 5 points through, and it is the backend that refuses them.
        tp.cell(R.id.rvPanaGrid, 0, "000", "5"); tp.click(R.id.btnSubmit)
        waitForToast("Points for 000 must be between 10 and 10000")
        val j = play(R.id.cvJodi, 50)
        // 60 points against a wallet of 50 are refused before anything is sent.
        j.cell(R.id.rvJodi, 1, "01", "60"); j.refused(R.id.btnSubmit, "Insufficient Balance!")
        assertEquals(0, Backend.bids(uid).length())
        assertEquals(50, Backend.wallet(uid))
    }

    /** Malformed numbers the screens turn away before any bet is listed. */
    @Test
    fun refusedNumbers() {
        signUp()
        val pf = play(R.id.cvPanaFamily, 50)
        pf.type(R.id.etPoints, "10")
        pf.type(R.id.etPanna, "12"); pf.refused(R.id.btnAdd, "Enter valid 3 digit panna")
        // The panna has three digits but no family, so this is a different refusal from the one
        // above.
        pf.type(R.id.etPanna, "321"); pf.refused(R.id.btnAdd, "Family not found for this Panna!")
        val hs = play(R.id.cvHalfSangam, 50)
        hs.type(R.id.etPoints, "10"); hs.type(R.id.etAnk, "5")
        hs.type(R.id.etPanna, "14"); hs.refused(R.id.btnAdd, "Enter 3 digit Panna")
        // The ank is cleared so that only the ank rule can trip.
        hs.type(R.id.etPanna, "140"); hs.type(R.id.etAnk, ""); hs.refused(R.id.btnAdd, "Enter 1 digit Ank")
        val cj = play(R.id.cvCycleJodi, 50)
        cj.type(R.id.etOpenAnk, "1"); cj.type(R.id.etCloseAnk, "34"); cj.type(R.id.etPoints, "10")
        cj.refused(R.id.btnAdd, "Open & Close Ank must be 2 digit")
        val fj = play(R.id.cvJodiFamily, 50)
        // 99999999999 is beyond Int's maximum, 2147483647. The screen answers with the message it
        // gives for missing points.
        fj.type(R.id.etJodiDigit, "27"); fj.type(R.id.etPoints, "99999999999"); fj.refused(R.id.btnAdd, "Enter Points")
        listOf(pf, hs, cj, fj).forEach { assertEquals(0, it.findViewById<RecyclerView>(R.id.rvBidsList).adapter!!.itemCount) }
    }

    /** With no stored user id a game acts for nobody: user 1's wallet isn't shown and the bet is refused. */
    @Test
    fun noStoredUserIsNobody() {
        val uid = signUp()
        // commit() writes synchronously, so the games opened next already find no user_id.
        session.edit().remove("user_id").commit()
        // A wallet of 0 means user 1's balance is not shown in place of the missing user's.
        play(R.id.cvRedJodi, 0)
        val hs = play(R.id.cvHalfSangam, 0)
        hs.type(R.id.etPanna, "140"); hs.type(R.id.etAnk, "5"); hs.type(R.id.etPoints, "20"); hs.click(R.id.btnAdd)
        hs.click(R.id.btnSubmit)
        waitForToast("User not found")
        assertEquals(0, Backend.bids(uid).length())
    }

    /** A second tap on a row's delete before the list is laid out again removes nothing more. */
    @Test
    @Config(qualifiers = "h2000dp")
    fun deleteTappedTwiceRemovesOne() {
        signUp()
        val s = play(R.id.cvSpDpTpBulk, 50)
        s.click(R.id.rbTP); s.type(R.id.etPoints, "20")
        s.row(R.id.rvDigits, 5).getChildAt(0).performClick(); s.row(R.id.rvDigits, 6).getChildAt(0).performClick()
        // Child 3 of a bid row is its delete control.
        val del = s.row(R.id.rvBidsList, 0).getChildAt(3)
        // Both clicks come before any new layout, so the second one acts on the holder's old
        // position.
        del.performClick(); del.performClick()
        assertEquals(1, s.findViewById<RecyclerView>(R.id.rvBidsList).adapter!!.itemCount)
        assertTrue(s.text(R.id.tvTotalPoints).endsWith(" 20"))
    }

    /** However many screens poll, and however often, the app keeps one queue's worker threads. */
    @Test
    fun pollsShareOneQueue() {
        signUp()
        play(R.id.cvCycleJodi, 50)
        // The count is taken after one polling screen exists, so the queue's dispatcher threads
        // are already running.
        val threads = dispatchers()
        listOf(HomeActivity::class.java, StarHomeActivity::class.java, JackpotHomeActivity::class.java).forEach { open(it) }
        play(R.id.cvDoublePana, 50)
        // Four seconds of main-looper time let every open screen poll more than once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(threads, dispatchers())
    }

    /**
     * Volley runs each queue's network work on NetworkDispatcher threads, so a second queue would
     * raise this count.
     */
    private fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    /** The chart opened with MarketAdapter's extras shows MORNING STAR's seeded weeks. */
    @Test
    fun chart() {
        // The chart takes lowercase extra keys, unlike the game select.
        val c = open(ChartActivity::class.java, "market_id" to "1", "market_name" to "MORNING STAR")
        assertEquals("MORNING STAR Chart", c.text(R.id.tvMarketName))
        val rv = c.findViewById<RecyclerView>(R.id.rvChart)
        // The adapter count alone is not enough: the rows must also be laid out before getChildAt
        // can read them.
        waitFor("chart rows") { rv.adapter!!.itemCount == 2 && rv.childCount == 2 }
        val w1 = rv.getChildAt(0); val w2 = rv.getChildAt(1)
        fun cell(v: android.view.View, id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals("02-06-2025 to 08-06-2025", cell(w1, R.id.tvDate))
        assertEquals("260\n84\n158", cell(w1, R.id.tvMon))
        assertEquals("258\n52\n480", cell(w1, R.id.tvSun))
        assertEquals("09-06-2025 to 15-06-2025", cell(w2, R.id.tvDate))
        assertEquals("440\n86\n349", cell(w2, R.id.tvSun))
    }

    /** MORNING STAR's game select, opened with the extras of MarketAdapter's Play button. */
    private fun select(): Activity = Robolectric.buildActivity(GameSelectActivity::class.java, Intent(app, GameSelectActivity::class.java)
        .putExtra("MARKET_ID", "1").putExtra("MARKET_NAME", "MORNING STAR").putExtra("IS_OPEN", true)).setup().get()

    /** Clicks [card] on the game select and waits until the game shows the [wallet]. */
    private fun play(card: Int, wallet: Int): Activity {
        val sel = select()
        sel.click(card)
        // The wallet text ends with the balance, and a match shows the game's first wallet poll
        // has answered.
        return next(sel).also { g -> waitFor("wallet $wallet") { g.text(R.id.txtWalletBalance).endsWith(" $wallet") } }
    }

    /** Waits for [toast], then checks the backend holds exactly [bets] ("game num session points") and the wallet fell by their total. */
    private fun placed(uid: String, before: Int, toast: String, vararg bets: String) {
        waitForToast(toast)
        val got = Backend.bids(uid).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The lists are sorted because the backend returns bids newest first.
        assertEquals(bets.sorted(), got.map { "${it.getString("game_type")} ${it.getString("num")} ${it.getString("session")} ${it.getString("amount")}" }.sorted())
        // The points are the last word of each bet, so a before of 50 and bets of 10 and 25 leave
        // 15.
        assertEquals(before - bets.sumOf { it.substringAfterLast(' ').toInt() }, Backend.wallet(uid))
    }

    /** The row at [at] of list [rv], scrolled into view. */
    private fun Activity.row(rv: Int, at: Int): ViewGroup {
        val list = findViewById<RecyclerView>(rv)
        // A RecyclerView builds holders only for visible rows, so the row is scrolled in and then
        // awaited.
        list.scrollToPosition(at)
        waitFor("row $at") { list.findViewHolderForAdapterPosition(at) != null }
        return list.findViewHolderForAdapterPosition(at)!!.itemView as ViewGroup
    }

    /** Types [amount] beside [label] in the grid row at [at]. */
    private fun Activity.cell(rv: Int, at: Int, label: String, amount: String) {
        val r = row(rv, at)
        // Checking the label ties the index to the number that is meant.
        assertEquals(label, (r.getChildAt(0) as TextView).text.toString())
        (r.getChildAt(1) as EditText).setText(amount)
    }

}
