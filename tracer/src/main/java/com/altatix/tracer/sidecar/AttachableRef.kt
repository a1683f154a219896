package com.altatix.tracer.sidecar

import com.altatix.tracer.adapter.jvm.JvmSampleAdapter

// Supplies the attachable JVM processes (pid to description) from the sample adapter.
internal class AttachableRef : Function0<Map<Long, String>> by JvmSampleAdapter.Companion::attachable
