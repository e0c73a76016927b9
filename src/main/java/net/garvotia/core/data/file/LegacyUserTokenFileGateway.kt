/*
 * Returns a random UUID token kept in the private SharedPreferences file "user-token" under
 * "token". A new token is created and saved when none is stored.
 */
package net.garvotia.core.data.file

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

import java.util.UUID

class LegacyUserTokenFileGateway {

    fun getUserToken(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("user-token", Context.MODE_PRIVATE)

        var token = sharedPreferences.getString("token", null)
        // isEmpty is true for both null and "", so an empty stored value is also replaced.
        if (TextUtils.isEmpty(token)) {
            token = createUserToken(sharedPreferences)
        }

        return token!!
    }

    private fun createUserToken(preferences: SharedPreferences): String {
        val uuid = UUID.randomUUID()

        // apply() saves in the background, so the method returns the generated value instead of
        // reading it back.
        preferences.edit()
            .putString("token", uuid.toString())
            .apply()

        return uuid.toString()
    }

    companion object

}
