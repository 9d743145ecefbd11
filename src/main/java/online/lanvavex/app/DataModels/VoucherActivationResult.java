/*
 * Holds the balance and enrolled bonuses a voucher activation returns, both as text.
 */
package online.lanvavex.app.DataModels;

public class VoucherActivationResult {
    public String mBalance;
    public String mEnrollBonuses;
}
