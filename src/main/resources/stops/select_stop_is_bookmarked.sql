-- StopBookmarksDatabaseGateway.isBookmarked: one row when the stop is bookmarked, none otherwise.
-- Parameters: @routeId, @directionCode, @stopId.
SELECT b._id
FROM stopBookmarks b
WHERE b.routeId = @routeId AND b.directionCode = '@directionCode' AND b.stopId = @stopId
LIMIT 1;
