/*
 * Stand-in for the measurement SDK's ADMS_MediaMeasurement (com.adobe.adms.mediameasurement, closed source):
 * keeps each media session (length, played seconds, milestones reached), tells the delegate of open,
 * milestones and close, and keeps track(name) calls as "media" hits in ADMS_Measurement.HITS. Sends nothing.
 */
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ADMS_MediaMeasurement {
    private static final ADMS_MediaMeasurement SHARED = new ADMS_MediaMeasurement();

    /** Context data key to "eVarN,propN" or "eventN" targets. */
    public Hashtable<String, Object> contextDataMapping;
    /** Variables sent with media hits; kept, every variable set is sent. */
    public String trackVars;
    /** Percentages, e.g. "25,50,75". */
    public String trackMilestones;
    public boolean segmentByMilestones;
    public ADMS_MediaMeasurementDelegate delegate;

    private final Map<String, Session> _sessions = new HashMap<String, Session>();

    private static class Session {
        double length;
        String playerName;
        double playOffset = -1; // offset play was called at, -1 while stopped
        double timePlayed;
        int lastMilestone;
        String lastEvent;
    }

    public static ADMS_MediaMeasurement sharedInstance() {
        return SHARED;
    }

    public void open(String name, double length, String playerName) {
        Session session = new Session();
        session.length = length;
        session.playerName = playerName;
        synchronized (_sessions) {
            _sessions.put(name, session);
        }
        notify(name, session, "OPEN");
    }

    public void play(String name, double offset) {
        Session session = session(name);
        if (session != null) {
            session.playOffset = offset;
        }
    }

    /** Adds the time played since play and reports each milestone the offset reached. */
    public void stop(String name, double offset) {
        Session session = session(name);
        if (session == null || session.playOffset < 0) {
            return;
        }
        session.timePlayed += Math.max(0, offset - session.playOffset);
        session.playOffset = -1;
        if (trackMilestones != null && session.length > 0) {
            for (String milestone : trackMilestones.split(",")) {
                int percent = Integer.parseInt(milestone.trim());
                if (percent > session.lastMilestone && offset * 100 >= percent * session.length) {
                    session.lastMilestone = percent;
                    notify(name, session, "MILESTONE");
                }
            }
        }
    }

    public void close(String name) {
        Session session = session(name);
        if (session != null) {
            notify(name, session, "CLOSE");
            synchronized (_sessions) {
                _sessions.remove(name);
            }
        }
    }

    /** Keeps a media hit: the measurement's variables plus the media context data, mapped by contextDataMapping. */
    public void track(String name) {
        Session session = session(name);
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("a.media.name", name);
        if (session != null) {
            context.put("a.media.playerName", session.playerName);
            context.put("a.media.length", session.length);
            context.put("a.media.timePlayed", session.timePlayed);
            context.put("a.media.event", session.lastEvent);
            if (session.lastMilestone > 0) {
                context.put("a.media.segment", String.valueOf(session.lastMilestone));
            }
        }
        Map<String, Object> mapped = new LinkedHashMap<String, Object>();
        if (contextDataMapping != null) {
            for (Map.Entry<String, Object> mapping : contextDataMapping.entrySet()) {
                Object value = context.get(mapping.getKey());
                for (String target : String.valueOf(mapping.getValue()).split(",")) {
                    if (value != null && !target.startsWith("event")) {
                        mapped.put(target, value);
                    }
                }
            }
        }
        ADMS_Measurement.sharedInstance().record("media", mapped, context);
    }

    private Session session(String name) {
        synchronized (_sessions) {
            return _sessions.get(name);
        }
    }

    private void notify(String name, Session session, String event) {
        session.lastEvent = event;
        if (delegate != null) {
            delegate.ADMS_MediaMeasurementMonitor(ADMS_Measurement.sharedInstance(), new ADMS_MediaState(name, event));
        }
    }
}
