package net.garvotia.feedbacks.data.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Message details
 */
@Parcelize
data class FeedbackMessage(
    val content: String,
    val attachments: List<String>,
    val replyTo: String? = null
) : Parcelable
