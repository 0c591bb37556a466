/*
 * Reads a spot's private instructions; editing is allowed only when status is "draft".
 */
package com.selvalor.android.core

import org.json.JSONObject

fun privateInstructionsFromOwnerSpot(spot: JSONObject): String = spot.getString("private_access_instructions")

fun canEditPrivateInstructions(spot: JSONObject): Boolean = spot.optString("status") == "draft"
