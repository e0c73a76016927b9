-- TripsDatabaseGateway.findNextTripId: the next trip, from now on, of a direction with this code
-- that leaves the origin stop and then serves the destination stop. Parameters: @originStopId,
-- @destinationStopId, @directionCode. Column: the trip id.
SELECT t._id
FROM trips t
JOIN directions d ON d._id = t.directionId
JOIN directionStops origin ON origin.directionId = d._id AND origin.stopId = @originStopId
JOIN directionStops destination ON destination.directionId = d._id
    AND destination.stopId = @destinationStopId
JOIN schedules sc ON sc.tripId = t._id AND sc.stopId = @originStopId
JOIN calendar c ON c.serviceId = d.serviceId
WHERE d.directionCode = '@directionCode'
  AND origin.stopOrder < destination.stopOrder
  AND c.date BETWEEN date('now', 'localtime', '-1 day') AND date('now', 'localtime', '+1 day')
  AND datetime(c.date, '+' || sc.minutes || ' minutes') >= strftime('%Y-%m-%d %H:%M:00', 'now', 'localtime')
ORDER BY datetime(c.date, '+' || sc.minutes || ' minutes')
LIMIT 1;
