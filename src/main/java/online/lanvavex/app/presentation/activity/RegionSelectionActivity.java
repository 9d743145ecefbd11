/*
 * Lists the countries and locations from Constants.countries in a RecyclerView. Locations marked
 * private are left out unless the presenter calls initListRegion with isPrivateShow true. Tapping
 * a location row stores its URL and id, then restarts the app flow at LoadingActivity in a cleared
 * task. Without the "isAuth" intent extra, Back sends the user to the home screen instead of
 * leaving this screen.
 */
package online.lanvavex.app.presentation.activity;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.Country;
import online.lanvavex.app.DataModels.Location;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.RegionSelectionAdapter;
import online.lanvavex.app.presentation.presenter.RegionSelectionPresenter;
import online.lanvavex.app.presentation.view.RegionSelectionView;

public class RegionSelectionActivity extends BaseLanvavexMvpActivity implements RegionSelectionView {
    private RecyclerView mRecyclerView;
    @InjectPresenter
    public RegionSelectionPresenter mRegionPresenter;
    /**
     * Rows are built from this list in order: one header row per country, followed by that
     * country's locations.
     */
    List<Country> mCurrentList = new ArrayList<>();
    /**
     * Read from the "isAuth" intent extra; defaults to false when the extra is absent.
     */
    private boolean isAuth = false;

    @ProvidePresenter
    public RegionSelectionPresenter providePresenter() {
        return Injector.getInstance().provideRegionSelectionComponent().getRegionSelectionPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldAbort()) {
            return;
        }

        setContentView(R.layout.region_selection_activity);
        this.isAuth = getIntent().getBooleanExtra("isAuth", false);
        mRecyclerView = findViewById(R.id.recycler_region_selection);
    }

    @Override
    public void onBackPressed() {
        if (this.isAuth) {
            super.onBackPressed();
        } else {
            // Launches the home screen as a new task instead of finishing, so this screen stays on
            // the back stack.
            Intent intent =  new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void initListRegion(boolean isPrivateShow) {
        if (!isPrivateShow){
            for (Country country : Constants.countries) {
                // A fresh Country with an empty location list receives only the public locations,
                // leaving the shared Constants.countries entries unchanged.
                Country nd = new Country(country.getId(), country.getName(), new ArrayList());
                for (Location location : country.getLocations()) {
                    if (!location.isPrivate()) {
                        nd.getLocations().add(location);
                    }
                }
                mCurrentList.add(nd);
            }
        } else {
            for (Country country : Constants.countries) {
                // When private locations are shown, the original Country objects are added as they
                // are.
                mCurrentList.add(country);
            }
        }

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The device language is passed to the adapter along with the list.
        String lang = this.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        RegionSelectionAdapter adapter = new RegionSelectionAdapter(mCurrentList, lang, view -> {
            // Example with country A (2 locations) and country B (3): rows 0 to 2 are A, and rows
            // 3 to 6 are B. For position 5, A fails because 0+2+1=3 is not greater than 5, so
            // previousEnd becomes 3. B passes because 5>3 and 3+3+1=7>5, which picks index
            // 5-3-1=1, B's second location. Header rows 0 and 3 match no country.
            int position = mRecyclerView.getChildAdapterPosition(view);

            // Each country takes one header row followed by its locations
            int previousEnd = 0;
            for (Country country : mCurrentList) {
                if (position > previousEnd && country.getLocations().size() + previousEnd + 1 > position) {
                    Location location = country.getLocations().get(position - previousEnd - 1);
                    // The global base URL and the stored city are set before LoadingActivity
                    // starts, so it sees the chosen location.
                    Constants.baseUrl = location.getUrl();
                    Preferences.INSTANCE.setCity(location.getId());

                    Intent intent = LoadingActivity.Companion.newIntent();
                    // Clearing the task leaves LoadingActivity as the only screen, with no way
                    // back here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(intent);
                    finish();
                }
                previousEnd += country.getLocations().size() + 1;
            }

            // The adapter's click callback is a Kotlin function type, so the lambda must return
            // Unit.
            return Unit.INSTANCE;
        });

        mRecyclerView.setAdapter(adapter);
    }
}
