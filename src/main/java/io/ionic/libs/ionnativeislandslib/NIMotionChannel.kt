/*
 * Names the property an animation drives: translation, opacity or scale.
 */
package io.ionic.libs.ionnativeislandslib

enum class NIMotionChannel { TRANSLATE, OPACITY, SCALE }
