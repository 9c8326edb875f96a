/*
 * Collects first-run settings (gender and an optional age) into a SettingsSetupModel and posts
 * them when Done is tapped. The two spinner listeners write into the model, so setUpModel must
 * have run before any selection arrives. Done disables itself and, if the app reports a
 * connection, runs PostSettingsOperation. On success it stores the setup flag, date of birth and
 * mode through FileManager, starts SubscribeAllOperation, and opens MainActivity once the welcome
 * dialog is dismissed. On failure or when offline it shows an alert and re-enables Done.
 */
package com.renrolin.tista.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.model.SettingsSetupModel;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.PostSettingsOperation;
import com.renrolin.tista.net.operations.SubscribeAllOperation;
import com.renrolin.tista.utils.DateUtils;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.PopupUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SetupActivity extends AbstractActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {
	private SettingsSetupModel mModel;
	private Calendar mCalendar;
	private View mDoneButton;
	private Spinner mAgeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpModel();
	}

	@Override
	protected int contentLayout() {
		return R.layout.activity_setup;
	}

	@Override
	protected void setUpViews() {
		mCalendar = Calendar.getInstance();

		Spinner genderSpinner = findViewById(R.id.spinner_gender);
		// Position 2 maps to gender id 0 in onItemSelected, which matches the default set in
		// setUpModel.
		genderSpinner.setSelection(2);
		genderSpinner.setOnItemSelectedListener(this);

		mAgeSpinner = findViewById(R.id.spinner_age);
		// Position 0 is the no-disclosure entry added below, which the listener ignores, so no
		// date of birth is set until a real age is picked.
		mAgeSpinner.setSelection(0);
		mAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != 0) {
					// birth year is counted back from the current date
					mCalendar = Calendar.getInstance();
					// A new Calendar is taken on every selection, so picking 30 and then 40 gives
					// 40 years before today, not 70. Only the year changes, so today's month and
					// day are kept.
					int year = mCalendar.get(Calendar.YEAR);
					mCalendar.set(Calendar.YEAR, year - position);
					String dateOfBirth = DateUtils.formatDate(mCalendar
							.getTime());
					mModel.setDateOfBirth(dateOfBirth);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Index 0 holds the no-disclosure label, so list position i shows age i, for 151 entries
		// in all.
		List<String> ages = new ArrayList<String>();
		ages.add(getString(R.string.gender_no_disclosure));
		for (int i = 1; i <= 150; i++) {
			ages.add(String.valueOf(i));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ages);
		mAgeSpinner.setAdapter(adapter);

		mDoneButton = findViewById(R.id.done);
		mDoneButton.setOnClickListener(this);
	}

	/**
	 * Gender id 0 is the same value the gender spinner's default position 2 produces. Range -1 and
	 * null category ids are the starting values sent if the user changes nothing.
	 */
	private void setUpModel() {
		mModel = new SettingsSetupModel();
		mModel.setGenderId(0);
		mModel.setRangeId(-1);
		mModel.setMaxCoupons();
		mModel.getItem().setCategoryIds(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			executeActionDone();
			break;
		default:
			break;
		}
	}

	private void executeActionDone() {
		// Disabled so Done cannot post twice. The finished callback, or the offline alert, turns it
		// back on.
		mDoneButton.setEnabled(false);
		executeNetworkOperation();
	}

	private void executeNetworkOperation() {
		// The offline branch re-enables Done itself, since no operation callback will come to do
		// it.
		if (((TistaApplication) getApplication()).isInternetConnected()) {
			PostSettingsOperation operation = new PostSettingsOperation(
					getApplicationContext(), mModel.getItem());
			operation.addListener(new AsyncOperationListener() {
				@Override
				public void onOperationFinished(
						AbstractAsyncOperation<?> operation) {
					// The callback can arrive after the activity has started finishing. This guard
					// keeps it from touching the button or showing dialogs on a window that is
					// going away.
					if (!isDestroyed() && !isFinishing()) {
						mDoneButton.setEnabled(true);
						Log.d(TAG, "operation result "
								+ operation.getResultStatus());
						if (operation.getResultStatus() == Result.SUCCESS) {
							// SplashActivity reads KEY_SETUP_FINISHED to send later launches
							// straight to MainActivity instead of back through setup.
							FileManager.getInstance(SetupActivity.this)
									.putExtra(FileManager.KEY_SETUP_FINISHED, true)
									.putExtra(FileManager.KEY_DATE_OF_BIRTH,
											mModel.getDateOfBirth())
									.putExtra(FileManager.KEY_MODE,
											mModel.getMode()).commit();
							// No listener is attached, so the result of this subscription is not
							// observed here.
							new SubscribeAllOperation(
									getApplicationContext()).execute(new String[0]);
							PopupUtils.showAlertNoTitle(SetupActivity.this,
									R.string.welcome_message,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Navigation waits for the user to dismiss the welcome
											// dialog. Only then is this activity finished.
											startActivity(new Intent(
													SetupActivity.this,
													MainActivity.class));
											finish();
										}
									});
						} else {
							PopupUtils
									.showAlert(SetupActivity.this,
											getString(R.string.error));
						}
					}
				}

				@Override
				public void onOperationStarted(
						AbstractAsyncOperation<?> operation) {
				}
			});
			operation.executeOperation();
		} else {
			mDoneButton.setEnabled(true);
			PopupUtils.showAlert(this,
					getString(R.string.error_network_connectivity));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 and 1 become gender ids 1 and 2. Position 2, the spinner's default, becomes
		// 0, the same id setUpModel starts with.
		if (position == 2) {
			mModel.setGenderId(0);
		} else {
			mModel.setGenderId(position + 1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
