/*
 * Contract for a fundraising platform's client. loadEvent fills in an event, getEvents lists the
 * user's events, and the two personal-page methods send a photo or page changes back. Every
 * network call may throw IOException or JSONException.
 */
package com.solrotia.android.communicator.domain;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

/** A fundraising platform's account: its events and the user's page on it. */
public interface EventProvider {
    Event loadEvent(Event event) throws IOException, JSONException;

    Boolean isEnabled();

    List<Event> getEvents() throws IOException, JSONException;

    String getUsername();

    String getAnalyticsId();

    void uploadPersonalPhoto(Event event, byte[] imageData) throws IOException, JSONException;

    void updatePersonalPage(Event event) throws IOException, JSONException;
}
