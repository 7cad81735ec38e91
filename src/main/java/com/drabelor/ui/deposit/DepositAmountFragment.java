/*
 * Drives the amount step of a check deposit. It embeds an amount picker bounded by the static
 * deposit minimum and maximum, requests daily velocity and maturity from a service on each resume,
 * and listens on the bus for those results, the pending deposit, and the picker's amount and error
 * events. A velocity result lowers the picker's maximum and fills the secondary header, and
 * maturity decides whether a chosen amount leads to camera capture or to a hold dialog. Camera
 * permission uses two request codes, so the result handler knows whether to only report a denial
 * or to also open capture.
 */
package com.drabelor.ui.deposit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.DepositHoldDialogFragment;
import com.drabelor.data.SFCheckDeposit;
import com.drabelor.data.SFDepositMaturity;
import com.drabelor.data.SFDepositVelocity;
import com.drabelor.event.BusProvider;
import com.drabelor.event.DepositEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.service.DepositManagerIntentService;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.ui.support.SupportConversationCreationActivity;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

public class DepositAmountFragment extends Fragment {
    /**
     * These Bundle keys carry the last velocity and maturity, saved in onSaveInstanceState and
     * restored in onActivityCreated.
     */
    private final static String PARAM_DEPOSIT_MATURITY = "com.drabelor.extra.DEPOSIT_MATURITY";
    private final static String PARAM_DEPOSIT_VELOCITY = "com.drabelor.extra.DEPOSIT_VELOCITY";

