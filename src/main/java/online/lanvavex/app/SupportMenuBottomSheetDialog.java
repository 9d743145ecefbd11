/*
 * Shows a bottom sheet of support actions: the refueling rules page, an optional parking rules
 * link, dialing the company phone and emailing support. Dependencies are injected in onCreateView
 * before inflation. onViewCreated then reads the cached branding once, and the click listeners
 * reuse the phone number and email it supplies. Each action that hands off to another app or page
 * catches its expected exception and logs it rather than crashing.
 */
package online.lanvavex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import javax.inject.Inject;

import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.utils.PhoneUtils;

public class SupportMenuBottomSheetDialog extends BottomSheetDialogFragment {

    @Inject
    public BrandingDataRepository mBrandingDataRepository;

    /**
     * Stays empty when no branding is cached, so dialing then opens with a bare "tel:".
     */
    private String mPhoneNumber = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Injection runs before inflation so that mBrandingDataRepository is already set when
        // onViewCreated reads it.
        Injector.getInstance().provideConfigComponent().inject(this);
        return inflater.inflate(R.layout.support_menu_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The font is loaded once from assets and shared by every label.
        Typeface tf = Typeface.createFromAsset(requireContext().getAssets(),"fonts/Roboto-Regular.ttf");

        TextView textFuelingRules = view.findViewById(R.id.textFuelingRules);
        textFuelingRules.setTypeface(tf);

        LinearLayout layoutFuelingRules = view.findViewById(R.id.layoutFuelingRules);
        // The anytime_kz flag hides the refueling row; its listener is still attached.
        if (getResources().getBoolean(R.bool.anytime_kz))
            layoutFuelingRules.setVisibility(View.GONE);
        layoutFuelingRules.setOnClickListener(_v -> {
            try {
                // The sheet is dismissed only after showUrl returns. A SecurityException leaves
                // the sheet open and is logged both to logcat and to analytics.
                ShowUrlService.showUrl(requireActivity(), Constants.getServerUrl() + "/docs/refueling-rules");
                dismiss();
            } catch (SecurityException ignore) {
                Log.e("lanvavex", ignore.getMessage());
                Injector.getInstance().provideApplicationComponent().getAnalyticAggregator().logException(ignore, "Error when show /docs/refueling-rules");
            }
        });

        LinearLayout layoutParkingRules = view.findViewById(R.id.layoutParkingRules);

        String parkingRulesUri = getString(R.string.support_parking_uri);

        // An empty parking URI resource hides the row entirely. Otherwise the row opens the URI
        // with a VIEW intent.
        if (parkingRulesUri.isEmpty()) {
            layoutParkingRules.setVisibility(View.GONE);
        } else {
            TextView textParkingRules = view.findViewById(R.id.textParkingRules);
            textParkingRules.setTypeface(tf);

            layoutParkingRules.setOnClickListener(v -> {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(parkingRulesUri)));
                    dismiss();
                } catch (SecurityException ignore) {
                    Log.e("lanvavex", ignore.getMessage());
                    Injector.getInstance().provideApplicationComponent().getAnalyticAggregator().logException(ignore, "Error when show parking rules");
                }
            });
            layoutParkingRules.setVisibility(View.VISIBLE);
        }

        TextView textPhoneCall = view.findViewById(R.id.textPhoneCall);
        BrandingInfo brandingInfo = mBrandingDataRepository.getCachedBrandingInfo();
        if (brandingInfo != null){
            // The company number is formatted with the branding mask. Without branding, the label
            // keeps its layout text.
            mPhoneNumber = PhoneUtils.getMaskedPhoneNumber(brandingInfo.getCompany().getPhoneNumber(),
                    brandingInfo.getI18n().getPhoneNumberMask());
            textPhoneCall.setText(getString(R.string.phone_call, mPhoneNumber));
        }
        textPhoneCall.setTypeface(tf);

        LinearLayout layoutPhoneCall = view.findViewById(R.id.layoutPhoneCall);
        layoutPhoneCall.setOnClickListener(_v -> {
            // ACTION_DIAL only opens the dialer with the number filled in. A device with no dialer
            // throws ActivityNotFoundException, which is logged.
            String uri = "tel:" + mPhoneNumber;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
                Log.e("lanvavex", "No app to handle phone call");
            }
        });

        TextView textEmail = view.findViewById(R.id.textEmail);
        textEmail.setTypeface(tf);

        LinearLayout layoutEmail = view.findViewById(R.id.layoutEmail);
        layoutEmail.setOnClickListener(_v -> {
            // The branding captured at view creation is reused here. When it is null, the email
            // row does nothing.
            if (brandingInfo == null)
                return;
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+brandingInfo.getCompany().getEmail()));

                String subject = "";
                // The subject is the user's name, plus ", " and the car's registration number when
                // an order with a car exists. It is empty when there is no user data.
                UserData userData = Injector.getInstance().provideSessionComponent().getSessionRepository().getUserData();
                if (userData != null){
                    subject = userData.name;
                    if ((userData.getOrder() != null) && (userData.getOrder().getCar() != null))
                        subject += ", " + userData.getOrder().getCar().getRegNumber();
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // The chooser lets the user pick which mail app sends the message.
                startActivity(Intent.createChooser(intent, "Send email..."));
            } catch (SecurityException ignore) {
                Log.e("lanvavex", ignore.getMessage());
                Injector.getInstance().provideApplicationComponent().getAnalyticAggregator().logException(ignore, "Error when sending email to support");
            }
        });
    }
}
