/*
 * Displays one transaction row: it inflates a layout holding description, amount, optional tag,
 * memo, category and goal views, and keeps flags for which optional parts are showing. The setters
 * update the child views and those flags. On each measure pass, onMeasure reads the flags to
 * rebuild the RelativeLayout rules of the goal and description views before the parent measures,
 * so setter changes shape the next layout pass.
 */
package com.drabelor.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.util.SFAmount;

public class TransactionView extends RelativeLayout {

    private TextView mDescription;
    private TransactionAmountView mAmount;
    private TextView mTag;
    private TextView mMemo;
    private TextView mCategory;
    private TextView mGoal;

    /**
     * Mirror the visibility of the memo, goal and tag views, so onMeasure can pick rules from
     * these flags.
     */
    private boolean mHasMemo;
    private boolean mHasGoal;
    private boolean mHasTag;

    /**
     * Read by onLayout; onMeasure resets it to false at the start of every pass.
     */
    private boolean mGoalHasOwnRow;

    public TransactionView(Context context) {
        super(context);
        init(context);
    }

    public TransactionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TransactionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    public void setAmount(SFAmount amount, TransactionAmountView.Type type) {
        mAmount.setAmount(amount, type);
    }

    /**
     * A stringResId of 0 hides the tag; any other value shows it with the given background and
     * text color. The flag change decides what the description is anchored to on the next measure.
     */
    public void setAmountTag(int stringResId, int bkgResId, int textColor) {
        if (stringResId == 0) {
            mHasTag = false;
            mTag.setVisibility(GONE);
        } else {
            mHasTag = true;
            mTag.setVisibility(VISIBLE);
            mTag.setText(stringResId);
            mTag.setBackgroundResource(bkgResId);
            mTag.setTextColor(textColor);
        }
        invalidate();
    }

    /**
     * A null or empty memo hides the memo view. The flag then decides whether the goal sits below
     * the memo or beside the category.
     */
    public void setMemo(CharSequence memo) {
        if (TextUtils.isEmpty(memo)) {
            mMemo.setVisibility(GONE);
            mHasMemo = false;
        } else {
            mMemo.setText(memo);
            mMemo.setVisibility(VISIBLE);
            mHasMemo = true;
        }
        invalidate();
    }

    /**
     * A null or empty category falls back to the default category string, so the category view
     * always has text.
     */
    public void setCategory(String category) {
        if (TextUtils.isEmpty(category)) {
            mCategory.setText(R.string.default_activity_category);
        } else {
            mCategory.setText(category);
        }
        invalidate();
    }

    /**
     * A null goal hides the goal view; otherwise its text is the spannable the goal builds for
     * this context.
     */
    public void setGoal(SFGoal goal) {
        if (goal == null) {
            mGoal.setVisibility(GONE);
            mHasGoal = false;
        } else {
            mGoal.setText(goal.getSpentFromSpannable(getContext()));
            mGoal.setVisibility(VISIBLE);
            mHasGoal = true;
        }
        invalidate();
    }

