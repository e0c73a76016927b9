-- DirectionsDatabaseGateway.getDirection(day, routeCode, stopCode, destinationStopCode): the
-- direction of the route that goes from one stop point to the other, the one whose service runs
-- first from the day on. Parameters: @routeCode, @stopCode, @destinationStopCode, @date.
-- Columns: DirectionsView.COL_* order (_id, routeId, routeCode, serviceId, directionCode,
-- directionName, serviceCode).
SELECT v._id, v.routeId, v.routeCode, v.serviceId, v.directionCode, v.directionName,
       v.serviceCode
FROM directionsView v
JOIN directionStops origin ON origin.directionId = v._id
JOIN stops originStop ON originStop._id = origin.stopId
JOIN directionStops destination ON destination.directionId = v._id
JOIN stops destinationStop ON destinationStop._id = destination.stopId
WHERE v.routeCode = '@routeCode'
  AND originStop.stopCode = '@stopCode'
  AND destinationStop.stopCode = '@destinationStopCode'
  AND origin.stopOrder < destination.stopOrder
ORDER BY (SELECT MIN(c.date) FROM calendar c
          WHERE c.serviceId = v.serviceId AND c.date >= '@date') IS NULL,
         (SELECT MIN(c.date) FROM calendar c
          WHERE c.serviceId = v.serviceId AND c.date >= '@date'),
         v._id
LIMIT 1;
