/*
 * Lists supported languages, pairing each language code with its display name.
 */
package com.example.data.model

enum class AppLanguage(val code: String, val displayName: String) {
    ENGLISH("en", "English"),
    SPANISH("es", "Español"),
    GERMAN("de", "Deutsch"),
    FRENCH("fr", "Français"),
    JAPANESE("ja", "日本語")
}
