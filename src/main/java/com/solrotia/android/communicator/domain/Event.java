/*
 * Holds one loaded event and lets callers find team members and message templates in it. getSelf
 * and getTeamMember search teamMembers in order, and getMessage searches messages; each returns
 * the first match or null. messages starts empty so TeamChallengeLoader can add to it directly,
 * while teamMembers and donations stay null until filled.
 */
package com.solrotia.android.communicator.domain;

import android.content.Context;

import com.solrotia.android.communicator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One event the user is registered for, as an EventProvider loads it. Amounts named *Raised and
 * *Goal are in cents.
 */
public class Event {
    public int id;
    public int frId;
    /** The signed-in user's cons_id. */
    public int supporterId;
    public int platformId;
    public String teamName;
    public String participantName;
    public List<Donation> donations;
    /**
     * Created eagerly so page fields can be set without a null check.
     */
    public PersonalPage personalPage = new PersonalPage();
    public int teamId;
    public boolean onTeam;
    public int recruitingGoal;
    public List<ParticipantInfo> teamMembers;
    public int teamSize;
    public int personalGoal;
    public int personalRaised;
    public int teamGoal;
    public int teamRaised;
    public String teamPageUrl;
    public String personalPageUrl;
    /**
     * Starts empty, not null, so getMessage and TeamChallengeLoader's adds need no check.
     */
    public List<Message> messages = new ArrayList<Message>();

    /** The user's own entry in teamMembers, or null when it isn't there. */
    public ParticipantInfo getSelf() {
        return getTeamMember(supporterId);
    }

    /** The team member with that cons_id, or null. */
    public ParticipantInfo getTeamMember(int supporterId) {
        if (teamMembers != null) {
            for (ParticipantInfo member : teamMembers) {
                // The int id is turned into text because ParticipantInfo keeps supporterId as a
                // String; 42 matches "42" but not "042".
                if (Integer.toString(supporterId).equals(member.supporterId)) {
                    return member;
                }
            }
        }
        return null;
    }

    public int getAmountRaisedCents() {
        // Returns personalRaised unchanged, as it is already in cents.
        return personalRaised;
    }

    /** The event's message for that channel, purpose and trigger, or null. */
    public Message getMessage(Message.Channel channel, Message.Purpose purpose,
            Message.Trigger trigger) {
        for (Message message : messages) {
            if (message.channel == channel && message.purpose == purpose
                    && message.trigger == trigger) {
                return message;
            }
        }
        return null;
    }

    public String getIconUrl(Context context) {
        // Built from id, not frId: id 7 gives "/icon/7.png" on the _TC_SERVER host.
        return "https://" + context.getString(R.string._TC_SERVER) + "/icon/" + id + ".png";
    }
}
