/*
 * Turns failures from public handoff requests into user-facing feedback and parses one-time prices
 * into minor units. An error's code is checked against three sets: codes whose server message may
 * be shown, codes shown as errors rather than warnings, and codes counted as definite rejections.
 *
 * A Compose screen for browsing nearby public offers, viewing the user's own offers and orders,
 * opening a single offer or order, and paying for it. One effect reloads whenever the section, the
 * selected ids, the revision, sign-in state or location changes. It first restores any pending
 * create or case submission stored in private shared preferences, then fetches exactly one of an
 * order, an offer or a list. A second effect polls the order being paid, and both PaymentSheet
 * results and returns from the hosted page pass through PublicHandoffCheckoutPoll into
 * applyCheckoutState.
 *
 * Holds the state and helpers behind the public handoff screens. Thin accessors read and write
 * Compose state holders that the caller owns. A guarded runner launches one suspend action at a
 * time and reports failures as UiFeedback. SharedPreferences helpers keep a stable request
 * identity for each user, action and id, and save or clear one encoded PendingPublicSubmission for
 * each user and kind. Every preference helper needs a signed-in user and throws when there is
 * none.
 *
 * Builds parts of a public handoff screen: a search-location row, helpers that pick the next step
 * from coordinates, and an offer detail panel with a seller cancel action. Screen state comes in
 * as MutableState values owned by the caller. busy disables the buttons, section switches the view
 * to "create", and offer receives the result of a cancel. Cancelling runs on the caller's
 * CoroutineScope through publicHandoffScreenAct.
 *
 * Renders a public handoff order inside a column: its offer, map, status, receipt amounts, refund
 * and payout details, a single status message, and action buttons. Buttons appear only when the
 * matching PublicHandoffActions flag is set, and their callbacks hand suspend blocks to
 * publicHandoffScreenAct along with the busy, payment-open and message states they share.
 * Cancelling writes the returned order into orderState, which the caller owns.
 *
 * Two composable sections of a public handoff screen: one lists an order's support cases and
 * submits a new request, the other shows a one-time price and either asks the user to log in or
 * claims the offer. Both read and write state through MutableState holders passed in by the caller.
 * Both hand their suspend work to publicHandoffScreenAct, together with the busy, payment-open and
 * message states. Case submission goes through submitCase, which keeps the pending request in the
 * given SharedPreferences and locks the form while it is unresolved.
 *
 * Composables for a handoff support screen: a radio group for choosing an issue kind and a map of
 * the spot. The radio group holds no state of its own; the caller passes in the current kind
 * string and gets each new choice back through onSelect. The map forwards taps only when it is
 * editable.
 *
 * Composable sections of a form for listing a parking-spot hand-off: the map pin and its
 * confirmation, the title and details, and the asking price. All state lives in MutableState
 * holders owned by the caller and shared across the sections. Every input is disabled while busy
 * or createLocked is true. Any edit to the title, details, price or pin replaces createKey with a
 * fresh random UUID, so each key matches one exact set of values. Moving the pin also clears
 * locationConfirmed, so the confirmation always refers to the final pin. The caller computes the
 * validity flags, and these sections only display them.
 */
package com.selvalor.android

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.ApiError
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicHandoffActions
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOrder
import com.selvalor.android.core.SelvaLorApi
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Only these codes may show the server's own message; any other failure gets the generic text.
 */
private val publicHandoffKnownErrorCodes = setOf(
    "validation_error",
    "unauthorized",
    "forbidden",
    "email_unverified",
    "offer_unavailable",
    "self_purchase",
    "payout_unavailable",
    "handoff_unavailable",
    "payment_unavailable",
    "idempotency_conflict",
    "payment_obligation",
    "handoff_required",
    "payment_required",
    "cancellation_pending",
    "payment_pending",
    "case_exists",
    "not_found",
    "rate_limited",
)

/**
 * These codes are shown as errors; every other failure, including exceptions that are not API
 * failures, is shown as a warning.
 */
private val publicHandoffErrorSeverityCodes = setOf(
    "validation_error",
    "unauthorized",
    "forbidden",
    "email_unverified",
    "offer_unavailable",
    "self_purchase",
    "payout_unavailable",
    "idempotency_conflict",
    "not_found",
)

private val publicHandoffDefiniteRejectionCodes = setOf(
    "validation_error",
    "unauthorized",
    "forbidden",
    "email_unverified",
    "offer_unavailable",
    "idempotency_conflict",
    "case_exists",
    "not_found",
    "rate_limited",
)

// Accepts amounts such as "12", "12.5", "12.50" or ".50" with at most two decimals.
private val oneTimePricePattern = Regex("^(?:\\d+(?:\\.\\d{1,2})?|\\.\\d{1,2})$")

internal fun parseOneTimePriceMinor(raw: String): Long? {
    val normalized = raw.trim()
    if (!oneTimePricePattern.matches(normalized)) return null
    return try {
        // For example, "12.5" becomes 1250; a value too large for a Long throws and yields null.
        BigDecimal(normalized).movePointRight(2).longValueExact()
    } catch (_: Throwable) {
        null
    }
}

fun publicHandoffErrorMessage(error: Exception): UiFeedback {
    val problem: ApiError? = (error as? ApiRequestException)?.problem
    val message = if (
        problem?.code in publicHandoffKnownErrorCodes &&
        !problem?.message.isNullOrBlank()
    ) {
        // The condition already ensures problem is non-null here.
        problem!!.message
    } else {
        "We could not complete this request. Please try again or contact support."
    }
    return if (problem?.code in publicHandoffErrorSeverityCodes) UiFeedback.error(message) else UiFeedback.warning(message)
}

