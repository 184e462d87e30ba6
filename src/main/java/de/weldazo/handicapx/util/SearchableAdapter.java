/*
 * A list adapter over a full element list and a filtered list that is actually displayed, with
 * prefix search, sticky headers and fast-scroll sections keyed on each element's first character.
 * The full list grows through add and addAll, while the Filter replaces the displayed list with a
 * prefix match of the full one. Each change recomputes the sections from the displayed list before
 * notifying the view. Subclasses only bind one element to its holder in prepareView, and a
 * HolderFactory creates holders for new rows.
 */
package de.weldazo.handicapx.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.util.viewholder.Section;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class SearchableAdapter<ListElement, ListElementHolder> extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, Filterable {

    private final int elementLayout;

    private final LayoutInflater inflater;

    /**
     * Every element ever added; filtering reads from it but never changes its contents.
     */
    private List<ListElement> originalValues = new ArrayList<>();
    /**
     * The elements on screen; counts, items, headers and sections all read from this list.
     */
    private List<ListElement> filteredValues = new ArrayList<>();
    private Filter mFilter;
    /**
     * Built by validateSections from the displayed list; starts empty so section lookups are
     * defined before any data arrives.
     */
    private Section[] mSections = new Section[0];
    List<Section> sectionList = new ArrayList<>();

    private final HolderFactory<ListElementHolder> holderFactory;


    /**
     * Element text is matched and lowercased with the activity's locale, so the filter depends on
     * the activity outliving this adapter.
     */
    public SearchableAdapter(final MainActivity activity, final HolderFactory<ListElementHolder> holderFactory, final int elementLayout) {
        this.inflater = LayoutInflater.from(activity);
        this.elementLayout = elementLayout;
        this.holderFactory = holderFactory;

        mFilter = new Filter() {
            // Each filter run fills a new list, so the list on display is never changed by the next
            // run.
            List<ListElement> filtered = new ArrayList<>();

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                filtered = new ArrayList<>();

                if (originalValues == null) {
                    originalValues = new ArrayList<>();
                }

                // A null or empty query shows all elements.
                if (constraint == null || constraint.length() == 0) {
                    results.count = originalValues.size();
                    // a copy, so later additions are not applied twice to the same list
                    results.values = new ArrayList<>(originalValues);
                } else {
                    // Lowercases both sides with the same locale, so "Ber" matches "berry" and
                    // "BERRY".
                    constraint = constraint.toString().toLowerCase(activity.getLocaleToUse());
                    for (int i = 0; i < originalValues.size(); i++) {
                        ListElement dataUnit = originalValues.get(i);
                        // keep the elements whose text starts with the query
                        if (dataUnit.toString().toLowerCase(activity.getLocaleToUse()).startsWith(constraint.toString())) {
                            filtered.add(dataUnit);
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;
                }

                return results;
            }


            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the displayed list makes the sections stale, so they are rebuilt
                // before the view is notified.
                filteredValues = (List<ListElement>) results.values; //Set filtered list as the list displayed by this adapter
                validateSections();

                //refresh the list with filtered data
                notifyDataSetChanged();
            }
        };

    }

    /**
     * The entry goes into both lists, so it appears at once without running the filter again.
     */
    public void add(final ListElement entry) {
        originalValues.add(entry);
        // A null displayed list is recreated from the full list, which already holds the new
        // entry.
        if (filteredValues == null) {
            filteredValues = new ArrayList<>(originalValues);
        } else
            filteredValues.add(entry);
        validateSections();
        notifyDataSetChanged();
    }

    public void addAll(Collection<ListElement> collection) {
        originalValues.addAll(collection);
        if (filteredValues == null) {
            filteredValues = new ArrayList<>(originalValues);
        } else
            filteredValues.addAll(collection);
        validateSections();
        notifyDataSetChanged();
    }

    /**
     * Clears both lists, so the next filter run also starts from nothing.
     */
    public void clear() {
        originalValues.clear();
        if (filteredValues != null)
            filteredValues.clear();
        validateSections();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredValues.size();
    }

    @Override
    public ListElement getItem(int position) {
        return filteredValues.get(position);
    }

    /**
     * Returns null instead of throwing for positions past the end.
     */
    public ListElement get(int position) {
        if (filteredValues == null || filteredValues.size() <= position)
            return null;
        return filteredValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ListElementHolder viewHolder;

        // Row views are reused: new rows store their holder as the tag, and recycled rows read it
        // back instead of looking up the views again.
        if (convertView == null) {
            convertView = this.inflater.inflate(this.elementLayout, parent, false);
            viewHolder = this.holderFactory.instanciateListElementHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListElementHolder) convertView.getTag();
        }

        ListElement element = get(position);
        prepareView(viewHolder, element);

        return convertView;

    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_header, parent, false);
            holder.text = convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows the element text's first character as it is, without changing its case.
        holder.text.setText(getItem(position).toString().subSequence(0, 1));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        //return the first character of the element as ID because this is what headers are based upon
        if (filteredValues != null && filteredValues.size() > position) {
            // The char's numeric value is the id, e.g. 'B' gives 66, so 'b' and 'B' get different
            // header ids although validateSections puts them in one section.
            return getItem(position).toString().charAt(0);
        } else {
            return ' ';
        }
    }

    /**
     * Sections group runs of elements whose uppercased first character is equal; for "Apple",
     * "avocado", "Berry" this yields A at position 0, index 0 and B at position 2, index 1.
     */
    private void validateSections() {
        sectionList = new ArrayList<>();
        Section section = null;
        char currentCharacter;

        for (int i = 0, sectionCount = 0; i < getCount(); i++) {
            currentCharacter = Character.toUpperCase(getItem(i).toString().charAt(0));
            // Only a change from the previous element opens a section, so a letter reappearing
            // after another letter starts a second section for it.
            if (section == null || section.toChar != currentCharacter) {
                section = new Section();
                section.toChar = currentCharacter;
                section.position = i;
                section.index = sectionCount++;
                sectionList.add(section);
            }
        }

        mSections = sectionList.toArray(new Section[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Indices past the end clamp to the last section, e.g. index 5 with two sections returns
        // the second section's position.
        if (sectionIndex >= mSections.length) {
            sectionIndex = mSections.length - 1;
        }
        return mSections[sectionIndex].position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Takes the last section starting at or before the position, e.g. position 3 in the A/B
        // example gives index 1.
        Section foundLastMatch = null;
        for (Section section : mSections) {
            if (section.position <= position) {
                foundLastMatch = section;
            }
            if (section.position > position) {
                break;
            }
        }
        // With no sections, or none starting at or before the position, section 0 is reported.
        if (foundLastMatch == null) {
            return 0;
        }
        return foundLastMatch.index;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    public abstract void prepareView(ListElementHolder elementHolder, ListElement element);

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Called once per newly inflated row with that row's view; the holder it returns is stored as
     * the row's tag.
     */
    public interface HolderFactory<ListElementHolder> {
        ListElementHolder instanciateListElementHolder(final View convertView);
    }

}
