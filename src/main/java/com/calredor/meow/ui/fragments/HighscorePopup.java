/*
 * Popup shown after a new record, displaying the turn count with a checkbox for sharing it.
 * newInstance stores the count, user id and social value as arguments, and onCreateView reads them
 * once into final locals for the button handler. The handler optionally sends a ShareRequest, then
 * opens TurnActivity flagged as a new record and finishes the current activity.
 */
package com.calredor.meow.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calredor.meow.R;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.ShareRequest;
import com.calredor.meow.ui.activity.TurnActivity;

public class HighscorePopup extends TrackedFragment {
    public static final String TURN = "turn";
    public static final String USER_ID = "user_id";
    public static final String SOCIAL = "social";


    /**
     * Build the popup through this factory: onCreateView reads all three keys from getArguments,
     * so they must be present.
     */
    public static HighscorePopup newInstance(int count, String social, int user_id) {
        HighscorePopup fragment = new HighscorePopup();
        Bundle args = new Bundle();
        args.putInt(TURN, count);
        args.putInt(USER_ID, user_id);
        args.putString(SOCIAL, social);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.highscore_layout, container, false);
        TextView count = (TextView) root.findViewById(R.id.tvTurnsCount);
        final int turn = getArguments().getInt(TURN);
        final int id = getArguments().getInt(USER_ID);
        final String social = getArguments().getString(SOCIAL);
        // The count argument is displayed as plain decimal text; for example, 7 turns shows "7".
        count.setText(Integer.toString(turn));
        final CheckBox hsCheckbox = (CheckBox) root.findViewById(R.id.hsTellFriends);
        Button nextTurn = (Button) root.findViewById(R.id.btnPopupWinTurn);
        nextTurn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share request is fired and forgotten: both callbacks are empty, and the
                // switch to TurnActivity below does not wait for its result.
                if (hsCheckbox.isChecked()) {
                    ShareRequest shareRequest = new ShareRequest(getActivity());
                    shareRequest.id = id;
                    shareRequest.callback(new ApiHandler() {
                        @Override
                        public void success(ApiResponse response) {

                        }

                        @Override
                        public void fail(int codeError, ApiResponse response) {

                        }
                    }).exec();
                }
                Intent intent = new Intent(getActivity(), TurnActivity.class);
                // The social value is passed under TurnActivity's social id key, while user_id is
                // used only by the share request.
                intent.putExtra(TurnActivity.INTENT_SOCIAL_ID, social);
                intent.putExtra(TurnActivity.INTENT_NEW_RECORD, true);
                intent.putExtra(TurnActivity.INTENT_COUNTER, turn);
                startActivity(intent);
                // Finishing the host makes TurnActivity replace it rather than sit above it on the
                // back stack.
                getActivity().finish();
            }
        });
        return root;
    }
}
