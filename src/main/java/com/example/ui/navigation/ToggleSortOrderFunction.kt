/*
 * Turns toggleSortOrder on one bound view model into a no-argument function object that a sort
 * button can call directly.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleSortOrderFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(0, viewModel, NexCloneViewModel::class.java, "toggleSortOrder", "toggleSortOrder()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as NexCloneViewModel).toggleSortOrder()
}
