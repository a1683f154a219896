/*
 * Launches the sidecar command with stderr inherited from this process; any launch failure becomes
 * TracerException 503.
 */
package com.altatix.tracer.host

import com.altatix.tracer.TracerException

internal fun startSidecarProcess(command: List<String>): Process = try {
    ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
} catch (e: Exception) {
    throw TracerException(503, "Could not start the tracer: ${e.message}")
}
