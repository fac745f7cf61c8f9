// Stand-in for the Facebook Android SDK's FacebookError: an error the graph reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
