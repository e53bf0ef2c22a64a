/*
 * Turns clearLocalPreferences on one bound view model into a one-argument function object, so a
 * screen can call it with the ledger-reset flag.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearLocalPreferencesFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "clearLocalPreferences", "clearLocalPreferences(Z)V", 0), Function1<Boolean, Any?> {
    /**
     * The flag is passed through unchanged.
     */
    override fun invoke(resetLedgerToo: Boolean) = (receiver as NexCloneViewModel).clearLocalPreferences(resetLedgerToo)
}
