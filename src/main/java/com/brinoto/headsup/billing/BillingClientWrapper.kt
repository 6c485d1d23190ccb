/*
 * Wraps a Play Billing client to look up the remove-ads product and launch its purchase.
 * queryProducts runs two detail queries in turn for the same SKU list, in-app first and then
 * subscription. It merges their results and reports them through OnQueryProductsListener, and the
 * first non-OK response ends the chain with an Error. Every query goes through onConnected, which
 * starts the client connection before sending the request. Purchase results reach the
 * purchasesUpdatedListener given to the constructor, not these methods.
 */
package com.brinoto.headsup.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingClientWrapper(private val context: Context, private val purchasesUpdatedListener: PurchasesUpdatedListener) {

  /**
   * Carries the response code and debug message of the BillingResult that stopped a query.
   */
  class Error(val responseCode: Int, val debugMessage: String)

  interface OnQueryProductsListener {
    fun onSuccess(products: List<SkuDetails>)
    fun onFailure(error: Error)
  }

  /**
   * One client per wrapper, shared by every query and purchase, with purchase updates sent to the
   * constructor's listener.
   */
  private val billingClient = BillingClient
    .newBuilder(context)
    .enablePendingPurchases()
    .setListener(purchasesUpdatedListener)
    .build()

  fun requireAndPurchaseRemoveAds() {
    queryProducts(object : OnQueryProductsListener {
      override fun onSuccess(products: List<SkuDetails>) {
        // Only the remove-ads SKU is bought; if it is missing from the results, or the query
        // fails, the connection is ended and the caller is not told. A launched purchase keeps
        // the connection, which brings its result to the listener.
        products.firstOrNull {
          it.sku == "com.brinoto.headsup.remove_ads"
        }?.let {
          purchaseInApp(it)
        } ?: billingClient.endConnection()
      }

      override fun onFailure(error: Error) {
        billingClient.endConnection()
      }
    })
  }

  fun purchaseInApp(sku: SkuDetails) {
    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build()
    // Launching needs an Activity; with any other Context no flow starts and no callback fires.
    if (context is Activity) {
      billingClient.launchBillingFlow(context, flowParams)
    }
  }

  fun queryProducts(listener: OnQueryProductsListener) {
    val skuList = listOf("com.brinoto.headsup.remove_ads")
    // The subscription query is sent only after the in-app query answers OK.
    queryProductsForType(skuList, BillingClient.SkuType.INAPP) { billingResult: BillingResult, purchasedProducts: List<SkuDetails>? ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // A null detail list becomes empty, so the merged list is never null.
        val allProducts = purchasedProducts?.toMutableList() ?: mutableListOf<SkuDetails>()
        queryProductsForType(skuList, BillingClient.SkuType.SUBS) { billingResult2, nonPurchasedProducts ->
          if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK) {
            // One in-app match and no subscription match give a one-item list.
            allProducts.addAll(nonPurchasedProducts ?: emptyList())
            listener.onSuccess(allProducts)
          } else {
            listener.onFailure(Error(billingResult2.responseCode, billingResult2.debugMessage))
          }
        }
      } else {
        listener.onFailure(Error(billingResult.responseCode, billingResult.debugMessage))
      }
    }
  }

  private fun queryProductsForType(skusList: List<String>, type: String, listener: SkuDetailsResponseListener) {
    // Every call starts a connection, so queryProducts calls startConnection twice.
    onConnected {
      val params = SkuDetailsParams.newBuilder().setSkusList(skusList).setType(type).build()
      billingClient.querySkuDetailsAsync(params, listener)
    }
  }

  // Starts a billing connection and runs the block once setup has finished, whatever its result.
  private fun onConnected(block: () -> Unit) {
    billingClient.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The setup result is not checked here; callers see only the later query result.
        block()
      }

      // A disconnect is ignored, with no reconnect and no callback.
      override fun onBillingServiceDisconnected() {
      }
    })
  }

}
