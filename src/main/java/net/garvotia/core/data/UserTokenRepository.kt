/*
 * Keeps one token string per account in a local file and, for non-default accounts, in cloud
 * storage too, creating a random UUID string when no copy exists. sync reconciles the two copies
 * with the cloud one winning, read uses only the file, and write overwrites the file and then the
 * cloud.
 */
package net.garvotia.core.data

import android.content.Context
import net.garvotia.core.data.cloud.gateway.UserTokenCloudGateway
import net.garvotia.core.data.file.UserTokenFileGateway
import net.garvotia.settings.data.model.Account
import timber.log.Timber
import java.util.UUID

class UserTokenRepository {
    private val cloudGateway = UserTokenCloudGateway()
    private val fileGateway = UserTokenFileGateway()

    /**
     * Initialize local and cloud storage
     */
    suspend fun sync(context: Context, account: Account): String {
        Timber.i("sync ${account.email}")

        // The default account never reaches the cloud gateway: the file copy is returned, or a new
        // token is created and written to the file.
        return if (account.isDefault) {
            val userToken = fileGateway.read(context, account) ?: createUserToken().apply {
                fileGateway.write(context, account, this)
            }

            Timber.d("> userToken   : $userToken")
            userToken
        } else {
            val fileUserToken = fileGateway.read(context, account)
            val cloudUserToken = cloudGateway.read(account)

            Timber.d("> fileUserToken   : $fileUserToken")
            Timber.d("> cloudUserToken  : $cloudUserToken")

            // Order matters: a file-only token goes up to the cloud, a cloud value differing from
            // the file (or with no file) replaces the file, equal copies are kept, and with
            // neither present a new token goes to both stores.
            val userToken = when {
                (cloudUserToken == null) && (fileUserToken != null) -> {
                    Timber.v("> New connexion ? Writing to cloud storage")
                    cloudGateway.write(account, fileUserToken)
                    fileUserToken
                }
                (cloudUserToken != null) && (fileUserToken != cloudUserToken) -> {
                    Timber.v("> Always overriding local data")
                    fileGateway.write(context, account, cloudUserToken)
                    cloudUserToken
                }
                (fileUserToken != null) -> {
                    Timber.v("> Cloud token is the same as the local")
                    fileUserToken
                }
                else -> {
                    Timber.v("> New account without data ? Create new token")
                    val newUserToken = createUserToken()
                    fileGateway.write(context, account, newUserToken)
                    cloudGateway.write(account, newUserToken)
                    newUserToken
                }
            }

            Timber.d("> userToken   : $userToken")
            userToken
        }
    }

    /**
     * Never consults the cloud, so a token created here stays local until sync or write pushes it.
     */
    fun read(context: Context, account: Account): String {
        Timber.i("read ${account.email}")

        val userToken = fileGateway.read(context, account) ?: createUserToken().apply {
            fileGateway.write(context, account, this)
        }

        Timber.d("> userToken   : $userToken")
        return userToken
    }

    suspend fun write(context: Context, account: Account, newUserToken: String) {
        Timber.i("write ${account.email} $newUserToken")

        fileGateway.write(context, account, newUserToken)
        cloudGateway.write(account, newUserToken)
    }

    private fun createUserToken(): String {
        return UUID.randomUUID().toString()
    }
}
