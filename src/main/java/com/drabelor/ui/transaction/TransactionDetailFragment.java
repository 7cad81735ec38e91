/*
 * Shows one transaction in a collapsing-header screen and lets the user edit its description,
 * category, memo, spending goal and location, and attach a photo or a PDF. Every field edit goes
 * through apply(), which builds a modified copy from an editor, redraws it locally through
 * setTransaction and onTransactionUpdated, and starts TransactionManagerIntentService to persist
 * it. Pickers and choice dialogs are launched with request codes that onActivityResult routes to
 * one handler per request, while attachment lists arrive through the public setAttachments. A
 * photo passes through capture or pick, then ImageManagerIntentService processing, then an
 * event-bus callback that uploads the processed file, with mTempImageUri carrying the file
 * location between these steps and across saved state.
 */
package com.drabelor.ui.transaction;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.adapter.GoalPickerItem;
import com.drabelor.app.PickerAlertDialogFragment;
import com.drabelor.data.SFAsset;
import com.drabelor.data.SFCategory;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFInstantTransfer;
import com.drabelor.data.SFSupportAttachment;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.BusProvider;
import com.drabelor.event.ImageEvents;
import com.drabelor.event.InstantTransferEvents;
import com.drabelor.format.DateFormatter;
import com.drabelor.service.ImageManagerIntentService;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.service.TransactionManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.AddressMapFragment;
import com.drabelor.ui.BaseFragmentActivity;
import com.drabelor.ui.CategoryPickerActivity;
import com.drabelor.ui.EditLocationActivity;
import com.drabelor.ui.FlexibleHeaderFragment;
import com.drabelor.ui.PhotoViewerActivity;
import com.drabelor.ui.SafeToSpendFragment;
import com.drabelor.ui.goals.GoalPickerActivity;
import com.drabelor.util.ActivityUtils;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.util.MediaUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.drabelor.widget.TypefacePopupMenu;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Overrides the FlexibleHeaderFragment hooks for the header image, header clicks and title bar;
 * mTransaction feeds every displayed field, and each edit replaces it with a rebuilt copy instead
 * of changing it in place.
 */
public class TransactionDetailFragment extends FlexibleHeaderFragment {
    /**
     * Key used both for the creation arguments and for the saved instance state, so either source
     * yields the transaction the same way.
     */
    private static final String EXTRA_TRANSACTION = "com.drabelor.extra.transaction";
    private static final String EXTRA_TEMP_IMAGE_URI = "com.drabelor.extra.temp_image_uri";

    /**
     * Fragment-manager tags for the picker dialogs that this fragment shows.
     */
    private static final String DIALOG_ATTACH = "DIALOG_ATTACH";
    private static final String DIALOG_LOCATION = "DIALOG_LOCATION";
    private static final String DIALOG_MEMO = "DIALOG_MEMO";
    private static final String DIALOG_PHOTO = "DIALOG_PHOTO";

    /**
     * Request codes for startActivityForResult and for dialog target fragments; onActivityResult
     * switches on them, so each must stay distinct, and an unlisted code falls through to super.
     */
    private static final int PICK_DESCRIPTION = 0;
    private static final int PICK_CATEGORY = 1;
    private static final int PICK_MEMO = 2;
    private static final int PICK_GOAL = 3;
    private static final int PICK_LOCATION = 4;
    private static final int PICK_MAP_ACTION = 5;
    private static final int PICK_MEMO_ACTION = 6;
    private static final int PICK_PHOTO_ACTION = 7;
    private static final int PICK_ATTACH_ACTION = 8;
    private static final int PICK_CAPTURE = 9;
    private static final int PICK_IMAGE = 10;
    private static final int PICK_DOCUMENT = 11;
    private static final int VIEW_PHOTO = 12;

    /**
     * Indices compared against the WHICH extra that the attach picker dialog returns.
     */
    private static final int ATTACH_CAMERA = 0;
    private static final int ATTACH_IMAGE = 1;
    private static final int ATTACH_DOCUMENT = 2;
    /**
     * Index compared against the WHICH extra of the photo action dialog.
     */
    private static final int REMOVE_IMAGE = 0;

    /**
     * Permission request code, checked in onRequestPermissionsResult; it is kept apart from the
     * activity request codes above.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0;

    /**
     * Largest image dimension passed to the image processing service before upload.
     */
    private static final int IMAGE_MAX_DIMEN = 2048;

    /**
     * Field names reported to analytics by analyticsTrack.
     */
    private static final String ANALYTICS_FIELD_DESCRIPTION = "description";
    private static final String ANALYTICS_FIELD_CATEGORY = "category";
    private static final String ANALYTICS_FIELD_MEMO = "memo";
    private static final String ANALYTICS_FIELD_GOAL = "goal";
    private static final String ANALYTICS_FIELD_LOCATION = "location";
    private static final String ANALYTICS_FIELD_PHOTO = "photo";
    private static final String ANALYTICS_FIELD_DOCUMENT = "document";

    /**
     * Action names paired with the field names above in each analytics event.
     */
    private static final String ANALYTICS_ACTION_UPDATE = "update";
    private static final String ANALYTICS_ACTION_REMOVE = "remove";

    /**
     * Null when created through the no-argument newInstance until setTransaction supplies a
     * transaction; onTransactionUpdated skips rendering while it is null.
     */
    private SFTransaction mTransaction;
    private TextView mAmountView;
    private TextView mTagView;
    private TextView mCategoryView;
    private TextView mCategoryWarningView;
    private View mBreakdownView;
    private TextView mBreakdownLabelView;
    private TextView mBreakdownTextView;
    private TextView mMemoView;
    private ViewGroup mSpendFromView;
    private TextView mGoalView;
    private ViewGroup mMapView;
    private TextView mNoAddressView;

