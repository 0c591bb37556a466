/*
 * A Compose screen for browsing nearby public offers, viewing the user's own offers and orders,
 * opening a single offer or order, and paying for it. One effect reloads whenever the section, the
 * selected ids, the revision, sign-in state or location changes. It first restores any pending
 * create or case submission stored in private shared preferences, then fetches exactly one of an
 * order, an offer or a list. A second effect polls the order being paid, and both PaymentSheet
 * results and returns from the hosted page pass through PublicHandoffCheckoutPoll into
 * applyCheckoutState.
 */
package com.selvalor.android

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOrder
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun PublicHandoffScreen(
    api: SelvaLorApi,
    latitude: Double?,
    longitude: Double?,
    area: String,
    signedIn: Boolean,
    emailVerified: Boolean,
    onSignIn: () -> Unit,
    onBack: () -> Unit,
    initialSection: String = "browse",
    onChooseLocation: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember(context) keeps one preferences handle per context; entries are looked up by
    // pendingName, with "create" for a new offer and "case:<orderId>" for each order.
    val pendingPreferences = remember(context) { context.getSharedPreferences("selvalor_public_pending", Context.MODE_PRIVATE) }
    // Pending submissions restored from the preferences above.
    var pendingCreate by remember { mutableStateOf<PendingPublicSubmission?>(null) }
    var pendingCase by remember { mutableStateOf<PendingPublicSubmission?>(null) }
    // Both locks turn true as soon as a stored pending submission is found, and are cleared at the
    // start of every reload before the lookup runs again.
    var createLocked by remember { mutableStateOf(false) }
    var caseLocked by remember { mutableStateOf(false) }
    // Keyed on initialSection, so a different initialSection from the caller discards the saved
    // section and starts from the new one.
    var section by rememberSaveable(initialSection) { mutableStateOf(initialSection) }
    var offerId by rememberSaveable { mutableStateOf<String?>(null) }
    var orderId by rememberSaveable { mutableStateOf<String?>(null) }
    var offers by remember { mutableStateOf<List<PublicOffer>>(emptyList()) }
    var orders by remember { mutableStateOf<List<PublicOrder>>(emptyList()) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var offer by remember { mutableStateOf<PublicOffer?>(null) }
    var order by remember { mutableStateOf<PublicOrder?>(null) }
    var busy by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var message by rememberSaveable(stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    // revision is a key of the load effect, so bumping it forces a full reload with the same
    // section and ids.
    var revision by rememberSaveable { mutableIntStateOf(0) }
    var paymentOpen by rememberSaveable { mutableStateOf(false) }
    var hostedCheckoutActive by rememberSaveable { mutableStateOf(false) }
    // pollOrder and pollRevision are keys of the polling effect, so bumping pollRevision restarts
    // polling even for the same order.
    var pollRevision by rememberSaveable { mutableIntStateOf(0) }
    var pollOrder by rememberSaveable { mutableStateOf<String?>(null) }
    var confirming by rememberSaveable { mutableStateOf(false) }
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    // Reset whenever the incoming location changes.
    var locationConfirmed by rememberSaveable(latitude, longitude) { mutableStateOf(false) }
    var offerLatitude by rememberSaveable(latitude) { mutableStateOf(latitude) }
    var offerLongitude by rememberSaveable(longitude) { mutableStateOf(longitude) }
    // Generated once and kept across recreation, so the same value persists until it is
    // reassigned.
    var createKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // These three are keyed on orderId, so opening another order resets the case form and draws a
    // fresh caseKey; the load effect then restores any stored case for that order.
    var caseKind by rememberSaveable(orderId) { mutableStateOf("other") }
    var caseDescription by rememberSaveable(orderId) { mutableStateOf("") }
    var caseKey by rememberSaveable(orderId) { mutableStateOf(UUID.randomUUID().toString()) }
    val scroll = rememberScrollState()

    // Returning from the hosted payment page refreshes the checkout state.
    OnHostedCheckoutResume(hostedCheckoutActive) {
        // orderId is passed along so the resumed result is judged against the order currently on
        // screen.
        applyCheckoutState(PublicHandoffCheckoutPoll.onHostedCheckoutResume(checkoutState(), orderId))
    }
    val paymentCallback = PaymentSheetResultCallback { result ->
        applyCheckoutState(PublicHandoffCheckoutPoll.onPaymentSheetResult(checkoutState(), result, orderId))
    }
    // The callback sends every PaymentSheet result through the same helper as the hosted-page
    // resume path, so both payment routes end in applyCheckoutState.
    val paymentSheet = PaymentSheet.Builder(paymentCallback).build()

    // Poll the order being paid while it is still the one on screen, then clear
    // the polling state for that run.
    LaunchedEffect(pollOrder, orderId, api.currentUserId, pollRevision) {
        // This return sits before the try, so with nothing to poll the finally cleanup below does
        // not run.
        val paymentOrderId = pollOrder ?: return@LaunchedEffect
        // Captured at launch; the predicate compares the live pollRevision with it, so bumping
        // pollRevision or switching orders makes the running poll stop at its next check.
        val runRevision = pollRevision
        try {
            // Polling starts only when the paid order is still the open order and a user id is
            // present; otherwise control goes straight to the cleanup.
            if (paymentOrderId == orderId && !api.currentUserId.isNullOrBlank()) {
                PublicHandoffCheckoutPoll.runPoll(
                    paymentOrderId,
                    { orderId == paymentOrderId && pollOrder == paymentOrderId && pollRevision == runRevision },
                    { api.publicOrder(it) },
                    { order = it },
                    { message = it },
                    ::errorMessage,
                )
            }
        } finally {
            // Runs on completion, failure and cancellation alike, so even an abandoned run hands
            // its order and revision to onPollFinished, whose result decides whether
            // hostedCheckoutActive and pollOrder stay set.
            val cleaned = PublicHandoffCheckoutPoll.onPollFinished(checkoutState(), paymentOrderId, runRevision)
            hostedCheckoutActive = cleaned.hostedCheckoutActive
            pollOrder = cleaned.pollOrder
        }
    }

    LaunchedEffect(section, offerId, orderId, revision, signedIn, latitude, longitude) {
        // Everything is cleared before fetching so the previous section's list or item never
        // lingers; switching from "orders" to "mine" empties orders even if the new fetch fails.
        busy = true
        loaded = false
        message = null
        nextCursor = null
        offers = emptyList()
        orders = emptyList()
        offer = null
        order = null
        try {
            // Rehydrate pending restorable work.
            pendingCreate = null
            pendingCase = null
            createLocked = false
            caseLocked = false
            // Restoring a pending create needs both signedIn and a non-null user id, and happens
            // only in the create section.
            if (signedIn && api.currentUserId != null && section == "create") {
                pendingPreferences.getString(pendingName("create"), null)?.let { encoded ->
                    createLocked = true
                    val pending = PendingPublicSubmission.decode(encoded)
                    val json = JSONObject(pending.body)
                    // Restore the pending request's fields together with it.
                    title = json.getString("title")
                    description = json.getString("description")
                    // price_minor is held in minor units with two decimals, so 1250 becomes
                    // "12.50".
                    price = BigDecimal.valueOf(json.getLong("price_minor"), 2).toPlainString()
                    offerLatitude = json.getDouble("lat")
                    offerLongitude = json.getDouble("lng")
                    // The coordinates come from the stored request, so the location counts as
                    // confirmed without asking again.
                    locationConfirmed = true
                    pendingCreate = pending
                }
            }
            if (signedIn && api.currentUserId != null && orderId != null) {
                // Cases are stored per order, so only the opened order's pending case comes back.
                pendingPreferences.getString(pendingName("case:$orderId"), null)?.let { encoded ->
                    caseLocked = true
                    val pending = PendingPublicSubmission.decode(encoded)
                    JSONObject(pending.body).also {
                        caseKind = it.getString("kind")
                        caseDescription = it.getString("description")
                    }
                    pendingCase = pending
                }
            }
            // An opened order takes priority over an offer id and over any list; when signed out
            // with an orderId, control falls through to the when.
            if (orderId != null && signedIn) {
                order = api.publicOrder(orderId!!)
                offer = null
            } else when {
                offerId != null -> {
                    // In the "mine" section the caller's own-offer endpoint is used directly,
                    // without the public fallback.
                    offer = if (section == "mine" && signedIn) {
                        api.myPublicOffer(offerId!!)
                    } else if (signedIn) {
                        // Signed-in readers try their own offer first and fall
                        // back to the public offer.
                        api.findMyPublicOffer(offerId!!) ?: api.publicOffer(offerId!!)
                    } else {
                        api.publicOffer(offerId!!)
                    }
                    order = null
                }
                // Each list replaces the previous contents, and nextCursor holds the cursor
                // returned with the first page.
                section == "orders" && signedIn -> api.publicOrders().let {
                    orders = it.items
                    nextCursor = it.nextCursor
                }
                section == "mine" && signedIn -> api.myPublicOffers().let {
                    offers = it.items
                    nextCursor = it.nextCursor
                }
                // Browsing fetches only when both coordinates are known; without them no request
                // is made.
                section == "browse" && latitude != null && longitude != null -> api.publicOffers(latitude, longitude).let {
                    offers = it.items
                    nextCursor = it.nextCursor
                }
            }
            // Browse without coordinates stays unloaded even though nothing failed; an exception
            // anywhere above also leaves loaded false.
            loaded = section != "browse" || (latitude != null && longitude != null)
            scroll.scrollTo(0)
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            message = errorMessage(exception)
        } finally {
            // busy is cleared on every exit path, and the next run sets it again at once.
            busy = false
        }
    }

    // Every system back press goes to back() instead of the default handler.
    BackHandler { back() }

    if (confirming) {
        BrandAlertDialog(
            onDismissRequest = { confirming = false },
            {},
            {},
            {},
            {},
        )
    }

    Column(
        Modifier.fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            }

            // The checkout footer shows for the loaded offer when signed out, or
            // when a signed-in buyer may buy it.
            val checkoutOffer = offer?.takeIf { loaded && it.id == offerId }
            if (checkoutOffer != null) {
                // A seller viewing their own available offer gets canBuy false and no footer,
                // while a signed-out visitor still sees it.
                val canBuy = api.currentUserId != null && checkoutOffer.sellerId != api.currentUserId && checkoutOffer.status == "available"
                if (!signedIn || canBuy) {
                    CheckoutActionFooter {
                    }
                }
            }
    }
}
