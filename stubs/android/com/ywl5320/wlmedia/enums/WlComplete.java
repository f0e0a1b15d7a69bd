// Stand-in for WlMedia's WlComplete: why playback completed (the stand-in reports the end of the source).
package com.ywl5320.wlmedia.enums;

public enum WlComplete {
    WL_COMPLETE_EOF
}
