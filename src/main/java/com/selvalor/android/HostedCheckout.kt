/*
 * Opens a hosted checkout URL in an external browser after a policy check. It also lets a
 * composable run a callback on every lifecycle resume while a checkout is marked active. The
 * observer is registered and removed together with the composition.
 */
package com.selvalor.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvalor.android.core.HostedCheckoutPolicy

fun openHostedCheckout(context: Context, url: String) {
    // `require` throws IllegalArgumentException when the policy rejects the URL, so no intent is
    // built.
    require(HostedCheckoutPolicy.accepts(url, false))
    val opener = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    // A non-Activity context has no task to launch into, so NEW_TASK is needed.
    if (context !is Activity) opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(opener)
}

@Composable
fun OnHostedCheckoutResume(active: Boolean, onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reads the newest `onResume` through this state, so it need not re-register when
    // the lambda changes.
    val currentOnResume = rememberUpdatedState(onResume)
    // Keying on owner and `active` replaces the observer whenever either changes.
    DisposableEffect(lifecycleOwner, active) {
        val observer = LifecycleEventObserver { _, event ->
            // Call the latest callback on every resume while active.
            if (active && event == Lifecycle.Event.ON_RESUME) currentOnResume.value()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
