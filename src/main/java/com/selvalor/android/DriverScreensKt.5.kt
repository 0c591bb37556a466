/*
 * Builds the driver's support-case screen: a form that files a new case with optional camera, file
 * or secure-receipt attachments, followed by a list of the driver's earlier cases. All state lives
 * in remembered Compose variables inside SupportCasePanel, and the attachment flows write back
 * into it through setter lambdas. Submission and paging both go through SelvaLorApi. The case list
 * is fetched whenever the session's user changes, fetched again from the first page after each
 * successful submission, and extended by cursor on demand.
 */
package com.selvalor.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * load with a null cursor replaces the list, and with a cursor appends to it, de-duplicating by id
 * so the first copy wins: cases a,b plus page b,c gives a,b,c. A blank or literal "null"
 * next_cursor becomes null, which hides the load-more button. take returns early when no bitmap
 * was captured, and fills an empty description with the uploaded file's name. Once submitted is
 * true, the form is replaced by a confirmation chip for as long as this composable stays
 * remembered.
 */
@Composable
fun SupportCasePanel(api: SelvaLorApi, session: DriverSession, selectedTab: Int, activity: ParkingActivity?, onIntent: DriverIntentHandler) { val scope = rememberCoroutineScope(); val context = LocalContext.current; var description by remember { mutableStateOf("") }; var kind by remember { mutableStateOf("support") }; var key by remember { mutableStateOf("") }; var photo by remember { mutableStateOf("") }; var photoBytes by remember { mutableStateOf<ByteArray?>(null) }; var photoMime by remember { mutableStateOf("image/jpeg") }; var photoKey by remember { mutableStateOf("") }; var submitted by remember { mutableStateOf(false) }; var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf<UiFeedback?>(null) }; var cases by remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var cursor by remember { mutableStateOf<String?>(null) }; suspend fun load(next: String? = null) { val body = api.supportCases(next); val array = body.getJSONArray("items"); val page = (0 until array.length()).map { array.getJSONObject(it) }; val merged = (if (next == null) page else cases + page).distinctBy { it.getString("id") }; cases = merged; cursor = body.optString("next_cursor").takeIf { it.isNotBlank() && it != "null" } }; val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) scope.launch { uploadPickedDocument(context, uri, { busy = it }, { photoBytes = it }, { photoMime = it }, { photoKey = it }, { photo = it }, { message = it }) } }; suspend fun take() { val bitmap = capturedDocumentBitmap() ?: return; message = uiFeedback("camera.processing"); val file = uploadCameraDocumentBitmap(api, session, context, bitmap, { photoBytes = it }, { photoMime = it }, { photoKey = it }, { photo = it }, { message = it }, "support-case"); if (description.isBlank() && file != null) description = file }; val camera = rememberDocumentCamera(context) { scope.launch { take() } }; fun start() { message = uiFeedback("camera.opening"); scope.launch { take() } }; LaunchedEffect(session.userId) { load(null) }; SectionCard(L10n.text("dashboard.support"), L10n.text("dashboard.supportSubtitle")) { when (submitted) { true -> ResultChip(L10n.text("dashboard.supportCasesTitle"), "•", GreenSoft, GreenDark, Icons.Rounded.CheckCircle); else -> {
// Looks up each English label in the map from LocalRpStrings, falling back to the English text
// itself when no translation exists.
val rpMap = LocalRpStrings.current; val t = { en: String -> rpMap[en] ?: en }
Text(
    t(
        "Describe the issue, add a small photo if useful, and SelvaLor will route it to the finance/admin team."
    ),
    color = MutedStone
);
// A blank case type is sent as "support". The send button further down is enabled only while
// nothing is busy and the description holds non-blank text. A successful send clears the text
// fields, reloads the first page and reports case.sent. A failure shows the error's message, or
// case.failed when it has none, and busy is cleared in finally either way.
OutlinedTextField(kind, { kind = it }, label = { Text(t("Case type")) }, singleLine = true, modifier = Modifier.fillMaxWidth()); Spacer(Modifier.height(10.dp)); OutlinedTextField(description, { description = it }, label = { Text(t("Issue details")) }, modifier = Modifier.fillMaxWidth().height(120.dp)); Spacer(Modifier.height(10.dp)); FreeReceiptDocumentActions(session.userId, busy, { mode ->
							scope.launch {
								// Feedback is set before the action runs, so the user sees it
								// while the picker, camera or secure upload opens.
								message = when (mode) {
									// start() has already set the camera-opening feedback, so this
									// branch hands back the current message unchanged.
									FreeReceiptAction.Camera -> { start(); message }
									FreeReceiptAction.File -> uiFeedback("file.picker.opening")
									FreeReceiptAction.Secure -> uiFeedback("finance.secure.receipt.opening")
								}
								when (mode) {
									FreeReceiptAction.Camera -> camera.start()
									FreeReceiptAction.File -> picker.launch("*/*")
									// A null reference leaves the description and the opening
									// feedback as they were. A returned reference becomes the
									// description when that is blank, and otherwise goes on a new
									// line: "Gate broken" plus R1 gives "Gate broken\nR1".
									FreeReceiptAction.Secure -> uploadSecureFinanceReceipt(session.userId, api, "support-case") { uploading -> busy = uploading }?.let { reference ->
										description = if (description.isBlank()) reference else "$description\n$reference"
										message = uiFeedback("finance.secure.receipt.attached")
									}
								}
							}
						}); message?.let { Spacer(Modifier.height(10.dp)); LocalizedMessageText(it, color = RedDanger) }; Spacer(Modifier.height(12.dp)); Button({ scope.launch { busy = true; try { api.createSupportCase(kind.ifBlank { "support" }, description, key, activity?.id, activity?.reservationId, "immediate"); submitted = true; description = ""; key = ""; photo = ""; photoKey = ""; load(null); message = uiFeedback("case.sent") } catch (error: Throwable) { message = uiFeedback(error.message ?: "case.failed") } finally { busy = false } } }, enabled = !busy && description.isNotBlank(), modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.buttonColors(RedDanger)) {
	// The label is the same translated text whether or not a case has been sent.
	Icon(Icons.AutoMirrored.Rounded.Send, null); Spacer(Modifier.width(8.dp)); Text(submitted.let { t("Send case") })
} } } }; Spacer(Modifier.height(10.dp))
// A second lookup for the case-list card, built the same way as the form's.
val rpCases = LocalRpStrings.current; val t = { en: String -> rpCases[en] ?: en }
SectionCard(
    t("My support cases"),
    t("Sent requests, refunds, and fraud reviews.")
) {
    // An empty list, including before the first load returns, shows the placeholder text instead
    // of rows.
    if (cases.isEmpty()) Text(
        t("No support cases yet."),
        color = MutedStone
    )
    else cases.take(10).forEach { row ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // optString yields an empty string for a missing kind or status, so the chip still
            // renders.
            ResultChip(
                row.optString("kind"),
                row.optString("status"),
                GreenSoft,
                GreenDark,
                Icons.Rounded.Assignment
            )
            Column(Modifier.weight(1f)) {
                Text(
                    row.optString("description"),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A missing or blank admin_response shows the waiting text instead.
                Text(
                    row.optString("admin_response").ifBlank { t("Waiting for finance/admin response.") },
                    color = MutedStone,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // Shown only while the server has reported a further cursor. Passing that cursor makes load
    // append the next page instead of replacing the list.
    if (cursor != null) Button(
        { scope.launch { load(cursor) } },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp)
    ) {
        Text(t("Load 10 more cases"))
    }
} }
