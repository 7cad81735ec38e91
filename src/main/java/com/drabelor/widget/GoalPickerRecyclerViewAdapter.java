/*
 * RecyclerView version of the goal picker list: same row layout and display rules, and each bound
 * row passes clicks with its goal to the adapter's item click listener. Each row's child views are
 * cached as keyed tags on the row, using their own ids as keys.
 */
package com.drabelor.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.adapter.AbstractRecyclerViewAdapter;
import com.drabelor.adapter.GoalPickerItem;
import com.drabelor.adapter.OnItemClickListener;

public class GoalPickerRecyclerViewAdapter extends
    AbstractRecyclerViewAdapter<GoalPickerItem> {

  /**
   * May be null, which leaves every row unchecked.
   */
  private GoalPickerItem mSelected;

  public GoalPickerRecyclerViewAdapter(GoalPickerItem selected) {
    super();
    mSelected = selected;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View mParentView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.goal_picker_list_item, parent, false);
    return new ViewHolder(mParentView);
  }

  /**
   * The cast holds because onCreateViewHolder only ever creates this ViewHolder.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((ViewHolder) holder).bind(getItem(position));
  }

  /**
   * An inner class, so bind can read mSelected and the adapter's click listener.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    private final View mView;

    public ViewHolder(View itemView) {
      super(itemView);

      mView = itemView;

      // Keyed setTag requires application resource ids as keys, which these view ids are.
      mView.setTag(R.id.title, mView.findViewById(R.id.title));
      mView.setTag(R.id.amount, mView.findViewById(R.id.amount));
      mView.setTag(R.id.archived, mView.findViewById(R.id.archived));
      mView.setTag(R.id.check_mark, mView.findViewById(R.id.check_mark));
    }

    public void bind(@NonNull final GoalPickerItem goal) {
      TextView title = (TextView) mView.getTag(R.id.title);
      GoalToken amount = (GoalToken) mView.getTag(R.id.amount);
      TextView archived = (TextView) mView.getTag(R.id.archived);
      ImageView checkMark = (ImageView) mView.getTag(R.id.check_mark);

      title.setText(goal.getTitle());
      // Every branch sets both views because a recycled row still shows its previous goal's state.
      if (goal.isArchived()) {
        amount.setVisibility(View.GONE);
        archived.setVisibility(View.VISIBLE);
      } else if (goal.getAmount() == null) {
        amount.setVisibility(View.GONE);
        archived.setVisibility(View.GONE);
      } else {
        amount.setVisibility(View.VISIBLE);
        amount.setGoalColor(goal.getColor());
        amount.setAmount(goal.getAmount());
        archived.setVisibility(View.GONE);
      }

      if (mSelected == null || !goal.getId().equals(mSelected.getId())) {
        checkMark.setVisibility(View.GONE);
      } else {
        checkMark.setVisibility(View.VISIBLE);
      }

      // The listener is read at bind time, so one set later reaches a row only after it is
      // rebound; replacing the click handler on each bind keeps a recycled row reporting its
      // current goal.
      final OnItemClickListener<GoalPickerItem> listener = getOnClickListener();
      mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onItemClick(goal);
        }
      });
    }
  }
}
