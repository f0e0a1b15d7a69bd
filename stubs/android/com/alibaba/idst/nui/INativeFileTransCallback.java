// Stand-in for Alibaba NUI SDK's INativeFileTransCallback: file transcription callbacks (worker thread).
package com.alibaba.idst.nui;

public interface INativeFileTransCallback {
    void onFileTransEventCallback(Constants.NuiEvent event, int resultCode, int arg2, AsrResult asrResult, String taskId);
}
