/*
 * Private pairs of top-level functions that read and write the current value of a Compose state
 * holder supplied by the caller. No state lives here: the caller creates and owns every holder and
 * passes it in on each call, so the same function works on any holder of the matching type. Each
 * setter simply overwrites the value, and because the write goes through Compose snapshot state,
 * composables that read that holder are scheduled to recompose.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.QuoteRecord
import org.json.JSONObject

/**
 * The holder is nullable, so passing null to the setter clears the stored string rather than
 * failing.
 */
private fun acknowledgedConfirmation(holder: MutableState<String?>) = holder.value
private fun setAcknowledgedConfirmation(holder: MutableState<String?>, value: String?) { holder.value = value }
/**
 * The setter swaps in a whole new list reference. Changing a JSONObject element in place never
 * writes to the holder, so Compose is not told that anything changed.
 */
private fun vehicles(holder: MutableState<List<JSONObject>>) = holder.value
private fun setVehicles(holder: MutableState<List<JSONObject>>, value: List<JSONObject>) { holder.value = value }
private fun vehiclesLoaded(holder: MutableState<Boolean>) = holder.value
private fun setVehiclesLoaded(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * Unlike the plain Boolean holders, this holder is a Boolean? and has three states: true, false,
 * and null.
 */
private fun addVehicleExpanded(holder: MutableState<Boolean?>) = holder.value
private fun setAddVehicleExpanded(holder: MutableState<Boolean?>, value: Boolean?) { holder.value = value }
private fun selectedVehicle(holder: MutableState<String?>) = holder.value
private fun setSelectedVehicle(holder: MutableState<String?>, value: String?) { holder.value = value }
/**
 * The quote and booking holders store whole record objects. The setter replaces the reference, and
 * null leaves the holder empty.
 */
private fun quote(holder: MutableState<QuoteRecord?>) = holder.value
private fun setQuote(holder: MutableState<QuoteRecord?>, value: QuoteRecord?) { holder.value = value }
private fun booking(holder: MutableState<BookingRecord?>) = holder.value
private fun setBooking(holder: MutableState<BookingRecord?>, value: BookingRecord?) { holder.value = value }
private fun bookingId(holder: MutableState<String?>) = holder.value
private fun setBookingId(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun pollRequestId(holder: MutableState<String?>) = holder.value
private fun setPollRequestId(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun holdId(holder: MutableState<String?>) = holder.value
private fun setHoldId(holder: MutableState<String?>, value: String?) { holder.value = value }
/**
 * The holder is a nullable Long, so null stands for no value instead of a sentinel number such as
 * zero.
 */
private fun holdExpiresAtEpoch(holder: MutableState<Long?>) = holder.value
private fun setHoldExpiresAtEpoch(holder: MutableState<Long?>, value: Long?) { holder.value = value }
private fun holdKey(holder: MutableState<String?>) = holder.value
private fun setHoldKey(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun checkoutKey(holder: MutableState<String?>) = holder.value
private fun setCheckoutKey(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun paymentPending(holder: MutableState<Boolean>) = holder.value
private fun setPaymentPending(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
private fun hostedCheckoutUrl(holder: MutableState<String?>) = holder.value
private fun setHostedCheckoutUrl(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun hostedCheckoutStarted(holder: MutableState<Boolean>) = holder.value
private fun setHostedCheckoutStarted(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * A MutableIntState is read and written through intValue. This keeps the count as a primitive Int,
 * so reads and writes avoid boxing.
 */
private fun pollRevision(holder: MutableIntState) = holder.intValue
private fun setPollRevision(holder: MutableIntState, value: Int) { holder.intValue = value }
private fun checkoutReviewRequired(holder: MutableState<Boolean>) = holder.value
private fun setCheckoutReviewRequired(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * The setter takes null, which clears the stored UiFeedback value.
 */
private fun message(holder: MutableState<UiFeedback?>) = holder.value
private fun setMessage(holder: MutableState<UiFeedback?>, value: UiFeedback?) { holder.value = value }
private fun busy(holder: MutableState<Boolean>) = holder.value
private fun setBusy(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * The text holders are non-null Strings, so a caller must pass a String and cannot pass null to
 * these setters.
 */
private fun calendarUnitsText(holder: MutableState<String>) = holder.value
private fun setCalendarUnitsText(holder: MutableState<String>, value: String) { holder.value = value }
private fun extensionMinutesText(holder: MutableState<String>) = holder.value
private fun setExtensionMinutesText(holder: MutableState<String>, value: String) { holder.value = value }
private fun plate(holder: MutableState<String>) = holder.value
private fun setPlate(holder: MutableState<String>, value: String) { holder.value = value }
private fun state(holder: MutableState<String>) = holder.value
private fun setState(holder: MutableState<String>, value: String) { holder.value = value }
private fun make(holder: MutableState<String>) = holder.value
private fun setMake(holder: MutableState<String>, value: String) { holder.value = value }
private fun model(holder: MutableState<String>) = holder.value
private fun setModel(holder: MutableState<String>, value: String) { holder.value = value }
private fun color(holder: MutableState<String>) = holder.value
private fun setColor(holder: MutableState<String>, value: String) { holder.value = value }
private fun vehicleType(holder: MutableState<String>) = holder.value
private fun setVehicleType(holder: MutableState<String>, value: String) { holder.value = value }
/**
 * Instant is immutable, so the held time changes only when the setter stores a new Instant.
 */
private fun clockNow(holder: MutableState<java.time.Instant>) = holder.value
private fun setClockNow(holder: MutableState<java.time.Instant>, value: java.time.Instant) { holder.value = value }
