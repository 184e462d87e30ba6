/*
 * Adapter for Country rows showing the name, a pluralised toilet count and a flag decoded from app
 * assets. prepareView rebinds a recycled holder and starts a HandicapXAsyncTask that decodes the
 * flag off the UI thread and sets it when done. The holder keeps its task so the next rebind can
 * cancel it.
 */
package de.weldazo.handicapx.util;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.Country;
import de.weldazo.handicapx.util.viewholder.CountryItemHolder;

import java.io.IOException;
import java.io.InputStream;

/**
 * The type Country adapter.
 */
public class CountryAdapter extends SearchableAdapter<Country, CountryItemHolder> {

	/**
	 * Looks up the count, name and flag views once per row view and keeps the holder as the view's
	 * tag.
	 */
	private static final HolderFactory<CountryItemHolder> HOLDER_FACTORY = new HolderFactory<CountryItemHolder>() {
		@Override
		public CountryItemHolder instanciateListElementHolder(View view) {
			CountryItemHolder holder = new CountryItemHolder();
			holder.count = view.findViewById(R.id.entry_country_count);
			holder.countryName = view.findViewById(R.id.entry_country_name);
			holder.flagImage = view.findViewById(R.id.entry_country_flag);
			view.setTag(holder);
			return holder;
		}
	};

	private final AssetManager assets;

	private final MainActivity activity;

	/**
	 * Instantiates a new Country adapter.
	 *
	 * @param activity the activity
	 */
	public CountryAdapter(MainActivity activity) {
		super(activity, HOLDER_FACTORY, R.layout.country_list_entry);
		this.activity = activity;
		assets = activity.getResources().getAssets();
	}

	@Override
	public void prepareView(final CountryItemHolder holder, Country item) {
		// Clearing the flag and cancelling the pending load keeps a late result for the row's
		// previous country from landing here; a cancelled AsyncTask skips onPostExecute.
		holder.flagImage.setImageDrawable(null);
		if (holder.loadImageTask != null) {
			holder.loadImageTask.cancel(true);
		}
		holder.loadImageTask =
                new HandicapXAsyncTask<>(activity, new HandicapXAsyncTask.AsyncTaskCompletedCallback<String, Drawable>() {
                    private boolean isRunning = false;

                    @Override
                    public void onPostExecute(Drawable drawable) {
                        holder.flagImage.setImageDrawable(drawable);
                        holder.loadImageTask = null;
                    }

                    @Override
                    public Drawable doInBackground(String[] params) {
                        // params[0] is item.imageName, an asset path. A missing file or an
                        // out-of-memory decode is logged and returns null, which leaves the flag
                        // empty.
                        try (InputStream in = assets.open(params[0])) {
                            return Drawable.createFromStream(in, null);

                        } catch (IOException | OutOfMemoryError e) {
                            Log.l(Log.L.DEBUG, R.string.logging_debug_flag_not_found, e, params[0]);
                        }

                        return null;
                    }
                });
		// For a null item the task is created but not executed, and the name and count keep their
		// previous text.
		if (item != null) {
			holder.loadImageTask.execute(item.imageName);
			holder.countryName.setText(item.name);

			int count;
			try {
				count = Integer.parseInt(item.toiletCount);
			} catch (NumberFormatException e) {
				//User wird nichts davon mitbekommen
				//wird nichts ungewöhnliches sein, wenn der count Wert an dieser
				//Stelle nicht erkannt wird.
				count = 0;
			}

			holder.count.setText(activity.getResources().getQuantityString(
					R.plurals.list_item_result_count,
					count,
					count
			));
		}

	}

}
