/*
 * Fills a drive-rate and a park-rate text view for one car. Placeholders are set at once on the
 * calling thread. A background thread then asks the server for the car's current per-minute rates
 * and posts the parsed result back to the activity's UI thread. The is_show_per_km resource
 * decides whether the park view shows a per-km overrun cost or a per-minute waiting rate.
 * Server-formatted strings take priority over raw values, and any failure leaves the placeholders
 * on screen.
 */
package online.lanvavex.app.ServerConnectors;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

import okhttp3.Response;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.DataModels.PerMinuteRateData;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.WebClient;

public class CarPerMinuteRateFetcher {

    private WebClient _WebClient;
    private MapActivity _Activity;

    /**
     * The WebClient comes from the activity. The activity itself is kept for resources, strings
     * and runOnUiThread.
     */
    public CarPerMinuteRateFetcher(MapActivity activity) {
        _WebClient = WebClient.getDefault(activity);
        _Activity = activity;

    }

    /**
     * Call this on the UI thread, because the placeholder texts are set directly before any thread
     * starts.
     */
    public void setRatesText(String carId, TextView driveRateTxt, TextView parkRateTxt, UserData userData, BrandingInfo brandingInfo) {
        driveRateTxt.setText("...");
        if (_Activity.getResources().getBoolean(R.bool.is_show_per_km)) {
            String format = _Activity.getString(R.string.currency_format);
            float overrunCostPerKm = 0;
            if (userData.getOrder() != null) {
                // A null or non-numeric overrun cost throws here, on the calling thread, before
                // the request starts. With no order, the cost stays 0.
                overrunCostPerKm = Float.parseFloat(userData.getOrder().getOverrunCost());
            }
            parkRateTxt.setText(String.format(Locale.getDefault(), format, overrunCostPerKm)
                    + " " + brandingInfo.getCurrencyKm());
        } else {
            parkRateTxt.setText("... " + brandingInfo.getCurrencyMin() + " " + _Activity.getString(R.string.waiting));
        }
        // The currency labels are read once, before the thread starts, so both lambdas use the
        // values from the time of the call.
        String currencyMin = brandingInfo.getCurrencyMin();
        String currencyKm = brandingInfo.getCurrencyKm();
        Thread thread = new Thread(() -> {
            try {
                String url = "api/rates/perminute/current?carId=" + carId;

                Response response = _WebClient.executeHttpRequestToServer(url, false, null, null);

                if (response != null && response.isSuccessful()) {
                    // The body is read to a string on the worker thread, so the UI thread only
                    // parses and sets text.
                    String jsonResult = response.body().string();
                    if (TextUtils.isEmpty(jsonResult)) {
                        Log.e("lanvavex", "Empty json for per minute ract, carId == " + carId);
                        return;
                    }
                    // Parsing and every view update run on the UI thread. Any exception there is
                    // caught and logged below.
                    _Activity.runOnUiThread(() -> {
                        try {
                            PerMinuteRateData ratesData = PerMinuteRateData.Map(jsonResult);

                            if (ratesData != null) {

                                // Server-formatted rates take precedence; otherwise format the raw values
                                if (ratesData.ParkRateFormmatted != null && ratesData.DriveRateFormmatted != null
                                        && (!ratesData.ParkRateFormmatted.isEmpty() || !ratesData.DriveRateFormmatted.isEmpty())) {
                                    // Only one formatted string needs to be non-empty. For
                                    // example, park "" and drive "5" show "5" for drive, and the
                                    // park view shows an empty value followed by the currency and
                                    // the waiting label.
                                    driveRateTxt.setText(ratesData.DriveRateFormmatted);

                                    if (!_Activity.getResources().getBoolean(R.bool.is_show_per_km)) {
                                        parkRateTxt.setText(ratesData.ParkRateFormmatted
                                                + " " + currencyMin + " " + _Activity.getString(R.string.waiting));
                                    } else {

                                        // In per-km mode, equal park and drive strings switch the
                                        // park view to the formatted per-km overrun cost.
                                        // Different strings show the park rate as a per-minute
                                        // waiting rate.
                                        if (ratesData.ParkRateFormmatted.equals(ratesData.DriveRateFormmatted)) {
                                            parkRateTxt.setText(ratesData.OverrunCostPerKmFormmatted + " "  + currencyKm);
                                        } else {
                                            parkRateTxt.setText(ratesData.ParkRateFormmatted
                                                    + " "  + currencyMin + " " + _Activity.getString(R.string.waiting));
                                        }
                                    }
                                    // Returning here skips the raw-value formatting below.
                                    return;
                                }

                                String currencyFormat = _Activity.getString(R.string.currency_format);

                                // Raw rates are in hundredths. DriveRate 300 gives 3.0, which has
                                // no fraction and is shown as "3". DriveRate 250 gives 2.5, which
                                // goes through currency_format.
                                float driveRatePerMinute = ratesData.DriveRate / 100f;
                                float parkRatePerMinute = ratesData.ParkRate / 100f;

                                if (driveRatePerMinute % 1 == 0) {
                                    float driveRatePerMinuteInt = Math.round(driveRatePerMinute);
                                    driveRateTxt.setText(String.format(Locale.getDefault(), "%d", (int) driveRatePerMinuteInt));
                                } else {
                                    driveRateTxt.setText(String.format(currencyFormat, driveRatePerMinute));
                                }

                                // In per-km mode the raw path leaves the park view as it was,
                                // showing the overrun cost set before the request.
                                if (!_Activity.getResources().getBoolean(R.bool.is_show_per_km)) {
                                    if (parkRatePerMinute % 1 == 0) {
                                        float parkRatePerMinuteInt = Math.round(parkRatePerMinute);

                                        parkRateTxt.setText(String.format(Locale.getDefault(), "%d", (int) parkRatePerMinuteInt)
                                                + " " + currencyMin + " " +
                                                _Activity.getString(R.string.waiting));
                                    } else {
                                        parkRateTxt.setText(String.format(Locale.getDefault(), currencyFormat, parkRatePerMinute)
                                                + " "  + currencyMin + " " +
                                                _Activity.getString(R.string.waiting));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Mapping or formatting errors are only logged, and the views keep
                            // their earlier text.
                            Log.e("lanvavex", String.valueOf(e.getMessage()));
                        }
                    });
                } else if (response != null) {
                    // An unsuccessful response is closed and changes no view. A null response does
                    // nothing at all.
                    response.close();
                }
            } catch (Exception e) {
                // Request or body-read failures are logged, and the placeholders stay on screen.
                Log.e("lanvavex", String.valueOf(e.getMessage()));
            }
        });

        // Each call starts its own new thread. Nothing cancels a request from an earlier call.
        thread.start();
    }
}
