/*
 * Drives the bank cards screen through the same path a user takes: the map drawer's avatar, then
 * the personal account, then the cards. Two users are involved: Ivan, who has a debt and two
 * cards, and Anna, who has one card. Results are checked on screen and on the server through
 * StandinBackend.fetch, with backendCards reading the rows of /profile/bankcards. The 3-D Secure
 * test plays the WebView's part by hand. postForm submits each HTML form the way a browser would,
 * and the last page is passed to the fragment's JavaScript interface.
 */
package online.lanvavex.app.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import online.lanvavex.app.AttachBankCardActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import ru.cloudpayments.sdk.three_ds.ThreeDsDialogFragment;

/** The bank cards screen, opened from the personal account in the map's drawer. */
@RunWith(RobolectricTestRunner.class)
public class BankCardsActivityTest extends StandinBackendTest {
    private static final String ANNA = "+7 900 000-00-01";
    private static final String IVAN = "+7 900 000-00-03";

    /** Ivan owes 150; "repay" on the cards screen pays it from his default card. */
    @Test
    public void theDebtIsPaidFromTheDefaultCard() throws Exception {
        BankCardsActivity screen = openBankCards(IVAN);
        View debt = screen.findViewById(R.id.payDebtContainer);
        assertEquals(View.VISIBLE, debt.getVisibility());

        // The repayment runs asynchronously, so the hiding of the debt container is polled before
        // the toast and the server balance are checked.
        screen.findViewById(R.id.toRepayButton).performClick();
        assertTrue(StandinBackend.runUntil(() -> debt.getVisibility() == View.GONE));
        assertEquals(screen.getString(R.string.pay_debt_success_message), ShadowToast.getTextOfLatestToast());
        JsonObject user = JsonParser.parseString(StandinBackend.fetch(server, "POST", "/profile/userinfo")).getAsJsonObject().getAsJsonObject("user");
        assertEquals("0.00", user.get("cashBalance").getAsString());
    }

    /** Anna adds a card by the card form; the bank's 3-D Secure check passes and the backend holds her second card. */
    @Test
    public void aCardIsAttachedByTheFormWith3ds() throws Exception {
        BankCardsActivity screen = openBankCards(ANNA);
        AttachBankCardActivity form = submitCardForm(screen, "4242 4242 4242 4242");
        // The 3ds fragment is looked up in the form's platform FragmentManager, not a support one,
        // so getFragmentManager is used here.
        assertTrue(StandinBackend.runUntil(() -> form.getFragmentManager().findFragmentByTag("3ds") != null));
        WebView page = (WebView) form.getFragmentManager().findFragmentByTag("3ds").getView();

        // The WebView's part: the dialog's form goes to the bank, the user confirms there, the bank answers on the term page.
        String bank = postForm(shadowOf(page).getLastLoadDataWithBaseURL().data);
        String term = postForm(bank);
        ((ThreeDsDialogFragment.PageReader) shadowOf(page).getJavascriptInterface("ThreeDsPage")).read(term);
        // The form activity finishing is the sign that the term page was read and the attach flow
        // ended.
        assertTrue(StandinBackend.runUntil(form::isFinishing));

        // Robolectric does not hand a finished activity's result back on its own, so the result is
        // delivered to the cards screen here to make it reload the list.
        shadowOf(screen).receiveResult(form.getIntent(), 999, null);
        RecyclerView list = screen.findViewById(R.id.bankCardsList);
        assertTrue(StandinBackend.runUntil(() -> list.getChildCount() == 2));
        // The backend keeps a masked number, with the first six and last four digits kept: 4242
        // 4242 4242 4242 becomes 424242******4242.
        assertEquals("424242******4242", backendCards().get(1).getAsJsonObject().get("bankCardNumber").getAsString());
    }

    /** A card number that fails the form's check shows its message and nothing is sent. */
    @Test
    public void aWrongCardNumberShowsItsMessage() throws Exception {
        // This number differs from the valid one only in its last digit, and it is expected to
        // fail the form's own check before anything is sent.
        AttachBankCardActivity form = submitCardForm(openBankCards(ANNA), "4242 4242 4242 4241");
        EditText number = form.findViewById(R.id.attachBankCardNumber);
        assertEquals(form.getString(R.string.please_enter_16_digits), String.valueOf(number.getError()));
        // Anna's single card is still the only one on the server.
        assertEquals(1, backendCards().size());
    }

