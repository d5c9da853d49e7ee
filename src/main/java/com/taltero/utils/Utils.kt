package com.taltero.utils

import android.content.Context
import androidx.core.graphics.ColorUtils
import java.util.Locale

/** The colour with `percent` per cent opacity. */
fun withOpacity(color: Int, percent: Int) = ColorUtils.setAlphaComponent(color, 255 * percent / 100)

/** Applies this language tag to the context's resources and to the default locale. */
fun String.setProfileLanguage(context: Context) {
    val locale = Locale.forLanguageTag(this)
    Locale.setDefault(locale)
    val configuration = context.resources.configuration
    configuration.setLocale(locale)
    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
}
