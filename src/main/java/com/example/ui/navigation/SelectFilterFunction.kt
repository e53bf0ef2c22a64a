/*
 * Turns selectFilter on one bound view model into a one-argument function object, so a filter
 * picker can pass the chosen AppFilter.
 */
package com.example.ui.navigation

import com.example.data.model.AppFilter
import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectFilterFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "selectFilter", "selectFilter(Lcom/example/data/model/AppFilter;)V", 0), Function1<AppFilter, Any?> {
    /**
     * The receiver is the view model given to the constructor, so the cast always matches.
     */
    override fun invoke(filter: AppFilter) = (receiver as NexCloneViewModel).selectFilter(filter)
}
