/*
 * Builds a settings page whose rows read and write values through PreferenceHelper under string
 * keys: camera window, resolution, bitrate, frame rate, audio, hide-suspension and countdown.
 * setupView passes the inflated root to initViews, which fills each row's title and current value
 * and attaches the switch or click listeners. Clicking a value row opens one of four radio-button
 * dialogs, and all of them reuse one cached Dialog from createDialog, styled by applyDialogWindow.
 * Each dialog stores both the chosen value and its row index, and the index later picks the
 * pre-checked button through getChildAt, so the layout's child order must match those indices. The
 * camera switch, onResume, onActivityResult and the EventBus subscriber together keep the switch,
 * the stored camera flag and the CameraWindowManager window in step.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.screen3recorder.me.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.DecimalFormat;

/**
 * Page fragment built on BasePageFragment. The base class calls setupView with the root inflated
 * from getLayoutResId.
 */
public class SettingFragment extends BasePageFragment {
    /**
     * The single Dialog shared by the countdown, frame-rate, quality and resolution pickers. It is
     * created lazily and never cleared, so each picker replaces the content view of the same
     * window.
     */
    private Dialog settingDialog;
    private TextView resolutionText;
    private TextView qualityText;
    private TextView frameRateText;
    private TextView countDownText;
    /**
     * Kept as a field so that onResume and the EventBus subscriber can change its state after
     * initViews has built it.
     */
    private SwitchCompat cameraSwitch;

    public SettingFragment() {
    }

