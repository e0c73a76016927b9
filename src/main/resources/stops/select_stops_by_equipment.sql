-- StopsDatabaseGateway.getStopsByEquipment: the stops of a stop area (an equipment of type 0), one
-- row per route, direction code and stop. Parameters: @equipmentId.
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.equipmentId = @equipmentId AND v.isCurrent = 1
ORDER BY v.routeType, v.orderWeight, v.routeCode, v.directionCode;
