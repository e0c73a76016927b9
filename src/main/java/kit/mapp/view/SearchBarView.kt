/*
 * A pill-shaped card holding a toolbar that acts as a search field, a user avatar and a progress
 * bar. Taps on the toolbar and the avatar go to the optional listener properties. The `hint` and
 * `showUser` attributes set the initial title and the avatar's visibility. `getActionMenuItemView`
 * finds the toolbar's action menu child, then searches that menu's item views by id.
 */
package kit.mapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import com.google.android.material.card.MaterialCardView
import kit.mapp.R
import timber.log.Timber

/**
 * Material Design TopBar for search bar.
 */
open class SearchBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  MaterialCardView(context, attrs) {

  private val progressView: ContentLoadingProgressBar
  val toolbar: Toolbar
  val userView: ImageView

  init {
    View.inflate(context, R.layout.mapp_view_searchbar, this)
    toolbar = findViewById<Toolbar>(R.id.mapp_toolbar)
    userView = findViewById<ImageView>(R.id.mapp_search_view_user)
    progressView = findViewById(android.R.id.progress)
    toolbar.setOnClickListener {
      // With no listener set, the tap is ignored.
      onSearchViewClickListener?.onSearchClick()
    }
    userView.setOnClickListener {
      onOnUserMenuClickListener?.onUserMenuClick()
    }
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchBarView, 0, 0)
    toolbar.title = typedArray.getString(R.styleable.SearchBarView_android_hint)
    // `showUser` defaults to true when the attribute is absent.
    userView.visibility = if (!typedArray.getBoolean(R.styleable.SearchBarView_showUser, true)) {
      View.GONE
    } else {
      View.VISIBLE
    }
    typedArray.recycle()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // Half the measured height gives fully round ends; for example, a height of 56 gives radius
    // 28. This runs after super so `measuredHeight` is current.
    radius = measuredHeight / 2f
  }

  var onSearchViewClickListener: OnSearchViewClickListener? = null
  var onOnUserMenuClickListener: OnUserMenuClickListener? = null

  fun setLoading(loading: Boolean) {
    Timber.i("setLoading $loading")
    if (loading) {
      // `ContentLoadingProgressBar` may delay showing or hiding so that brief loads don't flicker.
      progressView.show()
    } else {
      progressView.hide();
    }
  }

  fun setText(text: CharSequence?) {
    Timber.i("setText $text")
    toolbar.title = text
  }

  /**
   * Returns null when the toolbar has no `ActionMenuView` or when no item view there has that id.
   */
  fun getActionMenuItemView(id: Int): ActionMenuItemView? {
    return getActionMenuItemView(toolbar, id)
  }

  private fun getActionMenuItemView(toolbar: Toolbar, id: Int): ActionMenuItemView? {
    val actionMenuView = getActionMenuView(toolbar)
    if (actionMenuView != null) {
      for (i in 0 until actionMenuView.childCount) {
        val view: View = actionMenuView.getChildAt(i)
        if (view is ActionMenuItemView && view.getItemData().itemId == id) {
          return view
        }
      }
    }
    return null
  }

  private fun getActionMenuView(toolbar: Toolbar): ActionMenuView? {
    // Only the first `ActionMenuView` child is used.
    for (i in 0 until toolbar.childCount) {
      val child: View = toolbar.getChildAt(i)
      if (child is ActionMenuView) {
        return child
      }
    }
    return null
  }

  interface OnSearchViewClickListener {
    fun onSearchClick()
  }

  interface OnUserMenuClickListener {
    fun onUserMenuClick()
  }
}
