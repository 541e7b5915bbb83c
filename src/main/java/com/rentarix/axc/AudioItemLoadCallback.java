package com.rentarix.axc;

final class AudioItemLoadCallback implements AudioItemLoader.LoadCallback {
    final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioItemLoadCallback(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		AudioplayerActivity.access$3300 (activity,
			this.item,
			result
		);
	}
	
	@Override
	public final void onError(String message, int errorType) {
		// only these two error codes keep the message
		if (errorType == -3 || errorType == -1) {
			this.activity.errorMessage = message;
		}
	}
}
