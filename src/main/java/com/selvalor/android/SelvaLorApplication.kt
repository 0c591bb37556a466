/*
 * On process start, restores the saved push token and creates the notification channel that
 * incoming messages post to. It also starts Firebase and refreshes the token, but only when the
 * configuration is complete.
 */
package com.selvalor.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class SelvaLorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushRegistration.applicationContext = this
        // A stored token is accepted only with the fid: prefix that the messaging service writes;
        // anything else leaves the token null.
        PushRegistration.token.value = getSharedPreferences("push_registration", MODE_PRIVATE)
            .getString("token", null)?.takeIf { it.startsWith("fid:") }
        // Firebase is initialised and refreshed only when all four configuration values are
        // non-blank.
        if (listOf("", "", "", "").none { it.isBlank() }) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("")
                .setProjectId("")
                .setGcmSenderId("")
                .setApiKey("")
                .build())
            PushRegistration.refresh()
        }
        // Creating a channel that already exists is harmless, so this runs on every start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("booking_updates", "Booking updates", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }
}
