/*
 * Exercises jobs of a running or parked rent against the backend server, mostly starting from
 * Rent.start and asserting on both the app's SessionRepository and the server's JSON record for
 * car 101. Helpers park the rent, play the camera for the parking photo, put the Bluetooth unit
 * shadow in reach, and open the radar screen. Activities the map launches are built by hand with
 * Robolectric from the captured intent, because Robolectric only records started intents and does
 * not launch them. Waits go through StandinBackend.runUntil since the app's calls answer
 * asynchronously. The qrFeatureAvailable value that one test publishes is cleared after each test
 * so it does not carry into the others.
 */
package online.lanvavex.app.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Activities.OrderCompleteActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.map.StandinMap;
import online.lanvavex.app.presentation.activity.RefuelingActivity;
import online.lanvavex.app.radar.RadarActivity;
import online.lanvavex.app.widgets.CarBluetoothControlButton;
import standin.host.CarBluetoothUnit;

/** Jobs during and at the end of a rent, each from the launcher in a rent of the Skoda 101 that the app's own steps started. */
@RunWith(RobolectricTestRunner.class)
public class RentJobsTest extends StandinBackendTest {
    /**
     * Runs after every test, so the published value is reset even when the scooter test fails
     * midway.
     */
    @After
    public void unpublishTheQrFeature() {
        AGConnectConfig.publish("qrFeatureAvailable", null);
    }

    /**
     * Looks up car 101's server record again on each call, so assertions see the state after the
     * app's requests.
     */
    private JsonObject car() {
        return server.car("101");
    }

    /**
     * The server's order state name for car 101, such as Park or Drive.
     */
    private String order() {
        return car().getAsJsonObject("order").get("state").getAsString();
    }

    /** Parks through the card's lock button, without photos. */
    private static void park(MapActivity map) throws Exception {
        map.findViewById(R.id.functionalButton).performClick();
        Rent.click(map, "", R.id.finishRentButton);
        assertTrue(StandinBackend.runUntil(() -> Rent.session().getOrderState() == OrderState.Park));
    }

