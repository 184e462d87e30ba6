/*
 * Edits the opening hours of one weekday in a dialog: a spinner picks the day's state, a list of
 * open/close sections with hour and minute pickers appears only for the sections state, and day
 * toggles let the result be copied to other weekdays. Callers pass the data through setUp, and the
 * view is built in onCreateView; both end in onSetupAndViewReady, which fills the widgets only
 * once the activity and the day's data are both present, so either order works. The list works on
 * deep copies of the sections. On send, the chosen state and sections are written into the day
 * object, deep-copied into each other checked weekday, and the callback runs before the dialog
 * closes. Cancel closes without writing.
 */
package de.weldazo.handicapx.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.DailyOpenHours;
import de.weldazo.handicapx.objects.DailyOpenHours.OpenHourState;
import de.weldazo.handicapx.objects.OpenHourSection;
import de.weldazo.handicapx.objects.WeeklyOpenHours;
import de.weldazo.handicapx.util.IwdNumberPicker;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OpenHourEditDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * One calendar is shared by the add button, row binding and every picker listener, and each
     * use first resets it with clear() or setTime(), so no field carries over from a previous use.
     */
    private final Calendar cal = Calendar.getInstance();
    private WeeklyOpenHours weeklyOpenHours;
    private DailyOpenHours dailyOpenHours;
    private NEditFragment.EditHoursCallBack editHoursCallBack;
    private CheckedTextView mondayCTV;
    private CheckedTextView tuesdayCTV;
    private CheckedTextView wednesdayCTV;
    private CheckedTextView thursdayCTV;
    private CheckedTextView fridayCTV;
    private CheckedTextView saturdayCTV;
    private CheckedTextView sundayCTV;
    private Spinner stateSpinner;
    private ArrayAdapter<SimpleEntry<OpenHourState, String>> spinnerAdapter;
    private List<SimpleEntry<OpenHourState, String>> state2string;
    private ArrayAdapter<OpenHourSection> listAdapter;
    private View addItemBtn;
    private MainActivity activity;
    /**
     * Index of the edited weekday, counted from 0 for Monday to 6 for Sunday, as passed to
     * prepareDay.
     */
    private int day;
    /**
     * Row whose pickers are currently expanded, so that only one section shows its pickers at a
     * time.
     */
    private SectionHolder lastSelectedholder;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_opening_hours, container, false);
        addItemBtn = rootView.findViewById(R.id.btn_open_hour_section_add);
        activity = (MainActivity) getActivity();
        rootView.findViewById(R.id.send).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        ListView sectionList = rootView.findViewById(R.id.opening_hours_section_list);
        addItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // new section defaults to 08:00 - 16:00 (device time zone)
                OpenHourSection oh = new OpenHourSection();
                // On the epoch day in the default time zone, like the hours parsed from the server.
                cal.clear();
                cal.set(Calendar.HOUR_OF_DAY, 8);
                oh.open = cal.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 16);
                oh.close = cal.getTime();
                listAdapter.add(oh);
            }
        });

        prepareListAdapter(inflater);
        sectionList.setAdapter(listAdapter);

        prepareSpinner(inflater, rootView, sectionList);

        prepareCheckedTextViews(rootView);

        onSetupAndViewReady();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog takes 90 percent of each screen dimension, so a 1080 by 1920 pixel display
        // gives a 972 by 1728 window.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9f);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Expands or collapses all four pickers of lastSelectedholder, which must already be set. Both
     * callers check it or assign it first.
     */
    private void setHolderNumberPickerVisibility(Boolean bool) {
        lastSelectedholder.hoursOpen.showNumberPicker(bool);
        lastSelectedholder.minutesOpen.showNumberPicker(bool);
        lastSelectedholder.hoursClose.showNumberPicker(bool);
        lastSelectedholder.minutesClose.showNumberPicker(bool);
    }

    private void prepareCheckedTextViews(View rootView) {
        mondayCTV = rootView.findViewById(R.id.lbl_checked_monday);
        tuesdayCTV = rootView.findViewById(R.id.lbl_checked_tuesday);
        wednesdayCTV = rootView.findViewById(R.id.lbl_checked_wednesday);
        thursdayCTV = rootView.findViewById(R.id.lbl_checked_thursday);
        fridayCTV = rootView.findViewById(R.id.lbl_checked_friday);
        saturdayCTV = rootView.findViewById(R.id.lbl_checked_saturday);
        sundayCTV = rootView.findViewById(R.id.lbl_checked_sunday);
    }

    private void prepareSpinner(final LayoutInflater inflater, View rootView, final ListView sectionList) {
        stateSpinner = rootView.findViewById(R.id.daily_open_hours_state_spinner);

        // The state list is built only once, so a re-created view reuses it. Its order, UNKNOWN at
        // 0 through HOUR_SECTIONS at 4, is the index mapping the switch in onSetupAndViewReady
        // relies on.
        if (state2string == null) {
            state2string = new ArrayList<>(7);

            state2string.add(new SimpleEntry<>(OpenHourState.UNKNOWN, activity.getResources().getString(R.string.lbl_details_hours_unknown)));
            state2string.add(new SimpleEntry<>(OpenHourState.CLOSED, activity.getResources().getString(R.string.lbl_details_hours_closed)));
            state2string.add(new SimpleEntry<>(OpenHourState.EVENTBASED, activity.getResources().getString(R.string.lbl_details_hours_event_based)));
            state2string.add(new SimpleEntry<>(OpenHourState.ALL_DAY, activity.getResources().getString(R.string.lbl_details_hours_all_day)));
            state2string.add(new SimpleEntry<>(OpenHourState.HOUR_SECTIONS, activity.getResources().getString(R.string.lbl_details_hours_hour_sections)));
        }
        // Both overrides show each entry's label string, since the default adapter would render
        // the SimpleEntry itself.
        spinnerAdapter = new ArrayAdapter<SimpleEntry<OpenHourState, String>>(activity, android.R.layout.simple_dropdown_item_1line) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row;
                if (convertView == null) {
                    row = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
                } else {
                    row = convertView;
                }
                SimpleEntry<OpenHourState, String> item = getItem(position);
                TextView txt = row.findViewById(android.R.id.text1);
                txt.setText(item.getValue());
                return row;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View row;
                if (convertView == null) {
                    row = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
                } else {
                    row = convertView;
                }
                SimpleEntry<OpenHourState, String> item = getItem(position);
                TextView txt = row.findViewById(android.R.id.text1);
                txt.setText(item.getValue());
                return row;
            }
        };
        stateSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter.addAll(state2string);
        stateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the hour-sections state shows the section list and the add button. For
                // other states the list adapter is detached rather than cleared, so the sections
                // remain for a later switch back.
                boolean listVisible = spinnerAdapter.getItem(position).getKey() == OpenHourState.HOUR_SECTIONS;
                sectionList.setAdapter(listVisible ? listAdapter : null);
                addItemBtn.setVisibility(listVisible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sectionList.setVisibility(View.GONE);
            }
        });
    }

    private void prepareListAdapter(final LayoutInflater inflater) {
        // Rows are recycled through a SectionHolder kept in the view tag. Every listener is
        // therefore re-attached on each bind, so it edits the section at the current position and
        // not the one the row first showed.
        listAdapter = new ArrayAdapter<OpenHourSection>(activity, R.layout.open_hours_section_list_item) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                final OpenHourSection item = getItem(position);
                View rowView;
                final SectionHolder holder;
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.open_hours_section_list_item, null);
                    holder = new SectionHolder();
                    holder.hoursOpen = rowView.findViewById(R.id.hours_open);
                    holder.minutesOpen = rowView.findViewById(R.id.minutes_open);
                    holder.hoursClose = rowView.findViewById(R.id.hours_close);
                    holder.minutesClose = rowView.findViewById(R.id.minutes_close);
                    holder.btn = rowView.findViewById(R.id.btn_open_hour_section_delete);
                    rowView.setTag(holder);
                } else {
                    rowView = convertView;
                    holder = (SectionHolder) rowView.getTag();
                }
                holder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listAdapter.remove(item);
                    }
                });

                // The calendar is loaded with the open time before the two open pickers read their
                // hour and minute, and later with the close time for the close pickers.
                cal.setTime(item.open);

                // Each row starts collapsed, and the blocks below expand only the selected one.
                holder.hoursOpen.showNumberPicker(false);
                holder.hoursOpen.setValue(cal.get(Calendar.HOUR_OF_DAY));
                holder.hoursOpen.getNumberPicker().setOnValueChangedListener(new IwdNumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Both pickers are read and not only newVal, so hour and minute stay
                        // consistent. The date part is the item's own.
                        cal.setTime(item.open);
                        cal.set(Calendar.HOUR_OF_DAY, holder.hoursOpen.getValue());
                        cal.set(Calendar.MINUTE, holder.minutesOpen.getValue());
                        item.open = cal.getTime();
                    }
                });
                holder.minutesOpen.showNumberPicker(false);
                holder.minutesOpen.setValue(cal.get(Calendar.MINUTE));
                holder.minutesOpen.getNumberPicker().setOnValueChangedListener(new IwdNumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        cal.setTime(item.open);
                        cal.set(Calendar.HOUR_OF_DAY, holder.hoursOpen.getValue());
                        cal.set(Calendar.MINUTE, holder.minutesOpen.getValue());
                        item.open = cal.getTime();
                    }
                });

                cal.setTime(item.close);

                holder.hoursClose.showNumberPicker(false);
                holder.hoursClose.setValue(cal.get(Calendar.HOUR_OF_DAY));
                holder.hoursClose.getNumberPicker().setOnValueChangedListener(new IwdNumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Like the open pickers, both close pickers are read and the date part is
                        // taken from the section's own close time.
                        cal.setTime(item.close);
                        cal.set(Calendar.HOUR_OF_DAY, holder.hoursClose.getValue());
                        cal.set(Calendar.MINUTE, holder.minutesClose.getValue());
                        item.close = cal.getTime();
                    }
                });
                holder.minutesClose.showNumberPicker(false);
                holder.minutesClose.setValue(cal.get(Calendar.MINUTE));
                holder.minutesClose.getNumberPicker().setOnValueChangedListener(new IwdNumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        cal.setTime(item.close);
                        cal.set(Calendar.HOUR_OF_DAY, holder.hoursClose.getValue());
                        cal.set(Calendar.MINUTE, holder.minutesClose.getValue());
                        item.close = cal.getTime();
                    }
                });

                // Binding the last row selects it, so a section just appended by the add button
                // opens with its pickers expanded and the previously expanded row collapses.
                if (position == (listAdapter.getCount() - 1)) {
                    if (lastSelectedholder != null) {
                        setHolderNumberPickerVisibility(false);
                    }
                    lastSelectedholder = holder;
                    setHolderNumberPickerVisibility(true);
                }

                // Tapping a row moves the expanded state from the previous row to this one.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (lastSelectedholder != null) {
                            setHolderNumberPickerVisibility(false);
                        }
                        lastSelectedholder = holder;
                        setHolderNumberPickerVisibility(true);
                    }
                });
                return rowView;
            }
        };
    }

    private void onSetupAndViewReady() {
        // Runs both from onCreateView and from setUp, and does nothing until both the activity and
        // the day's data are there.
        if (activity != null && dailyOpenHours != null) {
            // The edited day's toggle is checked and disabled, and every other day starts
            // unchecked and enabled.
            prepareDay(mondayCTV, 0);
            prepareDay(tuesdayCTV, 1);
            prepareDay(wednesdayCTV, 2);
            prepareDay(thursdayCTV, 3);
            prepareDay(fridayCTV, 4);
            prepareDay(saturdayCTV, 5);
            prepareDay(sundayCTV, 6);

            // Resetting to index 0 before the list is refilled puts the spinner in a known state
            // before the switch picks the real one.
            stateSpinner.setSelection(0);
            listAdapter.clear();
            // The adapter holds copies of the day's sections, so picker edits reach dailyOpenHours
            // only on send, and cancel discards them.
            listAdapter.addAll(dailyOpenHours.deepCopy().openHours);

            // Each state maps to its position in state2string. ERROR_STATE is logged with the
            // day's detailSaver and then shown as unknown.
            switch (dailyOpenHours.state) {
                case UNKNOWN:
                    stateSpinner.setSelection(0);
                    break;
                case CLOSED:
                    stateSpinner.setSelection(1);
                    break;
                case EVENTBASED:
                    stateSpinner.setSelection(2);
                    break;
                case ALL_DAY:
                    stateSpinner.setSelection(3);
                    break;
                case HOUR_SECTIONS:
                    stateSpinner.setSelection(4);
                    break;
                case ERROR_STATE:
                    Log.l(Log.L.DEBUG, R.string.logging_debug_errorstate, null, dailyOpenHours.detailSaver);
                    stateSpinner.setSelection(0);
                    break;
                default:
            }
        }
    }

    private void prepareDay(CheckedTextView ctv, int day) {
        // A disabled toggle is skipped on send, so the edited day is written only through
        // dailyOpenHours itself and never receives a copy.
        ctv.setEnabled(this.day != day);
        ctv.setChecked(this.day == day);
        ctv.setOnClickListener(this);
    }

    public void setUp(DailyOpenHours dailyOpenHours, WeeklyOpenHours weeklyOpenHours, NEditFragment.EditHoursCallBack editHoursCallBack, int day) {
        this.dailyOpenHours = dailyOpenHours;
        this.weeklyOpenHours = weeklyOpenHours;
        this.editHoursCallBack = editHoursCallBack;
        this.day = day;
        onSetupAndViewReady();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.send) {
            // The new state comes from the spinner position, which indexes the same entries as
            // spinnerAdapter.
            final SimpleEntry<OpenHourState, String> item = spinnerAdapter.getItem(stateSpinner.getSelectedItemPosition());
            dailyOpenHours.state = item.getKey();
            // The adapter's sections replace the stored ones only for the hour-sections state. For
            // any other state, openHours keeps its earlier entries.
            if (dailyOpenHours.state == OpenHourState.HOUR_SECTIONS) {
                dailyOpenHours.openHours.clear();
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    dailyOpenHours.openHours.add(listAdapter.getItem(i));
                }
            }
            // Each checked weekday gets its own deep copy, so later edits to one day do not change
            // the others.
            if (mondayCTV.isEnabled() && mondayCTV.isChecked()) {
                weeklyOpenHours.monday = dailyOpenHours.deepCopy();
            }
            if (tuesdayCTV.isEnabled() && tuesdayCTV.isChecked()) {
                weeklyOpenHours.tuesday = dailyOpenHours.deepCopy();
            }
            if (wednesdayCTV.isEnabled() && wednesdayCTV.isChecked()) {
                weeklyOpenHours.wednesday = dailyOpenHours.deepCopy();
            }
            if (thursdayCTV.isEnabled() && thursdayCTV.isChecked()) {
                weeklyOpenHours.thursday = dailyOpenHours.deepCopy();
            }
            if (fridayCTV.isEnabled() && fridayCTV.isChecked()) {
                weeklyOpenHours.friday = dailyOpenHours.deepCopy();
            }
            if (saturdayCTV.isEnabled() && saturdayCTV.isChecked()) {
                weeklyOpenHours.saturday = dailyOpenHours.deepCopy();
            }
            if (sundayCTV.isEnabled() && sundayCTV.isChecked()) {
                weeklyOpenHours.sunday = dailyOpenHours.deepCopy();
            }
            // The callback runs after all days are written, so the caller sees the finished week.
            editHoursCallBack.onCallBack();
            dismiss();
        }
        // The toggles are plain CheckedTextViews, so their check state flips here when clicked.
        if (v instanceof CheckedTextView) {
            ((CheckedTextView) v).toggle();
        }
    }

    /**
     * Caches the delete button and the four pickers of one row view so a recycled row skips the
     * lookups.
     */
    private class SectionHolder {
        private ImageButton btn;
        public IwdNumberPicker hoursOpen;
        public IwdNumberPicker hoursClose;
        public IwdNumberPicker minutesClose;
        public IwdNumberPicker minutesOpen;
    }
}
