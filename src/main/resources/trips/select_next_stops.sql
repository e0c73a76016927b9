-- TripsDatabaseGateway.getNextStops: the stops of a trip after the stop of order @order, with their
-- departures. The trip day is the service day of the trip whose departure at its first stop after
-- @order is the nearest to @stopDeparture. Parameters: @tripId, @stopDeparture
-- ("yyyy-MM-dd HH:mm:00"), @order.
-- Columns: the tripsView columns, with the departure and the trip day ("yyyy-MM-dd").
WITH tripDay AS (
    SELECT c.date AS day
    FROM trips t
    JOIN directions d ON d._id = t.directionId
    JOIN calendar c ON c.serviceId = d.serviceId
    JOIN (
        SELECT MIN(sc.minutes) AS minutes
        FROM schedules sc
        JOIN trips t2 ON t2._id = sc.tripId
        JOIN directionStops ds ON ds.directionId = t2.directionId AND ds.stopId = sc.stopId
        WHERE sc.tripId = @tripId AND ds.stopOrder > @order
    ) f
    WHERE t._id = @tripId
      AND c.date BETWEEN date('@stopDeparture', '-1 day') AND date('@stopDeparture')
    ORDER BY abs(julianday(datetime(c.date, '+' || f.minutes || ' minutes')) - julianday('@stopDeparture'))
    LIMIT 1
)
SELECT v._id, v.stopCode, v.equipmentId, v.equipmentCode, v.equipmentName, v.normalizedName,
       v.routeCode, v.letter, v.routeId, v.directionCode, v.directionName, v.stepType,
       v.stopOrder, v.directionId, v.latitude, v.longitude,
       datetime(tripDay.day, '+' || sc.minutes || ' minutes') AS departure,
       tripDay.day AS date
FROM trips t
JOIN tripsView v ON v.directionId = t.directionId
JOIN schedules sc ON sc.tripId = t._id AND sc.stopId = v._id
JOIN tripDay
WHERE t._id = @tripId AND v.stopOrder > @order
ORDER BY v.stopOrder;
