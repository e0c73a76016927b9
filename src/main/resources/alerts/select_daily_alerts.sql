-- AlertsDatabaseGateway.getDailyAlerts: forecast alerts under way some time tomorrow on one of the
-- followed routes. Parameters: @routeCodes (quoted codes joined by commas, e.g. '1','12'; empty
-- gives no rows).
-- Columns: the alerts table columns in order (AlertsDatabaseGateway.getSingleFromCursor).
SELECT a.id, a.title, a.message, a.summary, a.type, a.tag, a.dateStart, a.dateEnd,
       a.sourceCode, a.sourceLabel, a.sourcePicture, a.sourceVerified, a.userName, a.userAvatar,
       a.userIsMe, a.likesCount, a.likedByMe, a.commentsCount, a.commentedByMe
FROM alerts a
WHERE a.type = 'FORECAST'
  AND a.dateStart < datetime('now', 'localtime', 'start of day', '+2 day')
  AND (a.dateEnd IS NULL OR a.dateEnd >= datetime('now', 'localtime', 'start of day', '+1 day'))
  AND EXISTS (
      SELECT 1 FROM alertEntities e WHERE e.alertId = a.id AND e.routeCode IN (@routeCodes)
  )
ORDER BY a.dateStart, a.dateEnd;
