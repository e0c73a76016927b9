-- EquipmentsAreaDatabaseGateway.getEquipments: the equipments of one type inside the map bounds,
-- nearest to the centre first. Parameters: @typeId, @northEastLatitude, @northEastLongitude,
-- @southWestLatitude, @southWestLongitude, @centerLatitude, @centerLongitude.
-- Columns: the 16 equipments columns the gateway reads by index (same order as
-- EquipmentsDatabaseGateway.PROJECTION).
SELECT e._id, e.typeId, e.subtypeId, e.equipmentCode, e.equipmentName, e.normalizedName,
       e.address, e.details, e.phone, e.url, e.weight, e.latitude, e.longitude, e.centroidLat,
       e.centroidLng, e.radius
FROM equipments e
WHERE e.typeId = @typeId
  AND e.latitude BETWEEN @southWestLatitude AND @northEastLatitude
  AND e.longitude BETWEEN @southWestLongitude AND @northEastLongitude
ORDER BY (e.latitude - (@centerLatitude)) * (e.latitude - (@centerLatitude))
       + (e.longitude - (@centerLongitude)) * (e.longitude - (@centerLongitude)) * 0.47;
