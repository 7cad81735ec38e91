package com.drabelor.event;

import com.drabelor.data.SFScheduledActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * This event is sent when the upcoming scheduled activity is available
 */
public class ScheduledActivityAvailableEvent {

    /**
     * The constructor always replaces this map with its argument, so passing null makes the getter
     * return null.
     */
    private Map<String, SFScheduledActivity> mScheduledActivity = new HashMap<>();

    public ScheduledActivityAvailableEvent(Map<String, SFScheduledActivity> scheduled) {
        mScheduledActivity = scheduled;
    }

    public Map<String, SFScheduledActivity> getScheduledActivity() {
        return mScheduledActivity;
    }

}