    /** Google Pay is switched on, but the device can't pay with it: its button stays hidden and no card is added. */
    @Test
    public void googlePayIsNotOfferedWhereItCannotPay() throws Exception {
        // Switches Google Pay on in the remote configuration for this test only; the finally block
        // unpublishes it.
        AGConnectConfig.publish("googlePay", true);
        try {
            BankCardsActivity screen = openBankCards(ANNA);
            assertEquals(View.GONE, screen.findViewById(R.id.gPayButton).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.addCardButton).getVisibility());
            assertEquals(1, backendCards().size());
        } finally {
            AGConnectConfig.publish("googlePay", null);
        }
    }

    /** Ivan's two cards are listed; the second is made default, then the first is removed. */
    @Test
    public void cardsAreListedMadeDefaultAndRemoved() throws Exception {
        BankCardsActivity screen = openBankCards(IVAN);
        RecyclerView list = screen.findViewById(R.id.bankCardsList);
        assertTrue(StandinBackend.runUntil(() -> list.getChildCount() == 2));

        // The default button of the second row opens a confirmation dialog, whose positive button
        // is pressed next.
        list.getChildAt(1).findViewById(R.id.main_card_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list puts the default card first, so 555555******4444 moves to row 0, while on the
        // server it stays second with isDefaultCard set.
        assertTrue(StandinBackend.runUntil(() -> cardNumber(list.getChildAt(0)).equals("555555******4444"))); // the default comes first
        assertTrue(backendCards().get(1).getAsJsonObject().get("isDefaultCard").getAsBoolean());

        // Row 1 now holds the former default card, so this removes it, and the server keeps only
        // the new default.
        list.getChildAt(1).findViewById(R.id.remove_card_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandinBackend.runUntil(() -> list.getChildCount() == 1));
        JsonArray cards = backendCards();
        assertEquals(1, cards.size());
        assertEquals("555555******4444", cards.get(0).getAsJsonObject().get("bankCardNumber").getAsString());
    }

    private static String cardNumber(View row) {
        return ((TextView) row.findViewById(R.id.card_number)).getText().toString();
    }

    /** "Add a card" opens the card form, which is filled in and sent. */
    private AttachBankCardActivity submitCardForm(BankCardsActivity screen, String cardNumber) throws Exception {
        screen.findViewById(R.id.addCardButton).performClick();
        AttachBankCardActivity form = (AttachBankCardActivity) StandinBackend.startNext(screen);
        ((EditText) form.findViewById(R.id.attachBankCardNumber)).setText(cardNumber);
        ((EditText) form.findViewById(R.id.attachBankCardExpiration)).setText("12/30");
        ((EditText) form.findViewById(R.id.attachBankCardCvv)).setText("123");
        ((EditText) form.findViewById(R.id.attachBankCardName)).setText("ANNA PETROVA");
        form.findViewById(R.id.attachBankCardButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** Sends the page's form with its hidden fields, as the browser does, and returns the next page. */
    private static String postForm(String html) throws Exception {
        // Only the first action attribute is used, and fields are matched only as a name attribute
        // followed by a value in double quotes; a page with no action fails with its HTML as the
        // message.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        StringBuilder body = new StringBuilder();
        Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (field.find()) {
            // Fields are joined as URL-encoded name=value pairs separated by &; for example, a=1 2
            // and b=x give a=1+2&b=x.
            body.append(body.length() == 0 ? "" : "&").append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), "UTF-8"));
        }
        // setDoOutput makes HttpURLConnection send the body as a POST; no content type header is
        // set.
        HttpURLConnection c = (HttpURLConnection) new URL(action.group(1)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Drawer header → personal account → "bank cards". */
    private BankCardsActivity openBankCards(String phone) throws Exception {
        // Each call starts a new signed-in map, so every test reaches the screen fresh through the
        // same navigation.
        Activity map = StandinBackend.startSignedIn(server, phone);
        map.findViewById(R.id.avatar_image).performClick();
        Activity account = StandinBackend.startNext(map);
        account.findViewById(R.id.open_banck_card).performClick();
        return (BankCardsActivity) StandinBackend.startNext(account);
    }

    /**
     * A failed fetch is rethrown as an AssertionError, so the helper can be used directly inside
     * assertions without a throws clause.
     */
    private JsonArray backendCards() {
        try {
            return JsonParser.parseString(StandinBackend.fetch(server, "GET", "/profile/bankcards")).getAsJsonObject().getAsJsonArray("rows");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
