/*
 * Renders the chat list in a RecyclerView, choosing a bubble layout from each item's direction.
 * The adapter keeps the list it was given by reference, so the activity changes that list in place
 * and then calls notifyDataSetChanged to refresh the view. getItemViewType hands the direction to
 * onCreateViewHolder, and onBindViewHolder fills the name and message text.
 */
package com.quavinix.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavinix.R;
import com.quavinix.model.ChatModel;

import java.util.ArrayList;
import java.util.List;

public class ChatDataAdapter extends RecyclerView.Adapter<ChatDataAdapter.CustomViewHolder> {
    private List<ChatModel> chatModels;
    private Context mContext;
    String TAG = "ProductAdapter";
    private Activity act;

    /**
     * chatModels is the caller's list itself, so later adds and clears on that list show up here.
     */
    public ChatDataAdapter(Context context, ArrayList<ChatModel>chatModels, Activity activity) {
        this.chatModels = chatModels;
        this.mContext = context;
        this.act = activity;
    }
    @Override
    public ChatDataAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View view;
        // Types come from getItemViewType: 0 selects my_chat_message and 1 selects
        // other_chat_messages.
        switch (type) {
            case 0:
                view =  LayoutInflater.from(mContext).inflate(R.layout.my_chat_message, parent, false);
                return new ChatDataAdapter.CustomViewHolder(view);
            case 1:
                view =  LayoutInflater.from(mContext).inflate(R.layout.other_chat_messages, parent, false);
                return new ChatDataAdapter.CustomViewHolder(view);


        }
        // Any other direction value falls back to the my_chat_message layout.
        view = LayoutInflater.from(mContext).inflate(R.layout.my_chat_message, parent, false);
        return new CustomViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ChatDataAdapter.CustomViewHolder holder, final int position) {
        final ChatModel chatModel = chatModels.get(position);

        Log.e("direction",""+chatModel.getDirection());

        // The layout was already chosen by view type, so both branches bind the same two fields.
        if (chatModel.getDirection()!=1) {
            holder.name.setText(chatModel.getName());
            holder.message_body.setText(chatModel.getMessage());
        } else  {
            holder.name.setText(chatModel.getName());
            holder.message_body.setText(chatModel.getMessage());
        }



    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so it shows no rows.
        return (null != chatModels ? chatModels.size() : 0);
    }
    @Override
    public int getItemViewType(int position) {
        // Each item's direction is its view type, so rows are only recycled into holders inflated
        // from the same layout.
        return chatModels.get(position).getDirection();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    /**
     * Looks up six child views once per inflated row. Only name and message_body are bound above.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView message_body;
        TextView message_time;
        ImageView image_prv;
        ImageView avatar;
        LinearLayout content_body;
        public CustomViewHolder(View view) {
            super(view);
            name =  view.findViewById(R.id.name);
            message_body  = view.findViewById(R.id.message_body);
            message_time  = view.findViewById(R.id.message_time);
            image_prv  = view.findViewById(R.id.image_prv);
            avatar  = view.findViewById(R.id.avatar);
            content_body  = view.findViewById(R.id.content_body);
        }
    }
}