    /**
     * Factory that sets title and position through the base class and stores the page type as a
     * Serializable argument under "current_page", so the argument is restored when the fragment is
     * recreated.
     */
    public static SettingFragment newInstance(MainFragment.PageType page, String title, int position) {
        SettingFragment f = new SettingFragment();
        f.setTitle(title);
        f.setPosition(position);
        Bundle b = new Bundle();
        b.putSerializable("current_page", page);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means CameraStateEvent posts reach this
        // fragment only while it is started. Events posted at other times are not seen, and
        // onResume resyncs the switch from preferences instead.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it changes a view. setChecked fires the camera switch
     * listener only when the state actually changes, so a true event on an unchecked switch also
     * stores the flag and asks CameraWindowManager to show again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void turnOffSwitchCamera(CameraStateEvent cameraStateEvent) {
        cameraSwitch.setChecked(cameraStateEvent.enabled);
    }

    @Override
    protected void setupView(View rootView, Bundle savedInstanceState) {
        // Declares an options menu before building the rows. All row wiring happens once per view
        // creation in initViews.
        setHasOptionsMenu(true);
        initViews(rootView);
    }


    @Override
    public void onResume() {
        // cameraSwitch is null until setupView has run, hence the guard. Reapplying the stored
        // flag catches changes made elsewhere while the page was paused. If the value differs, the
        // switch listener fires, stores it again and shows or hides the window.
        if (cameraSwitch != null) {
            boolean cameraOpened = (boolean) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_camera_opened", false);
            if (cameraOpened) {
                cameraSwitch.setChecked(true);
            } else {
                cameraSwitch.setChecked(false);
            }
        }
        super.onResume();
    }
    /**
     * Every row uses the same sub-ids (tv_title, tv_desc, tv_selected_desc, setting_switch) inside
     * its own RelativeLayout. Each lookup is therefore scoped to that row's layout, and optional
     * parts are made VISIBLE only where the row uses them.
     */
    private void initViews(View rootView) {
        RelativeLayout cameraLayout = (RelativeLayout) rootView.findViewById(R.id.camera);
        TextView cameraName = (TextView) cameraLayout.findViewById(R.id.tv_title);

        cameraName.setText(getString(R.string.setting_camera_title));
        cameraSwitch = (SwitchCompat) cameraLayout.findViewById(R.id.setting_switch);
        cameraSwitch.setVisibility(View.VISIBLE);

        // The initial state is set before the listener is attached, so loading it writes nothing
        // and does not touch the camera window.
        boolean cameraOpened = (boolean) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_camera_opened", false);
        if (cameraOpened) {
            cameraSwitch.setChecked(true);
        } else {
            cameraSwitch.setChecked(false);
        }

        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stored like the float menu does, so onResume keeps the window as it was left.
                PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_camera_opened", isChecked);
                if (isChecked) {
                    // Permission is checked only when turning on. The early return happens only
                    // when CAMERA is not yet granted and FloatWindowManager says a rationale
                    // should be shown; otherwise the window is shown straight away.
                    if (!PermissionUtils.hasPermissions(getActivity().getApplicationContext(), new String[]{Manifest.permission.CAMERA}) &&
                            FloatWindowManager.getInstance(getActivity().getApplicationContext()).shouldShowRationale(getActivity())) {
                        // Unchecking here re-enters this listener with false, which stores false
                        // and hides the window before the permission request goes out. The switch
                        // is set back to on later through CameraStateEvent.
                        cameraSwitch.setChecked(false);
                        // Request code 9 is the same code that onActivityResult checks to toggle
                        // the camera window afterwards.
                        PermissionUtils.requestPermissions(getActivity(), 9, new String[]{Manifest.permission.CAMERA});
                        return;
                    }
                    // CameraWindowManager is obtained as a shared instance, so this fragment,
                    // onActivityResult and any other caller act on the same window.
                    CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(getActivity());
                    cameraWindowManager.show();
                } else {
                    CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(getActivity());
                    cameraWindowManager.hide();
                }

            }
        });

        RelativeLayout resolutionLayout = (RelativeLayout) rootView.findViewById(R.id.resolution);
        TextView resolutionName = (TextView) resolutionLayout.findViewById(R.id.tv_title);
        resolutionName.setText(getString(R.string.setting_video_resolution));
        resolutionText = (TextView) resolutionLayout.findViewById(R.id.tv_selected_desc);
        // getDefaultResolutionWidth may write all three resolution preferences on first use, so
        // the row is labelled from the stored or derived width, e.g. 720 becomes "720P".
        resolutionText.setText(getDefaultResolutionWidth() + "P");
        resolutionText.setVisibility(View.VISIBLE);

        resolutionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResolutionDialog();
            }
        });

        RelativeLayout qualityLayout = (RelativeLayout) rootView.findViewById(R.id.quality);
        TextView qualityName = (TextView) qualityLayout.findViewById(R.id.tv_title);
        qualityName.setText(getString(R.string.setting_video_quality));
        TextView desc = (TextView) qualityLayout.findViewById(R.id.tv_desc);
        desc.setText(getString(R.string.setting_video_quality_desc));
        desc.setVisibility(View.VISIBLE);
        qualityText = (TextView) qualityLayout.findViewById(R.id.tv_selected_desc);
        // Stored as multiples of 1024*1024 (1.5 for one row), with a default of 5242880. Dividing
        // gives the Mbps figure, and 5 is shown through its own string.
        float bitRate = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_video_quality_key", 5 * 1024 * 1024);
        // Example: the default 5242880 / 1048576 = 5.0, which selects the special string. A stored
        // 1572864 gives 1.5 and shows "1.5Mbps".
        bitRate = bitRate / (1024 * 1024);
        // The "0.#" pattern drops a trailing .0, so 12.0 shows as "12Mbps" while one decimal is
        // kept for 1.5.
        String text = bitRate == 5 ? getString(R.string.video_quality_5) : new DecimalFormat("0.#").format(bitRate) + "Mbps";
        qualityText.setText(text);
        qualityText.setVisibility(View.VISIBLE);
        qualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQualityDialog();
            }
        });

        RelativeLayout frameRateLayout = (RelativeLayout) rootView.findViewById(R.id.frame_rate);
        TextView frameRateName = (TextView) frameRateLayout.findViewById(R.id.tv_title);
        frameRateName.setText(getString(R.string.setting_video_frame_rate));
        TextView frameRateDesc = (TextView) frameRateLayout.findViewById(R.id.tv_desc);

        frameRateText = (TextView) frameRateLayout.findViewById(R.id.tv_selected_desc);
        frameRateDesc.setText(getString(R.string.setting_video_frame_rate_desc));
        // The default is 30 and it must match the 30 used in showFrameRateDialog. The stored value
        // is read back as an int by cast, so it must have been stored as an Integer.
        int frameRateRes = (int) PreferenceHelper.getPreference(getActivity(), "pref_video_frame_key", 30);
        // Only 30 uses its own string. Any other stored rate is shown as the number plus "fps",
        // e.g. 60 becomes "60fps".
        String frameRateText = frameRateRes == 30 ? getString(R.string.video_frame_30fps) : String.valueOf(frameRateRes) + "fps";
        this.frameRateText.setText(frameRateText);
        frameRateDesc.setVisibility(View.VISIBLE);
        this.frameRateText.setVisibility(View.VISIBLE);

        frameRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFrameRateDialog();
            }
        });


        RelativeLayout audioLayout = (RelativeLayout) rootView.findViewById(R.id.audio);
        TextView audioName = (TextView) audioLayout.findViewById(R.id.tv_title);
        audioName.setText(getString(R.string.setting_video_audio));
        TextView audioDesc = (TextView) audioLayout.findViewById(R.id.tv_desc);
        audioDesc.setText(getString(R.string.setting_video_audio_desc));
        audioDesc.setVisibility(View.VISIBLE);
        SwitchCompat audioSwitch = (SwitchCompat) audioLayout.findViewById(R.id.setting_switch);
        // Audio defaults to on. The switch only writes "pref_enable_audio_key" and has no other
        // effect here, so the recording code must read that key itself.
        audioSwitch.setChecked((boolean) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_enable_audio_key", true));
        audioSwitch.setVisibility(View.VISIBLE);
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_enable_audio_key", isChecked);
            }
        });


        RelativeLayout hideSuspensionLayout = (RelativeLayout) rootView.findViewById(R.id.hide_suspension);
        TextView hideSuspensionName = (TextView) hideSuspensionLayout.findViewById(R.id.tv_title);
        hideSuspensionName.setText(getString(R.string.setting_video_hide_suspension));
        TextView hideSuspensionDesc = (TextView) hideSuspensionLayout.findViewById(R.id.tv_desc);
        hideSuspensionDesc.setText(getString(R.string.setting_video_hide_suspension_desc));
        hideSuspensionDesc.setVisibility(View.VISIBLE);
        SwitchCompat hideSuspensionSwitch = (SwitchCompat) hideSuspensionLayout.findViewById(R.id.setting_switch);
        // Defaults to off. Like the audio row, toggling only stores the boolean.
        hideSuspensionSwitch.setChecked((boolean) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_hide_suspension_key", false));
        hideSuspensionSwitch.setVisibility(View.VISIBLE);
        hideSuspensionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_hide_suspension_key", isChecked);
            }
        });


        RelativeLayout countDownLayout = (RelativeLayout) rootView.findViewById(R.id.count_down);
        TextView countDownName = (TextView) countDownLayout.findViewById(R.id.tv_title);
        countDownName.setText(getString(R.string.setting_video_count_down));
        TextView countDownDesc = (TextView) countDownLayout.findViewById(R.id.tv_desc);
        countDownDesc.setText(getString(R.string.setting_video_count_down_desc));
        countDownDesc.setVisibility(View.VISIBLE);
        countDownText = (TextView) countDownLayout.findViewById(R.id.tv_selected_desc);

        // The default is 3 seconds, matching the default count in showCountDownDialog. Zero means
        // no countdown and is shown with the none string instead of "0s".
        int countDown = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_count_down_key", 3);
        String countDownRes;
        if (countDown == 0) {
            countDownRes = getActivity().getResources().getString(R.string.count_down_dialog_none);
        } else {
            countDownRes = String.valueOf(countDown) + "s";
        }
        countDownText.setText(countDownRes);
        countDownText.setVisibility(View.VISIBLE);
        countDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountDownDialog();
            }
        });

        RelativeLayout locationLayout = (RelativeLayout) rootView.findViewById(R.id.location);
        TextView locationName = (TextView) locationLayout.findViewById(R.id.tv_title);
        locationName.setText(getString(R.string.setting_video_location));
        TextView locationDesc = (TextView) locationLayout.findViewById(R.id.tv_desc);
        locationDesc.setVisibility(View.VISIBLE);
        // The description shows the save folder path, and the value line below shows the free
        // space wrapped in two localized pieces.
        locationDesc.setText(FileUtil.getSaveDir(getActivity()));
        TextView locationValue = (TextView) locationLayout.findViewById(R.id.tv_selected_desc);
        String freeSpacePrefix = getString(R.string.setting_video_location_desc_1);
        // Free space is measured once when the view is built, so the shown size is not refreshed
        // while the page stays open.
        String size = FileUtil.formatSize(FileUtil.getAvailableSize());
        String freeSpaceSuffix = getString(R.string.setting_video_location_desc_2);

        locationValue.setText(freeSpacePrefix + size + freeSpaceSuffix);
        locationValue.setVisibility(View.VISIBLE);

        RelativeLayout rateLayout = (RelativeLayout) rootView.findViewById(R.id.rate);
        TextView rateName = (TextView) rateLayout.findViewById(R.id.tv_title);
        rateName.setText(getResources().getString(R.string.setting_video_rate_us));
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate and share rows have no value text. Each click simply forwards the hosting
                // activity to AppUtils.
                AppUtils.rateApp(getActivity());
            }
        });

        RelativeLayout shareLayout = (RelativeLayout) rootView.findViewById(R.id.share);
        TextView shareName = (TextView) shareLayout.findViewById(R.id.tv_title);
        shareName.setText(getResources().getString(R.string.setting_video_share));
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareText(getActivity(), "https://play.google.com/store/apps/details?id=com.screen3recorder.me");
            }
        });

    }


    /**
     * Countdown picker. The radio rows map to indices as none=0, 3s=1, 5s=2 and 10s=3, and the
     * index is stored so the same button is checked next time.
     */
    private void showCountDownDialog() {
        View countDownView = View.inflate(getActivity().getApplicationContext(), R.layout.setting_count_down_dialog, null);
        if (countDownView != null) {
            final Dialog dialog = createDialog();
            dialog.setContentView(countDownView);
            applyDialogWindow(dialog);
            dialog.setCanceledOnTouchOutside(true);

            // The dialog is shown before the radio state is set. The checked button is chosen by
            // position, so getChildAt returns null for an out-of-range index and nothing is
            // pre-checked.
            dialog.show();
            RadioGroup rgCountDown = (RadioGroup) countDownView.findViewById(R.id.rg_count);
            int checkedItem = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_count_down_selected_item_key", 1);
            View child = rgCountDown.getChildAt(checkedItem);
            if (child != null) {
                RadioButton radioButton = (RadioButton) child;
                radioButton.setChecked(true);
            }
            // The listener is attached after the initial setChecked, so opening the dialog does
            // not rewrite preferences.
            rgCountDown.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Starting values cover the 3-second row and any id not listed below: count 3
                    // at index 1.
                    int count = 3;
                    int selectedItem = 1;
                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.rb_5:
                            count = 5;
                            selectedItem = 2;
                            break;
                        case R.id.rb_10:
                            count = 10;
                            selectedItem = 3;
                            break;
                        // This case falls through into the empty default, so it still leaves count
                        // 0 at index 0.
                        case R.id.rb_none:
                            count = 0;
                            selectedItem = 0;
                        default:
                            break;
                    }
                    if (countDownText != null) {
                        if (count == 0) {
                            countDownText.setText(getActivity().getResources().getString(R.string.count_down_dialog_none));
                        } else {
                            countDownText.setText(String.valueOf(count) + "s");
                        }
                    }
                    // Index and value are written together on every change, so the row text, the
                    // pre-checked button and the stored count stay consistent.
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_count_down_selected_item_key", selectedItem);
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_count_down_key", count);
                }
            });

            // Only the close icon and an outside touch dismiss the dialog. Picking a row saves at
            // once but leaves the dialog open.
            countDownView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }

    }

    /**
     * Frame-rate picker. Its rows run from 60 fps at index 0 down to 5 fps at index 8, with 30 fps
     * at index 3 as the default.
     */
    private void showFrameRateDialog() {
        View frameRateView = View.inflate(getActivity().getApplicationContext(), R.layout.setting_video_frame_rate_dialog, null);
        if (frameRateView != null) {
            final Dialog dialog = createDialog();
            dialog.setContentView(frameRateView);
            applyDialogWindow(dialog);
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
            RadioGroup rgFrameRate = (RadioGroup) frameRateView.findViewById(R.id.rg_count);
            // The default index 3 matches the 30 fps row, just as the 30 default used in initViews
            // does.
            int checkedItem = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_video_frame_selected_item_key", 3);
            View child = rgFrameRate.getChildAt(checkedItem);
            if (child != null) {
                RadioButton radioButton = (RadioButton) child;
                radioButton.setChecked(true);
            }
            rgFrameRate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int frameRate = 30;
                    int selectedItem = 3;
                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.rb_frame_60:
                            frameRate = 60;
                            selectedItem = 0;
                            break;
                        case R.id.rb_frame_50:
                            frameRate = 50;
                            selectedItem = 1;
                            break;
                        case R.id.rb_frame_40:
                            frameRate = 40;
                            selectedItem = 2;
                            break;
                        case R.id.rb_frame_30:
                            frameRate = 30;
                            selectedItem = 3;
                            break;
                        case R.id.rb_frame_25:
                            frameRate = 25;
                            selectedItem = 4;
                            break;
                        case R.id.rb_frame_20:
                            frameRate = 20;
                            selectedItem = 5;
                            break;
                        case R.id.rb_frame_15:
                            frameRate = 15;
                            selectedItem = 6;
                            break;
                        case R.id.rb_frame_10:
                            frameRate = 10;
                            selectedItem = 7;
                            break;
                        case R.id.rb_frame_5:
                            frameRate = 5;
                            selectedItem = 8;
                            break;

                        default:
                            selectedItem = 0;
                            break;
                    }
                    // After a choice the label is always the number plus "fps", e.g. "25fps". Only
                    // the initial label in initViews uses the special 30 fps string.
                    if (frameRateText != null) {
                        frameRateText.setText(String.valueOf(frameRate) + "fps");
                    }
                    // The index and the rate are written as separate keys. Code that reads the
                    // rate needs only "pref_video_frame_key".
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_frame_selected_item_key", selectedItem);
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_frame_key", frameRate);
                }
            });

            frameRateView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9 is the request code used for the camera permission request in the camera switch
        // listener.
        if (requestCode == 9) {
            // Below API 23 nothing happens here, because the block is gated on
            // Build.VERSION_CODES.M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(getActivity());
                // This toggles the window rather than reading resultCode. If it is showing it is
                // hidden; otherwise it is shown and the switch is told to turn on.
                if (cameraWindowManager.isShowing()) {
                    cameraWindowManager.hide();
                } else {
                    cameraWindowManager.show();
                    // The post goes through EventBus, so turnOffSwitchCamera re-checks the switch
                    // only while this fragment is registered, between onStart and onStop.
                    CameraStateEvent cameraStateEvent = new CameraStateEvent();
                    cameraStateEvent.enabled = true;
                    EventBus.getDefault().post(cameraStateEvent);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected int getLayoutResId() {
        // Tells BasePageFragment which layout to inflate. The rows looked up in initViews must all
        // exist in this layout.
        return R.layout.fragment_setting;
    }

    /**
     * Bitrate picker. Its rows run from 12 Mbps at index 0 down to 1 Mbps at index 7, with 5 Mbps
     * at index 2 as the default.
     */
    private void showQualityDialog() {
        View qualityView = View.inflate(getActivity().getApplicationContext(), R.layout.setting_video_quality_dialog, null);
        if (qualityView != null) {
            final Dialog dialog = createDialog();
            dialog.setContentView(qualityView);
            applyDialogWindow(dialog);
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
            RadioGroup rgQuality = (RadioGroup) qualityView.findViewById(R.id.rg_count);
            // The default index 2 is the 5 Mbps row, matching the 5 * 1024 * 1024 default read in
            // initViews.
            int checkedItem = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_video_quality_selected_item_key", 2);
            View child = rgQuality.getChildAt(checkedItem);
            if (child != null) {
                RadioButton radioButton = (RadioButton) child;
                radioButton.setChecked(true);
            }
            rgQuality.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The starting pair is 5 Mbps at index 0, which is kept only if no listed id
                    // is checked.
                    int bitRate = 5 * 1024 * 1024;
                    int selectedItem = 0;
                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.rb_quality_12:
                            bitRate = 12 * 1024 * 1024;
                            selectedItem = 0;
                            break;

                        case R.id.rb_quality_8:
                            bitRate = 8 * 1024 * 1024;
                            selectedItem = 1;
                            break;

                        case R.id.rb_quality_5:
                            bitRate = 5 * 1024 * 1024;
                            selectedItem = 2;
                            break;

                        case R.id.rb_quality_4:
                            bitRate = 4 * 1024 * 1024;
                            selectedItem = 3;
                            break;

                        case R.id.rb_quality_3:
                            bitRate = 3 * 1024 * 1024;
                            selectedItem = 4;
                            break;
                        case R.id.rb_quality_2:
                            bitRate = 2 * 1024 * 1024;
                            selectedItem = 5;
                            break;
                        case R.id.rb_quality_1_5:
                            // The cast gives 1572864, an exact 1.5 * 1048576, so it reads back as
                            // "1.5Mbps" in initViews.
                            bitRate = (int) (1.5 * 1024 * 1024);
                            selectedItem = 6;
                            break;
                        case R.id.rb_quality_1:
                            bitRate = 1 * 1024 * 1024;
                            selectedItem = 7;
                            break;
                        default:
                            break;
                    }
                    if (qualityText != null) {
                        // Divides by a float so fractional rates survive, e.g. 1572864 / 1048576f
                        // = 1.5.
                        qualityText.setText(new DecimalFormat("0.#").format(bitRate / (1024f * 1024)) + "Mbps");
                    }
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_quality_selected_item_key", selectedItem);
                    // The value is stored as an int, which matches the (int) cast used when
                    // initViews reads it back.
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_quality_key", bitRate);
                }
            });

            qualityView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }


    /**
     * Lazily creates one Dialog with R.style.dialog bound to the current activity and returns it
     * on every call. Callers must set the content view and call applyDialogWindow before showing
     * it.
     */
    private Dialog createDialog() {
        if (settingDialog == null) {
            settingDialog = new Dialog(getActivity(), R.style.dialog);
        }
        return settingDialog;
    }

    /**
     * Must run after setContentView so that the window exists with the content attached. It is
     * reapplied on every open because the Dialog is shared.
     */
    private void applyDialogWindow(Dialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();

            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            // Assigning instead of OR-ing replaces all existing window flags with only
            // FLAG_DIM_BEHIND. dimAmount 0.3 then darkens what lies behind the dialog.
            windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            windowLayoutParams.dimAmount = 0.3f;
            // The width comes from a dimension resource and the height wraps the content, so each
            // picker sizes to its own list of rows.
            windowLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowLayoutParams.gravity = Gravity.CENTER;
            window.setAttributes(windowLayoutParams);
        }

    }

    /**
     * Resolution picker. Its rows run from 1080 at index 0 down to 240 at index 5, with 720 at
     * index 1 as the default.
     */
    private void showResolutionDialog() {
        View resolutionView = View.inflate(getActivity().getApplicationContext(), R.layout.setting_video_resolution_dialog, null);
        if (resolutionView != null) {
            final Dialog dialog = createDialog();
            dialog.setContentView(resolutionView);
            applyDialogWindow(dialog);
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

            int checkedItem = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_video_resolution_selected_item_key", 1);

            // Only indices 0 to 5 exist, so any stored index of 6 or more falls back to the 720
            // row at index 1.
            if(checkedItem >= 6) {
                checkedItem = 1;
            }
            RadioGroup rgResolution = (RadioGroup) resolutionView.findViewById(R.id.rg_count);
            View child = rgResolution.getChildAt(checkedItem);
            if (child != null) {
                RadioButton radioButton = (RadioButton) child;
                radioButton.setChecked(true);
            }

            rgResolution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The starting values are the 720x1280 row at index 1, used for
                    // rb_resolution_720 or any unlisted id.
                    int width = 720;
                    int height = 1280;
                    int selectedItem = 1;

                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.rb_resolution_240:
                            width = 240;
                            height = 320;
                            selectedItem = 5;
                            break;
                        case R.id.rb_resolution_360:
                            width = 360;
                            height = 640;
                            selectedItem = 4;

                            break;
                        case R.id.rb_resolution_480:
                            width = 480;
                            height = 854;
                            selectedItem = 3;

                            break;
                        case R.id.rb_resolution_540:
                            width = 540;
                            height = 960;
                            selectedItem = 2;

                            break;
                        case R.id.rb_resolution_1080:
                            width = 1080;
                            height = 1920;
                            selectedItem = 0;

                            break;
                        default:
                            break;
                    }
                    if (resolutionText != null) {
                        // The label shows only the width followed by "P", e.g. "540P" for 540x960.
                        resolutionText.setText(String.valueOf(width) + "P");
                    }
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_resolution_selected_item_key", selectedItem);

                    // Width and height are always written as a pair from the same row, so readers
                    // of the two keys get matching dimensions.
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_resolution_width_key", width);
                    PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_resolution_height_key", height);
                }
            });

            resolutionView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }

    }

    // Returns the stored resolution width; on first use derives one from the screen size and stores it.
    private int getDefaultResolutionWidth() {
        // -1 means never stored, and only in that case is a resolution derived and saved.
        int width = (int) PreferenceHelper.getPreference(getActivity().getApplicationContext(), "pref_video_resolution_width_key", -1);
        if (width == -1) {
            int checkedItem = 1;

            // The screen dimension used is the width in landscape and the height otherwise. It is
            // then capped at 720.
            if (ScreenUtils.isLandscape(getActivity().getApplicationContext())) {
                width = ScreenUtils.getScreenWidth(getActivity().getApplicationContext());
            } else {
                width = ScreenUtils.getScreenHeight(getActivity().getApplicationContext());
            }
            // Example: a portrait screen reported as 2340 tall becomes 720, which matches the 720
            // case and stores 720x1280 at index 1.
            if (width > 720) {
                width = 720;
            }

            int height = 1280;
            // Only the exact listed widths keep their value. Any other result, e.g. 600, goes to
            // the default and becomes 720x1280 at index 1.
            switch (width) {
                case 240:
                    height = 320;
                    checkedItem = 5;
                    break;
                case 360:
                    height = 640;
                    checkedItem = 4;
                    break;
                case 480:
                    height = 854;
                    checkedItem = 3;
                    break;
                case 540:
                    height = 960;
                    checkedItem = 2;
                    break;
                case 720:
                    height = 1280;
                    checkedItem = 1;
                    break;
                case 1080:
                    height = 1920;
                    checkedItem = 0;
                    break;
                default:
                    width = 720;
                    height = 1280;
                    checkedItem = 1;
                    break;
            }
            // All three keys are written together, so later calls return the stored width and
            // showResolutionDialog pre-checks the matching row.
            PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_resolution_selected_item_key", checkedItem);
            PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_resolution_width_key", width);
            PreferenceHelper.putPreference(getActivity().getApplicationContext(), "pref_video_resolution_height_key", height);
        }
        // Returns the stored width on later calls, or the width just derived and saved on the
        // first call.
        return width;
    }
}
