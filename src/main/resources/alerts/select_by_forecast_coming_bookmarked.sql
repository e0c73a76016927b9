-- AlertsDatabaseGateway.getForecastBookmarkedComing: forecast alerts still to come on a bookmarked
-- route (and direction, when the alert names one), soonest first.
-- Columns: the alerts table columns in order (AlertsDatabaseGateway.getSingleFromCursor).
SELECT a.id, a.title, a.message, a.summary, a.type, a.tag, a.dateStart, a.dateEnd,
       a.sourceCode, a.sourceLabel, a.sourcePicture, a.sourceVerified, a.userName, a.userAvatar,
       a.userIsMe, a.likesCount, a.likedByMe, a.commentsCount, a.commentedByMe
FROM alerts a
WHERE a.type = 'FORECAST'
  AND a.dateStart > datetime('now', 'localtime')
  AND EXISTS (
      SELECT 1
      FROM alertEntities e
      JOIN routes r ON r.routeCode = e.routeCode
      JOIN stopBookmarks b ON b.routeId = r._id
      WHERE e.alertId = a.id
        AND (e.directionCode IS NULL OR e.directionCode = b.directionCode)
  )
ORDER BY a.dateStart, a.dateEnd;
