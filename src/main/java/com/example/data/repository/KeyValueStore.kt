package com.example.data.repository

/**
 * The small key-value surface that PreferencesRepository and RewardLedgerRepository persist through.
 */
interface KeyValueStore {
    fun getString(key: String, defaultValue: String?): String?
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String, defaultValue: Int): Int
    fun getStringSet(key: String, defaultValue: Set<String>): Set<String>
    fun putString(key: String, value: String)
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putStringSet(key: String, value: Set<String>)
    fun clear()
}
