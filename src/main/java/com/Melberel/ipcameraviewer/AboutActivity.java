/*
 * Android screen that shows the app and network versions, lets the user pick a display language,
 * and toggles tips, alert and EPTZ settings. onCreate fills the views and wires the listeners. The
 * language button opens showLanguageDialog, and the choice goes to confirmLanguageChange. That
 * method applies Auto at once and other languages only after a yes/no dialog. applyLanguage then
 * updates the resource locale, saves the preference, refreshes the tab titles and this screen's
 * labels, and marks the settings as changed. The codes TW, CN and EN map to languageNames indexes
 * 2, 3 and 1; anything else maps to 0.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.Locale;

public class AboutActivity extends BaseActivity
{

    private TextView versionView;
    private TextView networkVersionView;
    private TextView releaseDateView;
    /**
     * Set to this at the start of onCreate, so the anonymous listeners can use it as the Context
     * for dialogs and settings.
     */
    private AboutActivity activity;

    private Button backButton = null;
    private ImageButton languageButton = null;
    private TextView languageSettingView = null;
    private ToggleButton guideSwitch = null;
    private ToggleButton alertSwitch = null;
    private ToggleButton eptzSwitch = null;

    /**
     * Fixed order: 0 auto, 1 English, 2 the zht name, 3 the zhs name. The dialog's click handler
     * depends on this index order.
     */
    private CharSequence[] languageNames = new CharSequence[4];

    private void showLanguageDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.title_changelanguage));

        // Reloaded from resources on every call, so the selection marks added last time are not
        // stacked onto the new ones.
        languageNames[0] = getResources().getString(R.string.language_name_auto);
        languageNames[1]= getResources().getString(R.string.language_name_english);
        languageNames[2]= getResources().getString(R.string.language_name_zht);
        languageNames[3]= getResources().getString(R.string.language_name_zhs);

        String currentLanguage = EnViewerUtil.getPreferenceLanguage(activity);
        // The saved choice gets the option_selected_symbol prefix and every other entry gets four
        // spaces. For example, with CN saved only index 3 carries the symbol, and any code other
        // than TW, CN or EN marks Auto.
        if (currentLanguage.equals("TW"))
        {
            languageNames[0] = "    " + languageNames[0];
            languageNames[1] = "    " + languageNames[1];
            languageNames[2] = getResources().getString(R.string.option_selected_symbol) + languageNames[2];
            languageNames[3] = "    " + languageNames[3];
        }
        else if(currentLanguage.equals("CN"))
        {
            languageNames[0] = "    " + languageNames[0];
            languageNames[1] = "    " + languageNames[1];
            languageNames[2] = "    " + languageNames[2];
            languageNames[3] = getResources().getString(R.string.option_selected_symbol) + languageNames[3];
        }
        else if(currentLanguage.equals("EN"))
        {
            languageNames[0] = "    " + languageNames[0];
            languageNames[1] = getResources().getString(R.string.option_selected_symbol) + languageNames[1];
            languageNames[2] = "    " + languageNames[2];
            languageNames[3] = "    " + languageNames[3];
        }
        else
        {
            languageNames[0] = getResources().getString(R.string.option_selected_symbol) + languageNames[0];
            languageNames[1] = "    " + languageNames[1];
            languageNames[2] = "    " + languageNames[2];
            languageNames[3] = "    " + languageNames[3];
        }

        DialogInterface.OnClickListener onClickListener;
        onClickListener = new DialogInterface.OnClickListener() {
            // Choosing the language already saved returns without a confirmation. An index outside
            // 0 to 3 is ignored.
            public void onClick(DialogInterface dialog, int item) {
                Locale selLocale = null;
                String selLang = null;

                //TW----------
                if (item == 2) {
                    if (currentLanguage.equals("TW"))
                    {
                        return;
                    }
                    selLocale = Locale.TRADITIONAL_CHINESE;
                    selLang = "TW";
                } else if (item == 0) {
                    if (currentLanguage.equals("Auto"))
                    {
                        return;
                    }
                    // Auto takes its locale from EnViewerUtil.getBestSupportedLocale() rather than
                    // a fixed Locale.
                    selLocale = EnViewerUtil.getBestSupportedLocale();
                    selLang = "Auto";
                } else if (item == 1) {
                    if (currentLanguage.equals("EN"))
                    {
                        return;
                    }
                    selLocale = Locale.ENGLISH;
                    selLang = "EN";
                }
                //CN------------------
                else if (item == 3) {
                    if (currentLanguage.equals("CN"))
                    {
                        return;
                    }
                    selLocale = Locale.CHINA;
                    selLang = "CN";
                }
                else {
                    return;
                }
                // Reached only for a new choice, so selLocale and selLang are both set here.
                confirmLanguageChange(selLocale, selLang);
            }
        };

        builder.setItems(languageNames, onClickListener);
        AlertDialog alert = builder.create();
        // The dialog is rebuilt each time the language button is pressed.
        alert.show();
    }

