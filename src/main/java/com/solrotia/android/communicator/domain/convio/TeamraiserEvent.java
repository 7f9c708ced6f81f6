/*
 * Adds Convio-specific fields to Event. TeamChallengeLoader creates one empty except for frId and
 * gives it to ConvioClient.loadEvent to fill.
 */
package com.solrotia.android.communicator.domain.convio;

import com.solrotia.android.communicator.domain.Event;

/** An event of a Convio teamraiser, with what ConvioClient keeps of the registration. */
public class TeamraiserEvent extends Event {
    public String username;
    public String password;
    public String greetingUrl;
    public boolean recruiting;
}
