/*
 * Remembers what a "Near me" tap asked for while the location permission prompt is open, so the
 * answer can carry on with that request.
 */
package com.selvalor.android

class PendingLocationPermission(val searchAfterLocate: Boolean)
