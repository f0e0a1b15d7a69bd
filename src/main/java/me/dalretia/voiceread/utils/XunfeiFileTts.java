/*
 * Wraps an iFlytek SpeechSynthesizer to read a text aloud or save it as WAV, splitting the text
 * into pieces and running them one after another. speak resets the piece index and starts piece 0.
 * When speaking, each piece's end is seen in onCompleted; when saving, it is seen at 100 percent
 * buffer progress. Either way, position advances and speakContinue runs the next piece. When
 * saving several pieces, each goes to its own numbered file, and they are merged into the
 * base-named file after the last one. Conf.VOICE_NAME tracks the file being written, and events
 * pass through to one XunfeiTtsListener.
 */
package me.dalretia.voiceread.utils;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.utils.WavUtils;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Conf;

public class XunfeiFileTts implements SynthesizerListener {
    private Context context;
    private SpeechSynthesizer speechSynthesizer;

    private XunfeiTtsListener xunfeiTtsListener;

    /**
     * Set by each speak call; save selects file synthesis in speak and speakContinue and decides
     * which end callback advances the pieces.
     */
    private boolean save=false;
    private boolean speek=true;
    private String text="";
    /**
     * Index into bagLists of the piece in progress; speak resets it to 0 and each end callback
     * increments it before speakContinue.
     */
    private int position=0;
    /**
     * Timestamp base name without extension; piece files are named base-i.wav and the merged
     * result base.wav.
     */
    private String fileName="";
    private List<String> bagLists;
    /**
     * Piece files to merge, filled once after the last piece.
     */
    private List<File> files=new ArrayList<>();

    public XunfeiFileTts(Context context,String fileName,XunfeiTtsListener xunfeiTtsListener){
        this.context=context;
        this.xunfeiTtsListener =xunfeiTtsListener;
        this.fileName=fileName;
        initXunfeiTts();
    }

    //初始化合成
    private void initXunfeiTts() {
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
    }

//     setParameter方法进行参数设置
    private void setTtsParameters(boolean save) {
        // Clearing here keeps files from an earlier run out of the next merge.
        files.clear();
//      语音合成参数设置
        // 设置发音人
        speechSynthesizer.setParameter("voice_name", BaseVoiceInfo.voicer.getVoicer());
        // 设置语速
        speechSynthesizer.setParameter("speed", BaseVoiceInfo.yusu);
        // 设置情感
        speechSynthesizer.setParameter("emot", BaseVoiceInfo.qinggan);
        // 设置合成音调
        speechSynthesizer.setParameter("pitch", BaseVoiceInfo.yindiao);
        // 设置启用淡出的方式.
        speechSynthesizer.setParameter("tts_fading", "true");
        // 设置合成音量
        speechSynthesizer.setParameter("volume", BaseVoiceInfo.yinliang);
        // 设置引擎种类
        speechSynthesizer.setParameter("engine_type", "cloud");
        // 设置音频格式
        speechSynthesizer.setParameter("audio_format", "wav");

        if (save==true) {
            //保存到文件，设置保存路径
            speechSynthesizer.setParameter("tts_audio_path", Conf.VOICE_PATH + Conf.VOICE_NAME);
        }
    }

