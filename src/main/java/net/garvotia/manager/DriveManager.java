/*
 * Keeps a single bookmarks.json file in the app's Google Drive app folder in step with a local
 * file, using Play services Task chains. Every operation starts from findBookmarksMetadata, which
 * queries by title and MIME type and, when nothing is found, requests a Drive sync and queries a
 * second time. The "last viewed by me" date serves as the file's version stamp. Uploads set it
 * from the local file's modification time and downloads copy it back onto the local file, so the
 * two times can be compared. syncFile chooses between creating and updating by whether that lookup
 * succeeds.
 */
package net.garvotia.manager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;

import net.garvotia.exception.FileNotFoundDriveException;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Fichiers Google Drive.
 */
public class DriveManager {

    private static final String TAG = LogUtil.makeLogTag(DriveManager.class);

    /**
     * Both clients are bound to the Google account given to the constructor, so another account
     * needs a new manager.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    public DriveManager(Context context, GoogleSignInAccount account) {
        mDriveClient = Drive.getDriveClient(context, account);
        mDriveResourceClient = Drive.getDriveResourceClient(context, account);
    }

    /**
     * Synchronise un fichier avec Google Drive.
     * S'il n'existe pas, le fichier est créé, sinon il est mis à jour.
     *
     * @param file Le fichier à synchroniser.
     */
    public Task<Void> syncFile(final File file) {
        // Example: when the lookup finds a file, the local content overwrites it; when the lookup
        // fails for any reason, a new file is created in the app folder.
        return hasBookmarkFile()
                .continueWithTask(task -> {
                    if (task.getResult()) {
                        return updateFile(file);
                    } else {
                        return addFile(file);
                    }
                });
    }