    /**
     * Inflates with attachToRoot true, so the views found below are direct children of this
     * RelativeLayout and carry RelativeLayout params, as onMeasure's casts require.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.transaction, this, true);

        mDescription = (TextView) findViewById(R.id.description);
        mTag = (TextView) findViewById(R.id.tag);
        mAmount = (TransactionAmountView) findViewById(R.id.amount);
        mMemo = (TextView) findViewById(R.id.memo);
        mCategory = (TextView) findViewById(R.id.category);
        mGoal = (TextView) findViewById(R.id.goal);

        // In the layout editor sample values are filled in. The goal text and flag are set
        // directly because no goal object exists there.
        if (isInEditMode()) {
            setDescription("New Seasons Market");
            setAmount(SFAmount.valueOf(259900L), TransactionAmountView.Type.DEBIT);
            setMemo(context.getString(R.string.long_lorem));
            setCategory(null);

            mGoal.setText("Spent from Groceries");
            mHasGoal = true;
        } else {
            // Outside the editor, the tag and goal start hidden with their flags false.
            setAmountTag(0, 0, 0);
            setGoal(null);
        }
    }

    /**
     * Measures amount, tag and category first to compare their widths, then rewrites the goal and
     * description rules, and only then lets RelativeLayout measure with those rules.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalNonWeightPadding = getPaddingLeft() + getPaddingRight();
        int horizontalWeightAvailable = MeasureSpec.getSize(widthMeasureSpec)
                - horizontalNonWeightPadding;

        measureChildWithMargins(mAmount, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Widths include horizontal margins; the tag adds its width only when shown.
        int amountAndTagWidth = mAmount.getMeasuredWidth() + getHorizontalMargin(mAmount);
        if (mHasTag) {
            measureChildWithMargins(mTag, widthMeasureSpec, 0, heightMeasureSpec, 0);
            amountAndTagWidth += mTag.getMeasuredWidth() + getHorizontalMargin(mTag);
        }

        measureChildWithMargins(mCategory, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int categoryWidth = mCategory.getMeasuredWidth() + getHorizontalMargin(mCategory);

        RelativeLayout.LayoutParams lp;

        mGoalHasOwnRow = false;
        if (mHasGoal) {
            lp = (RelativeLayout.LayoutParams) mGoal.getLayoutParams();
            // Rules are cleared first because LayoutParams persist between passes, and rules left
            // from an earlier state would combine with the new ones.
            removeLayoutRules(lp);
            lp.addRule(ALIGN_PARENT_LEFT);
            // With a memo the goal gets its own line under the memo; without one it sits left of
            // the category on the same baseline.
            if (mHasMemo) {
                lp.addRule(BELOW, mMemo.getId());
            } else {
                lp.addRule(LEFT_OF, mCategory.getId());
                lp.addRule(ALIGN_BASELINE, mCategory.getId());
            }
        }

        lp = (RelativeLayout.LayoutParams) mDescription.getLayoutParams();
        removeLayoutRules(lp);
        lp.addRule(ALIGN_PARENT_LEFT);
        // With neither memo nor goal, the description is centered vertically and ends at whichever
        // is wider, amount-plus-tag or category. Example: amount plus tag of 120px against a
        // category of 80px anchors it left of the tag, or of the amount when there is no tag.
        if (!mHasMemo && !mHasGoal) {
            lp.addRule(CENTER_VERTICAL);
            if (amountAndTagWidth > categoryWidth) {
                lp.addRule(LEFT_OF, mHasTag ? mTag.getId() : mAmount.getId());
            } else {
                lp.addRule(LEFT_OF, mCategory.getId());
            }
        } else {
            if (mGoalHasOwnRow) {
                // The description is centered above the goal row in onLayout.
            } else {
                // Otherwise it shares the amount's baseline and ends left of the tag, or of the
                // amount when no tag is shown.
                lp.addRule(ALIGN_BASELINE, mAmount.getId());
                lp.addRule(LEFT_OF, mHasTag ? mTag.getId() : mAmount.getId());
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Centers the description in the space above the goal. Example: height 100, goal 30
        // including margins, description 20 gives top (100-30)/2 - 20/2 = 25 and bottom 45.
        if (mGoalHasOwnRow) {
            int availableHeight = b - t;
            int descriptionHeight = mDescription.getMeasuredHeight();
            int goalHeight = mGoal.getMeasuredHeight() + getVerticalMargin(mGoal);

            int descriptionTop = (availableHeight - goalHeight) / 2 - descriptionHeight / 2;
            int descriptionBottom = descriptionTop + descriptionHeight;
            mDescription.layout(getPaddingLeft(), descriptionTop, getPaddingLeft()
                    + mDescription.getMeasuredWidth(), descriptionBottom);
        }
    }

    private int getHorizontalMargin(View v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        return lp.leftMargin + lp.rightMargin;
    }

    private int getVerticalMargin(View v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        return lp.topMargin + lp.bottomMargin;
    }

    /**
     * Sets every rule slot to 0, which RelativeLayout treats as no rule. The loop takes its length
     * from the current rules array.
     */
    private void removeLayoutRules(RelativeLayout.LayoutParams lp) {
        lp.alignWithParent = false;
        int before[] = lp.getRules();
        for (int i = 0; i < before.length; i++) {
            lp.addRule(i, 0);
        }
    }
}
