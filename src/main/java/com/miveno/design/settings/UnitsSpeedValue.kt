package com.miveno.design.settings

/** Unit in which speed is shown: km/h or mph. */
enum class UnitsSpeedValue {
    /**
     * Stored by constant name, so renaming one resets saved choices to KMH.
     */
    KMH,
    MPH
}
