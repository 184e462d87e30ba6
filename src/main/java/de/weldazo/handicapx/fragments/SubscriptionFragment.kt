/*
 * Shows the purchasable subscriptions and the user's current subscription status. onCreateView
 * gets the activity-scoped MainViewModel, asks it to check for the full version and fills in the
 * info text. onViewCreated then uses that viewModel to wire up the buttons and observe LiveData.
 * The restore, retry and price buttons all call into the host activity, which must be a
 * MainActivity. Observers on availableSubs and hasFullVersion rebuild the product rows and the
 * status text whenever those values change, and they are tied to the view lifecycle.
 */
package de.weldazo.handicapx.fragments

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import de.weldazo.handicapx.MainActivity
import de.weldazo.handicapx.MainViewModel
import de.weldazo.handicapx.R
import de.weldazo.handicapx.logging.Log
import de.weldazo.handicapx.util.toFormattedDate

class SubscriptionFragment : Fragment() {

    /**
     * Assigned in onCreateView. onViewCreated and the click handlers depend on that assignment
     * having already run.
     */
    lateinit var viewModel : MainViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Get the view model that is shared with the activity when it is created
        val view = inflater.inflate(R.layout.fragment_subscription, container, false)
        // The ViewModel is scoped to the activity, so this fragment shares one MainViewModel
        // instance with the activity and with any other fragment that makes the same call.
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        viewModel.checkForFullVersion()

        val textView = view.findViewById<TextView>(R.id.textview_sub_details_information)
        val rawText = resources.getString(R.string.subscriptions_details_information)
        // The string resource contains a format placeholder, which receives the locale-formatted
        // toilet count.
        val formattedText = String.format(rawText, viewModel.getTotalToiletsAsLocaledNumber())
        textView.text = formattedText
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val availableSubscriptions = view.findViewById<LinearLayout>(R.id.subscriptions_available_products);
        val subscriptionsLoadingFailed = view.findViewById<LinearLayout>(R.id.subscriptions_loading_failed);
        val restoreButton = view.findViewById<Button>(R.id.subscriptions_restore_button);
        restoreButton.setOnClickListener {
            // A null LiveData value counts as no full version, so the button then falls through to
            // querying purchases again.
            val hasValidSubscription = viewModel.hasFullVersion.value ?: false
            if (hasValidSubscription) {
                Log.l(Log.L.INFO, getString(R.string.full_version_has_been_enabled), null);
            } else {
                // Retry querying purchases
                (activity as MainActivity).queryPurchases(false)
            }
        }
        val restoreProductsButton = subscriptionsLoadingFailed.findViewById<Button>(R.id.subscriptions_restore_products_button);
        restoreProductsButton.setOnClickListener {
            // Retry querying products
            (activity as MainActivity).queryProductOptions(false)
        }

        // Subscribe to change of available subscriptions
        viewModel.availableSubs.observe(viewLifecycleOwner, Observer<List<MainViewModel.Subscription>> { subscriptions ->
            if (subscriptions.isEmpty()) {
                // An empty list shows the failure panel with its retry button and hides the
                // product container.
                subscriptionsLoadingFailed.visibility = View.VISIBLE
                availableSubscriptions.visibility = View.GONE;
                return@Observer
            }
            subscriptionsLoadingFailed.visibility = View.GONE
            availableSubscriptions.visibility = View.VISIBLE;


            // Each subscription becomes a horizontal row with a description and a price button.
            // The views are built in code with ContextThemeWrapper, so the attributes of each
            // style apply to them.
            subscriptions.forEach {sub ->
                val themedContext = ContextThemeWrapper(context, R.style.subscription_section)
                val linearLayout = LinearLayout(themedContext, null, 0).apply {
                    orientation = LinearLayout.HORIZONTAL
                }

                val subDescContext = ContextThemeWrapper(context, R.style.subscription_text_view)
                val desc = TextView(subDescContext, null, 0).apply {
                    // Any type other than the three handled ones gets an empty description.
                    text = when (sub.type) {
                        MainViewModel.SubscriptionType.MonthlySub -> context.getString(R.string.subscription_monthly)
                        MainViewModel.SubscriptionType.HalfYearSub -> context.getString(R.string.subscription_half_yearly)
                        MainViewModel.SubscriptionType.YearlySub -> context.getString(R.string.subscription_yearly)
                        else -> ""
                    }
                    // Zero width with weight 1 lets the description fill whatever space the price
                    // button leaves in the row.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }

                val buttonContext = ContextThemeWrapper(context, R.style.subscription_button)
                val button = Button(buttonContext, null, 0).apply {
                    text = sub.price
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // The click handler captures this row's sub, so each button starts the
                    // purchase with its own product details and token.
                    setOnClickListener { (activity as MainActivity).purchaseSubscription(sub.productDetails, sub.token) }
                }

                linearLayout.addView(desc)
                linearLayout.addView(button)
                availableSubscriptions.addView(linearLayout)
            }
        })
        // Subscribe to change of full version access
        viewModel.hasFullVersion.observe(viewLifecycleOwner, Observer<Boolean> { hasFullVersion ->
            val text = view.findViewById<TextView>(R.id.sub_overview);
            val date = view.findViewById<TextView>(R.id.sub_expire_date);
            // When true, shows the valid-until label and makes the date visible. If currentSub or
            // its expiryDate is null, the date view stays visible with whatever text it already
            // had.
            if (hasFullVersion) {
                text.text = getString(R.string.subscriptions_valid_until);
                date.visibility = View.VISIBLE
                val sub = viewModel.currentSub.value
                sub?.expiryDate?.let {
                    date.text = it.toFormattedDate()
                }
            } else {
                text.text = getString(R.string.subscriptions_no_active_subscriptions)
                date.visibility = View.GONE
            }
        })
    }
}
