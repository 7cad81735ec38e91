package com.drabelor.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.accessibility.AccessibilityManager;

import com.drabelor.ui.onboarding.SignUpWebActivity;
import com.drabelor.ui.signature.SignatureCaptureWizardActivity;

/**
 * Starts the Activity a {@link Session} still needs to go through, such as onboarding or signature capture.
 */
public class SessionDispatcher {

    private final Context mContext;
    private final Session mSession;

    /**
     * Takes an Activity so startActivity works without adding FLAG_ACTIVITY_NEW_TASK.
     */
    public SessionDispatcher(@NonNull Activity context, @NonNull Session session) {
        mContext = context;
        mSession = session;
    }

    /**
     * Dispatch the appropriate Activity for the {@link Session}'s state.
     *
     * @return whether or not the dispatcher handled the current Session
     */
    public boolean dispatch() {
        boolean isHandled = false;

        // Onboarding wins over signature capture, so at most one Activity is started per call.
        if (isOnboardingRequired()) {
            // Redirect into Onboarding ONLY if the account is not currently active
            Intent intent = new Intent(mContext, SignUpWebActivity.class);
            intent.putExtra("com.drabelor.ui.extra.USER_ID", mSession.getId());
            mContext.startActivity(intent);

            isHandled = true;
        } else if (isSignatureRequired()) {
            // Re-display the Signature Wizard
            mContext.startActivity(new Intent(mContext, SignatureCaptureWizardActivity.class));

            isHandled = true;
        }

        return isHandled;
    }

    private boolean isOnboardingRequired() {
        // Skip onboarding if the account is already active
        return !mSession.isAccountStateActive();
    }

    private boolean isSignatureRequired() {
        // No signature is required when touch exploration is enabled
        return !mSession.getSessionPreferences().hasSignature() && !isTouchExplorationEnabled();
    }

    private boolean isTouchExplorationEnabled() {
        AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both checks are needed; touch exploration only counts while accessibility is enabled.
        return am.isEnabled() && am.isTouchExplorationEnabled();
    }

}
