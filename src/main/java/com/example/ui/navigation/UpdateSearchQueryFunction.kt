/*
 * Turns updateSearchQuery on one bound view model into a one-argument function object, so a search
 * field can pass each new text value.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateSearchQueryFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "updateSearchQuery", "updateSearchQuery(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The query string is forwarded exactly as typed, with no trimming here.
     */
    override fun invoke(query: String) = (receiver as NexCloneViewModel).updateSearchQuery(query)
}
