/*
 * Gives seven runtime kinds as lowercase string constants rather than an enum.
 */
package com.altatix.tracer.protocol

object RuntimeKind {
    const val JVM = "jvm"
    const val NODE = "node"
    const val PYTHON = "python"
    const val GO = "go"
    const val RUST = "rust"
    const val BROWSER = "browser"
    const val NATIVE = "native"
}
