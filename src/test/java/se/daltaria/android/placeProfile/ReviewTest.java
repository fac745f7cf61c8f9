/*
 * Checks the review screens under Robolectric. ReviewActivity lists the reviews of the place in
 * its ID extra, and WriteReviewActivity posts a new one. Each listed review is checked by its
 * name, text and rating image. A written review is read back by opening the list again for the
 * same place. A refused post is seen as a failure toast with the screen left open.
 */
package se.daltaria.android.placeProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.daltaria.android.AppTestSupport;
import se.daltaria.android.R;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest extends AppTestSupport {

	/**
	 * The list fills only after setup returns, so callers wait for its rows before reading them.
	 */
	private static ReviewActivity openReviews(String id) {
		return Robolectric.buildActivity(ReviewActivity.class, new Intent().putExtra("ID", id)).setup().get();
	}

	@Test
	public void reviewsWithTextAreListedWithNameAndRating() throws Exception {
		ReviewActivity reviews = openReviews("101");
		ListView list = (ListView) reviews.findViewById(R.id.reviewlist);
		// Place 101 must list exactly two reviews.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Anna", text(list.getChildAt(0), R.id.reviewname));
		assertEquals("Great live music and friendly staff.", text(list.getChildAt(0), R.id.reviewtext));
		// The rating is shown as a drawable per score: Anna's gives ratingeight and Oskar's gives
		// ratingten.
		assertEquals(R.drawable.ratingeight, imageRes(list.getChildAt(0), R.id.reviewrating));
		assertEquals("Oskar", text(list.getChildAt(1), R.id.reviewname));
		assertEquals(R.drawable.ratingten, imageRes(list.getChildAt(1), R.id.reviewrating));
		// A user's picture from the graph is a 50 px square in stubs/img.
		waitForImage((ImageView) list.getChildAt(0).findViewById(R.id.facebookicon), 50);
	}

	@Test
	public void aPlaceWithoutWrittenReviewsShowsTheNoReviewsScreenThatLeadsToWriting() {
		// Its one review has a rating but no text.
		ReviewActivity reviews = openReviews("103");
		// A null list means the list layout is not used at all, and the screen with the write
		// button is shown instead.
		assertNull(reviews.findViewById(R.id.reviewlist));
		reviews.findViewById(R.id.writereviewbutton).performClick();
		// The write screen is opened for the same place, with ID 103 passed on.
		Intent write = nextStarted(reviews);
		assertEquals(WriteReviewActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("103", write.getStringExtra("ID"));
	}

	@Test
	public void aWrittenReviewIsPostedAndThenListed() throws Exception {
		WriteReviewActivity write = Robolectric.buildActivity(WriteReviewActivity.class, new Intent().putExtra("ID", "105")).setup().get();
		// The signed-in user's name is read from the whole window, since the test has no list row
		// to search in.
		assertEquals("Sara", text(write.getWindow().getDecorView(), R.id.reviewusername));
		waitForImage((ImageView) write.findViewById(R.id.userfbimage), 50);
		((RatingBar) write.findViewById(R.id.userratingbar)).setRating(4);
		((EditText) write.findViewById(R.id.userreview)).setText("Long tap list & friendly staff");
		// A rating of 4 on the bar comes back as ratingeight in the list, so the listed score is
		// twice the stars given. The "&" in the text checks that it survives the posted form and
		// comes back unchanged.
		write.findViewById(R.id.sendreviewbutton).performClick();
		assertEquals(write.getString(R.string.writereview_successfull), ShadowToast.getTextOfLatestToast());
		assertTrue(write.isFinishing());

		ListView list = (ListView) openReviews("105").findViewById(R.id.reviewlist);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Sara", text(list.getChildAt(0), R.id.reviewname));
		assertEquals("Long tap list & friendly staff", text(list.getChildAt(0), R.id.reviewtext));
		assertEquals(R.drawable.ratingeight, imageRes(list.getChildAt(0), R.id.reviewrating));
	}

	@Test
	public void aReviewTheServerRefusesToastsTheFailureAndStays() {
		// The server refuses place 999, so the post fails.
		WriteReviewActivity write = Robolectric.buildActivity(WriteReviewActivity.class, new Intent().putExtra("ID", "999")).setup().get();
		((EditText) write.findViewById(R.id.userreview)).setText("Nice");
		write.findViewById(R.id.sendreviewbutton).performClick();
		assertEquals(write.getString(R.string.writereview_unsuccessfull), ShadowToast.getTextOfLatestToast());
		// After a refused post the activity is not finishing, so the screen stays open.
		assertFalse(write.isFinishing());
	}
}
