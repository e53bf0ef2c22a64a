/*
 * Lists the app list filters, each with its display label.
 */
package com.example.data.model

enum class AppFilter(val label: String) {
    ALL("All"),
    USER("User Apps"),
    SYSTEM("System"),
    IN_WORK_PROFILE("Cloned")
}
