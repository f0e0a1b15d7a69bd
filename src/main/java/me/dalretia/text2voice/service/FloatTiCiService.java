package me.dalretia.text2voice.service;

import me.dalretia.text2voice.utils.FloatTiCiUtils;
import me.dalretia.voiceread.service.FloatWindowService;

/**
 * Keeps the floating prompter (FloatTiCiUtils.initFloatView) on screen; FloatTiCiUtils.removeFloatView
 * takes it away and stops it.
 */
public class FloatTiCiService extends FloatWindowService {

    @Override
    protected void initFloatView() {
        FloatTiCiUtils.initFloatView(this);
    }
}
