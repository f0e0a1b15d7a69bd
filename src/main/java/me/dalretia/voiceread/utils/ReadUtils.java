/*
 * Reads a text aloud or saves it as audio with one of three speech engines, chosen by the current
 * voice's company, and in save mode records the finished file in the database. readText releases
 * any engine left from the last call, sets the shared Conf.VOICE_NAME from a timestamp and starts
 * the chosen engine, with this class as its listener. Each engine's own finish callback leads to
 * addList, which stores a Read row, closes the database and registers the audio file. Content, the
 * save flag and the database handle are kept between readText and that callback.
 */
package me.dalretia.voiceread.utils;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import me.dalretia.text2voice.utils.OnlineTts;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Conf;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Read;

public class ReadUtils implements XunfeiFileTts.XunfeiTtsListener,OnlineTts.Listener,AliFileTts.AliTtsListener {

    private Context context;

    private boolean save;

    private String content;

    /**
     * Pattern for the timestamp base name of each output file; its fields are joined by
     * underscores and one dash, with no colons or spaces.
     */
    private SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");

    /**
     * After readText at most one of these three is set, the one matching the voice's company; the
     * others are released and nulled first.
     */
    private XunfeiFileTts xunfeiFileTts;
    private OnlineTts baiduFileTts;
    private AliFileTts aliFileTts;
    private DBManager dbManager;

    // 开始朗读
    public void readText(Context context,String content, boolean save) {
        this.content = content;
        this.context=context;
        this.save = save;

        // addList closes the database after each insert, so every saving read opens a fresh
        // DBManager, closing any earlier one first.
        if (save) {
            if (dbManager != null) {
                dbManager.closeDB();
                dbManager = null;
            }
            if (dbManager == null) {
                dbManager = new DBManager(context);
            }
        }
        // The xunfei and ali engines receive this bare base name, while the baidu engine gets the
        // full path from Conf.VOICE_PATH plus Conf.VOICE_NAME.
        String fileName=simpleDateFormat.format(new Date());
        Conf.VOICE_NAME = fileName+".wav";
        if (xunfeiFileTts != null) {
            xunfeiFileTts.release();
            xunfeiFileTts = null;
        }
        if (baiduFileTts != null) {
            baiduFileTts.release();
            baiduFileTts = null;
        }

        if (aliFileTts != null) {
            aliFileTts.release();
            aliFileTts = null;
        }
        // A company other than xunfei, baidu or ali starts no engine, although the previous
        // engines have already been released.
        if (BaseVoiceInfo.voicer.getCompany().equals("xunfei")) {
            xunfeiFileTts = new XunfeiFileTts(context,fileName, this);

            if (xunfeiFileTts != null) {
                xunfeiFileTts.speak(content.trim(), save, !save);
            }
        } else if (BaseVoiceInfo.voicer.getCompany().equals("baidu")) {
            baiduFileTts = new OnlineTts(context, this, BaseVoiceInfo.voicer,
                    Integer.parseInt(BaseVoiceInfo.yindiao), Integer.parseInt(BaseVoiceInfo.yusu), Integer.parseInt(BaseVoiceInfo.yinliang));
            if (baiduFileTts != null) {
                baiduFileTts.speak(content.trim(), save, !save, Conf.VOICE_PATH + Conf.VOICE_NAME);
            }
        } else if (BaseVoiceInfo.voicer.getCompany().equals("ali")) {
            aliFileTts = new AliFileTts(context,fileName, this);
            if (aliFileTts != null) {
                aliFileTts.speak(content.trim(), save, !save);
            }
        }
    }


    private void addList(String type) {
        // The title keeps at most the first 100 characters; text of 100 characters or fewer after
        // trimming is stored whole.
        String tc = content.trim().length() > 100 ? content.substring(0, 100) : content;

        // The baidu engine's own output path is used when it reports one; otherwise the path comes
        // from Conf, which after a multi-piece xunfei save already names the merged file.
        String filePath = baiduFileTts == null ? null : baiduFileTts.getOutputPath();
        filePath = filePath == null ? (Conf.VOICE_PATH + Conf.VOICE_NAME) : filePath;

        Read read = new Read();
        read.setTitle(tc);
        read.setFileUrl(filePath);
        read.setUrl(filePath);
        read.setTime(System.currentTimeMillis());
        read.setVoice(BaseVoiceInfo.voicer.getVoicer());
        read.setType(type);
        read.setDuration("");
        read.setContent(content);
        read.setMark(BaseVoiceInfo.voicer.getName());
        read.setId(UUID.randomUUID().toString());
        // This closeDB is why readText opens a new DBManager for each save; the file is then
        // registered as audio, flagged as MP3 when its name ends in .mp3.
        dbManager.add(read);
        dbManager.closeDB();
        me.dalretia.text2voice.utils.Utils.insertAudio(context,filePath,filePath.endsWith(".mp3"));
    }

    @Override
    public void onCompleted(SpeechError speechError) {
        // XunfeiFileTts fires this once, after the last piece is written and, for several pieces,
        // merged. A failed merge passes its error, and then no record is added.
        if (save && speechError == null) {
            addList("xunfei");
        }
    }

    @Override
    public void onSynthesizerBegin() {

    }

    @Override
    public void onSpeakBegin() {

    }

    @Override
    public void onBufferProgress(int i, int i1, int i2, String s) {

    }

    @Override
    public void onSpeakPaused() {

    }

    @Override
    public void onSpeakResumed() {

    }

    @Override
    public void onSpeakProgress(int i, int i1, int i2) {

    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    @Override
    public void onSynthesizeStart(String uttId) {

    }

    @Override
    public void onSynthesizeDataArrived(String uttId, byte[] bytes, int i) {

    }

    @Override
    public void onSynthesizeFinish(String uttId) {
        // uttId must parse as an int, and only the utterance whose id equals the engine's UID is
        // recorded; finishes of other utterances are ignored.
        if (save && Integer.parseInt(uttId) == baiduFileTts.getUID()) {
            addList("baidu");
        }
    }

    @Override
    public void onSpeechStart(String uttId) {

    }

    @Override
    public void onSpeechProgressChanged(String uttId, int i) {

    }

    @Override
    public void onSpeechFinish(String uttId) {

    }

    @Override
    public void onError(String uttId, String s) {

    }

    @Override
    public void onTTSBegin() {

    }

    @Override
    public void onTTSEnd(String text, int code) {
        if (save) {
            // A record is added only when the ali engine's current position is its last piece, so
            // the ends of earlier pieces add nothing.
            if (aliFileTts.getPosition() == aliFileTts.getSpeakSize() - 1) {
                addList("ali");
            }
        }
    }

    @Override
    public void onTTSCancel(String text, int code) {

    }

    @Override
    public void onTTSError(String text, int code) {

    }

    @Override
    public void onTTSStart(String uttId, int code) {

    }

    @Override
    public void onTTSResume(String text, int code) {

    }

    @Override
    public void onTTSPause(String text, int code) {

    }
}
