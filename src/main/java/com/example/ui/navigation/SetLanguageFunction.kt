/*
 * Turns setLanguage on one bound view model into a one-argument function object taking an
 * AppLanguage.
 */
package com.example.ui.navigation

import com.example.data.model.AppLanguage
import com.example.viewmodel.NexCloneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetLanguageFunction(
    viewModel: NexCloneViewModel,
) : FunctionReferenceImpl(1, viewModel, NexCloneViewModel::class.java, "setLanguage", "setLanguage(Lcom/example/data/model/AppLanguage;)V", 0), Function1<AppLanguage, Any?> {
    /**
     * The receiver is the view model given to the constructor, so the cast matches and the call
     * goes straight through.
     */
    override fun invoke(language: AppLanguage) = (receiver as NexCloneViewModel).setLanguage(language)
}
