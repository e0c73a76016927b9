/*
 * Draws a circular user avatar: an image picked by index from the avatars array resource, over a
 * background color taken from the avatar_tints array at the same index. Both arrays are read from
 * resources once and kept across recompositions. A null avatar or an index outside either array
 * falls back to entry 0, so each array must hold at least one entry. When userIsMe is set, a
 * gradient ring is drawn outside the tinted circle and the inner padding shrinks to make room.
 */
package net.garvotia.alerts.ui.compose

import android.content.Context
import android.content.res.TypedArray
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureTheme

/**
 * A view displaying the user avatar
 */
@Composable
fun UserAvatar(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    padding: Dp = 8.dp,
    avatar: Int? = null,
    userIsMe: Boolean = false,
) {
    val context = LocalContext.current
    // remember has no keys, so these arrays are not reloaded if the context changes.
    val avatarResIds = remember { loadAvatarResIds(context) }
    val avatarTints = remember { loadAvatarTints(context) }

    val safeAvatarIndex = avatar ?: 0

    // Each array is range-checked separately, so if the arrays differ in length, an index can get
    // its own image but the tint at entry 0, or the reverse.
    val resId = if (safeAvatarIndex in 0..<avatarResIds.size) {
        avatarResIds[safeAvatarIndex]
    } else {
        avatarResIds[0]
    }

    val tint = if (safeAvatarIndex in 0..<avatarTints.size) {
        avatarTints[safeAvatarIndex]
    } else {
        avatarTints[0]
    }

    // Order matters: the border and its 3dp inset sit before the clip, so the ring stays outside
    // the tinted circle. With the defaults, the image area is 40 - 2*8 = 24dp normally, and 40 -
    // 2*3 - 2*6 = 22dp with the ring.
    val baseModifier = modifier
        .size(size)
        .then(
            if (userIsMe) {
                val brush = Brush.linearGradient(
                    listOf(
                        colorResource(R.color.community_gradientFrom),
                        colorResource(R.color.community_gradientTo)
                    )
                )
                Modifier
                    .border(BorderStroke(1.5.dp, brush), CircleShape)
                    .padding(3.dp)
            } else {
                Modifier
            }
        )
        .clip(CircleShape)
        .background(Color(tint))
        .padding(if (userIsMe) padding - 2.dp else padding)

    // ContentScale.Inside only scales the drawable down to fit the padded circle, never up.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = baseModifier,
        contentScale = ContentScale.Inside
    )
}

private fun loadAvatarResIds(context: Context): IntArray {
    // getResourceId yields 0 for an entry that is not a resource reference; the TypedArray is
    // recycled once it has been copied and must not be used afterwards.
    val typedArray = context.resources.obtainTypedArray(R.array.avatars)
    val resIds = IntArray(typedArray.length())
    for (i in 0 until typedArray.length()) {
        resIds[i] = typedArray.getResourceId(i, 0)
    }
    typedArray.recycle()
    return resIds
}

private fun loadAvatarTints(context: Context): IntArray {
    val typedArray: TypedArray = context.resources.obtainTypedArray(R.array.avatar_tints)
    val tints = IntArray(typedArray.length())
    for (i in 0 until typedArray.length()) {
        // An entry that is not a color falls back to 0, which is a fully transparent background.
        tints[i] = typedArray.getColor(i, 0)
    }
    typedArray.recycle()
    return tints
}

@Composable
@Preview
private fun UserAvatarPreview() {
    AzureTheme {
        // Covers the null fallback, the ring for the current user, a plain avatar, and an index of
        // 9999 that takes the fallback whenever the arrays are shorter than that.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            UserAvatar(avatar = null)
            UserAvatar(avatar = 1, userIsMe = true)
            UserAvatar(avatar = 2)
            UserAvatar(avatar = 9999)
        }
    }
}
