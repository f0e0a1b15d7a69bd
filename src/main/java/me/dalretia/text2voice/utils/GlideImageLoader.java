/*
 * Implements the picker library's ImageLoader by loading a local file path into an ImageView with
 * Glide.
 */
package me.dalretia.text2voice.utils;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import me.dalretia.picker.loader.ImageLoader;
import me.dalretia.text2voice.R;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity
            , String path
            , ImageView imageView
            , int width
            , int height) {


        // The path becomes a file URI. The welcome drawable shows while the image loads and
        // replaces it if the load fails, and DiskCacheStrategy.ALL keeps both source and resized
        // results on disk.
        Glide.with(activity)                             //配置上下文
                .load(Uri.fromFile(new File(path)))      //设置图片路径
                .error(R.drawable.welcome)           //设置错误图片
                .placeholder(R.drawable.welcome)     //设置占位图片
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);

    }

    @Override
    public void clearMemoryCache() {
    }
}
