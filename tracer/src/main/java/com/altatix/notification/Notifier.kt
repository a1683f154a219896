/*
 * Notifier.begin turns a Work description into a Running handle, which the caller ends with done,
 * cancelled or failed. NONE hands back UNTOLD, whose methods do nothing.
 */
package com.altatix.notification

/**
 * Where long work is told to the user. The embedding program brings its own; [NONE] tells nobody.
 */
fun interface Notifier {
    fun begin(work: Work): Running

    companion object {
        val NONE = Notifier { Running.UNTOLD }
    }
}

/** What a view opens to show the work. */
data class Link(val view: String, val params: Map<String, String> = emptyMap())

data class Work(val id: String, val kind: String, val root: String?, val link: Link)

/** One piece of work that was begun; it ends one of three ways. */
interface Running {
    fun done(message: String)

    fun cancelled()

    fun failed(reason: String)

    companion object {
        /** Work nobody is told about. */
        val UNTOLD: Running = object : Running {
            override fun done(message: String) {}

            override fun cancelled() {}

            override fun failed(reason: String) {}
        }
    }
}

/**
 * of falls back to the class's simple name when there is no message, so a bare
 * IllegalStateException gives "IllegalStateException".
 */
object FailureReason {
    /** What the user is told of [error]. */
    fun of(error: Throwable): String = error.message ?: error::class.java.simpleName
}
