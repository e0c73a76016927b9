/*
 * Opens "alerts.db", builds its schema from a raw SQL resource the first time the file is created,
 * and then schedules the alert updater worker. Every writable connection turns on foreign key
 * checks. If the file is reported corrupted, it is deleted.
 */
package net.garvotia.core.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import net.garvotia.R
import net.garvotia.alerts.system.AlertUpdaterWorker

import timber.log.Timber

class AlertsDatabase(val context: Context,) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION, { onCorrupted(context) }) {

    override fun onCreate(db: SQLiteDatabase) {
        Timber.d("onCreate")

        val create = context.resources.openRawResource(R.raw.create_alerts)
            .bufferedReader().use { it.readText() }
        // execSQL runs one statement at a time, so the script is split on ';'. A failing statement
        // is logged, and the ones after it still run.
        create.trim().split(";").forEach { query ->
            Timber.v(query)
            runCatching {
                db.execSQL(query)
            }.onFailure {
                Timber.e(it, query)
            }
        }
        // Reached only on first creation, once the schema statements have run.
        AlertUpdaterWorker.enqueue(context)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        Timber.d("onConfigure version ${db.version}")
        // SQLite keeps foreign keys off per connection by default, and onConfigure runs on each
        // open before onCreate.
        if (!db.isReadOnly) {
            db.execSQL("PRAGMA foreign_keys=ON;")
        }
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "alerts.db"

        private fun onCorrupted(context: Context) {
            Timber.w("Database corrupted")
            SQLiteDatabase.deleteDatabase(context.getDatabasePath(DATABASE_NAME))
        }
    }
}
