/*
 * Builds a settings grid whose entries depend on two preference flags, and turns each tap into a
 * dialog or a new activity. onCreate loads shared preferences, creates the account, channel,
 * parental and EPG stores, picks the matching label and icon arrays, and dispatches clicks by
 * comparing the tapped label text. Each dialog method inflates its own layout into an AlertDialog
 * and writes choices straight into the same SharedPreferences under keys such as whichplayer_tv,
 * streamFormat, video_resize and timeShiftHR. showMessage is the shared one-button dialog that the
 * other methods use for confirmations, errors and the support text.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.EpgStore;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.speedtest.SpeedTestActivity;
import com.synolix.thegoattv.updatecontents.UpdateContents;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;
import com.synolix.thegoattv.util.ScreenInfo;

/**
 * Beyond SharedPreferences and the static Config fields it writes, state lives only in this
 * activity's fields; the time-shift fields carry values between the buttons of one time-shift
 * dialog and are reloaded from preferences each time that dialog opens.
 */
public class SettingsMenuActivity extends Activity
{
    /**
     * Aliases the activity so the anonymous listeners below can reach it as a Context; it is the
     * same object as SettingsMenuActivity.this.
     */
    Context context = this;
    SharedPreferences prefs;
    int screenHeight;
    int screenWidth;
    float screenDensity;
    TextView appNameView;
    AccountDatabase accountDb;
    ChannelDatabase channelDb;
    ParentalControlDatabase parentalDb;
    EpgStore epgStore;
    /**
     * Loaded in onCreate for Config.currentProfile; showAccountInfo decrypts its username, so a
     * profile must exist by the time that dialog opens.
     */
    Account account;
    
    /**
     * String copies of the stored time shift as read by showTimeShiftDialog; both become "0" when
     * the keys are absent.
     */
    String selectedHour = null;
    String selectedMinute = null;
    /**
     * Working time shift in hours, moved in half-hour steps by the minus and plus buttons;
     * shiftMinutes is set by those buttons to 0, 30 or -30 to match the half hour, carrying the
     * same sign as shiftHours.
     */
    double shiftHours = 0;
    double shiftMinutes = 0;
    /**
     * Set by the Auto button and cleared by minus and plus; while true, Close dismisses without
     * writing shiftHours and shiftMinutes, so the preference keys keep whatever
     * Config.updateTimeShift left in them.
     */
    boolean autoTimeShift = false;


