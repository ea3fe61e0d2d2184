/*
 * Drives the create-game screen under Robolectric against the local GameServer held in server: the
 * in-app tab that lists players to record for, with its search filter and retry after an outage,
 * and the contacts tab that merges phone contacts from a fake provider with Facebook friends and
 * sends invites. Each test signs in, builds the activity, then waits for list counts or view
 * visibility because results arrive asynchronously. It checks both the screen and what the server
 * stored on the person record "1001".
 */
package com.calredor.meow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calredor.meow.data.Friend;
import com.calredor.meow.ui.activity.CreateGameActivity;
import com.calredor.meow.ui.activity.RecordActivity;
import com.calredor.meow.utils.contacts.IContactUser;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateGameTest extends ServerTest {

    /**
     * Waits until the adapter exists and holds exactly count rows; a list that passes through
     * other counts, such as 2 and then 1 after filtering, satisfies only the call with the
     * matching number.
     */
    private static void waitForCount(ListView list, int count) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    private static View tap(ListView list, int position) {
        // Builds a fresh row view and clicks it through the item click listener; returning that
        // view lets callers wait on state set on it, such as the check mark.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return row;
    }

    private static String name(ListView list, int position) {
        // Contacts-tab items are read through IContactUser, so phone contacts and Facebook friends
        // are named the same way.
        return ((IContactUser) list.getItemAtPosition(position)).getName();
    }

    @Test
    public void inAppTabListsWhomToRecordForFiltersAndOpensTheRecordScreen() {
        signIn();
        CreateGameActivity activity = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFriendsList);
        waitForCount(list, 2);

        ((EditText) activity.findViewById(R.id.searchInApp)).setText("el");
        // The search text "el" leaves one row whose name starts with a capital E, so the filter
        // ignores case.
        waitForCount(list, 1);
        assertEquals("Elena", ((Friend) list.getItemAtPosition(0)).name);
        tap(list, 0);

        // The tap starts RecordActivity for the remaining player, id 1005, and finishes this
        // screen.
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("1005", record.getStringExtra(RecordActivity.INTENT_SOCIAL_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inAppTabShowsTheCachedListFirstAndRetriesOnError() throws Exception {
        signIn();
        // A first screen loads the list while the server is up, storing the rows that the second
        // screen then shows at once.
        waitForCount(Robolectric.buildActivity(CreateGameActivity.class).setup().get().findViewById(R.id.lvFriendsList), 2);
        server.stop();

        Activity activity = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFriendsList);
        // Checked right after setup with no wait, so these two rows cannot come from the stopped
        // server.
        assertEquals(2, list.getAdapter().getCount());
        View retry = activity.findViewById(R.id.fcgRetry);
        // The failed fetch is signalled by the retry view becoming visible.
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);

        // A fresh server replaces the stopped one, and the game between 1 and 3 is changed so the
        // retried fetch returns one row instead of two, which shows the list was fetched again.
        server = new GameServer().start();
        // Vera has started a round with Anna meanwhile
        server.game(1, 3).put("recorder", 3);
        retry.performClick();
        waitForCount(list, 1);
    }

    @Test
    public void contactsTabMergesContactsAndFacebookFriendsAndInvitesThem() {
        // One contact has only a phone, one only an email and one neither; the one with neither is
        // expected to be left out of the merged list.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY)
                .add(1, "Pavel", null, "+100200").add(2, "bob", "bob@example.com", null).add(3, "Nobody", null, null);
        signIn();
        // Data.post is a static flag that other tests set too, so each test that depends on it
        // sets it explicitly.
        Data.post = false;
        Activity activity = Robolectric.buildActivity(CreateGameActivity.class).setup().get();

        activity.findViewById(R.id.BtnFriendsAll).performClick();
        // Idling the main looper runs the work posted by the tab click, such as swapping which tab
        // button is enabled, before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.BtnFriendsAll).isEnabled());
        assertTrue(activity.findViewById(R.id.BtnFriendsInApp).isEnabled());
        ListView list = activity.findViewById(R.id.lvContactsList);
        waitForCount(list, 4);
        // Rows are sorted ignoring case: the lowercase "bob" comes first, where a case-sensitive
        // order would put it last.
        assertEquals("bob Clara Oleg Pavel", name(list, 0) + " " + name(list, 1) + " " + name(list, 2) + " " + name(list, 3));

        View bob = tap(list, 0);
        View clara = tap(list, 1);
        // Both check marks must show; the email contact's address is then stored under
        // invited_contacts and the Facebook friend's id 2001 under invited.
        waitUntil(() -> bob.findViewById(R.id.ivCheck).getVisibility() == View.VISIBLE
                && clara.findViewById(R.id.ivCheck).getVisibility() == View.VISIBLE);
        assertTrue(server.person("1001").optJSONArray("invited_contacts").toString().contains("bob@example.com"));
        assertEquals("[\"2001\"]", server.person("1001").optJSONArray("invited").toString());

        ((EditText) activity.findViewById(R.id.searchFriends)).setText("o");
        // "o" matches "bob" and, ignoring case, "Oleg", so the search covers both sources and
        // keeps their order.
        waitForCount(list, 2);
        assertEquals("Oleg", name(list, 1));
        activity.findViewById(R.id.btnInviteAll).performClick();
        // Invite all opens the invite popup, recognised by its next button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ipBtnNext));
    }

    @Test
    public void contactsTabFinishesWithThePhoneContactsWhenFacebookFailsAfterThem() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY).add(1, "Pavel", null, "+100200");
        signIn();
        // A loopback socket on a free port receives the Facebook Graph request, so the test
        // decides when that request fails.
        ServerSocket graph = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The ten-second accept timeout keeps the test from hanging if the request never arrives.
        graph.setSoTimeout(10000);
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getLocalPort() + "/graph");
        Activity activity = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        activity.findViewById(R.id.BtnFriendsAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvContactsList);
        // The phone contact is listed while the Facebook request is still held open, and the
        // loading label stays shown meanwhile.
        waitForCount(list, 1);
        View loader = activity.findViewById(R.id.tvLoading);
        assertEquals(View.VISIBLE, loader.getVisibility());

        // Accepting and closing the connection without a reply makes the Facebook request fail;
        // the loader must then hide and the phone contact stay listed.
        graph.accept().close();
        graph.close();
        waitUntil(() -> loader.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Pavel", name(list, 0));
    }

    @Test
    public void reusedContactRowShowsNoPhotoOfTheContactItShowedBefore() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG becomes the first phone contact's photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY)
                .add(1, "Pavel", null, "+100200").add(2, "Zoe", null, "+300400").photo(1, png.toByteArray());
        signIn();
        Activity activity = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        activity.findViewById(R.id.BtnFriendsAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvContactsList);
        // Four rows: the two phone contacts plus the Facebook friends, sorted so the photo contact
        // is at index 2 and the other phone contact is last at index 3.
        waitForCount(list, 4);
        assertEquals("Zoe", name(list, 3));

        // Rebinding one laid-out row first to position 2 and then to 3 mimics list recycling; a
        // photo load started for the first binding must not land on the row.
        View row = list.getChildAt(3);
        list.getAdapter().getView(2, row, list);
        list.getAdapter().getView(3, row, list);
        // Pavel's photo, loaded for the row meanwhile, never shows on it
        Thread.sleep(300);
        ImageView avatar = row.findViewById(R.id.ivAvatar);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Queued main-thread tasks run one at a time with the avatar checked after each, so even a
        // briefly shown wrong photo fails the test.
        while (!looper.isIdle()) {
            looper.runOneTask();
            assertNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());
        }
    }

    @Test
    public void facebookFriendGoesThroughTheServerWhenItPostsAndCanBeTappedAgainAfterAFailure() throws Exception {
        signIn();
        // With Data.post true, a tap on a Facebook friend is sent to the server, so stopping the
        // server makes that tap fail.
        Data.post = true;
        Activity activity = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        activity.findViewById(R.id.BtnFriendsAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvContactsList);
        waitForCount(list, 2);
        // The server stops only after the list has loaded, so the outage hits the invite request
        // alone.
        server.stop();

        View oleg = tap(list, 1);
        // After the failure the row's arrow shows again along with the not-sent toast, and the row
        // can be tapped once more.
        waitUntil(() -> oleg.findViewById(R.id.ivArrow).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.invites_not_sended), ShadowToast.getTextOfLatestToast());

        server = new GameServer().start();
        tap(list, 1);
        // Id 2002 belongs to the friend at position 1, so the stored invite proves the second tap
        // reached the server.
        waitUntil(() -> server.person("1001").has("invited"));
        assertEquals("[\"2002\"]", server.person("1001").optJSONArray("invited").toString());
    }
}
