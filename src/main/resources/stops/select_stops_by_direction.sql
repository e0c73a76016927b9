-- StopsDatabaseGateway.getStops(directionId) / getCursor(directionId): the stops of a direction in
-- their order. Parameters: @directionId.
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.directionId = @directionId
ORDER BY v.stopOrder;
