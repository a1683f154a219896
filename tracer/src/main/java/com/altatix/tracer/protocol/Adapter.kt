/*
 * Holds the string ids of the two sample adapters as constants.
 */
package com.altatix.tracer.protocol

object Adapter {
    const val JVM_SAMPLE = "jvm-sample"
    const val NATIVE_SAMPLE = "native-sample"
}
