/*
 * Displays the author, category, date, description, status, type and yes/no counts of one Feedback
 * object. The two vote icons call FeedbackVoteCommand.vote, with 1 for a positive vote and 0 for a
 * negative one. While started, the fragment listens for "local:CreateVoteCommand" and, on a result
 * without error, redraws the two counts by reading the same Feedback object again. The counts
 * shown therefore change only if that object's yesCount and noCount have changed.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.FeedbackVoteCommand;
import org.zalnevex.taxi.driver.model.Feedback;

/**
 * Shows one feedback entry and takes a vote on it. setFeedback must be called before the view is
 * created, since createView reads feedback fields directly. setTopic and setPosition give the
 * topic and list position passed along with a vote.
 */
public class FeedbackDetailsFragment extends BaseFragment {

    /**
     * Must be set through setFeedback before createView; otherwise reading its fields there throws
     * a NullPointerException.
     */
    protected Feedback feedback;
    protected ViewGroup rootView;
    protected Button backButton;
    protected TextView authorView;
    protected TextView categoryView;
    protected TextView dateView;
    protected TextView descriptionView;
    protected TextView positiveCountView;
    protected TextView negativeCountView;
    protected TextView statusView;
    protected TextView typeView;
    protected ImageView positiveVote;
    protected ImageView negativeVote;
    /**
     * topic and position are passed unchanged with each vote; FeedbackListFragment fills them from
     * the adapter's topic and the index of the clicked row.
     */
    protected String topic;
    protected int position;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_feedback_details, container, false);

        authorView = (TextView) rootView.findViewById(R.id.feedback_author);
        backButton = (Button) rootView.findViewById(R.id.back);
        categoryView = (TextView) rootView.findViewById(R.id.feedback_category);
        dateView = (TextView) rootView.findViewById(R.id.feedback_date);
        descriptionView = (TextView) rootView.findViewById(R.id.feedback_description);
        negativeVote = (ImageView) rootView.findViewById(R.id.negative_vote);
        positiveVote = (ImageView) rootView.findViewById(R.id.positive_vote);
        positiveCountView = (TextView) rootView.findViewById(R.id.positive_count);
        negativeCountView = (TextView) rootView.findViewById(R.id.negative_count);
        statusView = (TextView) rootView.findViewById(R.id.feedback_status);
        typeView = (TextView) rootView.findViewById(R.id.feedback_type);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        negativeVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 marks a negative vote; the positive icon sends 1.
                FeedbackVoteCommand.vote(feedback.id, 0, topic, position);
            }
        });

        positiveVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackVoteCommand.vote(feedback.id, 1, topic, position);
            }
        });

        // These texts are set once when the view is built; later only the two counts are redrawn.
        authorView.setText(feedback.authorFullName);
        categoryView.setText(feedback.category);
        dateView.setText(feedback.date);
        descriptionView.setText(feedback.description);
        positiveCountView.setText(String.valueOf(feedback.yesCount));
        negativeCountView.setText(String.valueOf(feedback.noCount));
        statusView.setText(feedback.statusDisplay);
        typeView.setText(feedback.typeDisplay);

        return rootView;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public void start() {
        super.start();
        // Vote results are heard only between start and stop, so a result broadcast while stopped
        // does not touch the counts.
        broadcastManager.registerReceiver(voteReceiver,
                new IntentFilter("local:CreateVoteCommand"));
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void stop() {
        broadcastManager.unregisterReceiver(voteReceiver);
        super.stop();
    }

    protected BroadcastReceiver voteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Results with an error are ignored and no message is shown.
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                // The command has already counted a new vote on this same item; only the counts
                // are redrawn.
                boolean alreadyVoted = intent.getBooleanExtra("EXTRA_ALREADY_VOTED", false);
                if (!alreadyVoted) {
                    positiveCountView.setText(String.valueOf(feedback.yesCount));
                    negativeCountView.setText(String.valueOf(feedback.noCount));
                }
            }
        }
    };
}
