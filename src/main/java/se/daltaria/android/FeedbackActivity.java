/*
 * Shows a feedback form and sends what the user wrote to a web service. A click on the send button
 * requires a non-empty message. sendMsg then URL-encodes the email, the name and the message, with
 * the message prefixed by an id from the launching intent, and builds a query URL. It reads the
 * JSON array reply through StaticMethods.getJSONfromURL: a first element of 1 means the message
 * was stored, and anything else shows an error toast. The options menu switches to the search or
 * map screen.
 */
package se.daltaria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;

/*
 * The user feedback activity is meant as a way for the user to send feedback to daltaria.
 * 
 * Features:
 * 	Send feedback	
 */
public class FeedbackActivity extends Activity
	{
	EditText msg, email, name;
	Button sendMsg;
	/**
	 * Text put in front of every message. It stays empty unless the launching intent carries an
	 * "ID" extra; when it does, the sent message becomes "<id> <text>".
	 */
	String id;
	
	public FeedbackActivity()
		{
		id = "";
		}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		//feedback view
		setContentView(R.layout.feedback);
		
		//connect objects
		msg = (EditText)findViewById(R.id.messagebox);
		email=(EditText)findViewById(R.id.emailbox);
		name=(EditText)findViewById(R.id.namebox);
		sendMsg = (Button)findViewById(R.id.sendmsgbutton);
		
		//set button trigger to listener
		sendMsg.setOnClickListener(new View.OnClickListener()
			{

			public void onClick(View v)
				{
				// Only the message is checked; empty email and name fields are still sent.
				if(msg.getText().toString().equals(""))
					{
					Toast.makeText(getApplicationContext(), getString(R.string.fillinmessage), Toast.LENGTH_SHORT).show();
					}
				else{
					sendMsg(email.getText().toString(), msg.getText().toString(),name.getText().toString() );
				}
				
				}

			});
		
		// When extras exist but lack "ID", the id stays empty.
		if(extras !=null){
		      // A "namnId" extra pre-fills the message box, so the user can edit it before
		      // sending.
		      String value = extras.getString("namnId");
		      msg.setText(value);		      
		      
		      id = extras.getString("ID", id);
		}
		}
	
	/*
	 * Sends the message.
	 */
	private void sendMsg(String email, String msg, String name) {
		
		try {
			// Email and name are encoded one by one, while the id and message are joined with a
			// space first. So id "12" and message "Hi" are sent as "12+Hi".
			String enEmail= URLEncoder.encode(email, "UTF-8");
			String enName = URLEncoder.encode(name, "UTF-8");
			JSONArray json = StaticMethods.getJSONfromURL("http://android.daltaria.se/WebServices/saveMsg"+ "?email=" + enEmail
					+"&msg="+ URLEncoder.encode(id + " " + msg, "UTF-8")+"&name="+ enName );
				
			try {
				// On success only the message box is cleared, so email and name stay filled in for
				// the next message.
				if(json.getInt(0) == 1)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.msgsent), Toast.LENGTH_SHORT).show();
						this.msg.setText("");
					}
					else
					{
					Toast.makeText(getApplicationContext(), getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
					}
				
			} catch (Exception e) {
				// No answer, or one without a number first: the message was not sent.
				Toast.makeText(getApplicationContext(), getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
			}
		} catch (UnsupportedEncodingException e1) {
			// An encoding failure is only logged; no toast is shown.
			e1.printStackTrace();
		}
	}

	/*
	 * Creates the menu items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	    
	}
	
	/*
	 * Handle menu item selection
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the search and map items are handled here; any other id, the feedback item
	    // included, returns false and starts nothing.
	    switch (item.getItemId()) {
	        case R.id.menu_searchView:
	        	{
	        	Intent i = new Intent(getBaseContext(), SearchActivity.class);
	        	//clears the backstack
	    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        	startActivity(i);
	        	return true;
	        	}
	        case R.id.menu_mapView:
	        	{
	        	Intent i = new Intent(getBaseContext(), MapViewActivity.class);
	        	//clears the backstack
	    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	    		startActivity(i);
	        	return true;
	        	}  
	        default:
	            return false;
	    }
	}
	
	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
	@Override
	   protected void onStart() {
	      super.onStart();     
	   }
   
	@Override
	   protected void onResume() {
	      super.onResume();
	    
	   }
    
	@Override
	   protected void onPause() {
	      super.onPause();
	   }
    
 	@Override
	   protected void onStop() {
	      super.onStop();
	   }

	@Override
	   protected void onDestroy() {
	      super.onDestroy();
	   }
}
