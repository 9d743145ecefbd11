package online.lanvavex.app.utils;

public final class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * Lays the digits of phone out on the branding mask, e.g. "79991234567" on
     * "+7 ([000]) [000]-[00]-[00]" gives "+7 (999) 123-45-67". Inside [] each 0 or 9 takes the next
     * digit; outside, characters are copied and a digit of the mask skips the same leading digit of
     * the phone. An empty mask, or a phone that does not fit it, gives the phone unchanged.
     */
    public static String getMaskedPhoneNumber(String phone, String mask) {
        if (phone == null || mask == null || mask.isEmpty()) {
            return phone;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        StringBuilder result = new StringBuilder();
        int next = 0;
        boolean inBrackets = false;
        for (char c : mask.toCharArray()) {
            if (c == '[' || c == ']') {
                inBrackets = c == '[';
            } else if (inBrackets && (c == '0' || c == '9')) {
                if (next >= digits.length()) {
                    return phone;
                }
                result.append(digits.charAt(next++));
            } else {
                if (Character.isDigit(c) && next < digits.length() && digits.charAt(next) == c) {
                    next++;
                }
                result.append(c);
            }
        }
        return next == digits.length() ? result.toString() : phone;
    }
}
