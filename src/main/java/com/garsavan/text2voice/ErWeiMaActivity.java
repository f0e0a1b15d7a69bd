/*
 * Shows a QR code image, taken from the static bitmap field, in a zoomable view. A share action
 * sends the file at the static url path to any app that accepts images. The launching screen must
 * set both fields before starting this activity. The display reads bitmap and the share reads url,
 * each on its own, so each must be set for its feature to work.
 */
package com.garsavan.text2voice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.polites.android.GestureImageView;
import com.garsavan.text2pic.view.SystemBarTintManager;

import java.io.File;

import me.dalretia.text2voice.R;

public class ErWeiMaActivity extends SherlockActivity{ 
	public static Bitmap bitmap;
	private GestureImageView giv;
	public static String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_erweima);
		initStatus();
		giv = (GestureImageView) findViewById(R.id.image);
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		// The view takes the bitmap held by the static field at creation time. A later change to
		// the field does not update the view.
		giv.setImageBitmap(bitmap);
		
	}
	private void initStatus() {
		// Translucent status bar flags exist from KitKat, and the tint manager then paints the bar
		// in the app's background colour. Earlier releases keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.global_bg);
		}
	}
	
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
             // 5 is SHOW_AS_ACTION_IF_ROOM (1) combined with SHOW_AS_ACTION_WITH_TEXT (4). The
             // item therefore sits in the action bar with its title when there is room.
             menu.add("分享").setShowAsAction(5);
             return super.onCreateOptionsMenu(menu);
     }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
         if (item.getItemId() == android.R.id.home) {
                 finish();
         } else if (item.getTitle().equals("分享")) {
        	     StatService.onEvent(this, "fxewm", "分享二维码", 1);
                 Intent intent4 = new Intent(android.content.Intent.ACTION_SEND);  
                 intent4.setType("image/*");  
                 File f = new File(url); 
                 intent4.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");  
                 intent4.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)); 
                 intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 intent4.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");  
                 // A chooser, titled with this activity's title, lets the user pick which app
                 // receives the image.
                 startActivity(Intent.createChooser(intent4, getTitle()));  
}
         return super.onOptionsItemSelected(item);
}

}
