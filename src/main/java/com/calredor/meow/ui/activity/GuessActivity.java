/*
 * Runs one guessing turn against a friend. The friend comes from Data, looked up by the social id
 * in the intent. The friend's sound is loaded through FileManager and the candidate words through
 * WordsRequest, both started from onCreate, and the words are shown after the player taps. A word
 * tap sends a GuessRequest; the reply opens either a HighscorePopup fragment or a result dialog
 * whose button starts TurnActivity with the new streak count. mSoundIsLoaded and
 * mGuessingIsVisible let playback start once the file has arrived and the word buttons are on
 * screen, whichever happens last.
 */
package com.calredor.meow.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.data.Guess;
import com.calredor.meow.data.Word;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.GuessRequest;
import com.calredor.meow.requests.ShareRequest;
import com.calredor.meow.requests.WordsRequest;
import com.calredor.meow.ui.fragments.HighscorePopup;
import com.calredor.meow.ui.views.AvatarFrame;
import com.calredor.meow.utils.FileManager;
import com.calredor.meow.utils.PlayManager;

import java.io.File;
import java.util.LinkedList;

public class GuessActivity extends TrackedFragmentActivity {
    /**
     * Key of the intent extra holding the friend's social id; the same value is the key passed to
     * Data.get.
     */
    public static final String INTENT_SOCIAL_ID = "intent_social";

    /**
     * When no Friend is found, onCreate finishes before any other field is set, so mPlayManager
     * and the views stay null.
     */
    private Friend mFriend;
    private PlayManager mPlayManager;

    Typeface mFontGrossKunst;
    Typeface mFontNeucha;

    private View mHeader;
    private View mTapGuess;
    private TextView mLoading;
    private Button mReplay;
    private View mSoundLoader;
    private View mErrorText;
    private ProgressBar mProgress;
    private View mGuessing;
    private Button mWordOne;
    private Button mWordTwo;
    private Button mWordThree;
    private Button mWordFour;
    /**
     * Filled from the words reply; a button index 0 to 3 selects an entry both for its label and
     * for the word id sent with a guess.
     */
    private LinkedList<Word> mWordsList;

    private Dialog mDialog;
    private CheckBox mPopupShare;
    /**
     * Starts false and becomes true only when a guess reply has status GUESS; it decides the
     * result dialog's text and sound and the streak count.
     */
    private boolean mResult;
    private boolean mNewRecord;
    /**
     * Set by showGuessing and read by the sound-load callback, so playback starts in that callback
     * when the words are already on screen.
     */
    private boolean mGuessingIsVisible = false;
    /**
     * Set by the sound-load callback and read by showGuessing, so playback starts there when the
     * file arrived first.
     */
    private boolean mSoundIsLoaded = false;

    /**
     * Retry panel, hidden at start and shown only when the words request fails.
     */
    private RelativeLayout retry;

