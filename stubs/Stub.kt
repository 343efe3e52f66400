// Replacement for the app's backend (the PHP API behind https://<host>/api/*.php), used only for tests and the
// start command: one in-memory state (users, OTPs, wallets, bids, passbook, orders, withdrawals) seeded from
// /seed.json, served over HTTPS on 127.0.0.1:443 with the request encodings and JSON shapes the app reads.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.function.BiFunction
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Starts the one server of this JVM; its handle and control function live in System.getProperties(). */
object StubServer {
    fun ensure() {
        val props = System.getProperties()
        val lock = props.computeIfAbsent("stub.lock") { Any() }
        synchronized(lock) {
            if (props["stub.control"] != null) return
            val stub = Stub()
            val server = HttpsServer.create()
            // Listens where the hosts list (stubs/hosts) sends the app's host names.
            val address = InetSocketAddress(InetAddress.getByName("backend.example"), 443)
            server.bind(address, 64)
            server.httpsConfigurator = HttpsConfigurator(tls())
            server.createContext("/") { stub.handle(it) }
            server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            // Threads inherit daemon status: start from a daemon thread so the server never holds the JVM open.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            props["stub.server"] = server
            props["stub.control"] = BiFunction<String, String, String> { cmd, arg -> stub.control(cmd, arg) }
            println("[stub] backend replacement listening on https://${address.address.hostAddress}:443")
        }
    }

    /** SunJSSE context, first used while Conscrypt is out of the provider list (see shared BUILD.md). */
    private fun tls(): SSLContext {
        val pw = "changeit".toCharArray()
        val providers = Security.getProviders()
        val at = providers.indexOfFirst { it.name == "Conscrypt" }
        if (at >= 0) Security.removeProvider("Conscrypt")
        try {
            val path = System.getProperty("stub.keystore") ?: error("-Dstub.keystore=<p12> is not set")
            val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pw) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE").apply { init(ks, pw) }
            return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null); createSSLEngine() }
        } finally {
            if (at >= 0) Security.insertProviderAt(providers[at], at + 1)
        }
    }
}

/** One bet line before it is accepted: its game, session, number, points as sent, and the checks' outcome. */
private class Entry(val game: String, val session: String, val num: String, val points: Any?, val valid: Boolean, val open: Boolean)

private class User(val id: Int, val name: String, val mobile: String, val refCode: String, val created: String) {
    var wallet = 0
    var verified = false
    var bank = JSONObject()
    val code get() = "TS" + (1000 + id)
    fun json(): JSONObject = JSONObject().put("user_id", "$id").put("name", name).put("mobile", mobile)
        .put("wallet", wallet).put("referral_code", code).put("ref_code", refCode).put("created_at", created).put("bank", bank)
}

class Stub {
    private val seed = JSONObject(Stub::class.java.getResourceAsStream("/seed.json")!!.reader().readText())
    private val settings = seed.getJSONObject("settings")
    private val users = mutableListOf<User>()
    private val otps = mutableMapOf<String, Pair<String, LocalDateTime>>()
    private val bids = mutableListOf<JSONObject>()
    private val passbook = mutableListOf<JSONObject>()
    private val orders = mutableListOf<JSONObject>()
    private val withdraws = mutableListOf<JSONObject>()
    private var fixed: LocalDateTime? = null
    private val hm = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
    private val mainGames = setOf("single_digit", "jodi", "single_panna", "double_panna", "triple_panna", "panna_family", "spdptp", "half_sangam", "full_sangam")