fun isPublicHandoffDefiniteRejection(error: Exception): Boolean =
    error is ApiRequestException && error.problem.code in publicHandoffDefiniteRejectionCodes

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
    val pendingCreateState = remember { mutableStateOf<PendingPublicSubmission?>(null) }
    var pendingCreate by pendingCreateState
    val pendingCaseState = remember { mutableStateOf<PendingPublicSubmission?>(null) }
    var pendingCase by pendingCaseState
    // Both locks turn true as soon as a stored pending submission is found, and are cleared at the
    // start of every reload before the lookup runs again.
    val createLockedState = remember { mutableStateOf(false) }
    var createLocked by createLockedState
    val caseLockedState = remember { mutableStateOf(false) }
    var caseLocked by caseLockedState
    // Keyed on initialSection, so a different initialSection from the caller discards the saved
    // section and starts from the new one.
    val sectionState = rememberSaveable(initialSection) { mutableStateOf(initialSection) }
    var section by sectionState
    val offerIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var offerId by offerIdState
    val orderIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var orderId by orderIdState
    val offersState = remember { mutableStateOf<List<PublicOffer>>(emptyList()) }
    var offers by offersState
    val ordersState = remember { mutableStateOf<List<PublicOrder>>(emptyList()) }
    var orders by ordersState
    val nextCursorState = remember { mutableStateOf<String?>(null) }
    var nextCursor by nextCursorState
    val offerState = remember { mutableStateOf<PublicOffer?>(null) }
    var offer by offerState
    val orderState = remember { mutableStateOf<PublicOrder?>(null) }
    var order by orderState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    val messageState = rememberSaveable(stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    var message by messageState
    // revision is a key of the load effect, so bumping it forces a full reload with the same
    // section and ids.
    var revision by rememberSaveable { mutableIntStateOf(0) }
    val paymentOpenState = rememberSaveable { mutableStateOf(false) }
    var paymentOpen by paymentOpenState
    val hostedCheckoutActiveState = rememberSaveable { mutableStateOf(false) }
    var hostedCheckoutActive by hostedCheckoutActiveState
    // pollOrder and pollRevision are keys of the polling effect, so bumping pollRevision restarts
    // polling even for the same order.
    var pollRevision by rememberSaveable { mutableIntStateOf(0) }
    val pollOrderState = rememberSaveable { mutableStateOf<String?>(null) }
    var pollOrder by pollOrderState
    val confirmingState = rememberSaveable { mutableStateOf(false) }
    var confirming by confirmingState
    val titleState = rememberSaveable { mutableStateOf("") }
    var title by titleState
    val descriptionState = rememberSaveable { mutableStateOf("") }
    var description by descriptionState
    val priceState = rememberSaveable { mutableStateOf("") }
    var price by priceState
    // Reset whenever the incoming location changes.
    val locationConfirmedState = rememberSaveable(latitude, longitude) { mutableStateOf(false) }
    var locationConfirmed by locationConfirmedState
    val offerLatitudeState = rememberSaveable(latitude) { mutableStateOf(latitude) }
    var offerLatitude by offerLatitudeState
    val offerLongitudeState = rememberSaveable(longitude) { mutableStateOf(longitude) }
    var offerLongitude by offerLongitudeState
    // Generated once and kept across recreation, so the same value persists until it is
    // reassigned.
    val createKeyState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var createKey by createKeyState
    // These three are keyed on orderId, so opening another order resets the case form and draws a
    // fresh caseKey; the load effect then restores any stored case for that order.
    val caseKindState = rememberSaveable(orderId) { mutableStateOf("other") }
    var caseKind by caseKindState
    val caseDescriptionState = rememberSaveable(orderId) { mutableStateOf("") }
    var caseDescription by caseDescriptionState
    val caseKeyState = rememberSaveable(orderId) { mutableStateOf(UUID.randomUUID().toString()) }
    var caseKey by caseKeyState
    val scroll = rememberScrollState()

    // The checkout fields as one value, so that the transitions of PublicHandoffCheckoutPoll can
    // read them and applyCheckoutState can write their result back.
    fun checkoutState() = PublicCheckoutState(paymentOpen, hostedCheckoutActive, pollOrder, pollRevision, message)

    fun applyCheckoutState(state: PublicCheckoutState) {
        paymentOpen = state.paymentOpen
        hostedCheckoutActive = state.hostedCheckoutActive
        pollOrder = state.pollOrder
        pollRevision = state.pollRevision
        message = state.message
    }

    // Back first closes an open order (ending its payment check) or offer, then returns to the
    // section the screen was opened with, and only then leaves the screen.
    fun back() {
        when {
            orderId != null -> {
                applyCheckoutState(PublicHandoffCheckoutPoll.onBackFromDetail(checkoutState()))
                orderId = null
            }
            offerId != null -> offerId = null
            section != initialSection -> section = initialSection
            else -> onBack()
        }
    }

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
                    ::publicHandoffScreenErrorMessage,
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
                pendingPreferences.getString(publicHandoffScreenPendingName(api, "create"), null)?.let { encoded ->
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
                pendingPreferences.getString(publicHandoffScreenPendingName(api, "case:$orderId"), null)?.let { encoded ->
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
            message = publicHandoffScreenErrorMessage(exception)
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
            { BrandTextButton(onClick = { confirming = false }) { Text("Not yet") } },
            { Text("Confirm receipt") },
            { Text("Confirm only after you have received the spot. Payout to the seller follows this confirmation.") },
            {
                BrandButton(onClick = {
                    confirming = false
                    order?.let { current ->
                        publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState) {
                            confirmHandoff(api, current.id, context, orderState)
                        }
                    }
                }) { Text("Confirm receipt") }
            },
        )
    }

    Column(
        Modifier.fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // From the tablet breakpoint up, the content keeps the readable width at the top
                // centre.
                val width = if (maxWidth < SelvaLorTabletBreakpoint) Modifier.fillMaxWidth() else Modifier.widthIn(max = SelvaLorReadableWidth).align(Alignment.TopCenter)
                // Pulling down bumps revision, which reloads the open section, offer or order.
                BrandPullToRefresh(isRefreshing = busy && !loaded, onRefresh = { if (!busy) revision += 1 }, modifier = width.fillMaxHeight()) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(scroll).padding(SelvaLorSpacing.screen),
                        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                    ) {
                        BrandBackButton(onClick = { back() })
                        val currentOrder = order
                        val currentOffer = offer
                        Text(
                            currentOrder?.offer?.title ?: currentOffer?.title ?: when (section) {
                                "create" -> "List a one-time spot"
                                "mine" -> "My one-time offers"
                                "orders" -> "One-time reservations"
                                else -> "One-time spots"
                            },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        FeedbackMessage(message)
                        if (busy && !loaded) BrandSkeletonCards(count = 2)
                        when {
                            currentOrder != null -> {
                                PublicHandoffOrderDetails(
                                    currentOrder, api, PublicHandoffActions.of(currentOrder, api.currentUserId), emailVerified,
                                    confirmingState, paymentOpenState, messageState, scope, context, hostedCheckoutActiveState,
                                    paymentSheet, busyState, pollOrderState, orderState,
                                )
                                Text("Need help with this reservation?", style = MaterialTheme.typography.titleSmall)
                                PublicHandoffCaseActions(
                                    currentOrder, caseKindState, caseKeyState, caseDescriptionState, paymentOpenState, messageState,
                                    scope, pendingPreferences, api, busyState, caseLockedState, pendingCaseState, orderState,
                                )
                            }
                            currentOffer != null -> PublicHandoffOfferDetails(
                                currentOffer, signedIn, api, paymentOpenState, messageState, scope, context, emailVerified, offerState, busyState,
                            )
                            // Everything but browsing belongs to an account.
                            !signedIn && section != "browse" -> {
                                FeedbackMessage("Sign in to continue", FeedbackKind.Info)
                                BrandButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) { Text("Log in") }
                            }
                            section == "create" -> {
                                SectionLocation(area, offerLatitudeState, offerLongitudeState, locationConfirmedState, createKeyState, onChooseLocation, busyState, createLockedState)
                                // The server takes the trimmed texts, so their byte counts decide.
                                val titleBytes = title.trim().toByteArray(Charsets.UTF_8).size
                                val detailBytes = description.trim().toByteArray(Charsets.UTF_8).size
                                val minor = parseOneTimePriceMinor(price)
                                val priceValid = minor != null && minor in 50..99_999_999
                                SectionDetails(
                                    titleState, createKeyState, title.isNotEmpty() && titleBytes !in 1..120,
                                    descriptionState, description.isNotEmpty() && detailBytes !in 1..2000, busyState, createLockedState,
                                )
                                SectionPrice(priceState, createKeyState, price.isNotEmpty() && !priceValid, busyState, createLockedState)
                                // A locked form only resends its pending submission.
                                val ready = titleBytes in 1..120 && detailBytes in 1..2000 && priceValid && locationConfirmed &&
                                    offerLatitude != null && offerLongitude != null
                                BrandButton(
                                    onClick = {
                                        publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState) {
                                            createOffer(
                                                minor, api, pendingCreateState, createKeyState, titleState, descriptionState, offerLatitudeState,
                                                offerLongitudeState, pendingPreferences, createLockedState, priceState, sectionState, offerIdState, offerState,
                                            )
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy && if (createLocked) pendingCreate != null else ready,
                                ) { Text(if (createLocked) "Retry submission" else "Submit offer") }
                            }
                            section == "browse" -> {
                                PublicHandoffLocationContent(area, onChooseLocation, loadedState, offersState, busyState)
                                if (latitude != null && longitude != null && offers.isNotEmpty()) {
                                    OneTimeDiscoveryMap(latitude, longitude, offers) { offerId = it }
                                }
                                offers.forEach { item -> OneTimeResultCard(item, enabled = !busy) { offerId = item.id } }
                                if (loaded && offers.isEmpty()) {
                                    BrandEmptyState("No one-time spots near this location yet.", "Choose location", onChooseLocation)
                                }
                            }
                            section == "mine" -> {
                                BrandOutlinedButton(onClick = { proceedOrChooseLocation(latitude, longitude, onChooseLocation, sectionState) }, enabled = !busy) {
                                    Text("List a one-time spot")
                                }
                                offers.forEach { item -> OneTimeResultCard(item, enabled = !busy) { offerId = item.id } }
                            }
                            else -> orders.forEach { item ->
                                SelvaLorCard {
                                    Text(item.offer.title, style = MaterialTheme.typography.titleSmall)
                                    ReservationStatus(item.status)
                                    BrandDetail("Total", minorMoney(item.totalMinor, item.currency))
                                    BrandTextButton(onClick = { orderId = item.id }, enabled = !busy) { Text("View reservation") }
                                }
                            }
                        }
                        // Lists load one page at a time; the next page joins the list by id.
                        val cursor = nextCursor
                        if (cursor != null && currentOrder == null && currentOffer == null) {
                            BrandOutlinedButton(
                                onClick = {
                                    publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState) {
                                        loadNextPage(api, cursor, latitude, longitude, sectionState, ordersState, nextCursorState, offersState)
                                    }
                                },
                                enabled = !busy,
                            ) { Text("Load more") }
                        }
                    }
                }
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
                        PublicHandoffFooterActions(
                            checkoutOffer, signedIn, onSignIn, emailVerified, api, paymentOpenState, messageState, scope, context,
                            offerIdState, sectionState, orderIdState, busyState, orderState, offerState,
                        )
                    }
                }
            }
    }
}

