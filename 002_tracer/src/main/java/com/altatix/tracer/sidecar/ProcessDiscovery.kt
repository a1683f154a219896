package com.altatix.tracer.sidecar

import com.altatix.process.LocalProcesses
import com.altatix.process.Processes

// Local process listing with default settings.
internal val PROCESSES: Processes = LocalProcesses()
