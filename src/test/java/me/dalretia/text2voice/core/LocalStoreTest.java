/*
 * Exercises DBManager's four local tables (voices, notes, QR codes, audio files) and the token
 * rules of TokenManager under Robolectric, with no server involved. Each test writes rows through
 * DBManager, reads them back, changes them and deletes them, checking order, lookups and counts at
 * each step. The counts assume each test starts on an empty database and with no saved token. The
 * tests get that from the fresh Robolectric application that setUp opens each time. The small
 * builders at the end fill only the fields the asserts look at, and token() is also used by
 * ServerAccountsTest to plant a token the server never issued.
 */
package me.dalretia.text2voice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.entity.Notes;
import me.dalretia.text2voice.entity.QCode;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.entity.TokenInfo;

/** The local tables of DBManager and the token rules of TokenManager. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private DBManager db;

    @Before
    public void setUp() {
        // A new DBManager on this test's application; the exact counts below depend on it starting
        // with no rows.
        db = new DBManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closes the database, so the next test's DBManager opens its own.
        db.closeDB();
    }

    @Test
    public void voicesAreKeptSearchedUpdatedAndDeleted() {
        db.add(voice("v1", "今天天气很好", "/a/1.mp3"));
        db.add(voice("v2", "明天要下雨", "/a/2.mp3"));
        // v2 was added last and comes back first, so the test expects getVoices to list the newest
        // row first.
        assertEquals("明天要下雨", db.getVoices().get(0).getContent());
        // Only v1's content holds the search term, so one hit shows that getVoicesByTitle matches
        // part of the content and not the whole string.
        assertEquals(1, db.getVoicesByTitle("天气").size());
        assertEquals("text", db.getVoice("v1").getType());

        Text2Voice changed = voice("v1", "今天天气很好", "/a/1b.mp3");
        changed.setMark("done");
        // The update is found by author id "v1": the new mark and file URL both show up when read
        // back either from the object or from the id.
        db.updateVoice(changed);
        assertEquals("done", db.getVoice(changed).getMark());
        assertEquals("/a/1b.mp3", db.getVoice("v1").getFileUrl());

        changed.setContent("改过的内容");
        // addOrUpdate with an id already stored replaces that row. The count stays at 2 and only
        // the content changes.
        db.addOrUpdate(changed);
        assertEquals(2, db.getVoices().size());
        assertEquals("改过的内容", db.getVoice("v1").getContent());

        db.delVoice(changed);
        assertEquals(1, db.getVoices().size());
        // After the delete, getVoice still returns an object, with a null content, rather than
        // null itself.
        assertEquals(null, db.getVoice("v1").getContent());
    }

    @Test
    public void notesAreKeptFoundUpdatedAndDeleted() {
        db.addNote(note(7, "u1", "购物", 1000));
        db.addNote(note(8, "u2", "读书", 2000));
        // "读书" has the later time (2000 against 1000) and was added second, and it comes back
        // first.
        assertEquals("读书", db.getAllNote().get(0).getTitle());
        // Notes are looked up two ways, by numeric id (7L) and by user id ("u2"), and both reach
        // the same rows.
        assertEquals("购物", db.getNote(7L).getTitle());
        assertEquals(8, db.getNote("u2").getId());

        Notes edited = note(7, "u1", "买菜", 3000);
        // The edit carries id 7, so it overwrites note 7's title and time (1000 becomes 3000) and
        // leaves note 8 as it was.
        db.updateNote(edited);
        assertEquals("买菜", db.getNote(7L).getTitle());
        assertEquals(3000, db.getNote(7L).getTime());

        db.deleteNote(edited);
        assertEquals(1, db.getAllNote().size());
        db.deleteAllNote();
        assertTrue(db.getAllNote().isEmpty());
    }

    @Test
    public void qrCodesAreKeptByScanTypeUpdatedAndDeleted() {
        db.addQRCode(code("网址", "scan", 100));
        db.addQRCode(code("名片", "scan", 200));
        db.addQRCode(code("文本", "make", 300));
        // Only the two rows with scanType "scan" are returned. The one at time 200 comes first, so
        // the list runs newest first.
        List<QCode> scanned = db.getAllQRCode("scan");
        assertEquals(2, scanned.size());
        assertEquals("名片", scanned.get(0).getTitle());

        QCode edited = code("新网址", "scan", 100);
        // The edited code keeps time 100, and getQRCode(100) finds it by that time. This shows the
        // time is what identifies the row.
        db.updateQRCode(edited);
        assertEquals("新网址", db.getQRCode(100).getTitle());

        db.deleteQRCode(edited);
        assertEquals(1, db.getAllQRCode("scan").size());
        // deleteAllQRCode clears only the given scan type, which is why the "make" row is still
        // counted afterwards.
        db.deleteAllQRCode("scan");
        assertTrue(db.getAllQRCode("scan").isEmpty());
        assertEquals(1, db.getAllQRCode("make").size());
    }

    @Test
    public void audiosAreKeptUpdatedAndDeleted() {
        AudioFile a = new AudioFile();
        a.setFileName("录音1.mp3");
        a.setContent("原文");
        a.setDuration(5200);
        a.setStatus(0);
        // addAudio returns a positive value for a stored row, which suggests a row id.
        assertTrue(db.addAudio(a) > 0);
        // The row read back, not the object that was added, is then updated and deleted, so it
        // carries whatever the table stored as its key.
        AudioFile saved = db.getAudios().get(0);
        assertEquals("录音1.mp3", saved.getFileName());
        assertEquals(5200, saved.getDuration());

        saved.setContent("识别出的文字");
        saved.setStatus(2);
        db.updateAudio(saved);
        assertEquals("识别出的文字", db.getAudios().get(0).getContent());
        assertEquals(2, db.getAudios().get(0).getStatus());

        db.delAudio(saved);
        assertTrue(db.getAudios().isEmpty());
    }

    @Test
    public void tokenExpiresSixtySecondsEarlyAndClears() {
        // Nothing has been saved yet, so the token counts as expired.
        assertTrue(TokenManager.isExpired());
        TokenManager.save(token(3600));
        assertFalse(TokenManager.isExpired());
        assertEquals("at", TokenManager.getAccessToken());
        assertEquals("rt", TokenManager.getRefreshToken());

        // A lifetime of 59 s is inside the 60 s margin named in the test, so this token counts as
        // expired as soon as it is saved, while 3600 s does not.
        TokenManager.save(token(59));
        assertTrue(TokenManager.isExpired());

        TokenManager.clear();
        assertFalse(TokenManager.hasToken());
        // After clear() the refresh token reads as an empty string rather than null.
        assertEquals("", TokenManager.getRefreshToken());
        assertTrue(TokenManager.isExpired());
    }

    private static Text2Voice voice(String id, String content, String url) {
        Text2Voice v = new Text2Voice();
        v.setAuthorId(id);
        v.setContent(content);
        v.setFileUrl(url);
        v.setType("text");
        return v;
    }

    private static Notes note(long id, String user, String title, long time) {
        Notes n = new Notes();
        n.setId(id);
        n.setUserId(user);
        n.setTitle(title);
        n.setContent(title + "的内容");
        n.setTime(time);
        return n;
    }

    private static QCode code(String title, String scanType, long time) {
        QCode q = new QCode();
        q.setTitle(title);
        q.setScanType(scanType);
        q.setType("text");
        q.setContent(title);
        q.setTime(time);
        return q;
    }

    static TokenInfo token(long expiresIn) {
        // Gson parses leniently here, so the unquoted keys and single-quoted values still map onto
        // TokenInfo's fields.
        return new Gson().fromJson("{accessToken:'at',refreshToken:'rt',expiresIn:" + expiresIn + "}", TokenInfo.class);
    }
}
