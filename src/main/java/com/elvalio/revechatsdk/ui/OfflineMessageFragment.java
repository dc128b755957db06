package com.elvalio.revechatsdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revechatsdk.R;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.model.MessageInfo;

/**
 * Offline form shown when no agent takes the chat: the visitor leaves name, email, phone, subject
 * and message, sent as an offline (email) message. The heading comes from the title_message
 * argument.
 */
public class OfflineMessageFragment extends Fragment implements View.OnClickListener {

    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText subjectInput;
    private EditText messageInput;

    public OfflineMessageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.revechatsdk_fragment_offline_message, container, false);

        TextView title = (TextView) v.findViewById(R.id.offlineTitle);
        if (getArguments() != null) {
            title.setText(getArguments().getString("title_message"));
        }
        nameInput = (EditText) v.findViewById(R.id.offlineName);
        emailInput = (EditText) v.findViewById(R.id.offlineEmail);
        phoneInput = (EditText) v.findViewById(R.id.offlinePhone);
        subjectInput = (EditText) v.findViewById(R.id.offlineSubject);
        messageInput = (EditText) v.findViewById(R.id.offlineMessage);
        Button sendButton = (Button) v.findViewById(R.id.offlineSend);
        sendButton.setOnClickListener(this);
        return v;
    }

    /**
     * The offline message travels in model.MessageInfo, whose fields the message factory reads as
     * url = name, thumbnailUrl = email, fileType = phone, mimeType = subject and title = body.
     */
    @Override
    public void onClick(View view) {
        String body = messageInput.getText().toString().trim();
        MessageInfo offlineMessage = new MessageInfo();
        offlineMessage.setUrl(nameInput.getText().toString().trim());
        offlineMessage.setThumbnailUrl(emailInput.getText().toString().trim());
        offlineMessage.setFileType(phoneInput.getText().toString().trim());
        offlineMessage.setMimeType(subjectInput.getText().toString().trim());
        offlineMessage.setTitle(body);

        ChatApi.sendOfflineMessage(offlineMessage);
        Toast.makeText(getActivity(), R.string.revechatsdk_offline_sent, Toast.LENGTH_LONG).show();
        Utils.hideKeyboard(getActivity());
        // Leaves the chat screen the way Back does, which also closes the connection once the
        // chat has ended.
        getActivity().onBackPressed();
    }
}
