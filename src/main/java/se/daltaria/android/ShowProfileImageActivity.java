/*
 * Downloads the image named by the intent's "URL" extra on a background task. When the bitmap
 * arrives on the main thread, it goes into the full-size view and the loading text is hidden.
 */
package se.daltaria.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

/*
 * Shows a place's image in full size; the loading text stays until the image is downloaded.
 */
public class ShowProfileImageActivity extends TrackedActivity
	{
	private ImageView fullImage;
	private TextView loadingText;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_image);
		fullImage = (ImageView) findViewById(R.id.fullimage);
		loadingText = (TextView) findViewById(R.id.loadingtext);

		// Both views are looked up before the task starts, because onPostExecute uses them.
		new DownloadImage().execute(getIntent().getExtras().getString("URL"));
		}

	private class DownloadImage extends AsyncTask<String, Void, Bitmap>
		{
		@Override
		protected Bitmap doInBackground(String... url)
			{
			return ProfileActivity.downloadFile(url[0]);
			}

		@Override
		protected void onPostExecute(Bitmap img)
			{
			// A null bitmap leaves the image empty and the loading text still showing.
			if(img != null)
				{
				fullImage.setImageBitmap(img);
				loadingText.setVisibility(View.GONE);
				}
			}
		}
	}
