/*
 * Reads and writes an account's token through a FirestoreManager created fresh for each call,
 * keeping no state of its own.
 */
package net.garvotia.core.data.cloud.gateway

import net.garvotia.bookmarks.data.FirestoreManager
import net.garvotia.settings.data.model.Account

class UserTokenCloudGateway {
    suspend fun read(account: Account): String? {
        return FirestoreManager(account).readUserToken()
    }

    suspend fun write(account: Account, userToken: String) {
        FirestoreManager(account).writeUserToken(userToken)
    }
}
