package net.garvotia.core.domain

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.Fragment

/**
 * Navigates up from the current activity, following the parent activity hierarchy.
 *
 * If the parent activity is not set, finishes the activity.
 */
fun AppCompatActivity.navigateUp() {
    val activity: AppCompatActivity = this
    // With no parent declared, the activity simply finishes.
    NavUtils.getParentActivityIntent(activity)?.let { upIntent ->
        if (NavUtils.shouldUpRecreateTask(activity, upIntent)
            || activity.intent.action != null
        ) {
            TaskStackBuilder.create(activity)
                .addNextIntentWithParentStack(upIntent)
                .apply { activity.onPrepareSupportNavigateUpTaskStack(this) }
                .startActivities()
        } else {
            NavUtils.navigateUpTo(activity, upIntent)
        }
    } ?: activity.finish()
}

/**
 * Navigates up from the [AppCompatActivity] hosting the [Fragment].
 */
fun Fragment.navigateUp() {
    // Throws if the fragment is not attached to an AppCompatActivity.
    val activity: AppCompatActivity = requireActivity() as AppCompatActivity
    activity.navigateUp()
}
