/*
 * Lets the user change the scanner's system settings from one screen of buttons. Each click flips
 * or steps a value, redraws that button's label and color, and for most settings writes the new
 * value to the app's default SharedPreferences. The current values live in static fields of Probe,
 * which the rest of the app shares. loadLayout therefore first copies the stored values back into
 * those fields and redraws each setting button. The Display helpers do more than draw: the channel
 * ones also set Probe's on/off channel flags, and the frame-size one saves the chosen size.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.util.Arrays;

/**
 * One onClick handles every view this screen registers a listener on, telling them apart by view
 * ID.
 */
public class SystemSettingActivity extends AppCompatActivity implements View.OnClickListener
{
    private Toast mToast = null;
    private ImageView mImgBack;
    private Button mBtnMultiFrameMode;
    private Button mBtnMultiFrameImageSize;
    private Button mBtnQuickSaveImage;
    private Button mBtnSetWiFiChannel;
    private Button mBtnSet5GWiFiChannel;
    private Button mBtnAutoSetGoodWiFiChannel;
    private Button mBtnSetChargeWhileScanning;
    /**
     * Default SharedPreferences, assigned in onCreate before loadLayout reads from it; holds the
     * channel and switch settings under the keys below.
     */
    private SharedPreferences prefs;
    // The longer side, in pixels, of each frame a multi-frame recording keeps
    private final String[] multiFrameSizeList = {"320", "480", "640", "800"};
    /**
     * Position in multiFrameSizeList of the chosen size; stays within 0..3 because loadLayout
     * clamps the lookup and onClick wraps with the list length.
     */
    private int multiFrameSizeIdx;

    /**
     * Keys in prefs; each click writes under the same key that loadLayout reads at startup, so the
     * two must stay matched.
     */
    private final String LEL_SYS_SETTING_CHANNEL = "LEL_SYS_SETTING_CHANNEL";
    private final String LEL_SYS_SETTING_5G_CHANNEL = "LEL_SYS_SETTING_5G_CHANNEL";
    private final String LEL_SYS_SETTING_AUTO_GOOD_CHANNEL = "LEL_SYS_SETTING_AUTO_GOOD_CHANNEL";
    private final String LEL_SYS_SETTING_CHARGE_WHILE_SCANNING = "LEL_SYS_SETTING_CHARGE_WHILE_SCANNING";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        // Must be set before loadLayout, which reads the stored channel and switch values from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadLayout();