    /**
     * Transient success and error messages, built in onActivityCreated, so they are unusable
     * before that point.
     */
    private Zapper mSuccessZapper;
    private Zapper mErrorZapper;
    /**
     * Asset currently shown in the header; while non-null, a header click opens the photo viewer
     * and a long click offers removal.
     */
    private SFAsset mPhoto;
    /**
     * Asset behind the document row, read by downloadDocument and by the remove action of the
     * document popup menu.
     */
    private SFAsset mDocument;
    private View mDocumentView;
    private View mDocumentMenuView;
    /**
     * File location handed along the photo pipeline: first the camera target or picked image, then
     * the processed destination set in processImage, which uploadImage sends; it is saved in
     * instance state so a camera result survives recreation.
     */
    private Uri mTempImageUri;

    /**
     * Popup anchored to the document menu view and offering document removal.
     */
    private PopupMenu mDocumentPopupMenu;

    /**
     * Parent container passed to onCreateContentView, used as the anchor for camera permission
     * errors.
     */
    private View mErrorContainer;

    /**
     * Leaves the transaction unset; a later setTransaction call has to provide one.
     */
    public static TransactionDetailFragment newInstance() {
        return new TransactionDetailFragment();
    }

    /**
     * Stores the transaction in the arguments, which onActivityCreated reads when there is no
     * saved state.
     */
    public static TransactionDetailFragment newInstance(SFTransaction tx) {
        TransactionDetailFragment f = new TransactionDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TRANSACTION, tx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout and caches its views; all tappable rows share mOnClickListener, which
     * tells them apart by view id. The map itself is added later as a child fragment in
     * showLocation.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transaction_detail_fragment, container, false);

        mAmountView = (TextView) v.findViewById(R.id.transaction_amount);
        mTagView = (TextView) v.findViewById(R.id.transaction_tag);
        mCategoryView = (TextView) v.findViewById(R.id.transaction_category);
        mCategoryView.setOnClickListener(mOnClickListener);
        mCategoryWarningView = (TextView) v.findViewById(R.id.transaction_category_warning);
        mBreakdownView = v.findViewById(R.id.transaction_breakdown);
        mBreakdownLabelView = (TextView) v.findViewById(R.id.transaction_breakdown_label);
        mBreakdownTextView = (TextView) v.findViewById(R.id.transaction_breakdown_text);
        mMemoView = (TextView) v.findViewById(R.id.transaction_memo);
        mMemoView.setOnClickListener(mOnClickListener);
        mMemoView.setOnLongClickListener(mOnLongClickListener);
        mSpendFromView = (ViewGroup) v.findViewById(R.id.transaction_spend_from);
        mSpendFromView.setOnClickListener(mOnClickListener);
        mGoalView = (TextView) v.findViewById(R.id.transaction_goal);
        mDocumentView = v.findViewById(R.id.transaction_document);
        mDocumentView.setOnClickListener(mOnClickListener);
        mDocumentMenuView = v.findViewById(R.id.document_menu);
        mDocumentMenuView.setOnClickListener(mOnClickListener);
        mNoAddressView = (TextView) v.findViewById(R.id.transaction_no_address);
        mNoAddressView.setOnClickListener(mOnClickListener);
        mMapView = (ViewGroup) v.findViewById(R.id.transaction_map);

        mErrorContainer = container;

