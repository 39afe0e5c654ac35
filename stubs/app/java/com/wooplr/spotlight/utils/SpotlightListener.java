/* Stand-in for the Spotlight library (not served by any registry): told when the user dismisses a spotlight. */
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId);
}
