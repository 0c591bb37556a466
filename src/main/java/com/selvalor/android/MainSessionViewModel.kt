/*
 * Holds the app-wide session and screen state as Compose state in a view model that survives
 * configuration changes. The callback handed to SelvaLorApi clears sign-in, push and selection
 * state on the main thread. It counts a reset only when a user was signed in, so the UI can notice
 * each one once through consumeSessionInvalidation.
 */
package com.selvalor.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selvalor.android.core.AuthLink
import com.selvalor.android.core.LatestSearchRequest
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SecureSession
import com.selvalor.android.core.SpotDetail
import com.selvalor.android.core.SpotPublic

class MainSessionViewModel(application: Application) : AndroidViewModel(application) {
    val secure = SecureSession(application)
    private val sessionInvalidationConsumer = SessionInvalidationConsumer()
    var sessionInvalidationCount by mutableIntStateOf(0)
        private set
    /**
     * Posting to the main looper keeps every write below on the UI thread, and several calls are
     * applied in the order they were posted.
     */
    val api = SelvaLorApi("https://service.example", secure) {
        // This may be called off the UI thread.
        // Compose state is always mutated on the UI thread.
        Handler(Looper.getMainLooper()).post {
            // Read before clearing so that a repeat call while already signed out does not raise
            // the count; for example, two calls in a row take it from 0 to 1, not 2.
            val wasSignedIn = signedIn
            signedIn = false; emailVerified = false; pushRegisteredKey = null
            pushFailedKey = null; selectedSpot = null; selectedDetail = null
            if (wasSignedIn) sessionInvalidationCount += 1
        }
    }
    val latestSearch = LatestSearchRequest()
    var signedIn by mutableStateOf(false); var emailVerified by mutableStateOf(false)
    var sessionRestoreAttempted by mutableStateOf(false)
    var pushRegisteredKey by mutableStateOf<String?>(null)
    var pushFailedKey by mutableStateOf<String?>(null)
    var registrationMessage by mutableStateOf<String?>(null)
    var registrationFailed by mutableStateOf(false)
    var registrationWorking by mutableStateOf(false)
    var registrationRevision by mutableIntStateOf(0)
    var spots by mutableStateOf<List<SpotPublic>>(emptyList())
    var selectedSpot by mutableStateOf<SpotPublic?>(null)
    var selectedDetail by mutableStateOf<SpotDetail?>(null)
    /**
     * This is a plain field, not Compose state, so assigning it triggers no recomposition.
     */
    var pendingLocationPermission: PendingLocationPermission? = null
    internal var incomingAccountLink by mutableStateOf<AuthLink?>(null); var draftAccountPassword by mutableStateOf("")

    /// Reports each session invalidation only once.
    fun consumeSessionInvalidation(): Boolean = sessionInvalidationConsumer.consume(sessionInvalidationCount)
}
