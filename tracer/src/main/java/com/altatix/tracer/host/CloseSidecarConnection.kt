/*
 * Closes a sidecar connection by delegating to its own close method.
 */
package com.altatix.tracer.host

private fun closeSidecarConnection(connection: SidecarConnection) {
    connection.close()
}
