/*
 * Text for a failed API call: the server's own message, or the app's remote_error text when the
 * server sent none.
 */
package com.selvalor.android

import android.content.Context
import com.selvalor.android.core.ApiRequestException

internal fun localizedApiMessage(context: Context, error: ApiRequestException): String =
    error.problem.message.ifBlank { context.getString(R.string.remote_error) }