    /** Plays the camera: writes a picture where the app asked for it and returns the result. */
    private static void takePhoto(Activity activity) throws Exception {
        Intent[] chooser = new Intent[1];
        // The app starts a chooser, and the capture intent sits inside it as EXTRA_INTENT.
        assertTrue(StandinBackend.runUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null));
        Intent capture = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes into the external pictures directory under the last path segment of the
        // EXTRA_OUTPUT URI, which is the file the app named.
        java.io.File file = new java.io.File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // An 8x8 RGB JPEG is enough to give the app a valid image file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The result is delivered against the chooser intent with no data, since the picture is
        // already in the output file.
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_OK, null);
    }

    @Test
    public void parkingWithAPhotoPausesTheRentAndLocksTheCar() throws Exception {
        MapActivity map = Rent.start(server);

        // Opens the parking step, takes one photo and finishes, so the server should count exactly
        // one photo.
        map.findViewById(R.id.functionalButton).performClick();
        Rent.click(map, "", R.id.take_photo_button);
        takePhoto(map);
        Rent.click(map, "", R.id.finishRentButton);

        assertTrue(StandinBackend.runUntil(() -> Rent.session().getOrderState() == OrderState.Park));
        assertEquals("Park", order());
        assertTrue(car().get("locked").getAsBoolean());
        assertEquals(1, car().get("photos").getAsInt());
        // The toast shows that the app received the server's answer to the park request.
        assertEquals(map.getString(R.string.park_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAParkedCarResumesTheRent() throws Exception {
        MapActivity map = Rent.start(server);
        park(map);

        // On a parked rent the functional button asks to open the car, and confirming it resumes
        // Drive and unlocks the car.
        map.findViewById(R.id.functionalButton).performClick();
        Rent.click(map, "DialogFragment", R.id.dialog_ok);

        assertTrue(StandinBackend.runUntil(() -> Rent.session().getOrderState() == OrderState.Drive));
        assertEquals("Drive", order());
        assertTrue(!car().get("locked").getAsBoolean());
    }

    @Test
    public void theScootersElectricLockLocksAndUnlocksRemotely() throws Exception {
        // Turns the QR scan feature on for this test only; the @After method clears it.
        AGConnectConfig.publish("qrFeatureAvailable", true);
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        StandinMap.tapCar(map, 55.0335, 82.9312);
        assertTrue(StandinBackend.runUntil(() -> map.findViewById(R.id.scanQrButton).isShown()));
        map.findViewById(R.id.scanQrButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult[] scan = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // The QR screen is started for result, so its intent is captured here and the activity is
        // built by hand.
        assertTrue(StandinBackend.runUntil(() -> (scan[0] = shadowOf(map).getNextStartedActivityForResult()) != null));
        Activity qr = Robolectric.buildActivity(online.lanvavex.app.Activities.QrActivity.class, scan[0].intent).setup().get();
        // The barcode scanner shadow reports this code as scanned, so the QR activity has a result
        // to read.
        standin.host.ShadowBarcodeScannerView.scan("S-0502");
        // Hands the QR activity's result code and intent back to the map as if that activity had
        // finished.
        shadowOf(map).receiveResult(scan[0].intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        // There is no inspectOpen step here, unlike Rent.start; the condition screen is confirmed
        // directly.
        Rent.click(map, "inspectCondition", R.id.button_inspect_ok);
        Rent.pickPerMinuteRate(map);
        // Car 202 is the scooter, and Drive on its server order shows the rent started.
        assertTrue(StandinBackend.runUntil(() -> "Drive".equals(server.car("202").getAsJsonObject("order").get("state").getAsString())));
        assertTrue(StandinBackend.runUntil(() -> Rent.find(map.findViewById(R.id.currentOrderBlock), android.widget.Button.class).isShown()));

        // The first button in the order block toggles the lock: the first press locks the scooter
        // and the second unlocks it.
        Rent.find(map.findViewById(R.id.currentOrderBlock), android.widget.Button.class).performClick();
        assertTrue(StandinBackend.runUntil(() -> server.car("202").get("locked").getAsBoolean()));
        Rent.find(map.findViewById(R.id.currentOrderBlock), android.widget.Button.class).performClick();
        assertTrue(StandinBackend.runUntil(() -> !server.car("202").get("locked").getAsBoolean()));
    }

    @Test
    public void theHornSoundsOnTheParkedCar() throws Exception {
        MapActivity map = Rent.start(server);
        park(map);

        // On a parked car, the first button in the order block sounds the horn, which the server
        // counts once.
        Rent.find(map.findViewById(R.id.currentOrderBlock), android.widget.Button.class).performClick();

        assertTrue(StandinBackend.runUntil(() -> car().get("horns").getAsInt() == 1));
    }

    @Test
    public void refuelingShowsTheFuelCardAndClosesTheCar() throws Exception {
        MapActivity map = Rent.start(server);

        // During Drive the first button on the card is the refuel button, as Rent.start checks,
        // and pressing it starts RefuelingActivity.
        Rent.find(map.findViewById(R.id.currentOrderBlock), android.widget.Button.class).performClick();
        Intent next = StandinBackend.awaitNextStartedActivity(map);
        assertEquals(RefuelingActivity.class.getName(), next.getComponent().getClassName());
        Activity refueling = Robolectric.buildActivity(RefuelingActivity.class, next).setup().get();
        TextView card = refueling.findViewById(R.id.card_number);
        // The fuel card number arrives from the server, so the test waits for it to show.
        assertTrue(StandinBackend.runUntil(() -> "7005 0001 2233".contentEquals(card.getText())));

        // Closing the car from the refueling screen parks the order on the server.
        refueling.findViewById(R.id.open_close_car_button).performClick();
        assertTrue(StandinBackend.runUntil(() -> "Park".equals(order())));
        // The app's answer arrives too, before the server stops (its failure would reach the next test).
        assertTrue(StandinBackend.runUntil(() -> refueling.getString(R.string.park_ok).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void finishingTheRentShowsTheTripReportWithItsCost() throws Exception {
        MapActivity map = Rent.start(server);
        // Advances the server clock by 10 * 60 so the rent accrues a positive cost before it is
        // finished.
        server.advanceClock(10 * 60);

        map.findViewById(R.id.finishOrCancelButton).performClick();
        Rent.click(map, "", R.id.finishRentButton);

        Intent next = StandinBackend.awaitNextStartedActivity(map);
        assertNotNull(next);
        assertEquals(OrderCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(car().getAsJsonObject("order").get("finished").getAsBoolean());
        // The total is in hundredths: for example, 1250 gives 12.5 under %.1f, and the report text
        // must begin with that.
        long total = car().getAsJsonObject("order").get("total").getAsLong();
        assertTrue(total > 0);
        Activity report = Robolectric.buildActivity(OrderCompleteActivity.class, next).setup().get();
        String shown = ((TextView) report.findViewById(R.id.textRentTotalCost)).getText().toString();
        assertTrue(shown, shown.startsWith(String.format("%.1f", total / 100f)));
    }

    @Test
    public void theInspectionsDocumentsCheckOffersToCallSupport() throws Exception {
        // Only a booking is needed here; pressing subtitle3 on the condition screen shows an
        // AlertDialog that has a contact button.
        MapActivity map = Rent.book(server);
        map.findViewById(R.id.functionalButton).performClick();
        Rent.click(map, "InspectCarFragment", R.id.inspectOpen);
        Rent.click(map, "inspectCondition", R.id.subtitle3);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.contact_us_button).performClick();
        // Dialing goes through a chooser, so the ACTION_DIAL intent is unwrapped from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
    }

    @Test
    public void insuranceIsSwitchedOnAfterTheConfirmation() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");

        // Waits for the insurance button, which shows only after the signed-in screen has loaded.
        assertTrue(StandinBackend.runUntil(() -> map.findViewById(R.id.button_ensurance).isShown()));
        map.findViewById(R.id.button_ensurance).performClick();
        Rent.click(map, "insuranceDialog", R.id.dialog_ok);

        // Checks both the server's flag and the app's cached user data, so the app's reload is
        // covered as well.
        assertTrue(StandinBackend.runUntil(() -> server.user("+7 900 000-00-01").get("isInsuranceEnabled").getAsBoolean()));
        assertTrue(StandinBackend.runUntil(() -> Rent.session().getUserData().isInsuranceEnabled()));
    }

    @Test
    @Config(shadows = CarBluetoothUnit.class)
    public void theParkedCarOpensOverBluetoothAndTheRentResumes() throws Exception {
        // Grants location, installs the Bluetooth unit shadow and starts a rent before the open is
        // requested.
        MapActivity map = startNearTheCarsBluetoothUnit();
        DialogFragment bluetooth = openTheBluetoothDialog(map);
        ((AlertDialog) bluetooth.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The unit shadow records the lock state and a command count, and exactly one command
        // means the open was sent once.
        assertTrue(StandinBackend.runUntil(() -> !CarBluetoothUnit.isLocked()));
        assertEquals(1, CarBluetoothUnit.commands());
        // Opening over Bluetooth also resumes the rent on the server.
        assertTrue(StandinBackend.runUntil(() -> "Drive".equals(order())));
    }

    @Test
    @Config(shadows = CarBluetoothUnit.class)
    public void aRecreatedMapDropsTheOpenConfirmationAndItsBluetoothDialog() throws Exception {
        MapActivity map = startNearTheCarsBluetoothUnit();
        openTheBluetoothDialog(map);

        // recreate builds a new MapActivity, and the static mapActivity points at it once the new
        // instance has registered.
        map.recreate();

        assertTrue(StandinBackend.runUntil(() -> MapActivity.mapActivity != map));
        // Idles the main looper so the new activity's pending fragment work runs before its
        // fragment manager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MapActivity.mapActivity.getSupportFragmentManager().findFragmentByTag("DialogFragment"));
        assertNull(MapActivity.mapActivity.getSupportFragmentManager().findFragmentByTag("bluetoothFragment"));
    }

    /** Lets the app reach the car's Bluetooth unit and starts a rent; returns the map. */
    private MapActivity startNearTheCarsBluetoothUnit() throws Exception {
        // Grants fine and coarse location to the application before the rent starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Installs the Bluetooth unit shadow with this list of values before the app looks for the
        // unit.
        CarBluetoothUnit.install(List.of(17, 42, 99, 7, 3, 61, 28, 90));
        return Rent.start(server);
    }

    /** Parks, asks to open the car and taps the confirmation's Bluetooth button; returns the Bluetooth dialog. */
    private static DialogFragment openTheBluetoothDialog(MapActivity map) throws Exception {
        // Parks first, so the functional button shows the open confirmation that holds the
        // CarBluetoothControlButton.
        park(map);
        map.findViewById(R.id.functionalButton).performClick();
        Rent.find(Rent.fragment(map, "DialogFragment").requireView(), CarBluetoothControlButton.class).performClick();
        DialogFragment[] bluetooth = new DialogFragment[1];
        // Waits for the dialog fragment that the button adds under the bluetoothFragment tag.
        assertTrue(StandinBackend.runUntil(() -> (bluetooth[0] = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("bluetoothFragment")) != null));
        return bluetooth[0];
    }

    @Test
    public void aReportedProblemReachesTheServerWithTheCarsCondition() throws Exception {
        MapActivity map = Rent.start(server);

        // Opens the problem dialog during Drive, ticks the dirty option and sends the report.
        map.findViewById(R.id.tellAboutProblemButton).performClick();
        android.view.View dialog = Rent.fragment(map, "tell_about_problem").requireView();
        ((android.widget.CompoundButton) dialog.findViewById(R.id.rejectCarDirty)).setChecked(true);
        dialog.findViewById(R.id.rejectCarSendButton).performClick();

        // The log holds the report as escaped JSON text, so the match includes a backslash before
        // the quote: carIsDirty\":true.
        assertTrue(StandinBackend.runUntil(() -> car().get("log").toString().contains("carIsDirty\\\":true")));
    }

    @Test
    public void theRadarIsStoredAndThenCleared() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        // Waits for the map to be ready before the radar button is used.
        assertTrue(StandinBackend.runUntil(map.mMapViewWidget::isMapReady));

        RadarActivity radar = openRadar(map);
        ((android.widget.SeekBar) radar.findViewById(R.id.radarDistanceSlider)).setProgress(10);
        TextView distance = radar.findViewById(R.id.radarDistanceText);
        // Setting the slider to 10 changes the distance text to 10m.
        assertTrue(StandinBackend.runUntil(() -> "10m".contentEquals(distance.getText())));
        radar.findViewById(R.id.radarStartSearching).performClick();
        // Starting the search stores one radar on the server and then closes the radar screen.
        assertTrue(StandinBackend.runUntil(() -> server.user("+7 900 000-00-01").getAsJsonArray("carRadars").size() == 1));
        assertTrue(StandinBackend.runUntil(radar::isFinishing));

        // A second radar screen opened from the same map stops the search, which empties the
        // server's list.
        radar = openRadar(map);
        radar.findViewById(R.id.radarStopSearching).performClick();
        assertTrue(StandinBackend.runUntil(() -> server.user("+7 900 000-00-01").getAsJsonArray("carRadars").size() == 0));
    }

    /**
     * Presses the radar image, builds RadarActivity from the captured intent, and waits until its
     * distance text, ending in m, is filled in.
     */
    private static RadarActivity openRadar(MapActivity map) throws Exception {
        map.findViewById(R.id.mainRadarImage).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult[] started = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        assertTrue(StandinBackend.runUntil(() -> (started[0] = shadowOf(map).getNextStartedActivityForResult()) != null));
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, started[0].intent).setup().get();
        TextView distance = radar.findViewById(R.id.radarDistanceText);
        assertTrue(StandinBackend.runUntil(() -> distance.getText().toString().endsWith("m")));
        return radar;
    }
}
