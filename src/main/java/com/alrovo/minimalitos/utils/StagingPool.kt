package com.alrovo.minimalitos.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reuses direct, native-order buffers for frame staging.
 */
object StagingPool {
    private val free = mutableListOf<ByteBuffer>()

    /** A cleared buffer of at least bytes capacity, taken from the pool or newly allocated. */
    fun acquire(bytes: Int): ByteBuffer {
        synchronized(free) {
            // First fit, so a 1 KB request may take a much larger buffer.
            val idx = free.indexOfFirst { it.capacity() >= bytes }
            if (idx >= 0) return free.removeAt(idx).apply { clear() }
        }
        // Allocated outside the lock. A miss only costs one more allocation.
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
    }

    fun release(buffer: ByteBuffer) {
        // Checked by identity, so releasing one buffer twice keeps a single copy in the pool.
        synchronized(free) { if (free.none { it === buffer }) free.add(buffer) }
    }
}
