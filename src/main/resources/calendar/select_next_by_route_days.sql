-- CalendarDatabaseGateway.firstNext (the old CalendarDatabaseGateway.java): the first day after a
-- date when a route runs, with its service. Parameters: @routeId, @date ("yyyy-MM-dd").
-- Columns (CalendarDay): date ("yyyy-MM-dd"), serviceCode, serviceColor.
SELECT c.date, s.serviceCode, s.serviceColor
FROM calendar c
JOIN services s ON s._id = c.serviceId
JOIN directions d ON d.serviceId = c.serviceId
WHERE d.routeId = @routeId AND c.date > '@date'
ORDER BY c.date, s.serviceCode
LIMIT 1;
