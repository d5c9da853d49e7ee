/*
 * Robolectric tests drive the login and main screens through their views, the page's android
 * javascript interface and shadows, while MockWebServer answers sign-in, probe and fetch requests
 * and waitFor brings those off-thread answers back onto the main looper. Activities are chained by
 * building each next one from the intent the last one started; Launch walks that chain from the
 * launcher through sign-in, printing each screen it reaches, with its inputs taken from system
 * properties.
 */
package com.taltero

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.*
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.router.RouterActivity
import com.taltero.store.provideStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.lang.reflect.Proxy
import java.util.Locale

private const val BASE_URL = "https://app.portal.example/"
/**
 * Its jti and userId come back as the cookies jti=j1; JTI_ID=j1; userId=7.
 */
private const val AUTH = """{"jti":"j1","userId":7}"""

/**
 * A getter, so each read returns the application of the test now running.
 */
private val app get() = RuntimeEnvironment.getApplication()

/** Idles the main looper until the answer from another thread has come. */
fun waitFor(condition: () -> Boolean) {
    // Each pass sleeps 10 ms and then runs whatever the other thread posted to the main looper,
    // failing with timed out after ten seconds.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Takes the next started intent off the shadow's queue and returns its target class; the !! fails
 * when the intent names no component.
 */
private fun startedClass(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = MockWebServer()
    /**
     * Lazy, so a test can set a system property or the stored language before the activity is
     * created.
     */
    private val login by lazy { buildActivity(LoginActivity::class.java).setup().get() }
    private fun field(id: Int) = login.findViewById<TextInputLayout>(id)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Returns the snackbar text shown after the answer, or null when there is none; a null
     * response shuts the server so the request cannot connect.
     */
    private fun signIn(response: MockResponse?): String? {
        System.setProperty("taltero.authUrl", server.url("/auth/").toString())
        if (response == null) server.shutdown() else server.enqueue(response)
        field(R.id.input_layout_email).editText!!.setText("ann@example.com")
        field(R.id.input_layout_password).editText!!.setText("secret")
        val button = login.findViewById<View>(R.id.btn_login)
        button.performClick()
        // The button stays disabled while the request runs; re-enabled means the answer was
        // handled, and by then the progress view must be hidden.
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.progress).visibility)
        return login.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    }

    @Test
    fun signInStoresTheAnswerAndOpensMain() {
        signIn(MockResponse().setBody(AUTH))
        // The form body is URL-encoded, so the @ in the email is sent as %40.
        assertEquals("email=ann%40example.com&password=secret", server.takeRequest().body.readUtf8())
        assertEquals(AUTH, provideStore(login).authResponse)
        assertEquals(MainActivity::class.java.name, startedClass(login))
        assertTrue(login.isFinishing)
    }

    @Test
    fun signInErrors() {
        // The three calls reuse one activity: a 400 shows no snackbar but marks the email field,
        // while a 500 and a refused connection each show their own message.
        assertNull(signIn(MockResponse().setResponseCode(400)))
        assertEquals(login.getString(R.string.login_invalid_credentials), field(R.id.input_layout_email).error)
        assertEquals(login.getString(R.string.general_server_error), signIn(MockResponse().setResponseCode(500)))
        assertEquals(login.getString(R.string.general_connection_error), signIn(null))
    }

    @Test
    fun signUpAndForgottenPasswordOpenTheirPages() {
        for ((id, url) in mapOf(R.id.btn_signUp to "https://voltline.example/", R.id.btn_forgotten_password to "https://app.voltline.example/login/forgot-password")) {
            login.findViewById<View>(id).performClick()
            shadowOf(login).nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW to url, action to dataString) }
        }
    }

    @Test
    fun passwordToggleTintFollowsFocus() {
        // TextInputLayout tints the icon again after the screen: the first tint is the screen's
        val tints = mutableListOf<Int>()
        field(R.id.input_layout_password).passwordVisibilityToggleDrawable = object : ColorDrawable() {
            override fun setTintList(list: ColorStateList?) {
                tints += list!!.defaultColor
            }
        }
        // Drops tints from installing the drawable, so only the focus change's tints are checked.
        tints.clear()
        field(R.id.input_layout_password).editText!!.requestFocus()
        assertEquals(login.getColor(R.color.input_text_color), tints.first())
        tints.clear()
        field(R.id.input_layout_email).editText!!.requestFocus()
        // Moving focus to email leaves the password field unfocused, which switches the icon to
        // the hint colour.
        assertEquals(login.getColor(R.color.input_text_hint_color), tints.first())
    }

    @Test
    fun savedLanguageIsAppliedOnStart() {
        // Stored through the application before the lazy login is first read, so the screen finds
        // it as it starts.
        provideStore(app).setProfileLanguage("de")
        assertEquals("de", login.resources.configuration.locales[0].language)
        assertEquals("de", Locale.getDefault().language)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Properties run in order, so the session is stored before the router decides, which makes it
     * start MainActivity.
     */
    private val store = provideStore(app).apply { authResponse = AUTH }
    private val router = buildActivity(RouterActivity::class.java, Intent().putExtra("actionLink", "devices/3")).setup().get()
    /**
     * Built from the intent the router started, so main gets the actionLink extra.
     */
    private val main = buildActivity(MainActivity::class.java, shadowOf(router).nextStartedActivity).setup().get()
    private val webview = main.findViewById<WebView>(R.id.webview)
    private val page = shadowOf(webview)
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Calls the app as the page does, through the `android` interface. */
    private fun call(method: String, vararg args: String) {
        val android = page.getJavascriptInterface("android")
        // Takes the first public method with that name, ignoring overloads, and passes the strings
        // as its arguments.
        android.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(android, *args)
    }

    private fun pageGets(script: String) = waitFor { page.lastEvaluatedJavascript == "javascript: $script" }

    /**
     * The proxy answers every WebResourceRequest method with the Uri, so only getUrl is
     * meaningful; returns whether the client kept the WebView from loading it.
     */
    private fun open(url: String) = page.webViewClient.shouldOverrideUrlLoading(webview,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)

    private fun assertLoggedOut() {
        assertNull(store.authResponse)
        assertNull(CookieManager.getInstance().getCookie(BASE_URL))
        // Opens the intent main started next through a fresh router, which with no session must
        // pick login.
        val router = buildActivity(RouterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(LoginActivity::class.java.name, startedClass(router))
    }

    @Test
    fun launcherOpensThePortal() {
        assertEquals(MainActivity::class.java.name, main.intent.component!!.className)
        assertTrue(router.isFinishing)
        assertEquals(BASE_URL + "devices/3", page.lastLoadedUrl)
        assertTrue(webview.settings.javaScriptEnabled)
        assertEquals("jti=j1; JTI_ID=j1; userId=7", CookieManager.getInstance().getCookie(BASE_URL))
        page.webViewClient.onPageFinished(webview, BASE_URL + "devices/3")
        // The id is made on first read and kept, so store.deviceId here equals the one the page
        // received.
        assertEquals("javascript: (function() { window.deviceId = '${store.deviceId}'; })()", page.lastLoadedUrl)
    }

    @Test
    fun linksBackAndUnauthorized() {
        // An outside site and the portal's PDF viewer both leave the WebView: the client returns
        // true and main starts an intent with that URL.
        for (url in listOf("https://example.org/", BASE_URL + "pdf-content-viewer?id=1")) {
            assertTrue(open(url))
            assertEquals(url, shadowOf(main).nextStartedActivity.dataString)
        }
        assertFalse(open(BASE_URL + "devices"))
        assertEquals(BASE_URL + "devices", page.lastLoadedUrl)

        page.pushEntryToHistory(BASE_URL)
        page.pushEntryToHistory(BASE_URL + "devices")
        // With two history entries the first back press goes back in the page; the second finds no
        // entry left and finishes main.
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
        // Notifications start enabled here, so the first answer is authorized; disabling them
        // turns it into denied.
        pageGets("checkNotificationsEnabledResponse('authorized')")
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        call("checkNotificationsEnabled")
        pageGets("checkNotificationsEnabledResponse('denied')")
    }

    @Test
    fun updateAuthStorageAndProfileLanguageAreStored() {
        call("updateAuthStorage", "{}")
        assertEquals("{}", store.authResponse)
        call("updateProfileLanguage", "fr")
        assertEquals("fr", store.profileLanguage)
        assertEquals("fr", main.resources.configuration.locales[0].language)
    }

    @Test
    fun switchWifiNetworkAnswers() {
        server.enqueue(MockResponse())
        call("switchWifiNetwork", """{"ip":"127.0.0.1:${server.port}","network":"dongle","password":"secret"}""")
        val radio = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // single also asserts that only one network request was made; onAvailable starts the
        // probe, which the queued response answers, hence true.
        radio.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        pageGets("switchWifiNetworkDone(true)")

        call("switchWifiNetwork", """{"ip":"127.0.0.1:${server.port}","network":"dongle"}""")
        // last picks the callback of this second request; no network appears, so false arrives
        // without any probe.
        radio.networkCallbacks.last().onUnavailable()
        pageGets("switchWifiNetworkDone(false)")
    }

    @Test
    fun fetchDongleAnswers() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("on"))
        val url = server.url("/relay").toString()
        call("fetchDongle", """{"url":"$url","method":"POST","body":"toggle"}""")
        pageGets("""onFetchDongleDone({"status":201,"body":"on"})""")
        server.takeRequest().run { assertEquals("POST /relay HTTP/1.1 toggle", "$requestLine ${body.readUtf8()}") }

        server.shutdown()
        call("fetchDongle", """{"url":"$url"}""")
        pageGets("onFetchDongleDone(null)")
    }

    @Test
    fun rateAppAndContentLoaded() {
        call("rateApp")
        assertEquals("com.android.vending", shadowOf(main).nextStartedActivity.`package`)
        call("contentLoaded")
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.launchView).visibility)
    }
}

