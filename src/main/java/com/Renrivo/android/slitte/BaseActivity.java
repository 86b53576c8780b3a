/*
 * Themes each activity that extends it when it is created: the action bar, the status bar and its
 * text color, and the task-switcher entry. When SlitteApp.Companion.isChaynsApp() is true, colors
 * follow a dark or light choice: dark if isDarkModeOn is true or the open location fragment of the
 * current SlitteActivity reports ColorManager.MODE.DARK. Otherwise they follow the ColorManager
 * toolbar color. It also passes activity results to the Facebook CallbackManager and to
 * BluetoothManager, and passes permission results to PermissionManager.
 */
package com.Renrivo.android.slitte;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.facebook.CallbackManager;
import com.tobit.utilities.logger.Log;

public class BaseActivity extends AppCompatActivity {

	private static final String TAG = BaseActivity.class.getName();

	private CallbackManager m_callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "BaseActivitiy");
		// These window flags are set only below API 23 and before super.onCreate. On the same
		// versions setStatusBarColor returns before it picks a status bar text color.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		super.onCreate(savedInstanceState);

		// A new manager is made on each onCreate, and onActivityResult forwards to it, so it must
		// exist before any result comes in.
		m_callbackManager = CallbackManager.Factory.create();
		// Runs after super.onCreate and does nothing when the theme gives no support action bar.
		setActionBarColor();

		setStatusBarColor();

		// The task-switcher entry uses the location_name string, this drawable as icon and the
		// ColorManager toolbar color.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_286x286);
		ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getString(R.string.location_name), icon, ColorManager.getINSTANCE().getToolbar());
		setTaskDescription(tDesc);

	}

	/**
	 * Always turns on the title and the up button. Without isChaynsApp it only sets the toolbar
	 * color as background. With it, it also tints the title and the up arrow to match the dark or
	 * light background.
	 */
	public void setActionBarColor() {

		if (getSupportActionBar() == null) {
			return;
		}

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (!SlitteApp.Companion.isChaynsApp()) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorManager.getINSTANCE().getToolbar()));
		} else {
			// Each link from SlitteActivity to the fragment is null-checked, so a missing
			// activity, navigation manager or fragment counts as not dark unless system dark mode
			// is on.
			if (SlitteApp.Companion.isDarkModeOn(this) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK)) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)));
			} else {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)));
			}

			// The tint is applied with SRC_ATOP, so the arrow shows in the same color as the
			// title.
			Drawable homeAsUpIndicator = getResources().getDrawable(R.drawable.ic_arrow_back);
			Spannable abTitle = new SpannableString(getSupportActionBar().getTitle());
			if (SlitteApp.Companion.isChaynsApp() && !SlitteApp.Companion.isDarkModeOn(this) && (SlitteActivity.getInstance() == null || SlitteActivity.getInstance().getNavigationManager() == null || SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() == null || SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() != ColorManager.MODE.DARK)) {
				abTitle.setSpan(new ForegroundColorSpan(SlitteApp.Companion.getDefaultColorSchemeColor()), 0, abTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE
				);
				homeAsUpIndicator.setColorFilter(SlitteApp.Companion.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);

			} else if (SlitteApp.Companion.isChaynsApp() && (SlitteApp.Companion.isDarkModeOn(this) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK))) {
				abTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, abTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE
				);
				homeAsUpIndicator.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

			} else {
				abTitle.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, abTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE
				);
				homeAsUpIndicator.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
			}

			// Size is 28 density-independent pixels, because the second argument marks the size as
			// dp.
			abTitle.setSpan(new AbsoluteSizeSpan(28, true), 0, abTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			abTitle.setSpan(new TypefaceSpan("sans-serif"), 0, abTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			getSupportActionBar().setHomeAsUpIndicator(homeAsUpIndicator);

			getSupportActionBar().setTitle(abTitle);
		}
	}

	/**
	 * Picks the status bar color by the same dark or light rule as the action bar background,
	 * using the same two resource colors.
	 */
	public void setStatusBarColor() {
		if (SlitteApp.Companion.isChaynsApp()) {
			if (SlitteApp.Companion.isDarkModeOn(this) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK)) {
				SlitteApp.Companion.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode));
			} else {
				SlitteApp.Companion.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode));
			}
		} else {
			SlitteApp.Companion.setStatusBarColor(this, ColorManager.getINSTANCE().getToolbar());
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		// True for a dark background, which lets SlitteApp choose a light status bar text color.
		// Without isChaynsApp the ColorManager mode decides, not the fragment.
		boolean lowlightMode = false;

		if (SlitteApp.Companion.isChaynsApp()) {
			if (SlitteApp.Companion.isDarkModeOn(this) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK)) {
				lowlightMode = true;
			}
		} else {
			if (ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK) {
				lowlightMode = true;
			}
		}

		SlitteApp.Companion.setStatusBarTextColor(this, lowlightMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Every result goes to the Facebook manager, whatever the request code.
		m_callbackManager.onActivityResult(requestCode, resultCode, intent);

		if (SlitteApp.Companion.isChaynsApp()) {
			// request code used when asking the user to enable bluetooth
			if (requestCode == BluetoothManager.REQUEST_ENABLE_BLUETOOTH) {
				// The callback runs whatever resultCode is, so it fires whether the user turned
				// Bluetooth on or declined.
				BluetoothManager.getInstance().executeNativeBluetoothEnableCallback();
			}
		}
	}

	/**
	 * Gives the manager made in onCreate, which is null before the first onCreate.
	 */
	public CallbackManager getCallbackManager() {
		return m_callbackManager;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands every permission result to the static PermissionManager, which holds the callbacks
		// passed to checkPermission.
		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


}
