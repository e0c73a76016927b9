-- CalendarDatabaseGateway.select (the old data/gateway/database/CalendarDatabaseGateway.java, which
-- stands for the absent routes.data.database.CalendarDatabaseGateway): the days from a date on when
-- a route runs, with the service of each day. Parameters: @routeId, @date ("yyyy-MM-dd").
-- Columns (CalendarDay): date ("yyyy-MM-dd"), serviceCode, serviceColor.
SELECT DISTINCT c.date, s.serviceCode, s.serviceColor
FROM calendar c
JOIN services s ON s._id = c.serviceId
JOIN directions d ON d.serviceId = c.serviceId
WHERE d.routeId = @routeId AND c.date >= '@date'
ORDER BY c.date, s.serviceCode;
