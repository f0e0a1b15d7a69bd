package me.dalretia.voiceread.service;

import me.dalretia.voiceread.utils.Utils;

/**
 * Keeps the float button (Utils.initFloatView) on screen; Utils.showFloatWindow starts it and
 * Utils.removeFloatView takes the button away and stops it.
 */
public class FloatService extends FloatWindowService {

    @Override
    protected void initFloatView() {
        Utils.initFloatView(this);
    }
}
