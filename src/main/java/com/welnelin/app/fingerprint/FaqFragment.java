/*
 * Builds an expandable FAQ list from two string arrays, pairing their entries by index. onCreate
 * turns the drawer off, and onCreateView inflates one row per pair into faqList. Each question's
 * click listener toggles the visibility of its own answer.
 */
package com.welnelin.app.fingerprint;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

/**
 * FAQ screen (drawer item 8): one row per question of R.array.faq_questions. Tapping a question
 * shows or hides its answer, taken from R.array.faq_answers at the same index.
 */
public class FaqFragment extends Fragment {
    private static final String TAG = "FaqFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails when the host is not MainActivity; the exception is only logged and the
        // screen still opens.
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        LinearLayout faqList = (LinearLayout) view.findViewById(R.id.faqList);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);

        // Stops at the shorter array, so an unanswered question is dropped: 10 questions and 9
        // answers give 9 rows.
        for (int i = 0; i < questions.length && i < answers.length; i++) {
            View row = inflater.inflate(R.layout.row_faq, faqList, false);
            TextView question = (TextView) row.findViewById(R.id.faqQuestion);
            // Final so that the listener below captures this row's answer; each row keeps its own
            // reference.
            final TextView answer = (TextView) row.findViewById(R.id.faqAnswer);
            question.setText(questions[i]);
            answer.setText(answers[i]);
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between VISIBLE and GONE; GONE also frees the answer's space, so the
                    // row shrinks.
                    answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            faqList.addView(row);
        }
        return view;
    }
}
