/*
 * Turns setNotifyInstallEvents on one bound view model into a one-argument function object, so a
 * switch can pass its new on or off state.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetNotifyInstallEventsFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "setNotifyInstallEvents", "setNotifyInstallEvents(Z)V", 0), Function1<Boolean, Any?> {
    override fun invoke(enabled: Boolean) = (receiver as NexCloneViewModel).setNotifyInstallEvents(enabled)
}
