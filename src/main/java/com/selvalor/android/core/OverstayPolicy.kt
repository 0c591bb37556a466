/*
 * Holds overstay rule terms: grace minutes, block length, and whether started blocks are charged.
 */
package com.selvalor.android.core

data class OverstayPolicy(val version: String, val graceMinutes: Int, val blockMinutes: Int, val startedBlockCharged: Boolean)