/**
 * Each get/set pair only reads or writes `.value` on a state holder passed in by the caller, so
 * every function here works on the same shared objects; a write to a Compose MutableState is seen
 * by composables that read it.
 */
private fun getPendingCreate(pendingCreate: MutableState<PendingPublicSubmission?>): PendingPublicSubmission? = pendingCreate.value

private fun setPendingCreate(pendingCreate: MutableState<PendingPublicSubmission?>, value: PendingPublicSubmission?) {
    pendingCreate.value = value
}

private fun getPendingCase(pendingCase: MutableState<PendingPublicSubmission?>): PendingPublicSubmission? = pendingCase.value

private fun setPendingCase(pendingCase: MutableState<PendingPublicSubmission?>, value: PendingPublicSubmission?) {
    pendingCase.value = value
}

private fun getCreateLocked(createLocked: MutableState<Boolean>): Boolean = createLocked.value

private fun setCreateLocked(createLocked: MutableState<Boolean>, value: Boolean) {
    createLocked.value = value
}

private fun getCaseLocked(caseLocked: MutableState<Boolean>): Boolean = caseLocked.value

private fun setCaseLocked(caseLocked: MutableState<Boolean>, value: Boolean) {
    caseLocked.value = value
}

private fun getSection(section: MutableState<String>): String = section.value

