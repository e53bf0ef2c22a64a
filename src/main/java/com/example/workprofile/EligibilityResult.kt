/*
 * Pairs a CloneEligibility verdict with the user-facing text explaining it.
 */
package com.example.workprofile

import com.example.data.model.CloneEligibility

/**
 * Every branch of the eligibility evaluator returns one of these.
 */
data class EligibilityResult(
    val eligibility: CloneEligibility,
    val explanation: String
)
