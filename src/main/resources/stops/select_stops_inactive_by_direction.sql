-- StopsDatabaseGateway.getInactiveStopsSync: the stops that other directions of the route with the
-- same code serve and this direction does not (e.g. a Sunday short turn). Parameters: @routeId,
-- @directionCode, @directionId.
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.routeId = @routeId AND v.directionCode = '@directionCode'
  AND v.directionId <> @directionId
  AND v._id NOT IN (SELECT ds.stopId FROM directionStops ds WHERE ds.directionId = @directionId)
GROUP BY v._id
ORDER BY v.stopOrder;
