-- Transit database shipped with the app as the asset data-11.41.db (CoreDatabase copies it; the
-- build makes it from this file with sqlite3). Version 1141, mode "full".
--
-- The schema is written from the gateways' SQL, their cursor reads and ContentValues:
-- MetaDatabaseGateway (metadata), EquipmentsDatabaseGateway, BikesDatabaseGateway,
-- ParksDatabaseGateway, EquipmentsAreaDatabaseGateway (equipments: stop areas, bikes, parks,
-- places, by typeId = Equipment.Type.id), the bookmarks gateways (stopBookmarks,
-- stopBookmarkGroupLinks, stopBookmarksView, equipmentBookmarks, equipmentBookmarkGroupLinks,
-- equipmentBookmarksView), GroupsDatabaseGateway (groups), SchedulesDatabaseGateway (schedules),
-- DirectionsDatabaseGateway (directionsView), TripsDatabaseGateway (tripsView), StopsQueryTable
-- (the stop rows of the stops/ queries), and the old RoutesDatabaseGateway.java / RoutesTable.java
-- (routesView), CalendarDatabaseGateway.java (calendar) for the routes, calendar and polylines
-- gateways that current code names.
--
-- Model: a route has directions (a direction code "1"/"2" per service, so a route may have one
-- direction per code and service); a direction lists its stop points in order (directionStops); a
-- stop point belongs to a stop area (an equipment of type 0); trips run along a direction on the
-- days of its service (calendar); schedules give each trip's time at each stop as minutes after
-- midnight of the trip day (more than 1440 after midnight). Dates are text "yyyy-MM-dd" and
-- date-times "yyyy-MM-dd HH:mm:ss", the formats of AbstractDatabaseGateway.
--
-- The made-up network (city of Valbrume): tram lines 1 and 2 every day, bus 12 (Monday to Saturday;
-- on Sundays it turns back at Champ de Foire) and bus 23 (Monday to Saturday), five bike stations,
-- three park-and-rides, two bookmark groups. The calendar and the service dates run from three days
-- before the day the database is built to 27 days after.

PRAGMA user_version = 1141;

-- Key/value pairs read by MetaDatabaseGateway.
CREATE TABLE metadata (
    key TEXT PRIMARY KEY NOT NULL,
    value TEXT NOT NULL
);

CREATE TABLE agencies (
    _id INTEGER PRIMARY KEY,
    agencyName TEXT NOT NULL,
    url TEXT,
    phone TEXT,
    agencyCode TEXT NOT NULL
);

-- type is the GTFS route type (0 tram, 3 bus); colours are Android colour ints.
CREATE TABLE routes (
    _id INTEGER PRIMARY KEY,
    type INTEGER NOT NULL,
    routeCode TEXT NOT NULL UNIQUE,
    letter TEXT NOT NULL,
    decoration INTEGER NOT NULL DEFAULT 0,
    backColor INTEGER NOT NULL,
    frontColor INTEGER NOT NULL,
    darkColor INTEGER NOT NULL,
    lightColor INTEGER NOT NULL,
    headsignFrom TEXT,
    headsignTo TEXT,
    orderWeight INTEGER NOT NULL DEFAULT 0,
    description TEXT,
    agencyId INTEGER NOT NULL
);

CREATE TABLE services (
    _id INTEGER PRIMARY KEY,
    serviceCode TEXT NOT NULL,
    serviceColor INTEGER NOT NULL
);

-- The days each service runs.
CREATE TABLE calendar (
    serviceId INTEGER NOT NULL,
    date TEXT NOT NULL,
    PRIMARY KEY (serviceId, date)
);
CREATE INDEX calendarDate ON calendar (date);

CREATE TABLE directions (
    _id INTEGER PRIMARY KEY,
    routeId INTEGER NOT NULL,
    serviceId INTEGER NOT NULL,
    directionCode TEXT NOT NULL,
    directionName TEXT NOT NULL
);
CREATE INDEX directionsRoute ON directions (routeId, directionCode);

