/*
 * Shows the login screen and, on submit, posts the entered email and password through provideApi.
 * On success it stores the response body and opens MainActivity. The login button and the progress
 * spinner change together: the click handler disables the button and shows the spinner, and both
 * callback paths, onPause and onDestroy set them back. A 400 status marks the email field with an
 * invalid-credentials error, and other failures show a snackbar. The sign-up and
 * forgotten-password buttons open web pages through ACTION_VIEW intents.
 */
package com.taltero.login

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taltero.R
import com.taltero.api.provideApi
import com.taltero.main.MainActivity
import com.taltero.store.provideStore
import com.taltero.utils.setProfileLanguage
import com.taltero.utils.withOpacity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    /**
     * Lazy, so the store is built on first access in onCreate, once the activity has a context.
     */
    private val store by lazy {
        provideStore(this)
    }

    /**
     * Returns the screen to idle when leaving, so a request still in flight does not leave the
     * button disabled when the user comes back.
     */
    override fun onPause() {
        findViewById<Button>(R.id.btn_login).isEnabled = true
        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE

        super.onPause()
    }

    override fun onDestroy() {
        findViewById<Button>(R.id.btn_login).isEnabled = true
        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored profile language is applied to the base context before super.onCreate and
        // setContentView, so it runs before the layout is inflated. Nothing happens when no
        // language is stored.
        store.getProfileLanguage()?.let { profileLanguage ->
            profileLanguage.setProfileLanguage(baseContext)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The spinner stays hidden except while a login request is pending.
        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE

        setupUI()

        // Sign up:
        findViewById<View>(R.id.btn_signUp).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://voltline.example/"))
            startActivity(browserIntent)
        }

        // Forgotten password:
        findViewById<TextView>(R.id.btn_forgotten_password).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.voltline.example/login/forgot-password"))
            startActivity(browserIntent)
        }

        // Login:
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            // Disabling the button first blocks a second request while one is in flight. The old
            // email error is cleared so a stale message does not linger.
            findViewById<Button>(R.id.btn_login).isEnabled = false
            findViewById<TextInputLayout>(R.id.input_layout_email).error = null
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            hideIme()

            val api = provideApi()

            // The !! assumes both layouts wrap an EditText. The texts are sent as they are, so
            // empty fields still reach the server.
            val email = findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.text.toString()
            val password = findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.text.toString()

            // enqueue runs the request in the background, and Retrofit on Android delivers
            // callbacks on the main thread, so views are changed directly in them.
            api.auth(email, password).enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    findViewById<Button>(R.id.btn_login).isEnabled = true
                    findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.general_connection_error), Snackbar.LENGTH_SHORT).show()
                }

                // Every HTTP status lands here; onFailure is only for transport errors.
                // isSuccessful covers 200–299: for example, 200 stores the body and moves on, 400
                // flags the email field, and 500 shows the server-error snackbar.
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    findViewById<Button>(R.id.btn_login).isEnabled = true
                    findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                    if (response.isSuccessful) {
                        // body() may be null even on success, and it is passed to the store
                        // unchanged.
                        provideStore(this@LoginActivity).setAuthResponse(response.body())

                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // finish takes login off the back stack, so pressing Back in MainActivity
                        // does not return here.
                        finish()
                    } else if (response.code() == 400) {
                        findViewById<TextInputLayout>(R.id.input_layout_email).error = getString(R.string.login_invalid_credentials)
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.general_server_error), Snackbar.LENGTH_SHORT).show()
                    }
                }
            })
        }

        // Tints the password visibility toggle with the text colour while the field has focus and
        // with the hint colour otherwise. The !! assumes the toggle drawable exists.
        findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<TextInputLayout>(R.id.input_layout_password).passwordVisibilityToggleDrawable!!.setTint(resources.getColor(R.color.input_text_color))
                } else {
                    findViewById<TextInputLayout>(R.id.input_layout_password).passwordVisibilityToggleDrawable!!.setTint(resources.getColor(R.color.input_text_hint_color))
                }
            }
        }
    }

    /**
     * Replaces the backgrounds in code: the login button gets a faint black ripple over a solid
     * main-colour fill, and the forgotten-password view gets a main-colour ripple over a
     * transparent fill.
     */
    private fun setupUI() {
        val primaryColor = resources.getColor(R.color.main_color)

        // Set the button's background drawable:
        findViewById<Button>(R.id.btn_login).background = RippleDrawable(
            ColorStateList.valueOf(withOpacity(Color.BLACK, 10)),
            ColorDrawable(primaryColor),
            null
        )

        // Set the forgotten password button's background drawable:
        findViewById<TextView>(R.id.btn_forgotten_password).background = RippleDrawable(
            ColorStateList.valueOf(withOpacity(primaryColor, 80)),
            ColorDrawable(Color.TRANSPARENT),
            null
        )
        // Padded bounds give the view an outline inset by its padding, and that outline is what
        // shadows and outline clipping use.
        findViewById<TextView>(R.id.btn_forgotten_password).outlineProvider = ViewOutlineProvider.PADDED_BOUNDS
    }

    /**
     * Hides the soft keyboard using the focused view's window token. It does nothing when no view
     * has focus.
     */
    fun hideIme() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
