package me.dalretia.text2voice.service;

import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.utils.WxFloatUtils;
import me.dalretia.voiceread.service.FloatWindowService;

/**
 * Keeps the floating WeChat-voice window (WxFloatUtils.initFloatView) on screen, over the files
 * placed in Conf.wxFileList; WxFloatUtils.removeFloatView takes it away and stops it.
 */
public class WxFloatUtilsService extends FloatWindowService {

    @Override
    protected void initFloatView() {
        WxFloatUtils.initFloatView(this, Conf.wxFileList);
    }
}
