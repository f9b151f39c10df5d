/*
 * Wraps a Runnable, logging any Exception it throws via sysPrint instead of propagating it.
 */
package com.zenretra.facesdk.handler

import com.zenretra.facesdk.utils.log.sysPrint

class SafeRunnable(private val runnable: Runnable) : Runnable {

    override fun run() {
        try {
            runnable.run()
        } catch (e: Exception) {
            e.sysPrint()
        }
    }
}
