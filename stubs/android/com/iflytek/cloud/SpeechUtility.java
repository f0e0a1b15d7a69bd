// Stand-in for iFlytek MSC's SpeechUtility: keeps the init parameters; speech comes from espeak-ng (see SpeechSynthesizer).
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's one-time setup; the stand-in needs no app id or network, it only keeps what it was given. */
public class SpeechUtility {

    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** params: "appid=..." and more, comma-separated. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
