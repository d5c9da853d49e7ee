/*
 * Hosts the web app in a WebView and bridges it to native features. onCreate seeds session cookies
 * from the stored auth response, starts a pulsing logo animation and loads the base URL plus an
 * optional actionLink extra. The page calls native methods through the JavaScriptInterface
 * registered under the "android" name, and results go back by posting evaluateJavascript calls to
 * the WebView. A 401 response or a logout call from the page clears cookies and auth, then
 * restarts at RouterActivity. Cookies are flushed on save-state and on destroy.
 */
package com.taltero.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.taltero.R
import com.taltero.router.RouterActivity
import com.taltero.store.provideStore
import com.taltero.utils.WifiOperations
import com.taltero.utils.handleFetchDongleMessage
import com.taltero.utils.setProfileLanguage

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

private const val BASE_URL = "https://app.portal.example/"

class MainActivity : AppCompatActivity() {

  /**
   * Built on first use, since provideStore needs the activity as context.
   */
  private val store by lazy {
    provideStore(this)
  }

  /**
   * Name under which the bridge is exposed to page scripts, and which onDestroy uses to remove it.
   */
  private val jsObject = "android"

  /**
   * Assigned in onCreate, so bridge calls to switchWifiNetwork depend on onCreate having run.
   */
  lateinit var wifiOperations: WifiOperations

  override fun onPause() {
    webview.onPause()
    // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume has to
    // resume them.
    webview.pauseTimers()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    webview.resumeTimers()
    webview.onResume()
  }

  override fun onDestroy() {
    saveCookies()
    webview.removeJavascriptInterface(jsObject)
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    saveCookies()
    super.onSaveInstanceState(outState)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // Cookies are set before setupWebview loads the first page, so the initial request carries
    // them.
    setupCookies()
    animateLoading()
    setupWebview(webview)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    wifiOperations = WifiOperations(applicationContext, ::wifiSwitchCallback)
  }

  override fun onBackPressed() {
    when {
      webview.canGoBack() -> webview.goBack()
      else -> super.onBackPressed()
    }
  }

  private fun handleLogout() {
    CookieManager.getInstance().removeAllCookies(null)
    store.authResponse = null
    // NEW_TASK with CLEAR_TASK drops this activity and the rest of its task, so Back cannot return
    // to the logged-out page.
    startActivity(Intent(this, RouterActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
  }

  private fun saveCookies() {
    CookieManager.getInstance().flush()
  }

  private fun setupCookies() {
    val instance = CookieManager.getInstance()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) instance.setAcceptThirdPartyCookies(webview, true)
    instance.setAcceptCookie(true)

    // Requires a stored auth response; if it is null, this line throws and the activity fails to
    // start.
    val jsonObj = JSONObject(store.authResponse!!)

    // Cookies are seeded only when none exist for the base URL, so cookies kept from an earlier
    // session are not overwritten.
    if (instance.getCookie(BASE_URL) == null) {
      instance.setCookie(BASE_URL, "jti=${jsonObj.getString("jti")};HttpOnly")
      instance.setCookie(BASE_URL, "JTI_ID=${jsonObj.getString("jti")};")
      instance.setCookie(BASE_URL, "userId=${jsonObj.getString("userId")};")
    }
  }

  /**
   * Scales the launch logo to 70% and back over 700 ms steps, repeating until launchView is
   * hidden.
   */
  private fun animateLoading() {
    val animX = ObjectAnimator.ofFloat(launchLogo, "scaleX", .7f)
    val animY = ObjectAnimator.ofFloat(launchLogo, "scaleY", .7f)

    animX.apply {
      duration = 700
      repeatMode = ObjectAnimator.REVERSE
      repeatCount = ObjectAnimator.INFINITE
    }
    animY.apply {
      duration = 700
      repeatMode = ObjectAnimator.REVERSE
      repeatCount = ObjectAnimator.INFINITE
    }

    AnimatorSet().apply {
      play(animX).with(animY)
      start()
    }
  }

  private fun setupWebview(webView: WebView) {
    val actionLink = intent.getStringExtra("actionLink")
    // Example: actionLink "orders" gives BASE_URL followed by "orders"; without the extra, the
    // base URL alone is loaded.
    val baseUrl = BASE_URL.plus(actionLink ?: "")

    webView.settings.apply {
      javaScriptEnabled = true
      userAgentString = "TALTERO_ON_ANDROID"
    }
    webView.addJavascriptInterface(JavaScriptInterface(), jsObject)
    webView.webViewClient = object : WebViewClient() {
      override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // A 401 on any request of the page ends the session through the same path as a logout from
        // the page.
        if (errorResponse?.statusCode == 401) handleLogout()
        super.onReceivedHttpError(view, request, errorResponse)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) throw NullPointerException()
        val url = request.url.toString()
        // Foreign links and PDFs are opened outside the app
        if (!url.startsWith(BASE_URL) || url.contains("/pdf-content-viewer")) {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          startActivity(intent)
          return true
        }
        if (view == null) throw NullPointerException()
        view.loadUrl(url)
        return false
      }

      override fun onPageFinished(view: WebView, url: String) {
        // The device id is injected only when this exact initial URL finishes loading, not on
        // later navigations.
        if (url == baseUrl) {
          injectJavaScriptFunction()
        }
      }
    }

