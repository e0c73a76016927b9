/*
 * Previews every Alert.Tag as a vertical list of Tag composables.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import net.garvotia.alerts.data.model.Alert

internal object TagComposableSingletons {
  /**
   * Walks values() in declaration order, so a newly added tag shows up here with no edit.
   */
  internal val allTagsPreview: @Composable () -> Unit = @Composable {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
      for (tag in Alert.Tag.values()) {
        Tag(tag = tag)
      }
    })
  }
}
