package com.taltero.router

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.store.provideStore

/** The launcher: opens the main screen when a session is stored, else login, with the extras handed on. */
class RouterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val next = if (provideStore(this).authResponse != null) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next).putExtras(intent))
        finish()
    }
}
