/*
 * Turns a list of RateData into list rows, choosing one of two row layouts once from the
 * new_rate_dialog flag. In the older layout, getView copies up to five prepared text lines into
 * fixed views, hides the empty ones, and wires a button that opens the rate's HTML description by
 * id. In the newer layout, it shows the name, an icon, a price on the select button and a
 * per-minute or rate-pack description. Each amount comes from a server-formatted string when one
 * is present, and otherwise from a raw value divided by 100. Because rows are recycled, getView
 * hides both description blocks and sets the background and icon for each rate kind before filling
 * them.
 */
package online.lanvavex.app.RateSelector;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import java.text.DecimalFormat;
import java.util.List;

import online.lanvavex.app.LanvaVexLayoutInflater;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.PerMinuteRateData;
import online.lanvavex.app.DataModels.RateData;
import online.lanvavex.app.DataModels.RatePackData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.utils.TimeFormatter;

/**
 * Класс-адаптер, отвечает за вывод списка тарифов на UI:
 * один вид тарифов для поминутных, другой для пакетов,
 * кнопка со ссылкой на подробное описание тарифа
 */
public class RatesAdapter extends BaseAdapter {
    /** Родительский контекст */
    private Context _Context;
    /** Список тарифов */
    List<RateData> _Rates;
    /** Инфлейтер элементов списка */
    private LayoutInflater _Inflater;
    /** Брендинг клиента */
    private BrandingInfo brandingInfo;

    /**
     * True when rows use the newer layout; inside getView it also picks between a button label and
     * bold text for prices.
     */
    private boolean newRateDialog;
    /**
     * Layout resource chosen once in the constructor and inflated only for rows that are not
     * recycled.
     */
    private int layout;

    /** Конструктор */
    RatesAdapter(Context ctx, List<RateData> mas, BrandingInfo _brandingInfo) {
        _Context = ctx;
        _Rates = mas;

        this._Inflater = new LanvaVexLayoutInflater(LayoutInflater.from(ctx), ctx);
        brandingInfo = _brandingInfo;
        newRateDialog = _Context.getResources().getBoolean(R.bool.new_rate_dialog);
        if (newRateDialog) {
            layout = R.layout.rate_select_item_new;
        } else {
            layout = R.layout.lines_rate_select_item;
        }
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of throwing.
        return _Rates != null ? _Rates.size() : 0;
    }