-- Stop areas (typeId 0), bike stations (1), park-and-rides (2), the user's places (3) and events
-- (4). Ids are unique per type. The column order is the one the gateways read by index.
CREATE TABLE equipments (
    _id INTEGER NOT NULL,
    typeId INTEGER NOT NULL,
    subtypeId INTEGER,
    equipmentCode TEXT,
    equipmentName TEXT NOT NULL,
    normalizedName TEXT,
    address TEXT,
    details TEXT,
    phone TEXT,
    url TEXT,
    weight REAL,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL,
    centroidLat REAL,
    centroidLng REAL,
    radius REAL,
    PRIMARY KEY (_id, typeId)
);
CREATE INDEX equipmentsType ON equipments (typeId);

-- Stop points; equipmentId is the stop area (an equipment of type 0).
CREATE TABLE stops (
    _id INTEGER PRIMARY KEY,
    stopCode TEXT NOT NULL UNIQUE,
    equipmentId INTEGER NOT NULL,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL
);
CREATE INDEX stopsEquipment ON stops (equipmentId);

-- The stop points of a direction; stopOrder starts at 1; stepType packs how the stop is drawn
-- (see Stop.stepStyle and the following fields).
CREATE TABLE directionStops (
    directionId INTEGER NOT NULL,
    stopId INTEGER NOT NULL,
    stopOrder INTEGER NOT NULL,
    stepType INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (directionId, stopOrder)
);
CREATE INDEX directionStopsStop ON directionStops (stopId);

CREATE TABLE trips (
    _id INTEGER PRIMARY KEY,
    directionId INTEGER NOT NULL
);
CREATE INDEX tripsDirection ON trips (directionId);

-- minutes after midnight of the trip day; headsign overrides the direction name when set.
-- "lite" databases have no rows here: the app fetches them from the cloud (SchedulesProxy).
CREATE TABLE schedules (
    _id INTEGER PRIMARY KEY,
    tripId INTEGER NOT NULL,
    stopId INTEGER NOT NULL,
    minutes INTEGER NOT NULL,
    headsign TEXT
);
CREATE INDEX schedulesStop ON schedules (stopId, tripId);
CREATE INDEX schedulesTrip ON schedules (tripId);

-- The path of a direction: points is an encoded polyline (PolyUtil.decode) and bit n of stopsMask
-- is set when the path serves the stop of stopOrder n + 1 (PolylineDescriptor.stopsMask).
CREATE TABLE polylines (
    _id INTEGER PRIMARY KEY,
    directionId INTEGER NOT NULL,
    points TEXT NOT NULL,
    stopsMask INTEGER NOT NULL
);
CREATE INDEX polylinesDirection ON polylines (directionId);

