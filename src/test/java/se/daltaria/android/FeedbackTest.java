/*
 * Checks that a message sent from the feedback screen is stored by the test server, prefixed with
 * the place's id when it starts from a profile. Also checks that an empty message is refused with
 * a toast and stores nothing.
 */
package se.daltaria.android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestSupport {

	@Test
	public void anErrorReportFromTheProfileReachesTheServerWithThePlacesId() throws Exception {
		ProfileActivity profile = ProfileTest.openProfile("101");
		profile.findViewById(R.id.errorButton).performClick();
		// The feedback screen is built from the intent the profile's error button started, so it
		// gets the place's name as the start of the message.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(profile)).setup().get();
		EditText message = (EditText) feedback.findViewById(R.id.messagebox);
		assertEquals("The Dubliners: ", message.getText().toString());
		message.append("closes at midnight on Sundays");
		feedback.findViewById(R.id.sendmsgbutton).performClick();

		assertEquals(feedback.getString(R.string.msgsent), ShadowToast.getTextOfLatestToast());
		assertEquals("", message.getText().toString());
		// The stored messages are read back and the last one is taken as the newest: the id, a
		// space, then the box's text.
		JSONArray kept = server("/WebServices/getMsgs");
		assertEquals("101 The Dubliners: closes at midnight on Sundays", kept.getJSONObject(kept.length() - 1).getString("msg"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		int before = server("/WebServices/getMsgs").length();
		feedback.findViewById(R.id.sendmsgbutton).performClick();
		assertEquals(feedback.getString(R.string.fillinmessage), ShadowToast.getTextOfLatestToast());
		assertEquals(before, server("/WebServices/getMsgs").length());
	}
}
