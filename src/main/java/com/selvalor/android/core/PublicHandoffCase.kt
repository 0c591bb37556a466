/*
 * One support case on a public order as PublicHandoffDecoder reads it; customerUpdate is null until
 * support has written one.
 */
package com.selvalor.android.core

import java.time.Instant

data class PublicHandoffCase(
    val id: String,
    val kind: String,
    val status: String,
    val description: String,
    val customerUpdate: String?,
    val createdAt: Instant,
)
