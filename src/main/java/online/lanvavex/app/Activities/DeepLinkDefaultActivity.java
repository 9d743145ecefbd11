/*
 * Handles deep-link launches: hands itself to AppsFlyer's deep-link handling, starts the loading
 * screen and finishes at once, so it stays off the back stack.
 */
package online.lanvavex.app.Activities;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import online.lanvavex.app.R;

public class DeepLinkDefaultActivity extends BaseLanvavexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link_default);

        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        startActivity(LoadingActivity.Companion.newIntent());
        finish();
    }

}
