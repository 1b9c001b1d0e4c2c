/*
 * Stores the app's chosen language in private shared preferences and builds a context whose
 * resources use it. onAttach reads the saved language through load, then setLocale saves it back
 * and returns a configuration context with that locale and its layout direction. load also seeds
 * LANGUAGE_CODE, LANGUAGE_NAME and LANGUAGE_INDEX on first launch for three application IDs, and
 * maps "zh" to English.
 */
package com.app.unito.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.app.unito.BuildConfig
import com.app.unito.R
import com.app.unito.model.LanguageModel
import java.util.Locale

object LocaleHelper {

    /**
     * Preference key for the language code; load also writes the same literal key directly.
     */
    private var KEY_APP_LANGUAGE = "LANGUAGE_CODE"

    fun onAttach(context: Context): Context? {
        val lang = load(context)
        return setLocale(context, lang)
    }

    /**
     * Persists before updating resources, so the next onAttach reads this locale back.
     */
    fun setLocale(context: Context, locale: Locale): Context? {
        persist(context, locale)
        return updateResources(context, locale)
    }

    private fun getPreferences(context: Context): SharedPreferences = context.getSharedPreferences(
        "UNITO" + BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE
    )

    private fun persist(context: Context, locale: Locale?) {
        // A null locale writes nothing, leaving the earlier stored language in place.
        if(locale==null) return
        val preferences = getPreferences(context)
        val editor = preferences.edit()

        editor.putString(KEY_APP_LANGUAGE, locale.language)

        editor.apply()
    }

    private fun load(context: Context): Locale {
        val preferences = getPreferences(context)
        // With nothing stored, this falls back to the device language, so a first launch follows
        // the system setting.
        val language = preferences.getString(KEY_APP_LANGUAGE, Locale.getDefault().language)

        // Country builds preset their default language on first launch
        if (BuildConfig.APPLICATION_ID.equals("com.app.unito_de", true)) {
            // Rereads with an empty default so that only a missing key counts as first launch; the
            // device-language fallback above would otherwise hide it.
            val language = preferences.getString(KEY_APP_LANGUAGE, "")!!
            if (language.isEmpty()) {
                Log.e("LocaleHelper", "German country ::: Setting app language to german")
                val languageModel = LanguageModel(context.getString(R.string.label_germen), "de", 3)
                preferences.edit().putString("LANGUAGE_CODE", languageModel.languageCode).apply()
                preferences.edit().putString("LANGUAGE_NAME", languageModel.name).apply()
                preferences.edit().putInt("LANGUAGE_INDEX", languageModel.index).apply()
                return Locale(languageModel.languageCode, "de")
            }
        }

        if (BuildConfig.APPLICATION_ID.equals("com.app.unito_il", true)) {
            val language = preferences.getString(KEY_APP_LANGUAGE, "")!!
            if (language.isEmpty()) {
                Log.e("LocaleHelper", "il country ::: Setting app language to il")
                val languageModel = LanguageModel(context.getString(R.string.label_english), "en", 0)
                preferences.edit().putString("LANGUAGE_CODE", languageModel.languageCode).apply()
                preferences.edit().putString("LANGUAGE_NAME", languageModel.name).apply()
                preferences.edit().putInt("LANGUAGE_INDEX", languageModel.index).apply()
                return Locale(languageModel.languageCode, "en")
            }
        }

        if (BuildConfig.APPLICATION_ID.equals("com.app.unito_dk", true)) {
            val language = preferences.getString(KEY_APP_LANGUAGE, "")!!
            if (language.isEmpty()) {
                Log.e("LocaleHelper", "dk country ::: Setting app language to il")
                val languageModel = LanguageModel(context.getString(R.string.label_english), "en", 0)
                preferences.edit().putString("LANGUAGE_CODE", languageModel.languageCode).apply()
                preferences.edit().putString("LANGUAGE_NAME", languageModel.name).apply()
                preferences.edit().putInt("LANGUAGE_INDEX", languageModel.index).apply()
                return Locale(languageModel.languageCode, "en")
            }
        }

        // Chinese falls back to English
        if (language.equals("zh")) {
            preferences.edit().putString("LANGUAGE_NAME", context.getString(R.string.label_english)).putString("LANGUAGE_CODE", "en").putInt(
                "LANGUAGE_INDEX", 0).apply()
            return Locale("en", "en")
        }
        return Locale(language)
    }

    private fun updateResources(context: Context, locale: Locale): Context {
        // Also changes the process-wide default locale, so Locale.getDefault() elsewhere reflects
        // the app language.
        Locale.setDefault(locale)

        val res = context.resources
        val config = res.configuration

        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // Returns a new context built from the updated configuration; callers must use it for the
        // locale to take effect.
        return context.createConfigurationContext(config)
    }
}
