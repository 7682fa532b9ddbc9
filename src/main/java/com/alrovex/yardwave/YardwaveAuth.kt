package com.alrovex.yardwave

/** Session token mirrored from the web page. */
object YardwaveAuth {
	/**
	 * Written from plugin calls and the WebView callback, so each write must be visible to other
	 * threads.
	 */
	@Volatile
	var token: String? = null
}
