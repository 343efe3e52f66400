package com.example.tsonline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class LoginTest : AppTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun otpScreen(): OtpActivity {
        val main = open(MainActivity::class.java)
        main.type(R.id.etName, "Asha"); main.type(R.id.etMobile, "9876543210")
        main.click(R.id.btnSendOtp)
        // The toast follows the backend's answer, and only then is the OTP screen started.
        waitForToast("OTP Sent Successfully!")
        return next(main) as OtpActivity
    }

    /** Name and mobile, the OTP the backend sent, then Home with the bonus toast and the session kept. */
    @Test
    fun login() {
        val otp = otpScreen()
        // The OTP comes from the backend stub, so the test does not rely on a fixed code.
        otp.type(R.id.etOtp, Backend.otp("9876543210"))
        otp.click(R.id.btnVerifyOtp)
        waitForToast("Welcome! ₹50 Bonus added to wallet.")
        val home = next(otp)
        assertTrue(home is HomeActivity)
        assertTrue(otp.isFinishing)
        val uid = Backend.user("9876543210")!!.getString("user_id")
        assertEquals(uid, session.getString("user_id", ""))
        assertTrue(session.getBoolean("isLoggedIn", false))
        waitFor("wallet") { home.text(R.id.tvWallet) == "₹ 50" }
    }

    /** Empty name and a 9-digit mobile are refused on the screen: no OTP screen, no user at the backend. */
    @Test
    fun sendOtpRefusesBadInput() {
        val main = open(MainActivity::class.java)
        main.type(R.id.etMobile, "9876543210")
        main.click(R.id.btnSendOtp)
        assertEquals("Please enter your name", toast())
        main.type(R.id.etName, "Asha"); main.type(R.id.etMobile, "987654321")
        main.click(R.id.btnSendOtp)
        assertEquals("Please enter valid 10 digit number", toast())
        // Neither refusal started a screen.
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(Backend.user("9876543210"))
        assertNull(Backend.user("987654321"))
    }

    /** A 5-digit OTP is refused on the screen, a wrong one by the backend: no session, no Home, no bonus. */
    @Test
    fun verifyRefusesBadOtp() {
        val otp = otpScreen()
        val sent = Backend.otp("9876543210")
        // Five digits are refused on the screen before any request is sent.
        otp.type(R.id.etOtp, sent.take(5))
        otp.click(R.id.btnVerifyOtp)
        assertEquals("Please enter 6 digit OTP", toast())
        // Picks a 6-digit code that is sure to differ from the one sent.
        otp.type(R.id.etOtp, if (sent == "111111") "222222" else "111111")
        otp.click(R.id.btnVerifyOtp)
        waitForToast("Invalid OTP!")
        assertNull(shadowOf(otp).nextStartedActivity)
        assertFalse(session.getBoolean("isLoggedIn", false))
        // Send OTP created the user, but its wallet stays 0: the bonus is added only after
        // verification.
        assertEquals(0, Backend.wallet(Backend.user("9876543210")!!.getString("user_id")))
    }

    /** With the session kept, the login screen starts Home and closes itself. */
    @Test
    fun autoLoginSkipsLogin() {
        signUp()
        val main = open(MainActivity::class.java)
        // Home starts without any input when the session is already kept.
        assertTrue(next(main) is HomeActivity)
        assertTrue(main.isFinishing)
    }
}
