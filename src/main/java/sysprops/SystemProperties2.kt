package sysprops

import android.os.SystemProperties

/**
 * The platform's system properties (android.os.SystemProperties, a hidden API).
 */
object SystemProperties2 {
    fun get(key: String): String = SystemProperties.get(key)

    fun set(key: String, value: String) = SystemProperties.set(key, value)
}
