/*
 * Binds a list of Notification objects to list rows, filling each row's title, description, date
 * and an unread marker. getView reuses recycled rows by caching their child views in a
 * ViewHolderItem stored as the row's tag, so findViewById runs only when a row is first inflated.
 * updateAdapter refills the backing list in place and asks the view to redraw.
 */
package net.selbevo.android.appcenter.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.selbevo.android.appcenter.R;
import net.selbevo.android.appcenter.model.Notification;

public class CustomListAdapter extends BaseAdapter {

    private Context context;
    /**
     * This is the list object the caller passed in, shared with that caller; updateAdapter changes
     * its contents and never replaces the reference.
     */
    private ArrayList<Notification> notificationList;

    public CustomListAdapter(Context context, ArrayList<Notification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
    }

    /**
     * Clears and refills the existing list, then notifyDataSetChanged makes the list view call
     * getCount and getView again for the new contents.
     */
    public void updateAdapter(ArrayList<Notification> filteredNotifications) {
        notificationList.clear();
        notificationList.addAll(filteredNotifications);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id follows the row position, so an item's id changes when the list is refilled in a
        // different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_notification_item, null);
            viewHolder = new ViewHolderItem();
            viewHolder.titleView = convertView.findViewById(R.id.titleLabel);
            viewHolder.dateView = convertView.findViewById(R.id.dateLabel);
            viewHolder.descriptionView = convertView.findViewById(R.id.descriptionLabel);
            viewHolder.unreadIcon = convertView.findViewById(R.id.unreadIcon);
            convertView.setTag(viewHolder);
        }else {
            // A recycled row already carries the holder set in the inflate branch, so the tag is
            // cast back instead of looking the child views up again.
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        Notification notificationItem = notificationList.get(position);
        if(notificationItem != null){
            // Concatenating with an empty string turns each value into text, so a null field is
            // shown as "null".
            viewHolder.titleView.setText(""+notificationItem.getTitle());
            viewHolder.descriptionView.setText(""+notificationItem.getDescription());
            viewHolder.dateView.setText(""+notificationItem.getDate());
            //- message opened: hide unread icon | message not opened: shown unread icon
            if(notificationItem.getReadStatus()){
                // Both branches set the visibility because a recycled row may still carry the
                // other state; INVISIBLE keeps the icon's space in the layout.
                viewHolder.unreadIcon.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.unreadIcon.setVisibility(View.VISIBLE);
                //- set unread icon red for priority notifications, blue for the others
                if(notificationItem.getPriority()){
                    viewHolder.unreadIcon.setImageResource(R.drawable.red_circle);
                }else{
                    viewHolder.unreadIcon.setImageResource(R.drawable.blue_circle);
                }
            }
        }
        return convertView;
    }

    static class ViewHolderItem {
        TextView titleView;
        TextView descriptionView;
        TextView dateView;
        ImageView unreadIcon;
    }

}