private fun setSection(section: MutableState<String>, value: String) {
    section.value = value
}

private fun getOfferId(offerId: MutableState<String>): String = offerId.value

private fun setOfferId(offerId: MutableState<String>, value: String) {
    offerId.value = value
}

private fun getOrderId(orderId: MutableState<String>): String = orderId.value

private fun setOrderId(orderId: MutableState<String>, value: String) {
    orderId.value = value
}

private fun getOffers(offers: MutableState<List<PublicOffer>>): List<PublicOffer> = offers.value

private fun setOffers(offers: MutableState<List<PublicOffer>>, value: List<PublicOffer>) {
    offers.value = value
}

private fun getOrders(orders: MutableState<List<PublicOrder>>): List<PublicOrder> = orders.value

private fun setOrders(orders: MutableState<List<PublicOrder>>, value: List<PublicOrder>) {
    orders.value = value
}

private fun getNextCursor(nextCursor: MutableState<String>): String = nextCursor.value

private fun setNextCursor(nextCursor: MutableState<String>, value: String) {
    nextCursor.value = value
}

private fun getOffer(offer: MutableState<PublicOffer?>): PublicOffer? = offer.value

private fun setOffer(offer: MutableState<PublicOffer?>, value: PublicOffer?) {
    offer.value = value
}

private fun getOrder(order: MutableState<PublicOrder?>): PublicOrder? = order.value

private fun setOrder(order: MutableState<PublicOrder?>, value: PublicOrder?) {
    order.value = value
}

private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun getLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value

private fun setLoaded(loaded: MutableState<Boolean>, value: Boolean) {
    loaded.value = value
}

private fun getMessage(message: MutableState<UiFeedback?>): UiFeedback? = message.value

private fun setMessage(message: MutableState<UiFeedback?>, value: UiFeedback?) {
    message.value = value
}

/**
 * The revision counters use MutableIntState and intValue, which hold a primitive Int without
 * boxing; the get/set pair behaves like the MutableState ones above.
 */
private fun getRevision(revision: MutableIntState): Int = revision.intValue

private fun setRevision(revision: MutableIntState, value: Int) {
    revision.intValue = value
}

private fun getPaymentOpen(paymentOpen: MutableState<Boolean>): Boolean = paymentOpen.value

private fun setPaymentOpen(paymentOpen: MutableState<Boolean>, value: Boolean) {
    paymentOpen.value = value
}

private fun getHostedCheckoutActive(hostedCheckoutActive: MutableState<Boolean>): Boolean = hostedCheckoutActive.value

private fun setHostedCheckoutActive(hostedCheckoutActive: MutableState<Boolean>, value: Boolean) {
    hostedCheckoutActive.value = value
}

private fun getPollRevision(pollRevision: MutableIntState): Int = pollRevision.intValue

private fun setPollRevision(pollRevision: MutableIntState, value: Int) {
    pollRevision.intValue = value
}

private fun getPollOrder(pollOrder: MutableState<String?>): String? = pollOrder.value

private fun setPollOrder(pollOrder: MutableState<String?>, value: String?) {
    pollOrder.value = value
}

private fun getConfirming(confirming: MutableState<Boolean>): Boolean = confirming.value

private fun setConfirming(confirming: MutableState<Boolean>, value: Boolean) {
    confirming.value = value
}

private fun getTitle(title: MutableState<String>): String = title.value

private fun setTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun getDescription(description: MutableState<String>): String = description.value

private fun setDescription(description: MutableState<String>, value: String) {
    description.value = value
}

private fun getPrice(price: MutableState<String>): String = price.value

private fun setPrice(price: MutableState<String>, value: String) {
    price.value = value
}

private fun getLocationConfirmed(locationConfirmed: MutableState<Boolean>): Boolean = locationConfirmed.value

private fun setLocationConfirmed(locationConfirmed: MutableState<Boolean>, value: Boolean) {
    locationConfirmed.value = value
}

private fun getOfferLatitude(offerLatitude: MutableState<Double?>): Double? = offerLatitude.value

private fun setOfferLatitude(offerLatitude: MutableState<Double?>, value: Double?) {
    offerLatitude.value = value
}

private fun getOfferLongitude(offerLongitude: MutableState<Double?>): Double? = offerLongitude.value

private fun setOfferLongitude(offerLongitude: MutableState<Double?>, value: Double?) {
    offerLongitude.value = value
}

private fun getCreateKey(createKey: MutableState<String>): String = createKey.value

private fun setCreateKey(createKey: MutableState<String>, value: String) {
    createKey.value = value
}

private fun getCaseKind(caseKind: MutableState<String>): String = caseKind.value

private fun setCaseKind(caseKind: MutableState<String>, value: String) {
    caseKind.value = value
}

private fun getCaseDescription(caseDescription: MutableState<String>): String = caseDescription.value

private fun setCaseDescription(caseDescription: MutableState<String>, value: String) {
    caseDescription.value = value
}

private fun getCaseKey(caseKey: MutableState<String>): String = caseKey.value

private fun setCaseKey(caseKey: MutableState<String>, value: String) {
    caseKey.value = value
}

/**
 * This is a one-line pass-through to publicHandoffErrorMessage, so the runner below has a single
 * place that maps an exception to feedback.
 */
private fun publicHandoffScreenErrorMessage(error: Exception): UiFeedback = publicHandoffErrorMessage(error)

/**
 * Runs block in scope as a single user action, with busy acting as the lock; it returns at once
 * without launching when it is refused.
 */
