package com.example.ads

import android.app.Activity
import android.app.Application
import android.util.Log

import com.example.BuildConfig
import com.example.data.model.AdFlowState

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ad consent (User Messaging Platform) and rewarded ads (Google Mobile Ads SDK).
 *
 * The reward id handed to onReward is the shown ad's response id, so it is unique per impression;
 * refusing a reward id that was already credited is the ledger's job.
 */
class RewardedAdManager(application: Application) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(application)
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    private val _adState = MutableStateFlow<AdFlowState>(AdFlowState.Idle)
    val adState: StateFlow<AdFlowState> = _adState.asStateFlow()

    // Seeded from the consent stored by an earlier session; refreshed after every consent call.
    private val _isPrivacyOptionsRequired = MutableStateFlow(false)
    val isPrivacyOptionsRequired: StateFlow<Boolean> = _isPrivacyOptionsRequired.asStateFlow()

    private val _consentStatusLabel = MutableStateFlow("Unknown")
    val consentStatusLabel: StateFlow<String> = _consentStatusLabel.asStateFlow()

    private val _canRequestAds = MutableStateFlow(false)
    val canRequestAds: StateFlow<Boolean> = _canRequestAds.asStateFlow()

    init {
        refreshConsentState()
    }

    fun requestConsentAndInitialize(activity: Activity) {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) Log.w(TAG, "Consent form: ${formError.errorCode} ${formError.message}")
                    refreshConsentState()
                    initializeMobileAdsIfAllowed(activity)
                }
            },
            { requestError ->
                Log.w(TAG, "Consent info update: ${requestError.errorCode} ${requestError.message}")
                refreshConsentState()
                initializeMobileAdsIfAllowed(activity)
            }
        )
        // Consent obtained in an earlier session allows ads while this request runs.
        initializeMobileAdsIfAllowed(activity)
    }

    fun showPrivacyOptionsForm(activity: Activity, onMessage: (String) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            refreshConsentState()
            val message = when {
                formError == null -> "Your ad privacy choices were saved."
                consentInformation.privacyOptionsRequirementStatus !=
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ->
                    "Privacy options are not required in your region."
                else -> formError.message
            }
            onMessage(message)
        }
    }

    fun resetAdState() {
        _adState.value = AdFlowState.Idle
    }

    /** Loads a rewarded ad (giving up after 12 s) and shows it; must be called on the main thread. */
    suspend fun loadAndShowRewardedAd(activity: Activity, onReward: (rewardId: String, amount: Int) -> Unit) {
        refreshConsentState()
        if (!consentInformation.canRequestAds()) {
            _adState.value = AdFlowState.Error("Ads can't be requested until ad consent allows it. Review ad consent in Settings.")
            return
        }
        initializeMobileAdsIfAllowed(activity)
        _adState.value = AdFlowState.Loading

        val loadResult: Result<RewardedAd>? = withTimeoutOrNull(LOAD_TIMEOUT_MS) { loadRewardedAd(activity) }

        when {
            loadResult == null -> _adState.value = AdFlowState.Error(
                "The ad took too long to load. Check your connection and try again.",
                isTimeout = true
            )
            loadResult.isFailure -> _adState.value = AdFlowState.Error(
                loadResult.exceptionOrNull()?.message ?: "The ad could not be loaded."
            )
            else -> show(loadResult.getOrThrow(), activity, onReward)
        }
    }

    private suspend fun loadRewardedAd(activity: Activity): Result<RewardedAd> =
        suspendCancellableCoroutine { continuation ->
            RewardedAd.load(
                activity,
                BuildConfig.ADMOB_REWARDED_AD_UNIT_ID,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        // A load that ends after the timeout is dropped, never shown.
                        if (continuation.isActive) continuation.resume(Result.success(rewardedAd))
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        if (continuation.isActive) {
                            continuation.resume(Result.failure(IllegalStateException(loadAdError.message)))
                        }
                    }
                }
            )
        }

    private fun show(ad: RewardedAd, activity: Activity, onReward: (rewardId: String, amount: Int) -> Unit) {
        var rewardEarned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                _adState.value = AdFlowState.Showing
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                _adState.value = AdFlowState.Error(adError.message ?: "The ad could not be shown.")
            }

            override fun onAdDismissedFullScreenContent() {
                if (!rewardEarned) {
                    _adState.value = AdFlowState.DismissedWithoutReward("Ad closed before the reward was earned.")
                }
            }
        }
        ad.show(activity) { rewardItem ->
            rewardEarned = true
            val rewardId = ad.responseInfo?.responseId ?: UUID.randomUUID().toString()
            _adState.value = AdFlowState.RewardEarned(rewardId, rewardItem.amount)
            onReward(rewardId, rewardItem.amount)
        }
    }

    private fun refreshConsentState() {
        _canRequestAds.value = consentInformation.canRequestAds()
        _isPrivacyOptionsRequired.value = consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        _consentStatusLabel.value = when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> "Not required"
            ConsentInformation.ConsentStatus.REQUIRED -> "Required"
            ConsentInformation.ConsentStatus.OBTAINED -> "Obtained"
            else -> "Unknown"
        }
    }

    private fun initializeMobileAdsIfAllowed(activity: Activity) {
        if (!consentInformation.canRequestAds()) return
        if (isMobileAdsInitializeCalled.getAndSet(true)) return
        MobileAds.initialize(activity) { Log.d(TAG, "Mobile Ads SDK initialized.") }
    }

    private companion object {
        const val TAG = "RewardedAdManager"
        const val LOAD_TIMEOUT_MS = 12_000L
    }
}
