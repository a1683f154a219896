package com.altatix.tracer.recording

/**
 * Finishes a Recording as "incomplete" if it is still in the "stopping" state.
 */
internal class IncompleteRecordingFinisher(
    private val recording: Recording,
    private val recorder: DefaultExecutionRecorder
) {
    suspend fun run() {
        // Any state other than "stopping" leaves the recording untouched.
        if (recording.state == "stopping") {
            recorder.finish(recording, "incomplete")
        }
    }
}
