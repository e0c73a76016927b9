-- SchedulesDatabaseGateway.getNextSchedules / getNextSchedulesSync: the next departures from a stop
-- at or after a time (trips of the day before count for their times after midnight).
-- Parameters: @date ("yyyy-MM-dd HH:mm:00"), @routeId, @directionCode, @stopId, @limit ("LIMIT n"
-- or empty).
-- Columns (Schedule, read by SchedulesDatabaseGateway.getSingleFromCursor): trip id, route code,
-- direction code, stop code, stop id, departure and trip day ("yyyy-MM-dd HH:mm:ss"), destination.
SELECT t._id AS tripId, r.routeCode, d.directionCode, s.stopCode, s._id AS stopId,
       datetime(c.date, '+' || sc.minutes || ' minutes') AS departure,
       c.date || ' 00:00:00' AS tripDay,
       coalesce(sc.headsign, d.directionName) AS destination
FROM schedules sc
JOIN trips t ON t._id = sc.tripId
JOIN directions d ON d._id = t.directionId
JOIN routes r ON r._id = d.routeId
JOIN stops s ON s._id = sc.stopId
JOIN calendar c ON c.serviceId = d.serviceId
WHERE c.date BETWEEN date('@date', '-1 day') AND date('@date', '+1 day')
  AND d.routeId = @routeId AND d.directionCode = '@directionCode' AND sc.stopId = @stopId
  AND datetime(c.date, '+' || sc.minutes || ' minutes') >= '@date'
ORDER BY departure
@limit;
