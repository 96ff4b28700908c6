/*
 * Fills a grid of application tiles, each with a label, an icon read from the app's private files
 * and, on the tile labelled "Messages", a badge with the unread count from NotificationsHandler.
 * Views are recycled through a ViewHolder kept in the view's tag, and every getView call rebinds
 * label, badge and icon for its position. updateBadge only triggers a redraw, so the badge picks
 * up the current count on the next getView.
 */
package net.selbevo.android.appcenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.util.List;

import net.selbevo.android.appcenter.R;
import net.selbevo.android.appcenter.model.Application;

public class ImageAdapter extends BaseAdapter {

    /**
     * Kept as an AppCompatActivity for getLayoutInflater; context refers to the same object.
     */
    private AppCompatActivity thisActivity;

    private Context context;
    private List<Application> listIcon;

    public ImageAdapter(AppCompatActivity activity, List<Application> listIcon) {

        thisActivity = activity;
        this.context = thisActivity;
        this.listIcon = listIcon;
    }

    @Override
    public int getCount() {
        return listIcon.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public static class ViewHolder {
        ImageView image;
        TextView imageLabel;
        TextView badge;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = thisActivity.getLayoutInflater();
            view = inflater.inflate(R.layout.main_grid_item, null, true);
            holder = new ViewHolder();
            holder.imageLabel = view.findViewById(R.id.main_grid_item_text);
            holder.image = view.findViewById(R.id.main_grid_item_image);
            holder.badge = view.findViewById(R.id.viewBadge);

            holder.image.setAdjustViewBounds(true);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

            try {
                holder.imageLabel.setText(listIcon.get(i).GetLabel());
                holder.imageLabel.setGravity(Gravity.CENTER);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap iconImg = getImageBitmap(i);
            holder.image.setImageBitmap(iconImg);


        }
        // show badge if there is notification
        try {
            holder.imageLabel.setText(listIcon.get(i).GetLabel());
            // The badge appears only when the displayed label is exactly "Messages" and
            // getUnreadCount returns anything other than the string "0"; every other case hides it
            // with GONE, which also clears a badge left on a recycled view.
            if (holder.imageLabel.getText().toString().equals("Messages") && !NotificationsHandler.getInstance(context).getUnreadCount().equals("0")) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(NotificationsHandler.getInstance(context).getUnreadCount());
                Log.d("unread count", "unread count: " + NotificationsHandler.getInstance(context).getUnreadCount());
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap iconImg = getImageBitmap(i);
        holder.image.setImageBitmap(iconImg);
        view.setTag(holder);
        return view;
    }

    /**
     * Reads the icon from an internal file named by the application ID followed by the
     * app_icon_extension string; if the file is missing or unreadable the exception is printed and
     * null is returned, which leaves the ImageView empty.
     */
    private Bitmap getImageBitmap(int i) {
        Bitmap bm = null;
        String fileName = "";

        try {
            fileName = listIcon.get(i).GetApplicationID() + context.getString(R.string.app_icon_extension);
            FileInputStream is = context.openFileInput(fileName);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    public void updateBadge() {
        notifyDataSetChanged();
    }
}
