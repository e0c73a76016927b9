package net.garvotia.data.gateway.cloud;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

import net.garvotia.BuildConfig;
import net.garvotia.data.model.Account;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Fournit des informations de profil Google.
 */
public class PeopleCloudGateway extends AbstractCloudGateway<PeopleCloudGateway.PeopleService> {

    public PeopleCloudGateway() {
        super("https://people.googleapis.com/v1/");
    }

    /**
     * Récupère l'URL de la photo de couverture de l'utilisateur connecté.
     */
    public Maybe<String> getCover(final Account account) {
        // The Single from the service becomes a Maybe, so a missing cover completes without a
        // value instead of failing.
        return getService(PeopleService.class)
                .flatMap(service -> service.getPeople(account.getId(), BuildConfig.GOOGLE_WEB_API_KEY))
                .flatMapMaybe(this::mapCoverUrl);
    }

    private Maybe<String> mapCoverUrl(final PeopleResult peopleResult) {
        return Maybe.just(peopleResult)
                .flatMap(people -> {
                    final String imageUrl;
                    final List<PeopleResult.CoverPhoto> coverPhotos = people.coverPhotos;

                    // A null list, an empty list and a list with no primary entry all end in the
                    // same empty Maybe.
                    if (coverPhotos == null || coverPhotos.isEmpty()) {
                        imageUrl = null;
                    } else {
                        // Récupère la cover marquée comme principale.
                        String mainCoverUrl = null;
                        for (PeopleResult.CoverPhoto cover : coverPhotos) {
                            // Covers without metadata are skipped. The loop stops at the first
                            // primary cover, so any later primary entries are ignored.
                            if (cover.metaData != null && cover.metaData.primary) {
                                mainCoverUrl = cover.url;
                                break;
                            }
                        }
                        imageUrl = mainCoverUrl;
                    }
                    return imageUrl == null ? Maybe.<String>empty() : Maybe.just(imageUrl);
                });
    }

    interface PeopleService {
        /**
         * personFields=coverPhotos limits the response to the cover photo list, and the userId
         * argument is inserted into the path.
         */
        @GET("people/{userId}?personFields=coverPhotos")
        Single<PeopleResult> getPeople(@Path("userId") String userId, @Query("key") String apiKey);
    }

    /**
     * Gson target for the response; coverPhotos is null when the key is absent.
     */
    private static class PeopleResult {
        @SerializedName("coverPhotos")
        List<CoverPhoto> coverPhotos;

        private class CoverPhoto {
            @SerializedName("metadata")
            MetaData metaData;
            @SerializedName("url")
            String url;

            private class MetaData {
                @SerializedName("primary")
                boolean primary;
            }
        }

    }
}
