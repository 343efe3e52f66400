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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDatePickerDialog
import stubs.Backend
import java.net.HttpURLConnection
import java.net.URL

/** Jackpot: JackpotHome's open slot → JackpotGameSelect → each game's bet; the bid and result histories. */
class JackpotTest : AppTest() {
    @Test
    fun jodi() {
        val uid = signUp()
        val s = play(R.id.cvJodi)
        // Cells are typed before submitting: "02" with 10 points and "03" with 5 give a total of
        // 15.
        s.cell("02", "10"); s.cell("03", "5")
        submit(s)
        assertBids(uid, "jackpot", mapOf("02" to 10, "03" to 5))
    }

    @Test
    fun redJodi() {
        val uid = signUp()
        val s = play(R.id.cvRedJodi)
        s.cell("05", "5"); s.cell("11", "10")
        submit(s)
        assertBids(uid, "red_jodi", mapOf("05" to 5, "11" to 10))
    }

    /** A row added as the screen opens, before its first status answer, already shows the slot time, and the family is bet. */
    @Test
    fun familyShowsSlotTime() {
        val uid = signUp()
        val games = gameSelect()
        games.click(R.id.cvJodiFamily)
        val intent = shadowOf(games).nextStartedActivity
        assertEquals(JackpotFamilyActivity::class.java.name, intent.component!!.className)
        // The screen is only created, so the row below is added before start or resume, and before
        // any status answer.
        val screen = Robolectric.buildActivity(JackpotFamilyActivity::class.java, intent).create()
        val s = screen.get()
        s.type(R.id.etJodiDigit, "12"); s.type(R.id.etPoints, "5")
        s.findViewById<View>(R.id.btnAdd).performClick()
        assertEquals("11:00 AM", s.rowTime())
        // Finishing the lifecycle starts the screen's backend calls, which the wallet wait depends
        // on.
        screen.start().postCreate(null).resume().visible()
        waitFor("wallet") { s.text(R.id.txtWalletBalance) == "₹ 50" }
        // A points value too large is refused with the toast, and no row is added.
        s.type(R.id.etJodiDigit, "12"); s.type(R.id.etPoints, "99999999999"); s.refused(R.id.btnAdd, "Enter Points")
        submit(s)
        // Family of 12 pairs {1,6} with {2,7} in both orders: 8 jodis × 5 = 40, so the wallet
        // drops from 50 to 10.
        assertBids(uid, "jackpot", "12 17 21 26 62 67 71 76".split(" ").associateWith { 5 })
    }

    /** The Digit Jodi card opens the cycle jodi screen; a cycle jodi of 12 × 34 bets four jodis. */
    @Test
    fun cycleJodi() {
        val uid = signUp()
        val games = gameSelect()
        games.click(R.id.cvDigitJodi)
        // Only checks which screen the Digit Jodi card starts; the game itself is played through
        // the Cycle Jodi card.
        assertEquals(JackpotCycleJodiActivity::class.java.name, shadowOf(games).nextStartedActivity.component!!.className)
        games.click(R.id.cvCycleJodi)
        val s = next(games)
        waitFor("wallet") { s.text(R.id.txtWalletBalance) == "₹ 50" }
        s.type(R.id.etOpenAnk, "12"); s.type(R.id.etCloseAnk, "34"); s.type(R.id.etPoints, "99999999999"); s.refused(R.id.btnAdd, "Enter points")
        s.type(R.id.etOpenAnk, "12"); s.type(R.id.etCloseAnk, "34"); s.type(R.id.etPoints, "5"); s.click(R.id.btnAdd)
        assertEquals("11:00 AM", s.rowTime())
        submit(s)
        // 12 × 34 pairs each of 1,2 with each of 3,4: 4 jodis × 5 = 20, leaving 30.
        assertBids(uid, "jackpot", "13 14 23 24".split(" ").associateWith { 5 })
    }

    /** MyBids' Jackpot History lists the user's jackpot bids of today. */
    @Test
    fun bidHistory() {
        val uid = signUp()
        // Placed through the API with time_id 3, which the history row below shows as 03:00 PM.
        post("https://api.example/api/jackpot_jodi.php", JSONObject("""{"uid":"$uid","time_id":"3","game_type":"jackpot","session":"OPEN","amounts":{"45":15}}"""))
        val bids = open(MyBidsActivity::class.java)
        bids.click(R.id.cardJackpotHistory)
        val h = next(bids)
        val rv = h.findViewById<RecyclerView>(R.id.rvJackpotHistory)
        waitFor("bids") { rv.adapter!!.itemCount == 1 }
        val row = rv.rowView(0)
        assertEquals(listOf("03:00 PM (jackpot)", "Number : 45", "Bid ₹15"),
            listOf(R.id.tvMarketName, R.id.tvNumber, R.id.tvBidAmount).map { row.findViewById<TextView>(it).text.toString() })
    }

