-- CalendarDatabaseGateway.firstNext: the first day after a date when a direction of the route with
-- this code serves the stop point, with its service. Parameters, bound in this order: the route id,
-- the direction code, the stop id, the date ("yyyy-MM-dd").
-- Columns (CalendarDay): date ("yyyy-MM-dd"), serviceCode, serviceColor.
SELECT c.date, s.serviceCode, s.serviceColor
FROM calendar c
JOIN services s ON s._id = c.serviceId
JOIN directions d ON d.serviceId = c.serviceId
JOIN directionStops ds ON ds.directionId = d._id
WHERE d.routeId = ? AND d.directionCode = ? AND ds.stopId = ? AND c.date > ?
ORDER BY c.date, s.serviceCode
LIMIT 1;
