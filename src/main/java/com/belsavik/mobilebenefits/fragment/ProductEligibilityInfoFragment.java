package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.dialog.ConfirmDialogFragment;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.AdditionalInfoDto;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

public class ProductEligibilityInfoFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the DTO and getProductInfo looks it up; the two must
     * match.
     */
    private static final String ARG_PRODUCT_INFO = "product_info";
    /**
     * Smallest screen width, in density-independent pixels, at which the buttons get a fixed width
     * instead of the layout's own.
     */
    private static final double MIN_TABLET_WIDTH_DP = 600;

    /**
     * Relies on the fragment having been built through newInstance, the only place shown that sets
     * the arguments; the DTO must be Serializable for the Bundle round trip.
     */
    private ProductEligibilityInfoDto getProductInfo() {
        return (ProductEligibilityInfoDto) getArguments().getSerializable(ARG_PRODUCT_INFO);
    }

    /**
     * Keeps the DTO in the arguments Bundle rather than a field, so it is still there when the
     * framework re-creates the fragment.
     */
    public static ProductEligibilityInfoFragment newInstance(ProductEligibilityInfoDto productInfo) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRODUCT_INFO, productInfo);
        ProductEligibilityInfoFragment fragment = new ProductEligibilityInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getAnalyticsScreenName() {
        // The screen name comes from the DTO, so each result can report its own name.
        return getProductInfo().analyticsScreenName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_producteligibilityinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        // With no context the resources can't be resolved, so the view keeps its layout defaults.
        if (context == null) return;

        final ProductEligibilityInfoDto info = getProductInfo();

        int iconId, colorId;
        // Order matters: isEligible wins over isQuestionable, so a DTO with both true shows the
        // eligible state; with neither set the error state is shown.
        if (info.isEligible) {
            iconId = R.drawable.all_checkcircleoutline;
            colorId = R.color.producteligibilityinfo_eligible;
        } else if (info.isQuestionable) {
            iconId = R.drawable.producteligibilityinfo_questionable;
            colorId = R.color.producteligibilityinfo_questionable;
        } else {
            iconId = R.drawable.producteligibilityinfo_error;
            colorId = R.color.producteligibilityinfo_error;
        }

        ImageView statusIcon = view.findViewById(R.id.imageview_producteligibilityinfo_statusicon);
        // The tint comes from the colour resource and is applied over whichever drawable is set
        // next.
        statusIcon.setImageTintList(ContextCompat.getColorStateList(context, colorId));
        statusIcon.setImageDrawable(ContextCompat.getDrawable(context, iconId));

        TextView statusMessage = view.findViewById(R.id.textview_producteligibilityinfo_sigisresponse);
        statusMessage.setText(info.statusMessage);

        final AdditionalInfoDto additionalInfo = info.additionalInfo;

        MaterialButton additionalInfoButton = view.findViewById(R.id.button_producteligibilityinfo_sigisadditionalinfo);
        TextView additionalInfoText = view.findViewById(R.id.textview_producteligibilityinfo_sigisadditionalinfo);
        // The button and text are only ever made visible here; when additionalInfo is null they
        // keep whatever visibility the layout gives them.
        if (additionalInfo != null) {
            additionalInfoButton.setVisibility(View.VISIBLE);
            additionalInfoText.setVisibility(View.VISIBLE);
            additionalInfoButton.setText(getString(R.string.producteligibilityinfo_barcodeadditionalinfovisitformat, additionalInfo.label));
            additionalInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through a confirmation dialog instead of opening the link at once.
                    onAdditionalInfoLink(additionalInfo);
                }
            });
        }

        final MaterialButton copyrightButton = view.findViewById(R.id.button_producteligibilityinfo_sigiscopyright);
        copyrightButton.setText(info.copyrightTitle);
        // Without a URL the button still shows the title but does nothing when tapped.
        if (!TextUtils.isEmpty(info.copyrightUrl)) {
            copyrightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is parsed when tapped and passed to the host BaseActivity's openUri
                    // with ScreenType.Html.
                    Uri uri = ResourceHelper.parseUri(info.copyrightUrl);
                    ((BaseActivity) getActivity()).openUri(uri, info.copyrightTitle, ScreenType.Html, BaseActivity.NavigationLevel.Other);
                }
            });
        }

        MaterialButton scanAnotherButton = view.findViewById(R.id.button_producteligibilityinfo_scananother);
        // Screen width in dp is widthPixels / density: 1200 px at density 2.0 gives 600 dp and
        // takes the fixed width; 1080 px at 2.625 gives about 411 dp and keeps the layout widths.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // On tablet-sized screens the buttons get a fixed width instead of stretching
        if (displayMetrics.widthPixels / displayMetrics.density >= MIN_TABLET_WIDTH_DP) {
            // getDimension returns pixels as a float, and the int cast drops the fraction. The
            // additional-info button is resized even when it stays hidden.
            int targetWidth = (int) getResources().getDimension(R.dimen.size_all_widecoloredbutton);
            scanAnotherButton.getLayoutParams().width = targetWidth;
            copyrightButton.getLayoutParams().width = targetWidth;
            additionalInfoButton.getLayoutParams().width = targetWidth;
        }
        ThemeColorizer.setRaisedButtonColors(scanAnotherButton);
        ThemeColorizer.setButtonTextColor(additionalInfoButton);
        ThemeColorizer.setButtonTextColor(copyrightButton);
        // The cast means this fragment must be hosted by a ScanEligibleActivity.
        scanAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScanEligibleActivity) getActivity()).scanAnother();
            }
        });
    }

    /**
     * Builds a confirmation dialog titled with the link label and passes initialize the listener
     * plus the OK and Cancel labels; only the listener given here leads on to the browser intent.
     */
    private void onAdditionalInfoLink(final AdditionalInfoDto additionalInfo) {
        final ConfirmDialogFragment frag = new ConfirmDialogFragment();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, and then the redirect URL is sent out as an
                // ACTION_VIEW intent.
                frag.dismiss();
                Intent browserActivityIntent = new Intent(Intent.ACTION_VIEW);
                browserActivityIntent.setData(Uri.parse(additionalInfo.redirectUrl));
                startActivity(browserActivityIntent);
            }
        };
        frag.initialize(additionalInfo.label,
                getString(R.string.externallink_dialogmessage),
                listener,
                getString(android.R.string.ok),
                getString(android.R.string.cancel)
        );
        ((BaseActivity) getActivity()).showDialogFragment(frag);
    }
}
