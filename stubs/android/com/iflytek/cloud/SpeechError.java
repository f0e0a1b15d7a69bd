// Stand-in for iFlytek MSC's SpeechError: why a synthesis failed.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(int code, String description) {
        super(description + " (" + code + ")");
    }
}