    // 开始合成
    public void speak(String text,boolean save,boolean speek) {
        this.text = text.trim();
        this.save=save;
        this.speek=speek;
        this.position = 0;
        setTtsParameters(save);
        // Pieces come from Utils.splitLongText with a limit of 2048; for example, three pieces are
        // written to base-0.wav, base-1.wav and base-2.wav and then merged into base.wav.
        bagLists = Utils.splitLongText(this.text, 2048);
        // With one piece, Conf.VOICE_NAME keeps its prior value, so the single file already has
        // its final name and no merge follows.
        if (bagLists.size() > 1) {
            Conf.VOICE_NAME = fileName + "-" + position + ".wav";
        }
        if (save==true) {
            // Pause marks written in seconds are rewritten to the [pN] form with N in
            // milliseconds, e.g. [3秒] becomes [p3000]; speakContinue repeats the same mapping.
            speechSynthesizer.synthesizeToUri(bagLists.get(position).trim().replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]").replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]").replaceAll("\\[10秒\\]", "[p10000]"), Conf.VOICE_PATH + Conf.VOICE_NAME, this);
        }else{
            speechSynthesizer.startSpeaking(bagLists.get(position).trim().replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]").replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]").replaceAll("\\[10秒\\]", "[p10000]"), this);
        }
        // Raised here in both modes, but speakContinue raises it again only when speaking.
        xunfeiTtsListener.onSynthesizerBegin();
    }

    /**
     * Needs speak to have run and position to be advanced already; it points Conf.VOICE_NAME at
     * the numbered file for the new piece before writing it.
     */
    public void speakContinue(){
        System.out.println("朗读：speakContinue");
        Conf.VOICE_NAME = fileName + "-" + position + ".wav";
        if (save==true) {
            speechSynthesizer.synthesizeToUri(bagLists.get(position).trim().replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]").replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]").replaceAll("\\[10秒\\]", "[p10000]"), Conf.VOICE_PATH + Conf.VOICE_NAME, this);
        }else{
            speechSynthesizer.startSpeaking(bagLists.get(position).trim().replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]").replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]").replaceAll("\\[10秒\\]", "[p10000]"), this);
            System.out.println("朗读speakContinue："+bagLists.get(position)+"  "+bagLists.size()+"    "+position);
        }
        if(save==false){
            xunfeiTtsListener.onSynthesizerBegin();
        }
    }

    public int getPosition(){
        return position;
    }

    public List<String> getLists(){
        return bagLists;
    }

    /**
     * Returns 0 before the first speak, when no pieces exist yet.
     */
    public int getSpeakSize(){
        return bagLists==null?0:bagLists.size();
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
            xunfeiTtsListener.onBufferProgress(percent,beginPos,endPos,info);
        }
        // In save mode a piece counts as done when buffering reaches 100 percent, not in
        // onCompleted.
        if(save){
            if(percent==100){
                if(lastTtsComplete(percent)){
                    // A single piece was written under its final name, so completion is reported
                    // without a merge.
                    if(bagLists.size()==1){
                        if(xunfeiTtsListener!=null){
                            xunfeiTtsListener.onCompleted(null);
                        }
                        return;
                    }

                    // Names are rebuilt in index order 0 to size-1, which fixes the order of the
                    // audio in the merged file.
                    for (int i = 0; i < bagLists.size(); i++) {
                        files.add(new File(Conf.VOICE_PATH + fileName + "-" + i + ".wav"));
                    }
                    // Reset so that code reading Conf.VOICE_NAME after completion sees the merged
                    // file's name.
                    Conf.VOICE_NAME=fileName+".wav";
                    // Piece files are deleted only if the merge succeeds. After an IOException
                    // they remain, and onCompleted carries the error.
                    try {
                        WavUtils.mergeWav(files, new File(Conf.VOICE_PATH + fileName + ".wav"));
                        for (int i = 0; i < files.size(); i++) {
                            files.get(i).delete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if(xunfeiTtsListener!=null){
                            xunfeiTtsListener.onCompleted(new SpeechError(20999, e.getMessage()));
                        }
                        return;
                    }
                    if(xunfeiTtsListener!=null){
                        xunfeiTtsListener.onCompleted(null);
                    }
                }else{
                    // Not the last piece: advance and start the next one, whose own 100 percent
                    // event continues the chain.
                    if(!lastTts()){
                        position++;
                        speakContinue();
                    }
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
            xunfeiTtsListener.onSpeakProgress(percent,beginPos,endPos);
        }
    }


    /**
     * Without save, the next piece is started here and the listener's onCompleted is raised after
     * the last one. In save mode only an error is forwarded here; completion is reported from
     * onBufferProgress.
     */
    @Override
    public void onCompleted(SpeechError speechError) {
        System.out.println("合成完毕onCompleted："+position);
        if(!save){
            // An error stops the chain at the current piece and is passed on unchanged.
            if(speechError==null && !lastTts()){
                position++;
                speakContinue();
            }else if(xunfeiTtsListener!=null){
                xunfeiTtsListener.onCompleted(speechError);
            }
        }else if(speechError!=null && xunfeiTtsListener!=null){
            xunfeiTtsListener.onCompleted(speechError);
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        if(xunfeiTtsListener!=null){
            xunfeiTtsListener.onEvent(eventType, arg1, arg2, obj);
        }
    }



    // 暂停播放.
    public void pauseSpeaking(){
        if(speechSynthesizer!=null){
            speechSynthesizer.pauseSpeaking();
        }
    }

    public void resumeSpeaking(){
        if(speechSynthesizer!=null){
            speechSynthesizer.resumeSpeaking();
        }
    }


    public boolean isSpeaking(){
        if(speechSynthesizer!=null){
            return speechSynthesizer.isSpeaking();
        }
        return false;
    }

    public void stopSpeaking(){
        if(speechSynthesizer!=null){
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * After release the synthesizer is null, so pause, resume and stop do nothing and isSpeaking
     * returns false; readText builds a new instance rather than reusing a released one.
     */
    public void release(){
        if(speechSynthesizer!=null){
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
            speechSynthesizer=null;
        }
    }


    /**
     * Both checks read bagLists, so they rely on speak having run; the first also needs percent to
     * be exactly 100.
     */
    public boolean lastTtsComplete(int percent) {
        return (position == bagLists.size() - 1 && percent == 100);
    }

    public boolean lastTts() {
        return (position == bagLists.size() - 1);
    }

    /**
     * Callbacks forwarded from the synthesizer, plus onSynthesizerBegin, raised when a piece is
     * started, and onCompleted, which carries null only once the last piece is done (and, when
     * saving, merged) and otherwise carries an error.
     */
    public interface XunfeiTtsListener{
        void onSpeakBegin();

        void onBufferProgress(int percent, int beginPos, int endPos, String info);

        void onSpeakPaused();

        void onSpeakResumed();

        void onSpeakProgress(int percent, int beginPos, int endPos);

        void onCompleted(SpeechError speechError);

        void onEvent(int eventType, int arg1, int arg2, Bundle obj);

        void onSynthesizerBegin();
    }


}
