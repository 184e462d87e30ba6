/*
 * Holds the app's shared state as LiveData: the stored subscription, billing readiness, the
 * full-version flag, the subscription offers for sale, the toilet filters and the visible toilet
 * list. Purchases, filters and counts are saved through SharedPrefManager, then re-read or
 * republished with postValue. checkForFullVersion derives the full-version flag from a valid
 * redeem code or an active stored subscription. updateToilets reads that flag to choose between
 * the nearest toilets and the filtered list. Since postValue is asynchronous, a read of a value
 * right after posting it may still see the old value.
 */
package de.weldazo.handicapx

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import de.weldazo.handicapx.objects.Toilet
import de.weldazo.handicapx.objects.ToiletFilter
import de.weldazo.handicapx.util.LocationUtils
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

class MainViewModel : ViewModel() {

    /**
     * Number of nearest toilets shown when the full version is not unlocked.
     */
    private val MAX_TOILET_RESULT_LIMIT = 5

    interface SubItem {
        val price: String?
        val token: String?
        val translationId: Int?
    }

    data class Subscription(
        override val price: String? = null,
        override val token: String? = null,
        override val translationId: Int? = null,
        var type: SubscriptionType? = null,
        var expiryDate: Long? = null,
        var productDetails: ProductDetails? = null,
        var isActive: Boolean = false
    ) : SubItem

    enum class SubscriptionType {
        MonthlySub, HalfYearSub, YearlySub, NOT_SUPPORTED
    }

    private val _currentSub = MutableLiveData<Subscription?>()
    val currentSub: LiveData<Subscription?> = _currentSub

    private val _isBillingClientReady = MutableLiveData(false)
    val isBillingClientReady: LiveData<Boolean> = _isBillingClientReady

    private val _hasFullVersion = MutableLiveData(false)
    val hasFullVersion: LiveData<Boolean> = _hasFullVersion

    companion object {
        private val productIds = listOf("full_version_monthly_sub", "full_version_half_year_sub", "full_version_yearly_sub")
    }
    /**
     * Builds one SUBS-type query entry per id in productIds, in list order, ready for a
     * product-details query.
     */
    val subProducts: List<QueryProductDetailsParams.Product> = productIds.map {
        QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
    }

    private val _availableSubs = MutableLiveData<List<Subscription>>()
    val availableSubs: LiveData<List<Subscription>> = _availableSubs

    private val _isFilterActive = MutableLiveData(false)
    val isFilterActive: LiveData<Boolean> = _isFilterActive

    private val _toiletFilters = MutableLiveData(emptyList<ToiletFilter>())
    val toiletFilters: LiveData<List<ToiletFilter>> = _toiletFilters

    private val _filtersUpdated = MutableLiveData(false)
    val filtersUpdated: LiveData<Boolean> = _filtersUpdated

    private val _toilets = MutableLiveData<List<Toilet>>()
    val toilets: LiveData<List<Toilet>> = _toilets

    fun setTotalToilets(totalToilets: Long) {
        SharedPrefManager.totalToilets = totalToilets
    }

    /**
     * Formats the stored count with the default locale's digit grouping. For example, 12345
     * becomes "12,345" in an English locale and "12.345" in a German one.
     */
    fun getTotalToiletsAsLocaledNumber(): String {
        val totalToilets = SharedPrefManager.totalToilets
        val format = NumberFormat.getNumberInstance(Locale.getDefault())
        return format.format(totalToilets)
    }

    fun updateToilets(baseToilets: List<Toilet>, myLocation: Location?) {
        // A null flag would fall through to the else branch. There filterToilets checks the flag
        // again and returns the list unfiltered.
        if(_hasFullVersion.value == false) { // when not full version, show only nearest toilets
            _toilets.postValue(LocationUtils.getNearestToilets(myLocation, baseToilets, MAX_TOILET_RESULT_LIMIT))
        } else {
            _toilets.postValue(filterToilets(baseToilets))

        }
    }

    /**
     * A missing stored subscription counts as inactive. The stored isActive flag is used as is and
     * is not compared with expiryDate here.
     */
    fun checkForFullVersion() {
        val hasValidRedeemCode = SharedPrefManager.hasValidRedeemCode()
        val sub = SharedPrefManager.loadSubscription()
        val isSubActive = sub?.isActive ?: false
        val hasFullVersion = hasValidRedeemCode || isSubActive
        _hasFullVersion.postValue(hasFullVersion)
    }