CREATE TABLE groups (
    _id INTEGER PRIMARY KEY,
    groupName TEXT NOT NULL,
    groupOrder INTEGER NOT NULL DEFAULT 0,
    groupVisibility INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE stopBookmarks (
    _id INTEGER PRIMARY KEY,
    routeId INTEGER NOT NULL,
    directionCode TEXT NOT NULL,
    stopId INTEGER NOT NULL,
    UNIQUE (routeId, directionCode, stopId)
);

CREATE TABLE stopBookmarkGroupLinks (
    bookmarkId INTEGER NOT NULL,
    groupId INTEGER NOT NULL,
    PRIMARY KEY (bookmarkId, groupId)
);

CREATE TABLE equipmentBookmarks (
    equipmentId INTEGER NOT NULL,
    typeId INTEGER NOT NULL,
    equipmentName TEXT,
    PRIMARY KEY (equipmentId, typeId)
);

CREATE TABLE equipmentBookmarkGroupLinks (
    equipmentId INTEGER NOT NULL,
    typeId INTEGER NOT NULL,
    groupId INTEGER NOT NULL,
    PRIMARY KEY (equipmentId, typeId, groupId)
);

-- RoutesTable.PROJECTION order, then the agency code of the current Route model.
CREATE VIEW routesView AS
SELECT r._id, r.type, r.routeCode, r.letter, r.decoration, r.backColor, r.frontColor,
       r.darkColor, r.lightColor, r.headsignFrom, r.headsignTo, r.orderWeight, r.description,
       r.agencyId, a.agencyCode
FROM routes r
JOIN agencies a ON a._id = r.agencyId
ORDER BY r.orderWeight, r.routeCode;

-- Column order of DirectionsView.COL_* (the order DirectionsDatabaseGateway reads).
CREATE VIEW directionsView AS
SELECT d._id, d.routeId, r.routeCode, d.serviceId, d.directionCode, d.directionName,
       s.serviceCode
FROM directions d
JOIN routes r ON r._id = d.routeId
JOIN services s ON s._id = d.serviceId;

-- One row per stop of each direction, in StopsQueryTable.PROJECTION order (departure is empty),
-- then helper columns for the queries. isCurrent is 1 on the one direction that the app shows for
-- a route, direction code and stop today: among the directions of that code that serve the stop,
-- the one whose service runs first from today on, else the lowest id.
CREATE VIEW stopsView AS
SELECT s._id, s.stopCode, s.latitude, s.longitude, s.equipmentId, e.equipmentName,
       r._id AS routeId, r.routeCode, r.letter, r.decoration, r.backColor, r.darkColor,
       r.lightColor, r.frontColor, d._id AS directionId, d.serviceId, d.directionName,
       d.directionCode, ds.stopOrder, ds.stepType, NULL AS departure,
       r.type AS routeType, r.orderWeight, e.normalizedName, e.equipmentCode,
       d._id = (
           SELECT d2._id
           FROM directions d2
           JOIN directionStops ds2 ON ds2.directionId = d2._id AND ds2.stopId = s._id
           WHERE d2.routeId = d.routeId AND d2.directionCode = d.directionCode
           ORDER BY (SELECT MIN(c.date) FROM calendar c
                     WHERE c.serviceId = d2.serviceId AND c.date >= date('now', 'localtime')) IS NULL,
                    (SELECT MIN(c.date) FROM calendar c
                     WHERE c.serviceId = d2.serviceId AND c.date >= date('now', 'localtime')),
                    d2._id
           LIMIT 1
       ) AS isCurrent
FROM directionStops ds
JOIN stops s ON s._id = ds.stopId
JOIN equipments e ON e._id = s.equipmentId AND e.typeId = 0
JOIN directions d ON d._id = ds.directionId
JOIN routes r ON r._id = d.routeId;

-- The stops of a direction as the trip tracker reads them (TripsDatabaseGateway, TripStop):
-- 0 stop id, 1 stop code, 2 stop area id, 3 stop area code, 4 stop name, 5 normalized name,
-- 6 route code, 7 route letter, 8 route id, 9 direction code, 10 direction name, 11 step type,
-- 12 stop order, 13 direction id, 14 latitude, 15 longitude, 16 departure, 17 trip day (both empty
-- here; trips/select_next_stops.sql fills them for one trip).
CREATE VIEW tripsView AS
SELECT s._id, s.stopCode, s.equipmentId, e.equipmentCode, e.equipmentName, e.normalizedName,
       r.routeCode, r.letter, r._id AS routeId, d.directionCode, d.directionName, ds.stepType,
       ds.stopOrder, d._id AS directionId, s.latitude, s.longitude, NULL AS departure,
       NULL AS date
FROM directionStops ds
JOIN stops s ON s._id = ds.stopId
JOIN equipments e ON e._id = s.equipmentId AND e.typeId = 0
JOIN directions d ON d._id = ds.directionId
JOIN routes r ON r._id = d.routeId;

-- StopBookmarksView.PROJECTION order; one row per bookmark and group (groupId and groupOrder are
-- empty for a bookmark in no group).
CREATE VIEW stopBookmarksView AS
SELECT b._id, v._id AS stopId, v.stopCode, v.latitude, v.longitude, v.equipmentId,
       v.equipmentName, v.routeId, v.routeCode, v.letter, v.decoration, v.backColor, v.darkColor,
       v.lightColor, v.frontColor, v.directionId, v.serviceId, v.directionName, v.directionCode,
       v.routeType, v.orderWeight, g._id AS groupId, g.groupOrder
FROM stopBookmarks b
JOIN stopsView v ON v._id = b.stopId AND v.routeId = b.routeId
    AND v.directionCode = b.directionCode AND v.isCurrent = 1
LEFT JOIN (stopBookmarkGroupLinks l JOIN groups g ON g._id = l.groupId) ON l.bookmarkId = b._id
ORDER BY b._id;

-- EquipmentBookmarksView.PROJECTION order.
CREATE VIEW equipmentBookmarksView AS
SELECT e._id, e.typeId, e.subtypeId, e.equipmentCode, e.equipmentName, e.normalizedName,
       e.address, e.details, e.phone, e.url, e.weight, e.latitude, e.longitude,
       g._id AS groupId, g.groupOrder
FROM equipmentBookmarks b
JOIN equipments e ON e._id = b.equipmentId AND e.typeId = b.typeId
LEFT JOIN (equipmentBookmarkGroupLinks l JOIN groups g ON g._id = l.groupId)
    ON l.equipmentId = b.equipmentId AND l.typeId = b.typeId
ORDER BY e.typeId, e._id;

-- The network.

INSERT INTO metadata (key, value) VALUES
  ('city.name', 'Valbrume'),
  ('build.date', date('now', 'localtime')),
  ('database.version', '11.41'),
  ('database.mode', 'full'),
  ('equipments.mainEquipmentId', '1'),
  ('service.start', date('now', 'localtime', '-3 days')),
  ('service.end', date('now', 'localtime', '+27 days')),
  ('map.bounds.northEastLatitude', '46.5300'),
  ('map.bounds.northEastLongitude', '2.5100'),
  ('map.bounds.southWestLatitude', '46.4980'),
  ('map.bounds.southWestLongitude', '2.4600');

INSERT INTO agencies (_id, agencyName, url, phone, agencyCode) VALUES (1, 'Transports de Valbrume', 'https://transports.valbrume.example/', '+33 2 00 00 00 00', 'VAL');

INSERT INTO routes (_id, type, routeCode, letter, decoration, backColor, frontColor, darkColor, lightColor, headsignFrom, headsignTo, orderWeight, description, agencyId) VALUES
  (1, 0, '1', '1', 0, -16746305, -1, -16754033, -3349262, 'Parc des Lilas', 'Hôpital Nord', 1, 'Parc des Lilas – Hôpital Nord', 1),
  (2, 0, '2', '2', 0, -1966054, -1, -5767149, -406319, 'Stade Municipal', 'Zone Artisanale', 2, 'Stade Municipal – Zone Artisanale', 1),
  (3, 3, '12', '12', 0, -814592, -16777216, -4887296, -136756, 'Les Tanneurs', 'Zone Artisanale', 12, 'Les Tanneurs – Zone Artisanale', 1),
  (4, 3, '23', '23', 0, -16737724, -1, -16747725, -3347494, 'Marché Couvert', 'Pont Neuf', 23, 'Marché Couvert – Pont Neuf', 1);

INSERT INTO services (_id, serviceCode, serviceColor) VALUES
  (1, 'T', -15374912),
  (2, 'S', -10395295),
  (3, 'D', -7461718);

INSERT INTO directions (_id, routeId, serviceId, directionCode, directionName) VALUES
  (1, 1, 1, '1', 'Hôpital Nord'),
  (2, 1, 1, '2', 'Parc des Lilas'),
  (3, 2, 1, '1', 'Zone Artisanale'),
  (4, 2, 1, '2', 'Stade Municipal'),
  (5, 3, 2, '1', 'Zone Artisanale'),
  (6, 3, 2, '2', 'Les Tanneurs'),
  (7, 3, 3, '1', 'Champ de Foire'),
  (8, 3, 3, '2', 'Les Tanneurs'),
  (9, 4, 2, '1', 'Pont Neuf'),
  (10, 4, 2, '2', 'Marché Couvert');

INSERT INTO equipments (_id, typeId, subtypeId, equipmentCode, equipmentName, normalizedName, address, details, phone, url, weight, latitude, longitude, centroidLat, centroidLng, radius) VALUES
  (1, 0, 0, 'GACE', 'Gare Centrale', 'Gare Centrale', 'Place de la Gare', NULL, NULL, NULL, 10, 46.512, 2.483, 46.512067, 2.482947, 38.5),
  (2, 0, 0, 'HDVI', 'Hôtel de Ville', 'Hotel de Ville', 'Rue des Échevins', NULL, NULL, NULL, 8, 46.5145, 2.488, 46.51455, 2.48796, 35.7),
  (3, 0, 0, 'MACO', 'Marché Couvert', 'Marche Couvert', 'Place du Marché', NULL, NULL, NULL, 6, 46.517, 2.493, 46.517075, 2.49294, 37.8),
  (4, 0, 0, 'UNIV', 'Université', 'Universite', 'Avenue des Facultés', NULL, NULL, NULL, 6, 46.52, 2.4985, 46.52, 2.4985, 32.6),
  (5, 0, 0, 'HONO', 'Hôpital Nord', 'Hopital Nord', 'Boulevard du Nord', NULL, NULL, NULL, 5, 46.524, 2.503, 46.524, 2.503, 32.6),
  (6, 0, 0, 'TANN', 'Les Tanneurs', 'Les Tanneurs', 'Quai des Tanneurs', NULL, NULL, NULL, 4, 46.5095, 2.478, 46.50955, 2.47796, 35.7),
  (7, 0, 0, 'PONE', 'Pont Neuf', 'Pont Neuf', 'Rue du Pont Neuf', NULL, NULL, NULL, 5, 46.507, 2.4725, 46.507075, 2.47244, 37.8),
  (8, 0, 0, 'PALI', 'Parc des Lilas', 'Parc des Lilas', 'Allée des Lilas', NULL, NULL, NULL, 4, 46.504, 2.4665, 46.504, 2.4665, 32.6),
  (9, 0, 0, 'SELO', 'Saint-Éloi', 'Saint-Eloi', 'Place Saint-Éloi', NULL, NULL, NULL, 5, 46.516, 2.479, 46.516075, 2.47894, 33.9),
  (10, 0, 0, 'FORG', 'Les Forges', 'Les Forges', 'Rue des Forges', NULL, NULL, NULL, 3, 46.5195, 2.476, 46.51955, 2.47596, 32.6),
  (11, 0, 0, 'STMU', 'Stade Municipal', 'Stade Municipal', 'Avenue du Stade', NULL, NULL, NULL, 4, 46.523, 2.4735, 46.52305, 2.47346, 32.6),
  (12, 0, 0, 'BELL', 'Bellevue', 'Bellevue', 'Rue de Bellevue', NULL, NULL, NULL, 4, 46.5085, 2.4885, 46.5086, 2.48842, 35.7),
  (13, 0, 0, 'ZOAR', 'Zone Artisanale', 'Zone Artisanale', 'Rue des Artisans', NULL, NULL, NULL, 3, 46.505, 2.494, 46.505075, 2.49394, 33.9),
  (14, 0, 0, 'CHFO', 'Champ de Foire', 'Champ de Foire', 'Place du Champ de Foire', NULL, NULL, NULL, 3, 46.511, 2.496, 46.511125, 2.4959, 33.9);

INSERT INTO stops (_id, stopCode, equipmentId, latitude, longitude) VALUES
  (1, 'PALI1', 8, 46.50412, 2.46665),
  (2, 'PONE1', 7, 46.50712, 2.47265),
  (3, 'TANN1', 6, 46.50962, 2.47815),
  (4, 'GACE1', 1, 46.51212, 2.48315),
  (5, 'HDVI1', 2, 46.51462, 2.48815),
  (6, 'MACO1', 3, 46.51712, 2.49315),
  (7, 'UNIV1', 4, 46.52012, 2.49865),
  (8, 'HONO1', 5, 46.52412, 2.50315),
  (9, 'HONO2', 5, 46.52388, 2.50285),
  (10, 'UNIV2', 4, 46.51988, 2.49835),
  (11, 'MACO2', 3, 46.51688, 2.49285),
  (12, 'HDVI2', 2, 46.51438, 2.48785),
  (13, 'GACE2', 1, 46.51188, 2.48285),
  (14, 'TANN2', 6, 46.50938, 2.47785),
  (15, 'PONE2', 7, 46.50688, 2.47235),
  (16, 'PALI2', 8, 46.50388, 2.46635),
  (17, 'STMU1', 11, 46.52317, 2.47361),
  (18, 'FORG1', 10, 46.51967, 2.47611),
  (19, 'SELO1', 9, 46.51617, 2.47911),
  (20, 'GACE3', 1, 46.51217, 2.48311),
  (21, 'BELL1', 12, 46.50867, 2.48861),
  (22, 'ZOAR1', 13, 46.50517, 2.49411),
  (23, 'ZOAR2', 13, 46.50493, 2.49381),
  (24, 'BELL2', 12, 46.50843, 2.48831),
  (25, 'GACE4', 1, 46.51193, 2.48281),
  (26, 'SELO2', 9, 46.51593, 2.47881),
  (27, 'FORG2', 10, 46.51943, 2.47581),
  (28, 'STMU2', 11, 46.52293, 2.47331),
  (29, 'TANN3', 6, 46.50972, 2.47807),
  (30, 'SELO3', 9, 46.51622, 2.47907),
  (31, 'HDVI3', 2, 46.51472, 2.48807),
  (32, 'CHFO1', 14, 46.51122, 2.49607),
  (33, 'ZOAR3', 13, 46.50522, 2.49407),
  (34, 'ZOAR4', 13, 46.50498, 2.49377),
  (35, 'CHFO2', 14, 46.51098, 2.49577),
  (36, 'HDVI4', 2, 46.51448, 2.48777),
  (37, 'SELO4', 9, 46.51598, 2.47877),
  (38, 'TANN4', 6, 46.50948, 2.47777),
  (39, 'MACO3', 3, 46.51727, 2.49303),
  (40, 'CHFO3', 14, 46.51127, 2.49603),
  (41, 'BELL3', 12, 46.50877, 2.48853),
  (42, 'GACE5', 1, 46.51227, 2.48303),
  (43, 'PONE3', 7, 46.50727, 2.47253),
  (44, 'PONE4', 7, 46.50703, 2.47223),
  (45, 'GACE6', 1, 46.51203, 2.48273),
  (46, 'BELL4', 12, 46.50853, 2.48823),
  (47, 'CHFO4', 14, 46.51103, 2.49573),
  (48, 'MACO4', 3, 46.51703, 2.49273);

INSERT INTO directionStops (directionId, stopId, stopOrder, stepType) VALUES
  (1, 1, 1, 65),
  (1, 2, 2, 72),
  (1, 3, 3, 72),
  (1, 4, 4, 72),
  (1, 5, 5, 72),
  (1, 6, 6, 72),
  (1, 7, 7, 72),
  (1, 8, 8, 10),
  (2, 9, 1, 65),
  (2, 10, 2, 72),
  (2, 11, 3, 72),
  (2, 12, 4, 72),
  (2, 13, 5, 72),
  (2, 14, 6, 72),
  (2, 15, 7, 72),
  (2, 16, 8, 10),
  (3, 17, 1, 65),
  (3, 18, 2, 72),
  (3, 19, 3, 72),
  (3, 20, 4, 72),
  (3, 21, 5, 72),
  (3, 22, 6, 10),
  (4, 23, 1, 65),
  (4, 24, 2, 72),
  (4, 25, 3, 72),
  (4, 26, 4, 72),
  (4, 27, 5, 72),
  (4, 28, 6, 10),
  (5, 29, 1, 65),
  (5, 30, 2, 72),
  (5, 31, 3, 72),
  (5, 32, 4, 72),
  (5, 33, 5, 10),
  (6, 34, 1, 65),
  (6, 35, 2, 72),
  (6, 36, 3, 72),
  (6, 37, 4, 72),
  (6, 38, 5, 10),
  (7, 29, 1, 65),
  (7, 30, 2, 72),
  (7, 31, 3, 72),
  (7, 32, 4, 10),
  (8, 35, 1, 65),
  (8, 36, 2, 72),
  (8, 37, 3, 72),
  (8, 38, 4, 10),
  (9, 39, 1, 65),
  (9, 40, 2, 72),
  (9, 41, 3, 72),
  (9, 42, 4, 72),
  (9, 43, 5, 10),
  (10, 44, 1, 65),
  (10, 45, 2, 72),
  (10, 46, 3, 72),
  (10, 47, 4, 72),
  (10, 48, 5, 10);

INSERT INTO polylines (_id, directionId, points, stopsMask) VALUES
  (1, 1, 'wyyzGqw`NcIwQsGwQaFePqGePqGsNaFsNaFsNqGsNqGsNaFsNsGePcIePgLaMwJaM', 255),
  (2, 2, 'gu}zGyygNfL`MvJ`MrGdPbIdPpGrN`FrN`FrNpGrNpGrN`FrN`FdPpGdPbIvQrGvQ', 255),
  (3, 3, 'yp}zGacbNdIyFtJyFtJkHdIkHvJoKfLoKtJePdIePdIePtJeP', 63),
  (4, 4, 'y~yzGiafNeIdPuJdPuJdPeIdPwJnKgLnKuJjHeIjHeIxFuJxF', 63),
  (5, 5, 'w|zzG}~bNaTcBqRcBlDc[|Bc[dI_XtJ_XnRfE~PfE', 31),
  (6, 6, 'c_zzGaafN_QgEoRgEuJ~WeI~W}Bb[mDb[pRbB`TbB', 31),
  (7, 7, 'w|zzG}~bNaTcBqRcBlDc[|Bc[dI_XtJ_X', 15),
  (8, 8, 'sd{zGqmfNeI~WuJ~WmDb[}Bb[`TbBpRbB', 15),
  (9, 9, '}k|zGm|eN~PkHnRkHpGlV`FlVuJdPeIdPjOx_@zMx_@', 31),
  (10, 10, '}kzzGmzaN{My_@kOy_@dIePtJePaFmVqGmVoRjH_QjH', 31);

-- Service days: T every day, S Monday to Saturday, D Sundays.
INSERT INTO calendar (serviceId, date)
WITH RECURSIVE days(d) AS (
    SELECT date('now', 'localtime', '-3 days')
    UNION ALL
    SELECT date(d, '+1 day') FROM days WHERE d < date('now', 'localtime', '+27 days')
)
SELECT s._id, days.d
FROM services s, days
WHERE s.serviceCode = 'T'
   OR (s.serviceCode = 'S' AND strftime('%w', days.d) <> '0')
   OR (s.serviceCode = 'D' AND strftime('%w', days.d) = '0');

-- Trips leave the first stop every headway minutes from first to last (minutes after midnight) and
-- take runMinutes from one stop to the next. Trip ids are directionId * 1000 + the trip's rank.
CREATE TEMP TABLE tripPlans (
    directionId INTEGER PRIMARY KEY,
    first INTEGER NOT NULL,
    last INTEGER NOT NULL,
    headway INTEGER NOT NULL,
    runMinutes INTEGER NOT NULL
);
INSERT INTO tripPlans (directionId, first, last, headway, runMinutes) VALUES
  (1, 330, 1470, 12, 2),
  (2, 336, 1476, 12, 2),
  (3, 335, 1415, 15, 2),
  (4, 340, 1420, 15, 2),
  (5, 360, 1260, 20, 3),
  (6, 370, 1270, 20, 3),
  (7, 480, 1200, 30, 3),
  (8, 495, 1215, 30, 3),
  (9, 380, 1220, 20, 3),
  (10, 390, 1230, 20, 3);

INSERT INTO trips (_id, directionId)
WITH RECURSIVE t(directionId, rank, minutes) AS (
    SELECT directionId, 0, first FROM tripPlans
    UNION ALL
    SELECT t.directionId, t.rank + 1, t.minutes + p.headway
    FROM t JOIN tripPlans p ON p.directionId = t.directionId
    WHERE t.minutes + p.headway <= p.last
)
SELECT directionId * 1000 + rank, directionId FROM t;

INSERT INTO schedules (tripId, stopId, minutes, headsign)
SELECT t._id, ds.stopId,
       p.first + (t._id % 1000) * p.headway + (ds.stopOrder - 1) * p.runMinutes, NULL
FROM trips t
JOIN tripPlans p ON p.directionId = t.directionId
JOIN directionStops ds ON ds.directionId = t.directionId
ORDER BY t._id, ds.stopOrder;

DROP TABLE tripPlans;

-- Bike stations (typeId 1) and park-and-rides (typeId 2); the app refreshes both from the cloud.
INSERT INTO equipments (_id, typeId, subtypeId, equipmentCode, equipmentName, normalizedName, address, details, phone, url, weight, latitude, longitude, centroidLat, centroidLng, radius) VALUES
  (1, 1, 0, 'V01', 'Gare Centrale', 'Gare Centrale', '2 place de la Gare', NULL, NULL, 'https://velo.valbrume.example/stations/1', 1, 46.5124, 2.4838, NULL, NULL, NULL),
  (2, 1, 0, 'V02', 'Hôtel de Ville', 'Hotel de Ville', '1 rue des Échevins', NULL, NULL, 'https://velo.valbrume.example/stations/2', 1, 46.5149, 2.4873, NULL, NULL, NULL),
  (3, 1, 0, 'V03', 'Université', 'Universite', '10 avenue des Facultés', NULL, NULL, 'https://velo.valbrume.example/stations/3', 1, 46.5204, 2.4992, NULL, NULL, NULL),
  (4, 1, 0, 'V04', 'Saint-Éloi', 'Saint-Eloi', '5 place Saint-Éloi', NULL, NULL, 'https://velo.valbrume.example/stations/4', 1, 46.5156, 2.4797, NULL, NULL, NULL),
  (5, 1, 0, 'V05', 'Les Tanneurs', 'Les Tanneurs', '12 quai des Tanneurs', NULL, NULL, 'https://velo.valbrume.example/stations/5', 1, 46.5091, 2.4774, NULL, NULL, NULL),
  (1, 2, 0, 'P01', 'P+R Parc des Lilas', 'P+R Parc des Lilas', 'Allée des Lilas', '320 places, open 5:00 to 1:00', '+33 2 00 00 00 01', 'https://transports.valbrume.example/parks/1', 1, 46.5035, 2.4655, NULL, NULL, NULL),
  (2, 2, 0, 'P02', 'P+R Stade Municipal', 'P+R Stade Municipal', 'Avenue du Stade', '180 places', '+33 2 00 00 00 02', 'https://transports.valbrume.example/parks/2', 1, 46.5236, 2.4728, NULL, NULL, NULL),
  (3, 2, 0, 'P03', 'P+R Zone Artisanale', 'P+R Zone Artisanale', 'Rue des Artisans', '240 places', NULL, 'https://transports.valbrume.example/parks/3', 1, 46.5044, 2.4948, NULL, NULL, NULL);

INSERT INTO groups (_id, groupName, groupOrder, groupVisibility) VALUES
  (1, 'Home', 0, 1),
  (2, 'Work', 1, 1);
