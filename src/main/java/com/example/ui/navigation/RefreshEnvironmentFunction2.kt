/*
 * Wraps refreshEnvironment on one bound view model as a no-argument function object, passing the
 * call straight to that view model when invoked.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshEnvironmentFunction2(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(0, viewModel, NexCloneViewModel::class.java, "refreshEnvironment", "refreshEnvironment()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as NexCloneViewModel).refreshEnvironment()
}
