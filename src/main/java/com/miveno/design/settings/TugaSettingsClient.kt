package com.miveno.design.settings

import android.content.Context

/**
 * Reads settings from the app's SharedPreferences, where each one is stored under its name as the
 * name of its value. A setting with nothing stored, or with a value it doesn't know, gives its default.
 */
object TugaSettingsClient {
    private const val PREFS_NAME = "tuga_settings"

    /**
     * Returns Any, so the caller casts; for UnitsSpeed the result is always a UnitsSpeedValue.
     */
    fun get(context: Context, setting: TugaSetting): Any {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(setting.name, null)
        return when (setting) {
            TugaSetting.UnitsSpeed ->
                UnitsSpeedValue.values().firstOrNull { it.name == stored } ?: UnitsSpeedValue.KMH
        }
    }
}