    /** JackpotHome's History opens the result history, which lists the seeded results of the date picked. */
    @Test
    fun resultHistory() {
        val home = open(JackpotHomeActivity::class.java)
        home.click(R.id.btnHistory)
        val h = next(home)
        assertEquals("Jackpot Result History", h.text(R.id.tvTitle))
        waitForToast("No results found")
        h.click(R.id.btnSelectDate)
        (ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2025, 5, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        val rv = h.findViewById<RecyclerView>(R.id.rvHistory)
        waitFor("results") { rv.adapter!!.itemCount == 6 }
        val rows = (0 until 6).map { i -> rv.rowView(i).let { "${it.findViewById<TextView>(R.id.tvHistoryTime).text} ${it.findViewById<TextView>(R.id.tvHistoryResult).text}" } }
        assertEquals(listOf("11:00 AM 90", "01:00 PM 44", "03:00 PM 09", "05:00 PM 07", "07:00 PM 76", "09:00 PM 23"), rows)
    }

    /** Opens JackpotHome and taps PLAY on the 11:00 AM slot. */
    private fun gameSelect(): Activity {
        val home = open(JackpotHomeActivity::class.java)
        val rv = home.findViewById<RecyclerView>(R.id.rvJackpotMarkets)
        waitFor("slots") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnPlay).performClick()
        // Position 0 is the 11:00 AM slot, confirmed by the title of the screen it opens.
        return next(home).also { assertEquals("11:00 AM", it.text(R.id.tvMarketName)) }
    }

    /** Taps [card] on the slot's game select; waits until the game shows the wallet. */
    private fun play(card: Int): Activity {
        val games = gameSelect()
        games.click(card)
        // Returns once the game screen has its first backend answer, the wallet.
        return next(games).also { s -> waitFor("wallet") { s.text(R.id.txtWalletBalance) == "₹ 50" } }
    }

    private fun submit(s: Activity) {
        s.click(R.id.btnSubmit)
        // Finishing is the sign the bet was accepted; bids and wallet are read only after it.
        waitFor("bet placed") { s.isFinishing }
    }

    /** Every bid is the slot's (time_id 1), open session, of [game]; the numbers and points are [expect]; the wallet fell by their total. */
    private fun assertBids(uid: String, game: String, expect: Map<String, Int>) {
        val b = Backend.bids(uid).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // time_id 1 is the 11:00 AM slot that gameSelect opens, so every bid carries place_id 1.
        b.forEach { assertEquals("jackpot 1 open $game", "${it["kind"]} ${it["place_id"]} ${it["session"]} ${it["game_type"]}") }
        // Sorted maps make the check independent of the order the backend stored the bids in.
        assertEquals(expect.toSortedMap(), b.associate { it.getString("num") to it.getString("amount").toInt() }.toSortedMap())
        // 50 is the sign-up bonus, so the balance left is 50 minus the points bet.
        assertEquals(50 - expect.values.sum(), Backend.wallet(uid))
    }

    /** Types [amount] into the jodi grid cell of [num]. */
    private fun Activity.cell(num: String, amount: String) {
        val rv = findViewById<RecyclerView>(R.id.rvJodi)
        // Each cell is a LinearLayout with the number label at child 0 and the amount field at
        // child 1; only laid-out cells are searched.
        fun c() = (0 until rv.childCount).map { rv.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .firstOrNull { (it.getChildAt(0) as TextView).text == num }
        waitFor("cell $num") { c() != null }
        (c()!!.getChildAt(1) as EditText).setText(amount)
    }

    /** The time column of the first bet row, as the list's adapter draws it now. */
    private fun Activity.rowTime() = ((findViewById<RecyclerView>(R.id.rvBidsList).rowView(0) as ViewGroup).getChildAt(2) as TextView).text.toString()

    /**
     * Creates and binds its own holder, so any position can be read whether or not it is laid out.
     */
    private fun RecyclerView.rowView(i: Int): View {
        @Suppress("UNCHECKED_CAST") val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    /** A bet placed straight through the backend's API, as another phone would. */
}