private fun publicHandoffScreenAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    paymentOpen: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    block: suspend () -> Unit
) {
    // Nothing starts while an earlier action is still running or while paymentOpen is true, so a
    // double tap or a tap behind an open payment step is silently ignored.
    if (getBusy(busy) || getPaymentOpen(paymentOpen)) {
        return
    }
    // busy is set on the caller's thread before launch, so a second call made before the coroutine
    // first runs is already refused by the guard.
    setBusy(busy, true)
    // Earlier feedback is cleared up front, so any message shown afterwards belongs to this
    // action.
    setMessage(message, null)
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            setMessage(message, publicHandoffScreenErrorMessage(error))
        } finally {
            setBusy(busy, false)
        }
    }
}

// Returns a request identity kept per user, action and id, creating and storing one on first use.
internal fun publicHandoffScreenKey(
    api: SelvaLorApi,
    context: Context,
    action: String,
    id: String
): String {
    // With no signed-in user, error() throws IllegalStateException("Sign in to continue"); called
    // from inside the runner, this reaches the user as feedback.
    val userId = api.currentUserId ?: error("Sign in to continue")
    val preferences = context.getSharedPreferences("selvalor_public_actions", Context.MODE_PRIVATE)
    // The user id is part of the key, so accounts on one device never share identities; for
    // example user "u1", action "create", id "o9" give the key "u1:create:o9".
    val scoped = "$userId:$action:$id"
    // Once a value is stored it is returned unchanged on every later call, so repeating the same
    // action for the same id reuses one identity.
    preferences.getString(scoped, null)?.let { return it }
    val fresh = UUID.randomUUID().toString()
    // commit() writes synchronously and returns false when it fails; check then throws, so a fresh
    // identity is never handed out unless it was persisted.
    check(preferences.edit().putString(scoped, fresh).commit()) { "Could not save request identity" }
    return fresh
}

/**
 * Builds the preference name for a pending submission as "userId:kind", e.g. "u1:case"; there is
 * no id part, so each user holds at most one pending entry per kind.
 */
private fun publicHandoffScreenPendingName(api: SelvaLorApi, kind: String): String {
    val userId = api.currentUserId ?: error("Sign in to continue")
    return "$userId:$kind"
}

/**
 * Stores value.encode() under the per-user, per-kind name in the preferences given by the caller,
 * replacing any earlier entry for that kind.
 */
internal fun publicHandoffScreenSavePending(
    pendingPreferences: SharedPreferences,
    api: SelvaLorApi,
    kind: String,
    value: PendingPublicSubmission
) {
    // As with the request identity, a commit that returns false throws "Could not save submission"
    // instead of letting the caller assume the entry was stored.
    check(
        pendingPreferences.edit()
            .putString(publicHandoffScreenPendingName(api, kind), value.encode())
            .commit()
    ) { "Could not save submission" }
}

/**
 * Removes the pending entry for the current user and kind; removing a name that is not stored
 * still commits and succeeds.
 */
internal fun publicHandoffScreenClearPending(
    pendingPreferences: SharedPreferences,
    api: SelvaLorApi,
    kind: String
) {
    // A failed commit throws "Could not clear submission", so the caller never goes on as if the
    // entry were gone.
    check(
        pendingPreferences.edit()
            .remove(publicHandoffScreenPendingName(api, kind))
            .commit()
    ) { "Could not clear submission" }
}

/**
 * Returns whatever isPublicHandoffDefiniteRejection decides for the error, under a screen-local
 * name.
 */
private fun publicHandoffScreenDefiniteRejection(error: Exception): Boolean =
    isPublicHandoffDefiniteRejection(error)

@Composable
private fun ColumnScope.PublicHandoffLocationContent(
    area: String,
    onChooseLocation: () -> Unit,
    loaded: MutableState<Boolean>,
    offers: MutableState<List<PublicOffer>>,
    busy: MutableState<Boolean>
) {
    DriverLabeledValue("Search location", area.ifBlank { "Choose an address or ZIP code" })
    // The button shows until loading finishes and, after that, only while offers exist;
    // loaded=true with an empty list hides it.
    if (!loaded.value || offers.value.isNotEmpty()) {
        BrandTextButton(onClick = onChooseLocation, enabled = !busy.value) {
            Text("Choose location", softWrap = false)
        }
    }
}

private fun proceedOrChooseLocation(
    latitude: Double?,
    longitude: Double?,
    onChooseLocation: () -> Unit,
    section: MutableState<String>
) {
    // Both coordinates must be known to go to "create"; if either is null, the user is asked to
    // choose a location instead.
    if (latitude != null && longitude != null) section.value = "create" else onChooseLocation()
}

private fun proceedOrChooseLocationFromDetail(
    latitude: Double?,
    longitude: Double?,
    onChooseLocation: () -> Unit,
    section: MutableState<String>
) {
    // Follows the same rule as proceedOrChooseLocation: with latitude 40.7 and longitude null,
    // onChooseLocation runs and section is left unchanged.
    if (latitude != null && longitude != null) section.value = "create" else onChooseLocation()
}

@Composable
private fun ColumnScope.PublicHandoffOfferDetails(
    current: PublicOffer,
    signedIn: Boolean,
    api: SelvaLorApi,
    paymentOpen: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    scope: CoroutineScope,
    context: Context,
    emailVerified: Boolean,
    offer: MutableState<PublicOffer?>,
    busy: MutableState<Boolean>
) {
    ReservationStatus(current.status)
    Text(current.description, style = MaterialTheme.typography.bodyMedium)
    PublicHandoffMap(current.latitude, current.longitude, false)
    ReceiptAmount("One-time payment", current.priceMinor, current.currency, true)
    BrandReadingPanel {
        Text("This is a one-time payment for a parking arrangement. No subscription is created.")
        Text("SelvaLor does not promise that a specific parking spot is available, work, or remain available.")
    }
    BrandDisclosure("See policy") {
        Text("Payments are one-time per alert where available. Unknown acceptance outcomes are reviewed before payment.")
    }
    // The seller may withdraw their own offer while it is still open.
    if (signedIn && api.currentUserId != null && current.sellerId == api.currentUserId && current.status in setOf("pending_review", "available", "claimed")) {
        // The button is disabled while busy is true, so a second cancel cannot start during one
        // that is running.
        BrandTextButton(onClick = { scope.cancelOffer(api, current, context, offer, busy, paymentOpen, message) }, enabled = !busy.value) { Text("Cancel offer") }
    }
    if (signedIn && current.sellerId != api.currentUserId && current.status == "available" && !emailVerified) {
        // This shows only to a signed-in user who is not the seller, on an available offer, while
        // their email is unverified.
        FeedbackMessage("Verify your email before reserving this spot.", FeedbackKind.Warning)
    }
}

