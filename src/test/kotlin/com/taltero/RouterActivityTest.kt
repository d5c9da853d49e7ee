package com.taltero

import android.content.Intent
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.router.RouterActivity
import com.taltero.store.provideStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterActivityTest {
    @Test
    fun opensLoginWithoutSession() {
        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(router).nextStartedActivity.component!!.className)
        assertTrue(router.isFinishing)
    }

    @Test
    fun opensMainWithSessionAndActionLink() {
        provideStore(RuntimeEnvironment.getApplication()).authResponse = """{"jti":"j1","userId":"7"}"""
        val launch = Intent().putExtra("actionLink", "devices/3")
        val router = Robolectric.buildActivity(RouterActivity::class.java, launch).setup().get()
        val next = shadowOf(router).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("devices/3", next.getStringExtra("actionLink"))
    }
}
