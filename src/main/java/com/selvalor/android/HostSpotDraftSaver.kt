/*
 * Saves a host's new spot draft from form fields held in Compose MutableState values. save()
 * converts the price, dimension and vehicle-type inputs, then sends one HostSpotDraftInput through
 * the api. On success it shows feedback, clears most inputs and reloads properties and spots
 * through hostManagerRefresh. The busy flag is true for the whole call. Every failure except coroutine
 * cancellation ends as feedback anchored at the spot draft section.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.HostSpotDraftInput
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SpotDimensions
import com.selvalor.android.core.VehicleLimits
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class HostSpotDraftSaver(
    private val api: SelvaLorApi,
    private val propertyId: String,
    private val busy: MutableState<Boolean>,
    private val hourlyPrice: MutableState<String>,
    private val dailyPrice: MutableState<String>,
    private val weeklyPrice: MutableState<String>,
    private val monthlyPrice: MutableState<String>,
    private val overstayHourlyPrice: MutableState<String>,
    private val lengthFt: MutableState<String>,
    private val lengthIn: MutableState<String>,
    private val widthFt: MutableState<String>,
    private val widthIn: MutableState<String>,
    private val overheadObstruction: MutableState<Boolean>,
    private val clearanceFt: MutableState<String>,
    private val clearanceIn: MutableState<String>,
    private val permittedTypes: MutableState<Set<String>>,
    private val areaPosition: MutableState<String>,
    private val accessType: MutableState<String>,
    private val accessPreview: MutableState<String>,
    private val hostRules: MutableState<String>,
    private val publicSpotName: MutableState<String>,
    private val message: MutableState<UiFeedback?>,
    private val feedbackAnchorName: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val properties: MutableState<List<JSONObject>>,
    private val spots: MutableState<List<JSONObject>>,
    private val loaded: MutableState<Boolean>,
) {
    suspend fun save() {
        busy.value = true
        try {
            val hourly = parseOneTimePriceMinor(hourlyPrice.value)
            val daily = parseOneTimePriceMinor(dailyPrice.value)
            val weekly = parseOneTimePriceMinor(weeklyPrice.value)
            val monthly = parseOneTimePriceMinor(monthlyPrice.value)
            // When overstay parses to null, the hourly amount is used instead. If both are null,
            // or the result is zero or negative, require throws.
            val overstay =
                parseOneTimePriceMinor(overstayHourlyPrice.value) ?: hourly
            // The IllegalArgumentException from require falls into the generic Exception branch,
            // so the user sees the combined guidance text, not this message.
            require(overstay != null && overstay > 0) {
                "Provide an hourly overstay basis."
            }
            val dimensions = parseSpotDimensionsInput(
                lengthFt.value,
                lengthIn.value,
                widthFt.value,
                widthIn.value,
                overheadObstruction.value,
                clearanceFt.value,
                clearanceIn.value,
            )
            val limits = VehicleLimits(permittedTypes.value)
            // Results are unused; only the conversion itself runs here.
            dimensions.toJson()
            limits.toJson()
            // This is the only server call. Every value above is computed first, so an exception
            // from any earlier step stops the request before anything is sent.
            api.createHostSpot(
                HostSpotDraftInput(
                    propertyId,
                    areaPosition.value,
                    accessType.value,
                    accessPreview.value,
                    hostRules.value,
                    hourly,
                    "USD",
                    dimensions,
                    limits,
                    daily,
                    weekly,
                    monthly,
                    overstay,
                    publicSpotName.value,
                ),
            )
            // Feedback and the field reset run only after createHostSpot returns, so a failed save
            // leaves the form as typed for correction.
            showFeedback(
                message,
                feedbackAnchorName,
                UiFeedback.success("Spot draft saved. Availability and SelvaLor publication review are still required."),
                HostFeedbackAnchor.SPOT_DRAFT,
            )
            publicSpotName.value = ""
            accessPreview.value = ""
            hostRules.value = ""
            hourlyPrice.value = ""
            dailyPrice.value = ""
            weeklyPrice.value = ""
            monthlyPrice.value = ""
            overstayHourlyPrice.value = ""
            lengthFt.value = ""
            // Inch fields return to "0" while feet fields are emptied. areaPosition and accessType
            // are left as they are and carry over to the next draft.
            lengthIn.value = "0"
            widthFt.value = ""
            widthIn.value = "0"
            overheadObstruction.value = false
            clearanceFt.value = ""
            clearanceIn.value = "0"
            permittedTypes.value = emptySet()
            // Reloads properties and spots once the draft exists, sharing this saver's message and
            // anchor state.
            hostManagerRefresh(
                api,
                refreshing,
                properties,
                spots,
                message,
                feedbackAnchorName,
                loaded,
            )
        } catch (cause: ApiRequestException) {
            // Server-reported problems show their own message at the spot draft anchor.
            showFeedback(message, feedbackAnchorName, UiFeedback.error(cause.problem.message), HostFeedbackAnchor.SPOT_DRAFT)
        } catch (cause: CancellationException) {
            // Must come before the generic catch; otherwise coroutine cancellation would be
            // swallowed as a form error.
            throw cause
        } catch (_: Exception) {
            showFeedback(
                message,
                feedbackAnchorName,
                UiFeedback.error(
                    "Enter position, access, rules, at least one positive period price, " +
                        "usable dimensions, conditional clearance, and at least one permitted vehicle type.",
                ),
                HostFeedbackAnchor.SPOT_DRAFT,
            )
        } finally {
            // Runs on every path, including cancellation, so busy is cleared whenever save exits.
            busy.value = false
        }
    }
}

/**
 * Reads the dimension fields as whole feet and inches. Clearance is read only when there is an
 * overhead obstruction and is otherwise left out. Text that is not a whole number throws
 * NumberFormatException; the ranges are checked by SpotDimensions.toJson.
 */
internal fun parseSpotDimensionsInput(
    lengthFt: String,
    lengthIn: String,
    widthFt: String,
    widthIn: String,
    overheadObstruction: Boolean,
    clearanceFt: String,
    clearanceIn: String,
): SpotDimensions = SpotDimensions(
    lengthFt.trim().toInt(),
    lengthIn.trim().toInt(),
    widthFt.trim().toInt(),
    widthIn.trim().toInt(),
    overheadObstruction,
    if (overheadObstruction) clearanceFt.trim().toInt() else null,
    if (overheadObstruction) clearanceIn.trim().toInt() else null,
)
