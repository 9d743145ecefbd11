// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk.cp_card), not the real library.
// The "cryptogram" is a plain, unencrypted encoding of the card fields and the public id.
package ru.cloudpayments.sdk.cp_card;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class CPCard {
    private final String number;
    private final String expDate;
    private final String cvv;

    /** number and expDate (MMYY or MM/YY) may contain separators; only their digits are kept. */
    public CPCard(String number, String expDate, String cvv) {
        this.number = digits(number);
        this.expDate = digits(expDate);
        this.cvv = cvv == null ? "" : cvv.trim();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    /** 12 to 19 digits passing the Luhn check. */
    public static boolean isValidNumber(String number) {
        String n = digits(number);
        if (n.length() < 12 || n.length() > 19) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** MMYY (or MM/YY) with a real month, not before the current month. */
    public static boolean isValidExpDate(String expDate) {
        String e = digits(expDate);
        if (e.length() != 4) return false;
        int month = Integer.parseInt(e.substring(0, 2));
        int year = 2000 + Integer.parseInt(e.substring(2));
        if (month < 1 || month > 12) return false;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1);
    }

    /** Throws IllegalArgumentException for an invalid card. */
    public String cardCryptogram(String publicId) {
        if (!isValidNumber(number)) throw new IllegalArgumentException("invalid card number");
        if (!isValidExpDate(expDate)) throw new IllegalArgumentException("invalid expiry date");
        if (publicId == null || publicId.isEmpty()) throw new IllegalArgumentException("no public id");
        String plain = String.join(";", "v1", publicId, number, expDate, cvv);
        return "STUB" + Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
