/*
 * Inflates the drawer header layout into itself and shows a user's display name, username and
 * circle-cropped face from FaceHelper. setLoading shows the default face spinning on an endlessly
 * repeating animator, which is built once and reused. The next setUser call with a non-null user
 * stops the spin and resets the angle. It then reloads only for a different user, or when override
 * is true.
 */
package com.drabelor.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFUser;
import com.drabelor.graphics.CircleCropTransformation;

/**
 * The {@link com.drabelor.widget.DrawerListFaceHeaderView} shows the
 * user's face, display name and username at the top of the drawer list.
 */
public class DrawerListFaceHeaderView extends FrameLayout {

    private ImageView mFace;
    private TextView mName;
    private TextView mUsername;
    private SFUser mUser;
    private ObjectAnimator mRotateAnimator;

    public DrawerListFaceHeaderView(Context context) {
        super(context);
        init(context);
    }

    public DrawerListFaceHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerListFaceHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs from every constructor; inflating with attachToRoot true makes the layout's views
     * children of this one, so findViewById finds them here.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.drawer_list_header, this, true);

        mFace = (ImageView) findViewById(R.id.user_face);
        mName = (TextView) findViewById(R.id.user_name);
        mUsername = (TextView) findViewById(R.id.user_username);
    }

    public void setUser(SFUser user, boolean override) {
        // Cancel leaves the face at whatever angle it reached, so rotation is reset to 0; this
        // happens for every non-null user, even when the same user is passed and nothing is
        // reloaded.
        if (user != null && mRotateAnimator != null) {
            mRotateAnimator.cancel();
            mFace.setRotation(0);
        }
        if (user != null && (override || !user.equals(mUser))) {
            mUser = user;
            Context context = getContext();
            mName.setText(user.getDisplayName());
            mUsername.setText(user.getUsername());
            FaceHelper.getInstance(context).loadUserFace(user, 1)
                    .fit()
                    .centerCrop()
                    .transform(CircleCropTransformation.getInstance())
                    .placeholder(R.drawable.face_default)
                    .into(mFace);
        }
    }

    public void setUser(SFUser user) {
        setUser(user, false);
    }

    public void setLoading() {
        mFace.setImageResource(R.drawable.face_default);
        if (mRotateAnimator == null) {
            // The start angle is read once, when the animator is built; each cycle then turns from
            // it to 360 degrees over 1000 ms, easing in and out.
            mRotateAnimator = ObjectAnimator.ofFloat(mFace, "rotation", mFace.getRotation(), 360);
            mRotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mRotateAnimator.setDuration(1000);
            mRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        mRotateAnimator.start();
    }
}
