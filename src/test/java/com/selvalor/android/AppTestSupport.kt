package com.selvalor.android

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.stub.api.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/**
 * Starts the replacement API server for a UI test and marks onboarding done, both before
 * MainActivity starts: use it as the outer rule, `RuleChain.outerRule(app).around(compose)`.
 */
class AppRule : ExternalResource() {
    lateinit var server: ApiServer

    override fun before() {
        // Find's arrival defaults to the next quarter hour when the app starts; once that moment
        // passes the start is in the past and the search refuses it. A test that could run across
        // it starts after it instead.
        val untilQuarterHour = 900_000 - System.currentTimeMillis() % 900_000
        if (untilQuarterHour < 120_000) Thread.sleep(untilQuarterHour + 1_000)
        // The view model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = ApiServer.start()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("selvalor_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("has_completed_onboarding", true).commit()
    }

    override fun after() = server.stop()

    /** Registers [email] through the app's own API client and opens its verification link. */
    fun verifiedAccount(email: String, password: String = "Parking-Pass-2026") = runBlocking {
        val api = SelvaLorApi("https://service.example", MemorySession())
        api.register(email, password)
        api.verifyEmail(server.lastMail(email)!!.link.substringAfter("token="))
    }
}

fun appRules(app: AppRule, compose: TestRule): RuleChain = RuleChain.outerRule(app).around(compose)

/** A SessionStore kept in memory, for API clients that tests make. */
class MemorySession : com.selvalor.android.core.SessionStore {
    var token: String? = null
    override fun loadRefreshToken() = token
    override fun saveRefreshToken(token: String) { this.token = token }
    override fun clear() { token = null }
}