        // Brightness setting
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String msg)
    {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    /******* UI  *******/
    private void loadLayout()
    {
        mImgBack = findViewById(R.id.system_setting_imgBack);
        mImgBack.setOnClickListener(this);

        mBtnMultiFrameMode = findViewById(R.id.system_setting_multi_mode);
        mBtnMultiFrameMode.setOnClickListener(this);

        mBtnMultiFrameImageSize = findViewById(R.id.system_setting_multi_imgSize);
        mBtnMultiFrameImageSize.setOnClickListener(this);

        mBtnQuickSaveImage = findViewById(R.id.system_setting_quickSave);
        mBtnQuickSaveImage.setOnClickListener(this);

        mBtnSetWiFiChannel = findViewById(R.id.system_setting_channel);
        mBtnSetWiFiChannel.setOnClickListener(this);

        mBtnSet5GWiFiChannel = findViewById(R.id.system_setting_5g_channel);
        mBtnSet5GWiFiChannel.setOnClickListener(this);

        mBtnAutoSetGoodWiFiChannel = findViewById(R.id.system_setting_auto_good_channel);
        mBtnAutoSetGoodWiFiChannel.setOnClickListener(this);

        mBtnSetChargeWhileScanning = findViewById(R.id.system_setting_allow_charge);
        mBtnSetChargeWhileScanning.setOnClickListener(this);

        // Multi-frame mode is not read from prefs; the button shows whatever Probe.multiModeStatus
        // already holds in this process.
        MultiModeStatusDisplay(Probe.multiModeStatus);
        // The recording reads the stored size as a number, so the list's first is stored until one is chosen
        multiFrameSizeIdx = Math.max(0, Arrays.asList(multiFrameSizeList).indexOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size")));
        MultiFrameImageSizeDisplay(multiFrameSizeIdx);
        // Each stored value overwrites the shared Probe field before it is drawn. When nothing has
        // been saved, the defaults are channel 0 (off) for both channel settings,
        // auto-choose-good-channel on, and charge-while-scanning off.
        Probe.forceChannelStatus = prefs.getInt(LEL_SYS_SETTING_CHANNEL, 0);
        ChannelStatusDisplay(Probe.forceChannelStatus);
        Probe.force5GChannelStatus = prefs.getInt(LEL_SYS_SETTING_5G_CHANNEL, 0);
        Channel5GStatusDisplay(Probe.force5GChannelStatus);
        Probe.autoSetGoodChannelMaster = prefs.getBoolean(LEL_SYS_SETTING_AUTO_GOOD_CHANNEL, true);
        AutoSetGoodChannelDisplay(Probe.autoSetGoodChannelMaster);
        Probe.setChargeWhileScanning = prefs.getBoolean(LEL_SYS_SETTING_CHARGE_WHILE_SCANNING, false);
        SetChargeWhileScanningDisplay(Probe.setChargeWhileScanning);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.system_setting_imgBack:
                finish();
                break;

            case R.id.system_setting_multi_mode:
                // Flipped only in memory, with no write to prefs, unlike the settings below.
                Probe.multiModeStatus = !Probe.multiModeStatus;
                MultiModeStatusDisplay(Probe.multiModeStatus);
                break;

            case R.id.system_setting_multi_imgSize:
                // Cycles through the sizes, wrapping to the first
                multiFrameSizeIdx = (multiFrameSizeIdx + 1) % multiFrameSizeList.length;
                // Example: from index 3 ("800"), (3 + 1) % 4 = 0 selects "320", which the display
                // call also saves.
                MultiFrameImageSizeDisplay(multiFrameSizeIdx);
                break;

            case R.id.system_setting_channel:
                // Steps the Wi-Fi channel setting through 0..11: 11 + 1 reaches 12 and resets to
                // 0, meaning off, so nonzero values index from 1 upward into
                // Probe.sysSettingChannelList.
                Probe.forceChannelStatus++;
                if(Probe.forceChannelStatus == 12)
                {
                    Probe.forceChannelStatus = 0;
                }
                ChannelStatusDisplay(Probe.forceChannelStatus);
                // apply() updates the stored value in memory at once and writes it to disk in the
                // background, so the click does not wait on storage.
                prefs.edit().putInt(LEL_SYS_SETTING_CHANNEL, Probe.forceChannelStatus).apply();
                break;
            case R.id.system_setting_5g_channel:
                // Same cycle for the 5G setting, but over 0..15: 15 + 1 reaches 16 and wraps to 0
                // (off).
                Probe.force5GChannelStatus++;
                if(Probe.force5GChannelStatus == 16)
                {
                    Probe.force5GChannelStatus = 0;
                }
                Channel5GStatusDisplay(Probe.force5GChannelStatus);
                prefs.edit().putInt(LEL_SYS_SETTING_5G_CHANNEL, Probe.force5GChannelStatus).apply();
                break;
            case R.id.system_setting_auto_good_channel:
                // The shared flag, the label and the stored value are kept in step on every click.
                Probe.autoSetGoodChannelMaster = !Probe.autoSetGoodChannelMaster;
                AutoSetGoodChannelDisplay(Probe.autoSetGoodChannelMaster);
                prefs.edit().putBoolean(LEL_SYS_SETTING_AUTO_GOOD_CHANNEL, Probe.autoSetGoodChannelMaster).apply();
                break;
            case R.id.system_setting_allow_charge:
                Probe.setChargeWhileScanning = !Probe.setChargeWhileScanning;
                SetChargeWhileScanningDisplay(Probe.setChargeWhileScanning);
                prefs.edit().putBoolean(LEL_SYS_SETTING_CHARGE_WHILE_SCANNING, Probe.setChargeWhileScanning).apply();
                break;
        }
    }

    /**
     * Blue text marks an on state and white_smoke an off state; the other on/off helpers below use
     * the same scheme.
     */
    private void MultiModeStatusDisplay(boolean new_status)
    {
        if(new_status)
        {
            mBtnMultiFrameMode.setTextColor(Color.BLUE);
            mBtnMultiFrameMode.setText(getString(R.string.sys_setting_multi_mode_on));
        }
        else
        {
            mBtnMultiFrameMode.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnMultiFrameMode.setText(getString(R.string.sys_setting_multi_mode_off));
        }
    }

    /**
     * Besides the label, this stores the size under multiframe_record_size, where the recording
     * reads it.
     */
    private void MultiFrameImageSizeDisplay(int new_status)
    {
        mBtnMultiFrameImageSize.setText(getString(R.string.sys_setting_multi_img_size) + " " + multiFrameSizeList[new_status]);
        PrefrenceData.getInstance().saveMultiFrameSettingFeature(multiFrameSizeList[new_status], "multiframe_record_size");
    }

    /**
     * Index 0 shows the off label; any other index is shown as the matching entry of
     * Probe.sysSettingChannelList. It also sets Probe.Channel_Status, true exactly when the index
     * is nonzero, so it must run whenever forceChannelStatus changes.
     */
    private void ChannelStatusDisplay(int new_status)
    {
        if(new_status == 0)
        {
            mBtnSetWiFiChannel.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnSetWiFiChannel.setText(getString(R.string.sys_setting_set_channel_off));
            Probe.Channel_Status = false;
        }
        else
        {
            mBtnSetWiFiChannel.setTextColor(Color.BLUE);
            mBtnSetWiFiChannel.setText(getString(R.string.sys_setting_set_channel) + " " + Probe.sysSettingChannelList[new_status]);
            Probe.Channel_Status = true;
        }
    }

    /**
     * Mirrors ChannelStatusDisplay for the 5G setting, keeping Probe.Channel_5G_Status true only
     * for a nonzero index into Probe.sysSetting5GChannelList.
     */
    private void Channel5GStatusDisplay(int new_status)
    {
        if(new_status == 0)
        {
            mBtnSet5GWiFiChannel.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnSet5GWiFiChannel.setText(getString(R.string.sys_setting_set_5g_channel_off));
            Probe.Channel_5G_Status = false;
        }
        else
        {
            mBtnSet5GWiFiChannel.setTextColor(Color.BLUE);
            mBtnSet5GWiFiChannel.setText(getString(R.string.sys_setting_set_5g_channel) + " " + Probe.sysSetting5GChannelList[new_status]);
            Probe.Channel_5G_Status = true;
        }
    }

    private void AutoSetGoodChannelDisplay(boolean new_status)
    {
        if(new_status)
        {
            mBtnAutoSetGoodWiFiChannel.setTextColor(Color.BLUE);
            mBtnAutoSetGoodWiFiChannel.setText(getString(R.string.sys_setting_auto_set_channel_on));
        }
        else
        {
            mBtnAutoSetGoodWiFiChannel.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnAutoSetGoodWiFiChannel.setText(getString(R.string.sys_setting_auto_set_channel_off));
        }
    }

    private void SetChargeWhileScanningDisplay(boolean new_status)
    {
        if(new_status)
        {
            mBtnSetChargeWhileScanning.setTextColor(Color.BLUE);
            mBtnSetChargeWhileScanning.setText(getString(R.string.sys_setting_set_allow_charge_on));
        }
        else
        {
            mBtnSetChargeWhileScanning.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnSetChargeWhileScanning.setText(getString(R.string.sys_setting_set_allow_charge_off));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reports this activity's simple class name each time the screen returns to the front.
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }
}
