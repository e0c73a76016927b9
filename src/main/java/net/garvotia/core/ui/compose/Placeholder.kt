package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens

/**
 * Same texts as the Placeholder samples, but drawn through LinePlaceholder with a green tint taken
 * from a color resource.
 */
private val placeholderLambda1 = @Composable {
    LinePlaceholder(
        modifier = Modifier
            .padding(AzureDimens.Padding.large),
        icon = R.drawable.ic_check_24dp,
        title = "Aucun message recent",
        subtitle = "C'est que tout va bien !",
        iconTint = colorResource(R.color.md_green_500),
    )
}

/**
 * Gives a button whose click does nothing, so only its appearance is exercised.
 */
private val placeholderLambda2 = @Composable {
    Placeholder(
        modifier = Modifier
            .padding(AzureDimens.Padding.large),
        icon = R.drawable.ic_empty_fine,
        title = "Aucun message recent",
        subtitle = "C'est que tout va bien !",
        button = PlaceholderButton("Voir les anciens messages") { },
    )
}

/**
 * Omits subtitle and button, so Placeholder must accept a call with title and icon alone.
 */
private val placeholderLambda3 = @Composable {
    Placeholder(
        modifier = Modifier
            .padding(AzureDimens.Padding.large),
        icon = R.drawable.ic_empty_fine,
        title = "Aucun message recent",
    )
}
