package com.example.tsonline

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class FundsTest : AppTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Empty when the row is not laid out yet, which waitFor treats as not ready.
     */
    private fun Activity.row(rv: Int, i: Int) = findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(i)?.itemView?.texts().orEmpty()

    /** Add Fund with the ₹500 button and Pay Now: the backend's order, opened on the payment screen. */
    private fun payPage(): PaymentWebViewActivity {
        val af = open(AddFundActivity::class.java)
        // The buttons are used only after the settings arrive, since the limits come from them.
        waitFor("settings") { af.maxAmount > 0 }
        af.click(R.id.btn500); af.click(R.id.btnPayNow)
        // Waits without consuming, so next() below can take the same intent.
        waitFor("payment page") { shadowOf(af).peekNextStartedActivity() != null }
        return next(af) as PaymentWebViewActivity
    }

    /** The page navigating to [url], as the WebView reports a page's own navigation to the app's WebViewClient. */
    private fun navigate(pay: Activity, url: String): Boolean {
        val web = pay.findViewById<WebView>(R.id.webView)
        return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    private fun saveBankInSession() = session.edit().putString("account_holder", "Asha")
        .putString("account_no", "1234567890").putString("ifsc_code", "SBIN0001234").commit()

    /** Pay Now refuses an empty amount, one under the settings' minimum and one over their maximum. */
    @Test
    fun addFundAmountChecks() {
        val af = open(AddFundActivity::class.java)
        waitFor("settings") { af.maxAmount > 0 }
        af.click(R.id.btnPayNow)
        assertEquals("Amount dalo", toast())
        // "." does not parse as a number and is refused just like an empty field.
        af.type(R.id.edtAmount, "."); af.click(R.id.btnPayNow)
        assertEquals("Amount dalo", toast())
        af.type(R.id.edtAmount, "99"); af.click(R.id.btnPayNow)
        // Minimum 100 and maximum 50000 come from the seeded settings; both are shown as doubles.
        assertEquals("Minimum add ₹100.0", toast())
        af.type(R.id.edtAmount, "50001"); af.click(R.id.btnPayNow)
        assertEquals("Maximum add limit ₹50000.0", toast())
    }

    /** The order's payment page, paid at the gateway, returns success: "Payment Successful!" and Home with the new wallet. */
    @Test
    fun addFundPaidShowsNewWallet() {
        val uid = signUp()
        val pay = payPage()
        val order = Backend.orders(uid).getJSONObject(0)
        // The ₹500 button sends the amount as the string "500".
        assertEquals("500", order.getString("amount"))
        assertEquals("https://backend.example/api/pay.php?order_id=${order.getString("order_id")}",
            shadowOf(pay.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The order is paid at the backend before the page reports back, so Home reads the new
        // wallet.
        Backend.markPaid(order.getString("order_id"))
        assertTrue(navigate(pay, "finish://success"))
        assertEquals("Payment Successful!", toast())
        assertTrue(pay.isFinishing)
        val home = next(pay)
        assertTrue(home is HomeActivity)
        // 550 is the sign-up bonus of 50 plus the paid 500.
        waitFor("new wallet") { home.text(R.id.tvWallet) == "₹ 550" }
    }

    /** A cancelled payment goes back to Add Fund: "Payment Failed", no Home, the wallet unchanged. */
    @Test
    fun addFundFailedPaymentGoesBack() {
        val uid = signUp()
        val pay = payPage()
        assertTrue(navigate(pay, "finish://failed"))
        assertEquals("Payment Failed", toast())
        assertTrue(pay.isFinishing)
        assertNull(shadowOf(pay).nextStartedActivity)
        // Still only the 50 bonus, because the cancelled order was never paid.
        assertEquals(50, Backend.wallet(uid))
    }

    /** Bank Details refuses missing fields, then saves to the backend and keeps the account in the session. */
    @Test
    fun bankDetailsSave() {
        val uid = signUp()
        val b = open(BankDetailsActivity::class.java)
        // Only the holder is filled, so the save is refused before any request.
        b.type(R.id.edtHolder, "Asha"); b.click(R.id.btnSave)
        assertEquals("Sab details fill karo", toast())
        b.type(R.id.edtAccount, "1234567890"); b.type(R.id.edtIfsc, "SBIN0001234"); b.click(R.id.btnSave)
        waitForToast("Bank Details Saved")
        val bank = Backend.user(uid)!!.getJSONObject("bank")
        assertEquals(listOf("Asha", "1234567890", "SBIN0001234"), listOf("holder_name", "account_no", "ifsc").map(bank::getString))
        assertEquals("1234567890", session.getString("account_no", ""))
        assertTrue(b.isFinishing)
    }

    /** With no stored user id the backend refuses the details; the screen says so and keeps nothing. */
    @Test
    fun bankDetailsRefusedWithoutUser() {
        val uid = signUp()
        // The user exists at the backend but the app has no id to send.
        session.edit().remove("user_id").commit()
        val b = open(BankDetailsActivity::class.java)
        b.type(R.id.edtHolder, "Asha"); b.type(R.id.edtAccount, "1234567890"); b.type(R.id.edtIfsc, "SBIN0001234"); b.click(R.id.btnSave)
        waitForToast("User not found")
        // The backend's bank record stays empty, with no keys at all.
        assertEquals(0, Backend.user(uid)!!.getJSONObject("bank").length())
        assertEquals("", session.getString("account_no", ""))
        assertFalse(b.isFinishing)
    }

    /** Add Fund History lists the paid deposit with its status and balances. */
    @Test
    fun addFundHistoryListsPaidDeposit() {
        val uid = signUp()
        payPage()
        Backend.markPaid(Backend.orders(uid).getJSONObject(0).getString("order_id"))
        val h = open(AddFundHistoryActivity::class.java)
        waitFor("deposit row") { h.row(R.id.rvPassbook, 0).isNotEmpty() }
        // Before 50 and after 550 bracket the ₹500 deposit.
        assertTrue(h.row(R.id.rvPassbook, 0).startsWith("UPI|+₹500|Status: Payment Successful|Before: ₹50|After: ₹550"))
    }

    /** The passbook lists the ledger newest first: the gateway deposit, then the sign-up bonus. */
    @Test
    fun passbookListsLedger() {
        val uid = signUp()
        payPage()
        Backend.markPaid(Backend.orders(uid).getJSONObject(0).getString("order_id"))
        val p = open(PassbookActivity::class.java)
        waitFor("ledger rows") { p.row(R.id.rvPassbook, 1).isNotEmpty() }
        assertTrue(p.row(R.id.rvPassbook, 0).startsWith("Auto Added|+₹500|Points added via Payment Gateway|Before: ₹50|After: ₹550"))
        // The oldest entry is the sign-up bonus, taking the wallet from 0 to 50.
        assertTrue(p.row(R.id.rvPassbook, 1).startsWith("Admin Added|+₹50|Points added to wallet|Before: ₹0|After: ₹50"))
    }

    /** A withdraw to the saved account, after the terms, is recorded, lowers the wallet and shows in Withdraw History and the passbook. */
    @Test
    fun withdrawRecorded() {
        val uid = signUp()
        saveBankInSession()
        val w = open(WithdrawActivity::class.java)
        // Both loads must land first: the amount check needs the wallet, and the dialog shows the
        // terms held at the moment it opens.
        waitFor("wallet and terms") { w.text(R.id.txtWalletBalance) == "₹ 50" && w.withdrawTerms.isNotEmpty() }
        w.type(R.id.edtAmount, "30"); w.click(R.id.btnSubmit)
        val terms = ShadowDialog.getLatestDialog()
        assertTrue(terms.findViewById<TextView>(R.id.tvTermsContent).text.startsWith("Withdrawals are paid to your saved bank account"))
        // Clicking Accept directly, because the dialog is not one of the activity's views.
        terms.findViewById<View>(R.id.btnAccept).performClick()
        waitForToast("Withdraw request submitted")
        assertTrue(w.isFinishing)
        val rec = Backend.withdraws(uid).getJSONObject(0)
        assertEquals(listOf("30", "Bank", "1234567890"), listOf("amount", "method", "account").map(rec::getString))
        // 50 minus the withdrawn 30.
        assertEquals(20, Backend.wallet(uid))
        val h = open(WithdrawHistoryActivity::class.java)
        waitFor("history row") { h.row(R.id.rvWithdrawHistory, 0).isNotEmpty() }
        // A new request shows as "Pending", from the raw "pending".
        assertTrue(h.row(R.id.rvWithdrawHistory, 0).startsWith("Amount : ₹30|Pending|Before: ₹50|After: ₹20|Method: Bank | A/c: 1234567890"))
        val p = open(PassbookActivity::class.java)
        waitFor("passbook row") { p.row(R.id.rvPassbook, 0).isNotEmpty() }
        assertTrue(p.row(R.id.rvPassbook, 0).startsWith("Withdraw Pending|-₹30|Request sent for approval"))
    }

    /** With no saved bank account, Withdraw sends the user to Bank Details. */
    @Test
    fun withdrawWithoutBankGoesToBankDetails() {
        signUp()
        val w = open(WithdrawActivity::class.java)
        assertEquals("Pehle bank details add karo", toast())
        assertTrue(w.isFinishing)
        // The redirect happens before any layout, so nothing on the withdraw screen is touched.
        assertTrue(next(w) is BankDetailsActivity)
    }

    /** Withdraw refuses an empty amount and one above the wallet, before any terms or request. */
    @Test
    fun withdrawAmountChecks() {
        signUp()
        saveBankInSession()
        val w = open(WithdrawActivity::class.java)
        // Waited for because before the wallet loads the balance is 0.0, and then even a valid
        // amount would be refused.
        waitFor("wallet") { w.text(R.id.txtWalletBalance) == "₹ 50" }
        w.click(R.id.btnSubmit)
        assertEquals("Amount dalo", toast())
        // 51 is one more than the 50 bonus.
        w.type(R.id.edtAmount, "51"); w.click(R.id.btnSubmit)
        assertEquals("Wallet me itna balance nahi hai", toast())
        // Both refusals happen before any dialog is created.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Each Funds card opens its screen. */
    @Test
    fun fundsCardsOpenScreens() {
        val f = open(FundsActivity::class.java)
        mapOf(R.id.cardAddFund to AddFundActivity::class.java, R.id.cardWithdraw to WithdrawActivity::class.java,
            R.id.cardBankDetails to BankDetailsActivity::class.java, R.id.cardAddFundHistory to AddFundHistoryActivity::class.java,
            R.id.cardWithdrawHistory to WithdrawHistoryActivity::class.java).forEach { (id, cls) ->
            f.click(id)
            // nextStartedActivity consumes each intent, so every pass checks only the screen its
            // own card opened.
            assertEquals(cls.name, shadowOf(f).nextStartedActivity.component!!.className)
        }
    }
}
