// Stand-in for WlMedia's WlPlayModel: what to play of a source (the stand-in plays audio only).
package com.ywl5320.wlmedia.enums;

public enum WlPlayModel {
    PLAYMODEL_ONLY_AUDIO
}
