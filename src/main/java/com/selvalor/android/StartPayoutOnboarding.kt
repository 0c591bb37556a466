/*
 * Asks the API for a payout onboarding link, checks it, and opens it in an external viewer. Info
 * feedback follows a successful launch and error feedback any failure, while a busy flag spans the
 * whole attempt.
 */
package com.selvalor.android

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi

import java.util.concurrent.CancellationException

internal suspend fun startPayoutOnboarding(
    api: SelvaLorApi,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
) {
    busy.value = true
    try {
        val onboarding = api.startPayoutOnboarding()
        // A missing "url" key makes getString throw, which ends in the generic error message.
        val destination = Uri.parse(onboarding.getString("url"))
        // Only open HTTPS Stripe Connect links without embedded credentials.
        require(destination.scheme == "https" && destination.host == "connect.stripe.com" && destination.userInfo == null)
        context.startActivity(Intent(Intent.ACTION_VIEW, destination))
        showFeedback(message, feedbackAnchorName, UiFeedback.info("Complete your payout setup, then return to SelvaLor."))
    } catch (error: ApiRequestException) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error(error.problem.message))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        showFeedback(message, feedbackAnchorName, UiFeedback.error("Could not open payout onboarding. Try again."))
    } finally {
        busy.value = false
    }
}
