// Stand-in for the Wazzapps SDK, which no registry serves: an activity that the SDK tracks by name.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}
