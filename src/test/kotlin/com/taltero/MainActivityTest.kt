package com.taltero

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.router.RouterActivity
import com.taltero.store.provideStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.lang.reflect.Proxy

private const val BASE_URL = "https://app.portal.example/"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = provideStore(app).apply { authResponse = """{"jti":"j1","userId":7}""" }
    private val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("actionLink", "devices/3")).setup().get()
    private val webview = main.findViewById<WebView>(R.id.webview)
    private val page = shadowOf(webview)
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Calls the app as the page does, through the `android` interface. */
    private fun call(method: String, vararg args: String) {
        val android = page.getJavascriptInterface("android")
        android.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(android, *args)
    }

    private fun pageGets(script: String) = waitFor { page.lastEvaluatedJavascript == "javascript: $script" }

    private fun open(url: String) = page.webViewClient.shouldOverrideUrlLoading(webview,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)

    private fun assertLoggedOut() {
        assertNull(store.authResponse)
        assertNull(CookieManager.getInstance().getCookie(BASE_URL))
        val router = Robolectric.buildActivity(RouterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(router).nextStartedActivity.component!!.className)
    }

    @Test
    fun opensThePortal() {
        assertEquals(BASE_URL + "devices/3", page.lastLoadedUrl)
        assertTrue(webview.settings.javaScriptEnabled)
        assertEquals("jti=j1; JTI_ID=j1; userId=7", CookieManager.getInstance().getCookie(BASE_URL))
        page.webViewClient.onPageFinished(webview, BASE_URL + "devices/3")
        assertEquals("javascript: (function() { window.deviceId = '${store.deviceId}'; })()", page.lastLoadedUrl)
    }

    @Test
    fun linksBackAndUnauthorized() {
        assertTrue(open("https://example.org/"))
        assertEquals("https://example.org/", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(open(BASE_URL + "pdf-content-viewer?id=1"))
        assertEquals(BASE_URL + "pdf-content-viewer?id=1", shadowOf(main).nextStartedActivity.dataString)
        assertFalse(open(BASE_URL + "devices"))
        assertEquals(BASE_URL + "devices", page.lastLoadedUrl)
        assertNull(shadowOf(main).nextStartedActivity)

        page.pushEntryToHistory(BASE_URL)
        page.pushEntryToHistory(BASE_URL + "devices")
        main.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        main.onBackPressed()
        assertTrue(main.isFinishing)

        page.webViewClient.onReceivedHttpError(webview, null, WebResourceResponse(null, null, 401, "Unauthorized", null, null))
        assertLoggedOut()
    }

    @Test
    fun performLogoutInitReturnsToLogin() {
        call("performLogoutInit")
        assertLoggedOut()
    }

    @Test
    fun checkNotificationsEnabledAnswers() {
        call("checkNotificationsEnabled")
        pageGets("checkNotificationsEnabledResponse('authorized')")
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        call("checkNotificationsEnabled")
        pageGets("checkNotificationsEnabledResponse('denied')")
    }

    @Test
    fun updateAuthStorageAndProfileLanguageAreStored() {
        call("updateAuthStorage", """{"jti":"j2","userId":7}""")
        assertEquals("""{"jti":"j2","userId":7}""", store.authResponse)
        call("updateProfileLanguage", "fr")
        assertEquals("fr", store.profileLanguage)
        assertEquals("fr", main.resources.configuration.locales[0].language)
    }

    @Test
    fun switchWifiNetworkAnswers() {
        server.enqueue(MockResponse())
        call("switchWifiNetwork", """{"ip":"127.0.0.1:${server.port}","network":"dongle","password":"secret"}""")
        val radio = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        radio.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        pageGets("switchWifiNetworkDone(true)")
        assertEquals("GET / HTTP/1.1", server.takeRequest().requestLine)

        call("switchWifiNetwork", """{"ip":"127.0.0.1:${server.port}","network":"dongle"}""")
        radio.networkCallbacks.last().onUnavailable()
        pageGets("switchWifiNetworkDone(false)")
    }

    @Test
    fun fetchDongleAnswers() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("on"))
        val url = server.url("/relay").toString()
        call("fetchDongle", """{"url":"$url","method":"POST","body":"toggle"}""")
        pageGets("""onFetchDongleDone({"status":201,"body":"on"})""")
        val request = server.takeRequest()
        assertEquals("POST /relay HTTP/1.1", request.requestLine)
        assertEquals("toggle", request.body.readUtf8())

        server.shutdown()
        call("fetchDongle", """{"url":"$url"}""")
        pageGets("onFetchDongleDone(null)")
    }

    @Test
    fun rateAppAndContentLoaded() {
        call("rateApp")
        val store = shadowOf(main).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals(Intent.ACTION_VIEW, store.action)
        call("contentLoaded")
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.launchView).visibility)
    }
}
