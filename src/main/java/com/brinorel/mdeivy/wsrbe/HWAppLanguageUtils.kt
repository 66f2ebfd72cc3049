package com.brinorel.mdeivy.wsrbe

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object HWAppLanguageUtils {
    /**
     * A context on the configuration of aContext with aLocale as its only locale, for
     * an Application or Activity attachBaseContext.
     */
    @JvmStatic
    fun attachBaseContext(context: Context, locale: Locale): Context? {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
