/*
 * Shows a face, a name and a status line for either a user or an instant contact. Setup inflates
 * the layout, binds the three views with ButterKnife, tiles and tints a bitmap background, and on
 * Lollipop and later gives the face an oval outline. setContact and setUser reload only for a
 * different non-null value, or when setUser is forced, loading a circle-cropped face through
 * FaceHelper. setLoading spins the default face without end; only face loads started by setUser
 * end it, through a shared callback, while contact loads pass none.
 */
package com.drabelor.widget;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFUser;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.util.CompatibilityUtils;
import com.squareup.picasso.Callback;

/**
 * The {@link com.drabelor.widget.FaceHeaderView} provides a layout
 * to display a user or instant contact face along with name and
 * instant contact status.
 */
public class FaceHeaderView extends FrameLayout {

    /**
     * Fields are package-private so the binder class in this package can assign them.
     */
    @Bind(R.id.contact_face)
    ImageView mFace;

    @Bind(R.id.contact_name)
    TextView mName;

    @Bind(R.id.contact_status)
    TextView mStatus;

    private ObjectAnimator mRotateAnimator;
    private SFUser mUser;
    /**
     * Last user and contact shown; each is compared only with its own setter's argument, so
     * showing a contact does not clear mUser.
     */
    private SFInstantContact mInstantContact;

    public FaceHeaderView(Context context) {
        super(context);
        initFaceHeaderView(context, null);
    }

    public FaceHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFaceHeaderView(context, attrs);
    }

    public FaceHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFaceHeaderView(context, attrs);
    }

    private void initFaceHeaderView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.face_header_view, this, true);
        // Must follow inflate, since the bound ids exist in this view only once the layout is
        // attached to it.
        ButterKnife.bind(this);

        // The background comes from XML attributes through the super constructor; a bitmap one is
        // tiled both ways and tinted with the subtle border color, SRC_ATOP keeping its
        // transparency.
        Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable != null && backgroundDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundDrawable;
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bitmapDrawable.setColorFilter(
                    getResources().getColor(R.color.subtle_border),
                    PorterDuff.Mode.SRC_ATOP);
        }

        // ViewOutlineProvider exists only from Lollipop on; the oval spans the view's current
        // size, so shadows cast by elevation follow the round face.
        if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            mFace.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        }
    }

    public void setContact(String ownerId, SFInstantContact contact) {
        if (contact != null && !contact.equals(mInstantContact)) {
            mInstantContact = contact;
            Context context = getContext();
            mName.setText(contact.getName());
            // Any status other than APPROVED shows the pending text; approved contacts hide the
            // line.
            if (!contact.getStatus().equals(SFInstantContact.Status.APPROVED)) {
                mStatus.setVisibility(View.VISIBLE);
                mStatus.setText(R.string.instant_status_pending);
            } else {
                mStatus.setVisibility(View.GONE);
            }
            FaceHelper faceHelper = FaceHelper.getInstance(context);
            faceHelper.loadContactFace(ownerId, contact.getId(), 1)
                    .fit()
                    .centerCrop()
                    .transform(CircleCropTransformation.getInstance())
                    .placeholder(R.drawable.face_default)
                    .into(mFace);
        }
    }

    /**
     * Unlike setContact, this hides the status line and passes mFaceLoadCallback, so a face load
     * ends a spin begun by setLoading.
     */
    public void setUser(SFUser user, boolean override) {
        if (user != null && (override || !user.equals(mUser))) {
            mUser = user;
            Context context = getContext();
            mName.setText(user.getDisplayName());
            mStatus.setVisibility(View.GONE);
            FaceHelper.getInstance(context).loadUserFace(user, 1)
                    .fit()
                    .centerCrop()
                    .transform(CircleCropTransformation.getInstance())
                    .placeholder(R.drawable.face_default)
                    .into(mFace, mFaceLoadCallback);
        }
    }

    /**
     * Shared by every user load; success and error both end the spin, and end() sets the face to
     * the animator's final angle of 360 degrees, which looks upright.
     */
    private Callback mFaceLoadCallback = new Callback() {
        @Override
        public void onSuccess() {
            if (mRotateAnimator != null && mRotateAnimator.isRunning()) {
                mRotateAnimator.end();
            }
        }

        @Override
        public void onError() {
            if (mRotateAnimator != null && mRotateAnimator.isRunning()) {
                mRotateAnimator.end();
            }
        }
    };

    public void setLoading() {
        mFace.setImageResource(R.drawable.face_default);
        if (mRotateAnimator == null) {
            // Start angle is captured once at creation; each repeat turns to 360 degrees in 1000
            // ms.
            mRotateAnimator = ObjectAnimator.ofFloat(mFace, "rotation", mFace.getRotation(), 360);
            mRotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mRotateAnimator.setDuration(1000);
            mRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        mRotateAnimator.start();
    }

    public void setOnFaceClickListener(OnClickListener listener) {
        mFace.setOnClickListener(listener);
    }
}
