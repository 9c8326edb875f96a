/*
 * Shows opening hours from an OpenHoursDataModel as a list of day/time rows plus up to two
 * deviation notices, or an empty view when the model has no hours. The model is created in
 * onCreate. onResume registers this fragment as its listener and calls load(), drawing at once
 * when that returns true and otherwise waiting for the model to call onLoadFinished. onPause
 * unloads the model and onStop removes the listener. Each time the fragment becomes visible to the
 * user, the model is reloaded.
 */
package com.renrolin.tista.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.openingHours.Deviation;
import com.renrolin.tista.data.entities.openingHours.OpeningHours;
import com.renrolin.tista.data.entities.openingHours.Regular;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.data.model.OpenHoursDataModel;

import java.util.List;

public class OpeningHoursFragment extends AbstractFragment
    implements DataModelListener
{

  /**
   * Null until onCreate runs; setUserVisibleHint checks for null because the hint can arrive
   * before onCreate.
   */
  private OpenHoursDataModel mModel;

  /**
   * Receives one inflated row per Regular entry, and is filled only while it has no children.
   */
  private ViewGroup mRegularList;

  private View layoutOpeningHours, deviationLayout, deviationShopLayout;
  private TextView deviationText, deviationShopsText, emptyView;

  public static OpeningHoursFragment newInstance()
  {
    return new OpeningHoursFragment();
  }

  public OpeningHoursFragment()
  {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mModel = new OpenHoursDataModel(getContext());
  }

  @Override
  protected int layoutResource()
  {
    return R.layout.fragment_opening_hours;
  }

  @Override
  protected void setUpViews(View rootView)
  {
    mRegularList = rootView.findViewById(R.id.regular_list);

    deviationLayout = rootView.findViewById(R.id.layout_deviation);
    deviationShopLayout = rootView.findViewById(R.id.layout_deviation_shops);

    deviationText = rootView.findViewById(R.id.deviation);
    deviationShopsText = rootView.findViewById(R.id.deviation_shops);
    emptyView = rootView.findViewById(R.id.empty);
    layoutOpeningHours = rootView.findViewById(R.id.layout_opening_hours);
  }

  @Override
  public void onPause()
  {
    mModel.unload();
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    mModel.setDataModelListener(this);
    // When load() returns true, no callback is awaited, so the view is drawn here directly.
    if (mModel.load())
    {
      onLoadFinished();
    }

  }

  @Override
  public void onStop()
  {
    mModel.setDataModelListener(null);
    super.onStop();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    if (isVisibleToUser && mModel != null)
    {
      mModel.reload();
    }

    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onLoadStarted()
  {

  }

  @Override
  public void onLoadFinished()
  {
    OpeningHours hours = mModel.getOpenHours();
    // A null result hides the whole hours layout and shows only the empty view.
    if (hours == null)
    {
      Log.d("OpeningHoursFragment", "hours null");
      layoutOpeningHours.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
    else
    {
      layoutOpeningHours.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);

      List<Regular> times = hours.getTimeList();
      // Rows are added only to an empty container, so a later onLoadFinished, for example after a
      // reload on becoming visible, keeps the first rows instead of adding duplicates.
      if (mRegularList.getChildCount() == 0)
      {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0, n = times.size(); i < n; ++i)
        {
          Regular regularTimes = times.get(i);

          // The row is inflated with attachToRoot false, so it gets the container's layout params
          // but is attached only once, by addView below.
          View item = inflater.inflate(R.layout.list_item_opening_hours,
              mRegularList, false);
          ((TextView) item.findViewById(R.id.day))
              .setText(regularTimes.getDay());
          ((TextView) item.findViewById(R.id.time))
              .setText(regularTimes.getTime());
          mRegularList.addView(item);
        }
      }

      Deviation deviation = hours.getDeviation();
      // A null deviation hides both notices; otherwise each notice is shown only when its text is
      // non-empty. TextUtils.isEmpty treats null and "" alike.
      if (deviation != null)
      {
        if (!TextUtils.isEmpty(deviation.getDeviation()))
        {
          deviationLayout.setVisibility(View.VISIBLE);
          deviationText.setText(deviation.getDeviation());
        }
        else
        {
          deviationLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(deviation.getDeviationShops()))
        {
          deviationShopLayout.setVisibility(View.VISIBLE);
          deviationShopsText.setText(deviation.getDeviationShops());
        }
        else
        {
          deviationShopLayout.setVisibility(View.GONE);
        }
      }
      else
      {
        deviationLayout.setVisibility(View.GONE);
        deviationShopLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onUpdated()
  {

  }
}
