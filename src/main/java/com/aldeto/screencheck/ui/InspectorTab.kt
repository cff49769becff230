/*
 * Five inspector tabs, each with its visible title.
 */
package com.aldeto.screencheck.ui

enum class InspectorTab(val title: String) {
    KEY("Key"),
    LIGHT("Light"),
    PLATE("Plate"),
    LENS("Lens"),
    VIEW("View")
}
