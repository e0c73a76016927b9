-- EquipmentsDatabaseGateway.getEquipmentsByKeyword: equipments of every type whose name contains
-- the words. Parameters: @keyword (upper case, without accents, "%" between words, hyphens turned
-- into spaces, quotes doubled).
-- Columns: the equipments columns in EquipmentsDatabaseGateway.PROJECTION order.
SELECT e._id, e.typeId, e.subtypeId, e.equipmentCode, e.equipmentName, e.normalizedName,
       e.address, e.details, e.phone, e.url, e.weight, e.latitude, e.longitude, e.centroidLat,
       e.centroidLng, e.radius
FROM equipments e
WHERE replace(upper(e.normalizedName), '-', ' ') LIKE '%@keyword%'
ORDER BY e.weight DESC, e.typeId, e.equipmentName
LIMIT 30;
