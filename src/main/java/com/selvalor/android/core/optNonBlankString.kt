/*
 * Reads an optional text field, treating a missing key, JSON null and blank text alike as absent.
 */
package com.selvalor.android.core

import org.json.JSONObject

fun JSONObject.optNonBlankString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)
