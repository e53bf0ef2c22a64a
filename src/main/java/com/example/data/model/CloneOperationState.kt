/*
 * Represents a clone operation as exactly one of five states; every state except the data-free
 * Idle object carries the app's name and package name.
 */
package com.example.data.model

sealed interface CloneOperationState {
    data object Idle : CloneOperationState

    data class Running(
        val appName: String,
        val packageName: String,
        val stepMessage: String,
    ) : CloneOperationState

    data class PlayStoreHandoff(
        val appName: String,
        val packageName: String,
        val detailMessage: String,
    ) : CloneOperationState

    data class Completed(
        val appName: String,
        val packageName: String,
        val detailMessage: String,
    ) : CloneOperationState

    /**
     * Unlike the other states, splits its text into a separate title and message.
     */
    data class Error(
        val appName: String,
        val packageName: String,
        val errorTitle: String,
        val errorMessage: String,
    ) : CloneOperationState
}
