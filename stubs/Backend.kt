// Test-facing handle on the replacement for the app's backend (stubs/Stub.kt), used only for tests and the start
// command. It reaches the one server of the JVM through a JDK type kept in System.getProperties(), so it works
// from whichever Robolectric sandbox class loader the test runs in.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.function.BiFunction

object Backend {
    private fun call(cmd: String, arg: String = ""): String {
        StubServer.ensure()
        @Suppress("UNCHECKED_CAST")
        return (System.getProperties()["stub.control"] as BiFunction<String, String, String>).apply(cmd, arg)
    }

    /** The OTP last sent to this mobile and not yet used ("" if none). */
    fun otp(mobile: String): String = call("otp", mobile)

    /**
     * The replacement's clock, read as "yyyy-MM-dd HH:mm" (real time by default). Set "HH:mm" to freeze it at that hour
     * of today's real date (history screens default to the phone's today), "yyyy-MM-dd HH:mm" for a given day (e.g. a
     * seeded result day, 2025-06-02..15), or "real".
     */
    var clock: String
        get() = call("clock")
        set(value) { call("clock", value) }

    /** The payment gateway's confirmation: credits the wallet, writes add-fund history and passbook (t = 8). */
    fun markPaid(orderId: String) = check(call("paid", orderId) == "ok") { "order $orderId can't be marked paid" }

    /** An operator's wallet credit (passbook t = 1), e.g. to fund bets beyond the sign-up bonus. */
    fun credit(uid: String, amount: Int) = check(call("credit", "$uid,$amount") == "ok") { "unknown user $uid" }

    /** user_id, name, mobile, wallet, referral_code, ref_code, created_at, bank; null if no such mobile or id. */
    fun user(mobileOrId: String): JSONObject? = call("user", mobileOrId).takeIf { it.isNotEmpty() }?.let { JSONObject(it) }

    fun wallet(uid: String): Int = user(uid)?.getInt("wallet") ?: 0

    /** Newest first: kind (main/starline/jackpot), place_id, market_name, game_type, session, num, amount, before, after, status, date. */
    fun bids(uid: String) = JSONArray(call("bids", uid))
    fun passbook(uid: String) = JSONArray(call("passbook", uid))
    /** Deposit orders, newest first: order_id, amount, status (Pending/Success), before_bal, after_bal, date. */
    fun orders(uid: String) = JSONArray(call("orders", uid))
    /** Withdraw requests, newest first: amount, method, account, status ("pending"), before, after, date. */
    fun withdraws(uid: String) = JSONArray(call("withdraws", uid))

    /** Forgets users, OTPs, bids, passbook, orders and withdrawals, and puts the clock back to real time. */
    fun reset() { call("reset") }
}
