/*
 * Covers the invite popup and the find-partner popup of the main screen. The invite popup appears
 * on start only when the time saved under LAST_POPUP_TIME is older than App.loadTimeout, and
 * sending it stores the Facebook friend ids and phone contacts on the server; the find popup
 * either opens game creation or starts recording with a partner the server picks.
 */
package com.calredor.meow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.widget.CheckBox;

import com.calredor.meow.data.Friend;
import com.calredor.meow.ui.activity.CreateGameActivity;
import com.calredor.meow.ui.activity.MeowActivity;
import com.calredor.meow.ui.activity.RecordActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends ServerTest {

    @Test
    public void invitePopupInvitesEveryFacebookFriendAndPhoneContact() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY)
                .add(1, "Pavel", null, "+100200").add(2, "bob", "bob@example.com", null);
        signIn();
        // The popup was last shown long ago
        app.getSharedPreferences(Data.SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE).edit().putLong(MeowActivity.LAST_POPUP_TIME, 0).commit();
        Robolectric.buildActivity(MeowActivity.class).setup();
        Dialog popup = ShadowDialog.getLatestDialog();

        ((CheckBox) popup.findViewById(R.id.ipFbCheckbox)).setChecked(true);
        ((CheckBox) popup.findViewById(R.id.ipContactsCheckbox)).setChecked(true);
        popup.findViewById(R.id.ipBtnNext).performClick();
        // Both lists must exist on person 1001 before they are read; the contacts array is then
        // polled until both contacts are in it.
        waitUntil(() -> server.person("1001").has("invited") && server.person("1001").has("invited_contacts"));

        assertEquals("[\"2001\",\"2002\"]", server.person("1001").optJSONArray("invited").toString());
        JSONArray contacts = server.person("1001").optJSONArray("invited_contacts");
        waitUntil(() -> contacts.length() == 2);
        // Each phone contact is sent by the one means of contact it has: the phone number for one,
        // the email for the other.
        assertTrue(contacts.toString().contains("+100200") && contacts.toString().contains("bob@example.com"));
        // The popup closes itself once sending is done.
        waitUntil(() -> !popup.isShowing());
    }

    @Test
    public void invitePopupWaitsForTheSavedTimeout() {
        signIn();
        Robolectric.buildActivity(MeowActivity.class).setup();
        // A first start saves the current time and shows no popup.
        assertNull(ShadowDialog.getLatestDialog());

        // A day passes after the first start
        SharedPreferences preferences = app.getSharedPreferences(Data.SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
        long firstStart = (Long) preferences.getAll().get(MeowActivity.LAST_POPUP_TIME);
        // Moving the saved time back by the timeout plus 1 ms puts it just past the limit, so the
        // next start shows the popup.
        preferences.edit().putLong(MeowActivity.LAST_POPUP_TIME, firstStart - App.loadTimeout(app) - 1).commit();
        Robolectric.buildActivity(MeowActivity.class).setup();

        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ipBtnNext) != null);
    }

    @Test
    public void findPopupOpensCreateGameOrARandomPartnersRecordScreen() {
        signIn();
        MeowActivity activity = Robolectric.buildActivity(MeowActivity.class).setup().get();

        activity.findViewById(R.id.btnMeowStart).performClick();
        Dialog find = ShadowDialog.getLatestDialog();
        find.findViewById(R.id.btnPopupFindNet).performClick();
        assertEquals(CreateGameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The find popup closes when it opens another screen.
        assertFalse(find.isShowing());

        activity.findViewById(R.id.btnMeowStart).performClick();
        find.findViewById(R.id.btnPopupFindRandom).performClick();
        // The random pick is asynchronous, so the started activity is waited for; checking a fixed
        // name relies on the server offering that partner.
        Intent record = waitForStartedActivity();

        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        Friend partner = (Friend) Data.get(record.getStringExtra(RecordActivity.INTENT_SOCIAL_ID));
        assertEquals("Elena", partner.name);
        assertFalse(find.isShowing());
    }
}
