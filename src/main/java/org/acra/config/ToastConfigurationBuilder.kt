package org.acra.config

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.properties.Delegates

class ToastConfigurationBuilder {
    var text: String? = null
    // Bit i set means constructor parameter i falls back to its default value
    @JvmField
    internal var _defaultsBitField0: Int = -1
    /**
     * Clearing bit 0 makes the constructor use this value instead of its default.
     */
    var enabled: Boolean? by Delegates.observable<Boolean?>(null) { prop, old, new -> _defaultsBitField0 = _defaultsBitField0 and 1.inv() }
    /**
     * Mask 4 clears bit 2. Bit 1 belongs to text, which has no default.
     */
    var length: Int? by Delegates.observable<Int?>(null) { prop, old, new -> _defaultsBitField0 = _defaultsBitField0 and 4.inv() }
    /**
 * ToastConfiguration: true - enables the display of a toast message
 * @param enabled boolean: true - enables toast
 */
    fun withEnabled(enabled: Boolean): ToastConfigurationBuilder = this.apply {
        this.enabled = enabled
    }
    /**
 * ToastConfiguration: how long the toast is shown
 * @param length int - e.g. `Toast.LENGTH_LONG` or `Toast.LENGTH_SHORT`
 */
    fun withLength(length: Int): ToastConfigurationBuilder = this.apply {
        this.length = length
    }

    fun build(): ToastConfiguration {
        check(text != null) { "text must be assigned." }
        // Calls the constructor that fills defaults. False and 0 are ignored while their bit is
        // still set. With only withLength called, the mask is -1 and ~4 = -5, so enabled keeps its
        // default.
        return ToastConfiguration::class.java.getConstructor(
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                DefaultConstructorMarker::class.java
        ).newInstance(enabled ?: false, text, length ?: 0, _defaultsBitField0, null)
    }

    fun withText(text: String): ToastConfigurationBuilder {
        this.text = text
        return this
    }
}
