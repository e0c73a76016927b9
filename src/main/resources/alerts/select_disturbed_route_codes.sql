-- AlertsDatabaseGateway.getDisturbedRouteCodes: the codes of the routes with an alert under way now.
-- Column: the route code.
SELECT DISTINCT e.routeCode
FROM alerts a
JOIN alertEntities e ON e.alertId = a.id
WHERE e.routeCode IS NOT NULL
  AND a.dateStart <= datetime('now', 'localtime')
  AND (a.dateEnd IS NULL OR a.dateEnd >= datetime('now', 'localtime'))
ORDER BY e.routeCode;
