/*
 * Keeps the saved push token in step with installation registration, and turns every incoming
 * message into a fixed booking-update notification that opens MainActivity. The token is stored
 * with a fid: prefix. Unregistration compares against that prefixed form, and the application
 * accepts only that form when restoring it.
 */
package com.selvalor.android

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SelvaLorMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        PushRegistration.save(this, "fid:$installationId")
    }

    override fun onUnregistered(installationId: String) {
        // Clears the token only if it matches this installation, so an unregister for an older id
        // leaves a newer token in place.
        if (PushRegistration.token.value == "fid:$installationId") {
            getSharedPreferences("push_registration", Context.MODE_PRIVATE)
                .edit().remove("token").apply()
            PushRegistration.token.value = null
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent.
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notice = NotificationCompat.Builder(this, "booking_updates")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.brand_p))
            .setContentTitle("SelvaLor")
            .setContentText("A booking update is available. Open SelvaLor to review it.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Posting may be refused when the notification permission is withheld.
        try {
            // The same message id always maps to the same notification id, so a redelivered
            // message replaces its notice instead of stacking. Without an id, the truncated
            // current time is used.
            getSystemService(NotificationManager::class.java)
                .notify(message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notice)
        } catch (_: SecurityException) {
        }
    }
}
