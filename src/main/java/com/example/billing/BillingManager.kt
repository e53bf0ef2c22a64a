/*
 * Wraps the Google Play Billing client to sell two subscription products and publishes the user's
 * premium state as observable flows. startConnection connects, then loads product details into a
 * cache and queries owned subscriptions. launchSubscriptionFlow reads that cache, so checkout
 * works only after a successful product query. Purchases arrive through onPurchasesUpdated or the
 * owned-purchases query, and both send purchased items through acknowledgeAndGrant, which sets the
 * premium flag. Entitlement state and one-shot user messages live in two separate StateFlows, and
 * the message flow must be cleared with consumeBillingEvent after display, since a StateFlow does
 * not re-emit an equal value.
 */
package com.example.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.data.model.PremiumEntitlement
import com.example.data.model.SubscriptionPlanUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The instance is the client's purchases listener through setListener(this), so the outcome of
 * every checkout it launches comes back to onPurchasesUpdated on this same object.
 */
class BillingManager(context: Context) : PurchasesUpdatedListener {
    companion object {
        /**
         * These IDs are used both to request product details and to filter owned purchases, so a
         * purchase of any other product ID is ignored everywhere below.
         */
        const val PRODUCT_MONTHLY = "nexclone_premium_monthly"
        const val PRODUCT_YEARLY = "nexclone_premium_yearly"
        
        // Slot limit carried by the premium entitlement.
        const val PREMIUM_SLOT_LIMIT = 25
    }

    /**
     * Starts as not premium, with placeholder plans and a connecting message. Every later update
     * goes through copy, so fields that are not named in an update, such as the slot limit, carry
     * over unchanged.
     */
    private val _entitlement = MutableStateFlow(
        PremiumEntitlement(
            false,
            null,
            PREMIUM_SLOT_LIMIT,
            false,
            billingStatusMessage = "Connecting to Google Play Billing…",
            plans = defaultPlaceholderPlans()
        )
    )
    val entitlement: StateFlow<PremiumEntitlement> = _entitlement.asStateFlow()

    /**
     * Holds at most one pending user-facing message, or null; a newer message overwrites one the
     * UI has not yet consumed.
     */
    private val _billingEvents = MutableStateFlow<String?>(null)
    val billingEvents: StateFlow<String?> = _billingEvents.asStateFlow()

    /**
     * Built from the application context so the client does not keep an Activity alive.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .build()

    /**
     * Filled by querySubscriptionProducts and read by launchSubscriptionFlow; it stays empty until
     * a product query succeeds.
     */
    private val productDetailsById = mutableMapOf<String, ProductDetails>()

