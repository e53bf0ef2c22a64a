/*
 * Models each step of a rewarded ad flow as sealed states, so a `when` over them must cover every
 * case.
 */
package com.example.data.model

sealed interface AdFlowState {
    data object Idle : AdFlowState

    data object Loading : AdFlowState

    data object Showing : AdFlowState

    data class RewardEarned(
        val rewardId: String,
        val amount: Int,
    ) : AdFlowState

    data class DismissedWithoutReward(val message: String) : AdFlowState

    /**
     * isTimeout defaults to false, so only callers passing true mark timeouts.
     */
    data class Error(
        val message: String,
        val isTimeout: Boolean = false,
    ) : AdFlowState
}
