/*
 * Shows a server-supplied list of receipts as a two-column grid grouped under headers, and lets
 * the user view, remove, relabel or upload receipts. When the hosting activity's uri has
 * actionType=add, tapping a receipt instead downloads it and returns it to the caller as a file.
 * resumeOnCreateView reads the screen and fills the fields that the add-receipt dialog and
 * handleSelectedFile use later: allowed content types, the cloud storage flag, the size limit, the
 * error messages and addReceiptUri. Each network action first gets a token from IdpTokenManager
 * and then calls FragmentNavigator or Glide. Server replies come back through the inner
 * BaseScreenHandler subclasses, which either refresh the screen and show a message or show an
 * error dialog.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ReceiptOrganizerAdapter;
import com.belsavik.mobilebenefits.dialog.ConfirmDialogFragment;
import com.belsavik.mobilebenefits.dialog.LoadingDialogFragment;
import com.belsavik.mobilebenefits.dialog.MessageDialogFragment;
import com.belsavik.mobilebenefits.dialog.SingleChoiceListDialogFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AnalyticsManager;
import com.belsavik.mobilebenefits.util.FileUtils;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.util.ImageHeaders;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.util.uri.UriHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ReceiptLabelDto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ReceiptOrganizerFragment extends BaseFragment {
    /**
     * Keys under which createFileAndFinishActivity puts the chosen receipt's uri, first line name
     * and content type into the result intent.
     */
    public static final String EXTRA_CONTENT_TYPE = "ContentType";
    public static final String EXTRA_FILENAME = "FileName";
    public static final String EXTRA_SELECTED_LIST_ITEM_URI = "SelectedListItemUri";

    /**
     * Upload file name used for every image from request code 125, whether it came from the camera
     * or from the photo picker.
     */
    private static final String FILE_NAME_FOR_CAMERA_SHOT = "Mobile Receipt.jpg";

    /**
     * Line names whose values hold the server urls used for removing a receipt and updating its
     * label.
     */
    private static final String REMOVE = "RemoveReceiptUri";
    private static final String UPDATE = "UpdateLabelUri";

    private static final String LINE_NAME_CONTENT_TYPE = "ContentType";
    private static final String LABEL = "Label";
    private static final String USED = "Used";
    /**
     * Filled in resumeOnCreateView and passed as an array to the document picker intent; entries
     * are only ever appended, never cleared.
     */
    private List<String> allowedDocumentContentTypes = new ArrayList<>();
    /**
     * Decides which second option the add-receipt dialog offers: the document picker when true,
     * otherwise the photo picker if cameraRollEnabled.
     */
    private boolean isCloudStorageAllowed = false;

    /**
     * Compared against File.length(), so it is a byte count; stays 0 when the screen has no
     * ReceiptOrganizerDetails list.
     */
    private int maximalFileSize;
    private String fileSizeErrorMessage;
    private String fileUploadGenericErrorMessage;
    /**
     * Stays null unless the details list exists and the actions list has an item with content
     * ReceiptOrganizerAdd; gates the add button and is the upload target.
     */
    private String addReceiptUri;

    /**
     * Overlay shown during receipt downloads and label updates; assigned only in
     * resumeOnCreateView, so it is null until that has run.
     */
    FrameLayout progressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout before reading the screen, so a view is returned even when the
        // activity has no screen yet.
        View view = inflater.inflate(R.layout.fragment_receiptorganizer, container, false);
        Screen screen = ((ReceiptOrganizerActivity) Objects.requireNonNull(getActivity())).getScreen();
        // With a null screen, nothing below is wired up: no adapter, no add button listener, and
        // progressLayout stays null.
        if(screen != null) {
            resumeOnCreateView(view, screen);
        }
        return view;
    }

    /**
     * Sets up the receipt list and the upload options from the given screen.
     */
    public void resumeOnCreateView(View view, Screen receiptOrganizerScreen) {
        ReceiptOrganizerAdapter adapter = new ReceiptOrganizerAdapter();
        // The screen view is logged on every setup, before any list parsing that could throw.
        AnalyticsManager.getInstance().logScreenView(receiptOrganizerScreen.analyticsScreenName);
        // The first list is taken as the receipts; a screen with no lists throws
        // IndexOutOfBoundsException here.
        List<ListItem> receiptOrganizerItems = receiptOrganizerScreen.lists.get(0).listItems;

        //Setup allowed document content type and cloud storage options
        ListItem allowedDocumentContentTypesItem = ResourceQuery.getFirstListItem("ReceiptOrganizerAllowedDocumentContentTypes", receiptOrganizerScreen);
        // If the item is absent, the list keeps whatever it already held, and the picker receives
        // an empty array on first setup.
        if(allowedDocumentContentTypesItem != null){
            for(Line line : allowedDocumentContentTypesItem.lines){
                allowedDocumentContentTypes.add(line.value);
            }
        }

        ListItem allowedDocumentSourcesItem = ResourceQuery.getFirstListItem("ReceiptOrganizerAllowedDocumentSources", receiptOrganizerScreen);
        if(allowedDocumentSourcesItem != null) {
            // Reset before scanning so that only a sources item containing CloudStorage (compared
            // case-insensitively) enables the document picker.
            isCloudStorageAllowed = false;
            for(Line line : allowedDocumentSourcesItem.lines) {
                if("CloudStorage".equalsIgnoreCase(line.value)) {
                    isCloudStorageAllowed = true;
                    break;
                }
            }
        }

        if(ResourceQuery.getFirstList("ReceiptOrganizerDetails", receiptOrganizerScreen) != null) {
            // When the ReceiptOrganizerDetails list is absent these three fields keep their
            // defaults, so maximalFileSize stays 0 and any non-empty file fails the size check in
            // handleSelectedFile. When the list is present, a missing item throws
            // NullPointerException and a non-numeric size throws NumberFormatException.
            maximalFileSize = Integer.parseInt(Objects.requireNonNull(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("ReceiptOrganizerMaximalFileSize", receiptOrganizerScreen))));
            fileSizeErrorMessage = Objects.requireNonNull(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("ReceiptOrganizerFileSizeErrorMessage", receiptOrganizerScreen)));
            fileUploadGenericErrorMessage = Objects.requireNonNull(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("ReceiptOrganizerFileUploadGenericErrorMessage", receiptOrganizerScreen)));
        }

        // An empty receipt list only reveals the message; the empty adapter is still attached to
        // the RecyclerView below.
        if(receiptOrganizerItems.isEmpty()) {
            TextView noReceiptsMessageTextView = view.findViewById(R.id.textview_receiptorganizer_noreceiptsavailable);
            noReceiptsMessageTextView.setVisibility(View.VISIBLE);
        }
        else {
            // Items are built only once startup data is ready, because the receiptOrganizerEnabled
            // setting is read inside the loop; this can run after the adapter is already attached.
            StartupManager.whenReady(getContext(), startupManager -> {
                String previousHeader = null;

                for(ListItem listItem : receiptOrganizerItems) {
                    //if this is a new header, create a new header item
                    String currentHeader = listItem.lines.get(0).valueImageTag;
                    // Only consecutive equal tags share a header, so the input must be grouped:
                    // tags A, A, B, A produce the headers A, B, A.
                    if(!currentHeader.equals(previousHeader)){
                        adapter.addItem(new ReceiptOrganizerAdapter.HeaderItem(currentHeader));
                    }

                    //create new receipt item
                    Line firstUsedLine = ResourceQuery.getFirstLineByName(listItem, USED);
                    // The presence of a Used line marks the receipt as used, whatever that line's
                    // value is.
                    boolean used = firstUsedLine != null;
                    Line labelLine = ResourceQuery.getFirstLineByName(listItem, LABEL);
                    String label = "";
                    // Labels are shown only when the receiptOrganizerEnabled setting is on;
                    // otherwise every item gets an empty label.
                    if(StartupManager.getInstance().getScreenSettings().receiptOrganizerEnabled && labelLine != null){
                        label = labelLine.value;
                    }
                    Line contentTypeLine = ResourceQuery.getFirstLineByName(listItem, LINE_NAME_CONTENT_TYPE);
                    // Every receipt must have a ContentType line, otherwise .value throws
                    // NullPointerException; the click callback captures this listItem.
                    adapter.addItem(new ReceiptOrganizerAdapter.ReceiptItem(listItem.getUri(), () -> itemSelected(listItem), used, label, contentTypeLine.value));
                    // Updated after the item is added, so the next iteration compares against this
                    // item's tag.
                    previousHeader = currentHeader;
                }
            }, true );
        }

        //check if we have an add receipt option, and if yes obtain the uri to upload the receipt to
        if(ResourceQuery.getFirstList("ReceiptOrganizerDetails", receiptOrganizerScreen) != null){
            // Assumes the second list holds the actions whenever the details list exists; the
            // position is not checked by name.
            List<ListItem> actionsList = receiptOrganizerScreen.lists.get(1).listItems;

            ListItem action = ResourceQuery.getFirstListItemByContent("ReceiptOrganizerAdd", actionsList);
            if (action != null) {
                // If several items match, only the first one found by getFirstListItemByContent
                // supplies the upload uri.
                addReceiptUri = action.uri;
            }
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span both columns and receipts take one: header, receipt, receipt,
                // header lays out as one full row, a row of two, then a full row.
                return adapter.isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_receiptorganizer);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        FloatingActionButton addFab = view.findViewById(R.id.floatingactionbutton_receiptorganizer_add);
        addFab.setOnClickListener(v -> onAddReceiptPressed());
        ThemeColorizer.setFabColors(addFab);

        //show add receipt button only if we have an add receipt option
        if (addReceiptUri != null) {
            // show() is called only here, so without an add uri the button keeps whatever
            // visibility the layout gives it.
            addFab.show();
        }

        //initialize progress indicator
        progressLayout = view.findViewById(R.id.framelayout_receiptorganizer_progressindicator);
        // The empty listener makes the overlay swallow taps, so the list underneath cannot be used
        // while a download is running.
        progressLayout.setOnClickListener(v -> {
            //consume click events
        });
    }

    private void itemSelected(ListItem listItem) {
        // Without an actionType parameter the fragment is in browse mode; an actionType other than
        // "add" makes a tap do nothing.
        if(getActionType() == null){
            showReceiptActionsDialog(listItem);
        }
        else {
            if (getActionType().equals("add")) {
                //we must ensure that the activity is not finishing when an item is selected
                if (!Objects.requireNonNull(getActivity()).isFinishing()) {
                    Line lineContentType = ResourceQuery.getFirstLineByName(listItem, LINE_NAME_CONTENT_TYPE);
                    // PDFs are fetched as raw bytes with a token for that uri; everything else is
                    // loaded as a bitmap with the image token.
                    if("application/pdf".equals(lineContentType.value)){
                        IdpTokenManager.getInstance().getDownloadToken(Objects.requireNonNull(getContext()), listItem.uri,  (tokenInfo, hasError) -> {
                            if(hasError){
                                showErrorDialog(getString(R.string.all_genericerrormessage));
                            }
                            else {
                                progressLayout.setVisibility(View.VISIBLE);
                                FragmentNavigator.requestData(listItem.uri, byte[].class, false, response -> {
                                    // A failed download only hides the overlay and shows no error;
                                    // on success the overlay stays visible while the activity
                                    // finishes.
                                    if (response.data == null)
                                        progressLayout.setVisibility(View.GONE);
                                    else
                                        createFileAndFinishActivity(listItem, response.data);
                                }, tokenInfo);
                            }
                        });
                    }
                    else {
                        IdpTokenManager.getInstance().getImageDownloadToken(Objects.requireNonNull(getContext()), (tokenInfo, hasError) -> {
                            if(hasError){
                                showErrorDialog(getString(R.string.all_genericerrormessage));
                            }
                            else {
                                progressLayout.setVisibility(View.VISIBLE);
                                downloadImage(tokenInfo, listItem, new CustomImageTarget() {
                                    @Override
                                    public void onResourceReady(Bitmap receiptImageBitmap, Transition<? super Bitmap> transition) {
                                        progressLayout.setVisibility(View.GONE);
                                        ByteArrayOutputStream receiptImageStream = new ByteArrayOutputStream();
                                        // The bitmap is re-encoded as JPEG at quality 100, so the
                                        // returned bytes are JPEG whatever format the server sent.
                                        receiptImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, receiptImageStream);
                                        createFileAndFinishActivity(listItem, receiptImageStream.toByteArray());
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        // A load failure just clears the overlay; the user stays
                                        // on the list without a message.
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The image download token is used only to build the request headers. The image itself is loaded from
     * the list item's own uri.
     */
    private void downloadImage(IdpTokenManager.TokenInfo tokenInfo, ListItem listItem, CustomTarget<Bitmap> customImageTarget) {
        // The token only becomes request headers; getContext must be non-null here and again for
        // Glide.with below.
        LazyHeaders.Builder headers = ImageHeaders.createHeaders(Objects.requireNonNull(getContext()), tokenInfo);

        RequestBuilder<Bitmap> glideRequest = Glide.with(getContext())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        GlideUrl glideUrl = new GlideUrl(listItem.getUri().toString(), headers.build());
        glideRequest.load(glideUrl);
        // Loading is asynchronous; the result arrives in the target's onResourceReady or
        // onLoadFailed.
        glideRequest.into(customImageTarget);
    }

    final void createFileAndFinishActivity(ListItem listItem, byte[] receiptBytes) {
        // The caller's intent must carry an EXTRA_OUTPUT uri with a file path, or requireNonNull
        // throws; the receipt bytes are written to that path.
        Uri uri = Objects.requireNonNull(getActivity()).getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileUtils.writeFile(new File(Objects.requireNonNull(Objects.requireNonNull(uri).getPath())), receiptBytes);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_SELECTED_LIST_ITEM_URI, listItem.getUri());
        // The file name returned to the caller is the name of the list item's first line.
        resultIntent.putExtra(EXTRA_FILENAME, ResourceQuery.getFirstLineName(listItem));
        resultIntent.putExtra(EXTRA_CONTENT_TYPE, ResourceQuery.getFirstLineByName(listItem, LINE_NAME_CONTENT_TYPE).value);

        // RESULT_OK is set before finish() so the caller receives the extras above.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    /**
     * Waits for startup data, because cameraRollEnabled comes from the screen settings.
     */
    private void onAddReceiptPressed() {
        StartupManager.whenReady(getContext(), startupManager -> {
            // The camera option is always first, so the list never has fewer than one entry.
            final List<SingleChoiceListDialogFragment.SingleChoiceListItem> singleChoiceListItems = new ArrayList<>();

            DialogInterface.OnClickListener openCameraOnClickListener = ((dialog, which) -> openCamera());
            SingleChoiceListDialogFragment.SingleChoiceListItem singleChoiceListItem = new SingleChoiceListDialogFragment.SingleChoiceListItem(getString(R.string.singlechoicelistdialog_uploadcamera), openCameraOnClickListener);
            singleChoiceListItems.add(singleChoiceListItem);

            //add the option to choose a file if cloud storage is allowed, otherwise the option to pick a photo if enabled
            if (isCloudStorageAllowed) {
                DialogInterface.OnClickListener openCloudOnClickListener = ((dialog, which) ->
                        startActivityForResult(ActivityHelper.createDocumentPickerIntent(allowedDocumentContentTypes.toArray(new String[0])), 146));
                singleChoiceListItem = new SingleChoiceListDialogFragment.SingleChoiceListItem(getString(R.string.singlechoicelistdialog_uploadstorageaccessframework), openCloudOnClickListener);
                singleChoiceListItems.add(singleChoiceListItem);
            }
            else if(StartupManager.getInstance().getScreenSettings().cameraRollEnabled){
                DialogInterface.OnClickListener openPhotosOnClickListener = ((dialog, which) ->
                        startActivityForResult(((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).getCameraRollIntentUsingTempFile(), 125));
                singleChoiceListItem = new SingleChoiceListDialogFragment.SingleChoiceListItem(getString(R.string.singlechoicelistdialog_uploadphotos), openPhotosOnClickListener);
                singleChoiceListItems.add(singleChoiceListItem);
            }

            // With only the camera option left, no dialog is shown and the camera opens directly.
            if (singleChoiceListItems.size() > 1) {
                SingleChoiceListDialogFragment uploadActionDialogFragment = new SingleChoiceListDialogFragment();
                uploadActionDialogFragment.setItems(getString(R.string.singlechoicelistdialog_receiptuploadtitle), singleChoiceListItems, true);
                ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(uploadActionDialogFragment);
            }
            else {
                openCamera();
            }
        }, true );
    }

    private void openCamera() {
        // Request code 125 is shared with the photo picker; both deliver their image through the
        // activity's captured-image file.
        startActivityForResult(((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).getCameraIntentUsingTempFile(), 125);
    }

    private void removeReceipt(final String url) {
        // The loading dialog is shown before the token request, so it covers the whole removal.
        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.loading_removingreceipt));
        ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(loadingDialogFragment);

        BaseScreenHandler callback = new RemoveReceiptRequestCallback((ReceiptOrganizerActivity) getActivity());
        // The token is requested for the removal url itself, which comes from the item's
        // RemoveReceiptUri line.
        IdpTokenManager.getInstance().getDownloadToken(getActivity(), url, (tokenInfo, hasError) -> {
            if(hasError){
                showErrorDialog(getString(R.string.all_genericerrormessage));
            }
            else{
                FragmentNavigator.deleteData(url, ConsumerLoginResult.class, true, callback, tokenInfo);
            }
        });
    }

    /**
     * Declared with type parameters but instantiated raw, so T and A are unchecked.
     */
    private class RemoveReceiptRequestCallback<T, A extends ScreenActivity> extends BaseScreenHandler<T, A>{
        RemoveReceiptRequestCallback(A activity) { super(activity); }

        @Override
        public void handleGetDataIsSuccessful(DataResponse<T> response, A activity) {
            ((ScreenActivity) Objects.requireNonNull(ReceiptOrganizerFragment.this.getActivity())).hideLoading();
            ((ScreenActivity) ReceiptOrganizerFragment.this.getActivity()).refreshScreen();
            // Loading is hidden and the screen reloaded before the fixed success message is shown
            // through the activity passed in.
            activity.showMessage(ReceiptOrganizerFragment.this.getString(R.string.receiptorganizer_removesuccessfulmessage));
        }

        @Override
        public void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity) {
            // Assumes an unsuccessful response still carries a non-null result to take the message
            // from.
            String errorMessage = response.result.getMessage();
            ReceiptOrganizerFragment.this.showErrorDialog(errorMessage);
        }
    }

    private void  showErrorDialog(String errorMessage) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.initialize(R.string.all_titleerror, errorMessage, null);
        ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(fragment);
    }

    private void showReceiptActionsDialog(final ListItem listItem) {
        StartupManager.whenReady(getContext(), startupManager -> {
            // View action: downloads the receipt bytes into the activity's temp file and opens it
            // with the item's content type and title.
            DialogInterface.OnClickListener onClickListenerView = (dialog, which) -> {
                IdpTokenManager.getInstance().getDownloadToken(Objects.requireNonNull(getContext()), listItem.uri,  (tokenInfo, hasError) -> {
                    if(hasError){
                        showErrorDialog(getString(R.string.all_genericerrormessage));
                    }
                    else {
                        progressLayout.setVisibility(View.VISIBLE);
                        // Read before the request so a missing ContentType line fails before
                        // anything is downloaded.
                        String contentType = ResourceQuery.getFirstLineByName(listItem, LINE_NAME_CONTENT_TYPE).value;
                        File file = FileUtils.getInstance(getActivity()).getTempFile();
                        FragmentNavigator.requestData(listItem.uri, byte[].class, false, response -> {
                            // The overlay is hidden before the null check, so a failed download
                            // also clears it.
                            progressLayout.setVisibility(View.GONE);
                            if (response.data == null)
                                return;
                            FileUtils.writeFile(file, response.data);
                            ((ReceiptOrganizerActivity) Objects.requireNonNull(getActivity())).viewFile(file, contentType, listItem.screenTitle, 123);
                        }, tokenInfo);
                    }
                });
            };

            DialogInterface.OnClickListener onClickListenerRemove = (dialog, which) -> {
                // Removal only happens after the yes button of the confirm dialog; the item must
                // have a RemoveReceiptUri line.
                DialogInterface.OnClickListener handleConfirmedRemove = (confirmDialog, confirmWhich) -> removeReceipt(ResourceQuery.getFirstLineByName(listItem, REMOVE).value);
                ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                fragment.initialize( getString(R.string.receiptorganizer_removereceiptdialogtitle), getString(R.string.receiptorganizer_removereceiptdialogmessage), handleConfirmedRemove, getString(R.string.all_dialogyes), getString(R.string.all_dialogno));
                ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(fragment);
            };

            final List<SingleChoiceListDialogFragment.SingleChoiceListItem> singleChoiceListItems = new ArrayList<>();

            SingleChoiceListDialogFragment.SingleChoiceListItem viewSingleChoiceListItem = new SingleChoiceListDialogFragment.SingleChoiceListItem(getString(R.string.singlechoicelistdialog_actionview), onClickListenerView);
            singleChoiceListItems.add(viewSingleChoiceListItem);

            SingleChoiceListDialogFragment.SingleChoiceListItem removeSingleChoiceListItem = new SingleChoiceListDialogFragment.SingleChoiceListItem(getString(R.string.singlechoicelistdialog_actionremove), onClickListenerRemove);
            singleChoiceListItems.add(removeSingleChoiceListItem);

            // The label entry is offered only when receiptOrganizerEnabled is on; its title is
            // "add" for an empty or missing label and "edit" otherwise.
            if (startupManager.getScreenSettings().receiptOrganizerEnabled) {
                Line firstLabelLine = ResourceQuery.getFirstLineByName(listItem, LABEL);
                String label =  "";
                if (firstLabelLine != null){
                    label = firstLabelLine.value;
                }
                String dialogTitle = getString(TextUtils.isEmpty(label) ? R.string.receiptorganizer_addlabeltext : R.string.receiptorganizer_editlabeltext);
                // Effectively final copy of label so the lambda below can capture it.
                String finalLabel = label;
                DialogInterface.OnClickListener editLabelClickListener = (dialogInterface, i) -> {
                    // Read when the entry is tapped; LengthFilter stops the text from growing past
                    // maxLength characters, including the prefilled label.
                    final int maxLength = startupManager.getScreenSettings().receiptLabelMaxLength;
                    View dialogContent = View.inflate(getContext(), R.layout.view_receiptorganizerlabel, null);
                    ThemeColorizer.setTextInputColors(dialogContent.findViewById(R.id.textinputlayout_receiptorganizerlabel));
                    TextInputEditText textInputEditText = dialogContent.findViewById(R.id.textinputedittext_receiptorganizerlabel);
                    textInputEditText.setText(finalLabel);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(maxLength);
                    textInputEditText.setFilters(filterArray);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                    builder.setTitle(dialogTitle);
                    builder.setView(dialogContent);

                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The overlay is shown before the token request and covers the whole
                        // update.
                        progressLayout.setVisibility(View.VISIBLE);
                        // The update url comes from the item's UpdateLabelUri line, and the token
                        // is requested for that url.
                        String url = ResourceQuery.getFirstLineByName(listItem, UPDATE).value;
                        IdpTokenManager.getInstance().getDownloadToken(getActivity(), url, (tokenInfo, hasError) -> {
                            if(hasError){
                                progressLayout.setVisibility(View.GONE);
                                ScreenActivity screenActivity = (ScreenActivity)getActivity();
                                // On a token error, an empty response marked unsuccessful is
                                // passed to the activity's shared failure handling.
                                final DataResponse response = new DataResponse<>();
                                response.setUnsuccessful();
                                screenActivity.handleObjectFromUnsuccessfulRequest(response);
                            }
                            else{
                                // The new label text is serialized with Moshi into ReceiptLabelDto
                                // JSON and sent as the request body.
                                byte[] body = new com.squareup.moshi.Moshi.Builder().build().adapter(ReceiptLabelDto.class)
                                        .toJson(new ReceiptLabelDto(textInputEditText.getText().toString())).getBytes();
                                FragmentNavigator.updateData(url, body, ConsumerLoginResult.class, true, new UpdateReceiptRequestCallback((ReceiptOrganizerActivity) getActivity()), tokenInfo);
                            }
                        });
                    });
                    // The empty listener only gives the dialog a cancel button; pressing it
                    // dismisses the dialog without sending anything.
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
                    builder.show();
                };
                SingleChoiceListDialogFragment.SingleChoiceListItem editLabelSingleChoiceListItem = new SingleChoiceListDialogFragment.SingleChoiceListItem(dialogTitle, editLabelClickListener);
                singleChoiceListItems.add(editLabelSingleChoiceListItem);
            }

            SingleChoiceListDialogFragment singleChoiceListDialogFragment = new SingleChoiceListDialogFragment();
            singleChoiceListDialogFragment.setItems(getString(R.string.singlechoicelistdialog_receipttitle),singleChoiceListItems,true);
            ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(singleChoiceListDialogFragment);
        }, true );
    }

    private class UpdateReceiptRequestCallback<T, A extends ScreenActivity> extends BaseScreenHandler<T, A> {
        UpdateReceiptRequestCallback(A activity) { super(activity); }

        @Override
        public void handleGetDataIsSuccessful(DataResponse<T> response, A activity) {
            ((ScreenActivity) Objects.requireNonNull(ReceiptOrganizerFragment.this.getActivity())).hideLoading();
            ((ScreenActivity) ReceiptOrganizerFragment.this.getActivity()).refreshScreen();
            // Unlike add and remove, success shows the message returned by the server rather than
            // a fixed string.
            activity.showMessage(response.result.getMessage());
        }

        @Override
        public void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity) {
            // Failure clears the overlay shown by the OK button before showing the server's error
            // message.
            progressLayout.setVisibility(View.GONE);
            String errorMessage = response.result.getMessage();
            ReceiptOrganizerFragment.this.showErrorDialog(errorMessage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any other result code, such as a cancel, is ignored and nothing is uploaded.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 125:
                    //camera shot or photo, both delivered through the temp file
                    File capturedImageFile = ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).getCapturedImage();
                    handleSelectedFile(FILE_NAME_FOR_CAMERA_SHOT, capturedImageFile, "image/jpeg");
                    break;
                case 146:
                    //file chosen through the storage access framework
                    Uri selectedFileUri = Objects.requireNonNull(data.getData());
                    File selectedFile = UriHelper.getFile(requireContext(), selectedFileUri);
                    String selectedFileName = UriHelper.getName(requireContext(), selectedFileUri);
                    String selectedFileType = UriHelper.getMimeType(requireContext(), selectedFileUri);
                    handleSelectedFile(selectedFileName, selectedFile, selectedFileType);
                    break;
                default:
                    // Only codes 125 and 146 are expected together with RESULT_OK; any other code
                    // throws.
                    throw new IllegalArgumentException("Unknown request code");
            }
        }
    }

    private void handleSelectedFile(String filename, File file, String fileType) {
        // A file that could not be resolved gets the generic upload error from the screen, which
        // is null if the details list was missing.
        if (file == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            builder.setMessage(fileUploadGenericErrorMessage);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {});
            builder.show();
        }
        else if (file.length() > maximalFileSize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            builder.setMessage(fileSizeErrorMessage);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {});
            builder.show();
        }
        else {
            // The loading dialog stays up until a callback handles the upload result.
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.loading_uploadingreceipt));
            ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(loadingDialogFragment);

            // The token is requested for addReceiptUri, the same url the file is posted to.
            IdpTokenManager.getInstance().getDownloadToken(getActivity(), addReceiptUri, (tokenInfo, hasError) -> {
                if(hasError){
                    showErrorDialog(getString(R.string.all_genericerrormessage));
                }
                else {
                    FragmentNavigator.postFile(addReceiptUri, file, filename, fileType, ConsumerLoginResult.class, true, new AddReceiptRequestCallback((ReceiptOrganizerActivity) getActivity()), null, tokenInfo);
                }
            });
        }
    }

    private class AddReceiptRequestCallback<T, A extends ScreenActivity> extends BaseScreenHandler<T, A> {
        AddReceiptRequestCallback(A activity) { super(activity); }

        @Override
        public void handleGetDataIsSuccessful(DataResponse<T> response, A activity) {
            ((ScreenActivity) Objects.requireNonNull(ReceiptOrganizerFragment.this.getActivity())).hideLoading();
            // The temp file is deleted only after a successful upload; after a failure it is kept.
            FileUtils.getInstance(activity).deleteTempFile();
            ((ScreenActivity) ReceiptOrganizerFragment.this.getActivity()).refreshScreen();
            activity.showMessage(ReceiptOrganizerFragment.this.getString( R.string.receiptorganizer_uploadsuccessfulmessage));
        }

        @Override
        public void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity) {
            String errorMessage = response.result.getMessage();
            ReceiptOrganizerFragment.this.showErrorDialog(errorMessage);
        }
    }

    private String getActionType(){
        // Returns null when the activity uri has no actionType parameter, which selects browse
        // mode in itemSelected.
        return ActivityHelper.getActivityUri(Objects.requireNonNull(getActivity())).getQueryParameter("actionType");
    }

    /**
     * Makes onLoadCleared a no-op so subclasses only implement load success and failure; the
     * subclass in itemSelected copies the bitmap into bytes inside onResourceReady and keeps no
     * reference to it.
     */
    abstract class CustomImageTarget extends CustomTarget<Bitmap> {
        @Override
        public void onLoadCleared(Drawable placeholder) {
            //must override this
        }
    }
}
