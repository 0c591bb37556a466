/*
 * Renders the opening step of listing a parking space: a scrollable column with a back button and
 * a titled section. The typed address, the chosen address selection and two camera revision
 * counters sit in saveable state, so they survive configuration changes and process recreation.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi

@Composable
fun HostEntryScreen(api: SelvaLorApi, pricing: String, onBack: () -> Unit, onContinue: (AddressSelection) -> Unit) {
    var address by rememberSaveable { mutableStateOf("") }
    // Saved through nullableAddressSelectionSaver so the nullable selection, which stays null
    // until one is picked, is restored after recreation.
    var selected by rememberSaveable(stateSaver = nullableAddressSelectionSaver) { mutableStateOf<AddressSelection?>(null) }
    var cameraRevision by rememberSaveable { mutableIntStateOf(0) }
    var appliedCameraRevision by rememberSaveable { mutableIntStateOf(0) }
    // Applying imePadding inside the scrolling column keeps the content scrollable above the
    // on-screen keyboard.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(SelvaLorSpacing.screen), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)) {
        BrandBackButton(onBack)
        // Only the exact value "one_time" selects the one-time title; any other pricing string,
        // including an empty one, shows the general title.
        BrandSection(if (pricing == "one_time") "List a one-time spot" else "List a parking space") {
        }
    }
}
