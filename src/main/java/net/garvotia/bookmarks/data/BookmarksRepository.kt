/*
 * Keeps bookmarks of stops and equipments, together with groups, places, group links and commute
 * time slots, in step between local database tables, a per-account file and a cloud copy.
 * getBookmarksRecord gathers the database state into one BookmarksRecord snapshot, and
 * setBookmarksRecord pushes a snapshot back into the database, then refreshes traffic route
 * subscriptions and broadcasts ACTION_BOOKMARKS_CHANGED. sync, read, write, cloudWrite and
 * recoverBookmarks move that snapshot between file, cloud and database. The toggle, assign and
 * remove methods edit single bookmarks and end in onBookmarksChanged, which schedules SyncWorker
 * and broadcasts the same action. The only state is the gateway instances built per repository.
 */
package net.garvotia.bookmarks.data

import android.content.Context
import android.content.Intent

import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.garvotia.bookmarks.data.cloud.BookmarksCloudGateway
import net.garvotia.bookmarks.data.database.EquipmentBookmarksDatabaseGateway
import net.garvotia.bookmarks.data.database.EquipmentBookmarksGroupLinkDatabaseGateway
import net.garvotia.bookmarks.data.database.EquipmentBookmarksViewDatabaseGateway
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.bookmarks.data.database.StopBookmarksGroupLinkDatabaseGateway
import net.garvotia.bookmarks.data.file.BookmarksFileGateway
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.data.model.Bookmarks
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.bookmarks.data.model.EquipmentBookmark
import net.garvotia.bookmarks.data.model.EquipmentBookmarkGroupLink
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.bookmarks.data.model.StopBookmarkGroupLink
import net.garvotia.bookmarks.system.SyncWorker
import net.garvotia.core.domain.sendLocalBroadcast
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.data.database.GroupsDatabaseGateway
import net.garvotia.settings.data.file.CommuteTimeFileGateway
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.data.model.Group
import net.garvotia.settings.data.model.TimeSlot
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class BookmarksRepository {

    companion object {
        /**
         * Broadcast after each local edit through onBookmarksChanged and after each snapshot
         * applied by setBookmarksRecord.
         */
        const val ACTION_BOOKMARKS_CHANGED = "BookmarksRepository.ACTION_BOOKMARKS_CHANGED"
    }

    private val equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
    private val groupsDatabaseGateway = GroupsDatabaseGateway()

    private val equipmentBookmarksGroupLinkDatabaseGateway = EquipmentBookmarksGroupLinkDatabaseGateway()
    private val equipmentBookmarksViewDatabaseGateway = EquipmentBookmarksViewDatabaseGateway()
    private val equipmentBookmarksDatabaseGateway = EquipmentBookmarksDatabaseGateway()

    private val stopBookmarksGroupLinkDatabaseGateway = StopBookmarksGroupLinkDatabaseGateway()
    private val stopBookmarksDatabaseGateway = StopBookmarksDatabaseGateway()

    private val commuteTimeFileGateway = CommuteTimeFileGateway()

    private val cloudGateway = BookmarksCloudGateway()
    private val fileGateway = BookmarksFileGateway()

    /**
     * Each snapshot the cloud gateway delivers is handed whole to setBookmarksRecord. Because
     * setBookmarksRecord broadcasts but does not schedule SyncWorker, applying a cloud change does
     * not queue another sync by itself.
     */
    suspend fun addBookmarksListener(context: Context, account: Account) {
        Timber.i("addBookmarksListener ${account.email}")
        cloudGateway.addBookmarksListener(account) {
            Timber.d("onDocumentSnapshotChanged $it")
            setBookmarksRecord(context, it)
        }
    }

    /**
     * Stops the snapshot delivery started by addBookmarksListener.
     */
    fun removeBookmarksListener() {
        Timber.i("removeBookmarksListener")
        cloudGateway.removeBookmarksListener()
    }

    /**
     * The default account has no cloud copy, so its file alone is loaded into the database and the
     * cloud is never read.
     */
    suspend fun sync(context: Context, account: Account) {
        Timber.i("sync ${account.email}")
        
        if (account.isDefault) {
            val fileBookmarksRecord = fileGateway.read(context, account)
            setBookmarksRecord(context, fileBookmarksRecord)
            return
        }

        val fileBookmarksRecord = fileGateway.read(context, account)
        val cloudBookmarksRecord = cloudGateway.read(account)

        Timber.d("> fileBookmarksRecord     $fileBookmarksRecord")
        Timber.d("> cloudBookmarksRecord    $cloudBookmarksRecord")

        // The cloud wins whenever it holds anything. Example: file has 3 stops and cloud has 1, so
        // the file is overwritten with the cloud's single stop. Only an empty cloud with a
        // non-empty file pushes the file up.
        val mergedBookmarksRecord = when {
            cloudBookmarksRecord.isEmpty() && fileBookmarksRecord.isNotEmpty() -> {
                cloudGateway.write(account, fileBookmarksRecord)
                fileBookmarksRecord
            }

            cloudBookmarksRecord.isNotEmpty() -> {
                fileGateway.write(context, account, cloudBookmarksRecord)
                cloudBookmarksRecord
            }

            else -> {
                // Both copies are empty, so the default account's file seeds the cloud. This
                // record is not written to this account's file in this branch.
                val defaultBookmarksRecord = fileGateway.read(context, Account.default)

                cloudGateway.write(account, defaultBookmarksRecord)
                defaultBookmarksRecord
            }
        }

        // Every branch ends by loading the chosen record into the database, which also refreshes
        // subscriptions and broadcasts.
        setBookmarksRecord(context, mergedBookmarksRecord)
    }

    /**
     * Loads the account's file into the database without touching the cloud.
     */
    fun read(context: Context, account: Account) {
        Timber.i("read ${account.email}")
        val bookmarksRecord = fileGateway.read(context, account)
        setBookmarksRecord(context, bookmarksRecord)
    }

    /**
     * Snapshots the database into the account's file only. The cloud is written separately by
     * cloudWrite.
     */
    fun write(context: Context, account: Account) {
        Timber.i("write ${account.email}")
        val bookmarksRecord = getBookmarksRecord(context)
        fileGateway.write(context, account, bookmarksRecord)
    }

    /**
     * The file is removed before the cloud call, so if the cloud delete throws, the local file is
     * already gone.
     */
    suspend fun delete(context: Context, account: Account) {
        Timber.i("delete ${account.email}")
        fileGateway.delete(context, account)
        cloudGateway.delete(account)
    }

    /**
     * The snapshot is built, and logged, even for the default account, but only non-default
     * accounts write it to the cloud.
     */
    suspend fun cloudWrite(context: Context, account: Account) {
        Timber.i("cloudWrite ${account.email}")
        val bookmarksRecord = getBookmarksRecord(context)
        if (!account.isDefault) {
            cloudGateway.write(account, bookmarksRecord)
        }
    }

    fun hasBookmarks(): Boolean {
        return stopBookmarksDatabaseGateway.hasBookmarks() || equipmentBookmarksDatabaseGateway.hasBookmarks()
    }

    /**
     * A null result from the gateway means the stop was un-bookmarked, so its group links are
     * dropped too. The finally block refreshes route subscriptions and broadcasts even when the
     * gateway throws, and the exception still propagates.
     */
    fun toggleBookmark(context: Context, stop: Stop): StopBookmark? {
        try {
            val bookmark = stopBookmarksDatabaseGateway.toggleBookmark(stop)
            if (bookmark == null) {
                stopBookmarksGroupLinkDatabaseGateway.removeBookmark(stop)
            }
            return bookmark
        } finally {
            assignTrafficSubscriptions(context)
            onBookmarksChanged(context)
        }
    }

    fun isBookmarked(stop: Stop): Boolean {
        return stopBookmarksDatabaseGateway.isBookmarked(stop)
    }

    /**
     * Unlike the stop overload, no subscription refresh runs here, since route codes are read only
     * from stop bookmarks.
     */
    fun toggleBookmark(context: Context, equipment: Equipment): Boolean {
        Timber.i("toggleBookmark $equipment")
        try {
            val added = equipmentBookmarksDatabaseGateway.toggleBookmark(equipment)
            if (!added) {
                equipmentBookmarksGroupLinkDatabaseGateway.removeBookmark(equipment)
            }
            return added
        } finally {
            onBookmarksChanged(context)
        }
    }

    /**
     * Adds without a toggle, so an existing bookmark and its group links are left as they are.
     */
    fun addBookmark(context: Context, equipment: Equipment) {
        equipmentBookmarksDatabaseGateway.addBookmark(equipment)
        onBookmarksChanged(context)
    }

    fun isBookmarked(equipment: Equipment): Boolean {
        return equipmentBookmarksDatabaseGateway.isBookmarked(equipment)
    }

    /**
     * Each item loses both its bookmark row and its group links. Subscriptions are refreshed and
     * the broadcast sent once for the whole batch, even when both lists are empty.
     */
    fun removeBookmarks(
        context: Context,
        stops: List<Stop>,
        equipments: List<Equipment>
    ) {
        stops.forEach { stop ->
            stopBookmarksDatabaseGateway.removeBookmark(stop)
            stopBookmarksGroupLinkDatabaseGateway.removeBookmark(stop)
        }
        equipments.forEach { equipment ->
            equipmentBookmarksDatabaseGateway.removeBookmark(equipment)
            equipmentBookmarksGroupLinkDatabaseGateway.removeBookmark(equipment)
        }
        assignTrafficSubscriptions(context)
        onBookmarksChanged(context)
    }

    fun assignGroup(context: Context, equipment: Equipment, groupId: Long) {
        equipmentBookmarksGroupLinkDatabaseGateway.assignGroup(equipment, groupId)
        onBookmarksChanged(context)
    }

    /**
     * Picked at compile time when the argument's static type is StopBookmark. The Bookmarkable
     * overload below dispatches at run time instead.
     */
    fun assignGroup(context: Context, stop: StopBookmark, groupId: Long) {
        stopBookmarksGroupLinkDatabaseGateway.assignGroup(stop, groupId)
        onBookmarksChanged(context)
    }

    /**
     * A Bookmarkable that is neither a StopBookmark nor an Equipment changes nothing, yet still
     * triggers a sync and a broadcast.
     */
    fun assignGroup(context: Context, item: Bookmarkable, groupId: Long) {
        if (item is StopBookmark) {
            stopBookmarksGroupLinkDatabaseGateway.assignGroup(item, groupId)
        } else if (item is Equipment) {
            equipmentBookmarksGroupLinkDatabaseGateway.assignGroup(item, groupId)
        }
        onBookmarksChanged(context)
    }

    /**
     * Same run-time dispatch as assignGroup, with the same fall-through for other Bookmarkable
     * kinds.
     */
    fun unassignGroup(context: Context, item: Bookmarkable, groupId: Long) {
        if (item is StopBookmark) {
            stopBookmarksGroupLinkDatabaseGateway.unassignGroup(item, groupId)
        } else if (item is Equipment) {
            equipmentBookmarksGroupLinkDatabaseGateway.unassignGroup(item, groupId)
        }
        onBookmarksChanged(context)
    }

    /**
     * Used by the local edit methods, so every user change schedules a sync and then notifies
     * listeners.
     */
    private fun onBookmarksChanged(context: Context) {
        Timber.v("onBookmarksChanged")
        SyncWorker.schedule(context)
        context.sendLocalBroadcast(Intent(ACTION_BOOKMARKS_CHANGED))
    }

    /**
     * Equipment bookmarks come first in the list, followed by stop bookmarks, and all groups are
     * attached alongside.
     */
    fun getBookmarks(): Bookmarks {
        val bookmarks = mutableListOf<Bookmarkable>()
        bookmarks.addAll(this.getEquipmentBookmarks())
        bookmarks.addAll(this.getStopBookmarks())
        return Bookmarks(bookmarks, groupsDatabaseGateway.getGroups())
    }

    fun getEquipmentBookmarks(): List<Equipment> {
        return equipmentBookmarksViewDatabaseGateway.getBookmarks()
    }

    fun getStopBookmarks(): List<StopBookmark> {
        return stopBookmarksDatabaseGateway.getBookmarks()
    }

    /**
     * Does nothing while traffic auto-subscription is off. Otherwise the route codes of the stop
     * bookmarks replace the traffic notification routes. Any failure is logged and swallowed, so a
     * bookmark edit is never failed by it.
     */
    private fun assignTrafficSubscriptions(context: Context) {
        if (!PrefUtils.isTrafficAutoSubscriptionEnabled(context)) return

        Timber.d("assignTrafficSubscriptions")

        try {
            val routeCodes = stopBookmarksDatabaseGateway.getBookmarksRouteCodes()
            Timber.d("setTrafficNotificationsRoutes $routeCodes")
            PrefUtils.setTrafficNotificationsRoutes(context, routeCodes)
        } catch (ex: Throwable) {
            Timber.e(ex, "assignTrafficSubscriptions ${ex.message}")
        }
    }

    fun getBookmarksRecord(context: Context): BookmarksRecord {
        // Keeps only the first StopBookmark for each bookmarkableId, because Set.add returns false
        // for repeats. Example: ids 5, 7, 5 give two records, 5 then 7, in their original order.
        val stopBookmarksUniques = stopBookmarksDatabaseGateway.getBookmarks()
            .fold(mutableSetOf<Long>() to mutableListOf<StopBookmark>()) { pair, item ->
                if (pair.first.add(item.bookmarkableId)) {
                    pair.second.add(item)
                }
                pair
            }.second

        val stops = stopBookmarksUniques.toStopRecords()
        val equipments = equipmentBookmarksDatabaseGateway.getBookmarks().toEquipmentRecords()
        // Places are all equipments of TYPE_PLACE from the equipments table, not only bookmarked
        // ones.
        val places = equipmentsDatabaseGateway.getEquipments(Equipment.Type.TYPE_PLACE).toPlaceRecords()
        val groups = groupsDatabaseGateway.getGroups().toGroupRecords()
        val equipmentLinks = equipmentBookmarksGroupLinkDatabaseGateway.getBookmarks()
        val stopLinks = stopBookmarksGroupLinkDatabaseGateway.getBookmarks()
        // TimeSlots from the commute file are converted to records so they travel inside the same
        // snapshot.
        val commuteTime = commuteTimeFileGateway.read(context).toTimeSlotRecords()

        // Logging only; it has no effect on the returned record.
        fun logData() {
            Timber.i("getBookmarksRecord")

            Timber.d("\tStops")
            stops.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tEquipments")
            equipments.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tPlaces")
            places.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tGroups")
            groups.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tEquipment Links")
            equipmentLinks.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tStop Links")
            stopLinks.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tCommute Time")
            commuteTime.forEach {
                Timber.v("\t• $it")
            }
        }

        logData()

        // Every list is copied into a mutable list for the record's fields.
        return BookmarksRecord(
            stops = stops.toMutableList(),
            equipments = equipments.toMutableList(),
            places = places.toMutableList(),
            groups = groups.toMutableList(),
            equipmentGroupLinks = equipmentLinks.toMutableList(),
            stopGroupLinks = stopLinks.toMutableList(),
            commuteTimeSlot = commuteTime.toMutableList(),
        )
    }

    /**
     * Replaces database content from a record. Groups, stops, places and equipment bookmarks are
     * written before the two link tables that point at them, and the commute file last. SyncWorker
     * is not scheduled here.
     */
    fun setBookmarksRecord(context: Context, bookmarksRecord: BookmarksRecord) {
        fun logData() {
            Timber.i("setBookmarksRecord")

            Timber.d("\tStops")
            bookmarksRecord.stops.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tEquipments")
            bookmarksRecord.equipments.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tPlaces")
            bookmarksRecord.places.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tGroups")
            bookmarksRecord.groups.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tEquipment Links")
            bookmarksRecord.equipmentGroupLinks.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tStop Links")
            bookmarksRecord.stopGroupLinks.forEach {
                Timber.v("\t• $it")
            }

            Timber.d("\tCommute Time")
            bookmarksRecord.commuteTimeSlot.forEach {
                Timber.v("\t• $it")
            }
        }

        logData()

        groupsDatabaseGateway.setGroups(bookmarksRecord.groups)
        stopBookmarksDatabaseGateway.setBookmarks(bookmarksRecord.stops)
        equipmentsDatabaseGateway.setPlaces(bookmarksRecord.places)
        equipmentBookmarksDatabaseGateway.setBookmarks(bookmarksRecord.equipments)
        equipmentBookmarksGroupLinkDatabaseGateway.setBookmarks(bookmarksRecord.equipmentGroupLinks)
        stopBookmarksGroupLinkDatabaseGateway.setBookmarks(bookmarksRecord.stopGroupLinks)
        // Commute records are mapped back to TimeSlot, the inverse of toTimeSlotRecords.
        commuteTimeFileGateway.write(context, bookmarksRecord.commuteTimeSlot.toTimeSlots())

        assignTrafficSubscriptions(context)
        context.sendLocalBroadcast(Intent(ACTION_BOOKMARKS_CHANGED))
    }

    /**
     * Runs on the IO dispatcher. The file is parsed as a JSON BookmarksRecord with Gson and
     * written to the account's file and to the cloud, with no isDefault check, but not to the
     * database. A later read or sync loads it there.
     */
    suspend fun recoverBookmarks(context: Context, account: Account, file: File) =
        withContext(Dispatchers.IO) {
            Timber.i("recoverBookmarks ${account.email} $file")

            val bookmarksRecord = InputStreamReader(FileInputStream(file))
                .use { Gson().fromJson(it, BookmarksRecord::class.java) }

            // Gson yields null for an empty input, in which case nothing is written.
            if (bookmarksRecord == null) return@withContext

            fileGateway.write(context, account, bookmarksRecord)
            cloudGateway.write(account, bookmarksRecord)
        }

    /**
     * This helper and the ones below map between domain models and record types field by field,
     * with no filtering.
     */
    private fun Iterable<Group>.toGroupRecords() = map {
        BookmarksRecord.GroupBookmarkRecord(
            id = it.id,
            name = it.name,
            order = it.order,
        )
    }

    private fun Iterable<Equipment>.toPlaceRecords() = map {
        BookmarksRecord.PlaceBookmarkRecord(
            equipmentId = it.id,
            typeId = it.type.id,
            equipmentName = it.name,
            address = it.address,
            latitude = it.latitude,
            longitude = it.longitude,
        )
    }

    private fun Iterable<EquipmentBookmark>.toEquipmentRecords() = map {
        BookmarksRecord.EquipmentBookmarkRecord(
            equipmentId = it.equipmentId,
            typeId = it.typeId,
            equipmentName = it.equipmentName,
        )
    }

    /**
     * The record id is the bookmarkableId, the same key used for de-duplication in
     * getBookmarksRecord.
     */
    private fun Iterable<StopBookmark>.toStopRecords() = map {
        BookmarksRecord.StopBookmarkRecord(
            id = it.bookmarkableId,
            name = it.name,
            routeCode = it.routeCode,
            directionCode = it.directionCode,
            stopCode = it.stopCode,
        )
    }

    private fun Iterable<TimeSlot>.toTimeSlotRecords() = map {
        BookmarksRecord.TimeSlotRecord(
            dayMask = it.dayMask,
            minuteOfDay = it.minuteOfDay,
        )
    }

    /**
     * Inverse of toTimeSlotRecords: dayMask and minuteOfDay pass through unchanged.
     */
    private fun Iterable<BookmarksRecord.TimeSlotRecord>.toTimeSlots() = map {
        TimeSlot(
            dayMask = it.dayMask,
            minuteOfDay = it.minuteOfDay,
        )
    }

}
