/*
 * Speaks text, or writes it to WAV files, through a cloud SpeechSynthesizer, cutting long text
 * into parts that run one after another. speak trims the text, applies the voice settings from
 * BaseVoiceInfo, splits it with splitLongText at 2048 and starts part 0. This object is the SDK
 * listener, and its callbacks advance position and call speakContinue for each further part. In
 * save mode each part goes to its own file, and after the last part is buffered the parts are
 * merged into one WAV. Conf.VOICE_NAME is a static name that other code also reads; it is
 * rewritten before each part and again before merging.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.base.Conf;

/**
 * 合成文件用的Tts
 */
public class XunfeiFileTts implements SynthesizerListener {

    /**
     * Created in the constructor and set to null by release; speak and speakContinue use it
     * without a null check, so they must not be called after release.
     */
    private SpeechSynthesizer speechSynthesizer;
    private XunfeiTtsListener xunfeiTtsListener;
    private Context context;
    /**
     * Mode of the current run, set by speak; the callbacks read it to decide whether the next part
     * is chained from onBufferProgress (save) or from onCompleted (playback).
     */
    private boolean save = false;
    private boolean speek = true;
    private String text="";

    /**
     * Reset to 0 by speak and raised only by the callbacks, just before speakContinue.
     */
    private int position=0; //语音播放段落的位置
    /**
     * Null until the first speak; lastTts, lastTtsComplete and the callbacks read it, so speak
     * must have run first.
     */
    private List<String> bagLists; //用来存放分割后发送的数据

    /**
     * With three parts and a fileName of "a", the parts are a-0.wav, a-1.wav and a-2.wav and the
     * merge writes a.wav, all under Conf.VOICE_PATH.
     */
    private String fileName="";
    /**
     * Cleared by setTtsParameters, so a new speak does not merge files left from an earlier run.
     */
    private List<File> files = new ArrayList<>();

    /**
     * The listener may be null for the callbacks, but speak calls onSynthesizerBegin on it without
     * a check.
     */
    public XunfeiFileTts(Context context, String name, XunfeiTtsListener xunfeiTtsListener){
        this.context = context;
        this.xunfeiTtsListener = xunfeiTtsListener;
        this.fileName = name;
        initXunfeiTts();
    }

    private void initXunfeiTts() {
        speechSynthesizer =  SpeechSynthesizer.createSynthesizer(context, null);
    }


    /**
     * 参数设置
     */
    private void setTtsParameters(boolean save){
        files.clear();
        // The settings are read from BaseVoiceInfo on every speak, so changes there take effect on
        // the next run, not on parts of a run already started.
        speechSynthesizer.setParameter("voice_name", BaseVoiceInfo.voicer.getVoicer());
        speechSynthesizer.setParameter("speed", BaseVoiceInfo.yusu);
        speechSynthesizer.setParameter("emot", BaseVoiceInfo.qinggan);
        speechSynthesizer.setParameter("pitch", BaseVoiceInfo.yindiao);
        speechSynthesizer.setParameter("tts_fading","true");
        speechSynthesizer.setParameter("volume", BaseVoiceInfo.yinliang);
        speechSynthesizer.setParameter("engine_type", "cloud");
        // WAV output is needed because the parts are joined with WavUtils.mergeWav.
        speechSynthesizer.setParameter("audio_format", "wav");
        // tts_audio_path is built from Conf.VOICE_NAME as it stands now, before speak renames it
        // for multi-part text.
        if(save)
            //设置保存路劲
            speechSynthesizer.setParameter("tts_audio_path", Conf.VOICE_PATH + Conf.VOICE_NAME);
    }

