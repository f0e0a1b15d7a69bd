/*
 * Loads the image at the static outUrl, set before launch, into a view using the image loader that
 * the application configures. A share button sends the image to another app. Sharing uses the path
 * part of the same URL as a local file, so it suits URLs that point to storage on the device. The
 * stats service records visits through the paired onResume and onPause hooks.
 */
package com.garsavan.text2voice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;

import me.dalretia.text2voice.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LookActivity extends Activity {
	/**
	 * Static so the launching screen can set the URL and name before starting this activity. They
	 * keep their last values across launches in the same process.
	 */
	public  static String outUrl, name;
	private ImageLoader loader;
	private PhotoViewAttacher mAttacher;
	protected ImageView view;
	private TextView tv_share;
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_look);
		
		loader = ImageLoader.getInstance();
		tv_share = (TextView) findViewById(R.id.tv_share);
		view = (ImageView) findViewById(R.id.image);
		// No options are passed, so the application's defaults apply: the logo stub, rounded
		// corners and RGB_565 decoding.
		loader.displayImage(outUrl, view, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}

			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
				// The bitmap is set on the view again when loading completes. Failure and
				// cancellation do nothing here.
				view.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		tv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                 Intent intent4 = new Intent(android.content.Intent.ACTION_SEND);  
                 intent4.setType("image/*");  
                 // The path part of the same outUrl given to the loader is used as the file for the
                 // shared stream.
                 File f = new File(Uri.parse(outUrl).getPath()); 
                 intent4.putExtra(Intent.EXTRA_SUBJECT, "文字转图片分享");  
                 intent4.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));  
                 intent4.putExtra(Intent.EXTRA_TEXT, "#By文字转图片APP#");  
                 intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 // A chooser, titled with this activity's title, lets the user pick the receiving
                 // app. The new-task flag launches the chosen app in its own task.
                 startActivity(Intent.createChooser(intent4, getTitle()));  
			}
		});
		
	}  
	
	  @Override
	    protected void onResume() {
			super.onResume();
			StatService.onResume(this);
			
		};
		@Override
		protected void onPause(){
			super.onPause();
			StatService.onPause(this);
			
		};
	
}
