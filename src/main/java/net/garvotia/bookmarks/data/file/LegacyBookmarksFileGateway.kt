/*
 * Reads a per-account JSON bookmarks file with Gson and turns it into a BookmarksRecord. The file
 * sits under filesDir/bookmarks and is named by the Base64 form of the account email. Both public
 * readers find it through the companion helper. LegacyBookmarks mirrors the JSON shape, its nested
 * classes map themselves to record and group-link types, and toBookmarkRecord assembles them.
 * readUserToken turns any failure inside its try into null, while read lets read and parse errors
 * propagate and returns an empty record only when the file is absent.
 */
package net.garvotia.bookmarks.data.file

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.bookmarks.data.model.BookmarksRecord.EquipmentBookmarkRecord
import net.garvotia.bookmarks.data.model.BookmarksRecord.GroupBookmarkRecord
import net.garvotia.bookmarks.data.model.BookmarksRecord.PlaceBookmarkRecord
import net.garvotia.bookmarks.data.model.BookmarksRecord.StopBookmarkRecord
import net.garvotia.bookmarks.data.model.EquipmentBookmarkGroupLink
import net.garvotia.bookmarks.data.model.StopBookmarkGroupLink
import net.garvotia.core.domain.toBase64
import net.garvotia.settings.data.model.Account
import timber.log.Timber

/**
 * Legacy bookmarks file gateway.
 */
class LegacyBookmarksFileGateway() {
    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor and any key missing
     * from the JSON keeps its default here. Places reuse the EquipmentBookmark shape.
     */
    data class LegacyBookmarks(
        var userToken: String? = null,
        var stops: MutableList<StopBookmark> = mutableListOf(),
        var equipments: MutableList<EquipmentBookmark> = mutableListOf(),
        var places: MutableList<EquipmentBookmark> = mutableListOf(),
        var groups: MutableList<GroupBookmark> = mutableListOf(),
    ) {
        data class StopBookmark(
            var id: Long = 0,
            var name: String? = null,
            var routeCode: String? = null,
            var directionCode: String? = null,
            var stopCode: String? = null,
            var groupId: Long? = null,
        ) {
            /**
             * groupId is left out of the record and is carried separately by
             * toStopBookmarkGroupLink.
             */
            fun toStopBookmarkRecord(): StopBookmarkRecord {
                return StopBookmarkRecord(
                    id = id,
                    name = name,
                    routeCode = routeCode,
                    directionCode = directionCode,
                    stopCode = stopCode,
                )
            }

            fun toStopBookmarkGroupLink(): StopBookmarkGroupLink {
                return StopBookmarkGroupLink(
                    bookmarkId = id,
                    groupId = groupId,
                )
            }
        }

        data class EquipmentBookmark(
            var equipmentId: Long = 0,
            var typeId: Int = 0,
            var equipmentName: String? = null,
            var address: String? = null,
            var latitude: Double? = null,
            var longitude: Double? = null,
            var groupId: Long? = null,
        ) {
            /**
             * Only identity and name are kept; address, coordinates and groupId are dropped,
             * unlike toPlaceBookmarkRecord.
             */
            fun toEquipmentBookmarkRecord(): EquipmentBookmarkRecord {
                return EquipmentBookmarkRecord(
                    equipmentId = equipmentId,
                    typeId = typeId,
                    equipmentName = equipmentName,
                )
            }

            fun toPlaceBookmarkRecord(): PlaceBookmarkRecord {
                return PlaceBookmarkRecord(
                    equipmentId = equipmentId,
                    typeId = typeId,
                    equipmentName = equipmentName,
                    address = address,
                    latitude = latitude,
                    longitude = longitude,
                )
            }

            /**
             * The link is keyed by the (equipmentId, typeId) pair, the same key toBookmarkRecord
             * uses to deduplicate equipments.
             */
            fun toEquipmentBookmarkGroupLink(): EquipmentBookmarkGroupLink {
                return EquipmentBookmarkGroupLink(
                    equipmentId = equipmentId,
                    typeId = typeId,
                    groupId = groupId,
                )
            }

        }

        data class GroupBookmark(
            var id: Long = 0,
            var name: String? = null,
            var order: Int = 0,
        ) {
            fun toGroupBookmarkRecord(): GroupBookmarkRecord {
                return GroupBookmarkRecord(
                    id = id,
                    name = name,
                    order = order,
                )
            }
        }

        /**
         * Convert to bookmark record.
         */
        fun toBookmarkRecord(): BookmarksRecord {
            // Stops are deduplicated by id and equipments by (equipmentId, typeId), keeping the
            // first occurrence; places and groups are copied unchanged. Group links are built from
            // the full lists, not the deduplicated ones. For example, two stops with id 5 in
            // groups 1 and 2 give one stop record but two links. Entries with a null groupId give
            // no link.
            return BookmarksRecord(
                stops = stops
                    .distinctBy { it.id }
                    .map { it.toStopBookmarkRecord() }.toMutableList(),

                equipments = equipments
                    .distinctBy { it.equipmentId to it.typeId }
                    .map { it.toEquipmentBookmarkRecord() }.toMutableList(),

                places = places
                    .map { it.toPlaceBookmarkRecord() }.toMutableList(),

                groups = groups
                    .map { it.toGroupBookmarkRecord() }.toMutableList(),

                equipmentGroupLinks = equipments
                    .map { it.toEquipmentBookmarkGroupLink() }
                    .filterNot { it.groupId == null }.toMutableList(),

                stopGroupLinks = stops
                    .map { it.toStopBookmarkGroupLink() }
                    .filterNot { it.groupId == null }.toMutableList(),
            )
        }
    }

    companion object {
        /**
         * Obtain legacy bookmarks file.
         */
        private fun getLegacyBookmarksFile(context: Context, account: Account): File {
            // A null email throws here, before any file access.
            val accountName = account.email!!.toBase64()
            // The result of mkdir is ignored; when the directory already exists the call changes
            // nothing.
            val dir = File(context.filesDir, "bookmarks").apply { mkdir() }
            return File(dir, accountName)
        }
    }

    /**
     * Read user token from legacy bookmarks.
     */
    fun readUserToken(context: Context, account: Account): String? {
        // The file is resolved in this log call outside the try, so a null email throws from this
        // method instead of returning null.
        Timber.v("readUserToken ${account.email} (${getLegacyBookmarksFile(context, account)}")
        val file = getLegacyBookmarksFile(context, account)
        return try {
            // A missing file yields null without opening anything.
            file.takeIf { it.exists() }
                ?.let {
                    FileInputStream(it).reader()
                        .use {
                            val gson = Gson()
                            // Only userToken is returned; the rest of the parsed object is
                            // discarded.
                            gson.fromJson(it, LegacyBookmarks::class.java).userToken
                        }
                }
        } catch (e: Throwable) {
            // Catching Throwable turns any I/O or parse error into a null token.
            Timber.e(e, "readUserToken ${e.message}")
            null
        }
    }

    /**
     * Read legacy bookmarks.
     */
    fun read(context: Context, account: Account): BookmarksRecord {
        Timber.v("read ${account.email} (${getLegacyBookmarksFile(context, account)}")
        val file = getLegacyBookmarksFile(context, account)
        // A missing file gives an empty BookmarksRecord; use closes the reader whether parsing
        // succeeds or throws.
        return file.takeIf { it.exists() }
            ?.let { file ->
                FileInputStream(file).reader()
                    .use {
                        val gson = Gson()
                        gson.fromJson(it, LegacyBookmarks::class.java).toBookmarkRecord()
                    }
            }
            ?: BookmarksRecord()
    }

}
