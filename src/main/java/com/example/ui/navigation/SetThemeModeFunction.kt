/*
 * Turns setThemeMode on one bound view model into a one-argument function object taking a
 * ThemeMode.
 */
package com.example.ui.navigation

import com.example.data.model.ThemeMode
import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetThemeModeFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "setThemeMode", "setThemeMode(Lcom/example/data/model/ThemeMode;)V", 0), Function1<ThemeMode, Any?> {
    /**
     * The receiver is the view model given to the constructor, so the cast matches and the mode is
     * forwarded unchanged.
     */
    override fun invoke(mode: ThemeMode) = (receiver as NexCloneViewModel).setThemeMode(mode)
}