private fun CoroutineScope.cancelOffer(
    api: SelvaLorApi,
    current: PublicOffer,
    context: Context,
    offer: MutableState<PublicOffer?>,
    busy: MutableState<Boolean>,
    paymentOpen: MutableState<Boolean>,
    message: MutableState<UiFeedback?>
) {
    // withdrawOffer puts the offer the server returns into offer.value, and the shared
    // busy, paymentOpen and message states are handed to publicHandoffScreenAct.
    publicHandoffScreenAct(this, busy, paymentOpen, message) {
        withdrawOffer(api, current, context, offer)
    }
}

// Cancels the order through the shared action runner and stores the updated order.
private fun publicHandoffCancel(
    api: SelvaLorApi,
    order: PublicOrder,
    context: Context,
    orderState: MutableState<PublicOrder?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>
) {
    // Building the call as a block lets it run later in the shared runner instead of during
    // composition. Any screen reading orderState then shows the server's returned order.
    val block: suspend () -> Unit = {
        cancelOrder(api, order, context, orderState)
    }
    publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState, block)
}

@Composable
fun ColumnScope.PublicHandoffOrderDetails(
    order: PublicOrder,
    api: SelvaLorApi,
    actions: PublicHandoffActions,
    emailVerified: Boolean,
    confirmingState: MutableState<Boolean>,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>,
    scope: CoroutineScope,
    context: Context,
    hostedCheckoutActiveState: MutableState<Boolean>,
    paymentSheet: PaymentSheet,
    busyState: MutableState<Boolean>,
    pollOrderState: MutableState<String?>,
    orderState: MutableState<PublicOrder?>,
) {
    Text(order.offer.description)
    PublicHandoffMap(order.offer.latitude, order.offer.longitude)
    ReservationStatus(order.status)
    ReceiptAmount("Subtotal", order.subtotalMinor, order.currency)
    ReceiptAmount("Tax", order.taxMinor, order.currency)
    HorizontalDivider()
    ReceiptAmount("Total", order.totalMinor, order.currency, emphasized = true)
    BrandDetail("Payment", order.paymentStatus.replace('_', ' '))
    // Rows are skipped when the refund status is "none". Raw values are grouped into buyer-facing
    // labels, so "queued" shows "Awaiting confirmation", and any unlisted value falls through to
    // "Status unavailable".
    if (order.refundStatus != "none") BrandDetail("Refund", when (order.refundStatus) {
        "pending", "queued", "creating" -> "Awaiting confirmation"; "succeeded" -> "Confirmed"; "failed", "exception" -> "Needs review"; else -> "Status unavailable"
    })
    // Payout rows appear only when the signed-in user is the seller. A null sellerPayoutMinor
    // skips the amount row but keeps the status row.
    if (order.sellerId == api.currentUserId) {
        order.sellerPayoutMinor?.let { BrandDetail("Original seller amount", minorMoney(it, order.currency)) }
        BrandDetail("Payout status", order.payoutStatus.replace('_', ' '))
    }
    // The else-if chain shows at most one message, so the order of branches matters. The paid
    // branch that requires handoffAllowed must come before the plain paid branch. For example,
    // status "paid" with no confirmation and handoffAllowed false falls through to the warning.
    if (order.status == "cancellation_pending") FeedbackMessage("Cancellation requested. One-time payment or refund confirmation is still pending. Do not receive the spot; pull down for updates or contact support.", FeedbackKind.Warning)
    else if (order.status == "cancelled" && order.refundStatus == "succeeded") FeedbackMessage("Cancelled. Full refund confirmed.", FeedbackKind.Success)
    else if (order.status == "paid" && order.handoffConfirmedAt == null && order.handoffAllowed) FeedbackMessage("Payment confirmed. The buyer can confirm receipt after receiving the spot.", FeedbackKind.Success)
    else if (order.status == "paid" && order.handoffConfirmedAt == null) FeedbackMessage("Receipt confirmation is unavailable. Review one-time payment or refund status, or contact support.", FeedbackKind.Warning)
    else if (order.status == "payment_due" && order.handoffConfirmedAt != null) FeedbackMessage("This received spot has an outstanding one-time payment. Complete payment or contact support.", FeedbackKind.Warning)
    else if (order.status == "payment_due") FeedbackMessage("One-time payment is required before receiving the spot. The exact location remains visible above.", FeedbackKind.Info)
    if (order.sellerId == api.currentUserId && order.status == "paid") {
        // Before receipt is confirmed, sellers see the waiting rule. After it is confirmed, they
        // see the eligibility time in the device's time zone, or nothing if payoutEligibleAt is
        // null.
        if (order.handoffConfirmedAt == null) FeedbackMessage("Payout waits for the buyer to confirm receipt and at least 24 hours after payment.", FeedbackKind.Info)
        else order.payoutEligibleAt?.let { BrandDetail("Payout eligible after", it.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, h:mm a z"))) }
        if (order.supportHold) FeedbackMessage("Payout is on hold while support reviews this reservation.", FeedbackKind.Warning)
    }
    // This only sets confirmingState to true and calls no API here. It needs a verified email and
    // no action in progress.
    if (actions.confirmHandoff) BrandButton({ setConfirming(confirmingState, true) }, enabled = !getBusy(busyState) && emailVerified, modifier = Modifier.fillMaxWidth(), content = {
        Text("Confirm receipt")
    })
    // Pay is disabled while busy, while a payment is already open, or while pollOrderState holds a
    // value. It is also disabled if the email is unverified. Status "payment_pending" relabels it
    // "Continue payment".
    if (actions.pay) BrandButton(
        onClick = { publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState) { startCheckout(api, order, context, paymentSheet, paymentOpenState, hostedCheckoutActiveState, messageState) } },
        enabled = !getBusy(busyState) && !getPaymentOpen(paymentOpenState) && getPollOrder(pollOrderState) == null && emailVerified,
        modifier = Modifier.fillMaxWidth(),
        content = { Text(if (order.status == "payment_pending") "Continue payment" else "Pay now") },
    )
    // Only the busy state gates cancelling, so it works without a verified email. A null paidAt
    // selects the plain cancel label instead of the refund wording.
    if (actions.cancelClaim) BrandTextButton(
        onClick = { publicHandoffCancel(api, order, context, orderState, scope, busyState, paymentOpenState, messageState) },
        enabled = !getBusy(busyState)
    ) { Text(if (order.paidAt == null) "Cancel reservation" else "Cancel and request full refund") }
}

/**
 * Renders each existing case with its kind (underscores shown as spaces), its status and any
 * customer update, then the form for a new request.
 */
@Composable
private fun ColumnScope.PublicHandoffCaseActions(
    current: PublicOrder,
    caseKindState: MutableState<String>,
    caseKeyState: MutableState<String>,
    caseDescriptionState: MutableState<String>,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>,
    scope: CoroutineScope,
    pendingPreferences: SharedPreferences,
    api: SelvaLorApi,
    busyState: MutableState<Boolean>,
    caseLockedState: MutableState<Boolean>,
    pendingCaseState: MutableState<PendingPublicSubmission?>,
    orderState: MutableState<PublicOrder?>,
) {
    // These delegates write straight into the caller's states, so every assignment below changes
    // state the caller owns.
    var caseKind by caseKindState
    var caseKey by caseKeyState
    var caseDescription by caseDescriptionState
    val busy by busyState
    var caseLocked by caseLockedState
    // Read at composition time, so submitCase and the button's enabled check use the pending
    // submission as of this composition.
    val pendingCase by pendingCaseState
    current.cases.forEach { item ->
        BrandDetail(item.kind.replace('_', ' '), item.status)
        item.customerUpdate?.let { update ->
            Text(update)
        }
    }
    // Changing the kind or the description starts a new request key.
    PublicHandoffSupportKindRadioGroup(
        selectedKind = caseKind,
        enabled = !busy && !caseLocked,
        onSelect = {
            caseKind = it
            caseKey = UUID.randomUUID().toString()
        },
    )
    BrandOutlinedTextField(
        value = caseDescription,
        onValueChange = {
            caseDescription = it
            caseKey = UUID.randomUUID().toString()
        },
        label = { Text("What needs help?") },
        enabled = !busy && !caseLocked,
        modifier = Modifier.fillMaxWidth(),
    )
    // The lock is set only by submitCase, so it stays on until a submission is confirmed or
    // definitely rejected.
    if (caseLocked) {
        FeedbackMessage("This request is awaiting confirmation. Retry to check its result.", FeedbackKind.Warning)
    }
    // The current pending submission and key go to submitCase. Success clears the description and
    // reports it; a failure reaches the message through the runner.
    val sendCase: suspend () -> Unit = {
        submitCase(
            pendingPreferences, api, current, pendingCaseState, caseKeyState, caseKindState,
            caseDescriptionState, caseLockedState, messageState, orderState,
        )
    }
    // A locked form can be retried only when a pending submission exists. For example, "  hi  "
    // trims to 2 bytes and is accepted, while a blank description trims to 0 bytes. 2000 copies of
    // "é" make 4000 bytes and are rejected.
    BrandButton(
        onClick = { publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState, sendCase) },
        // The trimmed description must be 1 to 2000 UTF-8 bytes long.
        enabled = !busy && (!caseLocked || pendingCase != null) && caseDescription.trim().toByteArray(Charsets.UTF_8).size in 1..2000,
    ) {
        Text(if (caseLocked) "Retry request" else "Send request")
    }
}

