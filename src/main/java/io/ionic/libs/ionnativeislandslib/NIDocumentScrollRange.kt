package io.ionic.libs.ionnativeislandslib

/** How far the document can scroll on each axis, in CSS px. */
data class NIDocumentScrollRange(val x: Float, val y: Float)
