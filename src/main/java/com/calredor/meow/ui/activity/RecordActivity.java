/*
 * Runs one recording turn for a friend found by a social id from the intent. It loads word choices
 * from the server and lets the user pick one of four. It then records a sound while a rotating
 * animation plays, offers playback, and uploads the file with the chosen word. The rotater
 * animation's listener drives the recorder: start begins recording, each repeat advances the
 * counter and image level, and end stops recording, so the animation sets the recording's length.
 * Panels are shown in the order choose words, tap to record, then recording. mWordsList and
 * mWordNumber from the word step are read again at upload.
 */
package com.calredor.meow.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.data.Word;
import com.calredor.meow.requests.AddRequest;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.WordsRequest;
import com.calredor.meow.ui.views.AvatarFrame;
import com.calredor.meow.utils.FileManager;
import com.calredor.meow.utils.PlayManager;
import com.calredor.meow.utils.RecordManager;

import java.io.File;
import java.util.LinkedList;

public class RecordActivity extends MonitoredActivity {

   /**
    * Intent extra key whose string value is looked up in Data to find the Friend; TurnActivity
    * sets it when launching this screen.
    */
   public static final String INTENT_SOCIAL_ID = "intent_social";

   private TextView mLoading, mCounter, mWordOne, mStop, mWordTwo, mWordThree, mWordFour, mSend;
   private ImageButton mPlayStart, mPlayStop;
   private RelativeLayout retry;
   private LinkedList<Word> mWordsList;
   private Friend mFriend;
   private RecordManager mRecordManager;
   private PlayManager mPlayManager;
   /**
    * The one file shared by the recorder and the player; onCreate takes it from RecordManager and
    * hands it to PlayManager.
    */
   private File mSoundFile;
   private ImageView mRotater;
   private Animation mAnimRotater;
   private View mChooseWordsLayout, mTapRecordLayout, mRecordingLayout;
   private AlphaAnimation mOneAnim, mTwoAnim, mThreeAnim, mFourAnim;
   private ProgressDialog mProgress;
   private AvatarFrame mHeaderAvatar;
   private TextView mHeaderWord;
   /**
    * Index 0 to 3 into mWordsList of the chosen word, set by the word buttons and read by
    * sendFile; it stays 0 until a button is pressed.
    */
   private int mWordNumber;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.ac_record);

      retry = (RelativeLayout)findViewById(R.id.arRetry);
      retry.setVisibility(View.GONE);

      /* Шрифты */
      Typeface fontGrossKunst = Typeface.createFromAsset(getAssets(), getString(R.string.font_gross_kunst_italic));
      Typeface fontNeucha = Typeface.createFromAsset(getAssets(), getString(R.string.font_neucha));

      mLoading = (TextView)findViewById(R.id.tvRecordLoading);
      mLoading.setTypeface(fontNeucha);

      /* BACK */
      Button mBackButton = (Button)findViewById(R.id.userBackButton);
      mBackButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            finish();
         }
      });

      String friend_social = getIntent().getStringExtra(INTENT_SOCIAL_ID);
      mFriend = (Friend) Data.get(friend_social);

      // Друга нет в данных — записывать некому, закрываем экран
      if (mFriend == null) {
         // With no friend the screen closes before the recorder, player, animations or views are
         // prepared, so onDestroy null-checks the fields.
         finish();
         return;
      }

      /* Аватар и номер раунда */
      mHeaderAvatar = (AvatarFrame)findViewById(R.id.ivHeaderAvatar);
      // A succession of 0 is shown as round 1; any other value, say 3, is shown as is.
      mHeaderAvatar.rounds = mFriend.succession == 0 ? 1 : mFriend.succession;

      /* Рекордер и плеер */
      mRecordManager = new RecordManager();
      mPlayManager = new PlayManager(null);
      mSoundFile = mRecordManager.getSoundFile();
      // The player is given the recorder's file, so playback reads the same file the recorder
      // writes to.
      mPlayManager.setSound(mSoundFile);
      mPlayManager.setCompletionListener(mCompletionListener);

      /* Progress dialog */
      mProgress = new ProgressDialog(this);
      mProgress.setMessage(getString(R.string.app_uploading));

      /* Анимация вращения круга при записи */
      mAnimRotater = AnimationUtils.loadAnimation(this, R.anim.rotater);
      // This listener is what starts and stops the recorder; see mAnimationListener.
      mAnimRotater.setAnimationListener(mAnimationListener);

      /* Поочередное появление слов */
      mOneAnim = new AlphaAnimation(0.0f, 1.0f);
      mOneAnim.setDuration(500);

      mTwoAnim = new AlphaAnimation(0.0f, 1.0f);
      mTwoAnim.setDuration(500);
      mTwoAnim.setStartOffset(50);

      mThreeAnim = new AlphaAnimation(0.0f, 1.0f);
      mThreeAnim.setDuration(500);
      mThreeAnim.setStartOffset(100);

      mFourAnim = new AlphaAnimation(0.0f, 1.0f);
      mFourAnim.setDuration(500);
      mFourAnim.setStartOffset(150);

      /* Заголовок */
      mHeaderWord = (TextView)findViewById(R.id.tvHeaderWord);
      mHeaderWord.setText(String.format(getString(R.string.record_header),
            getString(R.string.record_header_sound), mFriend.name));

      /* Лэйоуты */
      mChooseWordsLayout = findViewById(R.id.loRecordChoose);
      mTapRecordLayout = findViewById(R.id.loRecordTap);
      mRecordingLayout = findViewById(R.id.loRecordRecording);

      /* Выбираем слово для записи */
      TextView mChooseLable = (TextView)findViewById(R.id.tvRecordChooseLable);
      mChooseLable.setTypeface(fontNeucha);

      /* Набор из 4х слов для выбора */
      mWordOne = (TextView)findViewById(R.id.btnRecordChooseOne);
      mWordOne.setOnClickListener(mOnChooseWordsClickListener);
      mWordOne.setTypeface(fontGrossKunst);

      mWordTwo = (Button)findViewById(R.id.btnRecordChooseTwo);
      mWordTwo.setOnClickListener(mOnChooseWordsClickListener);
      mWordTwo.setTypeface(fontGrossKunst);

      mWordThree = (Button)findViewById(R.id.btnRecordChooseThree);
      mWordThree.setOnClickListener(mOnChooseWordsClickListener);
      mWordThree.setTypeface(fontGrossKunst);

      mWordFour = (Button)findViewById(R.id.btnRecordChooseFour);
      mWordFour.setOnClickListener(mOnChooseWordsClickListener);
      mWordFour.setTypeface(fontGrossKunst);

      /* Текст возле микрофона, чтобы начать запись */
      TextView mTapToStart = (TextView)findViewById(R.id.tvRecordTapLable);
      mTapToStart.setTypeface(fontNeucha);

      /* Иконка микрофона, нажатие начинает запись */
      mTapRecordLayout.setOnClickListener(mOnMicClickListener);

      /* Счетчик секунд после нажатия на запись */
      mCounter = (TextView)findViewById(R.id.tvRecordCounter);
      mCounter.setText("0");

      /* Кнопки "Отправить" и "Остановить запись" */
      mSend = (TextView)findViewById(R.id.tvRecordRecSend);
      mSend.setOnClickListener(mOnControlClickListener);
      mStop = (TextView)findViewById(R.id.tvRecordRecStop);
      mStop.setOnClickListener(mOnControlClickListener);

      /* Кнопка перезаписать */
      TextView mReRecord = (TextView)findViewById(R.id.tvRecordReRec);
      mReRecord.setOnClickListener(mOnControlClickListener);

      mRotater = (ImageView)findViewById(R.id.ivRecordRecAnimRotate);
      mRotater.setAnimation(mAnimRotater);

      /* Проигрывание записаного звука */
      mPlayStart = (ImageButton)findViewById(R.id.btnRecordPlayStart);
      mPlayStart.setOnClickListener(mOnPlayerClickListener);
      mPlayStop = (ImageButton)findViewById(R.id.btnRecordPlayStop);
      mPlayStop.setOnClickListener(mOnPlayerClickListener);

      // Words are requested last, after every view and listener exists, because the callback fills
      // in and reveals the word buttons.
      getWords();
   }

   @Override
   protected void onDestroy() {
      // Each field is null-checked because onCreate returns before creating them when the friend
      // is missing.
      if (mAnimRotater != null) mAnimRotater.reset();
      if (mPlayManager != null) mPlayManager.release();
      if (mRecordManager != null) mRecordManager.release();
      super.onDestroy();
   }

   /**
    * Requests the word choices for mFriend.id. On success the parsed list is kept in mWordsList
    * for later indexing, shown through showChooseWords, and the header avatar is loaded. On
    * failure, code 10 shows a toast and finishes the activity, and the retry panel is shown with a
    * button that re-runs the request.
    */
   private void getWords() {
      final WordsRequest wordsRequest = new WordsRequest(getApplicationContext());
      wordsRequest.id = mFriend.id;
      wordsRequest.callback(new ApiHandler() {
         @Override
         public void success(ApiResponse response) {
            retry.setVisibility(View.GONE);
            mWordsList = Word.parse(response);
            showChooseWords(mWordsList);
            mHeaderAvatar.setImageUrl(mFriend.avatar, FileManager.getImageLoader());
         }

         @Override
         public void fail(int codeError, ApiResponse response) {

            if (codeError == 10){
               Toast.makeText(RecordActivity.this, R.string.complete_round_please,
                     Toast.LENGTH_LONG).show();
               finish();
            }
            mLoading.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
            retry.findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  mLoading.setVisibility(View.VISIBLE);
                  retry.setVisibility(View.GONE);
                  // The same request object is executed again, so its id and callback are reused.
                  wordsRequest.exec();
               }
            });
         }
      }).exec();
   }

   private View.OnClickListener mOnChooseWordsClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         // Ids other than the four word buttons leave mWordNumber at its previous value.
         switch (v.getId()) {
         case R.id.btnRecordChooseOne:
            mWordNumber = 0;
            break;
         case R.id.btnRecordChooseTwo:
            mWordNumber = 1;
            break;
         case R.id.btnRecordChooseThree:
            mWordNumber = 2;
            break;
         case R.id.btnRecordChooseFour:
            mWordNumber = 3;
            break;
         }

         // Меняем хедер
         mHeaderWord.setText(String.format(getString(R.string.record_header),
               mWordsList.get(mWordNumber).text.toUpperCase(), mFriend.name));
         // Once the header shows the chosen word upper-cased, the word panel is hidden and the
         // microphone panel is shown.
         showTapToRecord();
      }
   };

   private View.OnClickListener mOnMicClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         // Showing the recording panel also starts the rotater, whose listener begins recording.
         showRecording();
      }
   };

   private View.OnClickListener mOnControlClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         switch (v.getId()) {

         // Re-record stops any recording in progress, then resets and restarts the animation. The
         // restart runs onAnimationStart again, which stops playback and starts the recorder anew.
         case R.id.tvRecordReRec:
            if (mRecordManager.isRecording()) {
               mRecordManager.stop();
            }
            mAnimRotater.reset();
            mRotater.startAnimation(mAnimRotater);
            break;

         case R.id.tvRecordRecSend:
            sendFile();
            break;

         case R.id.tvRecordRecStop:
            // Cancelling ends the animation, which runs onAnimationEnd and so stops the recorder
            // and shows the send and play buttons.
            mAnimRotater.cancel();
            break;

         }
      }
   };

   private View.OnClickListener mOnPlayerClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         switch (v.getId()) {

         case R.id.btnRecordPlayStart:
            // play() reports whether playback started; when it returns false the buttons are reset
            // through showPlayError.
            if (mPlayManager.play()) {
               mPlayStart.setVisibility(View.INVISIBLE);
               mPlayStop.setVisibility(View.VISIBLE);
            } else {
               showPlayError();
            }
            break;

         case R.id.btnRecordPlayStop:
            // Stopping reuses showPlayError, which stops the player and swaps back to the start
            // button.
            showPlayError();
            break;

         }
      }
   };

   private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
         // When playback finishes and nothing is recording, the rotater is cancelled and the
         // buttons return to the play-ready state. During recording the completion is ignored, so
         // the recording UI is left alone.
         if (!mRecordManager.isRecording()) {
            mAnimRotater.cancel();
            mPlayStop.setVisibility(View.INVISIBLE);
            mPlayStart.setVisibility(View.VISIBLE);
         }
      }
   };

   /**
    * Expects at least four words, since LinkedList.get throws IndexOutOfBoundsException for fewer.
    * It hides the loading text and reveals the choose panel with the staggered fade-ins.
    */
   private void showChooseWords(LinkedList<Word> words) {
      mWordOne.setText(words.get(0).text);
      mWordTwo.setText(words.get(1).text);
      mWordThree.setText(words.get(2).text);
      mWordFour.setText(words.get(3).text);
      mLoading.setVisibility(View.GONE);
      mChooseWordsLayout.setVisibility(View.VISIBLE);

      mWordOne.startAnimation(mOneAnim);
      mWordOne.setVisibility(View.VISIBLE);
      mWordTwo.startAnimation(mTwoAnim);
      mWordTwo.setVisibility(View.VISIBLE);
      mWordThree.startAnimation(mThreeAnim);
      mWordThree.setVisibility(View.VISIBLE);
      mWordFour.startAnimation(mFourAnim);
      mWordFour.setVisibility(View.VISIBLE);
   }

   private void showTapToRecord() {
      mChooseWordsLayout.setVisibility(View.INVISIBLE);
      mTapRecordLayout.setVisibility(View.VISIBLE);
   }

   private void showRecording() {
      mTapRecordLayout.setVisibility(View.INVISIBLE);
      mRecordingLayout.setVisibility(View.VISIBLE);
      mRotater.startAnimation(mAnimRotater);
   }

   Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

      // Repeat count since the last start, used both as the seconds counter and as the rotater
      // image level.
      int i;

      @Override
      public void onAnimationStart(Animation animation) {
         // Resetting to 0 makes a restarted animation count from zero again. Any playback is
         // stopped before the recorder starts.
         i = 0;
         if (mPlayManager.isPlaying()) {
            mPlayManager.stop();
         }
         mRecordManager.rec();
         mCounter.setText("0");
         mCounter.setVisibility(View.VISIBLE);
         mSend.setVisibility(View.GONE);
         mStop.setVisibility(View.VISIBLE);
         mPlayStart.setVisibility(View.INVISIBLE);
         mPlayStop.setVisibility(View.INVISIBLE);
         mRotater.setImageLevel(i);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
         // Each repeat raises the level and the counter by one, so after the third repeat both
         // read 3.
         mRotater.setImageLevel(++i);

         mCounter.setText("" + i);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
         // After eight or more repeats the final image level 9 is set. A shorter run, for example
         // one cancelled after 5 repeats, keeps level 5.
         if (i >= 8) {
            mRotater.setImageLevel(9);
         }
         mCounter.setVisibility(View.INVISIBLE);
         // Recording stops at every end, whether the animation ran out or was cancelled.
         mRecordManager.stop();
         mPlayStart.setVisibility(View.VISIBLE);
         mSend.setVisibility(View.VISIBLE);
         mStop.setVisibility(View.GONE);
      }
   };

   /**
    * Uploads the recorded file with the friend id and the id of the word at mWordNumber in
    * mWordsList. On success an analytics event carrying the word id is sent and the screen closes.
    * On failure, codes 10 or 14 show the round message and finish. Every failure sets the loading
    * text and shows a short toast.
    */
   private void sendFile() {
      mProgress.show();
      AddRequest addRequest = new AddRequest(getApplicationContext());
      addRequest.id = mFriend.id;
      addRequest.word = mWordsList.get(mWordNumber).id;
      addRequest.fileName = mSoundFile.getAbsolutePath();
      addRequest.callback(new ApiHandler() {
         @Override
         public void success(ApiResponse response) {
            EasyTracker.getTracker().sendEvent("Game", "Send", Integer.toString(mWordsList.get(mWordNumber).id), 1L);
            mProgress.cancel();
            finish();
         }

         @Override
         public void fail(int codeError, ApiResponse response) {
            mProgress.cancel();
            if (codeError == 10 || codeError == 14) {
               Toast.makeText(RecordActivity.this, R.string.complete_round_please,
                     Toast.LENGTH_LONG).show();
               finish();
            }
            mLoading.setText("Server Error");
            Toast.makeText(RecordActivity.this, "sending fail", Toast.LENGTH_SHORT).show();
         }
      }).exec();
      // The result is set as soon as the request is started, before its callback runs.
      setResult(RESULT_OK);
   }

   /**
    * Used by the stop button as well as when playback fails to start.
    */
   private void showPlayError() {
      mPlayManager.stop();
      mPlayStop.setVisibility(View.INVISIBLE);
      mPlayStart.setVisibility(View.VISIBLE);
   }

}
