/*
 * Speaks text, or writes it to WAV files, through a cloud SpeechSynthesizer, splitting long text
 * with splitLongText at 2048 and running the parts one after another, optionally inside a
 * background-music template. speak applies the BaseVoiceInfo settings and starts part 0, wrapping
 * each part in BaseVoiceInfo.musicXml when hasMusic is on; speakVoice starts a run without
 * resetting the parameters. This object is the SDK listener: in save mode onBufferProgress starts
 * each next part and merges the part files after the last one, and in playback onCompleted starts
 * the next part. Conf.VOICE_NAME is a shared static file name, rewritten before each part and
 * after a successful merge.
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

public class XunfeiTts implements SynthesizerListener {

    /**
     * Created in the constructor and set to null by release; the speak methods and speakContinue
     * use it without a null check, so they must not run after release.
     */
    private SpeechSynthesizer speechSynthesizer;
    private XunfeiTtsListener xunfeiTtsListener;
    private Context context;
    /**
     * Set by speak or speakVoice; the callbacks read it to choose where the next part is chained
     * from.
     */
    private boolean save = false;
    private boolean speek = true;
    private String text="";
    /**
     * Put in place of sourceText2Voice in the music template; empty until setMusicUrl is called.
     */
    private String musicUrl="";

    private int position=0; //语音播放段落的位置
    /**
     * Null until the first speak or speakVoice, which the callbacks and lastTts rely on.
     */
    private List<String> bagLists; //用来存放分割后发送的数据

    /**
     * Parts are name_0.wav, name_1.wav and so on, and the merge writes name.wav, all under
     * Conf.VOICE_PATH.
     */
    private String name="";
    /**
     * Filled only after the last part; cleared only by setTtsParameters.
     */
    private List<File> files = new ArrayList<>();

    private boolean text2voice = true;
    /**
     * Checked at the start of each part by speak and speakContinue, so changing it mid-run affects
     * the next part.
     */
    private boolean hasMusic = false;

    /**
     * The listener may be null for the callbacks, but every speak method calls onSynthesizerBegin
     * on it without a check.
     */
    public XunfeiTts(Context context, String name, XunfeiTtsListener xunfeiTtsListener){
        this.context = context;
        this.xunfeiTtsListener = xunfeiTtsListener;
        this.name = name;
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
        speechSynthesizer.setParameter("voice_name", BaseVoiceInfo.voicer.getVoicer());
        speechSynthesizer.setParameter("speed", BaseVoiceInfo.yusu);
        speechSynthesizer.setParameter("emot", BaseVoiceInfo.qinggan);
        speechSynthesizer.setParameter("pitch", BaseVoiceInfo.yindiao);
        speechSynthesizer.setParameter("volume", BaseVoiceInfo.yinliang);
        speechSynthesizer.setParameter("engine_type", "cloud");
        // WAV is the format WavUtils.mergeWav joins.
        speechSynthesizer.setParameter("audio_format", "wav");
        // Because these are reset, a run without music does not inherit the cssml text type or the
        // GB2312 encoding from an earlier music run.
        speechSynthesizer.setParameter("background_sound", null);
        speechSynthesizer.setParameter("ttp", null);
        speechSynthesizer.setParameter("text_encoding", null);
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
        bagLists = me.dalretia.voiceread.utils.Utils.splitLongText(this.text,2048); //分割长文本
        if(bagLists.size()>1){
            // With a single part, Conf.VOICE_NAME keeps the caller's value, so the output goes
            // straight to that file.
            Conf.VOICE_NAME = name + "_" + position +".wav";
        }
        // setTtsParameters clears these three parameters, so they are set here only when music
        // is on.
        if(hasMusic){
            //设置背景音乐
            speechSynthesizer.setParameter("background_sound","1");
            //设置文本类型
            speechSynthesizer.setParameter("ttp","cssml");
            //设置编码类型
            speechSynthesizer.setParameter("text_encoding","GB2312");

            // The part text goes into the template untrimmed and without the pause-mark rewriting
            // used on the plain path.
            String musicText = BaseVoiceInfo.musicXml.replace("contentText2Voice",bagLists.get(position)).replace("sourceText2Voice",musicUrl);

            //开启合成
            if(save) {
                speechSynthesizer.synthesizeToUri(musicText, Conf.VOICE_PATH+Conf.VOICE_NAME, this);
            }else {
                speechSynthesizer.startSpeaking(musicText, this);
            }
        }else {
            if(save){
                // Pause marks become [pN] tags in milliseconds, e.g. [10秒] becomes [p10000].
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
        }
        // Raised once per run, after the first part is queued.
        xunfeiTtsListener.onSynthesizerBegin();
    }


    /**
     * 开始转换
     */
    public void speakVoice(String text, boolean save, boolean speek){
        // Unlike speak, the synthesizer parameters are not reset, so whatever was set last
        // applies; hasMusic is not checked for this first part, though speakContinue checks it for
        // later ones.
        this.text = text.trim();
        this.save = save;
        this.speek = speek;
        position = 0;
        bagLists = me.dalretia.voiceread.utils.Utils.splitLongText(this.text,2048); //分割长文本
        if(bagLists.size()>1){
            Conf.VOICE_NAME = name + "_" + position +".wav";
        }
        if(save){
            // In save mode the first part is sent with its pause marks unchanged; only the
            // playback branch rewrites them here.
            speechSynthesizer.synthesizeToUri(bagLists.get(position).trim(), Conf.VOICE_PATH+Conf.VOICE_NAME, this);
        }else {
            speechSynthesizer.startSpeaking(bagLists.get(position).trim()
                    .replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]")
                    .replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]")
                    .replaceAll("\\[10秒\\]", "[p10000]"), this);
        }
        xunfeiTtsListener.onSynthesizerBegin();
    }

    /**
     * 开始转换
     */
    public void speakContinue(){
        // Renamed before each part so that, in save mode, every part gets its own file; position
        // must already point at the part to run.
        Conf.VOICE_NAME = name + "_" + position +".wav";
        if(hasMusic){
            //设置背景音乐
            speechSynthesizer.setParameter("background_sound","1");
            //设置文本类型
            speechSynthesizer.setParameter("ttp","cssml");
            //设置编码类型
            speechSynthesizer.setParameter("text_encoding","GB2312");

            // A fresh template is filled for every part, with the same musicUrl each time.
            String musicText = BaseVoiceInfo.musicXml.replace("contentText2Voice",bagLists.get(position)).replace("sourceText2Voice",musicUrl);

            //开启合成
            if(save) {
                speechSynthesizer.synthesizeToUri(musicText, Conf.VOICE_PATH+Conf.VOICE_NAME, this);
            }else {
                speechSynthesizer.startSpeaking(musicText, this);
            }
        }else {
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
            }
        }
        // In save mode onSynthesizerBegin comes only from the starting method; in playback it is
        // raised for every later part.
        if(!save){
            xunfeiTtsListener.onSynthesizerBegin();
        }
    }

    /**
     * 是否有背景音乐
     */
    public void hasMusic(boolean hasMusic){
        // Takes effect from the next part started by speak or speakContinue; speakVoice ignores it
        // for its first part.
        this.hasMusic = hasMusic;
    }

    /**
     * 设置背景音乐路径
     */
    public void setMusicUrl(String url){
        this.musicUrl = url;
    }

    public int getPosition(){
        return position;
    }

    /**
     * Returns 0 before any run instead of failing on the null list.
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
        if(save){
            // Lower percentages are only forwarded; the next step waits until the current part is
            // fully buffered.
            if(percent==100){
                if(lastTtsComplete(percent)){
                    // A single part was written straight to Conf.VOICE_NAME, so there is nothing
                    // to merge and no completion is raised from here.
                    if(bagLists.size()==1){
                        return;
                    }else {
                        for(int i=0; i<bagLists.size(); i++){
                            // The extension is the text after the first dot of Conf.VOICE_NAME,
                            // which is the last part's name here: for "b_1.wav" it is wav, so
                            // b_0.wav and b_1.wav are merged into b.wav.
                            files.add(new File(Conf.VOICE_PATH + name + "_" + i +"." + Conf.VOICE_NAME.split("\\.")[1]));
                        }
                        // Once merging succeeds, Conf.VOICE_NAME names the merged file.
                        String mergedName = name + "." + Conf.VOICE_NAME.split("\\.")[1];
                        try {
                            WavUtils.mergeWav(files,new File(Conf.VOICE_PATH + mergedName));
                            Conf.VOICE_NAME = mergedName;
                        }catch (IOException e){
                            // On failure only the stack trace is printed, and Conf.VOICE_NAME
                            // keeps the last part's name.
                            e.printStackTrace();
                        }
                    }
                }else if(!lastTts()){
                    // Not the last part yet; each further 100 percent callback repeats this until
                    // the last part.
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
        // Each completion the synthesizer reports is forwarded, so in a multi-part run the
        // listener sees onCompleted for each part, in both modes.
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onCompleted(speechError);
        }
        if(!save){
            // The next part starts whether or not speechError is set; the chain stops only at the
            // last part.
            if(!lastTts()){
                position ++;
                speakContinue();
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
        // True when position is the last index, e.g. 1 when there are 2 parts.
        return position == bagLists.size()-1;
    }

    /**
     * 配置成语音朗读
     */
    public void setVoiceRead(){
        text2voice = false;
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
         * Raised for each part the synthesizer completes, not only once at the end of a run.
         */
        void onCompleted(SpeechError speechError);  //合成和播放完成

        void onBufferProgress(int percent, int beginPos, int endPos, String info);  //合成进度

        void onEvent(int eventType, int arg1, int arg2, Bundle obj);
    }
}
