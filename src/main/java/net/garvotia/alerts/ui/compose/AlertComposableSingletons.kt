/*
 * Holds fixed composable content blocks for the alert UI as properties of one object, so each
 * block is built once and the same instance is reused. Most properties wrap a separate singleton
 * INSTANCE through composableLambdaInstance, with an integer key and a tracking flag of false. Two
 * properties, lambda_3 and lambda_4, are inline lambdas that each draw an icon-and-label row, one
 * for sharing and one for reporting spam. The OptIn annotation is required because
 * composableLambdaInstance is marked with ComposeCompilerApi.
 */
@file:OptIn(ComposeCompilerApi::class)

package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens

/**
 * Properties are set when the object is first accessed and are never reassigned, so every caller
 * gets the same lambda per property.
 */
internal object `ComposableSingletons$AlertKt` {
  // Wraps a lambda whose body is compiled in a separate numbered singleton class
  internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(-1267765463, false,
      `ComposableSingletons$AlertKt$1`.INSTANCE) as @Composable () -> Unit

  /**
   * Singleton index numbers do not follow the property numbers. For example, lambda_2 wraps $7 and
   * lambda_10 wraps $2, so check the index when mapping a property to its body.
   */
  internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(1727664259, false,
      `ComposableSingletons$AlertKt$7`.INSTANCE) as @Composable () -> Unit

  /**
   * Puts the share icon and its label in a row, spaced by AzureDimens.Padding.large. Top alignment
   * keeps the icon at the top edge if the text wraps, and the adjacent Text serves as the readable
   * label.
   */
  internal val lambda_3: @Composable () -> Unit = @Composable {
    Row(horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large), verticalAlignment =
        Alignment.Top, content = {
      val baseModifier = Modifier
      val iconSize = ButtonDefaults.IconSize
      Icon(imageVector = Icons.Default.Share, contentDescription = "", modifier = baseModifier.size(iconSize), tint =
          MaterialTheme.colorScheme.onSurfaceVariant)
      Text(text = stringResource(R.string.ui_share), style = MaterialTheme.typography.bodyMedium)
    })
  }

  /**
   * Mirrors lambda_3 with the flag icon and the report-spam string. Spacing, icon size and tint
   * match, so a change to one row usually belongs in both.
   */
  internal val lambda_4: @Composable () -> Unit = @Composable {
    Row(horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large), verticalAlignment =
        Alignment.Top, content = {
      val baseModifier = Modifier
      val iconSize = ButtonDefaults.IconSize
      Icon(imageVector = Icons.Default.Flag, contentDescription = "", modifier = baseModifier.size(iconSize), tint =
          MaterialTheme.colorScheme.onSurfaceVariant)
      Text(text = stringResource(R.string.ui_alerts_report_spam), style = MaterialTheme.typography.bodyMedium)
    })
  }

  internal val lambda_5: @Composable () -> Unit = composableLambdaInstance(1055038425, false,
      `ComposableSingletons$AlertKt$10`.INSTANCE) as @Composable () -> Unit

  internal val lambda_6: @Composable () -> Unit = composableLambdaInstance(1259829981, false,
      `ComposableSingletons$AlertKt$11`.INSTANCE) as @Composable () -> Unit

  internal val lambda_7: @Composable () -> Unit = composableLambdaInstance(-2055837704, false,
      `ComposableSingletons$AlertKt$12`.INSTANCE) as @Composable () -> Unit

  internal val lambda_8: @Composable () -> Unit = composableLambdaInstance(-1837698884, false,
      `ComposableSingletons$AlertKt$13`.INSTANCE) as @Composable () -> Unit

  internal val lambda_9: @Composable () -> Unit = composableLambdaInstance(702897965, false,
      `ComposableSingletons$AlertKt$14`.INSTANCE) as @Composable () -> Unit

  internal val lambda_10: @Composable () -> Unit = composableLambdaInstance(583892507, false,
      `ComposableSingletons$AlertKt$2`.INSTANCE) as @Composable () -> Unit

  internal val lambda_11: @Composable () -> Unit = composableLambdaInstance(1504129809, false,
      `ComposableSingletons$AlertKt$3`.INSTANCE) as @Composable () -> Unit

  internal val lambda_12: @Composable () -> Unit = composableLambdaInstance(-445620561, false,
      `ComposableSingletons$AlertKt$4`.INSTANCE) as @Composable () -> Unit

  internal val lambda_13: @Composable () -> Unit = composableLambdaInstance(437677146, false,
      `ComposableSingletons$AlertKt$5`.INSTANCE) as @Composable () -> Unit

  internal val lambda_14: @Composable () -> Unit = composableLambdaInstance(1225518285, false,
      `ComposableSingletons$AlertKt$6`.INSTANCE) as @Composable () -> Unit
}
