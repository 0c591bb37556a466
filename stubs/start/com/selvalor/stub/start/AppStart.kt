/*
 * The local start of the app: Robolectric stands in for the device that hosts MainActivity, and the
 * replacement API server (stubs/api) stands in for https://service.example. It launches the app,
 * prints what the screen shows (the Compose semantics tree as text), taps through onboarding, prints
 * the app's first page, and saves a screenshot of it when Robolectric's native graphics work here.
 * Run it with the README's start command; `mvn test` leaves it out, since its name is no test's.
 */
package com.selvalor.stub.start

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.selvalor.android.MainActivity
import com.selvalor.stub.api.ApiServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: ApiServer

    @Before fun startServer() { server = ApiServer.start() }

    @After fun stopServer() = server.stop()

    @Test fun start() {
        println("== SelvaLor: first screen\n" + rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
        rule.onNodeWithText("Skip").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        println("== SelvaLor: after onboarding\n" + rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
        val out = File("target/screenshots/start.png")
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            var result: Int? = null
            shadowOf(Looper.getMainLooper()).idle()
            PixelCopy.request(rule.activity.window, Rect(0, 0, view.width, view.height), bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            check(result == PixelCopy.SUCCESS) { "PixelCopy result: $result" }
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("== screenshot: ${out.absolutePath}") }
            .onFailure { println("== no screenshot (native graphics unavailable here): ${it.message}") }
    }
}
