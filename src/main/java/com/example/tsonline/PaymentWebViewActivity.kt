package com.example.tsonline

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class PaymentWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is forced off before super.onCreate so the activity is created with the light
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_web_view)

        val webView = findViewById<WebView>(R.id.webView)
        val progressBar = findViewById<android.widget.ProgressBar>(R.id.progressBar)
        val googlePayButton = findViewById<RelativeLayout>(R.id.btnGooglePayNative)
        
        // Get URL from Intent
        val url = intent.getStringExtra("url") ?: ""

        // WebView Settings
        webView.settings.javaScriptEnabled = true
        // Scripts and DOM storage are enabled for the page, and the user agent is replaced with a
        // fixed mobile browser string.
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36"
        webView.setDrawingCacheEnabled(true)

        // Native Google Pay Click: Screen capture logic
        googlePayButton.setOnClickListener {
            // In this activity GONE is set only by onPageFinished and VISIBLE by onPageStarted, so
            // a capture starts only between a finished load and the next start.
            if (progressBar.visibility == View.GONE) {
                shareWebViewAsImage(webView)
            } else {
                Toast.makeText(this, "Please wait, page is loading...", Toast.LENGTH_SHORT).show()
            }
        }

        // WebViewClient with UPI & Callback Support
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                url?.let {
                    // Checking markers on page start also covers the first loadUrl, which does not
                    // pass through shouldOverrideUrlLoading; on a match, loading stops.
                    if (handleRedirect(it)) view?.stopLoading()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }

            // Mobile Apps: GPay, PhonePe, Paytm Apps open karne ke liye
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val urlString = request?.url.toString()
                
                // UPI Intent & App Schemes detection
                if (urlString.startsWith("intent://") || urlString.startsWith("paytmmp://") || urlString.startsWith("phonepe:") || urlString.startsWith("upi://")) {
                    try {
                        val intent = parseWebIntent(urlString)
                        if (intent != null) {
                            // resolveActivity tells whether any installed app accepts the intent;
                            // if none does, a toast is shown instead.
                            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                startActivity(intent)
                            } else {
                                Toast.makeText(this@PaymentWebViewActivity, "Payment App not installed", Toast.LENGTH_SHORT).show()
                            }
                            // True is returned even when no app was found, so the WebView never
                            // loads an app-scheme URL itself.
                            return true
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // If parsing threw, execution reaches here and the URL is treated as an ordinary
                // link.
                if (handleRedirect(urlString)) {
                    view?.stopLoading()
                    return true
                }
                return false
            }

            // Old versions fallback
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Older WebViews call this overload; it starts the intent without checking for a
                // handler, reports any failure, parse errors included, as an uninstalled app, and
                // always consumes these schemes.
                if (url != null && (url.startsWith("intent://") || url.startsWith("paytmmp://") || url.startsWith("upi://"))) {
                    try {
                        startActivity(parseWebIntent(url))
                    } catch (e: Exception) {
                        Toast.makeText(this@PaymentWebViewActivity, "Payment App not installed", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
                if (handleRedirect(url ?: "")) {
                    view?.stopLoading()
                    return true
                }
                return false
            }
        }

        // A missing extra became an empty string above, which closes the screen at once.
        if (url.isNotEmpty()) {
            webView.loadUrl(url)
        } else {
            Toast.makeText(this, "Invalid Payment URL", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    // Web page se aaye intent URI ko sirf browsable, implicit intent ke roop mein chalane ke liye
    private fun parseWebIntent(uri: String): Intent {
        val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector keeps the intent implicit, so the page cannot name a
        // specific activity to start.
        intent.component = null
        intent.selector = null
        // The mask clears only the four URI permission grant flags and keeps the rest; a page
        // asking for read grant plus new task keeps only new task.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        return intent
    }

    // --- SUCCESS LOGIC ---
    private fun handleRedirect(url: String): Boolean {
        // Callback Intercept: finish://success ya payment_return_api.php detect karega
        if (url.contains("finish://success") || url.contains("payment_return_api.php")) {
            // Matching is by substring, so a marker anywhere in the URL, path or query, counts;
            // the WebView is hidden before leaving.
            findViewById<WebView>(R.id.webView).visibility = View.GONE
            
            // Homepage wapas karein
            Toast.makeText(this, "Payment Successful!", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, HomeActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so HomeActivity is left alone and
            // Back cannot return to the payment page.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return true
        }

        // Failure only finishes this screen, returning to whichever activity opened it.
        if (url.contains("finish://failed")) {
            Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show()
            finish()
            return true
        }
        return false
    }

    /**
     * Google Pay Image Share: Poore layout ka capture banakar Gallery mein save karega
     */
    private fun shareWebViewAsImage(webView: WebView) {
        try {
            webView.destroyDrawingCache()
            webView.buildDrawingCache()
            // The bitmap takes the view's current size, and draw renders what the WebView shows
            // into it.
            val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            webView.draw(canvas)

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "pay_qr_${System.currentTimeMillis()}.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            }

            // The PNG goes into shared images through MediaStore under a time-stamped name; if
            // insert returns null, nothing is saved or shared.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            uri?.let {
                val outputStream = contentResolver.openOutputStream(it)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream!!)
                outputStream.close()

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, it)
                    // setPackage limits the share to that one app, so the chooser offers only it.
                    setPackage("com.google.android.apps.nbu.paisa.user") // Directly open GPay
                }
                startActivity(Intent.createChooser(shareIntent, "Pay with Google Pay"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Capture Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        // Back walks the WebView's own history first and leaves the activity only when none
        // remains.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
