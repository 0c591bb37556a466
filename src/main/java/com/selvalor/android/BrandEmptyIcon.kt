/*
 * Four icon keys, with ordinals from CAR at 0 to BELL at 3.
 */
package com.selvalor.android

enum class BrandEmptyIcon { CAR, CALENDAR, HOUSE, BELL }
