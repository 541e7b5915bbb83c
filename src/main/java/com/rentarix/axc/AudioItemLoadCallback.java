/*
 * Passes the lookup for one audio item back to the activity: a result is shown as track info, and
 * an error may store the failing URL on the activity.
 */
package com.rentarix.axc;

final class AudioItemLoadCallback implements ResultListener.ResultCallback {
    final Audio507546 activity;
	final AudioItem item;
	
	AudioItemLoadCallback(Audio507546 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(LookupResult result) {
		activity.showTrackInfo(
			this.item,
			result
		);
	}
	
	@Override
	public final void onError(String url, int errorType) {
		// only these two error codes keep the URL
		if (errorType == -3 || errorType == -1) {
			this.activity.lastBadHtml = url;
		}
	}
}
