/*
 * Checks the friends screen, where tapping a friend's row either invites them, opens recording or
 * opens guessing, depending on the state of that friend's round on the game server.
 */
package com.calredor.meow;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.calredor.meow.ui.activity.FriendsActivity;
import com.calredor.meow.ui.activity.GuessActivity;
import com.calredor.meow.ui.activity.RecordActivity;
import com.calredor.meow.ui.views.FriendsGroupItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends ServerTest {

    private FriendsGroupItem open(String name) {
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ViewGroup group = activity.findViewById(R.id.loFriendsGroup);
        // The label, then a row a friend
        waitUntil(() -> group.getChildCount() == 7);
        // The loop has no upper bound and relies on the name being among the rows.
        for (int i = 1; ; i++) {
            FriendsGroupItem item = (FriendsGroupItem) group.getChildAt(i);
            if (item.getFriend().name.equals(name)) {
                return item;
            }
        }
    }

    @Test
    public void tapOpensThePlayersRoundAndInvitesTheOthers() {
        signIn();
        FriendsGroupItem clara = open("Clara");
        clara.performClick();
        // The checkbox used as the row's arrow turns checked once the invite for id 2001 is stored
        // on the server.
        waitUntil(() -> ((CheckBox) clara.findViewById(R.id.ivFriendsItemArrow)).isChecked());
        assertEquals("[\"2001\"]", server.person("1001").optJSONArray("invited").toString());

        open("Vera").performClick();
        assertEquals(RecordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        FriendsGroupItem boris = open("Boris");
        boris.performClick();
        assertEquals(GuessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
