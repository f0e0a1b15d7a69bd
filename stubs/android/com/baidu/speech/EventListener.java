// Stand-in for Baidu speech SDK's EventListener: the events of a wake-up ("wp") or recognition ("asr") manager.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
