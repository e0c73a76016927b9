package net.garvotia.routes.ui

import android.location.Location
import java.util.Date
import net.garvotia.directions.data.model.Direction

/**
 * Fragment affiché dans le détail d'une ligne.
 */
interface RouteDetailFragment {

	/**
	 * Indique que le fragment est affiché à l'écran.
	 */
	fun onFocus()

	/**
	 * Indique que le fragment est masqué.
	 */
	fun onBlur()

	/**
	 * Spécifie la direction affichée.
	 *
	 * @param direction La [Direction] à afficher.
	 */
	fun setDirection(direction: Direction)

	/**
	 * Indique la date affichée.
	 * @param date La [Date] affichée.
	 */
	fun setDate(date: Date)

	/**
	 * Spécifie la position du véhicule sur la carte.
	 *
	 * @param location La [Location] du véhicule à afficher.
	 */
	fun setLocation(location: Location?)

	/**
	 * Centre la carte sur la position courante.
	 */
	fun centerToLocation()

	/**
	 * Bascule le centrage sur la position courante et la position de l'utilisateur.
	 */
	fun toggleFocusOnUserPosition()
}
