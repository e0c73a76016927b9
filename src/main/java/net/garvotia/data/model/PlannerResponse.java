/*
 * Mirrors a planner reply parsed by Gson: a plan with origin, destination and itinerary list, and
 * an error with a numeric id and message. Gson leaves either field null when the reply lacks that
 * key, so callers check both.
 */
package net.garvotia.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlannerResponse {

	@SerializedName("plan")
	private Plan mPlan;

	@SerializedName("error")
	private Error mError;

	public class Plan {
		@SerializedName("from")
		private Place mFrom;
		@SerializedName("to")
		private Place mTo;
		@SerializedName("itineraries")
		private List<Itinerary> mItineraries;

		public Place getFrom() {
			return mFrom;
		}

		public Place getTo() {
			return mTo;
		}

		public List<Itinerary> getItineraries() {
			return mItineraries;
		}
	}

	public class Error {
		@SerializedName("id")
		private int mCode;
		@SerializedName("msg")
		private String mMessage;

		public int getCode() {
			return mCode;
		}

		public String getMessage() {
			return mMessage;
		}
	}

	public Plan getPlan() {
		return mPlan;
	}

	public Error getError() {
		return mError;
	}
}
