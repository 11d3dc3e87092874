/*
 * Stand-in for the ads SDK's ad request: it keeps the extras (banner colours) it is given.
 */
package com.google.ads;

import java.util.Map;

public class AdRequest {
	Map<String, Object> extras;

	public void setExtras(Map<String, Object> extras) {
		this.extras = extras;
	}
}
