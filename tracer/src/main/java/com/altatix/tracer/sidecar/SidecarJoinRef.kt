/*
 * Exposes Sidecar.join as a three-argument function by delegating every call.
 */
package com.altatix.tracer.sidecar


internal class SidecarJoinRef(sidecar: Sidecar) :
    Function3<String, AgentHello, AgentSource, Unit> by sidecar::join
