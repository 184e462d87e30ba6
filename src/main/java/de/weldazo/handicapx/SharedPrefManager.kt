/*
 * Keeps app settings in one private SharedPreferences file: a toilet count, the filter on/off
 * flag, a list of toilet filters, an active subscription and a redeem code. init must run first,
 * because every accessor reads the lateinit preferences field. Subscriptions and filter lists are
 * stored as JSON strings, and filter lists go through a Gson instance with a custom ToiletFilter
 * adapter. When nothing is stored or reading fails, the load methods fall back to null, false or
 * an empty list.
 */
package de.weldazo.handicapx

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import de.weldazo.handicapx.objects.ToiletFilter
import de.weldazo.handicapx.util.ToiletFilterTypeAdapter

object SharedPrefManager {
    private const val PREFS_NAME =  "HandicapXPrefs"
    private const val FILTER_SETTINGS = "FilterSettings"
    private const val FILTER_TOGGLE = "FilterToggle"
    private const val TOTAL_TOILETS = "TotalToilets"
    private const val ACTIVE_SUBSCRIPTION = "ActiveSubscription"
    private const val REDEEM_CODE = "HandicapXCode"
    /**
     * Only init sets this field. Reading any property before init throws, and the plain getters
     * below do not catch that.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Only the filter lists use this instance. Subscriptions are serialized with a plain Gson()
     * that has no custom adapters.
     */
    val adapter = GsonBuilder()
        .registerTypeAdapter(ToiletFilter::class.java, ToiletFilterTypeAdapter())
        .create()

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns 25,400 until a value has been stored. The setter writes asynchronously through
     * apply.
     */
    var totalToilets: Long
    get() = sharedPreferences.getLong(TOTAL_TOILETS, 25_400)
    set(value)  = sharedPreferences.edit().putLong(TOTAL_TOILETS, value).apply()

    fun setSubscription(subscription: MainViewModel.Subscription) {
        try {
            sharedPreferences.edit().apply {
                val json = Gson().toJson(subscription)
                putString(ACTIVE_SUBSCRIPTION, json)
                // Inside this block the receiver is the Editor, so apply() is Editor.apply, which
                // writes the JSON asynchronously.
                apply()
            }
        } catch (e: Exception) {
            Log.e("SharedPrefManager", "Error setting subscription", e)
        }
    }

    fun terminateSubscription() {
        try {
            // The scope function apply returns the editor, and the trailing .apply() is
            // Editor.apply, which actually writes the removal.
            sharedPreferences.edit().apply {
                remove(ACTIVE_SUBSCRIPTION)
            }.apply()
        } catch (e: Exception) {
            Log.e("SharedPrefManager", "Error terminating subscription", e)
        }
    }

    /**
     * Returns null when no subscription is stored, when Gson yields null, or when parsing throws.
     * In the last case the error is only logged.
     */
    fun loadSubscription(): MainViewModel.Subscription? {
        try {
            val json = sharedPreferences.getString(ACTIVE_SUBSCRIPTION, null)
            if (json != null) {
                val type = object : TypeToken<MainViewModel.Subscription>() {}.type
                val subscription : MainViewModel.Subscription? = Gson().fromJson(json, type)
                return subscription
            }
        } catch (e: Exception) {
            Log.e("SharedPrefManager", "Error loading subscription", e)
        }
        return null
    }

    internal val redeemCode: String?
        get() {
            return sharedPreferences.getString(REDEEM_CODE, null)
        }
    /**
     * Returns false when no code is stored, when the code does not match the pattern, or when
     * reading throws, for example before init.
     */
    fun hasValidRedeemCode(): Boolean {
        try {
            val code = redeemCode
            if (code != null)
                return isValidRedeemCode(code)
        } catch (e: Exception) {
            Log.e("SharedPrefManager", "Error validating redeem code", e)
        }
        return false;
    }

    /**
     * matches requires the whole string to fit the pattern, so 123-456-789 passes while
     * 123-456-7890 and 12-345-678 fail.
     */
    private val redeemCodePattern = Regex("\\d{3}-\\d{3}-\\d{3}")
    private fun isValidRedeemCode(redeemCode: String) : Boolean {
        return redeemCodePattern.matches(redeemCode)
    }

    var filterActive: Boolean
        get() = sharedPreferences.getBoolean(FILTER_TOGGLE, false)
        set(value) = sharedPreferences.edit().putBoolean(FILTER_TOGGLE, value).apply()

    fun saveFilters(toiletFilters: List<ToiletFilter>) {
        try {
            sharedPreferences.edit().apply {
                val json = adapter.toJson(toiletFilters)
                putString(FILTER_SETTINGS, json)
                apply()
            }
        }
        catch (e: Exception) {
            Log.d("SharedPrefManager", "Error saving filters", e)
        }
    }

    fun loadFilters(): List<ToiletFilter> {
        try {
            // A missing key yields an empty list and leaves storage unchanged.
            val json = sharedPreferences.getString(FILTER_SETTINGS, null) ?: return emptyList()
            val type = object : TypeToken<List<ToiletFilter>>() {}.type
            val filters = adapter.fromJson<List<ToiletFilter>>(json, type)
            return filters ?: emptyList()
        }
        catch (e: Exception) {
            // Stored JSON that cannot be parsed is removed, so later loads return an empty list
            // instead of failing on the same data again.
            Log.d("SharedPrefManager", "Error loading filters", e)
            // Clear filters
            sharedPreferences.edit().remove(FILTER_SETTINGS).apply()
        }
        return emptyList()
    }
}