/**
 * Shows the offer's one-time price, then a log-in button when signed out or a pay button when
 * signed in.
 */
@Composable
private fun ColumnScope.PublicHandoffFooterActions(
    current: PublicOffer,
    signedIn: Boolean,
    onSignIn: () -> Unit,
    emailVerified: Boolean,
    api: SelvaLorApi,
    paymentOpenState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>,
    scope: CoroutineScope,
    context: Context,
    offerIdState: MutableState<String?>,
    sectionState: MutableState<String>,
    orderIdState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    orderState: MutableState<PublicOrder?>,
    offerState: MutableState<PublicOffer?>,
) {
    val busy by busyState
    // The price is passed in minor units along with its currency.
    ReceiptAmount("One-time price", current.priceMinor, current.currency)
    if (!signedIn) {
        BrandButton(
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text("Log in")
        }
    } else {
        // Paying needs a verified email and a current user id on the api, and is blocked while
        // busy.
        BrandButton(
            onClick = {
                publicHandoffScreenAct(scope, busyState, paymentOpenState, messageState) {
                    // The claimed order replaces the offer, the section switches to "orders" and
                    // the order id is kept, so the order opens for payment.
                    runClaimPublicOffer(api, current, context, orderState, offerIdState, offerState, sectionState, orderIdState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && emailVerified && api.currentUserId != null,
        ) {
            Text("Pay and create private handoff")
        }
    }
}

// Radio group for choosing the kind of handoff support.
@Composable
fun PublicHandoffSupportKindRadioGroup(
    selectedKind: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // selectableGroup makes accessibility services treat the options as one radio group.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
    ) {
        // The first string in each pair is the key passed to onSelect and compared with
        // selectedKind; the label is only displayed. If selectedKind matches no key, no option
        // shows as selected.
        listOf(
            "handoff_not_received" to "Spot not received",
            "location_unavailable" to "Location unavailable",
            "payment_issue" to "Payment issue",
            "other" to "Other",
        ).forEach { (kind, label) ->
            // Shared by the radio button and its clickable label.
            val onClick = remember(onSelect, kind) { { onSelect(kind) } }
            // isTraversalGroup keeps each button and its label together in screen-reader order.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { isTraversalGroup = true },
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button and the label share one onClick, so tapping either selects the kind;
                // enabled = false disables both.
                RadioButton(
                    selected = selectedKind == kind,
                    onClick = onClick,
                    enabled = enabled,
                )
                // The label fills the rest of the row, is at least 48dp tall to give a usable
                // touch target, and reports itself as a selected or unselected radio button.
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics { selected = selectedKind == kind }
                        .clickable(
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = onClick,
                        )
                        .wrapContentHeight(Alignment.CenterVertically),
                )
            }
        }
    }
}

