package com.altatix.tracer.recording

import com.altatix.client.response.RecordingResponse

/**
 * An armed recording: the recording itself, the env to launch the application with, and the
 * agent and tool settings that go with it.
 */
data class ArmedRecording(
    val recording: RecordingResponse,
    val env: Map<String, String>,
    val agent: String?,
    val include: List<String>,
    val nodeImport: String?,
    val pythonPath: String?,
    val goTool: List<String>,
    val lldbDriver: String?,
)