private void applyLanguage(Locale locale, String selLanguage)
{
        // locale.getDisplayName() is called here, so locale must not be null.
        FileLogger.debug("AboutActivity", "reload lang=" + selLanguage + ", locale=" + locale.getDisplayName());

        // Set resource locale
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // The locale is set on the shared Resources configuration first, so the getString calls in
        // refreshLabels and refreshTabTitles below return the new language.
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // Save to preferences
        EnViewerUtil.saveLanguagePreference(this, selLanguage);

        // The preference is saved before this, and refreshLabels reads the saved code to pick the
        // name it shows; moving the save later would show the old language.
        MainPage.refreshTabTitles(this);
        refreshLabels();
        MoreListActivity.markSettingsChanged(this);
}

private void confirmLanguageChange(final Locale locale, final String selLanguage)
{
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.firmware_warning));
        builder.setMessage(getResources().getString(R.string.message_changelanguage));

        // Each explicit language gets its own confirmation text in place of the general message.
        if(selLanguage.equals("TW"))
        {
                builder.setMessage(getResources().getString(R.string.message_changeTW));
        }
        else if(selLanguage.equals("CN"))
        {
                builder.setMessage(getResources().getString(R.string.message_changeCN));
        }
        else if(selLanguage.equals("EN"))
        {
                builder.setMessage(getResources().getString(R.string.message_changeEN));
        }
        else
        {
                // No need to show confirmation dialog for auto
                if(selLanguage.equals("Auto"))
                {
                        applyLanguage(locale, selLanguage);
                }
                // Any code that is neither Auto nor one of the three named ones also returns here,
                // so it is neither confirmed nor applied.
                return;
        }

        builder.setPositiveButton(activity.getResources().getString(R.string.firmware_about_yes),new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                        // Only the yes button applies the change; no leaves the locale and
                        // preference untouched.
                        applyLanguage(locale, selLanguage);
                }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.firmware_about_no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
        });
        builder.show();
}

/**
 * Re-reads every label from resources after the locale changes, since text already set in a view
 * does not follow the new locale by itself. The language setting uses plain resource names rather
 * than languageNames, so it never shows the selection mark.
 */
