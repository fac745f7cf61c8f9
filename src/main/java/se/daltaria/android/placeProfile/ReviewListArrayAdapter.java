/*
 * Turns the parallel review arrays built by ReviewActivity into list rows, each showing review
 * text, author name, a rating image and the author's profile picture. getView inflates a fresh row
 * for every position, picks the rating drawable by indexing an eleven-entry table, and starts one
 * DownloadUserInfo task per row. That task receives the row's ImageView and numeric user id packed
 * in an Object list. It downloads the Graph API picture off the UI thread through downloadFile and
 * sets it on the view when a bitmap was decoded.
 */
package se.daltaria.android.placeProfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import se.daltaria.android.R;

public class ReviewListArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] name;
    private final String[] review;
    private final int[] rating;
    private final long[] id;

    public ReviewListArrayAdapter(Context context, String[] review, String[] name, long[] id, int[] rating) {
        // The review array is the ArrayAdapter's data, so the row count follows review.length; the
        // other arrays are read at the same position and must be at least that long.
        super(context, R.layout.rowlayout, review);
        this.context = context;
        this.name = name;
        this.review = review;
        this.id= id;
        this.rating = rating;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row and starts a new download,
        // even for a row scrolled back into view.
        View rowView = inflater.inflate(R.layout.review_rowlayout, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.reviewtext);
        TextView nameView = (TextView) rowView.findViewById(R.id.reviewname);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.facebookicon);
        ImageView reviewRating = (ImageView) rowView.findViewById(R.id.reviewrating);
        
        // Index n holds the image for rating n, so a rating of 7 selects ratingseven; ratings must
        // lie in 0..10, and anything else throws ArrayIndexOutOfBoundsException.
        int[] ratingIconId = {R.drawable.ratingzero, R.drawable.ratingone, R.drawable.ratingtwo, R.drawable.ratingthree, R.drawable.ratingfour, R.drawable.ratingfive, R.drawable.ratingsix, R.drawable.ratingseven, R.drawable.ratingeight, R.drawable.ratingnine, R.drawable.ratingten};
        
        reviewRating.setImageResource(ratingIconId[rating[position]]);
        
        textView.setText(review[position]);
        nameView.setText(name[position]);
        
        // AsyncTask takes one parameter type, so the view and the boxed long id travel together in
        // an Object list that doInBackground unpacks at positions 0 and 1.
        ArrayList<Object> inputList = new ArrayList<Object>();
        inputList.add(imageView);
        inputList.add(id[position]);
        
        DownloadUserInfo dui =  new DownloadUserInfo();
        dui.execute(inputList);

        return rowView;
    }

    /**
     * Returns null when connecting or reading fails, since IOExceptions are printed and swallowed,
     * and also when BitmapFactory cannot decode the received data.
     */
    private static Bitmap downloadFile(String fileUrl) {
        URL myFileUrl = null;
        Bitmap bmImg = null;
        try {
            myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmImg;
    }

    private class DownloadUserInfo extends AsyncTask<ArrayList<Object>, Void, Bitmap> {
        /**
         * Set in doInBackground and read in onPostExecute; each task instance serves exactly one
         * row.
         */
        private ImageView iv;
        
        protected void onPreExecute() {
        }

        protected void onCancelled(Boolean result) {
        }

        protected Bitmap doInBackground(ArrayList<Object>... info) {
            iv = (ImageView) info[0].get(0); 
            long id = (Long)info[0].get(1);
            
            return downloadFile("https://graph.facebook.com/" + id +"/picture");
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // A null bitmap leaves the row with whatever image its layout defines.
            if(image!=null) 
            iv.setImageBitmap(image);
        }
    }
}
