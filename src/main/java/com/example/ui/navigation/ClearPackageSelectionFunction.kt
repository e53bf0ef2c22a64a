/*
 * Turns clearPackageSelection on one bound view model into a no-argument function object; the
 * arity 0 and the name and signature strings describe that target.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearPackageSelectionFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(0, viewModel, NexCloneViewModel::class.java, "clearPackageSelection", "clearPackageSelection()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as NexCloneViewModel).clearPackageSelection()
}
