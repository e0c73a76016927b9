/*
 * Small string helpers: UTF-8 Base64 encoding without line breaks, uppercasing the first character
 * in the default locale, and stripping accents.
 */
package net.garvotia.core.domain

import android.text.TextUtils
import android.util.Base64

import java.text.Normalizer
import java.util.Locale

fun String.toBase64(): String {
    val data = toByteArray(Charsets.UTF_8)
    val base64 = Base64.encode(data, Base64.NO_WRAP)
    return String(base64, Charsets.UTF_8)
}

fun String.capitalizeFirstLetter(): String {
    return if (TextUtils.isEmpty(this)) {
        this
    } else {
        substring(0, 1).uppercase(Locale.getDefault()) + substring(1)
    }
}

fun CharSequence.normalize(): String {
    // NFD splits an accented letter into a base letter plus a combining mark, which the regex
    // removes, so "é" becomes "e".
    return Regex("\\p{InCombiningDiacriticalMarks}+").replace(Normalizer.normalize(this, Normalizer.Form.NFD), "")
}
