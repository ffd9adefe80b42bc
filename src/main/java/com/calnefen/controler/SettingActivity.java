/*
 * Shows the settings screen with no title bar and closes it when the left button of the title row
 * is tapped, which returns to the activity below it.
 */
package com.calnefen.controler;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;

public class SettingActivity extends BaseActivity {

	private ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NetworkUtils.setStatusBar(this, true, R.color.setting_title_color);
        setContentView(R.layout.setting_activity);
        
        backButton = (ImageView)findViewById(R.id.title_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {  
             @Override
             public void onClick(View v) {
            	 finish();
             }
         });
	}
}
