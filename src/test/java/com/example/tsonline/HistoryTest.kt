/*
 * Tests the My Bids navigation and the market bid and result history screens under Robolectric,
 * against the stub Backend. `bid` posts a bet over HTTP and waits until the backend has recorded
 * it. `pick` sets a date through the dialog the screen shows. `rows` reads the list rows back as
 * text. The bid search test fixes the backend clock before bidding, so the stamped date matches
 * the date it later picks.
 */
package com.example.tsonline

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class HistoryTest : AppTest() {
    /**
     * Maps each adapter position to its holder's texts. A position with no laid-out holder yields
     * an empty string, so callers wait until rows are non-empty.
     */
    private fun Activity.rows(rv: Int) = findViewById<RecyclerView>(rv).let { r ->
        (0 until r.adapter!!.itemCount).map { r.findViewHolderForAdapterPosition(it)?.itemView?.texts().orEmpty() }
    }

    /** A single-digit bid of 10 on digit 3, posted as SingleDigitActivity posts it. */
    private fun bid(uid: String, marketId: String) {
        // The count taken before posting lets the wait below detect exactly one new bid.
        val n = Backend.bids(uid).length()
        val body = JSONObject().put("uid", uid).put("market_id", marketId).put("session", "open")
            .put("game_type", "single_digit").put("amounts", JSONObject().put("3", 10))
        // Both listeners are empty, so only the backend's bid count shows whether the post landed.
        Volley.newRequestQueue(app).add(JsonObjectRequest(Request.Method.POST, "https://app-server.example/api/single_digit.php", body, {}, {}))
        waitFor("bid") { Backend.bids(uid).length() == n + 1 }
    }

    /** Clicks [id], sets the date picker it shows to [y]-[m]+1-[d] and presses OK. */
    private fun pick(a: Activity, id: Int, y: Int, m: Int, d: Int) {
        a.click(id)
        // The latest dialog is the one the click just showed.
        val dialog = ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so (2025, 5, 10) is shown as "2025-6-10".
        dialog.updateDate(y, m, d)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the date listener and anything it posts before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each My Bids card opens its history or result screen. */
    @Test
    fun myBidsCardsOpenScreens() {
        val b = open(MyBidsActivity::class.java)
        mapOf(R.id.cardMarketHistory to MarketHistoryActivity::class.java, R.id.cardMarketresult to MarketResultHistoryActivity::class.java,
            R.id.cardStarlineHistory to StarBidHistoryActivity::class.java, R.id.cardStarlineresult to StarResultHistoryActivity::class.java,
            R.id.cardJackpotHistory to JackpotBidHistoryActivity::class.java, R.id.cardJackpotresult to JackpotResultHistoryActivity::class.java
        ).forEach { (id, cls) ->
            b.click(id)
            // Each click's intent is taken from the started-activity queue in turn, so the cards
            // are checked in order.
            assertEquals(cls.name, shadowOf(b).nextStartedActivity.component!!.className)
        }
    }

    /** Bid History needs a market, then finds the user's bids of that market only within the picked dates. */
    @Test
    fun marketHistorySearchesByMarketAndDates() {
        // Both bids get stamped 2025-06-10, the day picked later.
        Backend.clock = "2025-06-10 09:00"
        val uid = signUp()
        // The search below must return one row, so the bid in the other market has to be filtered
        // out.
        bid(uid, "1"); bid(uid, "2")
        val h = open(MarketHistoryActivity::class.java)
        val spinner = h.findViewById<Spinner>(R.id.spinnerMarket)
        waitFor("markets") { spinner.count == 5 }
        h.click(R.id.btnSearch)
        assertEquals("Please Choose Market", ShadowToast.getTextOfLatestToast())
        spinner.setSelection(2)
        h.click(R.id.btnSearch)
        // Before any dates are picked, the search finds nothing and shows the empty view.
        waitFor("none on today's dates") { h.findViewById<View>(R.id.tvNoHistory).visibility == View.VISIBLE }
        pick(h, R.id.tvFromDate, 2025, 5, 10); pick(h, R.id.tvToDate, 2025, 5, 10)
        assertEquals("2025-6-10", h.text(R.id.tvFromDate))
        h.click(R.id.btnSearch)
        waitFor("the day's bid") { h.rows(R.id.rvBidHistory).let { it.size == 1 && it[0].isNotEmpty() } }
        // The check uses startsWith because the row text may continue past these fields.
        assertTrue(h.rows(R.id.rvBidHistory)[0].startsWith("DAY MARKET (single_digit)|PENDING|Bid ₹10|Number : 3 (open)"))
    }

    /** Game Result History has nothing for today, then lists the seeded results of the picked date. */
    @Test
    fun marketResultHistoryByDate() {
        val r = open(MarketResultHistoryActivity::class.java)
        // Opening the screen queries the current date, which has no seeded results.
        waitForToast("No results found for this date")
        pick(r, R.id.btnSelectDate, 2025, 5, 2)
        assertEquals("2025-06-02", r.text(R.id.tvSelectedDate))
        // Waiting on the fourth row being non-empty ensures every row is bound before comparing.
        waitFor("results") { r.rows(R.id.rvMarketResult).let { it.size == 4 && it[3].isNotEmpty() } }
        assertEquals(listOf("MORNING STAR|260-84-158", "DAY MARKET|380-10-136", "EVENING STAR|160-78-990", "NIGHT MARKET|360-92-246"),
            r.rows(R.id.rvMarketResult))
    }
}
