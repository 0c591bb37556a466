/*
 * The colour tones a branded section can take, such as Blue.
 */
package com.selvalor.android

internal enum class BrandSectionTone {
    Neutral,
    Blue,
    Teal,
    Amber
}
