/*
 * Loads and shows a listing photo inside a shaped surface, and falls back to a drawn placeholder
 * with a status label. ListingPhoto first filters the reference through isPublicPhotoReference. A
 * keyed LaunchedEffect then fetches the bytes, through the owner API for media paths or over a
 * plain HTTPS connection, and decodes them off the main thread with downsampling. The result lands
 * in remembered state as a bitmap or a failure flag. Each recomposition reads that state to choose
 * between the image and ListingPhotoPlaceholder, whose label reflects a missing, failed or pending
 * load.
 */
package com.selvalor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.isPublicPhotoReference

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a listing photograph when a public reference is available, and a placeholder otherwise.
 */
@Composable
fun ListingPhoto(
    reference: String?,
    description: String,
    ownerApi: SelvaLorApi? = null,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    photoHeight: Dp? = null,
    shape: Shape = SelvaLorControlShape,
) {
    // A reference that fails isPublicPhotoReference is treated like null: nothing is fetched and
    // the placeholder reports that no photo is available.
    val allowedReference = reference?.takeIf(::isPublicPhotoReference)
    // Both state holders use the same keys as the effect, so a new reference or API drops the old
    // bitmap and failure flag before the next load starts.
    var bitmap by remember(allowedReference, ownerApi) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(allowedReference, ownerApi) { mutableStateOf(false) }

    // The effect restarts whenever the filtered reference or the API changes, cancelling any load
    // still running. With no reference it returns at once and leaves the state untouched.
    LaunchedEffect(allowedReference, ownerApi) {
        val reference = allowedReference ?: return@LaunchedEffect
        try {
            val bytes = if (ownerApi != null) {
                // With an owner API only the path of the reference is used. Its last segment must
                // be a UUID in 8-4-4-4-12 hex form under /v1/media/; otherwise require throws and
                // the catch below marks the load as failed.
                val path = URI(reference).path
                val mediaId = path.substringAfterLast('/')
                require(
                    path.startsWith("/v1/media/") &&
                        Regex(
                            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
                        ).matches(mediaId)
                )
                ownerApi.listingPhoto(mediaId)
            } else withContext(Dispatchers.IO) {
                // A relative reference resolves against a fixed HTTPS base, while an absolute one
                // keeps its own host. Either way the result must be HTTPS and carry no user info.
                val url = URI("https://listings.example").resolve(reference)
                require(url.scheme == "https" && url.userInfo == null)
                val connection = url.toURL().openConnection() as HttpURLConnection
                try {
                    // Redirects are not followed, so any 3xx response fails the HTTP_OK check
                    // below instead of loading from another location.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // The size is checked before each write, which caps the body at 8 MiB.
                            // A stream one byte over throws rather than being truncated.
                            require(output.size() + count <= 8 * 1024 * 1024)
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                } finally {
                    // Runs on success and failure alike, after the stream is consumed or an
                    // exception is thrown.
                    connection.disconnect()
                }
            }
            bitmap = withContext(Dispatchers.Default) {
                // The first pass reads only the dimensions and allocates no pixels. Unreadable
                // data leaves the sizes non-positive, so the require below fails.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0)
                // Downsample so the longer side stays within 1024 px.
                var sample = 1
                // For example, a 4000 by 3000 image gives 4000, 2000, then 1000 after integer
                // division. The sample ends at 4, and the decoded bitmap is about 1000 by 750.
                while (max(bounds.outWidth, bounds.outHeight) / sample > 1_024) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                // A null result from the real decode becomes an exception, so the load ends in the
                // failed state rather than with a null bitmap.
                requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
            }
        } catch (cause: CancellationException) {
            // Cancellation from a restarted or departed effect is rethrown so it is not recorded
            // as a failed load.
            throw cause
        } catch (_: Exception) {
            // Any other error, including a failed require check, switches the label to
            // unavailable; the bitmap stays null.
            failed = true
        }
    }

    // Copied to a local val so the smart cast to non-null holds inside the lambdas below.
    val loadedBitmap = bitmap
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // An explicit photoHeight wins. Otherwise compact mode gets 104 dp, and a container at
        // least 500 dp wide gets 196 dp rather than 144 dp.
        val height = photoHeight ?: if (compact) {
            104.dp
        } else if (maxWidth >= 500.dp) {
            196.dp
        } else {
            144.dp
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            if (loadedBitmap != null) {
                Image(
                    bitmap = loadedBitmap.asImageBitmap(),
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                ListingPhotoPlaceholder(
                    label = when {
                        // Order matters: a missing reference comes first. The loading text shows
                        // while a reference exists and neither a bitmap nor a failure has been
                        // recorded.
                        allowedReference == null -> "No photo available"
                        failed -> "Photo unavailable"
                        else -> "Loading photo…"
                    },
                    compact = compact,
                )
            }
        }
    }
}

/**
 * Draws a small framed-picture icon with the label as text below it. The compact form drops the
 * text and gives the label to the icon as its content description instead.
 */
@Composable
private fun ListingPhotoPlaceholder(label: String, compact: Boolean) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(
            modifier = Modifier
                .size(if (compact) 22.dp else 32.dp)
                .semantics { if (compact) contentDescription = label },
        ) {
            // All geometry is proportional to the canvas, so the icon scales between 22 dp and 32
            // dp. The stroke width stays fixed in dp.
            val strokeWidth = 1.75.dp.toPx()
            drawRoundRect(
                color = colors.primary,
                topLeft = Offset(size.width * 0.08f, size.height * 0.14f),
                size = Size(size.width * 0.84f, size.height * 0.72f),
                cornerRadius = CornerRadius(3.dp.toPx()),
                style = Stroke(width = strokeWidth),
            )
            drawCircle(
                color = colors.primary,
                radius = size.width * 0.08f,
                center = Offset(size.width * 0.31f, size.height * 0.37f),
            )
            // Both lines meet at 59% width and 44% height, forming a single peak.
            drawLine(
                color = colors.primary,
                start = Offset(size.width * 0.20f, size.height * 0.72f),
                end = Offset(size.width * 0.59f, size.height * 0.44f),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = colors.primary,
                start = Offset(size.width * 0.59f, size.height * 0.44f),
                end = Offset(size.width * 0.82f, size.height * 0.66f),
                strokeWidth = strokeWidth,
            )
        }
        if (!compact) {
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}