/** The start (README): the manifest's launcher activity, printing each screen it lands on. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // The launcher intent from the manifest, given the actionLink system property as an extra,
        // e.g. -DactionLink=devices/3.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("actionLink", System.getProperty("actionLink"))
        val login = land(launcher)
        val email = System.getProperty("email") ?: return
        login.findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.setText(email)
        login.findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.setText(System.getProperty("password"))
        login.findViewById<View>(R.id.btn_login).run { performClick(); waitFor { isEnabled } }
        // A finishing login means sign-in worked; the launcher then runs again and, with the
        // session now stored, lands on main. Otherwise the login screen is printed again with its
        // errors.
        if (login.isFinishing) land(launcher) else show(login)
    }

    private fun land(intent: Intent): Activity {
        val activity = buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        // A screen that finishes at once, as the router does, is followed to the activity it
        // started.
        return if (activity.isFinishing) land(shadowOf(activity).nextStartedActivity) else activity.also(::show)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            // Only visible views are printed; TextInputLayout and WebView are both ViewGroups, so
            // they are matched before the ViewGroup branch, which would otherwise descend into
            // their children.
            if (view.visibility == View.VISIBLE) when (view) {
                is TextInputLayout -> println("${view.hint}: ${view.editText!!.text} ${view.error ?: ""}")
                is TextView -> println(view.text)
                is WebView -> println("page: ${shadowOf(view).lastLoadedUrl}")
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(activity.window.decorView)
    }
}