    /**
     * 开始转换
     */
    public void speak(String text, boolean save, boolean speek){
        // text must not be null, since trim is called on it directly.
        this.text = text.trim();
        this.save = save;
        this.speek = speek;
        position = 0;
        //设置语音合成的参数
        setTtsParameters(save);
        // Each part is sent as a separate request; the count fixes how many files are written and
        // how many times the callbacks chain speakContinue.
        bagLists = me.dalretia.voiceread.utils.Utils.splitLongText(this.text,2048); //分割长文本
        // With a single part, Conf.VOICE_NAME keeps the value the caller set, so the output goes
        // straight to that file and no merge runs.
        if(bagLists.size()>1){
            Conf.VOICE_NAME = fileName + "-" + position +".wav";
        }
        if(save){
            // The bracketed pause marks are rewritten to [pN] tags with N in milliseconds, e.g.
            // [3秒] becomes [p3000].
            speechSynthesizer.synthesizeToUri(bagLists.get(position).trim()
                    .replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]")
                    .replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]")
                    .replaceAll("\\[10秒\\]", "[p10000]"), Conf.VOICE_PATH+Conf.VOICE_NAME, this);
        }else {
            speechSynthesizer.startSpeaking(bagLists.get(position).trim()
                    .replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]")
                    .replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]")
                    .replaceAll("\\[10秒\\]", "[p10000]"), this);
        }
        // Raised once per run, after the first part is queued.
        xunfeiTtsListener.onSynthesizerBegin();
    }



    /**
     * 开始转换
     */
    public void speakContinue(){
        System.out.println("朗读：speakContinue");
        // Renamed before each part so that, in save mode, every part lands in its own file;
        // position must already point at the part to run.
        Conf.VOICE_NAME = fileName + "-" + position +".wav";
        if(save){
            speechSynthesizer.synthesizeToUri(bagLists.get(position).trim()
                    .replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]")
                    .replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]")
                    .replaceAll("\\[10秒\\]", "[p10000]"), Conf.VOICE_PATH+Conf.VOICE_NAME, this);
        }else {
            speechSynthesizer.startSpeaking(bagLists.get(position).trim()
                    .replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]")
                    .replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]")
                    .replaceAll("\\[10秒\\]", "[p10000]"), this);
            System.out.println("朗读speakContinue：" + bagLists.get(position) + "  " + bagLists.size() + "    " + position);
        }
        // In save mode onSynthesizerBegin is raised only by speak; in playback it is raised again
        // for every later part.
        if(!save){
            xunfeiTtsListener.onSynthesizerBegin();
        }
    }

    public int getPosition(){
        return position;
    }

    /**
     * Returns the field itself, which is null before the first speak.
     */
    public List<String> getLists(){
        return bagLists;
    }

    /**
     * Returns 0 before speak has run instead of failing on the null list.
     */
    public int getSpeakSize(){
        if(bagLists!=null){
            return bagLists.size();
        }else return 0;
    }

    @Override
    public void onSpeakBegin() {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onSpeakBegin();
        }
    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onBufferProgress(percent, beginPos, endPos, info);
        }
        // In save mode parts are chained here. When a part is fully buffered, the next one is
        // started, and the listener's onCompleted is raised only after the last one, carrying the
        // merge error if merging fails.
        if(save){
            // Lower percentages are only forwarded; chaining waits until the current part is fully
            // buffered.
            if(percent==100){
                if(lastTtsComplete(percent)){
                    if(bagLists.size()==1){
                        if(xunfeiTtsListener!=null){
                            xunfeiTtsListener.onCompleted(null);
                        }
                    }else {
                        // Part names are rebuilt from the indexes, matching the names
                        // speakContinue gave them.
                        for(int i=0; i<bagLists.size(); i++){
                            files.add(new File(Conf.VOICE_PATH + fileName + "-" + i +".wav"));
                        }
                        // Switched before the merge runs, so it already names the merged file even
                        // if merging then fails.
                        Conf.VOICE_NAME = fileName + ".wav";
                        try {
                            WavUtils.mergeWav(files,new File(Conf.VOICE_PATH + fileName + ".wav"));
                            //删除临时文件
                            for(int i=0; i<files.size(); i++){
                                // Part files are deleted only after a successful merge; on failure
                                // they stay on disk.
                                files.get(i).delete();
                            }
                        }catch (IOException e){
                            e.printStackTrace();
                            if(xunfeiTtsListener!=null){
                                xunfeiTtsListener.onCompleted(new SpeechError(20999, e.getMessage()));
                            }
                            return;
                        }
                        if(xunfeiTtsListener!=null){
                            xunfeiTtsListener.onCompleted(null);
                        }
                    }
                }else if(!lastTts()){
                    // Not the last part yet; the next 100 percent callback repeats this until the
                    // last part is reached.
                    position ++;
                    speakContinue();
                }
            }
        }
    }

    @Override
    public void onSpeakPaused() {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onSpeakPaused();
        }
    }

    @Override
    public void onSpeakResumed() {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onSpeakResumed();
        }
    }

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onSpeakProgress(percent, beginPos, endPos);
        }
    }

    @Override
    public void onCompleted(SpeechError speechError) {
        // Without save, the next part is started here and the listener's onCompleted is raised
        // after the last one. The listener's onCompleted comes from onBufferProgress in save mode.
        System.out.println("合成完毕onCompleted：" + position);
        if(!save){
            // An error stops the chain: the remaining parts are skipped and the error goes to the
            // listener.
            if(speechError==null && !lastTts()){
                position ++;
                speakContinue();
            }else if(xunfeiTtsListener!=null){
                xunfeiTtsListener.onCompleted(speechError);
            }
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onEvent(eventType, arg1, arg2, obj);
        }
    }

    /**
     * 暂停播放
     */
    public void pauseSpeaking(){
        if(speechSynthesizer!=null){
            speechSynthesizer.pauseSpeaking();
        }
    }

    /**
     * 继续播放
     */
    public void resumeSpeaking(){
        if(speechSynthesizer!=null) {
            speechSynthesizer.resumeSpeaking();
        }
    }

    /**
     * 返回是否正在播放
     */
    public boolean isSpeaking(){
        if(speechSynthesizer!=null) {
            return speechSynthesizer.isSpeaking();
        }else return false;
    }

    /**
     * 停止播放
     */
    public void stopSpeaking(){
        if(speechSynthesizer!=null){
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * 释放资源
     */
    public void release(){
        // The synthesizer is not recreated, so this object cannot run again after release.
        if(speechSynthesizer!=null){
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
            speechSynthesizer = null;
        }
    }

    /**
     * 判断长文本的最后一段
     */
    public boolean lastTtsComplete(int percent){
        // Callers here have already checked percent for 100, so in that case this is the same as
        // lastTts.
        return position == bagLists.size()-1 && percent==100;
    }

    /**
     * 判断长文本的最后一段
     */
    public boolean lastTts(){
        // True when position is the last index, e.g. 2 when there are 3 parts.
        return position == bagLists.size()-1;
    }

    /**
     * 回调接口
     */
    public interface XunfeiTtsListener{
        void onSynthesizerBegin();   //开始合成

        void onSpeakBegin(); //开始播放

        void onSpeakPaused(); //暂停播放

        void onSpeakResumed();  //播放继续

        void onSpeakProgress(int percent, int beginPos, int endPos);  //朗读进度

        /**
         * In save mode raised after the merge with null or the merge error; in playback after the
         * last part or at the first error.
         */
        void onCompleted(SpeechError speechError);  //合成和播放完成

        void onBufferProgress(int percent, int beginPos, int endPos, String info);  //合成进度

        void onEvent(int eventType, int arg1, int arg2, Bundle obj);
    }
}
