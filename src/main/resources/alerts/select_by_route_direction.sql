-- AlertsDatabaseGateway.getByRouteDirectionsAndOngoing: alerts of any type on a route and direction
-- (alerts naming the route but no direction count too) that have not ended: under way or to come.
-- Parameters: @routeCode, @directionCode.
-- Columns: the alerts table columns in order (AlertsDatabaseGateway.getSingleFromCursor).
SELECT a.id, a.title, a.message, a.summary, a.type, a.tag, a.dateStart, a.dateEnd,
       a.sourceCode, a.sourceLabel, a.sourcePicture, a.sourceVerified, a.userName, a.userAvatar,
       a.userIsMe, a.likesCount, a.likedByMe, a.commentsCount, a.commentedByMe
FROM alerts a
WHERE (a.dateEnd IS NULL OR a.dateEnd >= datetime('now', 'localtime'))
  AND EXISTS (
      SELECT 1 FROM alertEntities e
      WHERE e.alertId = a.id AND e.routeCode = '@routeCode'
        AND (e.directionCode IS NULL OR e.directionCode = '@directionCode')
  )
ORDER BY a.dateStart;
