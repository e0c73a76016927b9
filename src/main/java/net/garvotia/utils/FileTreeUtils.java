/*
 * Builds a text listing of every file and directory beneath a root, one line per entry with
 * permissions, size, modification time and absolute path. The tree is first gathered recursively,
 * then sorted by File's natural path ordering, then each entry is formatted. The root itself is
 * not listed.
 */
package net.garvotia.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileTreeUtils {

    public static String getFileTree(final Context context, final File root) {
        final StringBuilder sb = new StringBuilder();
        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.ENGLISH);

        final List<File> files = getFileListing(root);
        for (final File file : files) {
            try {
                // A failure on one entry writes its message in place of that line instead of
                // aborting the listing, and the finally block still ends the line, so each entry
                // keeps its own row.
                appendFileInfo(context, file, formatter, sb);
            } catch (final Exception e) {
                e.printStackTrace();
                sb.append(e.getMessage());
            } finally {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    private static void appendFileInfo(final Context context, final File aFile, final DateFormat formatter,
            final StringBuilder sb) {
        // The flags mimic a Unix mode string, e.g. "drwx" for a readable, writable, searchable
        // directory or "-r--" for a read-only file.
        sb.append(aFile.isDirectory() ? "d" : "-");
        sb.append(aFile.canRead() ? "r" : "-");
        sb.append(aFile.canWrite() ? "w" : "-");
        sb.append(aFile.canExecute() ? "x" : "-");
        sb.append("\t");
        // The human-readable size is right-aligned in a 10-character field so the columns line up.
        sb.append(String.format("%10s", Formatter.formatFileSize(context, aFile.length())));
        sb.append("\t");
        sb.append(formatter.format(new Date(aFile.lastModified())));
        sb.append("\t");
        sb.append(aFile.getAbsolutePath());
    }

    /**
     * Recursively walk a directory tree and return a List of all Files found; the List is sorted using File.compareTo().
     * 
     * @param aStartingDir is a valid directory, which can be read.
     */
    private static List<File> getFileListing(final File aStartingDir) {
        List<File> result = getFileListingNoSort(aStartingDir);
        Collections.sort(result);
        return result;
    }

    private static List<File> getFileListingNoSort(final File aStartingDir) {
        List<File> result = new ArrayList<File>();
        // listFiles yields null when the path is not a directory or cannot be read, which ends
        // that branch with an empty list.
        File[] filesAndDirs = aStartingDir.listFiles();
        if (filesAndDirs == null) {
            return result;
        }
        List<File> filesDirs = Arrays.asList(filesAndDirs);
        for (File file : filesDirs) {
            result.add(file); // always add, even if directory
            // Anything that is not a regular file is recursed into; for a non-directory the
            // recursive call just returns an empty list.
            if (!file.isFile()) {
                // must be a directory
                List<File> deeperList = getFileListingNoSort(file);
                result.addAll(deeperList);
            }
        }
        return result;
    }

}
