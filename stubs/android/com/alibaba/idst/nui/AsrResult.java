// Stand-in for Alibaba NUI SDK's AsrResult: a recognition result (JSON text).
package com.alibaba.idst.nui;

public class AsrResult {
    public String asrResult;

    public AsrResult(String asrResult) {
        this.asrResult = asrResult;
    }
}
