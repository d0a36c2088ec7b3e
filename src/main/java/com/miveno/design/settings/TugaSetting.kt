package com.miveno.design.settings

/** Settings that the apps read through TugaSettingsClient. */
enum class TugaSetting {
    /**
     * The name is the SharedPreferences key, so renaming it orphans stored values.
     */
    UnitsSpeed
}
