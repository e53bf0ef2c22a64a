/*
 * Turns restorePurchases on one bound view model into a no-argument function object that a screen
 * can call from a restore action.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestorePurchasesFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(0, viewModel, NexCloneViewModel::class.java, "restorePurchases", "restorePurchases()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as NexCloneViewModel).restorePurchases()
}
