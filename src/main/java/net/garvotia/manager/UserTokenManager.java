/*
 * Gives the device a stable random identifier. On first use it creates a UUID string, saves it
 * under "token" in the private "user-token" preferences and returns it, and later calls read the
 * same value back. An empty stored value is treated like a missing one and replaced.
 */
package net.garvotia.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import net.garvotia.utils.LogUtil;

public class UserTokenManager {

    private static final String TAG = LogUtil.makeLogTag(UserTokenManager.class);

    public String getUserToken(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("user-token", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("token", null);
        if (TextUtils.isEmpty(token)) {
            token = createUserToken(sharedPreferences);
        }
        return token;
    }

    private String createUserToken(final SharedPreferences sharedPreferences) {
        final UUID userToken = UUID.randomUUID();
        // apply() writes in the background; the value is returned at once rather than read back.
        sharedPreferences.edit().putString("token", userToken.toString()).apply();
        return userToken.toString();
    }
}