// Map of the spot; when editable, tapping it picks a location.
@Composable
private fun PublicHandoffMap(
    latitude: Double,
    longitude: Double,
    editable: Boolean = false,
    onPick: (Double, Double) -> Unit = { _, _ -> },
) {
    // onPick is passed only when editable; otherwise the map gets null.
    StaticParkingMap(
        latitude = latitude,
        longitude = longitude,
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(SelvaLorControlShape),
        zoom = 17,
        onPick = if (editable) onPick else null,
    )
    // The hint appears only when map taps are forwarded.
    if (editable) {
        Text("Tap the map to select the exact spot location.")
    }
}

@Composable
private fun ColumnScope.SectionLocation(
    area: String,
    offerLatitude: MutableState<Double?>,
    offerLongitude: MutableState<Double?>,
    locationConfirmed: MutableState<Boolean>,
    createKey: MutableState<String>,
    onChooseLocation: () -> Unit,
    busy: MutableState<Boolean>,
    createLocked: MutableState<Boolean>,
) {
    Text("List the location or hand-off of an available spot with one-time payment. This does not sell parking ownership or ongoing access rights.")
    val selectedLatitude = offerLatitude.value
    val selectedLongitude = offerLongitude.value
    BrandDetail("Location", area)
    // The map appears only once both coordinates are non-null. Until then, the caller's
    // onChooseLocation is the only way to get a pin, and after that, picking moves to the map's
    // onPick.
    if (selectedLatitude != null && selectedLongitude != null) {
        PublicHandoffMap(
            latitude = selectedLatitude,
            longitude = selectedLongitude,
            editable = !busy.value && !createLocked.value,
            onPick = { latitude, longitude ->
                offerLatitude.value = latitude
                offerLongitude.value = longitude
                // A moved pin needs a fresh confirmation and a new create key.
                locationConfirmed.value = false
                createKey.value = UUID.randomUUID().toString()
            },
        )
    } else {
        BrandButton(onClick = onChooseLocation, enabled = !busy.value && !createLocked.value) {
            Text("Choose location on map")
        }
    }
    // Reads the state holders directly, so it reflects the same coordinates as the locals above
    // within this composition.
    val mapReady = offerLatitude.value != null && offerLongitude.value != null
    // The checkbox is enabled only when a pin exists, so a confirmation can't be set without
    // coordinates. Toggling it leaves createKey unchanged, unlike the other edits.
    BrandCheckbox(
        checked = locationConfirmed.value,
        onCheckedChange = { locationConfirmed.value = it },
        label = "I confirm this spot location.",
        enabled = !busy.value && !createLocked.value && mapReady,
    )
    // The hint shows only when a pin exists but is unconfirmed. With no pin, the choose-location
    // button is the only prompt.
    if (!locationConfirmed.value && mapReady) {
        Text(
            text = "Confirm the map pin above before submitting.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ColumnScope.SectionDetails(
    title: MutableState<String>,
    createKey: MutableState<String>,
    titleInvalid: Boolean,
    description: MutableState<String>,
    descInvalid: Boolean,
    busy: MutableState<Boolean>,
    createLocked: MutableState<Boolean>,
) {
    BrandOutlinedTextField(
        value = title.value,
        onValueChange = {
            title.value = it
            createKey.value = UUID.randomUUID().toString()
        },
        label = { Text("Spot title") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !createLocked.value,
        singleLine = true,
        supportingText = {
            Text(
                if (titleInvalid) {
                    "Title must be 1 to 120 UTF-8 bytes."
                } else {
                    "Up to 120 bytes."
                },
            )
        },
        isError = titleInvalid,
    )
    BrandOutlinedTextField(
        value = description.value,
        onValueChange = {
            description.value = it
            createKey.value = UUID.randomUUID().toString()
        },
        label = { Text("Spot details") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !createLocked.value,
        supportingText = {
            Text(
                if (descInvalid) {
                    "Spot details must be 1 to 2000 UTF-8 bytes."
                } else {
                    "Include spot access or landmark notes."
                },
            )
        },
        isError = descInvalid,
    )
}

@Composable
private fun ColumnScope.SectionPrice(
    price: MutableState<String>,
    createKey: MutableState<String>,
    priceInvalid: Boolean,
    busy: MutableState<Boolean>,
    createLocked: MutableState<Boolean>,
) {
    BrandOutlinedTextField(
        value = price.value,
        onValueChange = {
            price.value = it
            createKey.value = UUID.randomUUID().toString()
        },
        label = { Text("Asking price") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !createLocked.value,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        supportingText = {
            Text(
                if (priceInvalid) {
                    "Enter \$0.50 to \$999,999.99 USD (up to 2 decimal places)."
                } else {
                    "Between \$0.50 and \$999,999.99 USD."
                },
            )
        },
        isError = priceInvalid,
    )
    // The stated rates add up to 18%, for example $1.80 on a $10.00 price if both apply to the
    // asking price.
    Text("Seller fees: 15% commission and 3% processing. Payout requires the buyer to confirm receipt and at least 24 hours after payment, subject to support holds.")
}

