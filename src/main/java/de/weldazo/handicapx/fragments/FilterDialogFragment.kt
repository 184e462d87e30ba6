package de.weldazo.handicapx.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import de.weldazo.handicapx.MainActivity
import de.weldazo.handicapx.MainViewModel
import de.weldazo.handicapx.R
import de.weldazo.handicapx.objects.ToiletFilter

class FilterDialogFragment : DialogFragment() {

    private lateinit var filterSwitch: SwitchCompat
    private lateinit var filterOpenNowCheckBox: CheckBox
    private lateinit var filterPublicCheckbox: CheckBox
    private lateinit var filterNonPublicCheckbox: CheckBox
    private lateinit var filterSpecialKeyYesCheckBox: CheckBox
    private lateinit var filterSpecialKeyNoCheckBox: CheckBox
    private lateinit var filterSpecialKeyUnknownCheckBox: CheckBox
    private lateinit var filterEmergencyCallYesCheckBox: CheckBox
    private lateinit var filterEmergencyCallNoCheckBox: CheckBox
    private lateinit var filterEmergencyCallUnknownCheckBox: CheckBox
    private lateinit var filterAutomaticDoorYesCheckBox: CheckBox
    private lateinit var filterAutomaticDoorNoCheckBox: CheckBox
    private lateinit var filterAutomaticDoorUnknownCheckBox: CheckBox
    private lateinit var filterWheelchairYesCheckBox: CheckBox
    private lateinit var filterWheelchairNoCheckBox: CheckBox
    private lateinit var filterWheelchairUnknownCheckBox: CheckBox
    private lateinit var checkBoxes: List<CheckBox>
    private lateinit var viewModel: MainViewModel
    private var filterActive: Boolean = false
    private var filterOptionsChanged: Boolean = false
    private val filterOptions: MutableList<ToiletFilter> = mutableListOf()
    private lateinit var fullVersionButton: Button
    private lateinit var limited_filter_overlay: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_filters_dialog, container, false)
    }

    /*
    * This method creates the filter dialog and sets up the necessary listeners.
    */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder takes activity, which may be null, while the inflater below uses
        // requireActivity, which throws if the fragment is detached.
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // The dialog content is inflated with a null parent because AlertDialog attaches it
        // through setView.
        val view = inflater.inflate(R.layout.fragment_filters_dialog, null)

        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        // This seeds the working list with the stored filters, so dismissing without touching a
        // checkbox keeps them as they were.
        filterOptions.addAll(viewModel.toiletFilters.value ?: emptyList())

        filterSwitch = view.findViewById(R.id.filter_active)
        filterPublicCheckbox = view.findViewById(R.id.filter_details_public)
        filterNonPublicCheckbox = view.findViewById(R.id.filter_details_non_public)
        filterSpecialKeyYesCheckBox = view.findViewById(R.id.filter_special_key_yes)
        filterSpecialKeyUnknownCheckBox = view.findViewById(R.id.filter_special_key_unknown)
        filterSpecialKeyNoCheckBox = view.findViewById(R.id.filter_special_key_no)
        filterEmergencyCallYesCheckBox = view.findViewById(R.id.filter_emergency_call_yes)
        filterEmergencyCallUnknownCheckBox = view.findViewById(R.id.filter_emergency_call_unknown)
        filterEmergencyCallNoCheckBox = view.findViewById(R.id.filter_emergency_call_no)
        filterAutomaticDoorYesCheckBox = view.findViewById(R.id.filter_automatic_door_yes)
        filterAutomaticDoorUnknownCheckBox = view.findViewById(R.id.filter_automatic_door_unknown)
        filterAutomaticDoorNoCheckBox = view.findViewById(R.id.filter_automatic_door_no)
        filterWheelchairYesCheckBox = view.findViewById(R.id.filter_e_wheelchair_ready_yes)
        filterWheelchairUnknownCheckBox = view.findViewById(R.id.filter_e_wheelchair_ready_unknown)
        filterWheelchairNoCheckBox = view.findViewById(R.id.filter_e_wheelchair_ready_no)
        filterOpenNowCheckBox = view.findViewById(R.id.filter_open_now)

        limited_filter_overlay = view.findViewById(R.id.limited_filter_overlay)
        // The overlay text is set in code, so the layout's placeholder text is never shown.
        limited_filter_overlay.findViewById<TextView>(R.id.tv_full_version_hint).text = getString(R.string.full_version_filter_functionality)
        fullVersionButton = limited_filter_overlay.findViewById(R.id.btn_full_version)

        // Set an onclick listener for the full version button to dismiss the dialog
        // and navigate to the subscription screen
        fullVersionButton.setOnClickListener {
            // Dismissing first triggers onDismiss, which saves any pending changes before the
            // subscription screen opens.
            dismiss()
            (activity as MainActivity).goToSubscriptionScreen()
        }

        // Listeners are set here, before onViewCreated runs loadFilterSettings. checkBoxes is
        // assigned inside setupFilterListener, and setCheckBoxesEnablement depends on it already
        // being set, since reading a lateinit field before assignment throws.
        setupFilterListener()

        builder.setView(view)

        // This asks the ViewModel to load stored options. The checkboxes are filled from its
        // LiveData values later, in onViewCreated.
        viewModel.loadFilterOptions()

        return builder.create()
    }


    /**
     * Sets up the view for the fragment.
     *
     * @param view The view to be set up.
     * @param savedInstanceState The saved instance state of the fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Listeners are already attached in onCreateDialog, so each isChecked assignment in
        // loadFilterSettings that changes a box's state fires updateFilterOptions or the switch
        // listener. That sets filterOptionsChanged to true, and filterActive for the switch.
        super.onViewCreated(view, savedInstanceState)
        // load filters
        loadFilterSettings()

        // Observe the hasFullVersion LiveData to show/hide the banner
        viewModel.hasFullVersion.observe(viewLifecycleOwner) { hasFullVersion: Boolean ->
            showFullVersionBanner(hasFullVersion)
            setCheckBoxesEnablement(hasFullVersion)
        }
    }

    /**
     * Saves the filter options when the dialog is dismissed, if they were changed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // save filters on exit
        if (filterOptionsChanged) {
            saveFilterSettings()
        }
    }


    /**
     * Updates the visibility of the limited filter overlay based on the provided state.
     *
     * @param state true hides the overlay (full version available), false shows it.
     */
    private fun showFullVersionBanner(state: Boolean) {
        // true means the full version is available, so the overlay that blocks the filters is
        // hidden.
        if (state) {
            limited_filter_overlay.visibility = View.GONE
        } else {
            limited_filter_overlay.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the filter settings from the ViewModel.
     * Sets the state of the filter switch and checkboxes based on the loaded settings.
     */
    private fun loadFilterSettings() {
        // When isFilterActive has no value yet, the switch and the checkbox enablement are left as
        // the layout defines them.
        viewModel.isFilterActive.value?.let {
            filterSwitch.isChecked = it
            setCheckBoxesEnablement(it)
        }

        // When toiletFilters is null, every checkbox keeps its layout default. A group missing
        // from the list leaves its boxes untouched.
        viewModel.toiletFilters.value?.forEach {
            when (it) {
                is ToiletFilter.PublicToiletFilter -> {
                    filterPublicCheckbox.isChecked = it.public
                    filterNonPublicCheckbox.isChecked = it.nonPublic
                }
                is ToiletFilter.EuroKeyRequiredFilter -> {
                    filterSpecialKeyYesCheckBox.isChecked = it.isEuroKeyRequiredTrue
                    filterSpecialKeyNoCheckBox.isChecked = it.isEuroKeyRequiredFalse
                    filterSpecialKeyUnknownCheckBox.isChecked = it.isEuroKeyRequiredUnknown
                }
                is ToiletFilter.EmergencyCallFilter -> {
                    filterEmergencyCallYesCheckBox.isChecked = it.isEmergencyCallTrue
                    filterEmergencyCallNoCheckBox.isChecked = it.isEmergencyCallFalse
                    filterEmergencyCallUnknownCheckBox.isChecked = it.isEmergencyCallUnknown
                }
                is ToiletFilter.AutomaticDoorFilter -> {
                    filterAutomaticDoorYesCheckBox.isChecked = it.isAutomaticDoorTrue
                    filterAutomaticDoorNoCheckBox.isChecked = it.isAutomaticDoorFalse
                    filterAutomaticDoorUnknownCheckBox.isChecked = it.isAutomaticDoorUnknown
                }
                is ToiletFilter.ElectricWheelChairFilter -> {
                    filterWheelchairYesCheckBox.isChecked = it.isElectricWheelChairTrue
                    filterWheelchairNoCheckBox.isChecked = it.isElectricWheelChairFalse
                    filterWheelchairUnknownCheckBox.isChecked = it.isElectricWheelChairUnknown
                }
                is ToiletFilter.OpenHoursFilter -> {
                    filterOpenNowCheckBox.isChecked = it.isOpenNow
                }
            }
        }
    }

    // save filter options
    private fun saveFilterSettings() {
        // filterActive holds the last switch state seen by the switch listener and starts as
        // false.
        viewModel.saveFilterOptions(filterActive, filterOptions)
    }

    //region setup listeners
    /**
     * Sets up the filter UI elements by assigning listener functions to respond to user interactions.
     * This includes checkbox state changes and the activation of filters.
     */
    private fun setupFilterListener() {
        // Toggle filter activation and enable/disable the checkboxes accordingly
        filterSwitch.setOnCheckedChangeListener { _, isChecked ->
            filterActive = isChecked
            // A switch toggle alone counts as a change, so the active flag is saved even when no
            // checkbox changed.
            filterOptionsChanged = true
            // When the switch is off, the checkboxes are disabled but stay checked, and their
            // current selection is still kept in filterOptions.
            setCheckBoxesEnablement(isChecked)
        }

        // Setup checkboxes listener
        checkBoxes = listOf(
            filterPublicCheckbox,
            filterNonPublicCheckbox,
            filterSpecialKeyYesCheckBox,
            filterSpecialKeyNoCheckBox,
            filterSpecialKeyUnknownCheckBox,
            filterEmergencyCallYesCheckBox,
            filterEmergencyCallNoCheckBox,
            filterEmergencyCallUnknownCheckBox,
            filterAutomaticDoorYesCheckBox,
            filterAutomaticDoorNoCheckBox,
            filterAutomaticDoorUnknownCheckBox,
            filterWheelchairYesCheckBox,
            filterWheelchairNoCheckBox,
            filterWheelchairUnknownCheckBox,
            filterOpenNowCheckBox
        )

        for (checkBox in checkBoxes) {
            // Every checkbox change rebuilds the whole filter list from the current box states
            // rather than patching it. Ticking one box therefore also picks up every other box
            // already checked.
            checkBox.setOnCheckedChangeListener { _: CompoundButton, _: Boolean ->
                updateFilterOptions()
            }
        }
    }

    /**
     * Sets the enabled state of certain checkboxes based on the provided boolean value.
     *
     * @param enable Determines whether the checkboxes should be enabled or not.
     */
    private fun setCheckBoxesEnablement(enable: Boolean) {
        for (checkBox in checkBoxes) {
            checkBox.isEnabled = enable
        }
    }


    //endregion setup listener

    /**
     * Updates the filter options based on the user's selections.
     */
    private fun updateFilterOptions() {
        // Clear the existing filter options
        filterOptions.clear()

        // Add the selected filter options
        if (filterPublicCheckbox.isChecked || filterNonPublicCheckbox.isChecked) {
            filterOptions.add(
                ToiletFilter.PublicToiletFilter(
                    filterPublicCheckbox.isChecked,
                    filterNonPublicCheckbox.isChecked
            )
            )
        }
        if (filterSpecialKeyYesCheckBox.isChecked || filterSpecialKeyNoCheckBox.isChecked || filterSpecialKeyUnknownCheckBox.isChecked) {
            filterOptions.add(
                ToiletFilter.EuroKeyRequiredFilter(
                    filterSpecialKeyYesCheckBox.isChecked,
                    filterSpecialKeyNoCheckBox.isChecked,
                    filterSpecialKeyUnknownCheckBox.isChecked
                )
            )
        }
        if (filterEmergencyCallYesCheckBox.isChecked || filterEmergencyCallNoCheckBox.isChecked || filterEmergencyCallUnknownCheckBox.isChecked) {
            filterOptions.add(
                ToiletFilter.EmergencyCallFilter(
                    filterEmergencyCallYesCheckBox.isChecked,
                    filterEmergencyCallNoCheckBox.isChecked,
                    filterEmergencyCallUnknownCheckBox.isChecked
                )
            )
        }
        if (filterAutomaticDoorYesCheckBox.isChecked || filterAutomaticDoorNoCheckBox.isChecked || filterAutomaticDoorUnknownCheckBox.isChecked) {
            filterOptions.add(
                ToiletFilter.AutomaticDoorFilter(
                    filterAutomaticDoorYesCheckBox.isChecked,
                    filterAutomaticDoorNoCheckBox.isChecked,
                    filterAutomaticDoorUnknownCheckBox.isChecked
                )
            )
        }
        if (filterWheelchairYesCheckBox.isChecked || filterWheelchairNoCheckBox.isChecked || filterWheelchairUnknownCheckBox.isChecked) {
            filterOptions.add(
                ToiletFilter.ElectricWheelChairFilter(
                    filterWheelchairYesCheckBox.isChecked,
                    filterWheelchairNoCheckBox.isChecked,
                    filterWheelchairUnknownCheckBox.isChecked
                )
            )
        }
        // OpenHoursFilter is only added when checked, so it is always constructed with true.
        if (filterOpenNowCheckBox.isChecked) {
            filterOptions.add(
                ToiletFilter.OpenHoursFilter(
                    filterOpenNowCheckBox.isChecked
                )
            )
        }

        // Mark that the filter options have been changed
        filterOptionsChanged = true
    }

    companion object {
        fun newInstance(): FilterDialogFragment {
            return FilterDialogFragment()
        }
    }
}
