/*
 * Ten icon keys, with ordinals from FIND at 0 to PLUS at 9.
 */
package com.selvalor.android

enum class BrandIcon { FIND, RESERVATIONS, HOST, ACCOUNT, CAR, PIN, CLOCK, DIRECTIONS, SHIELD, PLUS }
