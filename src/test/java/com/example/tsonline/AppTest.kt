package com.example.tsonline

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.Backend
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Base of the app's tests: a fresh backend replacement (stubs/) whose clock stands at [NOW], users signed
 * up through the app's own API, and waits for answers that arrive on the network's threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Robolectric's application for the current test, so every prefs lookup shares one store.
     */
    protected val app: Context get() = RuntimeEnvironment.getApplication()
    /** The "UserSession" preferences that OtpActivity keeps and the screens read. */
    protected val session get() = app.getSharedPreferences("UserSession", Context.MODE_PRIVATE)

    @Before
    fun freshBackend() {
        // Each test starts from an empty backend, with no users, orders or withdraws carried over.
        Backend.reset()
        // A fixed clock makes market and slot open/close checks give the same result on every run.
        Backend.clock = NOW
    }

    /** Signs a user up with the app's ApiInterface and keeps the session that OtpActivity keeps. */
    protected fun signUp(mobile: String = "9876543210", name: String = "Asha"): String {
        val api = Retrofit.Builder().baseUrl("https://backend.example/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface::class.java)
        // The OTP is read back from the backend instead of being delivered, so sign-up needs no
        // phone.
        api.sendOtp(name, mobile, "").execute()
        val uid = api.verifyOtp(mobile, Backend.otp(mobile)).execute().body()!!.user_id!!
        // commit, not apply, so the screens opened next see the session immediately.
        session.edit().putString("user_id", uid)
            .putString("mobile", mobile).putString("name", name).putBoolean("isLoggedIn", true).commit()
        // The user id is also written to "UserPrefs", so screens that read either store find the
        // user.
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("user_id", uid).commit()
        return uid
    }

    /** Creates, starts and shows [cls] with string [extras]. */
    protected fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second) } })
            .setup().get()

    /** The activity that [from] started last, created and shown. */
    protected fun next(from: Activity): Activity {
        // This consumes the started intent, so a second call sees the next one or fails.
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, resume and show, just as open() does.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper, 100 ms of its clock at a time, until [done] holds; fails after 20 s of real time. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // This advances the looper's clock, so delayed posts such as polls run, and it
            // delivers the network callbacks that are already queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A check that throws, for example on a view holder that does not exist yet, counts as
            // not done.
            if (runCatching(done).getOrDefault(false)) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Gives the network threads real time to answer before the next pass.
            Thread.sleep(20)
        }
    }

    /** Waits until the latest toast reads [text]. */
    protected fun waitForToast(text: String) = waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    protected fun Activity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    /** The texts of a view and its children, "|"-joined, as a row shows them. */
    protected fun View.texts(): String =
        if (this is ViewGroup) (0 until childCount).joinToString("|") { getChildAt(it).texts() } else (this as? TextView)?.text?.toString().orEmpty()

    /** Clicks [button] and expects the screen to refuse with [toast]. */
    protected fun Activity.refused(button: Int, toast: String) {
        // click idles the main looper, so a toast shown synchronously is already the latest one.
        click(button)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    /** Posts JSON to the backend as another phone would, and expects it accepted. */
    protected fun post(url: String, body: JSONObject) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toString().toByteArray()) }
        // Fails the test unless the backend answers with status "success".
        check(JSONObject(inputStream.use { String(it.readBytes()) }).getString("status") == "success")
    }

    protected fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Runs everything the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** The backend's clock in every test: 09:00 today, when every seeded market and slot is still open. */
        const val NOW = "09:00"
    }
}
