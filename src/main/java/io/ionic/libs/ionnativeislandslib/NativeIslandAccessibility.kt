/*
 * Defines two accessibility options, WEB and NATIVE.
 */
package io.ionic.libs.ionnativeislandslib

enum class NativeIslandAccessibility {
    WEB,

    NATIVE,
}
