/*
 * Shows the user's past trips as a paged list, along with ride count, total run and total time
 * taken from the session's user data. The activity is a passive view. The presenter comes from the
 * MyTrips DI component and drives the screen through the MyTripsView callbacks: list contents,
 * loading state, the empty state and total run. The activity passes row clicks and
 * scroll-triggered page requests back to the presenter. The MyTrips component is released only
 * once the activity is finishing.
 */
package online.lanvavex.app.presentation.activity;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import online.lanvavex.app.DataModels.OrderShortInfo;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.TranslationTable;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.MyTripsPresenter;
import online.lanvavex.app.presentation.view.MyTripsView;
import online.lanvavex.app.widgets.SpaceDividerItemDecoration;

public class MyTripsActivity extends BaseLanvavexMvpActivity implements MyTripsView {

    /**
     * Moxy fills this field using the instance returned by providePresenter, not a default
     * constructor.
     */
    @InjectPresenter
    MyTripsPresenter mMyTripsPresenter;

    private OrderShortInfoRecyclerViewAdapter mRecyclerViewAdapter;
    private EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;

    private ProgressBar mProgressBar;
    private RecyclerView recyclerView;
    private View mNoTripsView;

    //TextView для отображения общего пробега
    private TextView mDurationLabel;

    private Button mButtonStart;

    /**
     * The presenter comes from the MyTrips component that onStop destroys when the activity
     * finishes, so it lives no longer than that component.
     */
    @ProvidePresenter
    public MyTripsPresenter providePresenter() {
        return Injector.getInstance().provideMyTripsComponent().getMyTripsPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity asks to abort, the layout is never set and none of the view
        // fields below are assigned.
        if (shouldAbort()) return;

        setContentView(R.layout.activity_my_trips);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.showToolbarTitle));

        mProgressBar = findViewById(R.id.progress_indicator);
        mNoTripsView = findViewById(R.id.no_trips_view);

        mDurationLabel = findViewById(R.id.textDuration);
        mButtonStart = findViewById(R.id.buttonStart);
        recyclerView = findViewById(R.id.order_short_info_list);
        // Set the adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list. A row click only informs the presenter rather
        // than opening details directly, so the presenter decides whether showOrderDetails
        // follows.
        mRecyclerViewAdapter = new OrderShortInfoRecyclerViewAdapter(new ArrayList<>(),
                new OrderShortInfoRecyclerViewAdapter.OnListItemInteractionListener() {
                    @Override
                    public void onOrderClick(OrderShortInfo orderShortInfo) {
                        mMyTripsPresenter.onOrderClick(orderShortInfo);
                    }
                });

        // The currency symbol is stored on the adapter before it is attached, so even the first
        // bound rows show it next to the cost.
        BrandingInfo brandingInfo = mMyTripsPresenter.getBranding();
        mRecyclerViewAdapter.currencySymbol = brandingInfo.getCurrency();
        recyclerView.setAdapter(mRecyclerViewAdapter);

        SpaceDividerItemDecoration itemDecoration = new SpaceDividerItemDecoration(this,LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this,R.drawable.divider_space_small));
        recyclerView.addItemDecoration(itemDecoration);
        // Each onLoadMore from this listener asks the presenter for another page. The page number
        // the listener supplies is only logged and is never passed on.
        mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    mMyTripsPresenter.onLoadMore();
                Log.i("lanvavex", "My trips. Load new page - "+ page);
            }
        };
        recyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener);

        if(getResources().getBoolean(R.bool.hideBankCardIcon)) {
            findViewById(R.id.myTripsIcon).setVisibility(View.GONE);
        }

        // When the mangoo flag is set, the start button just finishes this screen and returns to
        // the previous activity.
        if(getResources().getBoolean(R.bool.mangoo)) {
            mButtonStart.setOnClickListener(view -> finish());
        }

        // These metrics are read from the session's cached user data, not from the presenter. Each
        // field is filled only when its value is non-null, so a missing value leaves the layout's
        // own text; for example, totalRun 42 shows as 42 followed by the translated km string.
        UserData userData = Injector.getInstance().provideSessionComponent().getSessionRepository().getUserData();
        if(userData.ridesCount != null) {
            TextView userMetricsRidesCount = findViewById(R.id.textUserMetricsRidesCount);
            userMetricsRidesCount.setText(userData.ridesCount.toString());
        }
        if(userData.totalRun != null) {
            TextView userMetricsTotalRun = findViewById(R.id.textUserMetricsTotalRun);
            userMetricsTotalRun.setText(userData.totalRun.toString()+" "+TranslationTable.INSTANCE.getString(R.string.km));
        }
        if(userData.ordersTotalTime != null) {
            TextView userMetricsOrdersTotalTime = findViewById(R.id.textUserMetricsTotalTime);
            userMetricsOrdersTotalTime.setText(userData.ordersTotalTime.toString());
        }
    }

    @Override
    public void showOrderDetails(OrderShortInfo orderShortInfo) {
        // Only the order id is passed in the intent extra.
        Intent intentHistoryItem = new Intent(this, OrderDetailsActivity.class);
        intentHistoryItem.putExtra(OrderDetailsActivity.EXTRA_ORDER_ID, orderShortInfo.mOrderId);
        startActivity(intentHistoryItem);
    }

    @Override
    public void setupOrdersList(ArrayList<OrderShortInfo> list) {
        mRecyclerViewAdapter.setDataSet(list);
        mRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void updateOrdersList(int startPosition, int itemCount) {
        recyclerView.setVisibility(View.VISIBLE);
        mRecyclerViewAdapter.notifyItemRangeInserted(startPosition, itemCount);

        if(getResources().getBoolean(R.bool.mangoo)) {
            mDurationLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopLoadingOrdersHistory() {
        mEndlessRecyclerViewScrollListener.stopLoading();
    }

    @Override
    public void showNoTripsMessage() {
        mNoTripsView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        if(getResources().getBoolean(R.bool.mangoo)) {
            mDurationLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void showTotalRun(double totalRun) {
        if(getResources().getBoolean(R.bool.showTotalRun)) {
            mDurationLabel.setText(getResources().getString(R.string.you_have_already_driven)+" "+ totalRun / 1000 + " " + getResources().getString(R.string.km));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isFinishing()) {
            Injector.getInstance().destroyMyTripsComponent();
        }
    }

    @Override
    protected boolean getStartReceiver() {
        return false;
    }
}
