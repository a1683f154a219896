package com.altatix.tracer.sidecar

import kotlin.system.exitProcess

// Entry point: runs the sidecar over stdin/stdout.
fun main() {
  // Blocks in run over stdin/stdout; a normal return always exits with status 0.
  Sidecar(System.`in`, System.out).run()
  // Exit explicitly once the relay returns.
  exitProcess(0)
}
