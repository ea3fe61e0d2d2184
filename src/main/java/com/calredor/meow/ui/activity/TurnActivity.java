/*
 * Shows the turn counter passed in the intent, and marks and plays a sound for a new record when
 * the flag is set. On Go it opens RecordActivity for the same social id. The social id is read in
 * onCreate and kept only to be passed on. This screen finishes after launching the next one, so
 * Back does not return to it.
 */
package com.calredor.meow.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calredor.meow.R;

/**
 * Экран после записи: показывает номер семпла и кнопку Го
 * для перехода к записи следующего.
 */
public class TurnActivity extends MonitoredActivity {

   /**
    * Extra keys that callers set when starting this screen: the social id string, the counter int
    * and the new-record boolean.
    */
   public static final String INTENT_SOCIAL_ID = "intent_social_id";
   public static final String INTENT_COUNTER = "intent_counter";
   public static final String INTENT_NEW_RECORD = "intent_new_record";

   private String mUserSocialId;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.ac_turn);

      // Fonts
      Typeface fontGrossKunst = Typeface.createFromAsset(getAssets(), getString(R.string.font_gross_kunst_italic));
      Typeface fontNeucha = Typeface.createFromAsset(getAssets(), getString(R.string.font_neucha));

      // Fields
      TextView mNewRecord = (TextView)findViewById(R.id.tvTurnNewRecord);
      mNewRecord.setTypeface(fontNeucha);
      TextView mTurn = (TextView)findViewById(R.id.tvTurnTurn);
      mTurn.setTypeface(fontNeucha);
      TextView mCounter = (TextView)findViewById(R.id.tvTurnCounter);
      mCounter.setTypeface(fontNeucha);
      Button mGo = (Button)findViewById(R.id.btnTurnGo);
      mGo.setOnClickListener(mOnGoClickListener);
      mGo.setTypeface(fontGrossKunst);

      // Catch parameters
      mUserSocialId = getIntent().getStringExtra(INTENT_SOCIAL_ID);
      // A missing counter extra shows 1, and a missing new-record flag counts as false.
      int counter = getIntent().getIntExtra(INTENT_COUNTER, 1);
      mCounter.setText("" + counter);
      // Check if it is a new record
      boolean isNewRecord = getIntent().getBooleanExtra(INTENT_NEW_RECORD, false);
      if (isNewRecord) {
         mNewRecord.setVisibility(View.VISIBLE);
         // The short record sound plays only for a new record; the player is released when it
         // ends.
         MediaPlayer mp = MediaPlayer.create(this, R.raw.record);
         mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
               player.release();
            }
         });
         mp.start();
      }
   }

   private View.OnClickListener mOnGoClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         Intent i = new Intent(getApplicationContext(), RecordActivity.class);
         // The id is sent on under RecordActivity's own key, which is a different string from this
         // class's INTENT_SOCIAL_ID, so the two keys must not be swapped.
         i.putExtra(RecordActivity.INTENT_SOCIAL_ID, mUserSocialId);
         startActivity(i);
         finish();
      }
   };

}
