/*
 * Lists the app's screens; SelvaLorApp switches between them.
 */
package com.selvalor.android

internal enum class Page { DISCOVER, WHEN, RESULTS, DETAIL, PUBLIC, ACCOUNT, HOST, HOST_ENTRY, HOST_MANAGER, HOST_BOOKINGS, BOOK, BOOKINGS, PASS, NOTICES }
