package me.dalretia.text2voice.base;

/**
 * The base of the prompter board (TiCiBanActivity): the same screen rules as BaseActivity.
 */
public class BaseCommonActivity extends BaseActivity {
}
