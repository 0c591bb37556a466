/*
 * Renders the host landing screen. A signed-in host gets an earnings summary built from their
 * bookings, with skeleton, error and retry states. Every visitor gets a primary listing button and
 * a card of navigation links. Loading runs in a LaunchedEffect keyed on the API, the sign-in flag
 * and a revision counter, so bumping the counter from pull-to-refresh or Retry is how a reload is
 * triggered. The loading, earnings and error states are shared by the effect, the refresh wrapper
 * and the layout, and all navigation goes through the callbacks passed in.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi

import java.util.concurrent.CancellationException

@Composable
fun HostHomeScreen(
    api: SelvaLorApi,
    signedIn: Boolean,
    onSignIn: () -> Unit,
    onListParking: () -> Unit,
    onListOneTime: () -> Unit,
    onManageParking: () -> Unit,
    onManageOneTime: () -> Unit,
    onReservations: () -> Unit
) {
    // The counter only serves as an effect key; its value is never read elsewhere, and each
    // increment forces a fresh load.
    var revision by remember { mutableIntStateOf(0) }

    // Starts true when signed in, so the very first frame already shows the skeleton before the
    // effect runs. Keying these three states on signedIn discards old earnings and errors when the
    // user signs in or out.
    var isLoading by remember(signedIn) { mutableStateOf(signedIn) }
    var earnings by remember(signedIn) { mutableStateOf<HostEarningsSummary?>(null) }
    var loadError by remember(signedIn) { mutableStateOf<String?>(null) }
    LaunchedEffect(api, signedIn, revision) {
        // When signed out nothing is fetched and isLoading stays false, so pull-to-refresh does
        // nothing.
        if (!signedIn) { return@LaunchedEffect }
        isLoading = true
        // Clearing the previous error first keeps a stale message from showing beside a fresh
        // attempt.
        loadError = null
        try {
            // Earnings are replaced only on success, so a failed reload leaves the previous
            // summary on screen above the error.
            earnings = HostEarningsSummary.from(api.hostBookings())
        } catch (error: CancellationException) {
            // Cancellation happens when a key changes or the screen leaves composition; rethrowing
            // lets the coroutine stop instead of reporting it as a load error.
            throw error
        } catch (error: ApiRequestException) {
            // API failures show the message carried by the exception; any other exception falls
            // back to the generic line below.
            loadError = error.problem.message
        } catch (_: Exception) {
            loadError = "Could not load earnings. Try again."
        } finally {
            // Runs after success, failure and cancellation alike, so the refresh indicator and
            // skeleton always clear.
            isLoading = false
        }
    }

    // Pull-to-refresh bumps the revision, which restarts the earnings load above.
    val onRefreshHostHome = remember(signedIn, isLoading) {
        {
            // The lambda is rebuilt whenever signedIn or isLoading changes, so it reads current
            // values, and pulls during a load are ignored. For example, an idle pull turns
            // revision 2 into 3, the effect key changes and a new load starts.
            if (signedIn && !isLoading) {
                revision += 1
            }
        }
    }

    BrandPullToRefresh(
        isRefreshing = isLoading,
        onRefresh = onRefreshHostHome
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(SelvaLorSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Host", style = MaterialTheme.typography.headlineLarge)

            if (signedIn) {
                // Shown whenever data exists, including during a refresh, so reloading never
                // blanks the dashboard.
                earnings?.let { HostEarningsDashboard(summary = it) }
                // The skeleton appears only while loading with nothing cached yet, such as the
                // first load after sign-in.
                if (isLoading && earnings == null) {
                    BrandSkeletonCards(count = 1)
                }
                loadError?.let { message ->
                    FeedbackMessage(
                        text = message,
                        kind = FeedbackKind.Error
                    )
                    // Performs the same bump as pull-to-refresh; the button below is disabled
                    // while loading, so repeated taps can't restart a load in progress.
                    val onRetryHostEarnings = remember { { revision += 1 } }
                    BrandTextButton(
                        onClick = onRetryHostEarnings,
                        enabled = !isLoading
                    ) {
                        Text("Retry")
                    }
                }
            }

            BrandButton(onClick = onListParking, modifier = Modifier.fillMaxWidth()) {
                Text("List parking")
            }
            // Supporting links are grouped into one surface card below the primary button.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = SelvaLorSurfaceShape,
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(
                        horizontal = SelvaLorSpacing.small,
                        vertical = SelvaLorSpacing.tight
                    ),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Signed-out visitors see a sign-in prompt in place of the reservations link.
                    if (signedIn) {
                        HostActionRow("Host reservations", onReservations) {
                            Icon(Icons.Filled.DateRange, contentDescription = null)
                        }
                    } else {
                        HostActionRow("Sign in to see your earnings", onSignIn) {
                            Icon(Icons.Filled.AccountCircle, contentDescription = null)
                        }
                    }
                    // Dividers sit only between rows, never after the last one.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    HostActionRow("List a one-time spot", onListOneTime) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    HostActionRow("My parking spaces", onManageParking) {
                        Icon(Icons.Filled.Place, contentDescription = null)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    HostActionRow("My one-time listings", onManageOneTime) {
                        Icon(Icons.Filled.Edit, contentDescription = null)
                    }
                }
            }
        }
    }
}

/** Human label for a parking `period`. */
fun parkingPeriodLabel(period: String): String = when (period) {
    "hour" -> "Hourly"
    "day" -> "Daily"
    "week" -> "Weekly"
    "month" -> "Monthly"
    "one_time" -> "One time"
    else -> "Parking reservation"
}
