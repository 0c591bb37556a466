/*
 * Holds the state and helpers behind the public handoff screens. Thin accessors read and write
 * Compose state holders that the caller owns. A guarded runner launches one suspend action at a
 * time and reports failures as UiFeedback. SharedPreferences helpers keep a stable request
 * identity for each user, action and id, and save or clear one encoded PendingPublicSubmission for
 * each user and kind. Every preference helper needs a signed-in user and throws when there is
 * none.
 */
package com.selvalor.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.PublicOrder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun getPollOrder(pollOrder: MutableState<String>): String = pollOrder.value

private fun setPollOrder(pollOrder: MutableState<String>, value: String) {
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
private fun publicHandoffScreenKey(
    api: SelvaLorApi,
    context: Context,
    action: String,
    id: String
): String {
    // With no signed-in user, error() throws IllegalStateException("Sign in to continue"); called
    // from inside the runner, this reaches the user as feedback.
    val userId = api.getCurrentUserId() ?: error("Sign in to continue")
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
    val userId = api.getCurrentUserId() ?: error("Sign in to continue")
    return "$userId:$kind"
}

/**
 * Stores value.encode() under the per-user, per-kind name in the preferences given by the caller,
 * replacing any earlier entry for that kind.
 */
private fun publicHandoffScreenSavePending(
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
private fun publicHandoffScreenClearPending(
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
