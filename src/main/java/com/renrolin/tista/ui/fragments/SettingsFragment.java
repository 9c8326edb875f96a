/*
 * Settings screen with category interest toggles, a maximum coupon count picked through a number
 * picker, a list/card view switch stored in FileManager, and a button that starts a
 * SubscribeAllOperation. A SettingsDataModel is built from the application context in onCreate,
 * bound as listener in onResume and unbound in onStop. The first finished load fills the category
 * list. Every finished load shows the coupon limit and passes the device id and logging flag to
 * the host activity when it implements SettingsChangeCallback. Toggle and picker changes go
 * straight into the model, and onPause unloads it and commits its mode to FileManager.
 */
package com.renrolin.tista.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.Category;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.data.model.SettingsDataModel;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.SubscribeAllOperation;
import com.renrolin.tista.ui.utils.IconCategoryMap;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;
import com.renrolin.tista.utils.PopupUtils;

import java.util.List;

public class SettingsFragment extends AbstractFragment
    implements DataModelListener, CompoundButton.OnCheckedChangeListener,
    View.OnClickListener, NumberPicker.OnValueChangeListener,
    AsyncOperationListener
{
  private SettingsDataModel mModel;
  private TextView mMaxCouponsView;
  private ViewGroup mCategoryList;
  private CompoundButton toggleCardView;
  /**
   * Set in onAttach only when the host implements SettingsChangeCallback, and cleared in onDetach,
   * so every use checks it for null.
   */
  private SettingsChangeCallback mListener;


  /**
   * Implemented by the host activity, which gets the app id and the logging flag after each
   * finished load.
   */
  public interface SettingsChangeCallback
  {

    void enableBeaconFileLogging(boolean enable);

    void setAppId(int appId);
  }

  public SettingsFragment()
  {
    // Required empty public constructor
  }

  /**
   * @return A new instance of fragment SettingsFragment.
   */
  public static SettingsFragment newInstance()
  {
    return new SettingsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mModel = new SettingsDataModel(getActivity().getApplicationContext());
  }

  @Override
  protected int layoutResource()
  {
    return R.layout.fragment_settings;
  }

  @Override
  protected void setUpViews(View rootView)
  {
    mMaxCouponsView = rootView.findViewById(R.id.btn_max_coupons);
    mCategoryList = rootView.findViewById(R.id.category_list);

    TextView subscribeButton = rootView.findViewById(R.id.btn_subscribe);

    mMaxCouponsView.setOnClickListener(this);
    subscribeButton.setOnClickListener(this);
    toggleCardView = rootView.findViewById (R.id.toggleButtonCardview);
    toggleCardView.setOnCheckedChangeListener(this);
    // The listener is already attached here, so restoring the stored state may fire
    // onCheckedChanged, which then only writes the same value back.
    toggleCardView.setChecked(isListViewEnabled());
  }

  private boolean isListViewEnabled()
  {
    return FileManager.getInstance (getContext ().getApplicationContext ()).getBooleanExtra (FileManager.KEY_LISTVIEW_ENABLED);
  }

  @Override
  public void onPause()
  {
    mModel.unload();

    FileManager fmanager = FileManager.getInstance(getContext());
    // The model is unloaded first, then its current mode is saved on every pause.
    fmanager.putExtra(FileManager.KEY_MODE, mModel.getMode()).commit();
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    mModel.setDataModelListener(this);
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
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // Only the card view switch has its own id. Every category toggle falls through to default,
    // where its tag holds the category id set in onLoadFinished.
    switch( buttonView.getId() )
    {
      case R.id.toggleButtonCardview:
        FileManager fmanager = FileManager.getInstance(getContext().getApplicationContext());
        fmanager.putExtra(FileManager.KEY_LISTVIEW_ENABLED, isChecked).apply();
        break;
      default:
        if (isChecked)
        {
          mModel.selectCategory((Integer)buttonView.getTag());
        }
        else
        {
          mModel.unselectCategory((Integer)buttonView.getTag());
        }
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btn_max_coupons:
        // The picker starts at the model's current limit, and the value the user chooses comes
        // back through onValueChange.
        PopupUtils.showNumberPicker (getContext(), this, mModel.getMaxCoupons ());
        break;

      case R.id.btn_subscribe:
        // Each click starts a new operation, with this fragment as its listener, so
        // onOperationFinished shows the confirmation popup.
        SubscribeAllOperation sao = new SubscribeAllOperation (getContext ());
        sao.addListener (this);
        sao.execute ();
        break;
    }
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal)
  {
    mModel.setMaxCoupons(newVal);
    mMaxCouponsView.setText(mModel.getMaxCouponsAsString());
  }

  @Override
  public void onOperationStarted (AbstractAsyncOperation<?> operation)
  {

  }

  @Override
  public void onLoadStarted()
  {

  }

  @Override
  public void onLoadFinished()
  {
    List<Category> categories = mModel.getInterestCategories();
    // The list is filled only while it is empty, so toggles already shown keep their state across
    // reloads.
    if (mCategoryList.getChildCount() == 0)
    {
      LayoutInflater inflater = getActivity().getLayoutInflater();
      for (int i = 0, n = categories.size(); i < n; ++i)
      {
        Category category = categories.get(i);

        View item = inflater.inflate(R.layout.list_item_category,
            mCategoryList, false);

        TextView categoryTitle = item.findViewById(R.id.title);
        categoryTitle.setText(category.getTitle());
        categoryTitle.setTextSize (18.0f);
        Logger.d(TAG, "Category: " + category.getId() + ", title: "
            + category.getTitle());

        // get the correct resource for the category
        int resourceId = IconCategoryMap.getResourceIdForCategory (category.getId ());
        // Only a positive id is used as a drawable; any other value leaves the title without an
        // icon.
        if (resourceId > 0) {
          categoryTitle.setCompoundDrawablesWithIntrinsicBounds (ContextCompat.getDrawable (getContext (), resourceId), null, null, null);
        }

        CompoundButton toggle = item.findViewById(R.id.toggle);
        toggle.setTag(category.getId());
        // The checked state is set before the listener is attached, so restoring a saved selection
        // does not call selectCategory again.
        if (mModel.isCategorySelected(category.getId()))
        {
          toggle.setChecked(true);
        }
        toggle.setOnCheckedChangeListener(this);
        mCategoryList.addView(item);
        // A divider follows every category, so the list holds two children per category, for
        // example 6 for 3 categories.
        mCategoryList.addView (inflater.inflate (R.layout.divider, mCategoryList, false));
      }
    }

    mMaxCouponsView.setText(mModel.getMaxCouponsAsString());

    // Without a callback host, the device id and logging flag are not passed on.
    if (mListener != null)
    {
      mListener.setAppId(mModel.getDeviceId());
      mListener.enableBeaconFileLogging(mModel.isLoggingEnabled());
    }
  }

  @Override
  public void onUpdated()
  {

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach (context);
    if (context instanceof SettingsChangeCallback)
    {
      mListener = (SettingsChangeCallback)context;
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach ();
    mListener = null;
  }

  @Override
  public void onOperationFinished (AbstractAsyncOperation<?> operation)
  {
    // The screen may have been left before the operation finished; then no popup is shown.
    if (getContext () != null)
    {
      PopupUtils.showOkButton (getContext ());
    }
  }
}