    WebView.setWebContentsDebuggingEnabled(false)

    webView.loadUrl(baseUrl)
  }

  private fun injectJavaScriptFunction() {
    // Exposes the stored device id to page scripts as window.deviceId.
    webview.loadUrl("javascript: (function() { window.deviceId = '${store.deviceId}'; })()")
  }

  private fun areNotificationsEnabled() {
    val isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
    val result = when (isEnabled) {
      true -> "authorized"
      else -> "denied"
    }
    // Bridge methods run on a WebView background thread, so the reply is posted to the view's
    // thread.
    webview?.post {
      webview.evaluateJavascript("javascript: checkNotificationsEnabledResponse('$result')", null)
    }
  }

  /**
   * Handed to WifiOperations in onCreate; the page receives the switch result through
   * switchWifiNetworkDone.
   */
  private fun wifiSwitchCallback(res: Boolean) {
    webview?.post {
      webview.evaluateJavascript("javascript: switchWifiNetworkDone($res)", null)
    }
  }

  /**
   * res is inserted into the script through its string form, so it must already read as a
   * JavaScript value.
   */
  internal fun onFetchDongleDone(res: Any?) {
    webview?.post {
      webview.evaluateJavascript("javascript: onFetchDongleDone($res)", null)
    }
  }

  private fun setProfileLanguage(lang: String) {
    // Applies the language to the context first, then records it in the store.
    lang.setProfileLanguage(baseContext)
    store.setProfileLanguage(lang)
  }

  private inner class JavaScriptInterface {

    @JavascriptInterface
    fun performLogoutInit() {
      handleLogout()
    }

    @JavascriptInterface
    fun checkNotificationsEnabled() {
      areNotificationsEnabled()
    }

    @JavascriptInterface
    fun updateAuthStorage(authString: String) {
      store.authResponse = authString
    }

    @JavascriptInterface
    fun switchWifiNetwork(networkData: String) {
      class NetworkInfo {
        var ip: String = ""
        var network: String = ""
        var password: String? = null
      }

      // Keep only the JSON object contained in the message
      val cut = networkData.substring(networkData.indexOf("{"), networkData.lastIndexOf("}") + 1)
      val obj = JSONObject(cut)
      val networkInfo = NetworkInfo()
      // getString throws on a missing key and skips the assignments after it; fields not reached
      // keep their defaults of empty strings and a null password.
      try {
        networkInfo.ip = obj.getString("ip")
        networkInfo.network = obj.getString("network")
        networkInfo.password = obj.getString("password")
      } catch (e: Exception) {
        print(e)
      }
      // Runs even when parsing stopped early, using whatever values were set.
      wifiOperations.switchWifi(networkInfo.network, networkInfo.ip, networkInfo.password)
    }

    @JavascriptInterface
    fun updateProfileLanguage(lang: String) {
      setProfileLanguage(lang)
    }

    @JavascriptInterface
    fun fetchDongle(cmd: String) {
      // handleFetchDongleMessage reports back through onFetchDongleDone, which relays the result
      // to the page.
      handleFetchDongleMessage(cmd) { res -> onFetchDongleDone(res) }
    }

    @JavascriptInterface
    fun rateApp() {
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.fresh.android")
      intent.setPackage("com.android.vending")
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
      this@MainActivity.startActivity(intent)
    }

    @JavascriptInterface
    fun contentLoaded() {
      // The page calls this once it has rendered; launchView can only be changed on the UI thread.
      this@MainActivity.runOnUiThread {
        launchView.visibility = View.INVISIBLE
      }
    }
  }
}
