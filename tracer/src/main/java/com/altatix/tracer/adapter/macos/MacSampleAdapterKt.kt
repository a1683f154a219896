@file:JvmName("MacSampleAdapterKt")

package com.altatix.tracer.adapter.macos

import com.altatix.process.LocalProcesses
import com.altatix.process.Processes

/**
 * One process runner shared by every sampler in this module.
 */
internal val PROCESSES: Processes = LocalProcesses()
