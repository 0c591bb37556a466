/*
 * Glyph keys for SelvaLorGlyph, each drawn with one of the brand vector icons: MyLocation with the
 * pin and Search with the magnifier.
 */
package com.selvalor.android

enum class SelvaLorIcon(internal val brandIcon: BrandIcon) {
    MyLocation(BrandIcon.PIN),
    Search(BrandIcon.FIND)
}