    fun startConnection() {
        // When the client is already connected, it skips reconnecting and only refreshes products
        // and owned purchases, so repeated calls are harmless.
        if (billingClient.isReady) {
            querySubscriptionProducts()
            queryActiveSubscriptions(false)
            return
        }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The two queries run independently, so their callbacks can land in either order;
                // each one copies the latest state, so neither undoes the other's fields.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    _entitlement.value = _entitlement.value.copy(
                        billingConnected = true,
                        billingStatusMessage = "Connected to Google Play Billing"
                    )
                    querySubscriptionProducts()
                    queryActiveSubscriptions(false)
                } else {
                    // With a blank debug message and response code 3, the status reads "Google
                    // Play Billing unavailable (Code 3).".
                    _entitlement.value = _entitlement.value.copy(
                        billingConnected = false,
                        billingStatusMessage = "Google Play Billing unavailable (${billingResult.debugMessage.takeIf { it.isNotBlank() } ?: "Code ${billingResult.responseCode}"})."
                    )
                }
            }

            // Nothing reconnects automatically here; the next call to startConnection,
            // launchSubscriptionFlow or restorePurchases starts a new connection.
            override fun onBillingServiceDisconnected() {
                _entitlement.value = _entitlement.value.copy(
                    billingConnected = false,
                    billingStatusMessage = "Google Play Billing disconnected. Tap Restore or retry when Play Store is available."
                )
            }
        })
    }

    fun querySubscriptionProducts() {
        // Returns silently when not connected; the plans keep whatever they showed before.
        if (!billingClient.isReady) return
        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_MONTHLY)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_YEARLY)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()

        billingClient.queryProductDetailsAsync(queryParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                productDetailsById.clear()
                productDetailsList.forEach { details ->
                    productDetailsById[details.productId] = details
                }

                // Plans are built in a fixed monthly-then-yearly order, whatever order Play
                // returns. A product missing from the response still gets an entry, priced
                // "Unavailable in Play Store" and marked not available.
                val plans = listOf(PRODUCT_MONTHLY, PRODUCT_YEARLY).map { id ->
                    val details = productDetailsById[id]
                    // Only the first offer and its first pricing phase are read, so if that phase
                    // is an introductory or trial phase, its price is the one shown.
                    val offerDetails = details?.subscriptionOfferDetails?.firstOrNull()
                    val pricingPhase = offerDetails?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    val isYearly = id == PRODUCT_YEARLY
                    SubscriptionPlanUi(
                        productId = id,
                        title = if (isYearly) "NexClone Premium Yearly" else "NexClone Premium Monthly",
                        billingPeriodLabel = if (isYearly) "Billed annually" else "Billed monthly",
                        formattedPrice = pricingPhase?.formattedPrice ?: "Unavailable in Play Store",
                        isAvailableInStore = details?.subscriptionOfferDetails?.isNotEmpty() == true,
                        badgeText = if (isYearly) "BEST VALUE" else null
                    )
                }

                _entitlement.value = _entitlement.value.copy(
                    billingStatusMessage = "Live subscription pricing loaded from Google Play.",
                    plans = plans
                )
            } else {
                _entitlement.value = _entitlement.value.copy(
                    billingStatusMessage = "Subscription SKUs are not published in Google Play Console for this build yet. Real purchases activate once SKUs are configured.",
                    plans = defaultPlaceholderPlans()
                )
            }
        }
    }

    fun launchSubscriptionFlow(activity: Activity, productId: String) {
        // When not connected, it reports the problem and starts reconnecting but does not retry
        // the purchase, so the user has to tap again.
        if (!billingClient.isReady) {
            _billingEvents.value = "Google Play Store billing service is unavailable on this device."
            startConnection()
            return
        }

        val details = productDetailsById[productId]
        // Uses the token of the first offer, which is the same offer whose price
        // querySubscriptionProducts displayed.
        val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken

        if (details != null && offerToken != null) {
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build()

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams))
                .build()

            val result = billingClient.launchBillingFlow(activity, billingFlowParams)
            // Only a failure to open checkout is reported here; the result of a checkout that
            // opens normally arrives later in onPurchasesUpdated.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                _billingEvents.value = "Could not launch Play Billing checkout (${result.debugMessage.takeIf { it.isNotBlank() } ?: "Code ${result.responseCode}"})."
            }
        } else {
            _billingEvents.value = "Product \"$productId\" is not currently available from Google Play. Configure this SKU in Play Console to enable checkout."
        }
    }

    fun restorePurchases() {
        if (!billingClient.isReady) {
            _billingEvents.value = "Reconnecting to Google Play Billing to restore purchases…"
            startConnection()
            return
        }
        queryActiveSubscriptions(true)
    }

    /**
     * userInitiatedRestore only decides whether messages are posted; the entitlement is updated
     * the same way in both cases.
     */
    private fun queryActiveSubscriptions(userInitiatedRestore: Boolean) {
        if (!billingClient.isReady) return
        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only the first matching subscription in the PURCHASED state counts, and pending
                // ones are skipped. When none match, premium is cleared, which is how a
                // subscription that is no longer owned loses premium on the next query.
                val activeSubscription = purchases.find { purchase ->
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    purchase.products.any { it == PRODUCT_MONTHLY || it == PRODUCT_YEARLY }
                }

                if (activeSubscription != null) {
                    acknowledgeAndGrant(activeSubscription)
                    // This message is posted as soon as the grant starts. For an unacknowledged
                    // purchase, the acknowledgement callback later replaces it with its own
                    // message.
                    if (userInitiatedRestore) {
                        _billingEvents.value = "Premium subscription verified and restored."
                    }
                } else {
                    _entitlement.value = _entitlement.value.copy(isPremium = false, activeProductId = null)
                    if (userInitiatedRestore) {
                        _billingEvents.value = "No active NexClone Premium subscriptions found on this Google Play account."
                    }
                }
            } else if (userInitiatedRestore) {
                _billingEvents.value = "Unable to query purchases from Google Play (${billingResult.debugMessage.takeIf { it.isNotBlank() } ?: "Code ${billingResult.responseCode}"})."
            }
        }
    }

    /**
     * Every purchase in the list is handled. PURCHASED ones are granted, PENDING ones only produce
     * a message, and any other state is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        acknowledgeAndGrant(purchase)
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        _billingEvents.value = "Purchase is pending confirmation from Google Play. Entitlement activates once confirmed."
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                _billingEvents.value = "Subscription checkout was canceled."
            }
            // Runs a restore query so the entitlement picks up the subscription that Play reports
            // as already owned.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                queryActiveSubscriptions(true)
            }
            else -> {
                _billingEvents.value = "Purchase did not complete (${billingResult.debugMessage.takeIf { it.isNotBlank() } ?: "Code ${billingResult.responseCode}"})."
            }
        }
    }

    private fun acknowledgeAndGrant(purchase: Purchase) {
        // Purchases that contain neither product ID are ignored. For a purchase with several
        // products, the first matching ID becomes the active product.
        val matchedProduct = purchase.products.firstOrNull { it == PRODUCT_MONTHLY || it == PRODUCT_YEARLY } ?: return
        // An already acknowledged purchase is granted at once, with no network call and no event
        // message.
        if (purchase.isAcknowledged) {
            _entitlement.value = _entitlement.value.copy(
                isPremium = true,
                activeProductId = matchedProduct,
                billingStatusMessage = "NexClone Premium active"
            )
            return
        }

        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Premium is granted only after the acknowledgement succeeds; on failure the state stays
        // as it was. Play refunds purchases left unacknowledged, so the message points the user to
        // Restore, which runs this path again.
        billingClient.acknowledgePurchase(acknowledgeParams) { ackResult ->
            if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                _entitlement.value = _entitlement.value.copy(
                    isPremium = true,
                    activeProductId = matchedProduct,
                    billingStatusMessage = "NexClone Premium verified & active"
                )
                _billingEvents.value = "NexClone Premium is now active."
            } else {
                _billingEvents.value = "Purchase acknowledgment failed (${ackResult.debugMessage}). Tap Restore Purchases to retry."
            }
        }
    }

    /**
     * Resets the event flow so the next message, even one identical to the last, is emitted as a
     * change.
     */
    fun consumeBillingEvent() {
        _billingEvents.value = null
    }

    /**
     * Guarded by isReady, so calling this when the client never connected does nothing.
     */
    fun endConnection() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Shown before live pricing loads and whenever the product query fails. Both plans are marked
     * as not available in the store.
     */
    private fun defaultPlaceholderPlans(): List<SubscriptionPlanUi> {
        return listOf(
            SubscriptionPlanUi(
                productId = PRODUCT_MONTHLY,
                title = "NexClone Premium Monthly",
                billingPeriodLabel = "Billed monthly via Google Play",
                formattedPrice = "Play Store unavailable",
                isAvailableInStore = false
            ),
            SubscriptionPlanUi(
                productId = PRODUCT_YEARLY,
                title = "NexClone Premium Yearly",
                billingPeriodLabel = "Billed annually via Google Play",
                formattedPrice = "Play Store unavailable",
                isAvailableInStore = false,
                badgeText = "BEST VALUE"
            )
        )
    }
}
