/*
 * Builds a text listing of every file and folder below a directory, one line per entry, in an
 * ls-like layout. Each line shows the type and permission flags, a readable size, the modification
 * time and the absolute path. Entries are first collected recursively, then sorted by path, and
 * only then formatted one by one into a single StringBuilder.
 */
package net.garvotia.feedbacks.domain

import android.content.Context
import android.text.format.Formatter

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

object FileTreeUtils {

    fun getFileTree(context: Context, folder: File): String {
        val result = StringBuilder()
        // The two spaces between date and time are part of the output layout.
        val df = SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.ENGLISH)
        for (file in getFileListing(folder)) {
            try {
                appendFileInfo(context, file, df, result)
            } catch (e: Exception) {
                e.printStackTrace()
                result.append(e.message)
            } finally {
                // Every entry ends with one newline, including a failed or half-written one.
                result.append("\n")
            }
        }

        return result.toString()
    }

    private fun appendFileInfo(context: Context, file: File, df: DateFormat, result: StringBuilder) {
        result.append(if (file.isDirectory) "d" else "-")
        result.append(if (file.canRead()) "r" else "-")
        result.append(if (file.canWrite()) "w" else "-")
        result.append(if (file.canExecute()) "x" else "-")
        result.append("\t")
        // The size is right-aligned to 10 characters, so "1.2 kB" gets four leading spaces and the
        // columns line up.
        result.append(
            java.lang.String.format(
                "%10s",
                Formatter.formatFileSize(context, file.length())
            )
        )
        result.append("\t")
        result.append(df.format(Date(file.lastModified())))
        result.append("\t")
        result.append(file.absolutePath)
    }

    private fun getFileListing(file: File): List<File> {
        val result = getFileListingNoSort(file)
        // Files compare by path string, and a parent's path is a prefix of its children's paths,
        // so each folder sorts before its contents.
        Collections.sort(result)
        return result
    }

    private fun getFileListingNoSort(aStartingDir: File): List<File> {
        val result = mutableListOf<File>()
        // listFiles gives null for anything it cannot list, and that branch then ends with an
        // empty list.
        val filesAndDirs: Array<File> = aStartingDir.listFiles() ?: return result
        for (file in filesAndDirs) {
            result.add(file)
            // Anything that is not a regular file is descended into.
            if (!file.isFile) {
                val deeper = getFileListingNoSort(file)
                result.addAll(deeper)
            }
        }

        return result
    }
}
