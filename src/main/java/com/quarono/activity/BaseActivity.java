/*
 * Base screen for the app's activities. It installs a shared shell layout that holds a content
 * container and a progress overlay, and subclasses place their own layout inside that container
 * through setContentView. Subclasses must call super.onCreate before setContentView, because the
 * container is looked up there. The progress, toast and pop-up helpers each post their work
 * through runOnUiThread, so network or Bluetooth callbacks can call them from any thread. All
 * pop-up helpers share one inflated layout and differ only in whether the cancel button shows and
 * what OK does.
 */
package com.quarono.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarono.R;
import com.quarono.utils.L;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
	protected TextView mProgressStatusMessageView;
	protected View mProgressStatusView;
	protected ViewGroup mContentFormView;
	protected RelativeLayout flipper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature has to be requested before any content is set on the window, so
		// this must stay ahead of the super.setContentView call below.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		ActionBar bar = getActionBar();
		
		if(bar != null) {
			bar.setBackgroundDrawable(getResources().getDrawable(R.color.white));
			bar.setIcon(R.drawable.app_icon);
		}
		// Calls the superclass version because this class's own setContentView inflates into
		// mContentFormView, which is still null at this point.
		super.setContentView(R.layout.activity_base);
		flipper = (RelativeLayout) findViewById(R.id.flipper);
		mProgressStatusView = findViewById(R.id.progress_status);
		mProgressStatusMessageView = (TextView) findViewById(R.id.progress_status_message);
		mContentFormView = (ViewGroup) findViewById(R.id.content_form);
		
		if(bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
		
		// Returning true consumes every touch on the overlay, so while progress is shown the form
		// beneath cannot be tapped.
		mProgressStatusView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;//consume event
			}
		});
	}
	
	@Override
    public void setContentView(int layoutResID) {
		// Each call replaces whatever a previous call put in the container, and the inflated
		// layout fills the container in both directions.
		mContentFormView.removeAllViews();
		View layout = LayoutInflater.from(this).inflate(layoutResID, null);
		mContentFormView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean done = super.onMenuItemSelected(featureId, item);
		// The Up/home item closes the screen only when no superclass handler already consumed the
		// selection, and the returned value is still the superclass's result.
		if(!done && android.R.id.home == item.getItemId()) {
			finish();
		}
		return done;
	}
	protected void showProgress(int stringId) {
		showProgress(this.getResources().getString(stringId));
	}
	
	protected void showProgress(String message) {
		showProgress(true, message);
	}
	
	protected void hideProgress() {
		// Hiding also resets the message text to empty.
		showProgress(false, "");
	}
	
	private void showProgress(final boolean show, final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(show)
					mProgressStatusView.setVisibility(View.VISIBLE);
				else
					mProgressStatusView.setVisibility(View.GONE);
				mProgressStatusMessageView.setText(msg);
			}
		});
	}
	
	protected void showToast(int resid) {
		showToast(this.getResources().getString(resid));
	}
	
	protected void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Each toast is also logged, then shown centred on screen instead of at its
				// default position.
				Log.d("Toast", msg);
			    Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			    t.setGravity(Gravity.CENTER, 0, 0);
			    t.show();
			}
		});
	}
	
	/**
	 * Show a information only pop-up
	 */
	protected void showInfo(String title, String info){
		showInfoConfirmationDialog(title, info, false, null);
	}
	
	protected void showInfo(String title, String info, OnClickListener okListener){
		showInfoConfirmationDialog(title, info, true, okListener);
	}
	
	/**
	 * Show a two-button confirmation pop-up
	 */
	protected void showInfo(int titleId, int infoId){
		showInfo(titleId, infoId, null);
	}
	
	protected void showInfo(int titleId, int infoId, OnClickListener okListener){
		showInfoConfirmationDialog(getResources().getString(titleId), getResources().getString(infoId), true, okListener);
	}

	private void showInfoConfirmationDialog(final String title, final String info, final boolean twoButtons, final OnClickListener okListener) {
		L.d("POPUP", title + " - " + info);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
					final View v = LayoutInflater.from(BaseActivity.this).inflate(R.layout.popup_info, null);
					
					((TextView)v.findViewById(R.id.text_title)).setText(title);
					((TextView)v.findViewById(R.id.text_info)).setText(info);
					builder.setView(v);
					final android.app.AlertDialog dialog = builder.create();
					// With one button, the cancel button is hidden and OK is the only button that
					// closes the dialog.
					if(twoButtons){
						v.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
					} else {
						v.findViewById(R.id.button_cancel).setVisibility(View.GONE);
					}
					// OK first runs the caller's listener, if one was given, and only then cancels
					// the dialog.
					v.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(okListener != null)
								okListener.onClick(v);
							dialog.cancel();
						}
					});

					dialog.show();
				} catch(Exception e){
					// Any failure while inflating or showing the dialog is only logged, and the
					// caller is not told.
					L.e("ERROR", "Error while showing popup: " + title + " " + info, e);
				}
			}
		});
	}
}
