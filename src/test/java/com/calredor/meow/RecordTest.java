/*
 * Drives the record screen against the game server for player 1's round with the friend whose
 * social id is 1003: pick a word, record, play back, send, then read the round the server stored.
 * The helpers work in order: open signs in and builds the screen, record picks the second word and
 * supplies the sound bytes, sentSound fetches what the server keeps. Other cases cover a session
 * ending before sending, rounds in the wrong state, and a words request failing until the server
 * runs again.
 */
package com.calredor.meow;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calredor.meow.ui.activity.RecordActivity;
import com.calredor.meow.utils.FileManager;

import gameserver.GameServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends ServerTest {

    /**
     * Signs in before play, which reads the friend list with the saved session.
     */
    private RecordActivity open(String social) {
        signIn();
        return Robolectric.buildActivity(RecordActivity.class, play(social, RecordActivity.class)).setup().get();
    }

    private static String text(RecordActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Chooses the second word and records until the counter has counted its ten seconds; the
     * microphone's sound is the given bytes.
     */
    private static String record(RecordActivity activity, byte[] sound) throws Exception {
        View choose = activity.findViewById(R.id.loRecordChoose);
        waitUntil(() -> choose.getVisibility() == View.VISIBLE);
        String word = text(activity, R.id.btnRecordChooseTwo);
        activity.findViewById(R.id.btnRecordChooseTwo).performClick();
        activity.findViewById(R.id.loRecordTap).performClick();
        // The bytes go into tmp-sound-record.m4a in the cache dir, whose parent may not exist yet;
        // the tests then expect exactly these bytes on the server.
        File file = new File(FileManager.getCacheDir(), "tmp-sound-record.m4a");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sound);
        // Moves the main looper ten seconds ahead so the screen's timed counter runs out without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return word;
    }

    /**
     * The sound of Anna's round with Vera, as the server serves it at its link.
     */
    private byte[] sentSound() throws Exception {
        // The round's sound field is a link relative to the API address, served back by the
        // server's GET handler.
        try (InputStream in = new URL(Data.API_URL + server.game(1, 3).getString("sound")).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void recordedSoundAndWordBecomeTheFriendsRound() throws Exception {
        RecordActivity activity = open("1003");
        byte[] sound = {1, 2, 3, 4};

        String word = record(activity, sound);
        assertEquals(app.getString(R.string.record_header, word.toUpperCase(), "Vera"), text(activity, R.id.tvHeaderWord));
        assertEquals("9", text(activity, R.id.tvRecordCounter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRecordRecSend).getVisibility());
        // Gives every data source 100 ms of duration and no preparation delay, so the shadow
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        activity.findViewById(R.id.btnRecordPlayStart).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecordPlayStop).getVisibility());
        activity.findViewById(R.id.tvRecordRecSend).performClick();
        waitUntil(activity::isFinishing);

        JSONObject round = server.game(1, 3);
        // The stored word must be the second of the four ids offered, the button record clicked.
        assertEquals(round.getJSONArray("words").getInt(1), round.getInt("word"));
        assertArrayEquals(sound, sentSound());
    }

    @Test
    public void soundIsSentAgainAfterSigningInWhenTheSessionHasEnded() throws Exception {
        RecordActivity activity = open("1003");
        byte[] sound = {5, 6, 7};
        record(activity, sound);
        // With sessions cleared the send first gets code 3, yet the same bytes must still arrive.
        server.expireSessions();
        activity.findViewById(R.id.tvRecordRecSend).performClick();
        waitUntil(activity::isFinishing);
        assertArrayEquals(sound, sentSound());
    }

    @Test
    public void roundThatIsNotTheirsAsksToCompleteIt() throws Exception {
        RecordActivity waiting = open("1004");
        waitUntil(waiting::isFinishing);
        assertEquals(app.getString(R.string.complete_round_please), ShadowToast.getTextOfLatestToast());

        RecordActivity late = Robolectric.buildActivity(RecordActivity.class, play("1003", RecordActivity.class)).setup().get();
        record(late, new byte[]{1});
        // Vera has started the round from her side meanwhile
        server.game(1, 3).put("recorder", 3);
        ShadowToast.reset();
        // Recorder 3 with no sound makes the round's state for player 1 equal 3, so the add
        // service answers 14 and the screen asks to complete the round.
        late.findViewById(R.id.tvRecordRecSend).performClick();
        waitUntil(late::isFinishing);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.complete_round_please)));
    }

    @Test
    public void wordsFailureShowsRetryAndRetryLoads() throws Exception {
        signIn();
        android.content.Intent intent = play("1003", RecordActivity.class);
        server.stop();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        View retry = activity.findViewById(R.id.arRetry);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);

        // Assigned to the field so stopServer stops this server too; it reads data.json afresh and
        // has no sessions.
        server = new GameServer().start();
        retry.findViewById(R.id.retryButton).performClick();
        View choose = activity.findViewById(R.id.loRecordChoose);
        waitUntil(() -> choose.getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.btnRecordChooseFour).length() > 0);
    }
}
