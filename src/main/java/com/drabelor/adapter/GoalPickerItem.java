/*
 * Immutable value for one entry of a goal picker: either a goal, or the "safe to spend" entry,
 * which is marked by a null goal. Static factories fill a private Builder whose values the
 * constructor copies, and the constructor also derives the accessibility description, so every
 * instance, including one read back from a Parcel, has it. A Parcel carries five fields written in
 * a fixed order that CREATOR reads back in the same order. Sorting puts the entry without a goal
 * ahead of goals.
 */
package com.drabelor.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.event.GoalsEvents;
import com.drabelor.util.SFAmount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class GoalPickerItem implements Parcelable, Comparable<GoalPickerItem> {
    /**
     * Matches the literal that getId returns for the entry without a goal.
     */
    public static final String SAFE_TO_SPEND_ID = "safe_to_spend";
    private final SFAmount mAmount;
    private final int mColor;
    /**
     * Derived from title, archived flag and amount at construction; it is left out of the Parcel,
     * equals and hashCode because it follows from those fields.
     */
    private final String mContentDescription;
    /**
     * Null for the safe-to-spend entry; getId, getEvent and compareTo branch on this.
     */
    private final SFGoal mGoal;
    private final boolean mIsArchived;
    private final String mTitle;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * With a null amount the item keeps color 0 and no amount, and its description is the title
     * alone; with an amount it also gets the goals blue color.
     */
    public static GoalPickerItem withSafeToSpend(@NonNull Resources resources, @Nullable SFAmount safeToSpend) {
        Builder builder = new Builder();
        builder.setTitle(resources.getString(R.string.safe_to_spend_label));
        builder.setIsArchived(false);
        builder.setGoalForEvent(null);
        if (safeToSpend != null) {
            builder.setAmount(safeToSpend);
            builder.setColor(resources.getColor(R.color.goals_blue));
        }
        return builder.build();
    }

    public static GoalPickerItem withGoal(@NonNull SFGoal goal) {
        Builder builder = new Builder();
        builder.setTitle(goal.getName());
        builder.setAmount(goal.getContributedAmount());
        // Color.parseColor throws IllegalArgumentException if the goal's color string is not a
        // form it accepts, such as "#RRGGBB".
        builder.setColor(Color.parseColor(goal.getColor()));
        builder.setIsArchived(goal.isArchived());
        builder.setGoalForEvent(goal);
        return builder.build();
    }

    /**
     * A null goal yields the safe-to-spend entry with no amount and no color.
     */
    public static GoalPickerItem withGoalOrSafeToSpend(@NonNull Resources resources, @Nullable SFGoal goal) {
        return goal == null ? withSafeToSpend(resources, null) : withGoal(goal);
    }

    public static List<GoalPickerItem> withGoals(@NonNull Collection<SFGoal> goals) {
        List<GoalPickerItem> pickerItems = new ArrayList<>();
        for (SFGoal goal : goals) {
            pickerItems.add(withGoal(goal));
        }
        return pickerItems;
    }

    private GoalPickerItem(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mColor = builder.mColor;
        this.mAmount = builder.mAmount;
        this.mIsArchived = builder.mIsArchived;
        this.mGoal = builder.mGoal;
        // Must run after the fields above are assigned, because it reads the title, archived flag
        // and amount.
        this.mContentDescription = generateContentDescription();
    }

    public String getTitle() {
        return this.mTitle;
    }

    public int getColor() {
        return this.mColor;
    }

    public SFAmount getAmount() {
        return this.mAmount;
    }

    public boolean isArchived() {
        return this.mIsArchived;
    }

    public String getContentDescription() {
        return this.mContentDescription;
    }

    public GoalsEvents.GoalSelectedEvent getEvent() {
        // For the safe-to-spend entry the event carries a null goal.
        return new GoalsEvents.GoalSelectedEvent(this.mGoal);
    }

    public String getId() {
        return this.mGoal == null ? "safe_to_spend" : this.mGoal.getId();
    }

    /**
     * The write order here must match the read order in createFromParcel; the archived flag
     * travels as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTitle);
        dest.writeInt(this.mColor);
        dest.writeParcelable(this.mAmount, 0);
        dest.writeInt(this.mIsArchived ? 1 : 0);
        dest.writeParcelable(this.mGoal, 0);
    }

    public static final Parcelable.Creator<GoalPickerItem> CREATOR = new Parcelable.Creator<GoalPickerItem>() {
        @Override
        public GoalPickerItem createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setTitle(source.readString());
            builder.setColor(source.readInt());
            builder.setAmount((SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setIsArchived(source.readInt() == 1);
            builder.setGoalForEvent((SFGoal) source.readParcelable(SFGoal.class.getClassLoader()));
            return new GoalPickerItem(builder);
        }

        @Override
        public GoalPickerItem[] newArray(int size) {
            return new GoalPickerItem[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GoalPickerItem)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        GoalPickerItem goalPickerItem = (GoalPickerItem) obj;
        // Compares every field except the derived description; hashCode uses the same five fields,
        // so equal items hash alike.
        return new EqualsBuilder().append(this.mTitle, goalPickerItem.mTitle).append(this.mColor, goalPickerItem.mColor).append(this.mAmount, goalPickerItem.mAmount).append(this.mIsArchived, goalPickerItem.mIsArchived).append(this.mGoal, goalPickerItem.mGoal).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.mTitle).append(this.mColor).append(this.mAmount).append(this.mIsArchived).append(this.mGoal).toHashCode();
    }

    // Safe to spend (no goal) sorts first, goals by title
    @Override
    public int compareTo(GoalPickerItem another) {
        // Two entries without a goal compare as equal even when their titles differ; goal titles
        // use case-sensitive String order, e.g. "Zoo" sorts before "apple".
        if (this.mGoal == null && another.mGoal == null) {
            return 0;
        }
        if (this.mGoal == null) {
            return -1;
        }
        if (another.mGoal == null) {
            return 1;
        }
        return getTitle().compareTo(another.getTitle());
    }

    /**
     * An archived goal titled "Trip" gives "Trip, archived" and its amount is not read; an
     * unarchived one with an amount gives "Trip, " followed by format(true) of the amount; with no
     * amount it is just "Trip".
     */
    private String generateContentDescription() {
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(this.mTitle);
        if (this.mIsArchived) {
            contentDescription.append(", archived");
        } else if (this.mAmount != null) {
            contentDescription.append(", ");
            contentDescription.append(this.mAmount.format(true));
        }
        return contentDescription.toString();
    }

    /**
     * Setters return the builder for chaining; fields never set keep Java defaults of null, 0 and
     * false.
     */
    private static class Builder {
        private SFAmount mAmount;
        private int mColor;
        private SFGoal mGoal;
        private boolean mIsArchived;
        private String mTitle;

        private Builder() {
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setColor(int colorPill) {
            this.mColor = colorPill;
            return this;
        }

        public Builder setAmount(SFAmount amount) {
            this.mAmount = amount;
            return this;
        }

        public Builder setIsArchived(boolean isArchived) {
            this.mIsArchived = isArchived;
            return this;
        }

        public Builder setGoalForEvent(SFGoal goal) {
            this.mGoal = goal;
            return this;
        }

        public GoalPickerItem build() {
            return new GoalPickerItem(this);
        }
    }
}
