/*
 * Frame of a top-level page: a full-size surface whose title names the pane for accessibility
 * services, so a page change is announced by its title. The page draws its own headings.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics

@Composable
internal fun AppScaffold(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize().semantics { paneTitle = title },
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(Modifier.fillMaxSize()) { content() }
    }
}
