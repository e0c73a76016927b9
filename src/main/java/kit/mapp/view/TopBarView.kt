/*
 * A card-style top bar exposing a toolbar and a loading indicator switched by `setLoading`.
 * `setStrokeWidth` accepts a Float and rounds it to the card's integer stroke width, so 1.6
 * becomes 2. `@Keep` prevents code shrinking from removing or renaming it.
 */
package kit.mapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import com.google.android.material.card.MaterialCardView
import timber.log.Timber
import kotlin.math.roundToInt

class TopBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  MaterialCardView(context, attrs) {
  lateinit var toolbar: Toolbar
    private set
  private lateinit var progressView: ContentLoadingProgressBar

  fun setLoading(loading: Boolean) {
    Timber.i("setLoading $loading")
    if (loading) {
      progressView.show()
    } else {
      progressView.hide()
    }
  }

  @Keep
  fun setStrokeWidth(strokeWidth: Float) {
    super.setStrokeWidth(strokeWidth.roundToInt())
  }
}
