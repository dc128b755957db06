/*
 * Shows one status line with a progress spinner before the chat starts and, for the connecting
 * case, opens the connection. onCreateView keeps the text and spinner views, onActivityCreated
 * hands the activity to ChatMessageStore and then runs applyArguments on the fragment's arguments,
 * and applyArguments picks the text from the fragment_message code. It is public, so the same
 * instance can be switched to another status by passing it a new bundle.
 */
package com.elvalio.revechatsdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.R;
import com.elvalio.revechatsdk.Utility.DebugLog;

/**
 * Status screen shown before the chat: connecting (fragment_message 1), no internet (2), place in
 * the queue (3, with queue_no) or connection problem (4). Message 1 starts the connection, so this
 * screen makes the first ChatApi.connect of a chat.
 */
public class StatusFragment extends Fragment {

    /**
     * Set in onCreateView; while they are null, applyArguments changes nothing and does not
     * connect.
     */
    private TextView statusMessage;
    private ProgressBar statusProgress;

    public StatusFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.revechatsdk_fragment_status, container, false);
        statusMessage = (TextView) v.findViewById(R.id.statusMessage);
        statusProgress = (ProgressBar) v.findViewById(R.id.statusProgress);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before applyArguments, which calls ChatApi.connect for the connecting case.
        ChatMessageStore.INSTANCE.setContext(getActivity());
        Bundle arguments = getArguments();
        // Without arguments an empty bundle is used, which reads as message 1, so the screen still
        // shows connecting and connects.
        applyArguments(arguments != null ? arguments : new Bundle());
    }

    /**
     * Shows the message the bundle names; message 1 also connects, or logs in again on an open
     * socket.
     */
    public void applyArguments(Bundle arguments) {
        int message = arguments.getInt("fragment_message", 1);
        DebugLog.logDebug("StatusFragment", "fragment_message:" + message);
        if (statusMessage == null) {
            return;
        }
        switch (message) {
            case 2:
                statusProgress.setVisibility(View.GONE);
                statusMessage.setText(AppResources.StringRes.revechatsdk_no_internet);
                break;
            case 3:
                statusProgress.setVisibility(View.VISIBLE);
                // queue_no reads as 0 when the bundle lacks it, so the text then shows position 0.
                statusMessage.setText(getString(R.string.revechatsdk_status_queue, arguments.getInt("queue_no")));
                break;
            case 4:
                statusProgress.setVisibility(View.VISIBLE);
                statusMessage.setText(AppResources.StringRes.revechatsdk_connection_problem);
                break;
            // Covers 1 and any code not listed, so an unknown code such as 7 also connects.
            default:
                statusProgress.setVisibility(View.VISIBLE);
                statusMessage.setText(R.string.revechatsdk_status_connecting);
                ChatApi.connect(getActivity());
                break;
        }
    }
}
