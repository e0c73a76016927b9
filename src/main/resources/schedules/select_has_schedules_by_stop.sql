-- SchedulesDatabaseGateway.hasSchedules: one row whose first column is 1 when the database holds
-- schedules of the route at the stop (none in "lite" mode), else 0. Parameters: @routeId, @stopId.
SELECT EXISTS (
    SELECT 1
    FROM schedules sc
    JOIN trips t ON t._id = sc.tripId
    JOIN directions d ON d._id = t.directionId
    WHERE d.routeId = @routeId AND sc.stopId = @stopId
) AS hasSchedules;
