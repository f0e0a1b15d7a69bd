package me.dalretia.text2pic.activity;

/**
 * The manage screen that text to picture opens: the app's GuanliActivity (layout
 * activity_guanlitupian) under the name this package uses.
 */
public class GuanliActivity extends me.dalretia.text2voice.activity.GuanliActivity {
}
