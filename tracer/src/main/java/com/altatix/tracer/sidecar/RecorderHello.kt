package com.altatix.tracer.sidecar

// Hello line sent by a recorder: protocol header, then who the recorder is.
data class RecorderHello(
    val type: String = "",
    val protocol: Int = 0,
    val token: String = "",
    val kind: String = "",
    val connection: String = "",
    val name: String = "",
    val root: String = "",
    val urls: List<String> = emptyList(),
    val pid: Long = 0L,
    val version: String = "",
    val runtime: String = "",
    val capabilities: List<String> = emptyList(),
    val note: String? = null,
    val tag: String? = null,
) {
    // Copy for the host: the token is dropped and every other text field is length-capped.
    fun forHost(): RecorderHello =
        copy(
            token = "",
            kind = kind.take(24),
            connection = connection.take(80),
            name = name.take(200),
            root = root.take(1000),
            urls = urls.take(8).map { it.take(300) },
            version = version.take(40),
            runtime = runtime.take(80),
            capabilities = capabilities.take(16).map { it.take(40) },
            note = note?.take(400),
            tag = tag?.take(80),
        )
}
