/*
 * Holds fixed composable lambdas as values of one object, so each is created once and the same
 * instance is reused wherever it is passed.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsHostHomeScreen {
    /**
     * This and the next two lambdas draw the same call, ParkingTabIcon(1, true).
     */
    val `lambda$_1867748675`: @Composable () -> Unit = { ParkingTabIcon(1, true) }

    val `lambda$1294469922`: @Composable () -> Unit = { ParkingTabIcon(1, true) }

    val `lambda$602483482`: @Composable () -> Unit = { ParkingTabIcon(1, true) }

    val `lambda$716133062`: @Composable () -> Unit = { ParkingTabIcon(3, true) }

    val `lambda$584056729`: @Composable () -> Unit = { ParkingTabIcon(2, true) }

    /**
     * These lambdas need a RowScope receiver, so they fit row-content slots.
     */
    val `lambda$1726218100`: @Composable RowScope.() -> Unit = { Text("Retry earnings") }

    val `lambda$1050293494`: @Composable RowScope.() -> Unit = { Text("List a parking space") }
}
