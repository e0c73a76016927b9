-- DirectionsDatabaseGateway.getDirections / getCursor(day, routeId): the directions of a route on a
-- day. Parameters: @routeId, @date ("yyyy-MM-dd").
-- For each direction code the direction whose service runs first from @date on is kept (so a
-- route that does not run that day still shows its next directions).
-- Columns: DirectionsView.COL_* order (_id, routeId, routeCode, serviceId, directionCode,
-- directionName, serviceCode).
SELECT v._id, v.routeId, v.routeCode, v.serviceId, v.directionCode, v.directionName,
       v.serviceCode
FROM directionsView v
WHERE v.routeId = @routeId
  AND v._id = (
    SELECT d2._id
    FROM directions d2
    WHERE d2.routeId = v.routeId AND d2.directionCode = v.directionCode
    ORDER BY (SELECT MIN(c.date) FROM calendar c
              WHERE c.serviceId = d2.serviceId AND c.date >= '@date') IS NULL,
             (SELECT MIN(c.date) FROM calendar c
              WHERE c.serviceId = d2.serviceId AND c.date >= '@date'),
             d2._id
    LIMIT 1
)
ORDER BY v.directionCode;
