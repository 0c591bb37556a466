/*
 * Lists the app's screens; the enum is private, so only this file sees it.
 */
package com.selvalor.android

private enum class Page { DISCOVER, WHEN, RESULTS, DETAIL, PUBLIC, ACCOUNT, HOST, HOST_ENTRY, HOST_MANAGER, HOST_BOOKINGS, BOOK, BOOKINGS, PASS, NOTICES }
