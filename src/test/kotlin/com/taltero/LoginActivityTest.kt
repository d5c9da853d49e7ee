package com.taltero

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.store.provideStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** Idles the main looper until the condition holds, for answers that come from other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun signIn(response: MockResponse?): LoginActivity {
        if (response != null) server.enqueue(response)
        System.setProperty("taltero.authUrl", server.url("/auth/").toString())
        if (response == null) server.shutdown()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.setText("ann@example.com")
        login.findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.setText("secret")
        val button = login.findViewById<Button>(R.id.btn_login)
        button.performClick()
        assertTrue(!button.isEnabled)
        waitFor { button.isEnabled }
        return login
    }

    private fun snackbar(login: LoginActivity) = login.findViewById<TextView>(R.id.snackbar_text)?.text.toString()

    @Test
    fun signInStoresTheAnswerAndOpensMain() {
        val login = signIn(MockResponse().setBody("""{"jti":"j1","userId":7}"""))
        assertEquals("email=ann%40example.com&password=secret", server.takeRequest().body.readUtf8())
        assertEquals("""{"jti":"j1","userId":7}""", provideStore(login).authResponse)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun signInErrors() {
        val invalid = signIn(MockResponse().setResponseCode(400))
        assertEquals(invalid.getString(R.string.login_invalid_credentials), invalid.findViewById<TextInputLayout>(R.id.input_layout_email).error)
        val serverError = signIn(MockResponse().setResponseCode(500))
        assertEquals(serverError.getString(R.string.general_server_error), snackbar(serverError))
        val noAnswer = signIn(null)
        assertEquals(noAnswer.getString(R.string.general_connection_error), snackbar(noAnswer))
        assertEquals(null, provideStore(noAnswer).authResponse)
    }

    @Test
    fun signUpAndForgottenPasswordOpenTheirPages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        for ((id, url) in listOf(R.id.btn_signUp to "https://voltline.example/", R.id.btn_forgotten_password to "https://app.voltline.example/login/forgot-password")) {
            login.findViewById<TextView>(id).performClick()
            val intent = shadowOf(login).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun passwordToggleTintFollowsFocus() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val password = login.findViewById<TextInputLayout>(R.id.input_layout_password)
        // TextInputLayout tints the icon again after the screen's own tint: the first one is the screen's
        val tints = mutableListOf<Int>()
        password.passwordVisibilityToggleDrawable = object : ColorDrawable() {
            override fun setTintList(list: ColorStateList?) {
                tints += list!!.defaultColor
            }
        }
        tints.clear()
        password.editText!!.requestFocus()
        assertEquals(login.getColor(R.color.input_text_color), tints.first())
        tints.clear()
        login.findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.requestFocus()
        assertEquals(login.getColor(R.color.input_text_hint_color), tints.first())
    }

    @Test
    fun savedLanguageIsAppliedOnStart() {
        provideStore(RuntimeEnvironment.getApplication()).setProfileLanguage("de")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("de", login.resources.configuration.locales[0].language)
        assertEquals("de", Locale.getDefault().language)
    }
}
