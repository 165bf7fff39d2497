/*
 * Runs a first-launch tour screen with three image buttons. The login and later buttons each start
 * another activity with an "Activity" extra (7 or 99) and finish the tour, while the information
 * button opens a web page through ACTION_VIEW and leaves the tour open. The back key does not
 * leave the screen directly. Instead it opens a confirmation dialog whose positive button finishes
 * the activity. A screen view is sent once in onCreate and a "screen_view" log event on every
 * resume.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import quaretia.logic.DialogLogic;

public class FirstTourActivity extends QuaretiaBaseActivity {

	private boolean mProhibitclick = false;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window feature requests after content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトルを非表示
		setContentView(R.layout.first_tour);

		final ImageView loginBtn = (ImageView) this.findViewById(R.id.buttonLogin);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mProhibitclick = true;

				Intent i = new Intent(FirstTourActivity.this, LoginWebActivity.class);
				i.putExtra("Activity", 7);
				startActivity(i);
				// Finishing removes the tour from the back stack, so going back from the login
				// screen does not return here.
				finish();
			}
		});

		final ImageView infobtn = (ImageView) this.findViewById(R.id.firstTourInfomation);
		infobtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://portal.example");
		        Intent intent = new Intent();
		        intent.setData(uri);
		        intent.setAction(Intent.ACTION_VIEW);
		        // The tour is not finished, so returning from the external page resumes it and
		        // sends another resume log event.
		        startActivity(intent);
			}
		});

		final ImageView afterbtn = (ImageView) this.findViewById(R.id.buttonAfter);
		afterbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mProhibitclick = true;

				Intent i = new Intent(FirstTourActivity.this, BaseFragmentActivity.class);
				i.putExtra("Activity", 99);
				startActivity(i);
				finish();
			}
		});

		AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.FIRST_TOUR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mProhibitclick = false;

		// Sent on each resume, so it counts returns from the information page as well as the first
		// display.
		Bundle params = new Bundle();
		params.putString("screen_name", "初回ツアー");
		AnalyticsWebInterface.sendLogEvent(this, "screen_view", params);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For back, super is not called, so the default back handling does not run and only the
		// dialog can end the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showFinishCheckDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showFinishCheckDialog() {
		// Repeated back presses while the dialog is up do not stack a second dialog.
		if(mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
		}

		// 完全終了ダイアログを表示
		mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_app_finish).setPositiveButton(R.string.dialog_label_finish, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FirstTourActivity.this.finish();
			}
		}).setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		mAlertDialog.setOnDismissListener(null);
		// Neither back nor a touch outside closes the dialog, so the user must pick finish or
		// cancel.
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
		DialogLogic.addReference(mAlertDialog);
	}
}
