-- EquipmentsDatabaseGateway.getEquipmentByStopCode: the stop area (equipment of type 0) of the stop
-- point with this code. Parameters: @stopCode (quotes doubled).
-- Columns: the equipments columns in EquipmentsDatabaseGateway.PROJECTION order.
SELECT e._id, e.typeId, e.subtypeId, e.equipmentCode, e.equipmentName, e.normalizedName,
       e.address, e.details, e.phone, e.url, e.weight, e.latitude, e.longitude, e.centroidLat,
       e.centroidLng, e.radius
FROM equipments e
JOIN stops s ON s.equipmentId = e._id AND e.typeId = 0
WHERE s.stopCode = '@stopCode'
LIMIT 1;
