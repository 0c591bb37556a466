/*
 * The three results a public payment sheet can report.
 */
package com.selvalor.android

enum class PublicPaymentSheetOutcome { COMPLETED, CANCELED, FAILED }
