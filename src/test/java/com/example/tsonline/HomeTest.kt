package com.example.tsonline

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend
import java.net.URLEncoder

class HomeTest : AppTest() {
    /**
     * Only notice dialogs have notice_title, so the support dialog and others are left out.
     */
    private fun notices() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.notice_title) != null }

    /** Home after its first refresh (the 4-second poll's first answer shows the wallet). */
    private fun home(): HomeActivity = open(HomeActivity::class.java).also { h ->
        val want = "₹ ${Backend.wallet(session.getString("user_id", "")!!)}"
        // The expected text comes from the backend's balance at this moment; a later credit
        // changes it.
        waitFor("wallet") { h.text(R.id.tvWallet) == want }
    }

    /** Credits ₹1 and waits for Home's next 4-second refresh to show it. */
    private fun nextRefresh(home: Activity, uid: String) {
        // The credit changes the balance, so the text changes only once a new poll has answered.
        Backend.credit(uid, 1)
        val want = "₹ ${Backend.wallet(uid)}"
        waitFor("refresh to $want") { home.text(R.id.tvWallet) == want }
    }

    /** Home shows the wallet and the seeded markets with their times and status. */
    @Test
    fun listsMarketsAndWallet() {
        signUp()
        val rv = home().findViewById<RecyclerView>(R.id.rvMarkets)
        assertEquals(4, rv.adapter!!.itemCount)
        waitFor("first row") { rv.findViewHolderForAdapterPosition(0) != null }
        // Only the first seven texts are compared; anything after them in the row is ignored.
        assertEquals("MORNING STAR|***-**-***|Open:|10:00 AM|Close:|11:00 AM|Betting is running",
            rv.findViewHolderForAdapterPosition(0)!!.itemView.texts().split("|").take(7).joinToString("|"))
    }

    /** The unread notice opens one dialog however many refreshes pass; OK records it, so a new Home shows none. */
    @Test
    fun noticeShowsOnce() {
        val uid = signUp()
        val home = home()
        // Three refreshes give three chances for a second notice dialog to open.
        repeat(3) { nextRefresh(home, uid) }
        val shown = notices()
        // getShownDialogs keeps closed dialogs too, so the count covers every notice shown so far.
        assertEquals(1, shown.size)
        val dialog: Dialog = shown[0]
        assertEquals("Withdrawals are processed between 10 AM and 8 PM.", dialog.findViewById<TextView>(R.id.notice_message).text.toString())
        dialog.findViewById<View>(R.id.notice_btn).performClick()
        assertFalse(dialog.isShowing)
        // A fresh Home must not show the notice again; the count stays 1 because it still holds
        // the first dialog.
        val again = home()
        repeat(2) { nextRefresh(again, uid) }
        assertEquals(1, notices().size)
    }

    /** The refresh button shows the loader and reloads at once, before any 4-second poll. */
    @Test
    fun refreshReloads() {
        signUp()
        val home = open(HomeActivity::class.java)
        // Clicked straight after opening, before the first 4-second poll can answer.
        home.click(R.id.btnHomeRefresh)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homeLoader).visibility)
        // Sleeping lets the backend answer on other threads, and idling the main looper delivers
        // it. Gives up after 20 seconds and the assertion then reports the wallet seen.
        val end = System.currentTimeMillis() + 20_000
        while (home.text(R.id.tvWallet) != "₹ 50" && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        // 50 is the sign-up bonus.
        assertEquals("₹ 50", home.text(R.id.tvWallet))
        assertEquals(View.GONE, home.findViewById<View>(R.id.homeLoader).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.rvMarkets).visibility)
    }

    /** Add Money, Withdraw, My Bids, Passbook, Funds, Starline and Jackpot open their screens. */
    @Test
    fun buttonsOpenScreens() {
        signUp()
        val home = home()
        mapOf(R.id.btnAddMoney to AddFundActivity::class.java, R.id.btnWithdraw to WithdrawActivity::class.java,
            R.id.llMyBids to MyBidsActivity::class.java, R.id.llPassbook to PassbookActivity::class.java,
            R.id.llFunds to FundsActivity::class.java, R.id.llStarline to StarHomeActivity::class.java,
            R.id.llJackpot to JackpotHomeActivity::class.java).forEach { (id, cls) ->
            home.click(id)
            assertEquals(cls, next(home).javaClass)
        }
    }

    /** Support's dialog dials the seeded number and opens WhatsApp with the user's name and mobile. */
    @Test
    fun supportDialsAndWhatsApps() {
        signUp()
        val home = home()
        home.click(R.id.llSupport)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnCallUs).performClick()
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9000000001", dial.dataString)
        dialog.findViewById<View>(R.id.btnWhatsapp).performClick()
        val wa = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        // URLEncoder turns the newline into %0A and spaces into "+".
        assertEquals("https://api.whatsapp.com/send?phone=919000000002&text=" +
            URLEncoder.encode("User Name: Asha\nUser Mobile: 9876543210", "UTF-8"), wa.dataString)
    }

    /** Every drawer item opens its screen; Logout clears the session and returns to the login screen. */
    @Test
    fun drawerItemsOpenTargets() {
        signUp()
        val home = home()
        val targets = mapOf(R.id.nav_home to HomeActivity::class.java, R.id.nav_add_money to AddFundActivity::class.java,
            R.id.nav_bank to BankDetailsActivity::class.java, R.id.nav_withdraw to WithdrawActivity::class.java,
            R.id.nav_my_bids to MyBidsActivity::class.java, R.id.nav_passbook to PassbookActivity::class.java,
            R.id.nav_funds to FundsActivity::class.java, R.id.nav_notice to NotificationActivity::class.java,
            R.id.nav_how to HowPlayActivity::class.java, R.id.nav_time to TimeTableActivity::class.java,
            R.id.nav_rates to RateActivity::class.java, R.id.nav_share to ReferActivity::class.java,
            R.id.nav_notification to NotificationActivity::class.java, R.id.nav_logout to MainActivity::class.java)
        val menu = home.findViewById<NavigationView>(R.id.navview).menu
        // nav_notice and nav_notification both open NotificationActivity; the map still has 14
        // keys, one per item.
        assertEquals(14, menu.size())
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            assertTrue(menu.performIdentifierAction(item.itemId, 0))
            // The item title is the failure message, naming the item that opened the wrong screen.
            assertEquals(item.title.toString(), targets[item.itemId], next(home).javaClass)
        }
        // Logout runs inside the loop, so the session is checked once the loop has finished.
        assertFalse(session.getBoolean("isLoggedIn", false))
        assertTrue(home.isFinishing)
    }

    /** The bell's dot shows while the backend has notifications and clears once the list was opened. */
    @Test
    fun bellDotClearsAfterNotifications() {
        signUp()
        val home = home()
        val dot = home.findViewById<View>(R.id.notificationDot)
        assertEquals(View.VISIBLE, dot.visibility)
        home.click(R.id.idBellIcon)
        assertTrue(next(home) is NotificationActivity)
        // The dot belongs to the Home instance, which stays alive behind NotificationActivity.
        waitFor("dot cleared") { dot.visibility == View.GONE }
    }
}