    public Object getItem(int position) {
        return _Rates.get(position); }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Hides the view when the text is null or empty and shows it otherwise; the explicit VISIBLE
     * matters because a recycled row may have hidden it before.
     */
    private void setLine(String text, TextView view) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view already has the right layout, since the same flag picks both the
            // inflated layout and the branch below.
            view = _Inflater.inflate(layout, viewGroup, false);
        }
        boolean newRateLayout = view.getResources().getBoolean(R.bool.new_rate_dialog);

        if (!newRateLayout) {

            RateData rate = _Rates.get(position);
            PerMinuteRateData perMinuteRate = null;
            RatePackData ratePack = null;

            String line1 = "";
            String line2 = "";
            String line3 = "";
            String line4 = "";
            String line5 = "";

            // isAssignableFrom also matches subclasses. Per-minute rates fill five lines and rate
            // packs four, so for a pack line5 stays empty and setLine hides the per-km view. A
            // rate of neither kind leaves all five lines empty and hidden.
            if (PerMinuteRateData.class.isAssignableFrom(rate.getClass())) {
                perMinuteRate = (PerMinuteRateData) rate;
                line1 = perMinuteRate.lines.line1;
                line2 = perMinuteRate.lines.line2;
                line3 = perMinuteRate.lines.line3;
                line4 = perMinuteRate.lines.line4;
                line5 = perMinuteRate.lines.line5;
            }
            if (RatePackData.class.isAssignableFrom(rate.getClass())) {
                ratePack = (RatePackData) rate;
                line1 = ratePack.lines.line1;
                line2 = ratePack.lines.line2;
                line3 = ratePack.lines.line3;
                line4 = ratePack.lines.line4;
            }

            setLine(line1, (TextView) view.findViewById(R.id.rateName));
            setLine(line2, (TextView) view.findViewById(R.id.rateFree));
            setLine(line3, (TextView) view.findViewById(R.id.ratePerMinuteInDrive));
            setLine(line4, (TextView) view.findViewById(R.id.ratePerMinuteNotInDrive));
            setLine(line5, (TextView) view.findViewById(R.id.ratePerKm));

            ImageButton button = view.findViewById(R.id.buttonMore);
            Button buttonSelect = view.findViewById(R.id.buttonSelectRate);
            final PerMinuteRateData finalPerMinuteRateData = perMinuteRate;
            final RatePackData finalRatePackData = ratePack;
            final View finalView = view;
            // The captured finals fix the rate for this bind, and every call in this branch sets a
            // new listener, so a recycled row's button opens the rate it currently shows.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a per-minute rate with id 7 the url ends in "html?rateId=7"; for a pack
                    // it carries ratePackId instead. The row's context must be a FragmentActivity
                    // for the cast in showUrl.
                    String url = Constants.getServerUrl() + "/api/rates/html?";
                    if (finalPerMinuteRateData != null) {
                        url += "rateId=" + finalPerMinuteRateData.id;
                    }
                    if (finalRatePackData != null) {
                        url += "ratePackId=" + finalRatePackData.id;
                    }
                    ShowUrlService.showUrl((FragmentActivity) finalView.getContext(), url);
                }
            });
        } else {


            Button rateSelectButton = view.findViewById(R.id.rateSelectPriceButton);
            RateData rateData = _Rates.get(position);
            TextView rateNameTextView = view.findViewById(R.id.textRateName);
            // Names are upper-cased only when the uppercaseRateNames flag is set.
            if (_Context.getResources().getBoolean(R.bool.uppercaseRateNames)) {
                rateNameTextView.setText(rateData.name.toUpperCase());
            } else {
                rateNameTextView.setText(rateData.name);
            }

            RelativeLayout perMinuteLayout = view.findViewById(R.id.layoutPerMinuteDescription);
            RelativeLayout ratePackLayout = view.findViewById(R.id.layoutRatePackDescription);

            // Both description blocks are hidden first so a recycled row never keeps the block of
            // the previous rate kind.
            perMinuteLayout.setVisibility(View.GONE);
            ratePackLayout.setVisibility(View.GONE);

            ImageView imageIcon = view.findViewById(R.id.imageIcon);

            if (PerMinuteRateData.class.isAssignableFrom(rateData.getClass())) {
                // Per-minute rows get the accent color at alpha 25 of 255 as background; pack rows
                // set it back to transparent below, which recycled rows need.
                view.setBackgroundColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(view.getContext(), R.color.colorAccent), 25));
                perMinuteLayout.setVisibility(View.VISIBLE);
                imageIcon.setImageResource(R.drawable.ic_watch);

                PerMinuteRateData perMinuteRateData = (PerMinuteRateData) rateData;

                String inParking = "";
                if (newRateDialog) {
                    inParking = _Context.getString(R.string.waiting_new) + " ";
                }

                // The server-formatted value wins when it is non-empty. Otherwise the raw value is
                // divided by 100: 350 becomes 3.5 and prints with the currency format, while 300
                // becomes 3.0 and prints as "3".
                if (perMinuteRateData.ParkRateFormmatted != null && !perMinuteRateData.ParkRateFormmatted.isEmpty()) {
                    inParking += perMinuteRateData.ParkRateFormmatted + " " + brandingInfo.getCurrencyMin();
                } else {
                    Float parkRate = perMinuteRateData.ParkRate / 100f;
                    inParking += String.format(getCostFormat(parkRate), parkRate) + " " + brandingInfo.getCurrencyMin();
                }
                TextView perMinuteWait = view.findViewById(R.id.textPerMinuteWait);
                perMinuteWait.setText(inParking);

                String inDrive;
                if (perMinuteRateData.DriveRateFormmatted != null && !perMinuteRateData.DriveRateFormmatted.isEmpty()) {
                    inDrive = perMinuteRateData.DriveRateFormmatted + " " + brandingInfo.getCurrencyMin();
                } else {
                    Float driveRate = perMinuteRateData.DriveRate / 100f;
                    inDrive = String.format(getCostFormat(driveRate), driveRate) + " " + brandingInfo.getCurrencyMin();
                }
                // A nonzero unlock price goes in front of the drive price. For example, 1250
                // becomes "12.5" through the pattern 0.##, giving "12.5 <currency> + <drive
                // price>"; the decimal separator follows the default locale.
                if (perMinuteRateData.UnlockPrice != 0) {
                    DecimalFormat df = new DecimalFormat("0.##");
                    String prixElement = df.format(perMinuteRateData.UnlockPrice / 100f);
                    inDrive = prixElement + " " + brandingInfo.getCurrency() + " + " + inDrive;
                }

                // In the newer layout the drive price, including any unlock price, becomes the
                // select button's label; otherwise it is shown in bold with a trailing comma.
                if (newRateDialog) {
                    rateSelectButton.setText(inDrive);
                } else {
                    TextView perMinuteDrive = view.findViewById(R.id.textPerMinuteDrive);
                    SpannableString sb = new SpannableString(inDrive + ",");
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(boldSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    perMinuteDrive.setText(sb);
                }

                TextView perMinuteRunIncluded = view.findViewById(R.id.textPerMinuteRunIncluded);
                // Included mileage is shown as the number, the km word and a trailing comma, ahead
                // of the overrun cost.
                String runIncluded = perMinuteRateData.RunIncluded + " " + _Context.getString(R.string.km) + ",";

                String postedCurrency;
                if (perMinuteRateData.OverrunCostPerKmFormmatted != null && !perMinuteRateData.OverrunCostPerKmFormmatted.isEmpty()) {
                    postedCurrency = perMinuteRateData.OverrunCostPerKmFormmatted + " " + brandingInfo.getCurrencyKm();
                } else {
                    Float overCm = perMinuteRateData.OverrunCostPerKm / 100f;
                    postedCurrency = String.format(getCostFormat(overCm), overCm) + " " + brandingInfo.getCurrencyKm();
                }
                // Every ASCII slash in the cost and its per-km suffix is swapped for the division
                // slash character U+2215.
                postedCurrency = postedCurrency.replace('/', '\u2215');
                if (newRateDialog) {
                    perMinuteRunIncluded.setText(_Context.getString(R.string.mileageLower) + " " + runIncluded + " " + _Context.getString(R.string.overmileage) + " "  + postedCurrency );
                } else {
                    perMinuteRunIncluded.setText(runIncluded);
                    TextView perMinuteOverrunCost = view.findViewById(R.id.textPerMinuteOverrunCost);
                    perMinuteOverrunCost.setText(postedCurrency);
                }
            } else if (RatePackData.class.isAssignableFrom(rateData.getClass())) {
                view.setBackgroundColor(Color.TRANSPARENT);
                ratePackLayout.setVisibility(View.VISIBLE);
                imageIcon.setImageResource(R.drawable.ic_ticket);
                RatePackData ratePackData = (RatePackData) rateData;
                // Computed up front but used only when no server-formatted cost is present.
                Float costInRubles = ratePackData.costInKops / 100f;


                String costString;
                if (ratePackData.CostFormmated != null && !ratePackData.CostFormmated.isEmpty()) {
                    costString = ratePackData.CostFormmated + " " + brandingInfo.getCurrency();
                } else {
                    costString = String.format(getCostFormat(costInRubles), costInRubles) + " " + brandingInfo.getCurrency();
                }

                if (newRateDialog) {
                    rateSelectButton.setText(costString);
                }else {
                    SpannableString sb = new SpannableString(costString);
                    TextView ratePackCost = view.findViewById(R.id.textRatePackCost);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(boldSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ratePackCost.setText(sb);
                }

                TextView ratePackMinutesIncluded = view.findViewById(R.id.textRatePackMinutesIncluded);
                // Turns the included minutes into text using the clipped day, hour and minute
                // words from resources.
                String timeFormat = TimeFormatter.Companion.minutesToFormat(
                        ratePackData.minutesIncluded,
                        _Context.getString(R.string.day_word_clipped),
                        _Context.getString(R.string.hour_word_clipped),
                        _Context.getString(R.string.minute_word_clipped)
                );

                ratePackMinutesIncluded.setText(timeFormat);

                Float ratePackOverCm = ratePackData.overrunCostPerKm / 100f;

                String runsIncludedString = ratePackData.runIncluded + " " + _Context.getString(R.string.km) + ",";
                String overRunString;
                if (ratePackData.OverrunCostPerKmFormmatted != null && !ratePackData.OverrunCostPerKmFormmatted.isEmpty()) {
                    overRunString = ratePackData.OverrunCostPerKmFormmatted + " " + brandingInfo.getCurrencyKm();
                } else {
                    overRunString = String.format(getCostFormat(ratePackOverCm), ratePackOverCm) + " " + brandingInfo.getCurrencyKm();
                }

                overRunString = overRunString.replace('/', '\u2215');
                TextView ratePackRunIncluded = view.findViewById(R.id.textRatePackRunIncluded);

                if (newRateDialog) {
                    ratePackRunIncluded.setText(_Context.getString(R.string.mileageLower) + " " + runsIncludedString + " " + _Context.getString(R.string.overmileage) + " " + overRunString);
                } else {
                    ratePackRunIncluded.setText(runsIncludedString);
                    TextView ratePackOverrunCost = view.findViewById(R.id.textRatePackOverrunCost);
                    ratePackOverrunCost.setText(overRunString);
                }

            }
        }
        return view;
    }
    /**
     * Whole amounts print without decimals through "%.0f", so 2.0 gives "2"; fractional ones such
     * as 1.5 use the currency_format resource. String.format applies the default locale.
     */
    private String getCostFormat(Float cost) {
        if (cost % 1 == 0)
            return  "%.0f";
        return _Context.getString(R.string.currency_format);

    }
}
