-- StopsDatabaseGateway.getStops(directionId, nameFilter): the stops of a direction whose name
-- contains the filter. Parameters: @directionId, @nameFilter (quotes already doubled).
-- Columns: StopsQueryTable.PROJECTION (read by StopsDatabaseGateway.getSingleFromCursor).
SELECT v._id, v.stopCode, v.latitude, v.longitude, v.equipmentId, v.equipmentName, v.routeId,
       v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor, v.lightColor, v.frontColor,
       v.directionId, v.serviceId, v.directionName, v.directionCode, v.stopOrder, v.stepType,
       v.departure
FROM stopsView v
WHERE v.directionId = @directionId
  AND (v.equipmentName LIKE '%@nameFilter%' OR v.normalizedName LIKE '%@nameFilter%')
ORDER BY v.stopOrder;
