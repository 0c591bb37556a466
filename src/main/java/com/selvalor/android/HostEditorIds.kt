/*
 * Groups nullable spot ids for photo editing, private editing and selection.
 */
package com.selvalor.android

internal data class HostEditorIds(
    val photoEditorSpotId: String?,
    val privateEditorSpotId: String?,
    val selectedSpotId: String?,
)
