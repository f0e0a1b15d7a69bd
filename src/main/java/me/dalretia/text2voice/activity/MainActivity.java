package me.dalretia.text2voice.activity;

/**
 * The home screen under the older name that the "首页" menus of GuanliActivity and ShengChengActivity open.
 */
public class MainActivity extends HomeActivity {
}
