/*
 * Adapter for City rows: its holder factory binds the name and count views, and prepareView fills
 * them with the city name and a pluralised toilet count.
 */
package de.weldazo.handicapx.util;

import android.view.View;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.util.viewholder.CityItemHolder;

public class CityAdapter extends SearchableAdapter<City, CityItemHolder> {

	/**
	 * Looks up both views once per row view and keeps the holder as the view's tag.
	 */
	private static final HolderFactory<CityItemHolder> HOLDER_FACTORY =
			new HolderFactory<CityItemHolder>() {
				@Override
				public CityItemHolder instanciateListElementHolder(View view) {
					CityItemHolder holder = new CityItemHolder();
					holder.count = view.findViewById(R.id.entry_city_count);
					holder.cityName = view.findViewById(R.id.entry_city_name);
					view.setTag(holder);
					return holder;
				}
			};

	private final MainActivity activity;

	public CityAdapter(MainActivity activity) {
		super(activity, HOLDER_FACTORY, R.layout.city_list_entry);
		this.activity = activity;
	}


	@Override
	public void prepareView(CityItemHolder holder, City item) {
		// A null item blanks both fields so no stale text stays in a reused row.
		if (item == null) {
			holder.cityName.setText("");
			holder.count.setText("");
			return;
		}
		holder.cityName.setText(item.name);

		int count;
		try {
			// Text like "12" gives 12; null or non-numeric text falls back to 0.
			count = Integer.parseInt(item.toiletCount);
		} catch (NumberFormatException e) {
			//User wird nichts davon mitbekommen
			//wird nichts ungewöhnliches sein, wenn der count Wert an dieser
			//Stelle nicht erkannt wird.
			count = 0;
		}

		// count both picks the plural form and fills its placeholder.
		holder.count.setText(activity.getResources().getQuantityString(
				R.plurals.list_item_result_count,
				count,
				count));
	}


}