    private View.OnClickListener mOnPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGuessing();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_guess);

        String user_social_id = getIntent().getStringExtra(INTENT_SOCIAL_ID);
        mFriend = (Friend) Data.get(user_social_id);

        retry = (RelativeLayout) findViewById(R.id.agRetry);

        retry.setVisibility(View.GONE);

        // Without a Friend there is nothing to guess, so the screen closes at once.
        if (mFriend == null) {
            finish();
        } else {
            mFontGrossKunst = Typeface.createFromAsset(getAssets(), getString(R.string.font_gross_kunst_italic));
            mFontNeucha = Typeface.createFromAsset(getAssets(), getString(R.string.font_neucha));

            mLoading = (TextView) findViewById(R.id.tvGuessLoading);
            mLoading.setTypeface(mFontNeucha);

            AvatarFrame ivHeaderAvatar = (AvatarFrame) findViewById(R.id.ivHeaderAvatar);
            // rounds is taken from the friend's streak count in both avatar frames before their
            // image is loaded.
            ivHeaderAvatar.rounds = mFriend.succession;
            ivHeaderAvatar.setImageUrl(mFriend.avatar, FileManager.getImageLoader());


            TextView tvHeaderWord = (TextView) findViewById(R.id.tvHeaderWord);
            tvHeaderWord.setTypeface(mFontNeucha);
            tvHeaderWord.setText(String.format(getString(R.string.guess_header_word), mFriend.name));

            View backButton = findViewById(R.id.userBackButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mTapGuess = findViewById(R.id.loGuessTap);
            mGuessing = findViewById(R.id.loGuessGuessing);
            mHeader = findViewById(R.id.loHeader);

            TextView tvGuessTapLable = (TextView) findViewById(R.id.tvGuessTapLable);
            tvGuessTapLable.setTypeface(mFontNeucha);

            // The tap area opens the word buttons; showGuessing reads mWordsList, which is filled
            // by the words request started below.
            mTapGuess.setOnClickListener(mOnPlayClickListener);

            AvatarFrame ivGuessAvatar = (AvatarFrame) findViewById(R.id.ivGuessAvatar);
            ivGuessAvatar.rounds = mFriend.succession;
            ivGuessAvatar.setImageUrl(mFriend.avatar, FileManager.getImageLoader());

            TextView tvGuessAvatarName = (TextView) findViewById(R.id.tvGuessAvatarLabel);
            tvGuessAvatarName.setText(String.format(getString(R.string.guess_avatar_label), mFriend.name));
            tvGuessAvatarName.setTypeface(mFontNeucha);

            mProgress = (ProgressBar) findViewById(R.id.pgbGuessProgress);
            mReplay = (Button) findViewById(R.id.btnGuessReplay);
            mSoundLoader = findViewById(R.id.pgbSoundLoadProgress);
            mErrorText = findViewById(R.id.pgbGuessSoundError);

            mWordOne = (Button) findViewById(R.id.btnGuessOne);
            mWordOne.setOnClickListener(mOnGuessWordsClickListener);
            mWordOne.setTypeface(mFontGrossKunst);
            mWordTwo = (Button) findViewById(R.id.btnGuessTwo);
            mWordTwo.setOnClickListener(mOnGuessWordsClickListener);
            mWordTwo.setTypeface(mFontGrossKunst);
            mWordThree = (Button) findViewById(R.id.btnGuessThree);
            mWordThree.setOnClickListener(mOnGuessWordsClickListener);
            mWordThree.setTypeface(mFontGrossKunst);
            mWordFour = (Button) findViewById(R.id.btnGuessFour);
            mWordFour.setOnClickListener(mOnGuessWordsClickListener);
            mWordFour.setTypeface(mFontGrossKunst);

            // PlayManager receives the progress bar; the completion listener set here has an empty
            // body.
            mPlayManager = new PlayManager(mProgress);
            mPlayManager.setCompletionListener(mCompletionListener);
            // The sound load and the words request run independently and either may finish first.
            loadSound();

            getWords();
        }
    }

    /**
     * A playing sound is stopped first, so a tap always restarts playback rather than stacking a
     * second one.
     */
    private View.OnClickListener mOnGuessReplayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayManager.isPlaying()) {
                mPlayManager.stop();
            }
            mPlayManager.play();
        }
    };

    /**
     * Used on the Replay button after a load error, so the same button retries the download.
     */
    private View.OnClickListener mOnSoundLoadErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadSound();
        }
    };

    /**
     * Success hides the loader, shows Replay wired for playback, stores the file in PlayManager
     * and marks the sound as loaded. Failure shows the error text, hides the progress bar and
     * rewires Replay to call this method again, so each retry goes through the same two callbacks.
     */
    private void loadSound() {
        FileManager.loadSound(mFriend,
                new Response.Listener<File>() {
                    @Override
                    public void onResponse(File f) {
                        mSoundLoader.setVisibility(View.GONE);
                        mReplay.setVisibility(View.VISIBLE);
                        mReplay.setOnClickListener(mOnGuessReplayClickListener);
                        mErrorText.setVisibility(View.GONE);
                        mProgress.setVisibility(View.VISIBLE);
                        mSoundIsLoaded = true;
                        mPlayManager.setSound(f);
                        if (mGuessingIsVisible) {
                            mPlayManager.play();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSoundLoader.setVisibility(View.GONE);
                        mReplay.setVisibility(View.VISIBLE);
                        mErrorText.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                        mReplay.setOnClickListener(mOnSoundLoadErrorListener);
                    }
                }
        );
    }


    /**
     * Maps the tapped button to a word index, 0 for One through 3 for Four; an unmatched id keeps
     * 0. The loading label stays visible until the guess reply arrives.
     */
    private View.OnClickListener mOnGuessWordsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoading.setVisibility(View.VISIBLE);

            int n = 0;
            switch (v.getId()) {
                case R.id.btnGuessOne:
                    n = 0;
                    break;
                case R.id.btnGuessTwo:
                    n = 1;
                    break;
                case R.id.btnGuessThree:
                    n = 2;
                    break;
                case R.id.btnGuessFour:
                    n = 3;
                    break;
            }
            getGuess(n);
        }
    };

    /**
     * Only the result dialog's turn button is handled; any other id does nothing.
     */
    private View.OnClickListener mOnPopupTurnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnPopupWinTurn:
                    // With sharing checked, a ShareRequest for the friend is sent; both callbacks
                    // are empty, so its outcome is ignored and the turn screen opens without
                    // waiting for it.
                    if (mPopupShare.isChecked()) {
                        ShareRequest shareRequest = new ShareRequest(getApplicationContext());
                        shareRequest.id = mFriend.id;
                        shareRequest.callback(new ApiHandler() {
                            @Override
                            public void success(ApiResponse response) {

                            }

                            @Override
                            public void fail(int codeError, ApiResponse response) {

                            }
                        }).exec();
                    }


                    Intent intent = new Intent(getApplicationContext(), TurnActivity.class);
                    intent.putExtra(TurnActivity.INTENT_SOCIAL_ID, mFriend.social);
                    intent.putExtra(TurnActivity.INTENT_NEW_RECORD, mNewRecord);
                    // Streak count: a hit passes succession plus one, while a miss sets the
                    // friend's succession to 1 and passes 1. For example, with succession 3, a hit
                    // gives 4 and a miss gives 1.
                    intent.putExtra(TurnActivity.INTENT_COUNTER, mResult ? mFriend.succession + 1 : (mFriend.succession = 1));
                    GuessActivity.this.startActivity(intent);
                    // Cancelling the dialog also fires its dismiss listener, which calls finish as
                    // well.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    GuessActivity.this.finish();
                    break;

                default:
                    break;
            }
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    };

    @Override
    protected void onDestroy() {
        // mPlayManager is null when onCreate finished early because no friend was found.
        if (mPlayManager != null)
            mPlayManager.release();
        super.onDestroy();
    }

    private void getWords() {

        // Kept final because the retry button re-runs this same request object, whose callback is
        // already attached.
        final WordsRequest wordsRequest = new WordsRequest(getApplicationContext());

        wordsRequest.id = mFriend.id;

        wordsRequest.callback(new ApiHandler() {

            @Override
            public void success(ApiResponse response) {
                mWordsList = Word.parse(response);
                mLoading.setVisibility(View.GONE);
                // On success the retry panel is hidden again, in case the load came after a retry.
                retry.setVisibility(View.GONE);
                showTapToGuess();

            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                // Error code 10 shows a toast and finishes the activity; the lines after this
                // block still run and show the retry panel.
                if (codeError == 10) {
                    Toast.makeText(GuessActivity.this, R.string.complete_round_please, Toast.LENGTH_LONG).show();
                    GuessActivity.this.finish();
                }
                mLoading.setVisibility(View.GONE);
                retry.setVisibility(View.VISIBLE);

                // The retry click handler is set again on each failure; it hides the panel, shows
                // loading and executes the same request again.
                retry.findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        retry.setVisibility(View.GONE);
                        mLoading.setVisibility(View.VISIBLE);

                        wordsRequest.exec();
                    }
                });

            }
        }).exec();
    }

    /**
     * n must be a valid index into mWordsList; the selected word's id is sent together with the
     * friend's id.
     */
    private void getGuess(int n) {
        final GuessRequest guessRequest = new GuessRequest(getApplicationContext());
        guessRequest.id = mFriend.id;
        guessRequest.word = mWordsList.get(n).id;
        guessRequest.callback(new ApiHandler() {

            @Override
            public void success(ApiResponse response) {
                mLoading.setVisibility(View.GONE);
                Guess guess = Guess.parse(response);
                // Only the exact status GUESS counts as a hit; the tracker event is labelled by
                // word id and carries 1 for a hit and 0 otherwise.
                boolean guessed = guess.status.equals("GUESS");
                EasyTracker.getTracker().sendEvent("GameGuess", Integer.toString(guessRequest.word), guessed ? "GUESS" : "NOT_GUESS", guessed ? 1L : 0L);
                showPopupResult(guess);
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                // Error 14 closes the screen; other failures hide the loading label and say so,
                // and the word can be tapped again.
                if (codeError == 14) {
                    Toast.makeText(GuessActivity.this, R.string.complete_round_please, Toast.LENGTH_LONG).show();
                    GuessActivity.this.finish();
                } else {
                    mLoading.setVisibility(View.GONE);
                    Toast.makeText(GuessActivity.this, R.string.app_server_error, Toast.LENGTH_LONG).show();
                }
            }
        }).exec();
    }

    /**
     * Makes the tap area visible only after the words have arrived.
     */
    private void showTapToGuess() {
        mLoading.setVisibility(View.GONE);
        mTapGuess.setVisibility(View.VISIBLE);
    }

    /**
     * Expects at least four parsed words, since indexes 0 to 3 are read; with fewer,
     * LinkedList.get throws IndexOutOfBoundsException.
     */
    private void showGuessing() {
        mWordOne.setText(mWordsList.get(0).text);
        mWordTwo.setText(mWordsList.get(1).text);
        mWordThree.setText(mWordsList.get(2).text);
        mWordFour.setText(mWordsList.get(3).text);

        // When the sound is not loaded yet, the flag set below lets the load callback start
        // playback later.
        if (mSoundIsLoaded)
            mPlayManager.play();

        mHeader.setVisibility(View.INVISIBLE);
        mTapGuess.setVisibility(View.INVISIBLE);
        mGuessing.setVisibility(View.VISIBLE);
        mGuessingIsVisible = true;
    }

    /**
     * A new record shows HighscorePopup over the whole content area and adds it to the back stack.
     * Otherwise a result dialog is built; when it is dismissed in any way, the activity finishes.
     */
    private void showPopupResult(Guess guess) {
        if (guess.status.equals("GUESS"))
            mResult = true;
        mNewRecord = guess.record;
        if (mNewRecord) {
            // Same streak rule as the turn button: on a miss the friend's succession is reset to 1
            // here, before the count goes to HighscorePopup.
            int count = mResult ? mFriend.succession + 1 : (mFriend.succession = 1);

            HighscorePopup highscorePopup = HighscorePopup.newInstance(count, mFriend.social, mFriend.id);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, highscorePopup).addToBackStack(null).commit();

        } else {
            mDialog = new Dialog(this, R.style.Popup);
            mDialog.setContentView(R.layout.popup_win);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            TextView tvPopupTitle = (TextView) mDialog.findViewById(R.id.tvPopupWinTitle);
            tvPopupTitle.setTypeface(mFontGrossKunst);
            // On a hit the title and label keep their layout text; on a miss both are replaced,
            // and the label ends with the reply's word in quotes.
            if (!mResult)
                tvPopupTitle.setText(getString(R.string.popup_win_title_looser));

            TextView tvPopupLabel = (TextView) mDialog.findViewById(R.id.tvPopupWinLabel);
            tvPopupLabel.setTypeface(mFontNeucha);

            if (!mResult)
                tvPopupLabel.setText(getString(R.string.popup_win_label_looser) + "\"" + guess.word + "\"");
            // Stored in a field because the turn button's listener reads its checked state later.
            mPopupShare = (CheckBox) mDialog.findViewById(R.id.btnPopupWinShare);
            mPopupShare.setTypeface(mFontNeucha);

            Button btnPopupTurn = (Button) mDialog.findViewById(R.id.btnPopupWinTurn);
            btnPopupTurn.setOnClickListener(mOnPopupTurnClickListener);
            btnPopupTurn.setTypeface(mFontGrossKunst);

            MediaPlayer mp;

            // A short sound plays for the result; the player created here is not kept in a field
            // and is released when the sound ends.
            if (mResult) {
                mp = MediaPlayer.create(GuessActivity.this, R.raw.correct);
            } else {
                mp = MediaPlayer.create(GuessActivity.this, R.raw.wrong);
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            // The result sound starts just before the dialog is shown.
            mp.start();

            mDialog.show();
        }
    }
}