    fun handlePurchase(purchase: Purchase) {
        // Pending or unspecified purchases are ignored, so the stored subscription stays
        // untouched.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        // Only the first product id is examined. A purchase that does not auto-renew, or that
        // lists no products, clears the stored subscription instead.
        if (purchase.isAutoRenewing && purchase.products.isNotEmpty()) {
            val checkSub = SharedPrefManager.loadSubscription() ?: Subscription()

            // An unknown product id matches no branch, so the loaded subscription is saved back
            // unchanged. Expiry is purchase time plus the period via Calendar, which clamps the
            // day of month. For example, a monthly purchase on 31 January expires on the last day
            // of February.
            when (purchase.products[0]) {
                "full_version_monthly_sub" -> {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = purchase.purchaseTime
                    calendar.add(Calendar.MONTH, 1)
                    val expiryTimeMillis = calendar.timeInMillis
                    checkSub.type = SubscriptionType.MonthlySub
                    checkSub.expiryDate = expiryTimeMillis
                    checkSub.isActive = true
                }
                "full_version_yearly_sub" -> {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = purchase.purchaseTime
                    calendar.add(Calendar.YEAR, 1)
                    val expiryTimeMillis = calendar.timeInMillis
                    checkSub.type = SubscriptionType.YearlySub
                    checkSub.expiryDate = expiryTimeMillis
                    checkSub.isActive = true
                }
                "full_version_half_year_sub" -> {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = purchase.purchaseTime
                    calendar.add(Calendar.MONTH, 6)
                    val expiryTimeMillis = calendar.timeInMillis
                    checkSub.type = SubscriptionType.HalfYearSub
                    checkSub.expiryDate = expiryTimeMillis
                    checkSub.isActive = true
                }
            }
            // The save must come first, because refreshCurrentSubscription re-reads the store
            // rather than using checkSub.
            SharedPrefManager.setSubscription(checkSub)
            refreshCurrentSubscription()
        } else {
            terminateSubscription()
        }
    }

    fun setSubscription(subscription: Subscription) {
        SharedPrefManager.setSubscription(subscription)
        refreshCurrentSubscription()
    }

    /**
     * Republishes whatever the store now holds and recomputes the full-version flag from it.
     */
    private fun refreshCurrentSubscription() {
        val sub = SharedPrefManager.loadSubscription()
        _currentSub.postValue(sub)
        checkForFullVersion()
    }

    fun terminateSubscription() {
        SharedPrefManager.terminateSubscription()
        checkForFullVersion()
    }

    fun setBillingClientReady(isReady: Boolean) {
        _isBillingClientReady.postValue(isReady)
    }

    /**
     * Creates one Subscription per offer, taking the price from the offer's first pricing phase.
     * Products without offers contribute nothing. Unknown ids become NOT_SUPPORTED entries with
     * empty price and token.
     */
    fun queryProductDetails(productDetails: List<ProductDetails>) {
        val subs = productDetails.flatMap { product ->
            product.subscriptionOfferDetails?.map { offer ->
                val price = offer.pricingPhases.pricingPhaseList.first().formattedPrice
                when (product.productId) {
                    "full_version_monthly_sub" -> Subscription(price, offer.offerToken, null, SubscriptionType.MonthlySub, null, product, false)
                    "full_version_yearly_sub" -> Subscription(price, offer.offerToken, null, SubscriptionType.YearlySub, null, product, false)
                    "full_version_half_year_sub" -> Subscription(price, offer.offerToken, null, SubscriptionType.HalfYearSub, null, product, false)
                    else -> Subscription("", "", null, SubscriptionType.NOT_SUPPORTED, null, null, false)
                }
            } ?: emptyList()
        }.sortedBy { it.type }

        _availableSubs.postValue(subs)
    }

    /**
     * Persists the filters before publishing them. filtersUpdated is set to true here and never
     * reset in this class.
     */
    fun saveFilterOptions(filterActive: Boolean, toiletFilters: List<ToiletFilter>) {
        SharedPrefManager.saveFilters(toiletFilters)
        SharedPrefManager.filterActive = filterActive
        _isFilterActive.postValue(filterActive)
        _toiletFilters.postValue(toiletFilters)
        _filtersUpdated.postValue(true)
    }

    fun loadFilterOptions() {
        // The filter list is set synchronously through value, which requires the main thread. The
        // active flag is posted and arrives later.
        _toiletFilters.value = SharedPrefManager.loadFilters()
        _isFilterActive.postValue(SharedPrefManager.filterActive)
    }

    fun loadCurrentSubscription() {
        val sub = SharedPrefManager.loadSubscription()
        _currentSub.postValue(sub)
    }

    /**
     * Filters combine with AND, so a toilet is kept only if every filter matches. If the flags are
     * off or the filter list is empty, the input is returned unchanged.
     */
    private fun filterToilets(toilets: List<Toilet>): List<Toilet> {
        var filtered = toilets
        if (_hasFullVersion.value == true && _isFilterActive.value == true) {
            _toiletFilters.value?.forEach { filter ->
                filtered = filtered.filter { filter.matches(it) }
            }
        }
        return filtered
    }
}