private void refreshLabels() {
        TextView textTitle = (TextView)findViewById(R.id.textViewTitle);
        Button btnBack = (Button)findViewById(R.id.buttonBack);
        TextView labelVersion = (TextView)findViewById(R.id.TextViewDeviceName_1);
        TextView labelNetVersion = (TextView)findViewById(R.id.Nextwork_version);
        TextView labelShowTips = (TextView)findViewById(R.id.TextViewDeviceName_4);
        TextView labelAlert = (TextView)findViewById(R.id.firmware_detect);
        TextView labelLanguageTitle = (TextView)findViewById(R.id.Language_title);
        TextView labelEptz = (TextView)findViewById(R.id.eptz_control);

        textTitle.setText(getResources().getString(R.string.Status));
        btnBack.setText(getResources().getString(R.string.Back));
        labelVersion.setText(getResources().getString(R.string.version));
        labelNetVersion.setText(getResources().getString(R.string.Netversion));
        labelShowTips.setText(getResources().getString(R.string.show_tips));
        labelAlert.setText(getResources().getString(R.string.firmware_alert));
        labelEptz.setText(getResources().getString(R.string.setting_eptz_control));
        labelLanguageTitle.setText(getResources().getString(R.string.title_changelanguage));
        languageSettingView = (TextView)findViewById(R.id.Language_setting);
        // getPreferenceLanguage is read again for each comparison; after applyLanguage it returns
        // the code just saved.
        if (EnViewerUtil.getPreferenceLanguage(this).equals("TW"))
            languageSettingView.setText(getResources().getString(R.string.language_name_zht));
        else if (EnViewerUtil.getPreferenceLanguage(this).equals("CN"))
            languageSettingView.setText(getResources().getString(R.string.language_name_zhs));
        else if (EnViewerUtil.getPreferenceLanguage(this).equals("EN"))
            languageSettingView.setText(getResources().getString(R.string.language_name_english));
        else
            languageSettingView.setText(getResources().getString(R.string.language_name_auto));
}

    public void onConfigurationChanged(Configuration newConfig)
    {
        // Built anew through onCreate, so the new layout gets its listeners and stored states.
        recreate();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any listener below can fire, since they all use activity.
        activity = this;

        setContentView(R.layout.activity_about);

        this.versionView = (TextView)findViewById(R.id.TextViewVersion);
        // Filled here so the language setting view below shows a plain name before any dialog adds
        // marks.
        languageNames[0] = getResources().getString(R.string.language_name_auto);
        languageNames[1]= getResources().getString(R.string.language_name_english);
        languageNames[2]= getResources().getString(R.string.language_name_zht);
        languageNames[3]= getResources().getString(R.string.language_name_zhs);

        try
        {
            this.getBaseContext().getPackageManager().getApplicationInfo(this.getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            FileLogger.logException("AboutActivity", e1);
        }

        try
        {
            // Build suffix: the version code without its first three digits
            String SubBuildNum = String.valueOf(2122012140).substring(3);
            // The version shown is "V", then versionName, a dot, and SubBuildNum.
            this.versionView.setText("V" + this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName+"."+SubBuildNum);
        }
        catch (Exception e1)
        {
            // Any failure while building the version text is logged, and versionView keeps its
            // layout text.
            FileLogger.logException("AboutActivity", e1);
        }

        this.networkVersionView = (TextView)findViewById(R.id.TextNetworkVersion);
        String version  = HttpConnector.getVersionName();

        // isEmpty() is called on the result of getVersionName(), so that result must not be null.
        // An empty string keeps the layout text.
        if (!version.isEmpty())
            this.networkVersionView.setText("v" + version);

        this.releaseDateView = (TextView)findViewById(R.id.TextViewReleaseDate);

        languageSettingView = (TextView)findViewById(R.id.Language_setting);
        if (EnViewerUtil.getPreferenceLanguage(this.activity).equals("TW"))
            this.languageSettingView.setText(languageNames[2]);
        else if (EnViewerUtil.getPreferenceLanguage(this.activity).equals("CN"))
            this.languageSettingView.setText(languageNames[3]);
        else if (EnViewerUtil.getPreferenceLanguage(this.activity).equals("EN"))
            this.languageSettingView.setText(languageNames[1]);
        else
            this.languageSettingView.setText(languageNames[0]);

        languageButton = (ImageButton)findViewById(R.id.language_button);
        languageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The click is tracked before the dialog is built.
                ViewerConfig.trackEvent(activity, null, "Language change click", null);
                showLanguageDialog();
            }
        });

        backButton = (Button)findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                activity.finish();
            }
        });

        guideSwitch = (ToggleButton)findViewById(R.id.switch_guide);

        // The toggle starts from the stored value. A click listener saves changes, so setChecked
        // here causes no save.
        boolean isOn = ViewerConfig.isAutoTipsEnabled(this);
        guideSwitch.setChecked(isOn);

        guideSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewerConfig.setAutoTips(activity, guideSwitch.isChecked());
            }
        });

        eptzSwitch = (ToggleButton)findViewById(R.id.switch_eptz);
        boolean isEnable = ViewerConfig.isEptzEnabled(this);
        eptzSwitch.setChecked(isEnable);

        // Registered after setChecked, so the initial state does not fire it. The setting is
        // stored only when the new state differs from ViewerConfig.autoPlay, and autoPlay is then
        // updated to match.
        eptzSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (ViewerConfig.autoPlay != isChecked)
                {
                    ViewerConfig.setEptz(activity, isChecked);
                    ViewerConfig.autoPlay = isChecked;
                }
            }
        });

        alertSwitch = (ToggleButton)findViewById(R.id.switch_alert);
        isEnable = ViewerConfig.isAlertEnabled(this);
        alertSwitch.setChecked(isEnable);

        // Also registered after setChecked, so the initial state does not fire it. Turning the
        // alert on saves at once; turning it off saves only after the user confirms.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    ViewerConfig.setAlert(activity, true);  //Turn on alert
                    ViewerConfig.showTips = true;
                }
                else {
                    // Show a confirmation dialogue
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getResources().getString(R.string.firmware_about_describe_2));
                    builder.setMessage(activity.getResources().getString(R.string.firmware_about_describe_1));

                    // Confirm to turn off alert
                    builder.setPositiveButton(activity.getResources().getString(R.string.firmware_about_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ViewerConfig.setAlert(activity, false);     //Turn off alert
                                ViewerConfig.showTips = false;              //Set ShowTips to false
                                dialog.dismiss();
                            }
                        });

                    // Cancel to turn off alert
                    builder.setNegativeButton(activity.getResources().getString(R.string.firmware_about_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining calls setChecked(true), which fires this listener
                                // again with isChecked true. That call runs setAlert(activity,
                                // true), so the alert stays on and showTips stays true.
                                ViewerConfig.showTips = true;
                                alertSwitch.setChecked(true);               //Revert alert toggle
                                dialog.dismiss();
                            }
                        });
                    builder.show();
                }
            }
        });
    }
}
