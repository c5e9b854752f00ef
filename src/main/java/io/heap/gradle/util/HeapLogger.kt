/*
 * Levels compare by declaration order, so NONE drops every message and TRACE lets all of them
 * through; the object keeps one level shared by every caller.
 */
package io.heap.gradle.util

import org.gradle.api.logging.Logging

/**
 * The plugin's log levels, from the quietest to the most verbose.
 */
enum class LogLevel {
    NONE,
    ERROR,
    INFO,
    DEBUG,
    TRACE
}

/**
 * Prints the plugin's messages through Gradle's logging. A message is printed only when
 * [logLevel] is at or above its level; info and debug messages go to the lifecycle output, so
 * they show in a normal build.
 */
object HeapLogger {
    private val logger = Logging.getLogger("Heap")

    /**
     * Volatile makes a level set on one thread visible to the others; the default INFO drops debug
     * messages.
     */
    @Volatile
    var logLevel: LogLevel = LogLevel.INFO

    fun error(message: String) {
        if (logLevel >= LogLevel.ERROR) {
            logger.error("Heap: $message")
        }
    }

    fun info(message: String) {
        if (logLevel >= LogLevel.INFO) {
            logger.lifecycle("Heap: $message")
        }
    }

    fun debug(message: String) {
        if (logLevel >= LogLevel.DEBUG) {
            logger.lifecycle("Heap: $message")
        }
    }
}
