/*
 * Provides two empty-state layouts built from a drawable and text, plus preview samples.
 * Placeholder stacks a centered image, a title, an optional description and an optional text
 * button. LinePlaceholder places a 40dp round image beside a title and an optional description.
 * Neither keeps state: each optional part is drawn only when its argument is non-null, and button
 * taps go straight to the PlaceholderButton's lambda.
 */
package net.garvotia.core.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.core.ui.theme.AzureTypography

/**
 * Sample line placeholder with a tinted image, a title and a description.
 */
private val linePlaceholderPreview = @Composable {
    LinePlaceholder(
        modifier = Modifier
            .padding(AzureDimens.Padding.large),
        imageResId = R.drawable.ic_check_24dp,
        title = "Aucun message recent",
        description = "C'est que tout va bien !",
        imageInt = colorResource(R.color.md_green_500),
    )
}

/**
 * Sample with every optional part filled in, including a button.
 */
private val placeholderWithButtonPreview = @Composable {
    Placeholder(
        modifier = Modifier
            .padding(AzureDimens.Padding.large),
        imageResId = R.drawable.ic_empty_fine,
        title = "Aucun message recent",
        description = "C'est que tout va bien !",
        button = PlaceholderButton("Voir les anciens messages") { },
    )
}

/**
 * Sample with only an image and a title, so nothing is drawn below the title.
 */
private val placeholderTitleOnlyPreview = @Composable {
    Placeholder(
        modifier = Modifier
            .padding(AzureDimens.Padding.large),
        imageResId = R.drawable.ic_empty_fine,
        title = "Aucun message recent",
    )
}

/**
 * Simple placeholder with one image and one title
 *
 * @param imageResId the resource image to display
 * @param title the legend text to display
 * @param description an optional text to display under the title
 * @param button an optional button displayed under the description
 */
@Composable
fun Placeholder(
    modifier: Modifier = Modifier,
    @DrawableRes imageResId: Int,
    title: String,
    description: String? = null,
    button: PlaceholderButton? = null
) {
    // The column starts at the top and centers every child horizontally. The caller's modifier is
    // applied as given, so size and padding come from the caller.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // image
        Image(
            painter        = painterResource(imageResId),
            contentDescription = null,
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant)
        )

        // The image is always tinted with onSurfaceVariant, whatever the drawable's own colors. A
        // large spacer separates the image from the title.
        Spacer(modifier = Modifier.size(AzureDimens.Padding.large))

        // title
        Text(
            text = title,
            style = AzureTypography.typography.bodyMedium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface
        )

        // description
        if (description != null) {
            // This small spacer sits inside the null check, so no gap is added when description is
            // null.
            Spacer(modifier = Modifier.size(AzureDimens.Padding.small))
            Text(
                text = description,
                style = AzureTypography.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // button
        if (button != null) {
            // Like the description, the button adds its own small spacer, so a placeholder with
            // only a title ends directly under the title.
            Spacer(modifier = Modifier.size(AzureDimens.Padding.small))
            // The TextButton shows the PlaceholderButton's label in labelMedium and calls its
            // onButtonClick on every tap.
            TextButton(
                onClick = { button.onButtonClick() }
            ) {
                Text(
                    text = button.label,
                    style = AzureTypography.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Placeholder to display a single line with an image and a description
 *
 * @param imageResId the resource image to display
 * @param title the title text to display
 * @param description an optional text to display under the title
 */
@Composable
fun LinePlaceholder(
    modifier: Modifier,
    @DrawableRes imageResId: Int,
    imageInt: Color = Color.Unspecified,
    imageBackgroundColor: Color = Color.Unspecified,
    title: String,
    description: String? = null
) {
    // Children are spaced by the large padding and centered vertically, so a one-line title lines
    // up with the middle of the 40dp image. This modifier has no default and must always be
    // passed.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image has a fixed 40dp size and a circular backdrop of imageBackgroundColor.
        // ContentScale.Inside shrinks a larger drawable to fit but never enlarges a smaller one.
        // imageInt is used as a tint only when it is not Color.Unspecified; otherwise the drawable
        // keeps its own colors.
        Image(
            painter = painterResource(imageResId),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .background(imageBackgroundColor, CircleShape)
                .clip(CircleShape),
            contentScale = ContentScale.Inside,
            colorFilter = if (imageInt != Color.Unspecified) ColorFilter.tint(imageInt) else null
        )
        // Title and description stack at the start edge. When description is null it is left out,
        // and the title alone is centered against the image.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (description != null) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

//region preview

@Preview(name = "Light")
@Composable
private fun PlaceholderDetailedPreview() {
    // Preview of the full form: image, title, description and button.
    AzureTheme {
        Placeholder(
            imageResId = R.drawable.ic_placeholder_nosignal,
            title = "Une erreur est survenue lors du chargement des prochains horaires",
            description = "Vous pouvez réessayer ou consultez les horaires théoriques.",
            button = PlaceholderButton(
                label = "Horaires théoriques",
                onButtonClick = { }
            )
        )
    }
}

@Preview(name = "Light")
@Composable
private fun PlaceholderSimplePreview() {
    AzureTheme {
        Placeholder(
            imageResId = R.drawable.ic_placeholder_nosignal,
            title = "Une erreur est survenue lors de la connexion à Esprit Tan"
        )
    }
}

@Preview(name = "Light")
@Composable
private fun LineholderDetailedPreview() {
    AzureTheme {
        // Line preview with neither tint nor background color, so the drawable appears in its own
        // colors.
        LinePlaceholder(
            modifier = Modifier.padding(paddingValues = PaddingValues(all = AzureDimens.Padding.large)),
            imageResId = R.drawable.ic_placeholder_placeholder,
            title = "Vous pouvez faire un trajet de 14:22 à 15:10",
            description = "Durée : 48 minutes"
        )
    }
}

//endregion
