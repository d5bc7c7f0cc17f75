/*
 * Backs a list of feedback entries for one topic, with a loading row at the end until the end of
 * the data is reached. setTopic swaps in the list held by CustomApplication.instance.taxMeter for
 * that topic. Binding the loading row starts FeedbackItemsCommand.loadItems once and sets the
 * shared feedbackItemsRequested flag on taxMeter so that rebinding does not start it again. The
 * two vote buttons on each row send the entry id, a vote value, the topic and the row position
 * through FeedbackVoteCommand.
 */
package org.zalnevex.taxi.driver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.FeedbackItemsCommand;
import org.zalnevex.taxi.driver.commands.FeedbackVoteCommand;
import org.zalnevex.taxi.driver.model.Feedback;

public class FeedbackAdapter extends BaseAdapter
{
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Only setTopic replaces this list, so it starts empty and the adapter shows just the loading
     * row until a topic is set.
     */
    protected ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
    /**
     * When false, one extra loading row follows the entries; when true, only the entries are
     * shown.
     */
    protected boolean endReached = false;
    protected String topic;

    @SuppressLint("ServiceCast")
	public FeedbackAdapter(Context context)
    {
        this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The topic is stored before the list is fetched, because the loading row and the vote clicks
     * pass this same topic back to the commands.
     */
    public void setTopic(String topic)
    {
        this.topic = topic;

        // The list returned for the topic is used as is; the adapter does not copy it.
        this.feedbacks = CustomApplication.instance.taxMeter.getFeedbackList(topic);
    }

    public void setEndReached(boolean endReached)
    {
        this.endReached = endReached;
    }

    public boolean isEndReached()
    {
        return this.endReached;
    }

    public String getTopic()
    {
        return topic;
    }

    @Override
    public int getCount()
    {
        // With 10 entries and more still to load this returns 11, and position 10 becomes the
        // loading row.
        return endReached ? feedbacks.size() : feedbacks.size() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        // On the loading row the position equals the list size, so get throws and the catch
        // returns null instead.
        try
        {
            return feedbacks.get(position);
        } catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 1 is the loading row and type 0 is a feedback row, so recycled views are only
        // handed back to rows of the same kind.
        return position == feedbacks.size() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup v = (ViewGroup)convertView;

        // This branch runs only while endReached is false, because only then does getCount include
        // the extra position.
        if (position == feedbacks.size())
        {
            if (v == null)
            {
                v = (ViewGroup)inflater.inflate(R.layout.list_message_loading, null);
            }

            // The flag lives on taxMeter and this adapter never clears it, so a new load starts
            // only after something else resets it.
            if (!CustomApplication.instance.taxMeter.feedbackItemsRequested)
            {
                FeedbackItemsCommand.loadItems(topic);
                CustomApplication.instance.taxMeter.feedbackItemsRequested = true;
            }

        } else
        {
            // A recycled convertView here is always a feedback row, because getItemViewType keeps
            // loading views apart, so its tag is a FeedbackHolder.
            FeedbackHolder holder = null;
            if (convertView != null)
            {
                v = (ViewGroup)convertView;
                holder = (FeedbackHolder)v.getTag();
            } else
            {
                v = (ViewGroup)inflater.inflate(R.layout.list_feedback, null);
                holder = new FeedbackHolder(v);
                v.setTag(holder);
            }

            final Feedback feedback = feedbacks.get(position);

            holder.author.setText(feedback.authorFullName);
            holder.category.setText(feedback.category);
            holder.date.setText(feedback.date);
            holder.description.setText(feedback.shortDescription);
            holder.positiveCount.setText(String.valueOf(feedback.yesCount));
            holder.negativeCount.setText(String.valueOf(feedback.noCount));

            holder.positiveVote.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A positive vote is sent as 1 and a negative vote as 0. The listener is set
                    // again on every bind, so a recycled row votes for the entry it now shows.
                    FeedbackVoteCommand.vote(feedback.id, 1, topic, position);
                }
            });

            holder.negativeVote.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FeedbackVoteCommand.vote(feedback.id, 0, topic, position);
                }
            });
        }

        return v;
    }

    /**
     * Holds the child views of one feedback row, looked up once when the row is inflated and kept
     * in the row's tag.
     */
    public static class FeedbackHolder
    {
        public TextView author;
        public TextView category;
        public TextView date;
        public TextView description;
        public TextView positiveCount;
        public TextView negativeCount;
        public ImageView positiveVote;
        public ImageView negativeVote;

        public FeedbackHolder(ViewGroup v)
        {
            author = (TextView)v.findViewById(R.id.author);
            category = (TextView)v.findViewById(R.id.category);
            date = (TextView)v.findViewById(R.id.date);
            description = (TextView)v.findViewById(R.id.description);
            positiveCount = (TextView)v.findViewById(R.id.positive_count);
            negativeCount = (TextView)v.findViewById(R.id.negative_count);
            positiveVote = (ImageView)v.findViewById(R.id.positive_vote);
            negativeVote = (ImageView)v.findViewById(R.id.negative_vote);
        }
    }
}
