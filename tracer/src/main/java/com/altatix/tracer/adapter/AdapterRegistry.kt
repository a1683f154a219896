package com.altatix.tracer.adapter

import com.altatix.tracer.adapter.browser.BrowserAdapter
import com.altatix.tracer.adapter.go.GoAdapter
import com.altatix.tracer.adapter.jvm.JvmSampleAdapter
import com.altatix.tracer.adapter.macos.MacSampleAdapter
import com.altatix.tracer.adapter.node.NodeInspectorAdapter
import com.altatix.tracer.adapter.planned.PlannedAdapter
import com.altatix.tracer.adapter.python.PythonLaunchAdapter
import com.altatix.tracer.adapter.rust.RustAdapter

/**
 * Built-in adapters in claim order. A process is claimed by the first adapter that recognizes it,
 * so specific adapters must precede any generic fallback.
 */
class AdapterRegistry(
    val adapters: List<TraceAdapter>,
) {
    /**
     * The first match in list order wins, and the result is null when no adapter recognizes the
     * process.
     */
    fun claim(process: ProcessCandidate): TraceAdapter? = adapters.find { it.recognizes(process) }

    /**
     * If two adapters share an id, only the earlier one is ever returned.
     */
    fun byId(id: String): TraceAdapter? = adapters.find { it.id == id }

    /** Adapters that could actually trace something. */
    fun usable(): List<TraceAdapter> = adapters.filter { it.unavailable == null }

    companion object {
        /**
         * A fresh list is built on each call. Entry order is claim order, so moving an adapter up
         * lets it take processes a later one would also recognize.
         */
        fun default(): AdapterRegistry =
            AdapterRegistry(
                listOf(
                    JvmSampleAdapter(),
                    NodeInspectorAdapter(),
                    // Bun and Deno are listed but not yet traced; see the reason below.
                    PlannedAdapter(
                        "bun-deno-inspector",
                        runtime = "node",
                        executables = setOf("bun", "deno"),
                        reason = "Bun and Deno need adapters of their own (Bun's inspector speaks WebKit's " +
                            "protocol; Deno opens its inspector only at launch). Not built yet.",
                    ),
                    PythonLaunchAdapter(),
                    GoAdapter(),
                    BrowserAdapter(),
                    RustAdapter(),
                    MacSampleAdapter(),
                ),
            )
    }
}
