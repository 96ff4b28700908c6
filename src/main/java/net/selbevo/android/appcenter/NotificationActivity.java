/*
 * Shows the details of a notification passed in the launching intent. onCreate reads the
 * parcelable extra, marks it read and looks up the four labels, and onResume fills the labels
 * through updateUI.
 */
package net.selbevo.android.appcenter;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.selbevo.android.appcenter.model.Notification;

public class NotificationActivity extends AppCompatActivity
{
	TextView titleLabel, dateLabel, senderLabel, descriptionLabel;
	Notification notification;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActionBar ab = this.getSupportActionBar();
		try {
			ab.setTitle("Messages");
			ab.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		} catch(Exception e) {
			Log.e("MessageActivity", "Action bar not available");
		}

		// Marked read once per onCreate and kept in the field that updateUI reads on every resume.
		notification = this.getIntent().getParcelableExtra("notification");
		notification.setReadStatus(true);
		
		titleLabel = this.findViewById(R.id.detailTitleLabel);
		dateLabel = this.findViewById(R.id.detailDateLabel);
		senderLabel = this.findViewById(R.id.detailSenderLabel);
		descriptionLabel = this.findViewById(R.id.detailDescriptionLabel);
	}
	
	// updates the UI with the message details
	@Override
	public void onResume()
	{
		super.onResume();
		
		updateUI();
	}
	
	/**
	 * Uses the notification and labels set in onCreate, so it must run only after onCreate has
	 * run, as onResume does.
	 */
	public void updateUI()
	{
		titleLabel.setText(notification.getTitle());
		dateLabel.setText(notification.getDate());
		senderLabel.setText(notification.getSender());
		descriptionLabel.setText(notification.getDescription());
	}
}
