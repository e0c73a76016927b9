/*
 * Holds a leaderboard response: the caller's own entry, if any, plus the ranked rows.
 */
package net.garvotia.community.data.model

data class Leaderboard(
    val me: LeaderboardUser?,
    val rows: List<LeaderboardRow>,
)
