-- StopBookmarksDatabaseGateway.insertStop (setBookmarks): stores a bookmark record given by codes.
-- Each placeholder, quoted or not, becomes a bound "?" (in the order they appear): @id, then the
-- route, direction and stop codes. Records whose codes match no stop are skipped.
INSERT OR IGNORE INTO stopBookmarks (_id, routeId, directionCode, stopId)
SELECT @id, r._id, d.directionCode, s._id
FROM routes r
JOIN directions d ON d.routeId = r._id
JOIN directionStops ds ON ds.directionId = d._id
JOIN stops s ON s._id = ds.stopId
WHERE r.routeCode = '@routeCode' AND d.directionCode = '@directionCode'
  AND s.stopCode = '@stopCode'
LIMIT 1;
