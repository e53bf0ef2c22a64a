/*
 * App appearance choices, each carrying a readable label for display.
 */
package com.example.data.model

enum class ThemeMode(val label: String) {
    DARK("Dark Navy"),
    LIGHT("Clean Light"),
    SYSTEM("Follow System")
}
