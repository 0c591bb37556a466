/*
 * Deletes a file on the IO dispatcher; thrown errors become a failed Result.
 */
package com.selvalor.android

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePendingPath(path: String): Result<Boolean> = withContext(Dispatchers.IO) {
    runCatching { File(path).delete() }
}
