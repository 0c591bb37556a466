/*
 * Validates host-entered private instructions and serializes them trimmed; blank input throws
 * IllegalArgumentException with a user-facing message.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class HostPrivateInstructionsInput(val instructions: String) {
    fun toJson(): JSONObject {
        require(instructions.isNotBlank()) { "Enter private access instructions before saving." }
        return JSONObject().put("private_access_instructions", instructions.trim())
    }
}
