/*
 * The colour tones a branded section can take, such as Blue.
 */
package com.selvalor.android

enum class BrandSectionTone {
    Neutral,
    Blue,
    Teal,
    Amber
}
