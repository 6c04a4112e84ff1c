package app.zaldavio.phone.settings

import app.zaldavio.core.LightAutomation

/** Persists and restores the light-automation config. */
interface LightAutomationSettings {
    /**
     * Assign a complete config; the store rewrites every key on each assignment.
     */
    var lightAutomation: LightAutomation
}
