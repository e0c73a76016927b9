/*
 * Fetches bike-station data for the Nantes contract from the JCDecaux API. Each station is turned
 * into a Bicloo by BiclooDeserializer, which is registered through the Gson hook.
 */
package net.garvotia.data.gateway.cloud;

import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.garvotia.BuildConfig;
import net.garvotia.data.cloud.deserializer.BiclooDeserializer;
import net.garvotia.data.model.Bicloo;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class BicloosCloudGateway extends AbstractCloudGateway<BicloosCloudGateway.BiclooService> {

	public BicloosCloudGateway() {
		super("https://api.jcdecaux.com/vls/v1/");
	}

	@Override
	protected void registerTypeAdapter(final GsonBuilder builder) {
		// Keeps any adapters the base class registers before adding the station deserializer.
		super.registerTypeAdapter(builder);
		builder.registerTypeAdapter(Bicloo.class, new BiclooDeserializer());
	}

	public Observable<List<Bicloo>> getAll() {
		// No context is passed, so there is no HTTP disk cache. share() lets subscribers who join
		// while one is active reuse that single request.
		return getService(BiclooService.class).toObservable()
				.observeOn(Schedulers.io())
				.flatMap(biclooService -> biclooService.getAll(BuildConfig.JCDECAUX_API_KEY))
				.share();
	}

	protected interface BiclooService {

		/**
		 * The contract is fixed in the path; only the API key is added as a query parameter.
		 */
		@GET("stations?contract=Nantes")
		Observable<List<Bicloo>> getAll(@Query("apiKey") String apiKey);

	}

}
