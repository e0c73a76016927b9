-- StopsDatabaseGateway.getNearestStops: the stops nearest to a point, one row per route, direction
-- code and stop. Parameters: @latitude, @longitude, @limit.
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.isCurrent = 1
ORDER BY (v.latitude - (@latitude)) * (v.latitude - (@latitude))
       + (v.longitude - (@longitude)) * (v.longitude - (@longitude)) * 0.47,
         v.orderWeight, v.directionCode
LIMIT @limit;
