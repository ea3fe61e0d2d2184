/*
 * Lets the player switch one container between two screens, a game-creation fragment and a
 * contacts fragment, using two buttons. Each fragment is created the first time it is needed and
 * then kept in a field. The button for the screen now shown is disabled and the other is enabled,
 * so only the switch to the other screen can be tapped.
 */
package com.calredor.meow.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calredor.meow.R;
import com.calredor.meow.ui.fragments.ContactsFragment;
import com.calredor.meow.ui.fragments.CreateGameFragment;

public class CreateGameActivity extends TrackedFragmentActivity implements View.OnClickListener {

    private Fragment mContactsFragment;
    private CreateGameFragment mCreateGameFragment;
    private View mAllFriendsButton;
    private View mFriendsInAppButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_create_game);

        mAllFriendsButton = findViewById(R.id.BtnFriendsAll);
        mAllFriendsButton.setOnClickListener(this);
        mFriendsInAppButton = findViewById(R.id.BtnFriendsInApp);
        mFriendsInAppButton.setOnClickListener(this);

        // The game-creation screen opens first, so the in-app friends button starts disabled.
        showFragment(getCreateGameFragment());

        mFriendsInAppButton.setEnabled(false);
        mAllFriendsButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Taps from views other than the two buttons fall through and change nothing.
        switch (v.getId()) {
            case R.id.BtnFriendsInApp:
                showFragment(getCreateGameFragment());
                mFriendsInAppButton.setEnabled(false);
                mAllFriendsButton.setEnabled(true);
                break;

            case R.id.BtnFriendsAll:
                showFragment(getContactsFragment());
                mAllFriendsButton.setEnabled(false);
                mFriendsInAppButton.setEnabled(true);
                break;
        }


    }


    /**
     * replace() removes whatever fragment the container holds before adding the given one, so only
     * one of the two screens is attached at a time.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.CreateGameContainer, fragment);
        fragmentTransaction.commit();
    }


    /**
     * Made once per activity instance and reused, so switching back shows the same
     * ContactsFragment object again rather than a new one.
     */
    private Fragment getContactsFragment() {
        if (mContactsFragment == null) {
            mContactsFragment = new ContactsFragment();
        }
        return mContactsFragment;
    }

    private CreateGameFragment getCreateGameFragment() {
        if (mCreateGameFragment == null) {
            mCreateGameFragment = new CreateGameFragment();
        }
        return mCreateGameFragment;
    }
}
