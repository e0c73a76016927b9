-- StopsDatabaseGateway.getStop(routeCode, directionCode, stopCode). Parameters: @routeCode,
-- @directionCode, @stopCode.
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.routeCode = '@routeCode' AND v.directionCode = '@directionCode'
  AND v.stopCode = '@stopCode'
ORDER BY v.isCurrent DESC
LIMIT 1;
