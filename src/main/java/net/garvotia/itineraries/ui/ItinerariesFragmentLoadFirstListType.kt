/*
 * Gson TypeToken that captures ArrayList<Itinerary>, keeping the element type available at runtime
 * despite erasure.
 */
package net.garvotia.itineraries.ui

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import net.garvotia.itineraries.data.model.Itinerary

class ItinerariesFragmentLoadFirstListType : TypeToken<ArrayList<Itinerary>>()
