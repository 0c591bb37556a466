/*
 * Holds process-wide push state: an installation UUID created once and kept in preferences, the
 * latest token in both preferences and a flow, and a trigger that registers with Firebase
 * Messaging.
 */
package com.selvalor.android

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

object PushRegistration {
    /**
     * Must be assigned before refresh runs, or the lateinit read throws.
     */
    lateinit var applicationContext: Context

    val token = MutableStateFlow<String?>(null)

    val retryDelaysMillis = longArrayOf(2_000, 8_000, 30_000)

    fun installation(context: Context): String {
        val prefs = context.getSharedPreferences("push_registration", Context.MODE_PRIVATE)
        val existing = prefs.getString("installation", null)
        // Reuses the stored ID so it stays stable across launches; commit writes a new one before
        // it is returned.
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString("installation", created).commit()
        return created
    }

    fun save(context: Context, value: String) {
        context.getSharedPreferences("push_registration", Context.MODE_PRIVATE)
            .edit().putString("token", value).apply()
        token.value = value
    }

    fun refresh() {
        val apps = FirebaseApp.getApps(applicationContext)
        // Skips registration when no FirebaseApp exists yet.
        if (apps.isNotEmpty()) FirebaseMessaging.getInstance().register()
    }
}
