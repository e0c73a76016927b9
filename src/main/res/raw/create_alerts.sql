-- Creates alerts.db (AlertsDatabase.onCreate). AlertsDatabase splits this script on semicolons and
-- runs each part on its own, so no comment or literal here holds one, and the last statement has
-- none after it. The main database attaches this file as alertsDb.
--
-- alerts: the column order is the one AlertsDatabaseGateway.getSingleFromCursor reads (id = 0 to
-- commentedByMe = 18). type is Alert.Type (INSTANT, FORECAST), tag is Alert.Tag, dates are
-- "yyyy-MM-dd HH:mm:00", booleans are 0 or 1.
CREATE TABLE alerts (
    id TEXT PRIMARY KEY NOT NULL,
    title TEXT,
    message TEXT,
    summary TEXT,
    type TEXT NOT NULL,
    tag TEXT,
    dateStart TEXT,
    dateEnd TEXT,
    sourceCode TEXT,
    sourceLabel TEXT,
    sourcePicture TEXT,
    sourceVerified INTEGER DEFAULT 0,
    userName TEXT,
    userAvatar INTEGER,
    userIsMe INTEGER NOT NULL DEFAULT 0,
    likesCount INTEGER NOT NULL DEFAULT 0,
    likedByMe INTEGER NOT NULL DEFAULT 0,
    commentsCount INTEGER NOT NULL DEFAULT 0,
    commentedByMe INTEGER NOT NULL DEFAULT 0
);

-- alertEntities: the routes, directions and stops an alert is about (AlertEntity), keyed by the
-- alert id (the old trafficsTargets table, whose column 0 was the traffic id).
CREATE TABLE alertEntities (
    alertId TEXT NOT NULL REFERENCES alerts (id) ON DELETE CASCADE,
    routeCode TEXT,
    routeLabel TEXT,
    routeColor TEXT,
    routeDecoration INTEGER,
    directionCode TEXT,
    directionLabel TEXT,
    stopCode TEXT,
    stopLabel TEXT,
    agencyCode TEXT
);

CREATE INDEX alertEntitiesAlert ON alertEntities (alertId);

CREATE INDEX alertEntitiesRoute ON alertEntities (routeCode, directionCode);

-- alertNotificationSubscriptions: the alerts whose new comments the user follows
-- (AlertNotificationSubscriptionsRepository: get, insert, delete by alert id, and the orphans, the
-- subscriptions whose alert is no longer in alerts, so no foreign key here).
CREATE TABLE alertNotificationSubscriptions (
    alertId TEXT PRIMARY KEY NOT NULL
)