    // ---- clock and small helpers ----
    private fun now() = fixed ?: LocalDateTime.now()
    private fun today() = now().toLocalDate().toString()
    private fun stamp() = now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    private fun before(time: String) = now().toLocalTime() < LocalTime.parse(time.trim().uppercase(), hm)
    private fun ok(msg: String = "success") = JSONObject().put("status", "success").put("message", msg).put("msg", msg)
    private fun err(msg: String) = JSONObject().put("status", "error").put("message", msg).put("msg", msg)
    private fun day(s: String) = s.trim().split("-").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 }
        ?.let { runCatching { LocalDate.of(it[0], it[1], it[2]).toString() }.getOrNull() }
    private fun user(p: JSONObject): User? = p.optString("uid").ifEmpty { p.optString("user_id") }.let { id -> users.find { "${it.id}" == id } }
    private fun find(mobileOrId: String) = users.find { it.mobile == mobileOrId || "${it.id}" == mobileOrId }
    private fun rows(list: List<JSONObject>, uid: Int?) = JSONArray(list.filter { it.getInt("uid") == uid }.reversed())
    private fun places(fam: String): List<JSONObject> = seed.getJSONArray(if (fam == "main") "markets" else fam).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun place(fam: String, id: String) = places(fam).find { it.getString("id") == id }
    private fun label(fam: String, pl: JSONObject) = pl.getString(if (fam == "main") "name" else "time")
    private fun result(fam: String, date: String, id: String) = seed.getJSONObject("results").getJSONObject(fam).optJSONObject(date)?.optString(id, "").orEmpty()
    private fun limit(fam: String, key: String) = seed.getJSONObject("limits").getJSONObject(fam).getInt(key)

    /** Moves the wallet and writes its passbook row (t as PassbookAdapter reads it). */
    private fun book(u: User, t: Int, delta: Int, remarks: String = "", bid: JSONObject? = null): Pair<Int, Int> {
        val before = u.wallet
        u.wallet += delta
        passbook += JSONObject().put("uid", u.id).put("t", t).put("amount", "${Math.abs(delta)}").put("before", "$before")
            .put("after", "${u.wallet}").put("market", bid?.optString("market_name").orEmpty()).put("game_type", bid?.optString("game_type").orEmpty())
            .put("num", bid?.optString("num").orEmpty()).put("session", bid?.optString("session").orEmpty()).put("remarks", remarks).put("date", stamp())
        return before to u.wallet
    }

    // ---- HTTP ----
    fun handle(ex: HttpExchange) {
        var code = 200
        val out: Any = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
            val p = if (body.startsWith("{")) JSONObject(body) else form(body)
            ex.requestURI.rawQuery?.let { q -> form(q).let { f -> f.keys().forEach { k -> if (!p.has(k)) p.put(k, f.get(k)) } } }
            val name = ex.requestURI.path.removePrefix("/api/").removeSuffix(".php")
            synchronized(this) { route(name, p) } ?: run {
                println("[stub] unknown path ${ex.requestMethod} ${ex.requestURI} $body")
                code = 404; err("Unknown path ${ex.requestURI.path}")
            }
        } catch (e: Exception) {
            e.printStackTrace(); err("Server error: ${e.message}")
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (out is String) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun form(s: String) = JSONObject().also { o ->
        s.split('&').filter { '=' in it }.forEach { kv ->
            val (k, v) = kv.split('=', limit = 2)
            o.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
        }
    }

    private fun route(name: String, p: JSONObject): Any? = when (name) {
        "send_otp" -> sendOtp(p)
        "verify_otp" -> verifyOtp(p)
        "get_settings" -> JSONObject().put("status", "success").apply {
            for (k in listOf("call", "whatsapp", "min_add_amount", "max_add_point", "withdraw_content")) put(k, settings.getString(k))
        }
        "get_market" -> getMarket(p)
        "refer_earn" -> user(p)?.let { ok().put("referral_code", it.code) } ?: err("User not found")
        "save_bank" -> saveBank(p)
        "game_rate" -> ok().put("data", seed.getJSONArray("game_rates"))
        "time_table" -> ok().put("data", JSONArray(places("main").map { JSONObject().put("name", it.getString("name")).put("open", it.getString("open")).put("close", it.getString("close")) }))
        "how_to_play" -> ok().put("data", seed.getJSONArray("how_to_play"))
        "notifications" -> ok().put("data", seed.getJSONArray("notifications"))
        "chart" -> chart(p.optString("market_id"))
        "market_result_history" -> results("main", p)
        "starline_result_history" -> results("starline", p)
        "jackpot_result_history" -> results("jackpot", p)
        "starline_market" -> slotMarket("starline", p)
        "jackpot_market" -> slotMarket("jackpot", p)
        "bid_history" -> bidHistory("main", p)
        "starline_bid_history" -> bidHistory("starline", p)
        "jackpot_bid_history" -> bidHistory("jackpot", p)
        "passbook" -> ok().put("data", rows(passbook, user(p)?.id))
        "add-fund-history" -> ok().put("data", rows(orders, user(p)?.id))
        "withdraw-history" -> ok().put("data", rows(withdraws, user(p)?.id))
        "create_order" -> createOrder(p)
        "pay" -> payPage(p.optString("order_id"))
        "withdraw" -> withdraw(p)
        in mainGames -> mainGame(name, p)
        else -> when {
            name.startsWith("starline_") -> slotGame("starline", name, p)
            name.startsWith("jackpot_") -> slotGame("jackpot", name, p)
            p.has("market_id") -> mainGame(name, p).also { println("[stub] served unlisted main-market path $name by analogy") }
            else -> null
        }
    }

    // ---- login, profile, settings ----
    private fun sendOtp(p: JSONObject): JSONObject {
        val name = p.optString("name").trim()
        val mobile = p.optString("mobile").trim()
        if (name.isEmpty()) return err("Please enter your name")
        if (!mobile.matches(Regex("[0-9]{10}"))) return err("Please enter a valid 10 digit mobile number")
        val u = find(mobile) ?: User(users.size + 1, name, mobile, p.optString("ref_code").trim(), today()).also { users += it }
        val otp = (100000..999999).random().toString()
        otps[u.mobile] = otp to now().plusMinutes(10)
        println("[stub] OTP for ${u.mobile} (${u.name}, user ${u.id}): $otp")
        return ok("OTP sent")
    }

    private fun verifyOtp(p: JSONObject): JSONObject {
        val u = find(p.optString("mobile").trim())
        val sent = u?.let { otps[it.mobile] }
        if (u == null || sent == null || sent.first != p.optString("otp").trim() || now() > sent.second) return err("Invalid OTP!")
        otps.remove(u.mobile)
        var bonus = 0
        if (!u.verified) {
            u.verified = true
            bonus = settings.optInt("signup_bonus")
            if (bonus > 0) book(u, 1, bonus, "Sign-up bonus")
        }
        return ok("Login successful").put("user_id", "${u.id}").put("mobile", u.mobile).put("bonus_added", bonus)
    }

    private fun getMarket(p: JSONObject): JSONObject {
        val u = user(p)
        val data = JSONArray(places("main").map { m ->
            val open = before(m.getString("open")); val close = before(m.getString("close"))
            JSONObject().put("id", m.getString("id")).put("name", m.getString("name"))
                .put("result", result("main", today(), m.getString("id")).ifEmpty { "***-**-***" })
                .put("open_time", m.getString("open")).put("close_time", m.getString("close")).put("is_open", close)
                .put("status", if (open) "Betting is running" else if (close) "Betting is running for close" else "Betting is closed for today")
        })
        return ok().put("wallet", "${u?.wallet ?: 0}").put("name", u?.name.orEmpty()).put("mobile", u?.mobile.orEmpty())
            .put("created_at", u?.created.orEmpty()).put("call_no", settings.getString("call")).put("whatsapp_no", settings.getString("whatsapp"))
            .put("starline_status", "on").put("total_notif", seed.getJSONArray("notifications").length())
            .put("latest_notice", seed.getJSONObject("latest_notice")).put("data", data)
    }

    private fun saveBank(p: JSONObject): JSONObject {
        val u = user(p) ?: return err("User not found")
        val f = listOf("holder_name", "account_no", "ifsc").associateWith { p.optString(it).trim() }
        if (f.values.any { it.isEmpty() }) return err("All bank fields are required")
        u.bank = JSONObject(f).put("bank_name", p.optString("bank_name"))
        return ok("Bank details saved")
    }

    // ---- results and charts (seeded by date) ----
    private fun results(fam: String, p: JSONObject): JSONObject {
        val date = day(p.optString("date")) ?: return err("Invalid date")
        val data = places(fam).filter { result(fam, date, it.getString("id")).isNotEmpty() }.map {
            JSONObject().put(if (fam == "main") "name" else "time", label(fam, it)).put("result", result(fam, date, it.getString("id")))
        }
        return if (data.isEmpty()) err("No results found") else ok().put("data", JSONArray(data))
    }

    private fun chart(id: String): JSONArray {
        val all = seed.getJSONObject("results").getJSONObject("main")
        val days = all.keys().asSequence().filter { it <= today() && all.getJSONObject(it).has(id) }.map { LocalDate.parse(it) }
        val dmy = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        return JSONArray(days.map { it.with(DayOfWeek.MONDAY) }.distinct().sorted().map { mon ->
            JSONObject().put("date_range", "${mon.format(dmy)} to ${mon.plusDays(6).format(dmy)}").apply {
                for (i in 0..6) {
                    val d = mon.plusDays(i.toLong()).toString()
                    put(listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[i], if (d > today()) "--" else result("main", d, id).replace('-', '\n').ifEmpty { "--" })
                }
            }
        }.toList())
    }

    private fun slotMarket(fam: String, p: JSONObject): JSONObject {
        val none = if (fam == "starline") "***-*" else "**"
        val markets = JSONArray(places(fam).map {
            JSONObject().put("id", it.getString("id")).put("time", it.getString("time"))
                .put("result", result(fam, today(), it.getString("id")).ifEmpty { none }).put("is_open", before(it.getString("time")))
        })
        return ok().put("wallet", "${user(p)?.wallet ?: 0}").put("rates", seed.getJSONObject("${fam}_rates")).put("markets", markets)
    }

    // ---- games and bets ----
    /** The number's kind named by a game type or path: digit, jodi, sp/dp/tp (single/double/triple panna) or any panna. */
    private fun kind(s: String): String? = s.lowercase().replace("_", "").replace(" ", "").let { g ->
        when {
            "jodi" in g || "jackpot" in g -> "jodi"
            "digit" in g || "oddeven" in g -> "digit"
            "spdptp" in g || "family" in g || g.startsWith("cp") -> "panna"
            "triple" in g || g.startsWith("tp") -> "tp"
            "double" in g || g.startsWith("dp") -> "dp"
            "single" in g || g.startsWith("sp") -> "sp"
            else -> null
        }
    }

    /** Canonical pannas: three digits in non-decreasing order with 0 ranked as 10. */
    private fun valid(kind: String, n: String): Boolean = when (kind) {
        "digit" -> n.matches(Regex("[0-9]"))
        "jodi" -> n.matches(Regex("[0-9]{2}"))
        else -> n.matches(Regex("[0-9]{3}")) && n.map { if (it == '0') 10 else it - '0' }.zipWithNext().all { (a, b) -> a <= b } &&
            when (kind) { "sp" -> n.toSet().size == 3; "dp" -> n.toSet().size == 2; "tp" -> n.toSet().size == 1; else -> true }
    }

    private fun amountEntries(name: String, p: JSONObject, session: String, open: Boolean): List<Entry> {
        val game = p.optString("game_type").ifEmpty { name }
        val k = kind(game) ?: kind(name) ?: "panna"
        val amounts = p.optJSONObject("amounts") ?: JSONObject()
        return amounts.keys().asSequence().map { Entry(game, session, it, amounts.opt(it), valid(k, it), open) }.toList()
    }

    private fun mainGame(name: String, p: JSONObject): JSONObject {
        val u = user(p)
        val m = place("main", p.optString("market_id"))
        val openBtn = m != null && before(m.getString("open"))
        val closeBtn = m != null && before(m.getString("close"))
        if (!p.has("amounts") && p.optString("action") != "submit_bet") {
            if (m == null) return err("Invalid market")
            return ok().put("wallet", "${u?.wallet ?: 0}").put("min_bet", limit("main", "min_bet")).put("max_bet", limit("main", "max_bet"))
                .put("open_btn", openBtn).put("close_btn", closeBtn).put("is_open", openBtn).put("market_name", m.getString("name"))
        }
        if (u == null) return err("User not found")
        if (m == null) return err("Invalid market")
        fun open(s: String) = if (s == "close") closeBtn else s == "open" && openBtn
        val bets = p.optJSONArray("bets") ?: JSONArray()
        val list = (0 until bets.length()).map { bets.getJSONObject(it) }
        val entries = when (name) {
            "spdptp" -> list.map { b ->
                val type = b.optString("type").ifEmpty { name }
                val s = b.optString("session").lowercase()
                Entry(type, s, b.optString("panna"), b.opt("point"), valid(kind(type) ?: "panna", b.optString("panna")), open(s))
            }
            "half_sangam" -> list.map { b ->
                val s = b.optString("session").lowercase()
                val ank = b.optString("ank"); val panna = b.optString("panna")
                Entry(name, s, if (s == "close") "$panna-$ank" else "$ank-$panna", b.opt("point"),
                    valid("digit", ank) && valid("panna", panna) && s in setOf("open", "close"), openBtn)
            }
            "full_sangam" -> list.map { b ->
                val o = b.optString("open_panna"); val c = b.optString("close_panna")
                Entry(name, "open", "$o-$c", b.opt("point"), valid("panna", o) && valid("panna", c), openBtn)
            }
            "jodi" -> amountEntries(name, p, "open", openBtn)
            else -> p.optString("session").lowercase().let { amountEntries(name, p, it, open(it)) }
        }
        return place(u, "main", m, entries, "Betting is closed for this session")
    }

    private fun slotGame(fam: String, name: String, p: JSONObject): JSONObject {
        val u = user(p)
        val slot = place(fam, p.optString("time_id"))
        val open = slot != null && before(slot.getString("time"))
        if (!p.has("amounts")) {
            if (slot == null) return err("Invalid time")
            if (!open) return err("Betting closed for this time").put("wallet", "${u?.wallet ?: 0}")
            return ok().put("wallet", "${u?.wallet ?: 0}").put("min_bet", limit(fam, "min_bet")).put("max_bet", limit(fam, "max_bet"))
                .put("market_name", slot.getString("time"))
        }
        if (u == null) return err("User not found")
        if (slot == null) return err("Invalid time")
        return place(u, fam, slot, amountEntries(name.removePrefix("${fam}_"), p, if (fam == "jackpot") "open" else "", open), "Betting closed for this time")
    }

    /** Checks every line (session open, number, limits), then the balance; records the bids and their passbook rows. */
    private fun place(u: User, fam: String, pl: JSONObject, entries: List<Entry>, closed: String): JSONObject {
        if (entries.isEmpty()) return err("No bets to place")
        val min = limit(fam, "min_bet"); val max = limit(fam, "max_bet")
        var total = 0
        for (e in entries) {
            if (!e.open) return err(closed)
            if (!e.valid) return err("Invalid number ${e.num} for ${e.game}")
            val pts = e.points?.toString()?.toIntOrNull() ?: return err("Invalid points for ${e.num}")
            if (pts < min || pts > max) return err("Points for ${e.num} must be between $min and $max")
            total += pts
        }
        if (total > u.wallet) return err("Insufficient balance")
        for (e in entries) {
            val pts = e.points.toString().toInt()
            val bid = JSONObject().put("uid", u.id).put("kind", fam).put("place_id", pl.getString("id")).put("market_name", label(fam, pl))
                .put("play_time", label(fam, pl)).put("game_type", e.game).put("session", e.session).put("num", e.num).put("amount", "$pts")
                .put("win", "0").put("status", "pending").put("date", stamp()).put("day", today())
            val (before, after) = book(u, mapOf("main" to 3, "starline" to 33, "jackpot" to 34).getValue(fam), -pts, bid = bid)
            bids += bid.put("before", "$before").put("after", "$after")
        }
        return ok("Bet placed successfully").put("wallet", "${u.wallet}")
    }

    private fun bidHistory(fam: String, p: JSONObject): JSONObject {
        val id = p.optString(if (fam == "main") "market_id" else "time_id").ifEmpty { "0" }
        val from = day(p.optString("from")) ?: today(); val to = day(p.optString("to")) ?: today()
        val uid = user(p)?.id
        val data = bids.filter { it.getInt("uid") == uid && it.getString("kind") == fam && (id == "0" || it.getString("place_id") == id) && it.getString("day") in from..to }
        val names = JSONArray(places(fam).map { JSONObject().put("id", it.getString("id")).put("name", label(fam, it)) })
        return ok().put(if (fam == "main") "markets" else "times", names).put("data", JSONArray(data.reversed()))
    }

    // ---- funds: deposits through the payment stand-in, withdrawals ----
    private fun createOrder(p: JSONObject): JSONObject {
        fun fail(msg: String) = JSONObject().put("status", 0).put("msg", msg)
        val u = user(p) ?: return fail("User not found")
        val amount = p.optString("amount").trim().toDoubleOrNull()?.takeIf { it > 0 && it % 1.0 == 0.0 }?.toInt() ?: return fail("Enter a whole amount")
        val min = settings.getString("min_add_amount").toInt(); val max = settings.getString("max_add_point").toInt()
        if (amount < min || amount > max) return fail("Amount must be between $min and $max")
        val id = "ORD${1000 + orders.size + 1}"
        orders += JSONObject().put("uid", u.id).put("order_id", id).put("amount", "$amount").put("type", "UPI").put("status", "Pending")
            .put("before_bal", "${u.wallet}").put("after_bal", "${u.wallet}").put("date", stamp())
        return JSONObject().put("status", 1).put("msg", "Order created").put("order_id", id).put("payment_url", "https://backend.example/api/pay.php?order_id=$id")
    }

    /** The gateway page: unpaid (it reloads) until a test marks the order paid, then it hands back finish://success. */
    private fun payPage(id: String): String {
        val o = orders.find { it.getString("order_id") == id } ?: return "<html><body><h3>Unknown order</h3><a href=\"finish://failed\">Back</a></body></html>"
        return if (o.getString("status") == "Success") "<html><body><h3>Paid</h3><script>location.href='finish://success'</script></body></html>"
        else "<html><head><meta http-equiv=\"refresh\" content=\"3\"></head><body><h3>Order $id: pay ₹${o.getString("amount")}</h3>" +
            "<p>Status: unpaid, waiting for the payment.</p><a href=\"finish://failed\">Cancel</a></body></html>"
    }

    private fun markPaid(id: String): String {
        val o = orders.find { it.getString("order_id") == id } ?: return "unknown order"
        if (o.getString("status") == "Success") return "already paid"
        val u = users.first { it.id == o.getInt("uid") }
        val (before, after) = book(u, 8, o.getString("amount").toInt(), "Added through payment gateway, order $id")
        o.put("status", "Success").put("before_bal", "$before").put("after_bal", "$after").put("date", stamp())
        return "ok"
    }

    private fun withdraw(p: JSONObject): JSONObject {
        val u = user(p) ?: return err("User not found")
        val amount = p.optString("amount").trim().toDoubleOrNull()?.takeIf { it > 0 && it % 1.0 == 0.0 }?.toInt() ?: return err("Enter a valid amount")
        val account = p.optString("account").trim().ifEmpty { u.bank.optString("account_no") }
        if (account.isEmpty()) return err("Please save your bank details first")
        if (amount > u.wallet) return err("Insufficient balance")
        val method = p.optString("method").trim().ifEmpty { "Bank" }
        val (before, after) = book(u, 5, -amount, "Withdraw request ($method $account)")
        withdraws += JSONObject().put("uid", u.id).put("id", "${withdraws.size + 1}").put("amount", "$amount").put("method", method)
            .put("account", account).put("status", "pending").put("before", "$before").put("after", "$after")
            .put("before_bal", "$before").put("after_bal", "$after").put("date", stamp())
        return ok("Withdraw request submitted").put("wallet", "${u.wallet}")
    }

    // ---- the tests' own calls (through Backend) ----
    fun control(cmd: String, arg: String): String = synchronized(this) {
        when (cmd) {
            "otp" -> otps[arg]?.first.orEmpty()
            "clock" -> {
                val a = arg.trim()
                fixed = when {
                    a == "real" -> null
                    a.isEmpty() -> fixed
                    a.length <= 5 -> LocalDate.now().atTime(LocalTime.parse(a.padStart(5, '0')))
                    else -> LocalDateTime.parse(a.replace(' ', 'T'))
                }
                stamp()
            }
            "paid" -> markPaid(arg)
            "credit" -> arg.split(',').let { (id, amt) -> find(id)?.let { book(it, 1, amt.trim().toInt(), "Admin added"); "ok" } ?: "unknown user" }
            "user" -> find(arg)?.json()?.toString().orEmpty()
            "bids" -> rows(bids, find(arg)?.id).toString()
            "passbook" -> rows(passbook, find(arg)?.id).toString()
            "orders" -> rows(orders, find(arg)?.id).toString()
            "withdraws" -> rows(withdraws, find(arg)?.id).toString()
            "reset" -> { users.clear(); otps.clear(); bids.clear(); passbook.clear(); orders.clear(); withdraws.clear(); fixed = null; "ok" }
            else -> error("unknown control call $cmd")
        }
    }
}
