/*
 * Lists the routes from a database cursor and opens a route's screen when one is tapped. onCreate
 * builds the adapter and starts a background load, whose callbacks swap the new cursor into the
 * adapter, or null on failure, and close the one it replaces. A local receiver registered in
 * onAttach and removed in onDetach reloads the list when the database is updated. Destroying the
 * view closes the cursor and sets a flag so the next onActivityCreated reloads.
 */
package net.garvotia.routes.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.ui.StickyListFragment
import net.garvotia.routes.data.database.RoutesDatabaseGateway

import timber.log.Timber

/**
 * Permet d'afficher / sélectionner une ligne.
 */
class RoutesFragment : StickyListFragment() {

    /** Adapter de la liste de lignes.  */
    private lateinit var adapter: RouteAdapter

    /** Recharge les lignes lors de la mise à jour de la base de données. */
    private val databaseUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive %s", intent.action)
            // The action must match the one in the IntentFilter from onAttach; any other action is
            // ignored.
            if ("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED" == intent.action) {
                load()
            }
        }
    }

    /**
     * Only used for taps; load() creates its own gateway each time.
     */
    private val routesDatabaseGateway by lazy { RoutesDatabaseGateway() }

    /** Indique que la vue a été détruite et que les lignes doivent être rechargées. */
    private var reloadOnViewCreated = false

    /* Cycle de vie */

    override fun onAttach(context: Context) {
        super.onAttach(context)

        context.registerLocalReceiver(
            databaseUpdateReceiver,
            IntentFilter("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED"),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.d("onCreate")

        val context: Context = requireContext()
        adapter = RouteAdapter(context)

        FirebaseEvents.logContentView("RoutesView")

        // Loading starts before the view exists; the adapter keeps the cursor until
        // onActivityCreated attaches it to the list.
        load()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        listAdapter = adapter
        // The list starts hidden; each load callback shows it again.
        setListShownNoAnimation(false)
        // onDestroyView cleared the cursor, so a recreated view needs fresh data.
        if (reloadOnViewCreated) {
            reloadOnViewCreated = false
            load()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_routes, container, false)
    }

    override fun onDestroyView() {
        // swapCursor returns the previous cursor, which is closed here because no view uses it any
        // more.
        adapter.swapCursor(null)?.close()
        reloadOnViewCreated = true
        super.onDestroyView()
    }

    override fun onDetach() {
        val context: Context = requireContext()
        // Undoes the registration from onAttach so updates no longer call load() on this fragment.
        context.unregisterLocalReceiver(databaseUpdateReceiver)
        super.onDetach()
    }

    /* Listener */

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        execute({
            val cursor = adapter.cursor
            // The clicked list position is used as the cursor row, then read into a route in the
            // background.
            cursor.moveToPosition(position)
            routesDatabaseGateway.getSingleFromCursor(cursor)
        }, { route ->
            startActivity(RouteActivity.create(requireContext(), route))
        })
    }

    /* Méthodes utilitaires */

    /**
     * Charge les lignes.
     */
    private fun load() {
        execute({
            val loader = RoutesDatabaseGateway()
            loader.cursor
        }, { cursor ->
            adapter.swapCursor(cursor)?.close()
            setListShown(true)
        }, { t ->
            Timber.e(t, "load")
            // On failure the list is emptied but still shown, instead of staying hidden.
            CrashlyticsUtils.logException(t)
            adapter.swapCursor(null)?.close()
            setListShown(true)
        })
    }
}