    /**
     * Crée un fichier sur Google Drive.
     *
     * @param file Le fichier à créer
     */
    private Task<Void> addFile(final File file) {
        // Both requests start at once, and whenAll waits for both; getResult below throws if
        // either one failed, which fails the returned task.
        final Task<DriveFolder> appFolder = mDriveResourceClient.getAppFolder();
        final Task<DriveContents> createContents = mDriveResourceClient.createContents();

        return Tasks.whenAll(appFolder, createContents)
                .continueWithTask(task -> {
                    DriveFolder dos = appFolder.getResult();
                    DriveContents contents = createContents.getResult();

                    InputStream in = new FileInputStream(file);
                    OutputStreamWriter out = new OutputStreamWriter(contents.getOutputStream());
                    // The local file is read as UTF-8 text and written through a writer into the
                    // new contents; closing the writer flushes it before createFile uses the
                    // contents.
                    IOUtils.copy(in, out, Charset.forName("UTF-8"));
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);

                    // The local modification time is stored as the last-viewed date, so later
                    // lookups and downloads can treat it as the version of this upload.
                    final MetadataChangeSet metadata = new MetadataChangeSet.Builder()
                            .setLastViewedByMeDate(new Date(file.lastModified()))
                            .setTitle("bookmarks.json")
                            .setMimeType("application/json")
                            .build();

                    // The created DriveFile is discarded so that the task matches Task<Void>.
                    return mDriveResourceClient
                            .createFile(dos, metadata, contents)
                            .continueWith(askResult -> null);
                })
                .addOnSuccessListener(v -> {
                    // Rien
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Unable to create file", e);
                });
    }

    /**
     * Met à jour un fichier sur Google Drive.
     */
    private Task<Void> updateFile(final File file) {
        // Opens the found file write-only; a failed lookup makes task.getResult() throw and fails
        // the whole chain.
        return findBookmarksDriveId()
                .continueWithTask(task -> mDriveResourceClient
                        .openFile(task.getResult().asDriveFile(), DriveFile.MODE_WRITE_ONLY))
                .continueWithTask(task -> {
                    DriveContents contents = task.getResult();
                    InputStream in = new FileInputStream(file);
                    OutputStreamWriter out = new OutputStreamWriter(contents.getOutputStream());
                    // Same copy as in addFile: the local file replaces the whole remote content.
                    IOUtils.copy(in, out, Charset.forName("UTF-8"));
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);

                    final MetadataChangeSet metadata = new MetadataChangeSet.Builder()
                            .setLastViewedByMeDate(new Date(file.lastModified()))
                            .setTitle("bookmarks.json")
                            .setMimeType("application/json")
                            .build();

                    // The commit writes the new content together with refreshed metadata, which
                    // moves the last-viewed stamp to the local modification time.
                    return mDriveResourceClient.commitContents(contents, metadata);
                }).addOnSuccessListener(v -> {
                    // Rien
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Unable to updated file", e);
                });
    }

    /**
     * Télécharge un fichier existant sur Google Drive.
     */
    public Task<Metadata> downloadBookmarksTo(final File file) {
        // Each of these two calls runs its own lookup, so two queries go to Drive in parallel, and
        // both must succeed.
        final Task<DriveContents> driveContents = getBookmarksFile();
        final Task<Metadata> metadata = findBookmarksMetadata();

        return Tasks.whenAll(driveContents, metadata)
                .continueWith(task -> {
                    DriveContents contents = driveContents.getResult();
                    Metadata remoteMetadata = metadata.getResult();

                    InputStream in = contents.getInputStream();
                    try {
                        // The local file is overwritten and its modification time is set to the
                        // remote stamp, so the local and remote dates match after a download.
                        FileUtils.copyInputStreamToFile(in, file);
                        file.setLastModified(remoteMetadata.getLastViewedByMeDate().getTime());
                    } finally {
                        // Closing in finally releases the stream even when the copy fails.
                        IOUtils.closeQuietly(in);
                    }
                    // The metadata is returned so that callers can read the stamp without another
                    // query.
                    return remoteMetadata;
                }).addOnSuccessListener(bookmarksMetadata -> {
                    // Rien
                }).addOnFailureListener(e -> {
                    // Failures are logged and also reported to Crashlytics; the task still fails
                    // for the caller.
                    Log.e(TAG, String.format("Error while writing file %s.", file), e);
                    CrashlyticsUtils.logException(e);
                });
    }

    /**
     * Vérifie si le fichier de liste des favoris existe sur Google Drive.
     *
     * @return Un Task contenant un booléen valant true si le fichier existe, false sinon.
     */
    public Task<Boolean> hasBookmarkFile() {
        // continueWith turns the lookup's outcome into a value, so this task succeeds with false
        // on any lookup failure, not only on a missing file, and its failure listener is reached
        // only by other errors.
        return findBookmarksDriveId()
                .continueWith(task -> task.isSuccessful())
                .addOnFailureListener(e -> {
                    Log.e(TAG, "hasBookmarkFile " + e.getMessage(), e);
                });
    }

    /**
     * Ouvre en lecture le fichier de favoris sur Google Drive.
     *
     * @return Un Task contenant le contenu ouvert du fichier de favoris.
     */
    public Task<DriveContents> getBookmarksFile() {
        // Opens the file read-only and hands the open contents to the caller.
        return findBookmarksDriveId()
                .continueWithTask(task -> {
                    DriveId driveId = task.getResult();
                    return mDriveResourceClient.openFile(driveId.asDriveFile(),
                            DriveFile.MODE_READ_ONLY);
                });
    }

    /**
     * Retourne la date de dernière modification du fichier de liste de favoris.
     *
     * @return Un Task contenant la date de modification du fichier.
     */
    public Task<Date> getModifiedDate() {
        // Returns the upload stamp described above, not a Drive modification time.
        return findBookmarksMetadata()
                .continueWith(task -> {
                    Metadata metadata = task.getResult();
                    return metadata.getLastViewedByMeDate();
                })
                .addOnFailureListener(e ->
                        Log.e(TAG, "getModifiedDate " + e.getMessage(), e));
    }

    /**
     * Tente de trouver le fichier des favoris sur Google Drive.
     *
     * @return Un Task contenant les métadonnées du fichier.
     */
    private Task<Metadata> findBookmarksMetadata() {
        // Newest stamp first, so when several files match, index 0 is the most recent upload.
        final SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.LAST_VIEWED_BY_ME)
                .build();
        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "bookmarks.json"))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/json"))
                .setSortOrder(sortOrder)
                .build();

        return mDriveResourceClient
                .query(query)
                .continueWithTask(task -> {
                    // A failed first query is handled the same way as an empty result.
                    MetadataBuffer metadataBuffer = task.isSuccessful() ? task.getResult() : null;
                    if (task.isSuccessful() && metadataBuffer != null
                            && metadataBuffer.getCount() > 0) {
                        return Tasks.forResult(metadataBuffer.get(0));
                    } else {
                        // When the query finds no match, a sync is requested and the query
                        // repeated; the second query runs even if the sync request fails.
                        return mDriveClient
                                .requestSync()
                                .continueWithTask(task2 -> mDriveResourceClient.query(query))
                                .continueWith(task2 -> {
                                    MetadataBuffer metadataBufferAfterSync = task2.isSuccessful()
                                            ? task2.getResult() : null;
                                    if (task2.isSuccessful() && metadataBufferAfterSync != null
                                            && metadataBufferAfterSync.getCount() > 0) {
                                        return metadataBufferAfterSync.get(0);
                                    } else {
                                        // Example: the first query succeeds with 0 results and the
                                        // second also finds 0, so this exception is thrown with a
                                        // null cause because the first task succeeded; had the
                                        // first query failed, its exception would become the
                                        // cause.
                                        throw new FileNotFoundDriveException(
                                                "No bookmarks file found after sync.",
                                                task.getException());
                                    }
                                });
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "findBookmarksMetadata " + e.getMessage(), e));
    }

    /**
     * Tente de trouver le fichier des favoris sur Google Drive.
     *
     * @return Un Task contenant l'identifiant du fichier recherché.
     */
    private Task<DriveId> findBookmarksDriveId() {
        // If the metadata lookup fails, getResult throws here, so the same error reaches callers.
        return findBookmarksMetadata().continueWith(task -> task.getResult().getDriveId());
    }

}
