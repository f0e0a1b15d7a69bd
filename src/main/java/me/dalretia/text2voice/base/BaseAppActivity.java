package me.dalretia.text2voice.base;

/**
 * The base of the app's main and tab screens (Home, voicer, music, voice clone): the same screen
 * rules as BaseActivity (status bar, font scale, AppManager, showToast).
 */
public class BaseAppActivity extends BaseActivity {
}
