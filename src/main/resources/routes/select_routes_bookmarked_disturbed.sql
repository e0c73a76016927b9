-- RoutesDatabaseGateway.getBookmarkedDisturbedRoutes: the routes of the stop bookmarks that an
-- alert names and that has not ended (under way or coming). No parameters.
-- Columns: the routesView columns (RoutesTable.PROJECTION order, agencyCode last).
SELECT v._id, v.type, v.routeCode, v.letter, v.decoration, v.backColor, v.frontColor,
       v.darkColor, v.lightColor, v.headsignFrom, v.headsignTo, v.orderWeight, v.description,
       v.agencyId, v.agencyCode
FROM routesView v
WHERE v._id IN (SELECT b.routeId FROM stopBookmarks b)
  AND v.routeCode IN (
      SELECT e.routeCode
      FROM alertEntities e
      JOIN alerts a ON a.id = e.alertId
      WHERE a.dateEnd IS NULL OR a.dateEnd >= datetime('now', 'localtime')
  )
ORDER BY v.type, v.orderWeight, v.routeCode;
