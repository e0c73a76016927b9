-- AlertsDatabaseGateway.getForecast: forecast alerts still to come, soonest first.
-- Columns: the alerts table columns in order (AlertsDatabaseGateway.getSingleFromCursor).
SELECT a.id, a.title, a.message, a.summary, a.type, a.tag, a.dateStart, a.dateEnd,
       a.sourceCode, a.sourceLabel, a.sourcePicture, a.sourceVerified, a.userName, a.userAvatar,
       a.userIsMe, a.likesCount, a.likedByMe, a.commentsCount, a.commentedByMe
FROM alerts a
WHERE a.type = 'FORECAST'
  AND a.dateStart > datetime('now', 'localtime')
ORDER BY a.dateStart, a.dateEnd;