        return v;
    }

    /**
     * Picks the transaction source, renders it, then builds the message helpers, toolbar menu and
     * document popup; the zappers and popup exist only after this method returns.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records a screen view with an empty category and the screen name TransactionDetail.
        Analytics.with(getActivity()).screen("", "TransactionDetail");

        // First creation reads the arguments; on recreation the saved state also brings back the
        // pending photo location from an earlier camera launch.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                mTransaction = args.getParcelable(EXTRA_TRANSACTION); 
            }
        } else {
            mTransaction = savedInstanceState.getParcelable(EXTRA_TRANSACTION);
            mTempImageUri = savedInstanceState.getParcelable(EXTRA_TEMP_IMAGE_URI);
        }

        // Safe when mTransaction is null, because onTransactionUpdated renders nothing in that
        // case.
        onTransactionUpdated(mTransaction);

        mSuccessZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).
                build();
        mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).
                build();

        Toolbar toolbar = getToolbar();

        // The click listener is attached before the menu is inflated; both toolbar items are
        // handled in mOnToolbarMenuItemClickListener.
        toolbar.setOnMenuItemClickListener(mOnToolbarMenuItemClickListener);
        toolbar.inflateMenu(R.menu.transaction_detail);

        toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

        toolbar.setTitle(R.string.empty);

        mDocumentPopupMenu = new TypefacePopupMenu(getActivity(), mDocumentMenuView);
        mDocumentPopupMenu.inflate(R.menu.document_attachment);
        mDocumentPopupMenu.setOnMenuItemClickListener(mDocumentMenuItemClickListener);
    }

    /**
     * Saves the current, possibly edited, transaction instead of the original argument, so edits
     * survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_TRANSACTION, mTransaction);
        outState.putParcelable(EXTRA_TEMP_IMAGE_URI, mTempImageUri);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
        case PICK_DESCRIPTION:
            onPickDescriptionResult(result, data);
            break;

        case PICK_CATEGORY:
            onPickCategoryResult(result, data);
            break;

        case PICK_MEMO:
            onPickMemoResult(result, data);
            break;

        case PICK_GOAL:
            onPickGoalResult(result, data);
            break;

        case PICK_LOCATION:
            onPickLocationResult(result, data);
            break;

        case PICK_MAP_ACTION:
            onPickMapActionResult(result, data);
            break;

        case PICK_MEMO_ACTION:
            onPickMemoActionResult(result, data);
            break;

        case PICK_PHOTO_ACTION:
            onPickPhotoActionResult(result, data);
            break;

        case PICK_ATTACH_ACTION:
            onPickAttachActionResult(result, data);
            break;

        case PICK_CAPTURE:
            onPickCaptureResult(result, data);
            break;

        case PICK_IMAGE:
            onPickImageResult(result, data);
            break;

        case PICK_DOCUMENT:
            onPickDocumentResult(result, data);
            break;

        case VIEW_PHOTO:
            onViewPhotoResult(result, data);
            break;

        default:
            super.onActivityResult(request, result, data);
            break;
        }
    }

    /**
     * Bus subscription and the download receiver are registered here and removed in onPause, so
     * the event methods and the receiver run only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        BusProvider.register(this);

        getActivity().registerReceiver(mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.unregister(this);

        // Must stay paired with the registration in onResume, because unregisterReceiver throws
        // when the receiver is not registered.
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Stores the grant results through PermissionUtils, then for the camera request either starts
     * the capture or shows an error naming whichever permission is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtils.setResults(getActivity(), permissions, grantResults);

        switch (requestCode) {
        case CAMERA_PERMISSIONS_REQUEST_CODE:
            if (PermissionUtils.hasCameraAndStoragePermissions(getContext())) {
                captureImage();
            } else {
                showCameraPermissionError();
            }
            break;
        }
    }

    /**
     * Ignores null and transactions equal to the current one, so redraws and the instant-transfer
     * fetch in onTransactionUpdated happen only on a real change.
     */
    public void setTransaction(SFTransaction tx) {
        // Make sure this isn't stale.
        if (tx != null && !tx.equals(mTransaction)) {
            mTransaction = tx;
            onTransactionUpdated(mTransaction);
        }
    }

    public SFTransaction getTransaction() {
        return mTransaction;
    }

    /**
     * Placeholder loads leave the progress bar running; only a real image hides it.
     */
    @Override
    protected void onHeaderImageLoaded(Uri uri, boolean placeholder) {
        if (!placeholder) {
            hideProgressBar();
        }
    }

    /**
     * The error message is shown for placeholder failures too; only the progress bar depends on
     * the flag.
     */
    @Override
    protected void onHeaderImageFailed(Uri uri, boolean placeholder) {
        if (!placeholder) {
            hideProgressBar();
        }

        mErrorZapper.zap(R.string.error_failed_to_load_attachment);
    }

    /**
     * Redraws every section from tx. For instant transactions it also shows the contact face and
     * asks the transfer service for the transfer, whose reply reaches onInstantTransferFetched
     * through the bus to fill in the contact.
     */
    private void onTransactionUpdated(SFTransaction tx) {
        if (tx != null) {
            if (tx.isInstant()) {
                setContactFaceVisibility(View.VISIBLE);

                Intent serviceIntent = new Intent(getActivity(), 
                        InstantTransferManagerIntentService.class);
                serviceIntent.setAction("com.drabelor.action.GET_TRANSFER");
                serviceIntent.putExtra("com.drabelor.extra.TRANSFER_ID",
                        tx.getArrowayId());
                getActivity().startService(serviceIntent);
            }

            showTimestamp(tx);
            showDescription(tx);
            showAmount(tx);
            showTag(tx);
            showCategory(tx);
            showCategoryWarning(tx);
            showAmountBreakdown(tx);
            showMemo(tx);
            showSpendFrom(tx);
            showLocation(tx);
        }
    }

    /**
     * The list must not be null. Each image or document found replaces the one shown before it, so
     * the last asset of each kind wins; an empty list clears a shown header photo and hides the
     * document row.
     */
    public void setAttachments(List<SFAsset> fileAttachments) {
        boolean foundImage = false;
        boolean foundDocument = false;

        for (SFAsset fileAttachment : fileAttachments) {
            switch (fileAttachment.getContentType()) {
            case IMAGE:
                // We only show one image.
                foundImage = true;
                showPhotoAttachment(fileAttachment);
                break;

            case DOCUMENT:
                // We only show one document.
                foundDocument = true;
                showDocumentAttachment(fileAttachment);
                break;

            default:
                break;
            }
        }

        if (!foundImage && hasHeaderImage()) {
            // Previously there was an image, clear it, so the header no longer opens it.
            mPhoto = null;
            clearHeaderImage();
        }

        // Clearing mDocument together with hiding the row keeps downloadDocument and the remove
        // action from acting on a document that is no longer listed.
        if (!foundDocument)  {
            mDocument = null;
            mDocumentView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the header only when no header image is set or a different photo arrives, so
     * repeated identical lists don't restart the load; the progress bar shown here is hidden by
     * onHeaderImageLoaded or onHeaderImageFailed.
     */
    private void showPhotoAttachment(@NonNull SFAsset photo) {
        if (!hasHeaderImage() || !photo.equals(mPhoto)) {
            mPhoto = photo;

            setHeaderImage(photo.getUri());
            showProgressBar();
        }
    }

    /**
     * Checks visibility first, so mDocument is compared only while the row is visible and may
     * still be null when the row is hidden.
     */
    private void showDocumentAttachment(@NonNull SFAsset document) {
        if (mDocumentView.getVisibility() != View.VISIBLE || !mDocument.equals(document)) {
            mDocument = document;

            mDocumentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the device clock setting: the H:mm pattern gives 14:30 where h:mm aa gives 2:30 PM,
     * and zzz adds the short time zone name.
     */
    private void showTimestamp(SFTransaction tx) {
        final FastDateFormat formatter;
        if (DateFormat.is24HourFormat(getActivity())) {
            formatter = DateFormatter.getFormatterWithFormat("MMMM d, H:mm zzz");
        } else {
            formatter = DateFormatter.getFormatterWithFormat("MMMM d, h:mm aa zzz");
        }

        setSubtitle(formatter.format(tx.getDateRecorded()));
    }

    private void showDescription(SFTransaction tx) {
        setTitle(tx.getDisplayDescription());
    }

    /**
     * Credits and debits differ in text format and theme color; the content description wraps the
     * plain formatted amount in a credit or debit phrase for accessibility.
     */
    private void showAmount(SFTransaction tx) {
        SFAmount amount = tx.getAmount();

        if (tx.isCredit()) {
            mAmountView.setText(amount.formatAsCredit(true));
            mAmountView.setTextColor(ThemeUtils.getColor(getActivity(), R.attr.textColorCredit));
            mAmountView.setContentDescription(getString(R.string.credit_description, 
                    amount.format(true)));
        } else {
            mAmountView.setText(amount.format(true));
            mAmountView.setTextColor(ThemeUtils.getColor(getActivity(), R.attr.textColorDebit));
            mAmountView.setContentDescription(getString(R.string.debit_description, 
                    amount.format(true)));
        }
    }

    /**
     * A held transaction shows the pending tag even when it is also instant, because the hold
     * check comes first.
     */
    private void showTag(SFTransaction tx) {
        if (tx.isHold()) {
            mTagView.setText(R.string.transaction_flag_pending);
            mTagView.setVisibility(View.VISIBLE);
        } else if (tx.isInstant()) {
            mTagView.setText(R.string.transaction_flag_instant);
            mTagView.setVisibility(View.VISIBLE);
        } else {
            mTagView.setVisibility(View.GONE);
        }
    }

    private void showCategory(SFTransaction tx) {
        mCategoryView.setText(tx.getCategory().getName());
    }

    /**
     * TextUtils.isEmpty treats null and empty alike, so either one hides the warning row.
     */
    private void showCategoryWarning(SFTransaction tx) {
        String warning = tx.getCategoryWarning(getResources());
        if (!TextUtils.isEmpty(warning)) {
            mCategoryWarningView.setText(warning);
            mCategoryWarningView.setVisibility(View.VISIBLE);
        } else {
            mCategoryWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one breakdown, chosen in the order tip, fees, cashback; for a tip the string
     * receives the base, the tip and the tip percentage, and each case sets its own label color.
     */
    private void showAmountBreakdown(SFTransaction tx) {
        SFAmount base = tx.getBase();

        if (tx.hasTip()) {
            SFAmount tip = tx.getTip();

            mBreakdownLabelView.setText(R.string.transaction_flag_tip);
            mBreakdownLabelView.setTextColor(getResources().getColor(R.color.dark));
            mBreakdownTextView.setText(getString(R.string.breakdown_tip, 
                    base.format(false), tip.format(false), tx.getTipPercent()));
            mBreakdownView.setVisibility(View.VISIBLE);

        } else if (tx.hasFees()) {
            SFAmount fees = tx.getFees();

            mBreakdownLabelView.setText(R.string.transaction_flag_fee);
            mBreakdownLabelView.setTextColor(getResources().getColor(R.color.alert));
            mBreakdownTextView.setText(getString(R.string.breakdown_fee,
                    base.format(false), fees.format(false)));
            mBreakdownView.setVisibility(View.VISIBLE);

        } else if (tx.hasCashback()) {
            SFAmount cashback = tx.getCashback();

            mBreakdownLabelView.setText(R.string.transaction_flag_cash);
            mBreakdownLabelView.setTextColor(getResources().getColor(R.color.credit));
            mBreakdownTextView.setText(getString(R.string.breakdown_cash,
                    base.format(false), cashback.format(false)));
            mBreakdownView.setVisibility(View.VISIBLE);

        } else {
            mBreakdownView.setVisibility(View.GONE);
        }
    }

    /**
     * Without a memo a default prompt is shown in the secondary text color, so the row still
     * invites a tap.
     */
    private void showMemo(SFTransaction tx) {
        if (tx.hasMemo()) {
            mMemoView.setText(tx.getMemoSpannable(getActivity()));
            mMemoView.setTextColor(ThemeUtils.getColor(getActivity(), R.attr.textColorMemo));
        } else {
            mMemoView.setText(R.string.transaction_detail_default_memo);
            mMemoView.setTextColor(ThemeUtils.getColor(getActivity(), R.attr.textColorSecondary));
        }
    }

    /**
     * Credits hide the row. An empty goal id shows the Safe-to-Spend label, a goal id missing from
     * the session hides the row, and a known goal shows its name with its color string, for
     * example #FF8800, parsed by Color.parseColor.
     */
    private void showSpendFrom(SFTransaction tx) {
        if (tx.isCredit()) {
            mSpendFromView.setVisibility(View.GONE);
        } else {
            String goalId = tx.getGoalId();
            if (TextUtils.isEmpty(goalId)) {
                mGoalView.setText(R.string.safe_to_spend_label);
                mGoalView.setTextColor(getResources().getColor(R.color.simple_blue));

                mSpendFromView.setVisibility(View.VISIBLE);
            } else {
                SFGoal goal = getGoal(goalId);

                if (goal == null) {
                    mSpendFromView.setVisibility(View.GONE);
                } else {
                    mGoalView.setText(goal.getName());
                    mGoalView.setTextColor(Color.parseColor(goal.getColor()));

                    mSpendFromView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Without an address the map is hidden and the no-address prompt, which opens the location
     * editor, is shown. Otherwise the child map fragment is reused if present and added once if
     * not, then given the address and the shared click listener, whose R.id.map case opens the
     * location action dialog.
     */
    private void showLocation(SFTransaction tx) {
        Address location = tx.getAddress();

        if (location == null) {
            mMapView.setVisibility(View.GONE);
            mNoAddressView.setVisibility(View.VISIBLE);
        } else {
            FragmentManager fm = getChildFragmentManager();

            AddressMapFragment f = (AddressMapFragment) fm.findFragmentById(R.id.transaction_map);
            if (f == null) {
                f = AddressMapFragment.newInstance(location);

                FragmentTransaction txn = fm.beginTransaction();
                txn.add(R.id.transaction_map, f);
                // commitAllowingStateLoss lets the add go through even after state was saved, at
                // the cost of the add not being recorded in that saved state.
                txn.commitAllowingStateLoss();
            }

            f.setAddress(location);
            f.setOnClickListener(mOnClickListener);

            mMapView.setVisibility(View.VISIBLE);
            mNoAddressView.setVisibility(View.GONE);
        }
    }

    /**
     * The edit handlers below share one pattern: ignore non-OK results, report the edit, read the
     * extra, set one field on an editor and pass it to apply.
     */
    private void onPickDescriptionResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            analyticsTrack(ANALYTICS_FIELD_DESCRIPTION, ANALYTICS_ACTION_UPDATE);

            String description = data.getStringExtra(
                    "com.drabelor.extra.DESCRIPTION");

            SFTransaction.Editor editor = mTransaction.edit();
            editor.setDescription(description);
            apply(editor);
        }
    }

    private void onPickCategoryResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            analyticsTrack(ANALYTICS_FIELD_CATEGORY, ANALYTICS_ACTION_UPDATE);

            SFCategory category = data.getParcelableExtra("com.drabelor.extra.CATEGORY");

            SFTransaction.Editor editor = mTransaction.edit();
            editor.setCategory(category);
            apply(editor);
        }
    }

    private void onPickMemoResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            analyticsTrack(ANALYTICS_FIELD_MEMO, ANALYTICS_ACTION_UPDATE);

            String memo = data.getStringExtra("com.drabelor.extra.MEMO");

            SFTransaction.Editor editor = mTransaction.edit();
            editor.setMemo(memo);
            apply(editor);
        }
    }

    /**
     * A null goal extra yields a null goal id, which the rest of the class treats as spending from
     * Safe-to-Spend.
     */
    private void onPickGoalResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            analyticsTrack(ANALYTICS_FIELD_GOAL, ANALYTICS_ACTION_UPDATE);

            SFGoal goal = data.getParcelableExtra("com.drabelor.result.SELECTED_GOAL");
            String goalId = (goal == null) ? null : goal.getId();

            // apply() replaces mTransaction, so keep the previous goal for the comparison.
            String originalGoalId = mTransaction.getGoalId();

            SFTransaction.Editor editor = mTransaction.edit();
            editor.setGoalId(goalId);
            apply(editor);

            // TextUtils.equals treats two nulls as equal, so moving from null to a goal id
            // invalidates the balance while choosing the same goal again does not.
            if (!TextUtils.equals(originalGoalId, goalId)) {
                SafeToSpendFragment.invalidateBalance();
            }
        }
    }

    private void onPickLocationResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            analyticsTrack(ANALYTICS_FIELD_LOCATION, ANALYTICS_ACTION_UPDATE);

            Address address = data.getParcelableExtra("com.drabelor.extra.ADDRESS");

            SFTransaction.Editor editor = mTransaction.edit();
            editor.setAddress(address);
            apply(editor);
        }
    }

    /**
     * A missing WHICH extra gives -1, which matches no case and does nothing. Index 0 opens an
     * external map for the address, with a toast when no app handles it, 1 opens the location
     * editor and 2 clears the address.
     */
    private void onPickMapActionResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            switch (data.getIntExtra("com.drabelor.extra.WHICH", -1)) {
            case 0:
                try {
                    ActivityUtils.startForAddress(getActivity(), mTransaction.getAddress());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), 
                            R.string.error_no_activity_to_handle_geo_intent, 
                            Toast.LENGTH_LONG).show();
                }
                break;

            case 1:
                Intent intent = new Intent(getActivity(), EditLocationActivity.class);
                intent.putExtra("com.drabelor.extra.ADDRESS", mTransaction.getAddress());
                startActivityForResult(intent, PICK_LOCATION);
                break;

            case 2:
                analyticsTrack(ANALYTICS_FIELD_LOCATION, ANALYTICS_ACTION_REMOVE);

                SFTransaction.Editor editor = mTransaction.edit();
                editor.setAddress(null);
                apply(editor);
                break;
            }
        }
    }

    /**
     * Index 0 copies the memo to the clipboard under the label Memo and confirms it; index 1
     * clears the memo through apply.
     */
    private void onPickMemoActionResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            switch (data.getIntExtra("com.drabelor.extra.WHICH", -1)) {
            case 0:
                ClipboardManager cm = (ClipboardManager) getActivity().
                        getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("Memo", mTransaction.getMemo()));

                mSuccessZapper.zap(R.string.success_copied_text_to_clipboard);
                break;

            case 1:
                analyticsTrack(ANALYTICS_FIELD_MEMO, ANALYTICS_ACTION_REMOVE);

                SFTransaction.Editor editor = mTransaction.edit();
                editor.setMemo(null);
                apply(editor);
                break;
            }
        }
    }

    /**
     * Requires a data intent, so a result without extras is ignored.
     */
    private void onPickPhotoActionResult(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            int which = data.getIntExtra("com.drabelor.extra.WHICH", -1);
            switch (which) {
            case REMOVE_IMAGE:
                removeImage();
                break;

            default:
                break;
            }
        }
    }

    /**
     * For the camera, capture starts at once when both camera and storage are granted; if
     * PermissionUtils reports either as silently denied an error is shown instead of prompting,
     * and otherwise the missing permissions are requested, which resumes in
     * onRequestPermissionsResult.
     */
    private void onPickAttachActionResult(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            int which = data.getIntExtra("com.drabelor.extra.WHICH", -1);
            switch (which) {
            case ATTACH_CAMERA:
                if (PermissionUtils.hasCameraAndStoragePermissions(getContext())) {
                    captureImage();
                } else if (cameraPermissionsAreSilentlyDenied()) {
                    showCameraPermissionError();
                } else {
                    requestCameraPermissions();
                }
                break;

            case ATTACH_IMAGE:
                pickImage();
                break;

            case ATTACH_DOCUMENT:
                pickDocument();
                break;

            default:
                break;
            }
        }
    }

    /**
     * The camera writes to the location chosen in captureImage, so the data intent is unused; the
     * file is shown at once as a temporary header, announced to the media scanner, and then handed
     * to processImage.
     */
    private void onPickCaptureResult(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            analyticsTrack(ANALYTICS_FIELD_PHOTO, ANALYTICS_ACTION_UPDATE);

            setTemporaryHeaderImage(mTempImageUri);
            getActivity().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mTempImageUri));

            processImage();
        }
    }

    /**
     * The picked image becomes the processing source by being stored in mTempImageUri before
     * processImage reads it; a result with no URI shows an error instead.
     */
    private void onPickImageResult(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                mErrorZapper.zap(R.string.attach_error_file);
            } else {
                analyticsTrack(ANALYTICS_FIELD_PHOTO, ANALYTICS_ACTION_UPDATE);

                setTemporaryHeaderImage(uri);

                mTempImageUri = uri;
                processImage();
            }
        }
    }

    /**
     * Documents skip processing and are uploaded straight from the picked URI.
     */
    private void onPickDocumentResult(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                mErrorZapper.zap(R.string.attach_error_file);
            } else {
                analyticsTrack(ANALYTICS_FIELD_DOCUMENT, ANALYTICS_ACTION_UPDATE);

                Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
                intent.setAction("com.drabelor.action.UPDATE_ATTACHMENT");
                intent.putExtra("com.drabelor.extra.TRANSACTION_ID",
                        mTransaction.getId());
                intent.putExtra("com.drabelor.extra.ATTACHMENT_URI", uri);
                getActivity().startService(intent);
            }
        }
    }

    private void onViewPhotoResult(int result, Intent data) {
        switch (result) {
        case 1:
            // The photo viewer asked to remove the photo.
            removeImage();
            break;
        }
    }

    /**
     * Names the capture file after the transaction id, so id abc gives abc.jpg in the public
     * pictures directory; when MediaUtils returns no directory the capture does not start and an
     * error is shown.
     */
    private void captureImage() {
        Uri picturesDir = MediaUtils.externalPublicDir(Environment.DIRECTORY_PICTURES);
        if (picturesDir != null) {
            mTempImageUri = Uri.withAppendedPath(picturesDir, mTransaction.getId() + ".jpg");
            Intent intent = MediaUtils.captureImageIntent(getActivity(), mTempImageUri);
            startActivityForResult(intent, PICK_CAPTURE);
        } else {
            mErrorZapper.zap(getString(R.string.attach_error_capture));
        }
    }

    /**
     * Limits the picker to JPEG images.
     */
    private void pickImage() {
        Intent intent = MediaUtils.pickMediaIntent(getActivity(), "image/jpeg");
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Limits the picker to PDF documents.
     */
    private void pickDocument() {
        Intent intent = MediaUtils.pickMediaIntent(getActivity(), "application/pdf");
        startActivityForResult(intent, PICK_DOCUMENT);
    }

    /**
     * origTx is captured before setTransaction replaces mTransaction, because both service
     * requests need the original. The screen is redrawn first, then a goal-association request
     * carrying the old and new goal ids is started, followed by the full update request carrying
     * the original, the modified copy and the editor.
     */
    private void apply(SFTransaction.Editor editor) {
        SFTransaction origTx = mTransaction;
        SFTransaction modifiedTx = new SFTransaction.Builder(origTx, editor).build();
        setTransaction(modifiedTx);

        Intent goalIntent = new Intent(getActivity(), TransactionManagerIntentService.class);
        goalIntent.setAction("com.drabelor.action.UPDATE_GOAL_ASSOCIATION");
        goalIntent.putExtra("com.drabelor.extra.TRANSACTION", modifiedTx);
        goalIntent.putExtra("com.drabelor.extra.FROM_GOAL_ID", 
                origTx.getGoalId());
        goalIntent.putExtra("com.drabelor.extra.TO_GOAL_ID", 
                modifiedTx.getGoalId());
        getActivity().startService(goalIntent);

        Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
        intent.setAction("com.drabelor.action.UPDATE_TRANSACTION");
        intent.putExtra("com.drabelor.extra.ORIGINAL_TRANSACTION", origTx);
        intent.putExtra("com.drabelor.extra.MODIFIED_TRANSACTION", modifiedTx);
        intent.putExtra("com.drabelor.extra.TRANSACTION_EDITOR", editor);
        getActivity().startService(intent);
    }

    /**
     * Returns null when there is no session or the session has no goal with that id.
     */
    private SFGoal getGoal(String goalId) {
        SFGoal goal = null;

        Session session = SessionManager.getSession(getActivity());
        if (session != null) {
            goal = session.getSessionData().getGoal(goalId);
        }

        return goal;
    }

    /**
     * Environment.DIRECTORY_DOCUMENTS exists from KitKat on, so older releases fall back to the
     * Downloads directory.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getDocumentsDest() {
        return CompatibilityUtils.isAtLeast(Build.VERSION_CODES.KITKAT) ? 
                Environment.DIRECTORY_DOCUMENTS : 
                Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * Disables the document row before enqueueing so repeated taps don't queue duplicate
     * downloads; mDownloadReceiver enables it again. The file is saved under the app name in the
     * public documents directory, with the transaction description as the notification title.
     */
    private void downloadDocument() {
        if (mDocument != null) {
            mDocumentView.setEnabled(false);

            mSuccessZapper.zap(R.string.attach_download_started);

            DownloadManager manager = (DownloadManager) getActivity().
                    getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(mDocument.getUri());
            request.setDestinationInExternalPublicDir(getDocumentsDest(), 
                    getString(R.string.app_name));
            request.setTitle(mTransaction.getDisplayDescription());
            request.setDescription(getString(R.string.attach_document_attachment));
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            manager.enqueue(request);
        }
    }

    /**
     * Only requests deletion of mPhoto; the header is cleared later, when setAttachments receives
     * a list without an image.
     */
    private void removeImage() {
        analyticsTrack(ANALYTICS_FIELD_PHOTO, ANALYTICS_ACTION_REMOVE);

        Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
        intent.setAction("com.drabelor.action.DELETE_ATTACHMENT");
        intent.putExtra("com.drabelor.extra.ATTACHMENT", mPhoto);
        getActivity().startService(intent);
    }

    /**
     * One listener for every tappable view, dispatched by view id; each case opens a picker or
     * dialog whose answer comes back through onActivityResult under the matching request code.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.transaction_category:
                Intent intent = new Intent(getActivity(), CategoryPickerActivity.class);
                intent.putExtra("com.drabelor.extra.CATEGORY", 
                        mTransaction.getCategory());
                startActivityForResult(intent, PICK_CATEGORY);
                break;

            case R.id.transaction_memo:
                intent = new Intent(getActivity(), PickTransactionMemoActivity.class);
                intent.putExtra("com.drabelor.extra.TRANSACTION", mTransaction);
                startActivityForResult(intent, PICK_MEMO);
                break;

            // Passes the current goal, or a Safe-to-Spend item when no goal matches, as the
            // preselected entry; the choice returns through onPickGoalResult.
            case R.id.transaction_spend_from:
                intent = new Intent(getActivity(), GoalPickerActivity.class);
                intent.putExtra("com.drabelor.extra.SHOW_STS", true);

                SFGoal goal = getGoal(mTransaction.getGoalId());
                GoalPickerItem item = GoalPickerItem.withGoalOrSafeToSpend(getActivity().getResources(), goal);
                intent.putExtra("com.drabelor.result.SELECTED_ITEM", item);
                startActivityForResult(intent, PICK_GOAL);
                break;

            case R.id.transaction_document:
                downloadDocument();
                break;

            case R.id.document_menu:
                mDocumentPopupMenu.show();
                break;

            case R.id.transaction_no_address:
                intent = new Intent(getActivity(), EditLocationActivity.class);
                intent.putExtra("com.drabelor.extra.ADDRESS", mTransaction.getAddress());
                startActivityForResult(intent, PICK_LOCATION);
                break;

            // The dialog targets this fragment with PICK_MAP_ACTION, so its choice comes back to
            // onActivityResult and then onPickMapActionResult.
            case R.id.map:
                PickerAlertDialogFragment dialog = PickerAlertDialogFragment.newInstance();
                dialog.setItems(R.array.transaction_location_action_choices);
                dialog.setTargetFragment(TransactionDetailFragment.this, PICK_MAP_ACTION);
                dialog.show(getFragmentManager(), DIALOG_LOCATION);
                break;
            }
        }
    };

    /**
     * Casts the host to BaseFragmentActivity, so this fragment must be hosted by one.
     */
    private final View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((BaseFragmentActivity) getActivity()).navigateUp();
        }
    };

    /**
     * Returns false for unknown items so other handlers can still take them.
     */
    private final Toolbar.OnMenuItemClickListener mOnToolbarMenuItemClickListener = 
            new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = true;

            switch (item.getItemId()) {
            case R.id.menu_item_support:
                // Builds a support attachment from the current transaction and hands it to the
                // support actions.
                SFSupportAttachment attachment = new SFSupportAttachment.Builder(mTransaction).build();
                CustomerSupportUtils.showSupportActions(getActivity(), null, attachment);
                break;

            case R.id.menu_item_attach:
                PickerAlertDialogFragment dialog = PickerAlertDialogFragment.newInstance();
                dialog.setItems(R.array.attach_items);
                dialog.setTargetFragment(TransactionDetailFragment.this, PICK_ATTACH_ACTION);
                dialog.show(getFragmentManager(), DIALOG_ATTACH);
                break;

            default:
                handled = false;
                break;
            }

            return handled;
        }
    };

    /**
     * Removal only starts the delete request; the row disappears when a later setAttachments call
     * lists no document. The method returns false for every item.
     */
    private PopupMenu.OnMenuItemClickListener mDocumentMenuItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
            case R.id.menu_item_remove_document:
                analyticsTrack(ANALYTICS_FIELD_DOCUMENT, ANALYTICS_ACTION_REMOVE);

                Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
                intent.setAction("com.drabelor.action.DELETE_ATTACHMENT");
                intent.putExtra("com.drabelor.extra.ATTACHMENT", mDocument);
                getActivity().startService(intent);
                break;
            }

            return false;
        }
    };

    /**
     * Offers memo actions only when a memo exists; otherwise it returns false and leaves the press
     * unconsumed.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;

            switch (view.getId()) {
            case R.id.transaction_memo:
                if (mTransaction != null && mTransaction.hasMemo()) {
                    PickerAlertDialogFragment dialog = PickerAlertDialogFragment.newInstance();
                    dialog.setItems(R.array.transaction_memo_action_choices);
                    dialog.setTargetFragment(TransactionDetailFragment.this, PICK_MEMO_ACTION);
                    dialog.show(getFragmentManager(), DIALOG_MEMO);

                    handled = true;
                }
                break;
            }

            return handled;
        }
    };

    /**
     * Reacts to any completed download, not only the one started here, by enabling the document
     * row again.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDocumentView.setEnabled(true);
        }
    };

    /**
     * Opens the viewer on the current photo with the transaction description as title; removal
     * requested by the viewer returns through onViewPhotoResult.
     */
    @Override
    protected void onHeaderClick() {
        if (mPhoto != null) {
            Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
            intent.setData(mPhoto.getUri());
            intent.putExtra("com.drabelor.extra.TITLE", mTransaction.getDisplayDescription());
            startActivityForResult(intent, VIEW_PHOTO);
        }
    }

    /**
     * Returns true only when a photo is shown and the removal dialog was opened.
     */
    @Override
    protected boolean onHeaderLongClick() {
        boolean handled = false;

        if (mPhoto != null) {
            PickerAlertDialogFragment dialog = PickerAlertDialogFragment.newInstance();
            dialog.setItems(R.array.transaction_photo_action_choices);
            dialog.setTargetFragment(TransactionDetailFragment.this, PICK_PHOTO_ACTION);
            dialog.show(getFragmentManager(), DIALOG_PHOTO);

            handled = true;
        }

        return handled;
    }

    /**
     * Sends the whole transaction to the description editor, whose result returns through
     * onPickDescriptionResult.
     */
    @Override
    protected void onTitleBarClick() {
        Intent intent = new Intent(getActivity(), PickTransactionDescriptionActivity.class);
        intent.putExtra("com.drabelor.extra.TRANSACTION", mTransaction);
        startActivityForResult(intent, PICK_DESCRIPTION);
    }

    /**
     * Bus reply to the fetch started in onTransactionUpdated for instant transactions; the contact
     * id fills the contact face made visible there.
     */
    @Subscribe
    public void onInstantTransferFetched(
            InstantTransferEvents.FetchTransferCompleted completed) {
        SFInstantTransfer transfer = completed.getTransfer();

        setContactId(transfer.getContactId());
    }

    /**
     * Bus reply to processImage; on success it uploads mTempImageUri, which by then points at the
     * processed file.
     */
    @Subscribe
    public void onImageProcessed(ImageEvents.ImageProcessCompleted completed) {
        if (completed.isSuccess()) {
            uploadImage();
        } else {
            mErrorZapper.zap(R.string.attach_error_file);
        }
    }

    /**
     * Reads mTempImageUri as the source before overwriting it with the destination, so this order
     * must hold: for id abc a captured abc.jpg becomes the source and abc_processed.jpg the
     * destination. The image is capped at IMAGE_MAX_DIMEN and its orientation normalized.
     */
    private void processImage() {
        Intent intent = new Intent(getActivity(), ImageManagerIntentService.class);
        intent.setAction("com.drabelor.action.PROCESS_IMAGE");
        intent.putExtra("com.drabelor.extra.MAX_DIMEN", IMAGE_MAX_DIMEN);
        intent.putExtra("com.drabelor.extra.NORMALIZE_ORIENTATION", true);
        intent.putExtra("com.drabelor.extra.SOURCE_URI", mTempImageUri);

        Uri picturesDir = MediaUtils.externalPublicDir(Environment.DIRECTORY_PICTURES);
        mTempImageUri = Uri.withAppendedPath(picturesDir, mTransaction.getId() + "_processed.jpg");
        intent.putExtra("com.drabelor.extra.DESTINATION_URI", mTempImageUri);

        getActivity().startService(intent);

        // Until we upload the image start a loading animation.
        showProgressBar();
    }

    /**
     * Uses the same attachment update action as documents, with the processed file as the
     * attachment.
     */
    private void uploadImage() {
        Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
        intent.setAction("com.drabelor.action.UPDATE_ATTACHMENT");
        intent.putExtra("com.drabelor.extra.TRANSACTION_ID",
                mTransaction.getId());
        intent.putExtra("com.drabelor.extra.ATTACHMENT_URI", mTempImageUri);
        getActivity().startService(intent);
    }

    /**
     * Asks only for the permissions not yet granted; the answer arrives in
     * onRequestPermissionsResult under CAMERA_PERMISSIONS_REQUEST_CODE.
     */
    private void requestCameraPermissions() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        String[] fordenied = PermissionUtils.getUngrantedPermissions(getContext(), permissions);
        requestPermissions(fordenied, CAMERA_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * True when either permission is reported as silently denied.
     */
    private boolean cameraPermissionsAreSilentlyDenied() {
        boolean cameraDenied = PermissionUtils.isSilentlyDenied(getActivity(), Manifest.permission.CAMERA);
        boolean storageDenied = PermissionUtils.isSilentlyDenied(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return cameraDenied || storageDenied;
    }

    /**
     * Names both permissions when both are missing, camera alone when only it is missing, and
     * storage otherwise; the silently-denied flag is passed on to makePermissionError.
     */
    private void showCameraPermissionError() {
        boolean hasCameraPermission = PermissionUtils.hasCameraPermission(getContext());
        boolean hasWritePermission = PermissionUtils.hasWriteExternalStoragePermission(getContext());

        int message;

        if (!hasCameraPermission && !hasWritePermission) {
            message = R.string.error_permission_camera_and_storage;
        } else if (!hasCameraPermission) {
            message = R.string.error_permission_camera;
        } else {
            message = R.string.error_permission_storage_photo;
        }

        PermissionUtils.makePermissionError(getContext(), mErrorContainer,
                message, cameraPermissionsAreSilentlyDenied()).show();
    }

    /**
     * Sends a transactionEdit event with the transaction id, field and action; it reads
     * getTransaction, so a transaction must be set before any edit is reported.
     */
    private void analyticsTrack(String field, String action) {
        Properties properties = new Properties();
        properties.put("transactionId", getTransaction().getId());
        properties.put("field", field);
        properties.put("action", action);
        Analytics.with(getActivity()).track("transactionEdit", properties);
    }
}
