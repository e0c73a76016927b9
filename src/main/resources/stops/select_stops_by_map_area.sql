-- StopsDatabaseGateway.getStops(bounds): the stops inside the map bounds, one row per route,
-- direction code and stop. Parameters: @northEastLatitude, @northEastLongitude,
-- @southWestLatitude, @southWestLongitude.
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.isCurrent = 1
  AND v.latitude BETWEEN @southWestLatitude AND @northEastLatitude
  AND v.longitude BETWEEN @southWestLongitude AND @northEastLongitude
ORDER BY v.equipmentId, v.orderWeight, v.directionCode;
