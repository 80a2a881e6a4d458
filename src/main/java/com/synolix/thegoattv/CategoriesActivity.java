/*
 * Home menu of the app. onCreate loads the current profile's account into static Config fields,
 * sizes every button from the screen height, and wires click and focus listeners. onResume runs
 * the storage permission check, which calls loadSettings. loadSettings starts the channel loader,
 * chooses the player and resize mode, applies the per-portal button visibility, then reports user
 * info or goes straight to the content-update check. Other screens read the Config fields set
 * here. The notification button fetches a server message on demand, and a "finish_alert" broadcast
 * closes the screen.
 */
package com.synolix.thegoattv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.EpgStore;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.epg.EPGActivityXMLTV;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.model.LiveStream;
import com.synolix.thegoattv.services.RecordingServices;
import com.synolix.thegoattv.updatecontents.UpdateContents;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;
import com.synolix.thegoattv.util.HttpFetcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends Activity {
	/**
	 * Points at this activity. Listeners, dialogs and the inner background tasks use it for
	 * preferences, databases, resources and inflation.
	 */
	Context context = this;

	SharedPreferences prefs;
	ImageView footerLogo;
	TextView expireText, dateText, timeText;

	ImageButton tvButton,vodButton,catchupButton,radioButton, settingsButton, epgButton,
			seriesButton, accountsButton, multiscreenButton, favoritesButton, notiButton, recordsButton;

	ArrayList<Object> genreList = new ArrayList<>();
	/**
	 * Rebuilt from scratch by ChannelListLoader on a background thread each time loadSettings
	 * runs.
	 */
	ArrayList<HashMap<String, String>> channelMaps;

	/**
	 * All button sizes come from screenHeight. density is integer division of densityDpi by 160,
	 * so 320 gives 2 and 240 gives 1. realWidth and realHeight come from getRealMetrics, which
	 * includes the system bars.
	 */
	int screenWidth, screenHeight, realWidth, realHeight, density;
	FrameLayout footerLayout;
	/**
	 * notifyRequested is "yes" only between a notification-button press and the end of the
	 * MessagesLoader it starts. messageSuccess starts at "0" until a server answer parses.
	 * currentTime is the creation-time snapshot that checkContentUpdate measures against.
	 */
	String expireDate = "", notifyRequested = "no", messageSuccess = "0", messageText, messageId, currentTime;
	JSONObject messageJson;
	AccountDatabase accountDb;
	ChannelDatabase channelDb;
	EpgStore epgStore;
	ParentalControlDatabase parentalDb;
	Account account;
	SimpleDateFormat dateFormat;
	/**
	 * An instance field, so it starts false in each new instance of this activity. It is set just
	 * before the system dialog opens, so the resume that follows the dialog loads settings instead
	 * of asking again.
	 */
	boolean permissionRequested;


	/**
	 * Replaced with the database result on every ChannelListLoader run.
	 */
	ArrayList<LiveStream> liveStreams = new ArrayList<LiveStream>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);

		// On API 28 and up the layout extends into display cutouts on the short edges and the
		// status bar becomes translucent. The attributes are read, changed, and written back with
		// setAttributes so the cutout mode takes effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setAttributes(lp);
		}

		// The receiver stays registered for the whole life of the activity. onDestroy unregisters
		// the same instance, so the field must not be replaced in between.
		IntentFilter filter = new IntentFilter("finish_alert");
		finishReceiver = new FinishReceiver();
		registerReceiver(finishReceiver, filter);

		Log.d("XCIPTV_TAG", "-------------CategoriesActivity----------------");

		// Shared Preferences
		prefs = context.getSharedPreferences(
				Config.PREFS_NAME, Context.MODE_PRIVATE);

		accountDb = new AccountDatabase(context);
		parentalDb = new ParentalControlDatabase(context);
		// A stored profile name overrides whatever Config.currentProfile already held. Without the
		// key, the existing static value selects the account.
		if (prefs.contains("xciptv_profile")) {
			Config.currentProfile = prefs.getString("xciptv_profile", null);
		}
		// Expects an account row for the profile, since its fields are read at once. The copies in
		// Config are what other screens read for the portal and credentials.
		account = accountDb.getAccount(Config.currentProfile);
		Config.accountId = account.getId();
		Config.accountPortal = account.getPortal();
		Config.accountUsername = account.getUsername();
		Config.accountPassword = account.getPassword();

		channelDb = new ChannelDatabase(context);
		epgStore = new EpgStore(context);

		footerLogo = findViewById(R.id.img_foolter_logo);

		settingsButton = findViewById(R.id.btn_settings_ct);
		epgButton = findViewById(R.id.btn_epg_ct);
		tvButton = findViewById(R.id.btn_tv_ct);
		vodButton = findViewById(R.id.btn_movies_ct);
		seriesButton = findViewById(R.id.btn_series_ct);
		radioButton = findViewById(R.id.btn_radio_ct);
		catchupButton = findViewById(R.id.btn_vod_ct);
		accountsButton = findViewById(R.id.btn_accounts);
		multiscreenButton = findViewById(R.id.btn_multiscreen);
		favoritesButton = findViewById(R.id.btn_favorites);
		recordsButton = findViewById(R.id.btn_records);

		// The feature buttons start hidden and loadSettings decides which ones to show. Settings,
		// records and notification buttons are left as the layout defines them.
		epgButton.setVisibility(View.GONE);
		tvButton.setVisibility(View.GONE);
		vodButton.setVisibility(View.GONE);
		seriesButton.setVisibility(View.GONE);
		radioButton.setVisibility(View.GONE);
		catchupButton.setVisibility(View.GONE);
		accountsButton.setVisibility(View.GONE);
		multiscreenButton.setVisibility(View.GONE);
		favoritesButton.setVisibility(View.GONE);


		expireText = findViewById(R.id.txt_expire);
		dateText = findViewById(R.id.txt_date_ch);
		timeText = findViewById(R.id.txt_time_ch);
		// Expects "exp_date" to exist. A stored text "null" or an empty string becomes "No
		// Expiration"; any other value goes through Config.formatDate. The text is shown later in
		// loadSettings only when show_expire is "yes".
		expireDate = prefs.getString("exp_date", null);
		if (expireDate.equals("null") || expireDate.isEmpty() || expireDate.equals("")) {
			expireDate = "No Expiration";
		} else {
			expireDate = Config.formatDate(prefs.getString("exp_date", null));
		}

		footerLayout = findViewById(R.id.layout_footer);

		// The decrypted portal is compared with the three stored portals in order, and the first
		// match sets portalIndex. That index picks the suffix of the btn_* keys read in
		// loadSettings. If nothing matches, portalIndex keeps its previous value. A key is read
		// only when the ones before it didn't match, and "portal" must always exist.
		String decPortal = Encrypt.decrypt(account.getPortal());

		if (prefs.getString("portal", null).equals(decPortal)) {
			Config.portalIndex = "1";
		} else if (prefs.getString("portal2", null).equals(decPortal)) {
			Config.portalIndex = "2";
		} else if (prefs.getString("portal3", null).equals(decPortal)) {
			Config.portalIndex = "3";
		}

		HorizontalScrollView hScroll = findViewById(
				R.id.scroll_hr_ct);

		// The screen size is read before getRealMetrics overwrites the same metrics object.
		// Reversing the order would make screenHeight include the system bars.
		DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		density = metrics.densityDpi / 160;
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		realHeight = metrics.heightPixels;
		realWidth = metrics.widthPixels;
		int newWidth = (screenHeight / 9);

		ImageView logo = findViewById(R.id.img_logo);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) logo
				.getLayoutParams();
		// The logo side is half of a third of the screen height, with a top margin of 12% of that
		// third. For a 1080 px height, the third is 360, so the logo is 180 px and the margin is
		// 43 px after truncation.
		params.height = (int) ((screenHeight / 3) * 0.5);
		params.width = (int) ((screenHeight / 3) * 0.5);
		params.setMargins(0, (int) ((screenHeight / 3) * 0.12), 0, 0);
		logo.setLayoutParams(params);

		LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) tvButton
				.getLayoutParams();
		// The main buttons are square, one third of the screen height on each side: 360 px on a
		// 1080 px screen. The focus listeners restore this size.
		params3.height = screenHeight / 3;
		params3.width = screenHeight / 3;
		tvButton.setLayoutParams(params3);

		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) epgButton
				.getLayoutParams();
		params2.height = screenHeight / 3;
		params2.width = screenHeight / 3;
		epgButton.setLayoutParams(params2);

		LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) vodButton
				.getLayoutParams();
		params4.height = screenHeight / 3;
		params4.width = screenHeight / 3;
		vodButton.setLayoutParams(params4);

		LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) seriesButton
				.getLayoutParams();
		params5.height = screenHeight / 3;
		params5.width = screenHeight / 3;
		seriesButton.setLayoutParams(params5);

		FrameLayout.LayoutParams params6 = (FrameLayout.LayoutParams) footerLayout
				.getLayoutParams();
		// The footer is 60% of a third of the height, so 216 px on a 1080 px screen.
		params6.height = (int) ((screenHeight / 3) * 0.6);
		footerLayout.setLayoutParams(params6);

		LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams) radioButton
				.getLayoutParams();
		// The small buttons are 40% of a third, 144 px on a 1080 px screen. Their focus listeners
		// grow them to 50%, 180 px.
		params7.height = (int) ((screenHeight / 3) * 0.4);
		params7.width = (int) ((screenHeight / 3) * 0.4);
		radioButton.setLayoutParams(params7);

		LinearLayout.LayoutParams params8 = (LinearLayout.LayoutParams) catchupButton
				.getLayoutParams();
		params8.height = (int) ((screenHeight / 3) * 0.4);
		params8.width = (int) ((screenHeight / 3) * 0.4);
		catchupButton.setLayoutParams(params8);

		LinearLayout.LayoutParams params9 = (LinearLayout.LayoutParams) settingsButton
				.getLayoutParams();
		params9.height = (int) ((screenHeight / 3) * 0.4);
		params9.width = (int) ((screenHeight / 3) * 0.4);
		settingsButton.setLayoutParams(params9);

		LinearLayout.LayoutParams params10 = (LinearLayout.LayoutParams) accountsButton
				.getLayoutParams();
		params10.height = (int) ((screenHeight / 3) * 0.4);
		params10.width = (int) ((screenHeight / 3) * 0.4);
		accountsButton.setLayoutParams(params10);

		LinearLayout.LayoutParams params11 = (LinearLayout.LayoutParams) multiscreenButton
				.getLayoutParams();
		params11.height = (int) ((screenHeight / 3) * 0.4);
		params11.width = (int) ((screenHeight / 3) * 0.4);
		multiscreenButton.setLayoutParams(params11);

		LinearLayout.LayoutParams params12 = (LinearLayout.LayoutParams) favoritesButton
				.getLayoutParams();
		params12.height = (int) ((screenHeight / 3) * 0.4);
		params12.width = (int) ((screenHeight / 3) * 0.4);
		favoritesButton.setLayoutParams(params12);
		notiButton = findViewById(R.id.btn_noti_ct);
		LinearLayout.LayoutParams params13 = (LinearLayout.LayoutParams) notiButton
				.getLayoutParams();
		// Integer division happens before the double multiply. 1080 / 15 = 72, and 72 * 0.85 =
		// 61.2, truncated to 61 px.
		params13.height = (int) ((screenHeight / 15)*0.85);
		params13.width = (int) ((screenHeight / 15)*0.85);
		notiButton.setLayoutParams(params13);

		// The same pattern formats currentTime and parses the stored "tvvodseries_dl_time", so
		// whatever stores that value must use this format. Without an explicit locale or zone, the
		// device defaults apply to both.
		dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		Date date = new Date();
		// Taken once in onCreate. Later resumes compare the stored download time against this
		// moment, not against the time of the check.
		currentTime = dateFormat.format(date);

		// Only runs when Config.hasWritePermission passes; otherwise it logs and explains the
		// permission in a dialog. Config.contentType and listPosition are set before starting the
		// list screen because they are static state the next screen can read. CLEAR_TOP clears
		// activities above an existing instance of that screen in the task.
		tvButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Config.hasWritePermission(context)) {
					Config.contentType = "TV";
					Config.listPosition = 0;
					Intent intent = new Intent(
							CategoriesActivity.this,
							ChannelListActivity.class);
					intent.putExtra("forFavorNot", "no");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					FileUtils.writeLog("Write permission on your device for Image and file caching. Go to Apps --> Permissions.");
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}
			}
		});

		// A focused main button grows by 15% and returns to a third of the height when it loses
		// focus. On a 1080 px screen that is 414 px focused and 360 px unfocused. The same pattern
		// repeats for EPG, VOD and series.
		tvButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) tvButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 1.15);
					params1.width = (int) ((screenHeight / 3) * 1.15);
					tvButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) tvButton
							.getLayoutParams();
					params1.height = screenHeight / 3;
					params1.width = screenHeight / 3;
					tvButton.setLayoutParams(params1);
				}
			}
		});

		// Sets contentType to "TV" like the TV button, but leaves listPosition unchanged.
		epgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Config.hasWritePermission(context)){
					Config.contentType = "TV";

					Intent intent = new Intent(
							CategoriesActivity.this,
							EPGActivityXMLTV.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}

			}
		});

		epgButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) epgButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 1.15);
					params1.width = (int) ((screenHeight / 3) * 1.15);
					epgButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) epgButton
							.getLayoutParams();
					params1.height = screenHeight / 3;
					params1.width = screenHeight / 3;
					epgButton.setLayoutParams(params1);
				}
			}
		});

		vodButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Config.hasWritePermission(context)){
					Config.contentType = "VOD";
					Config.listPosition = 0;
					Intent intent = new Intent(
							CategoriesActivity.this,
							ChannelListActivity.class);
					intent.putExtra("forFavorNot", "no");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}

			}
		});

		vodButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) vodButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 1.15);
					params1.width = (int) ((screenHeight / 3) * 1.15);
					vodButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) vodButton
							.getLayoutParams();
					params1.height = screenHeight / 3;
					params1.width = screenHeight / 3;
					vodButton.setLayoutParams(params1);
				}
			}
		});

		seriesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Config.hasWritePermission(context)){
					Config.contentType = "SERIES";
					Config.listPosition = 0;
					Intent intent = new Intent(
							CategoriesActivity.this,
							ChannelListActivity.class);
					intent.putExtra("forFavorNot", "no");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}

			}
		});

		seriesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) seriesButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 1.15);
					params1.width = (int) ((screenHeight / 3) * 1.15);
					seriesButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) seriesButton
							.getLayoutParams();
					params1.height = screenHeight / 3;
					params1.width = screenHeight / 3;
					seriesButton.setLayoutParams(params1);
				}
			}
		});


		// Catch-up and radio set only contentType before opening the list screen; listPosition
		// keeps whatever value it had.
		catchupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Config.hasWritePermission(context)){
					Config.contentType = "CATCHUP";
					Intent intent = new Intent(
							CategoriesActivity.this,
							ChannelListActivity.class);
					intent.putExtra("forFavorNot", "no");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}

			}
		});

		// Small buttons toggle between 40% and 50% of a third of the height, for example 144 px
		// and 180 px on a 1080 px screen.
		catchupButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) catchupButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.5);
					params1.width = (int) ((screenHeight / 3) * 0.5);
					catchupButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) catchupButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.4);
					params1.width = (int) ((screenHeight / 3) * 0.4);
					catchupButton.setLayoutParams(params1);
				}
			}
		});

		radioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Config.hasWritePermission(context)){
					Config.contentType = "RADIO";
					Intent intent = new Intent(
							CategoriesActivity.this,
							ChannelListActivity.class);
					intent.putExtra("forFavorNot", "no");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}

			}
		});

		radioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) radioButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.5);
					params1.width = (int) ((screenHeight / 3) * 0.5);
					radioButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) radioButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.4);
					params1.width = (int) ((screenHeight / 3) * 0.4);
					radioButton.setLayoutParams(params1);
				}
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Config.hasWritePermission(context)) {
					Intent intent = new Intent(
							CategoriesActivity.this,
							SettingsMenuActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					showSingleButtonDialog(context.getString(R.string.xc_you_need_to_allow) +" " + Config.appName + " " + context.getString(R.string.xc_alert_write_permission));
				}

			}
		});

		settingsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) settingsButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.5);
					params1.width = (int) ((screenHeight / 3) * 0.5);
					settingsButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) settingsButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.4);
					params1.width = (int) ((screenHeight / 3) * 0.4);
					settingsButton.setLayoutParams(params1);
				}
			}
		});

		// Accounts, multiscreen, favourites and records open their screens without the
		// write-permission check the content buttons use.
		accountsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						CategoriesActivity.this,
						UsersHistoryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		accountsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) accountsButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.5);
					params1.width = (int) ((screenHeight / 3) * 0.5);
					accountsButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) accountsButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.4);
					params1.width = (int) ((screenHeight / 3) * 0.4);
					accountsButton.setLayoutParams(params1);
				}
			}
		});

		multiscreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						CategoriesActivity.this,
						MultiScreenActivityEXO.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		multiscreenButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) multiscreenButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.5);
					params1.width = (int) ((screenHeight / 3) * 0.5);
					multiscreenButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) multiscreenButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.4);
					params1.width = (int) ((screenHeight / 3) * 0.4);
					multiscreenButton.setLayoutParams(params1);
				}
			}
		});

		// Opens the channel list with forFavorNot "yes" and leaves Config.contentType at whatever
		// the last content button set.
		favoritesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						CategoriesActivity.this,
						ChannelListActivity.class);
				intent.putExtra("forFavorNot", "yes");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		favoritesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) favoritesButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.5);
					params1.width = (int) ((screenHeight / 3) * 0.5);
					favoritesButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) favoritesButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 3) * 0.4);
					params1.width = (int) ((screenHeight / 3) * 0.4);
					favoritesButton.setLayoutParams(params1);
				}
			}
		});

		// notifyRequested must be set before the loader starts, because its onPostExecute reads it
		// to decide whether to show a dialog. Each press starts a new task; tasks started with
		// execute run one after another.
		notiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyRequested = "yes";
				new MessagesLoader().execute();
			}
		});

		notiButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) notiButton
							.getLayoutParams();
					// The notification button grows from 0.85 to 1.5 times a fifteenth of the
					// height: 61 px to 108 px on a 1080 px screen.
					params1.height = (int) ((screenHeight / 15)*1.5);
					params1.width = (int) ((screenHeight / 15)*1.5);
					notiButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) notiButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 15)*0.85);
					params1.width = (int) ((screenHeight / 15)*0.85);
					notiButton.setLayoutParams(params1);
				}
			}
		});

		recordsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						CategoriesActivity.this,
						RecordsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		// The records button uses the notification button's sizes, but it gets them only through
		// focus changes, not at startup.
		recordsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) recordsButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 15)*1.5);
					params1.width = (int) ((screenHeight / 15)*1.5);
					recordsButton.setLayoutParams(params1);
				} else {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) recordsButton
							.getLayoutParams();
					params1.height = (int) ((screenHeight / 15)*0.85);
					params1.width = (int) ((screenHeight / 15)*0.85);
					recordsButton.setLayoutParams(params1);
				}
			}
		});


		// Parental Control
		if (!prefs.contains("pc_lock")) {
			// A missing key is created as "no" so later reads find a value. Any stored value other
			// than "no" counts as locked. parentalLockState decides whether ChannelListLoader
			// filters out locked categories.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pc_lock", "no");
			editor.apply();
			editor.commit();
			Config.parentalLockState = "unlokced";
			FileUtils.writeLog("Parental Control Unlocked");
		} else {
			if (prefs.getString("pc_lock", null).equals("no")) {
				Config.parentalLockState = "unlokced";
				FileUtils.writeLog("Parental Control Unlocked");

			} else {
				Config.parentalLockState = "locked";
				FileUtils.writeLog("Parental Control Locked");
			}
		}
		// Copied only when the key exists under this exact spelling; otherwise
		// Config.parentalControl keeps its current value.
		if (prefs.contains("parental_contorl")) {
			Config.parentalControl = prefs.getString("parental_contorl", null);
		}

		Config.setFlag(context, "no");

		// Runs on every onCreate. If the service is already running, startService delivers another
		// start command to it instead of creating a second instance.
		Intent recordingService = new Intent(CategoriesActivity.this, RecordingServices.class);
		startService(recordingService);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUi();
		}
	}
	private void hideSystemUi() {
		// Hides both the status and navigation bars and lays the content out behind them. Sticky
		// immersive mode lets a swipe show the bars briefly, after which they hide again.
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Called from checkStoragePermission on every resume. Returning from any child screen reloads
	 * the channels, reapplies visibility and may report user info or open the updater again.
	 */
	private void loadSettings() {

		// Runs in the background while the rest of this method continues on the UI thread, so
		// Config.channelsJson may still be empty when this method returns.
		new ChannelListLoader().execute();


		// "IJK" and "EXO" are matched exactly and any other stored value selects "VLC". Without
		// "whichplayer", the "player" value is copied as is, which is null if that key is also
		// absent.
		if (prefs.contains("whichplayer")) {
			if (prefs.getString("whichplayer", null).equals("IJK")) {
				Config.player = "IJK";
			} else {
				if (prefs.getString("whichplayer", null).equals("EXO")) {
					Config.player = "EXO";
				} else {
					Config.player = "VLC";
				}
			}
		} else {
			Config.player = prefs.getString("player", null);
		}

		Log.d("XCIPTV_TAG", "-------------Player--- " + Config.player);

		String videoresize;
		// A missing key defaults to "AR_ASPECT_FILL_PARENT". That name matches none of the
		// branches below, so it falls through to the last else and gives 3, the same as FILL and
		// ZOOM.
		if (prefs.contains("video_resize")) {
			videoresize = prefs.getString("video_resize", null);
		} else {
			videoresize = "AR_ASPECT_FILL_PARENT";
		}

		if (videoresize.equals("RESIZE_MODE_FILL")) {
			Config.resizeMode = 3;
		} else {
			if (videoresize.equals("RESIZE_MODE_FIT")) {
				Config.resizeMode = 0;
			} else {
				if (videoresize.equals("RESIZE_MODE_FIXED_WIDTH")) {
					Config.resizeMode = 5;
				} else {
					if (videoresize.equals("RESIZE_MODE_FIXED_HEIGHT")) {
						Config.resizeMode = 4;
					} else {
						if (videoresize.equals("RESIZE_MODE_ZOOM")) {
							Config.resizeMode = 3;
						} else {
							Config.resizeMode = 3;
						}
					}
				}
			}
		}

		// portalIndex selects the key suffix: none, "2" or "3". Live, EPG, VOD, series, radio and
		// catch-up hide only on an exact "No". Account, multiscreen and favourites hide only on a
		// lowercase "no", so "no" for live still shows the button. Each key read must exist. With
		// any other index, the buttons stay as onCreate left them.
		if (Config.portalIndex.equals("1")) {
			if(prefs.getString("btn_live", null).equals("No")) {
				tvButton.setVisibility(View.GONE);
			}else {
				tvButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_epg", null).equals("No")) {
				epgButton.setVisibility(View.GONE);
			}else {
				epgButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_vod", null).equals("No")) {
				vodButton.setVisibility(View.GONE);
			}else {
				vodButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_series", null).equals("No")) {
				seriesButton.setVisibility(View.GONE);
			}else {
				seriesButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_radio", null).equals("No")) {
				radioButton.setVisibility(View.GONE);
			}else {
				radioButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_catchup", null).equals("No")) {
				catchupButton.setVisibility(View.GONE);
			}else {
				catchupButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_account", null).equals("no")) {
				accountsButton.setVisibility(View.GONE);
			}else {
				accountsButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("ms", null).equals("no")) {
				multiscreenButton.setVisibility(View.GONE);
			}else {
				multiscreenButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_fav", null).equals("no")) {
				favoritesButton.setVisibility(View.GONE);
			}else {
				favoritesButton.setVisibility(View.VISIBLE);
			}
		} else if (Config.portalIndex.equals("2")) {
			if(prefs.getString("btn_live2", null).equals("No")) {
				tvButton.setVisibility(View.GONE);
			}else {
				tvButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_epg2", null).equals("No")) {
				epgButton.setVisibility(View.GONE);
			}else {
				epgButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_vod2", null).equals("No")) {
				vodButton.setVisibility(View.GONE);
			}else {
				vodButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_series2", null).equals("No")) {
				seriesButton.setVisibility(View.GONE);
			}else {
				seriesButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_radio2", null).equals("No")) {
				radioButton.setVisibility(View.GONE);
			}else {
				radioButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_catchup2", null).equals("No")) {
				catchupButton.setVisibility(View.GONE);
			}else {
				catchupButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_account2", null).equals("no")) {
				accountsButton.setVisibility(View.GONE);
			}else {
				accountsButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("ms2", null).equals("no")) {
				multiscreenButton.setVisibility(View.GONE);
			}else {
				multiscreenButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_fav2", null).equals("no")) {
				favoritesButton.setVisibility(View.GONE);
			}else {
				favoritesButton.setVisibility(View.VISIBLE);
			}
		} else if (Config.portalIndex.equals("3")) {
			if(prefs.getString("btn_live3", null).equals("No")) {
				tvButton.setVisibility(View.GONE);
			}else {
				tvButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_epg3", null).equals("No")) {
				epgButton.setVisibility(View.GONE);
			}else {
				epgButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_vod3", null).equals("No")) {
				vodButton.setVisibility(View.GONE);
			}else {
				vodButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_series3", null).equals("No")) {
				seriesButton.setVisibility(View.GONE);
			}else {
				seriesButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_radio3", null).equals("No")) {
				radioButton.setVisibility(View.GONE);
			}else {
				radioButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_catchup3", null).equals("No")) {
				catchupButton.setVisibility(View.GONE);
			}else {
				catchupButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_account3", null).equals("no")) {
				accountsButton.setVisibility(View.GONE);
			}else {
				accountsButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("ms3", null).equals("no")) {
				multiscreenButton.setVisibility(View.GONE);
			}else {
				multiscreenButton.setVisibility(View.VISIBLE);
			}
			if(prefs.getString("btn_fav3", null).equals("no")) {
				favoritesButton.setVisibility(View.GONE);
			}else {
				favoritesButton.setVisibility(View.VISIBLE);
			}
		}
		// "yes" overrides the per-portal choices and shows every feature button plus the footer
		// logo. In that case show_expire is not read and the expire text is left as the layout
		// defines it.
		if (Config.showAllButtons.equals("yes")) {
			tvButton.setVisibility(View.VISIBLE);
			epgButton.setVisibility(View.VISIBLE);
			vodButton.setVisibility(View.VISIBLE);
			seriesButton.setVisibility(View.VISIBLE);
			radioButton.setVisibility(View.VISIBLE);
			catchupButton.setVisibility(View.VISIBLE);
			accountsButton.setVisibility(View.VISIBLE);
			multiscreenButton.setVisibility(View.VISIBLE);
			favoritesButton.setVisibility(View.VISIBLE);
			footerLogo.setVisibility(View.VISIBLE);
		} else {
			if (prefs.getString("show_expire", null).equals("yes")) {
				expireText.setText("Expire: " + expireDate);
			} else {
				expireText.setVisibility(View.GONE);
			}
		}

		Log.d("XCIPTV_TAG", "---------updateuserinfo_enabled----------- " + prefs.getString("updateuserinfo_enabled", null));

		// Expects the key to exist. With "yes", the content check runs later in
		// UserInfoUpdater.onPostExecute, after the report finishes. Otherwise the check runs at
		// once. If no download time is stored yet, the updater opens directly.
		String updateUserInfo = prefs.getString("updateuserinfo_enabled", null);

		if(updateUserInfo.equals("yes")){
			new UserInfoUpdater().execute();

		} else if (prefs.contains("tvvodseries_dl_time")) {
			checkContentUpdate();
		} else {
			Intent updateContentIntent = new Intent(CategoriesActivity.this, UpdateContents.class);
			startActivity(updateContentIntent);
		}

		// Gives directional-pad navigation a starting point. requestFocus fails when the TV button
		// is GONE, leaving focus where it was.
		tvButton.requestFocus();
	}


	// Opens the content updater when forced or when the last download is older than 12 hours
	private void checkContentUpdate(){

		FileUtils.writeLog("CategoriesActivity - TV VOD Sereis - Check Content need to update or not.");

		// A forced update skips the age check. Both callers check that "tvvodseries_dl_time"
		// exists before calling.
		if(Config.forceContentUpdate.equals("yes")){
			Intent updateContentIntent = new Intent(CategoriesActivity.this, UpdateContents.class);
			startActivity(updateContentIntent);
		}else {

			// A parse failure leaves hours at 0, so no update starts. The stored time comes first
			// and currentTime second. For a download 13 hours before creation, hours is 13 and the
			// updater opens; exactly 12 does not.
			int hours = 0;
			try {
				Date d1 = dateFormat.parse(currentTime);
				Date d2 = dateFormat.parse(prefs.getString("tvvodseries_dl_time", null));

				hours = Config.hoursBetween(d2, d1);
			} catch (ParseException e) {
				FileUtils.writeLog("CategoriesActivity - UpdateCopnmtents e.printStackTrace" + e.toString());
			}

			if (hours > 12) {
				FileUtils.writeLog("TV VOD Sereis - Update view stated.");
				Intent updateContentIntent = new Intent(CategoriesActivity.this, UpdateContents.class);
				startActivity(updateContentIntent);
			} else {
				FileUtils.writeLog("TV VOD Sereis - Content updated less than 6 hrs ago.");
				Log.v("XCIPTV_TAG", "TV VOD Sereis - Content updated less than 6 hrs ago.");
			}
		}
	}

	@Override
	protected void onResume() {
		// Resuming always goes through the permission check, and that check is the path that calls
		// loadSettings.
		super.onResume();
		Log.v("XCIPTV_TAG", "CategoriesActivity-onResume()...");
		checkStoragePermission();
	}


	/**
	 * On API 23 and above, the permission is requested once per screen. After the system dialog
	 * closes, the activity resumes and this check runs again: granted or not, loadSettings runs,
	 * and the buttons that need the permission explain it when pressed.
	 */
	private void checkStoragePermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v("ContentValues","Permission is granted2");
				FileUtils.writeLog("CategoriesActivity - WRITE_EXTERNAL_STORAGE - Granted.");
				loadSettings();
			} else {
				Log.v("ContentValues","Permission is revoked2");
				FileUtils.writeLog("CategoriesActivity - WRITE_EXTERNAL_STORAGE - Revoked.");
				if (permissionRequested) {
					loadSettings();
				} else {
					permissionRequested = true;
					// Request code 2 is handled by case 2 in onRequestPermissionsResult. After the
					// dialog closes, the next onResume finds permissionRequested set and loads
					// settings.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
				}
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v("ContentValues","Permission is granted2");
			FileUtils.writeLog("CategoriesActivity - WRITE_EXTERNAL_STORAGE - Granted.");
			loadSettings();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both cases only log; loading continues from onResume. Only request code 2 is issued in
		// this class.
		switch (requestCode) {
			case 2: {
				Log.d("XCIPTV_TAG", "External storage2");
				// The length check guards against an empty results array, which is what an
				// interrupted request delivers.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.v("XCIPTV_TAG","Permission: "+permissions[0]+ "was "+grantResults[0]);
				}
				break;
			}

			case 3: {
				Log.d("XCIPTV_TAG", "External storage1");
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.v("XCIPTV_TAG","Permission: "+permissions[0]+ "was "+grantResults[0]);
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver must be registered at this point
		// or the call throws.
		unregisterReceiver(finishReceiver);
	}

	// load channel list
	private class ChannelListLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Both outputs are reset before the loop, so a reader on another thread sees an empty
			// Config.channelsJson until the final assignment.
			channelMaps = new ArrayList<HashMap<String, String>>();
			Config.channelsJson = new JSONArray();

			// Clearing empties the list the field currently references before the field is pointed
			// at the new database result. Only the "default" streams of the current account are
			// loaded.
			liveStreams.clear();
			liveStreams = channelDb.getLiveStreams("default", Config.accountId);

			for(int i=0; i< liveStreams.size(); i++) {

				// When locked, a stream is copied only if its category's "TV" lock status is not
				// "yes", so a stream in a locked category is left out. When unlocked, every stream
				// is copied. getLockStatus must not return null here.
				if (Config.parentalLockState.equals("locked")) {
					if(!parentalDb.getLockStatus(liveStreams.get(i).getCategoryId(), "TV", Config.accountId).equals("yes")){
						// Each map holds the same twelve keys as the stream's getters. Values are
						// copied as they come, including nulls.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("num", liveStreams.get(i).getNum());
						map.put("name", liveStreams.get(i).getName());
						map.put("stream_type", liveStreams.get(i).getStreamType());
						map.put("stream_id", liveStreams.get(i).getStreamId());
						map.put("stream_icon", liveStreams.get(i).getStreamIcon());
						map.put("epg_channel_id", liveStreams.get(i).getEpgChannelId());
						map.put("added", liveStreams.get(i).getAdded());
						map.put("category_id", liveStreams.get(i).getCategoryId());
						map.put("custom_sid", liveStreams.get(i).getCustomSid());
						map.put("tv_archive", liveStreams.get(i).getTvArchive());
						map.put("direct_source", liveStreams.get(i).getDirectSource());
						map.put("tv_archive_duration", liveStreams.get(i).getTvArchiveDuration());
						channelMaps.add(map);
					}
				}else{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("num", liveStreams.get(i).getNum());
					map.put("name", liveStreams.get(i).getName());
					map.put("stream_type", liveStreams.get(i).getStreamType());
					map.put("stream_id", liveStreams.get(i).getStreamId());
					map.put("stream_icon", liveStreams.get(i).getStreamIcon());
					map.put("epg_channel_id", liveStreams.get(i).getEpgChannelId());
					map.put("added", liveStreams.get(i).getAdded());
					map.put("category_id", liveStreams.get(i).getCategoryId());
					map.put("custom_sid", liveStreams.get(i).getCustomSid());
					map.put("tv_archive", liveStreams.get(i).getTvArchive());
					map.put("direct_source", liveStreams.get(i).getDirectSource());
					map.put("tv_archive_duration", liveStreams.get(i).getTvArchiveDuration());
					channelMaps.add(map);
				}
			}

			// org.json wraps each HashMap as a JSONObject, so the result is an array of objects
			// with the keys above.
			Config.channelsJson = new JSONArray(channelMaps);


			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("XCIPTV_TAG", "--------------XCIPTV_FAV_LIST Completed");
		}

	}

	private void showSingleButtonDialog(String title) {
		// Used only from the UI thread: click listeners and MessagesLoader.onPostExecute. The
		// given text becomes the dialog body, and the OK button only dismisses.
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.xcip_dialog_single_btn, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// The window background is set before the dialog is shown so the custom layout draws over
		// this colour instead of the default frame.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#99000000")));
		dialog.setView(dialogView);

		TextView linkLabel = dialogView
				.findViewById(R.id.txt_title_xd);
		linkLabel.setText(title);

		Button button_yes = dialogView
				.findViewById(R.id.button_yes);
		button_yes.setText(context.getString(R.string.xc_ok));


		button_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}



	// Exit dialog
	private void showExitDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.xciptv_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#4f000000")));
		dialog.setView(dialogView);

		TextView linkLabel = dialogView
				.findViewById(R.id.txt_title_xd);
		linkLabel.setText("Are you sure you want to exit?");

		Button button_yes = dialogView
				.findViewById(R.id.button_yes);
		button_yes.setText("YES");
		button_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// finishAffinity finishes this activity and every activity below it in the task
				// with the same affinity, which closes the app's stack.
				finishAffinity();
			}
		});

		Button button_no = dialogView
				.findViewById(R.id.button_no);
		button_no.setText("NO");
		button_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private class UserInfoUpdater extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {

			PackageInfo pInfo = null;

			try {
				// On NameNotFoundException the failure is logged and pInfo stays null before
				// versionName is read.
				pInfo = context.getPackageManager().getPackageInfo(
						getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				FileUtils.writeLog("CategoriesActivity - updateUserInfo - "+e.toString());
			}
			String version = pInfo.versionName;
			// The query carries the app id, the app name joined to its version name with "-", the
			// device type, the customer id and the decrypted username.
			String updateUrl = Config.baseUrl
					+ "ApiIPTV.php?tag=conn&appid="
					+ prefs.getString("appid", null)
					+ "&version="
					+ Config.appName+"-"+version
					+ "&device_type="
					+ "Android"
					+ "&customerid="
					+ prefs.getString("customerid", null)
					+ "&userid=" + Encrypt.decrypt(account.getUsername());
			// Removes every space in the whole URL, values included, since the parameters are not
			// URL-encoded. An app name "A B" with version "1" is sent as "AB-1".
			updateUrl = updateUrl.replaceAll(" ", "");

			HttpFetcher updateFetcher = new HttpFetcher();
			String updateResponse = updateFetcher.fetch(updateUrl);
			try {

				// Only "success" equal to "1" is logged as a success. A missing key or an
				// unparseable body lands in the catch and is logged.
				JSONObject updateResult = new JSONObject(updateResponse);
				String success = updateResult.getString("success");
				if (success.equals("1")){
					FileUtils.writeLog("CategoriesActivity - User Info - Update Info Success.");
				}else {
					FileUtils.writeLog("CategoriesActivity - User Info - Update Info Failed.");
				}

			} catch (JSONException e) {
				FileUtils.writeLog("CategoriesActivity - User Info - Exception - "+e.toString());
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);


			if(prefs.contains("tvvodseries_dl_time")){
				checkContentUpdate();
			}else {
				Intent updateContentIntent = new Intent(CategoriesActivity.this, UpdateContents.class);
				startActivity(updateContentIntent);
			}

		}

	}



	// load notification message
	private class MessagesLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Fetches the pending message for this user. "success" other than "0" means "message" and
		 * "msgid" are read. If parsing fails, the previous messageSuccess, messageText and
		 * messageId are kept; before any answer, messageSuccess is "0".
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			// Reset at the start of each run so the field doesn't keep an object from an earlier
			// response.
			messageJson = new JSONObject();
			// The app id is sent as "aid" here, unlike "appid" in the user-info URL. The username
			// is decrypted before it goes into the query.
			String messageUrl = Config.baseUrl + "ApiIPTV.php?tag=msg&aid="
					+ prefs.getString("appid", null) + "&userid="
					+ Encrypt.decrypt(account.getUsername());

			HttpFetcher messageFetcher = new HttpFetcher();
			String messageResponse = messageFetcher.fetch(messageUrl);

			try {
				messageJson = new JSONObject(messageResponse);
				messageSuccess = messageJson.getString("success");

				if (!messageSuccess.equals("0")) {
					messageText = messageJson.getString("message");
					messageId = messageJson.getString("msgid");
				}

			} catch (JSONException e) {
				FileUtils.writeLog("CategoriesActivity  Get Messages -"+e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(messageSuccess.equals("1")){
				notiButton.setBackgroundResource(R.drawable.cat_notification_yes);
			}else{
				notiButton.setBackgroundResource(R.drawable.cat_notification_no);
			}

			if(notifyRequested.equals("yes")){
				// Reset before the dialog so a later run, not started by a press, shows no dialog.
				notifyRequested = "no";
				if (messageSuccess.equals("1")) {
					showSingleButtonDialog("Important Message!\n" + messageText);
				} else {
					showSingleButtonDialog("No Notifications!");
				}
			}

		}

	}

	/**
	 * Created and registered in onCreate and unregistered in onDestroy.
	 */
	private FinishReceiver finishReceiver;
	class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("FirstReceiver","FirstReceiver");
			// The filter registered in onCreate admits only this action, so this test repeats that
			// condition before finishing the activity.
			if(intent.getAction().equals("finish_alert")){
				finish();
			}
		}
	}

}
