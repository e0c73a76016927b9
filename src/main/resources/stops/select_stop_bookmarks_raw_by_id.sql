-- StopBookmarksRawDatabaseGateway.stopBookmarkRaw: the codes of one bookmark (StopBookmarkRaw: id,
-- routeCode, directionCode, stopCode). Parameters: @id.
SELECT b._id, r.routeCode, b.directionCode, s.stopCode
FROM stopBookmarks b
JOIN routes r ON r._id = b.routeId
JOIN stops s ON s._id = b.stopId
WHERE b._id = @id;
