/*
 * Defines the protocol operation names as compile-time string constants, one per operation, with
 * values written in lowercase and hyphenated.
 */
package com.altatix.tracer.protocol

object Op {
  const val HELLO: String = "hello"
  const val PROCESSES: String = "processes"
  const val ATTACH: String = "attach"
  const val DETACH: String = "detach"
  /**
   * Its value matches the `launch` request whose reply carries the Launch recipe.
   */
  const val LAUNCH: String = "launch"
  const val START: String = "start"
  const val COLLECT: String = "collect"
  const val RECORDER_SEND: String = "recorder-send"
  const val INSTRUMENT: String = "instrument"
  const val OPEN_WEB: String = "open-web"
  const val SHUTDOWN: String = "shutdown"
}
