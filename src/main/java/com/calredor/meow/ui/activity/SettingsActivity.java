/*
 * Shows the settings layout and adds nothing beyond the monitored base activity.
 */
package com.calredor.meow.ui.activity;

import android.os.Bundle;

import com.calredor.meow.R;

public class SettingsActivity extends MonitoredActivity {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.ac_settings);
   }
}
