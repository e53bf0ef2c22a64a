/*
 * Turns refreshEnvironment on one bound view model into a no-argument function object that a
 * screen can call as its refresh callback.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshEnvironmentFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(0, viewModel, NexCloneViewModel::class.java, "refreshEnvironment", "refreshEnvironment()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as NexCloneViewModel).refreshEnvironment()
}
