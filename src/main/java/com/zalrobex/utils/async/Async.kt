package com.zalrobex.utils.async

import android.os.Handler
import android.os.Looper

/**
 * Runs the task on a background thread.
 */
internal fun doAsync(task: () -> Unit) {
    // A new thread per task, so tasks run in no set order.
    Thread(task).start()
}

/**
 * Posts the block to the main thread.
 */
internal fun uiThread(block: () -> Unit) {
    // Never runs inline, even when called on the main thread.
    Handler(Looper.getMainLooper()).post(block)
}