    /**
     * This is the code for the prompt made on resume; a result under it only reports a denial and
     * never starts capture.
     */
    private static final int INITIAL_CAMERA_PERMISSION_REQUEST_CODE = 0;
    /**
     * This is the code used once an amount is chosen; a grant under it opens the capture screen at
     * once.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

    private SFCheckDeposit mDeposit;
    private SFDepositVelocity mDepositVelocity;
    private SFDepositMaturity mDepositMaturity;
    private TextView mPrimaryHeaderView;
    private TextView mSecondaryHeaderView;
    private PickAmountFragment mPickAmountFragment;
    private Zapper mErrorZapper;
    private View mErrorContainer;

    public static DepositAmountFragment newInstance() {
        return new DepositAmountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the support and deposit-by-mail items from R.menu.deposit_amount would not
        // be added to the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.deposit_amount_fragment, container, false);

        mPrimaryHeaderView = ((TextView) v.findViewById(R.id.primary_header));
        mPrimaryHeaderView.setText(R.string.rdc_primary_header_amount);

        mSecondaryHeaderView = ((TextView) v.findViewById(R.id.secondary_header));
        mSecondaryHeaderView.setVisibility(View.GONE);

        mErrorContainer = v.findViewById(R.id.fragment_container);

        // The picker starts with the static deposit bounds, and a later velocity result replaces
        // the maximum.
        mPickAmountFragment = PickAmountFragment.newInstance();
        mPickAmountFragment.setMinAmount(SFCheckDeposit.MIN_DEPOSIT_AMOUNT);
        mPickAmountFragment.setMaxAmount(SFCheckDeposit.MAX_DEPOSIT_AMOUNT);
        mPickAmountFragment.setLabel(getString(R.string.btn_text_next));

        // Using replace in the child fragment manager means a recreated view gets a fresh picker
        // in the container rather than a second one stacked on top.
        FragmentTransaction txn = getChildFragmentManager().beginTransaction();
        txn.replace(R.id.fragment_container, mPickAmountFragment);
        txn.commit();

        mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring here works because onCreateView has already created the picker and header that
        // setDepositVelocity touches. A null parcel is ignored by the setters.
        if (savedInstanceState != null) {
            setDepositVelocity((SFDepositVelocity) savedInstanceState.getParcelable(PARAM_DEPOSIT_VELOCITY));
            setDepositMaturity((SFDepositMaturity) savedInstanceState.getParcelable(PARAM_DEPOSIT_MATURITY));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Both requests go out on every resume. The velocity and maturity handlers below take
        // matching events, and the setters drop any value equal to the one already held.
        Intent serviceIntent;
        serviceIntent = new Intent(getActivity(), DepositManagerIntentService.class);
        serviceIntent.setAction("com.drabelor.action.GET_DAILY_VELOCITY");
        getActivity().startService(serviceIntent);

        serviceIntent = new Intent(getActivity(), DepositManagerIntentService.class);
        serviceIntent.setAction("com.drabelor.action.GET_MATURITY");
        getActivity().startService(serviceIntent);

        // The first prompt is made only when the camera is not granted and the stored prompt state
        // equals 1; any other state skips it.
        int permState = PermissionUtils.getPromptState(getActivity(), Manifest.permission.CAMERA);
        if (!PermissionUtils.hasCameraPermission(getContext()) && permState == 1) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, INITIAL_CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either field may still be null here if no result has arrived yet.
        outState.putParcelable(PARAM_DEPOSIT_MATURITY, mDepositMaturity);
        outState.putParcelable(PARAM_DEPOSIT_VELOCITY, mDepositVelocity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.deposit_amount, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Support opens a conversation with the RDC label as subject, and deposit-by-mail opens
        // DepositMailingActivity. Any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_support:
                Intent supportIntent;
                supportIntent = new Intent(getActivity(), SupportConversationCreationActivity.class);
                supportIntent.putExtra("com.drabelor.extra.SUBJECT",
                        getString(R.string.label_rdc));
                startActivity(supportIntent);
                handled = true;
                break;
            case R.id.menu_item_deposit_by_mail:
                startActivity(new Intent(getActivity(), DepositMailingActivity.class));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
    String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case INITIAL_CAMERA_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                PermissionUtils.setResults(getContext(), permissions, grantResults);
                if (!PermissionUtils.hasCameraPermission(getContext())) {
                    showCameraPermissionError();
                }
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                PermissionUtils.setResults(getContext(), permissions, grantResults);
                // A grant here follows an amount choice, so capture opens straight away without
                // another tap.
                if (PermissionUtils.hasCameraPermission(getContext())) {
                    Intent captureIntent = new Intent(getActivity(), DepositCaptureActivity.class);
                    startActivity(captureIntent);
                } else {
                    showCameraPermissionError();
                }
                break;
            default: // ignore
        }
    }

    @Subscribe
    public void onDepositAvailable(DepositEvents.PendingDepositAvailableEvent event) {
        setDeposit(event.getCheckDeposit());
    }

    @Subscribe
    public void onDepositMaturityAvailable(DepositEvents.MaturityAvailableEvent event) {
        setDepositMaturity(event.getDepositMaturity());
    }

    @Subscribe
    public void onDepositVelocityAvailable(DepositEvents.VelocityAvailableEvent event) {
        setDepositVelocity(event.getDepositVelocity());
    }

    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {

        // mDeposit is set only from a pending-deposit event, and the chosen amount is written into
        // it before any maturity or permission check.
        mDeposit.setAmount(event.getAmount());

        boolean permissionEnabled = PermissionUtils.hasCameraPermission(getContext());
        boolean deniedAlways = PermissionUtils.isSilentlyDenied(getActivity(), Manifest.permission.CAMERA);
        // A missing maturity counts as mature, so the flow is not held up before that result
        // arrives. Only a maturity that reports not mature gets the hold dialog.
        if (mDepositMaturity == null || mDepositMaturity.isMature()) {
            // There are three camera cases: not granted and silently denied shows the error, not
            // granted otherwise prompts with CAMERA_PERMISSION_REQUEST_CODE, and granted goes to
            // capture.
            if (!permissionEnabled && deniedAlways) {
                showCameraPermissionError();
            } else if (!permissionEnabled) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                startDepositCapture();
            }
        } else {
            DepositHoldDialogFragment dialog = DepositHoldDialogFragment.newInstance();
            dialog.show(getFragmentManager(), "DEPOSIT_MATURITY");
        }
    }

    private void startDepositCapture() {
        // On API 23 and up, the permission is checked again at runtime before launching. Below 23,
        // permissions are granted at install, so capture starts directly.
        if (CompatibilityUtils.isAtLeast(23)) {
            int state = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
            if (state != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                Intent captureIntent = new Intent(getActivity(), DepositCaptureActivity.class);
                startActivity(captureIntent);
            }
        } else {
            Intent captureIntent = new Intent(getActivity(), DepositCaptureActivity.class);
            startActivity(captureIntent);
        }
    }

    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        // The picker's error is only shown through the zapper; the deposit and the picker's bounds
        // stay unchanged.
        mErrorZapper.zap(event.getError());
    }

    private void setDeposit(SFCheckDeposit deposit) {
        // Null and equal values are ignored here and in the two setters below, so repeated events
        // leave the fields as they are.
        if (deposit != null && !deposit.equals(mDeposit)) {
            mDeposit = deposit;
        }
    }

    private void setDepositMaturity(SFDepositMaturity maturity) {
        if (maturity != null && !maturity.equals(mDepositMaturity)) {
            mDepositMaturity = maturity;
        }
    }

    /**
     * A new velocity also caps the picker at its per-check maximum and shows that limit. For
     * example, a per-check maximum of 500 sets the picker's max to 500 and fills the header with
     * R.string.rdc_amount_limit formatted with 500.
     */
    private void setDepositVelocity(SFDepositVelocity velocity) {
        if (velocity != null && !velocity.equals(mDepositVelocity)) {
            mDepositVelocity = velocity;
            mPickAmountFragment.setMaxAmount(velocity.getMaxAmountPerCheck());
            mSecondaryHeaderView.setText(getString(R.string.rdc_amount_limit,
                    velocity.getMaxAmountPerCheck()));
            mSecondaryHeaderView.setVisibility(View.VISIBLE);
        }
    }

    private void showCameraPermissionError() {
        // The error is built in the error container and is given the silent-denial flag, so its
        // content can depend on whether the camera was silently denied.
        boolean deniedAlways = PermissionUtils.isSilentlyDenied(getActivity(), Manifest.permission.CAMERA);
        PermissionUtils.makePermissionError(getContext(), mErrorContainer,
                R.string.error_permission_camera_rdc, deniedAlways).show();
    }
}
