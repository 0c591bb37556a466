/*
 * Thrown when a quote lacks server-determined taxes; catchable as IllegalArgumentException.
 */
package com.selvalor.android.core

class IncompleteQuoteException : IllegalArgumentException("The server has not determined taxes for this quote.")
