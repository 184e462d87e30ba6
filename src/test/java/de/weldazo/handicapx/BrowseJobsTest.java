package de.weldazo.handicapx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.weldazo.handicapx.fragments.MainActivityFragment;
import de.weldazo.handicapx.fragments.SearchToiletsFragment;

import org.acra.ACRA;
import org.junit.Test;

/** Jobs 1 to 6: start, toilets near me, countries, cities, a city's map, the list. */
public class BrowseJobsTest extends JobTestBase {

    @Test
    public void appStartShowsThreeButtonsAndTheFetchedCount() {
        start(null, null);
        assertTrue(ACRA.INSTANCE.isInitialised());
        waitForScreen(MainActivityFragment.class);
        for (int id : new int[]{R.id.btn_toilets_near, R.id.btn_search_toilets, R.id.btn_new_toilet}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        waitFor("the total count", () -> SharedPrefManager.INSTANCE.getTotalToilets() == 20);
        click(R.id.btn_search_toilets);
        waitForScreen(SearchToiletsFragment.class);
        assertTrue(text(R.id.text_accessible_toilets), text(R.id.text_accessible_toilets).contains("all 20 accessible"));
    }
}
