/*
 * Timber tree that appends log lines to garvotia.log in the app's files directory through a
 * java.util.logging FileHandler. Each Timber call maps its Android priority to a logging Level and
 * builds a record whose message starts with the padded tag. The formatter then prefixes the date
 * and a one-letter level code.
 */
package net.garvotia.core.domain.timber

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord

class FileTimberTree(context: Context, private val minLogLevel: Int = Log.VERBOSE) :
    DebugTimberTree() {

    /**
     * Limit of 1,000,000 bytes, a single file, and appending to existing content across restarts.
     */
    private val fileHandler: FileHandler =
        FileHandler(getFile(context).absolutePath, 1_000_000, 1, true)
    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.ENGLISH)

    init {
        fileHandler.formatter = object : Formatter() {
            override fun format(logRecord: LogRecord?): String {
                // Output looks like "date | D/tag | message"; the level code comes from mapping
                // the Level back, so VERBOSE and unknown priorities both print V/.
                return "${dateFormat.format(logRecord?.millis)} | ${
                    logLevelToLogLevelName(
                        logRecord?.level
                    )
                }${logRecord?.message}\n"
            }
        }
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= minLogLevel
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val logLevel = priorityToLogLevel(priority)
        // A null tag prints as "null", and the throwable is appended only by its toString.
        var extended = "${tag?.padEnd(23) } | $message"
        t?.let { extended += " | $t" }
        val logRecord = LogRecord(logLevel, extended)
        fileHandler.publish(logRecord)
    }

    private fun priorityToLogLevel(priority: Int): Level {
        return when (priority) {
            Log.DEBUG -> Level.FINE
            Log.INFO -> Level.INFO
            Log.WARN -> Level.WARNING
            Log.ERROR, Log.ASSERT -> Level.SEVERE
            Log.VERBOSE -> Level.FINER
            else -> Level.FINEST
        }
    }

    private fun logLevelToLogLevelName(level: Level?): String {
        return when (level) {
            Level.FINE -> "D/"
            Level.INFO -> "I/"
            Level.WARNING -> "W/"
            Level.SEVERE -> "E/"
            else -> "V/"
        }
    }

    companion object {
        fun getFile(context: Context): File {
            return File(context.filesDir, "garvotia.log")
        }
    }

}