    GridView gridView;
    /**
     * Labels shown in the grid, parallel to menuIcons by index; both arrays are built together in
     * one onCreate branch, with 10, 11, 11 or 12 entries depending on the branch.
     */
    private String[] menuItems;
    private int[] menuIcons;
    ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_settings_menu);
        
        // Display-cutout layout can only be configured from API 28 on; on older devices the window
        // keeps its default layout and status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setAttributes(lp);
        }
        
        // Every dialog in this screen reads and writes through this one preferences file, so a
        // change saved in one dialog is seen by the next one opened.
        prefs = context.getSharedPreferences(
                Config.PREFS_NAME, Context.MODE_PRIVATE);
        accountDb = new AccountDatabase(context);
        channelDb = new ChannelDatabase(context);
        parentalDb = new ParentalControlDatabase(context);
        epgStore = new EpgStore(context);
        // The account is looked up once when the screen is created; switching profile elsewhere is
        // not picked up until the activity is recreated.
        account = accountDb.getAccount(Config.currentProfile);
        gridView = findViewById(R.id.giveView);
        progressDialog =  new ProgressDialog(context);
        appNameView = findViewById(R.id.txt_app);

        String appNameText = Config.appName + " " + "v3.2.0";
        appNameView.setText(appNameText);

        // The version label is shown only when SHOW_APP_VERSION is exactly "yes"; any other value
        // hides it without leaving space in the layout.
        if (Config.SHOW_APP_VERSION.equals("yes")) {
            appNameView.setVisibility(View.VISIBLE);
        }else {
            appNameView.setVisibility(View.GONE);
        }
        // The cast holds because context is this activity; size and density are read once and kept
        // in fields.
        ScreenInfo screenInfo = new ScreenInfo((Activity) context);
        screenHeight = (int) screenInfo.getHeight();
        screenWidth = (int) screenInfo.getWidth();
        screenDensity = screenInfo.getDensity();
        
        
        // The two flags choose one of four menus: settings_app adds "APP" at the front and
        // settings_account adds the account entry right after it. Both keys must already be set
        // before this screen opens. The final else takes every combination not matched above, so
        // "yes"/"yes" and any unexpected value both get the full 12-entry menu.
        if(prefs.getString("settings_app", null).equals("no") && prefs.getString("settings_account", null).equals("no"))
        {
            // Neither flag on: 10 entries, starting with video size and ending with sign-out.
            menuItems = new String[] {context.getString(R.string.xc_video_size), "PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)};

            menuIcons = new int[] {R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg,
                    R.drawable.set_parentel,R.drawable.set_speedtest, R.drawable.set_support,
                    R.drawable.set_settings, R.drawable.set_signout};
        }
        else if(prefs.getString("settings_app", null).equals("no") && prefs.getString("settings_account", null).equals("yes")) 
        {
            // Account flag only: the account entry leads, giving 11 entries.
            menuItems = new String[] {context.getString(R.string.xc_account), context.getString(R.string.xc_video_size), "PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)};

            menuIcons = new int[] {R.drawable.set_account, R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg,
                    R.drawable.set_parentel, R.drawable.set_speedtest, R.drawable.set_support,
                    R.drawable.set_settings, R.drawable.set_signout};
        }
        else if(prefs.getString("settings_app", null).equals("yes") && prefs.getString("settings_account", null).equals("no"))  
        {
            // App flag only: "APP" with the logo icon leads, giving 11 entries.
            menuItems = new String[] {"APP", context.getString(R.string.xc_video_size), "PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)};

            menuIcons = new int[] {R.drawable.logo,
                    R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg,
                    R.drawable.set_parentel, R.drawable.set_speedtest, R.drawable.set_support,
                    R.drawable.set_settings, R.drawable.set_signout};
        }
        else 
        {
            // Example: settings_app "yes" and settings_account "yes" land here, so position 0 is
            // "APP", position 1 is the account entry and video size moves to position 2.
            menuItems = new String[] {"APP", context.getString(R.string.xc_account), context.getString(R.string.xc_video_size),"PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)};

            menuIcons = new int[] {R.drawable.logo, R.drawable.set_account,
                    R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg,
                    R.drawable.set_parentel, R.drawable.set_speedtest, R.drawable.set_support,
                    R.drawable.set_settings, R.drawable.set_signout};
        }
        
        // The adapter is given both arrays from the same branch, so labels and icons always arrive
        // with matching lengths.
        SettingsAdapter adapter = new SettingsAdapter(SettingsMenuActivity.this , menuItems, menuIcons);
        gridView.setAdapter(adapter);
        
        // Dispatch goes by label, not position, so one handler serves every menu variant; labels
        // must stay distinct. "APP", "PLAYER" and "STREAM TYPE" are literals, while the rest are
        // compared against string resources. Example: the video size label is position 0 in the
        // 10-entry menu and position 2 in the 12-entry menu, and both open selectVideoSize. A
        // label matching no branch does nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                if(menuItems[position].equals("APP")) {
                    showAppInfo();
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_account))) {
                    showAccountInfo();
                }
                else if(menuItems[position].equals("PLAYER")) {
                    selectPlayer();
                }
                else if(menuItems[position].equals("STREAM TYPE")) {
                    selectStreamType();
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_video_size))) {
                    selectVideoSize();
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_parental))) {
                    checkParentalPassword();
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_update_contents))) {
                    downloadContent();
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_epg_time_shift))) {
                    showTimeShiftDialog();
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_speed_test))) {
                    // Speed test runs in its own activity; this screen stays on the back stack
                    // beneath it.
                    Intent newActivity = new Intent(SettingsMenuActivity.this, SpeedTestActivity.class);
                    startActivity(newActivity);
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_support))) {
                    // Email and phone are joined with a newline and shown through the shared
                    // message dialog.
                    String email = prefs.getString("support_email", null);
                    String phone = prefs.getString("support_phone", null);
                    String support = email + "\n" + phone;
                    showMessage(support);
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_other_settings))) {
                    // Further options are handled by OtherSettingsActivity; this screen stays
                    // beneath it.
                    Intent newActivity = new Intent(SettingsMenuActivity.this, OtherSettingsActivity.class);
                    startActivity(newActivity);
                }
                else if(menuItems[position].equals(context.getString(R.string.xc_signout))) {
                    signOut();
                }
            }
        });

        // The recovery code is created only while the key is absent, so it stays the same across
        // later openings; checkParentalPassword shows it to the user as the reset code for
        // support.
        if(!prefs.contains("parental_recovery"))
        {
            String parental_recovery = FileUtils.randomString(5);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("parental_recovery", parental_recovery);
            editor.apply();
            editor.commit();

            Log.d("XCIPTV_TAG", "----Parental Recovery Key---- "+parental_recovery);
        }
    }
    
    /**
     * Asks for confirmation first. YES sends a broadcast with the finish_alert action so any
     * receiver registered for it can react, finishes this screen and starts LoginActivity; NO only
     * closes the dialog.
     */
    private void signOut()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmation!");
        builder.setMessage("Are you sure?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The broadcast is sent before LoginActivity starts, so receivers get the signal
                // while this screen is still finishing.
                Intent intent = new Intent("finish_alert");
                SettingsMenuActivity.this.sendBroadcast(intent);
                SettingsMenuActivity.this.finish();
                intent = new Intent(
                        SettingsMenuActivity.this, LoginActivity.class);
                SettingsMenuActivity.this.startActivity(intent);
                SettingsMenuActivity.this.finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Fills the app-info layout from the preference keys appname, customerid, expire and
     * status_app and from Config, then waits for OK. appname and customerid are upper-cased
     * directly, so both keys must be present.
     */
    private void showAppInfo()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.xcip_dialog_show_app, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The ARGB string gives a partly transparent black behind the custom view; the other
        // dialogs in this screen use the darker #99000000.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(convertView);
        
        TextView appname = convertView.findViewById(R.id.txt_appname_d);
        TextView version = convertView.findViewById(R.id.txt_ver_d);
        TextView license = convertView.findViewById(R.id.txt_license_d);
        TextView cid = convertView.findViewById(R.id.txt_cid_d);
        TextView expire = convertView.findViewById(R.id.txt_expire_d);
        TextView status = convertView.findViewById(R.id.txt_status_d);
        
        TextView appname_l = convertView.findViewById(R.id.txt_appname_d_label);
        TextView version_l = convertView.findViewById(R.id.txt_ver_d_label);
        TextView license_l = convertView.findViewById(R.id.txt_license_d_label);
        TextView cid_l = convertView.findViewById(R.id.txt_cid_d_label);
        TextView expire_l = convertView.findViewById(R.id.txt_expire_d_label);
        TextView status_l = convertView.findViewById(R.id.txt_status_d_label);
        
        appname.setText(prefs.getString("appname", null).toUpperCase());
                
        // Only the last 12 characters of the license key are shown, after a "****" mask, so
        // LICENSE_KEY must be at least 12 characters or substring throws. A 20-character key shows
        // its final 12.
        String l = Config.LICENSE_KEY.toUpperCase();
        license.setText("****"+l.substring(l.length()-12));
        cid.setText(prefs.getString("customerid", null).toUpperCase());
        expire.setText(prefs.getString("expire", null));
        status.setText(prefs.getString("status_app", null));
        
        try
        {
            // The version name comes from the installed package; if the lookup fails, the error
            // goes to the log file and the version view keeps its layout text.
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            version.setText(Config.appName + " " + "(" + versionName + ")");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            FileUtils.writeLog("SettingsMenuActivity  Show App -" + e.toString());
        }
        
        Button button = convertView.findViewById(R.id.button_yes);
        button.setText(context.getString(R.string.xc_ok));
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }
    
    /**
     * Shows account details taken from preferences plus the decrypted username of the current
     * profile; OK closes the dialog and the switch button leaves for the users history screen.
     */
    private void showAccountInfo()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.xcip_dialog_show_account, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(convertView);
        
        TextView username = convertView.findViewById(R.id.txt_username_d);
        TextView message = convertView.findViewById(R.id.txt_message_d);
        TextView trail = convertView.findViewById(R.id.txt_trail_d);
        TextView maxcon = convertView.findViewById(R.id.txt_maxcon_d);
        TextView expire = convertView.findViewById(R.id.txt_expire_d);
        TextView status = convertView.findViewById(R.id.txt_status_d);

        // The stored username is encrypted, so Encrypt.decrypt turns it back into text before
        // upper-casing.
        username.setText(Encrypt.decrypt(account.getUsername()).toUpperCase());

        // Special values are replaced by phrases: an empty message shows "No Messages", and
        // is_trial or max_connections equal to "0" show fixed sentences; any other value is shown
        // upper-cased.
        if(prefs.getString("message", null).toUpperCase().equals("")) { message.setText("No Messages"); }
        else { message.setText(prefs.getString("message",null).toUpperCase()); }

        if(prefs.getString("is_trial", null).toUpperCase().equals("0")) { trail.setText("This is not Trial Account."); }
        else { trail.setText(prefs.getString("is_trial",null).toUpperCase()); }

        if(prefs.getString("max_connections", null).toUpperCase().equals("0")) { maxcon.setText("Unlimited Connections"); }
        else { maxcon.setText(prefs.getString("max_connections",null).toUpperCase());}

        // exp_date is compared after upper-casing, so "null" in any letter case means no expiry;
        // any other value is rendered by Config.formatDate.
        if(prefs.getString("exp_date", null).toUpperCase().equals("NULL")) { expire.setText("No Expiration"); }
        else { expire.setText(Config.formatDate(prefs.getString("exp_date",null))); }

        status.setText(prefs.getString("status_acc", null).toUpperCase());
        
        Button button_yes = convertView.findViewById(R.id.button_yes);
        Button button_sw = convertView.findViewById(R.id.button_sw);
        button_yes.setText(context.getString(R.string.xc_ok));
        
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // Switching user sends the same finish_alert broadcast as sign-out, then opens
        // UsersHistoryActivity and finishes this screen.
        button_sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("finish_alert");
                SettingsMenuActivity.this.sendBroadcast(intent);
                intent = new Intent(
                        SettingsMenuActivity.this, UsersHistoryActivity.class);  
                startActivity(intent);
                SettingsMenuActivity.this.finish();
            }
        });
        
        alertDialog.show();
    }

    /**
     * Three radio groups choose EXO or VLC separately for TV, vod and series. The initial checks
     * follow whichplayer_tv, whichplayer_vod and whichplayer_series; an absent key defaults to EXO
     * for TV and vod but to VLC for series, and any stored value other than "EXO" checks VLC.
     */
    private void selectPlayer() {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xciptv_dialog_select_player_stream_cat, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(view);

        RadioGroup radioGroupTv = view.findViewById(R.id.rbg_tv);
        RadioGroup radioGroupVod = view.findViewById(R.id.rbg_vod);
        RadioGroup radioGroupSeries = view.findViewById(R.id.rbg_series);

        RadioButton rb_tv_exo = view.findViewById(R.id.rb_tv_exo);
        RadioButton rb_tv_vlc = view.findViewById(R.id.rb_tv_vlc);
        RadioButton rb_vod_exo = view.findViewById(R.id.rb_vod_exo);
        RadioButton rb_vod_vlc = view.findViewById(R.id.rb_vod_vlc);
        RadioButton rb_series_exo = view.findViewById(R.id.rb_series_exo);
        RadioButton rb_series_vlc = view.findViewById(R.id.rb_series_vlc);

        // prefs.contains is checked first, so an absent key takes the default branch instead of
        // reaching equals with null.
        if(prefs.contains("whichplayer_tv"))
        {
            String player = prefs.getString("whichplayer_tv", null);
            if(player.equals("EXO")) {
                rb_tv_exo.setChecked(true);
            }else {
                rb_tv_vlc.setChecked(true);
            }
        }else {
            rb_tv_exo.setChecked(true);
        }

        if(prefs.contains("whichplayer_vod"))
        {
            String player = prefs.getString("whichplayer_vod", null);
            if(player.equals("EXO")){
                rb_vod_exo.setChecked(true);
            }else {
                rb_vod_vlc.setChecked(true);
            }
        }else {
            rb_vod_exo.setChecked(true);
        }

        if(prefs.contains("whichplayer_series"))
        {
            String player = prefs.getString("whichplayer_series", null);
            if(player.equals("EXO")) {
                rb_series_exo.setChecked(true);
            }else {
                rb_series_vlc.setChecked(true);
            }
        }else {
            rb_series_vlc.setChecked(true);
        }

        // Listeners are attached only after the initial checks, so opening the dialog writes
        // nothing; a key is written only when the user changes that group. The choice is read from
        // the checked button's label: exactly "EXO Player" stores EXO, and any other label stores
        // VLC.
        radioGroupTv.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                // get selected radio button from radioGroup
                int selectedId = group.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                RadioButton radioButton = view.findViewById(selectedId);

                if(radioButton.getText().equals("EXO Player")){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("whichplayer_tv", "EXO");
                    editor.apply();
                    editor.commit();
                }else{
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("whichplayer_tv", "VLC");
                    editor.apply();
                    editor.commit();
                }
            }
        });

        radioGroupVod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                // get selected radio button from radioGroup
                int selectedId = group.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                RadioButton radioButton = view.findViewById(selectedId);

                if(radioButton.getText().equals("EXO Player")){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("whichplayer_vod", "EXO");
                    editor.apply();
                    editor.commit();
                }else{
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("whichplayer_vod", "VLC");
                    editor.apply();
                    editor.commit();
                }
            }
        });

        radioGroupSeries.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                // get selected radio button from radioGroup
                int selectedId = group.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                RadioButton radioButton = view.findViewById(selectedId);

                if(radioButton.getText().equals("EXO Player")){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("whichplayer_series", "EXO");
                    editor.apply();
                    editor.commit();
                }else{
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("whichplayer_series", "VLC");
                    editor.apply();
                    editor.commit();
                }
            }
        });

        // Each group saves as soon as it changes, so OK only needs to close the dialog.
        Button BTNOK = view.findViewById(R.id.btn_select_player_ok);
        BTNOK.setText(R.string.xc_ok);
        BTNOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }
    
    /**
     * Lets the user pick the stream format. Choosing MPEGTS stores "ts" and choosing HLS stores
     * "m3u8" under streamFormat; each then closes the dialog and confirms through showMessage,
     * while Cancel closes without writing.
     */
    private void selectStreamType() {
        
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xciptv_dialog_select_stream_type, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(view);
        
        final TextView player_selected = view.findViewById(R.id.txt_player_selected); 
        final TextView main_title = view.findViewById(R.id.txt_title); 
        main_title.setText(context.getString(R.string.xc_select)+" "+"Stream Type");
        
        // streamFormat must be set before this dialog opens; "ts" marks MPEGTS as current, and any
        // other value marks HLS.
        String sType = prefs.getString("streamFormat", null);
        if(sType.equals("ts")) {
            player_selected.setText(context.getString(R.string.xc_selected_mpegts));
        }else {
            player_selected.setText(context.getString(R.string.xc_selected_hls));
        }
        
        // The button text is built from the localized "select" word plus a fixed format name, so
        // only the verb is translated.
        Button tsButton = view.findViewById(R.id.btn_stream_type_ts);
        tsButton.setText(context.getString(R.string.xc_select)+" "+"MPEGTS");
        tsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("streamFormat", "ts");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_default_stream_type_ts));
                player_selected.setText(context.getString(R.string.xc_selected_mpegts));
            }
        });
        
        Button hlsButton = view.findViewById(R.id.btn_stream_type_hls);
        hlsButton.setText(context.getString(R.string.xc_select)+" "+"HLS");
        hlsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("streamFormat", "m3u8");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_default_stream_type_hls));
                player_selected.setText(context.getString(R.string.xc_selected_hls));
            }
        });
        
        Button BTNCan = view.findViewById(R.id.btn_stream_type_cancel);
        BTNCan.setText(context.getString(R.string.xc_cancel_str));
        BTNCan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        
        alertDialog.show();
        
    }
    
    /**
     * Offers two content-update buttons and Cancel, on a darker backdrop than the info dialogs.
     */
    private void downloadContent()
    {
        
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xciptv_dialog_download_content, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(view);
        
        Button btn_tv_vod_series = view.findViewById(R.id.btn_download_content_tv_vod_series);
        btn_tv_vod_series.setText(context.getString(R.string.xc_tv_vod_series));
        // Each update button closes the chooser before starting UpdateContents, so returning from
        // that activity lands on the menu, not on this dialog.
        btn_tv_vod_series.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                alertDialog.dismiss();
                Intent newActivity = new Intent(SettingsMenuActivity.this, UpdateContents.class);
                startActivity(newActivity);
            }
        });  
        
        Button btn_update_all = view.findViewById(R.id.btn_download_content_all);
        btn_update_all.setText(context.getString(R.string.xc_update_all));
        btn_update_all.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                alertDialog.dismiss();
                Intent newActivity = new Intent(SettingsMenuActivity.this, UpdateContents.class); 
                startActivity(newActivity); 
            }
        }); 
        
        Button BTNCan = view.findViewById(R.id.btn_download_content_cancel);
        BTNCan.setText(context.getString(R.string.xc_cancel_str));
        BTNCan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        
        
        alertDialog.show();
        
    } 
    
    /**
     * Marks the current resize mode with a "* " prefix and lets the user pick another. Each pick
     * sets the static Config.resizeMode for the running process, stores the mode name under
     * video_resize, closes the dialog and confirms through showMessage.
     */
    private void selectVideoSize() {
        
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xciptv_dialog_video_size, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(view);
        
        Button BTNFill = view.findViewById(R.id.btn_fill_set);
        Button BTNFit = view.findViewById(R.id.btn_fit_set);
        Button BTNHeight = view.findViewById(R.id.btn_height_set);
        Button BTNWidth = view.findViewById(R.id.btn_width_set);
        Button BTNZoom = view.findViewById(R.id.btn_zoom_set);
        
        // An absent key counts as RESIZE_MODE_FILL. The stored name is mapped to a short tag; an
        // unknown name leaves the tag empty, so no branch below matches and every button keeps its
        // layout text.
        String selection = null;
        if(prefs.contains("video_resize")) {
            selection = prefs.getString("video_resize", null);
        }
        else {
            selection = "RESIZE_MODE_FILL";
        }
        
        String selection_text = "";
        
        if(selection.equals("RESIZE_MODE_FILL")) {
            selection_text = "FILL";
        }
        else if(selection.equals("RESIZE_MODE_FIT")) {
            selection_text = "FIT";
        }
        else if(selection.equals("RESIZE_MODE_FIXED_WIDTH")) {
            selection_text = "WIDTH";
        }
        else if(selection.equals("RESIZE_MODE_FIXED_HEIGHT")) {
            selection_text = "HEIGHT";
        }
        else if(selection.equals("RESIZE_MODE_ZOOM")) {
            selection_text = "ZOOM";
        }
        
        
        // Example: RESIZE_MODE_FIXED_WIDTH maps to WIDTH, so only the width button gets the "* "
        // prefix and the other four get their plain labels.
        if(selection_text.equals("FILL")) {
            BTNFill.setText("* "+context.getString(R.string.xc_fill));
            BTNFit.setText(context.getString(R.string.xc_fit));
            BTNHeight.setText(context.getString(R.string.xc_height));
            BTNWidth.setText(context.getString(R.string.xc_width));
            BTNZoom.setText(context.getString(R.string.xc_zoom));
        }
        else if(selection_text.equals("FIT")) {
            BTNFill.setText(context.getString(R.string.xc_fill));
            BTNFit.setText("* "+context.getString(R.string.xc_fit));
            BTNHeight.setText(context.getString(R.string.xc_height));
            BTNWidth.setText(context.getString(R.string.xc_width));
            BTNZoom.setText(context.getString(R.string.xc_zoom));
        }
        else if(selection_text.equals("HEIGHT")) {
            BTNFill.setText(context.getString(R.string.xc_fill));
            BTNFit.setText(context.getString(R.string.xc_fit));
            BTNHeight.setText("* "+context.getString(R.string.xc_height));
            BTNWidth.setText(context.getString(R.string.xc_width));
            BTNZoom.setText(context.getString(R.string.xc_zoom));
        }
        else if(selection_text.equals("WIDTH")) {
            BTNFill.setText(context.getString(R.string.xc_fill));
            BTNFit.setText(context.getString(R.string.xc_fit));
            BTNHeight.setText(context.getString(R.string.xc_height));
            BTNWidth.setText("* "+context.getString(R.string.xc_width));
            BTNZoom.setText(context.getString(R.string.xc_zoom));
        }
        else if(selection_text.equals("ZOOM")) {
            BTNFill.setText(context.getString(R.string.xc_fill));
            BTNFit.setText(context.getString(R.string.xc_fit));
            BTNHeight.setText(context.getString(R.string.xc_height));
            BTNWidth.setText(context.getString(R.string.xc_width));
            BTNZoom.setText("* "+context.getString(R.string.xc_zoom));
        }
        
        
        // Config.resizeMode takes effect in this process at once, while the stored name carries
        // the choice across restarts and decides which button is starred next time.
        BTNFill.setOnClickListener(new View.OnClickListener()  
        {
            public void onClick(View v)
            {
                Config.resizeMode = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FILL");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_video_size_mode_fill));
            }
        });
        
        BTNFit.setOnClickListener(new View.OnClickListener()  
        {
            public void onClick(View v)
            {
                Config.resizeMode = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIT");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_video_size_mode_fit));
            }
        });
        
        BTNWidth.setOnClickListener(new View.OnClickListener()  
        {
            public void onClick(View v)
            {
                Config.resizeMode = 4;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_video_size_mode_width));
            }
        }); 
        
        BTNHeight.setOnClickListener(new View.OnClickListener()  
        {
            public void onClick(View v)
            {
                Config.resizeMode = 5;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_video_size_mode_height));
            }
        });
        
        BTNZoom.setOnClickListener(new View.OnClickListener()  
        {
            public void onClick(View v)
            {
                Config.resizeMode = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                editor.apply();
                editor.commit();
                alertDialog.dismiss();
                showMessage(context.getString(R.string.xc_video_size_mode_zoom));
            }
        });
        
        
        
        alertDialog.show();
    }
    
    /**
     * Guards entry to ParentalControlActivity with a password dialog. The hint line includes the
     * recovery code created in onCreate. OK with empty input flags the field; otherwise the entry
     * is checked against the parental password and a generated key.
     */
    private void checkParentalPassword()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xciptv_dialog_password, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(view);
        
        final EditText ed_password = view.findViewById(R.id.ed_password);
        
        TextView txt_code = view.findViewById(R.id.txt_code);
        // The recovery code is read from preferences here, so it is the value that onCreate saved
        // on the first run.
        txt_code.setText("Default Password is 0000. To reset password contact support with reset code: "+ prefs.getString("parental_recovery", null));
        
        Button BTNok = view.findViewById(R.id.btn_parental_password_ok);
        BTNok.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                // Empty input is rejected on the field itself and the dialog stays open.
                if (TextUtils.isEmpty(ed_password.getText().toString())) 
                {
                    ed_password.setError(context.getString(R.string.xc_password_empty));
                }
                else
                {
                    // When the key is absent, Config.parentalPassword keeps whatever value it
                    // already holds; when present, the stored value overwrites the static field
                    // for the rest of the process.
                    if(prefs.contains("parental_contorl")) 
                    { 
                        Config.parentalPassword = prefs.getString("parental_contorl", null); 
                    }

                    String generatedKey = FileUtils.generateKey(context);

                    // Either the parental password or the key from FileUtils.generateKey(context)
                    // opens the parental screen; a wrong entry shows a message on top and leaves
                    // this dialog open for another try.
                    if (ed_password.getText().toString().equals(Config.parentalPassword) || ed_password.getText().toString().equals(generatedKey)) 
                    {
                        Intent intent = new Intent(SettingsMenuActivity.this, ParentalControlActivity.class); 
                        startActivity(intent);
                        alertDialog.dismiss();
                    }
                    else
                    {
                        showMessage(context.getString(R.string.xc_password_incorrect));
                    }
                }
                
            }
        });
        
        alertDialog.show();
    }

    /**
     * Shared one-button dialog for confirmations, errors and the support text. Each call creates a
     * new dialog, so it can appear over one still open, as after a wrong parental password.
     */
    private void showMessage(String str) {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(view);
        
        TextView msg = view.findViewById(R.id.txt_title_xd);
        msg.setText(str);
        
        Button button = view.findViewById(R.id.button_yes);
        button.setText(context.getString(R.string.xc_ok));
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        
        alertDialog.show();
    }

    
    /**
     * Loads the stored shift into the fields, shows it as "H Hr M Min", and lets the user step it
     * by half hours or request an automatic value. Manual values are written only on Close, and
     * only if Auto was not the last action.
     */
    private void showTimeShiftDialog() {
        
        if(prefs.contains("timeShiftHR"))
        {
            selectedHour = prefs.getString("timeShiftHR", null);
            // The stored hour is whole and the minutes keep their sign, so a reopened dialog
            // starts from both: "-1" and "-30" give -1.5.
            shiftHours = Integer.parseInt(selectedHour);
            if(prefs.contains("timeShiftMin"))
            {
                selectedMinute = prefs.getString("timeShiftMin", null);
                shiftMinutes = Integer.parseInt(selectedMinute);
                shiftHours = shiftHours + shiftMinutes / 60.0;
            }
            else
            {
                selectedMinute = "0";
                shiftMinutes = Integer.parseInt(selectedMinute);
            }
        }
        else
        {
            // With no stored shift, the dialog starts at 0 Hr 0 Min.
            selectedHour = "0";
            shiftHours = Integer.parseInt(selectedHour);

            selectedMinute = "0";
            shiftMinutes = Integer.parseInt(selectedMinute);
        }
        
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.xciptv_dialog_epg_timeshift, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(view);
        
        final TextView txt_player_selected = view.findViewById(R.id.txt_player_selected);
        final TextView txt_title = view.findViewById(R.id.txt_title);
        
        // The hours carry the sign, so minutes are shown as an absolute value; (int) truncates
        // toward zero, so -1.5 displays as -1 Hr 30 Min.
        txt_title.setText(String.valueOf((int) shiftHours)+" "+"Hr"+" "+String.valueOf(Math.abs((int) shiftMinutes))+" "+"Min" );
        
        
        Button btn_auto = view.findViewById(R.id.btn_auto);
        btn_auto.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                // Config.updateTimeShift is asked for the automatic value, and the title is then
                // refreshed from the timeShiftHR and timeShiftMin keys rather than from the
                // fields, so it shows whatever those keys hold after the call.
                autoTimeShift = true;
                Config.updateTimeShift(context, "yes");
                txt_title.setText(prefs.getString("timeShiftHR", null)+" "+"Hr"+" "+prefs.getString("timeShiftMin", null)+" "+"Min");
                
            }
        });
        
        Button btn_minus = view.findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                autoTimeShift = false;
                
                // Step down half an hour. A non-zero remainder means there is a half hour, and
                // Java's % keeps the sign of the dividend. Example: 0 becomes -0.5, the remainder
                // -0.5 is non-zero and shiftHours is negative, so minutes become -30.
                shiftHours = shiftHours - 0.5;
                
                if(shiftHours%1 != 0)
                {
                    if (shiftHours >= 0)
                    {
                        shiftMinutes = 30;
                    }
                    else
                    {
                        shiftMinutes = -30;
                    }
                    
                }
                else
                {
                    shiftMinutes = 0;
                }
                
                txt_title.setText(String.valueOf((int) shiftHours)+" "+"Hr"+" "+String.valueOf(Math.abs((int) shiftMinutes))+" "+"Min" );
                
            }
        });
        
        Button btn_add = view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                autoTimeShift = false;
                
                // Mirror of the minus button: 1.0 becomes 1.5 with remainder 0.5, giving 30
                // minutes; one more press gives 2.0 with remainder 0, so minutes reset to 0.
                shiftHours = shiftHours + 0.5;
                
                if(shiftHours%1 != 0)
                {
                    if (shiftHours >= 0)
                    {
                        shiftMinutes = 30;
                    }
                    else
                    {
                        shiftMinutes = -30;
                    }
                }
                else
                {
                    shiftMinutes = 0;
                }
                
                txt_title.setText(String.valueOf((int) shiftHours)+" "+"Hr"+" "+String.valueOf(Math.abs((int) shiftMinutes))+" "+"Min" );
                
                
            }
        });
        
        Button btn_cancel = view.findViewById(R.id.btn_close);
        btn_cancel.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                // After Auto, closing keeps what the automatic update left in preferences instead
                // of overwriting it with the fields.
                if(autoTimeShift) 
                { 
                    alertDialog.dismiss(); 
                }
                else
                {
                    // Hours are saved truncated toward zero and minutes keep their sign, so -1.5
                    // is saved as "-1" and "-30" and the next opening of this dialog rebuilds -1.5
                    // from them.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("timeShiftHR", String.valueOf((int) shiftHours));
                    editor.putString("timeShiftMin", String.valueOf((int) shiftMinutes));
                    editor.apply();
                    editor.commit();
                    alertDialog.dismiss();
                }
            }
        });
        
        
        
        alertDialog.show();
        
        
    }
    
    
    
    
    
}
