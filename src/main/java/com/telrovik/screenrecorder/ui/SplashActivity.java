/*
 * Splash screen that loads ad settings from a remote API before letting the user go on to
 * MainActivity. loadConfig hides the start button, shows progress and enqueues a Retrofit call
 * keyed by the package name. Any returned IDs and flags are stored in AdsPrefs, and status 0 is
 * posted through a Handler whether the call succeeds or fails. The handler swaps the progress bar
 * for the button and sets canEnter. After that, a button tap or a touch on the main view opens
 * MainActivity and closes the splash.
 */
package com.telrovik.screenrecorder.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrovik.screenrecorder.MainActivity;
import com.screen3recorder.me.R;

import unnamed.ApiClientHolder;
import unnamed.AdService;
import unnamed.AdModel;
import unnamed.AdsPrefs;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements View.OnTouchListener {


    private View mainView;
    private Button startButton;
    private ProgressBar progressBar;
    private AdsPrefs configManager;
    /**
     * Stays false until the handler gets status 0, so touches do nothing while the config is
     * loading.
     */
    private boolean canEnter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        configManager = new AdsPrefs(this);
        mainView = findViewById(R.id.view_main);
        mainView.setOnTouchListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        startButton = (Button) findViewById(R.id.btn_start_app);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterMainActivity();
            }
        });
        TextView versionTextView = (TextView) findViewById(R.id.txt_version_app);

        // Puts "Version " plus versionName in the label. If the package lookup throws, the error
        // is only logged and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionTextView.setText("Version " + version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        loadConfig();
    }

    public void loadConfig() {

        startButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ApiClientHolder.getApiService().create(AdService.class)
                .getAdModel(getPackageName())
                .enqueue(new Callback<AdModel>() {
                    @Override
                    public void onResponse(final Call<AdModel> call, final Response<AdModel> response) {
                        // The body is null for an error response or an empty body; in that case
                        // AdsPrefs is left unchanged.
                        AdModel adConfig = response.body();

                        if (adConfig != null) {
                            configManager.setFbInterstitialId(adConfig.getFbInterstitialId());
                            configManager.setFbBannerId(adConfig.getFbBannerId());
                            configManager.setBannerAdsShow(adConfig.getBannerAdsShow());
                            configManager.setInterstitialAdsShow(adConfig.getInterstitialAdsShow());
                        }

                        // Status 0 is sent on success and failure alike, so the start button
                        // appears either way.
                        sendStatus(0);
                    }

                    @Override
                    public void onFailure(final Call<AdModel> call, final Throwable throwable) {
                        sendStatus(0);
                    }
                });
    }

    /**
     * Wraps the code in a Message bundle under "status" so the UI change runs on the handler's
     * thread.
     */
    public void sendStatus(int statusCode) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("status", statusCode);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Created during field initialisation with no Looper argument, so it uses the looper of the
     * thread that builds the activity, the main thread.
     */
    final Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int state=message.getData().getInt("status");
            // Only status 0 unlocks entry; any other value is consumed and ignored.
            if(state==0)
            {
                progressBar.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                canEnter=true;
            }
            return true;
        }
    });

    private void enterMainActivity() {
        Intent intent=new Intent(getApplicationContext(),MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(canEnter)
        {
            enterMainActivity();

        }
        // Returning false lets the touch go on to other handlers.
        return false;
    }
}
