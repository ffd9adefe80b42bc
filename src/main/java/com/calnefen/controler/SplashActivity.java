/*
 * Runs the launch screen: it shows a cached splash picture if one exists, then counts down with a
 * Handler that reposts itself each second, and then opens MainActivity. On the first tick it may
 * stop to ask for storage permission; onRequestPermissionsResult then either opens MainActivity or
 * resumes the count. Skipping, reaching zero and a granted permission each end in MainActivity
 * with the same transition.
 */
package com.calnefen.controler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.core.Analytics;
import com.calnefen.controler.screen.SplashImageCache;
import com.calnefen.controler.widget.BaseActivity;

public class SplashActivity extends BaseActivity {

    /**
     * Starts at 4, so the first tick brings it to 3, the value that triggers the permission check.
     * With permission held, the text reads 3, 2, 1 a second apart, and the tick that reaches 0
     * opens MainActivity.
     */
    private int countDown = 4;
    private ImageView splashImage;
    private TextView countDownText;
    Handler countHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            countDown --;
            // The storage permission is checked only on the first tick. If the request is shown,
            // the countdown stops here and onRequestPermissionsResult continues it.
            if(countDown == 3){
                if(ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(SplashActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    return;
                }
            }

            if(countDown == 0){
                skipToMain();
                return;
            }
            String text = String.format(getResources().getString(R.string.jump_over),countDown+"");
            countDownText.setText(text);
            // Reposts the same message id that skipToMain and onDestroy remove, so the chain can
            // be cut at any tick.
            countHandler.sendEmptyMessageDelayed(1000, 1000);
        }
    };

    /**
     * Clearing queued ticks first keeps a pending tick from starting a second MainActivity after a
     * tap on skip.
     */
    void skipToMain(){
        countHandler.removeMessages(1000);
        Intent it = new Intent(SplashActivity.this,MainActivity.class);
        startActivity(it);
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.scale_alpha_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode!=0){
            return;
        }
        // an interrupted request delivers empty arrays
        if(permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            // No tick is queued at this point, because the first tick returned before reposting,
            // so nothing needs removing.
            Intent it = new Intent(SplashActivity.this,MainActivity.class);
            startActivity(it);
            finish();
            overridePendingTransition(R.anim.alpha_in, R.anim.scale_alpha_out);
        } else {
            // Refused or interrupted: the countdown goes on from where it stopped.
            countHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A tick still queued would open MainActivity after the user has left.
        countHandler.removeMessages(1000);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window settings are made before super.onCreate and setContentView, so the window is
        // configured before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        // Null when no splash is cached or the file fails to decode; the image in the layout then
        // stays.
        Bitmap splash = SplashImageCache.loadSplash();
        countDownText = (TextView) findViewById(R.id.count_down_text);
        countDownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(SplashActivity.this,"launch_skip");
                skipToMain();
            }
        });
        splashImage = (ImageView)findViewById(R.id.splash_image);
        if(splash != null){
            splashImage.setImageBitmap(splash);
        }
        // The first tick runs at once, so the permission check happens as soon as the screen
        // opens.
        countHandler.sendEmptyMessageDelayed(1000, 0);

    }
}
