/*
 * Builds a private composable lambda that renders one AlertComment from a sample French comment
 * with empty ids and the current date. The comment fills the width, gets horizontal and large
 * vertical spacing from the theme dimensions, shows a divider, and wires every action callback to
 * a no-op.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Date
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.core.ui.theme.AzureDimens

private val AlertPreview13 = @Composable {
    // Spacing goes through the separate padding parameter rather than the modifier, and edited and
    // voted are both false.
    AlertComment(
        modifier = Modifier
            .fillMaxWidth(),
        padding = PaddingValues(
            horizontal = AzureDimens.Padding.horizontal,
            vertical = AzureDimens.Padding.large,
        ),
        comment = AlertCommentView(
            id = "",
            alertId = "",
            date = Date(),
            text = "La ligne C6 est déviée à Nantes à cause de travaux rue Charles Roger jusqu'au 30 août. Pour Hermeland, prenez le bus à l'arrêt Raoul Dufy ou Colonac. Pour Chantrerie Grandes Ecoles, utilisez les arrêts Colonac ou Raoul Dufy.",
            edited = false,
            authorToken = "Albert",
            upvotes = 2,
            downvotes = 4,
            voted = false,
        ),
        showDivider = true,
        onUpvoteClick = {},
        onDownvoteClick = {},
        onEditClick = {},
        onDeleteClick = {},
        onReportClick = {},
    )
}
