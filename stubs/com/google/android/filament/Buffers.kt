// Stand-in helper for Filament's buffer uploads: the byte size of what a java.nio buffer holds.
package com.google.android.filament

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.DoubleBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

internal fun Buffer.remainingBytes(): Int = remaining() * when (this) {
    is ByteBuffer -> 1
    is ShortBuffer, is CharBuffer -> 2
    is DoubleBuffer, is LongBuffer -> 8
    else -> 4
}
