/*
 * Runs the guessing flow for one friend's recorded sound: the sound loads, a tap reveals four word
 * buttons, and the chosen word opens a result popup that leads to the turn screen. The intent's
 * counter and new-record flag, the share choice and the game's recorder are then checked. A failed
 * sound load with retry, the turn screen's hand-off to recording and the titles of the rounds and
 * settings layouts are covered too.
 */
package com.calredor.meow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calredor.meow.data.Friend;
import com.calredor.meow.ui.activity.GuessActivity;
import com.calredor.meow.ui.activity.RecordActivity;
import com.calredor.meow.ui.activity.RoundsActivity;
import com.calredor.meow.ui.activity.SettingsActivity;
import com.calredor.meow.ui.activity.TurnActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuessTest extends ServerTest {

    @Before
    public void soundsPlay() {
        // Every media source is reported as 100 ms long with no preparation delay, so sounds can
        // load and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Opens Boris's sound (the word is "train"), waits for it and the words, and taps to guess.
     */
    private GuessActivity listen() {
        signIn();
        // The intent comes from play for friend id 1002, the same id later expected on the turn
        // screen.
        GuessActivity activity = Robolectric.buildActivity(GuessActivity.class, play("1002", GuessActivity.class)).setup().get();
        View tap = activity.findViewById(R.id.loGuessTap);
        View replay = activity.findViewById(R.id.btnGuessReplay);
        // Waiting for both views means the sound and the words have loaded before the tap.
        waitUntil(() -> tap.getVisibility() == View.VISIBLE && replay.getVisibility() == View.VISIBLE);
        tap.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loGuessGuessing).getVisibility());
        return activity;
    }

    private static void choose(Activity activity, String word) {
        // Clicks every button whose label equals the word; if none matches, nothing is clicked and
        // the caller's wait for a dialog never succeeds.
        for (int id : new int[]{R.id.btnGuessOne, R.id.btnGuessTwo, R.id.btnGuessThree, R.id.btnGuessFour}) {
            Button button = activity.findViewById(id);
            if (button.getText().toString().equals(word)) {
                button.performClick();
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rightGuessIsSharedAndLeadsToTheTurnScreen() throws Exception {
        GuessActivity activity = listen();

        choose(activity, "train");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.popup_win_title), text(result, R.id.tvPopupWinTitle));
        ((CheckBox) result.findViewById(R.id.btnPopupWinShare)).setChecked(true);
        // Share is ticked before going on, so a share request for 1001 follows, which is waited
        // for below.
        result.findViewById(R.id.btnPopupWinTurn).performClick();

        Intent turn = shadowOf(app).getNextStartedActivity();
        assertEquals(TurnActivity.class.getName(), turn.getComponent().getClassName());
        assertEquals("1002", turn.getStringExtra(TurnActivity.INTENT_SOCIAL_ID));
        // Without the record reset to 0 as in newRecordShowsTheHighscore, this streak of 3 is not
        // a new record.
        assertEquals(3, turn.getIntExtra(TurnActivity.INTENT_COUNTER, 0));
        assertFalse(turn.getBooleanExtra(TurnActivity.INTENT_NEW_RECORD, true));
        assertTrue(activity.isFinishing());
        waitUntil(() -> server.person("1001").has("shared"));
        // After the win the game between 1 and 2 has recorder 1, the signed-in player's side.
        assertEquals(1, server.game(1, 2).getInt("recorder"));
    }

    @Test
    public void wrongGuessNamesTheWordAndStartsTheStreakAgain() {
        GuessActivity activity = listen();

        // "cat" is among the offered words but is not the answer.
        choose(activity, "cat");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.popup_win_title_looser), text(result, R.id.tvPopupWinTitle));
        assertEquals(app.getString(R.string.popup_win_label_looser) + "\"train\"", text(result, R.id.tvPopupWinLabel));
        result.findViewById(R.id.btnPopupWinTurn).performClick();

        // A wrong guess restarts the streak, so the counter passed on is 1.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra(TurnActivity.INTENT_COUNTER, 0));
    }

    @Test
    public void newRecordShowsTheHighscore() throws Exception {
        // A stored record of 0 makes the streak of 3 a new record.
        server.person("1001").put("record", 0);
        GuessActivity activity = listen();

        choose(activity, "train");
        // The high-score view is looked up in the activity's own view tree rather than through
        // ShadowDialog.
        waitUntil(() -> activity.findViewById(R.id.tvTurnsCount) != null);
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvTurnsCount)).getText().toString());
        activity.findViewById(R.id.btnPopupWinTurn).performClick();

        Intent turn = shadowOf(app).getNextStartedActivity();
        assertTrue(turn.getBooleanExtra(TurnActivity.INTENT_NEW_RECORD, false));
        assertEquals(3, turn.getIntExtra(TurnActivity.INTENT_COUNTER, 0));
    }

    @Test
    public void soundThatFailsToLoadOffersRetry() {
        signIn();
        Intent intent = play("1002", GuessActivity.class);
        Friend boris = (Friend) Data.get("1002");
        String link = boris.round_link;
        // An unknown file name makes the sound load fail; the real link is kept so it can be
        // restored before the retry.
        boris.round_link = "missing.wav";
        GuessActivity activity = Robolectric.buildActivity(GuessActivity.class, intent).setup().get();
        View error = activity.findViewById(R.id.pgbGuessSoundError);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);

        boris.round_link = link;
        activity.findViewById(R.id.btnGuessReplay).performClick();
        // With the link restored, replay hides the error and shows the progress bar as the load
        // starts again.
        waitUntil(() -> error.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pgbGuessProgress).getVisibility());
    }

    @Test
    public void turnScreenShowsTheRecordAndGoesOnToRecord() {
        // The turn screen is started directly with the extras a guess would pass: counter 4 and a
        // new record.
        Intent intent = new Intent(app, TurnActivity.class).putExtra(TurnActivity.INTENT_SOCIAL_ID, "1002")
                .putExtra(TurnActivity.INTENT_COUNTER, 4).putExtra(TurnActivity.INTENT_NEW_RECORD, true);
        TurnActivity activity = Robolectric.buildActivity(TurnActivity.class, intent).setup().get();
        assertEquals("4", ((TextView) activity.findViewById(R.id.tvTurnCounter)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTurnNewRecord).getVisibility());

        activity.findViewById(R.id.btnTurnGo).performClick();

        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("1002", record.getStringExtra(RecordActivity.INTENT_SOCIAL_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roundsAndSettingsShowTheirLayouts() {
        Activity rounds = Robolectric.buildActivity(RoundsActivity.class).setup().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(app.getString(R.string.rounds_title), title(rounds));
        assertEquals(app.getString(R.string.settings_title), title(settings));
    }

    private static String title(Activity activity) {
        // Takes the first child of android.R.id.content as the inflated layout and its first child
        // as the title, so both layouts must begin with a TextView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }
}
