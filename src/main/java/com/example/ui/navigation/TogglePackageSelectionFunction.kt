/*
 * Turns togglePackageSelection on one bound view model into a one-argument function object, so a
 * list row can pass the package name it shows.
 */
package com.example.ui.navigation

import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TogglePackageSelectionFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "togglePackageSelection", "togglePackageSelection(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The package name is forwarded exactly as given; no encoding or trimming happens here.
     */
    override fun invoke(packageName: String) = (receiver as NexCloneViewModel).togglePackageSelection(packageName)
}
