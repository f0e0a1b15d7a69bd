package me.dalretia.voiceread.service;

import me.dalretia.text2voice.utils.FloatUtils;

/**
 * Keeps the floating read list (FloatUtils.initFloatView) on screen; FloatUtils.showFloatWindow
 * starts it and FloatUtils.removeFloatView takes the window away and stops it.
 */
public class FloatUtilsService extends FloatWindowService {

    @Override
    protected void initFloatView() {
        FloatUtils.initFloatView(this);
    }
}
