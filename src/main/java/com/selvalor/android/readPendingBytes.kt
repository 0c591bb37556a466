/*
 * Reads a whole file into memory on the IO dispatcher; errors propagate.
 */
package com.selvalor.android

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun readPendingBytes(path: String): ByteArray =
    withContext(Dispatchers.IO) { File(path).readBytes() }
