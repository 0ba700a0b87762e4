/*
 * Callback object that passes stream stats for its item to the activity's track info display, and
 * keeps the page from a failed status check on the activity.
 */
package com.mivorio.dev601399.app650281;

/**
 * Forwards stream stats for the captured item. Statuses other than -3 and -1 leave lastBadHtml
 * unchanged.
 */
final class StreamStatsListener implements ItemInfoTask.PlaybackListener {
	/**
	 * Fixed at construction, so every callback reports for this item.
	 */
	final Audio368855   activity;
	final AudioItem     item;

	StreamStatsListener( Audio368855 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamStats( StreamStats streamStats ) {
		activity.showTrackInfo( item, streamStats );
	}

	@Override
	public final void onHtmlStatus( String html, int status ) {
		// Keep the html for error statuses
		if (status == -3 || status == -1)
			activity.lastBadHtml = html;
	}
}
