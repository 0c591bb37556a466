/*
 * Hosts the app's Compose UI and routes account deep links into a shared MainSessionViewModel.
 * Links from the launch intent and from later intents are parsed with AuthLink.parse and handed to
 * the view model, and then the intent's data is cleared. onCreate also matches the system bar
 * colors to night mode. It shows onboarding until a stored flag is set, and after that SelvaLorApp
 * receives the same view model.
 */
package com.selvalor.android

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.selvalor.android.core.AuthLink

class MainActivity : ComponentActivity() {
    /**
     * ViewModelProvider bound to this activity returns one instance that survives configuration
     * changes, so links stored here reach SelvaLorApp.
     */
    private val sessionVm: MainSessionViewModel by lazy {
        ViewModelProvider(this)[MainSessionViewModel::class.java]
    }

    /**
     * Handles links that reach an already running activity; a URI that AuthLink.parse rejects
     * (null) leaves the view model untouched.
     */
    private fun handleDeepLink(intent: Intent) {
        intent.dataString?.let { uri ->
            val link = AuthLink.parse(uri, "app-links.example")
            if (link != null) sessionVm.incomingAccountLink = link
        }
        // Clearing the data and storing the intent back with setIntent means later reads of the
        // activity's intent see no URI.
        intent.data = null
        setIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Process deep link from launch intent
        intent?.dataString?.let { uri ->
            val link = AuthLink.parse(uri, "app-links.example")
            if (link != null) sessionVm.incomingAccountLink = link
        }
        // Consume the intent so it isn't re-processed
        intent?.data = null
        // Set system bar colors matching the current theme
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Night mode comes from the configuration's uiMode bits, so a dark setting gives dark bars
        // with light icons.
        window.statusBarColor = getColor(if (isDark) R.color.selvalor_dark else R.color.selvalor_white)
        window.navigationBarColor = getColor(if (isDark) R.color.selvalor_dark else R.color.selvalor_white)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !isDark
            isAppearanceLightNavigationBars = !isDark
        }
        setContent {
            val darkTheme = isSystemInDarkTheme()
            val context = LocalContext.current
            // remember keeps one preferences handle across recompositions.
            val prefs = remember { context.getSharedPreferences("selvalor_prefs", Context.MODE_PRIVATE) }
            // rememberSaveable reads the preference once and keeps the value across recreation.
            var hasCompletedOnboarding by rememberSaveable {
                mutableStateOf(prefs.getBoolean("has_completed_onboarding", false))
            }
            MaterialTheme(
                colorScheme = selvaLorColors(darkTheme),
                shapes = SelvaLorShapes,
                typography = SelvaLorTypography
            ) {
                SelvaLorStartup {
                    if (!hasCompletedOnboarding) {
                        OnboardingScreen(
                            {
                                // The flag is persisted asynchronously with apply and also set in
                                // state, so the UI switches to SelvaLorApp immediately.
                                prefs.edit().putBoolean("has_completed_onboarding", true).apply()
                                hasCompletedOnboarding = true
                            }
                        )
                    } else {
                    SelvaLorApp(sessionVm)
                    }
                }
            }
        }
    }
}
