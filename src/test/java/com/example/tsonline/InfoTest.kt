package com.example.tsonline

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class InfoTest : AppTest() {

    /** Each row of the list [rv], bound by its own adapter, as its texts joined by "|". */
    private fun Activity.rows(rv: Int): List<String> {
        // The cast lets bindViewHolder take the holder this adapter created, whatever its own
        // holder type.
        @Suppress("UNCHECKED_CAST")
        val a = findViewById<RecyclerView>(rv).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        // Binds a new holder for each position, so rows that are off screen are read too.
        return (0 until a.itemCount).map { i ->
            a.createViewHolder(findViewById(rv), a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView.texts()
        }
    }

    private fun Activity.waitRows(rv: Int, n: Int): List<String> { waitFor("$n rows") { rows(rv).size == n }; return rows(rv) }

    /** How To Play lists the backend's entries, title and message. */
    @Test
    fun howPlayListsEntries() {
        val rows = open(HowPlayActivity::class.java).waitRows(R.id.rvNotifications, 2)
        // substringBeforeLast drops the row's last text, leaving title and message.
        assertEquals("How to place a bet|Pick a market that is running, choose a game, enter your number and points, then press Submit.", rows[0].substringBeforeLast("|"))
        assertEquals("Adding funds", rows[1].substringBefore("|"))
    }

    /** The time table lists every market with its open and close times. */
    @Test
    fun timeTableListsMarkets() {
        val rows = open(TimeTableActivity::class.java).waitRows(R.id.rvTimeTable, 4)
        assertEquals("MORNING STAR|10:00 AM|11:00 AM", rows[0])
        assertEquals("NIGHT MARKET|09:30 PM|11:30 PM", rows[3])
    }

    /** Game rates lists each game with its rate. */
    @Test
    fun rateListsGameRates() {
        val rate = open(RateActivity::class.java)
        val box = rate.findViewById<ViewGroup>(R.id.containerLayout)
        // Waits for all seven rates, since the children are added as the answer arrives.
        waitFor("rates") { box.childCount == 7 }
        assertEquals("Single Digit|1 -> 9.5", box.getChildAt(0).texts())
        assertEquals("Full Sangam|1 -> 10000", box.getChildAt(6).texts())
    }

    /** Refer shows the user's link, copies it to the clipboard and shares it through WhatsApp. */
    @Test
    fun referSharesLink() {
        val uid = signUp()
        // The link is built from the backend's own referral code, so the test does not rely on its
        // value.
        val link = "https://app-server.example/?ref=" + Backend.user(uid)!!.getString("referral_code")
        val refer = open(ReferActivity::class.java)
        waitFor("link") { refer.text(R.id.tvShareLink) == link }
        refer.click(R.id.btnCopy)
        assertEquals("Link Copied!", ShadowToast.getTextOfLatestToast())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        refer.click(R.id.btnWhatsapp)
        val share = shadowOf(refer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The package limits the share to WhatsApp.
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("Download this App: $link", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Notifications lists the backend's items: title, message and date. */
    @Test
    fun notificationsListed() {
        val rows = open(NotificationActivity::class.java).waitRows(R.id.rvNotifications, 3)
        assertEquals("Welcome|Thank you for joining TS Online.|2025-06-01", rows[0])
        assertEquals("Withdrawals|Withdrawals are processed between 10 AM and 8 PM.|2025-06-10", rows[2])
    }
}
