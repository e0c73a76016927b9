/*
 * Renders the same sample comment as a private composable lambda, with edited and voted set to
 * true.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Date
import net.garvotia.alerts.data.model.AlertCommentView

private val AlertPreview14 = @Composable {
    // The modifier is the first positional argument and adds a fixed 16 dp inset. No padding or
    // showDivider is passed, so AlertComment's own defaults decide them.
    AlertComment(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        comment = AlertCommentView(
            id = "",
            alertId = "",
            date = Date(),
            text = "La ligne C6 est déviée à Nantes à cause de travaux rue Charles Roger jusqu'au 30 août. Pour Hermeland, prenez le bus à l'arrêt Raoul Dufy ou Colonac. Pour Chantrerie Grandes Ecoles, utilisez les arrêts Colonac ou Raoul Dufy.",
            edited = true,
            authorToken = "Albert",
            upvotes = 2,
            downvotes = 4,
            voted = true,
        ),
        onUpvoteClick = {},
        onDownvoteClick = {},
        onEditClick = {},
        onDeleteClick = {},
        onReportClick = {},
    )
}
