/*
 * Holds one member's roster details and badges, and ranks members by whole dollars raised.
 * amountRaised is kept as the decimal text it arrived in and parsed on every comparison. badges
 * and badgeData start empty, so members the team-challenge service does not list still have no
 * badges rather than null lists.
 */
package com.solrotia.android.communicator.domain;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** One team member. Sorts by amount raised, highest first. */
public class ParticipantInfo implements Comparable<ParticipantInfo> {
    public Event event;
    /** The member's Convio cons_id. */
    public String supporterId;
    public boolean isCaptain;
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    /** Dollars as a decimal string, as ConvioClient stores them. */
    public String amountRaised;
    public String goal;
    public List<Badge> badges = new ArrayList<Badge>();
    /** The member's badges as the team-challenge service sends them. */
    public JSONArray badgeData = new JSONArray();

    /** Whole dollars raised; 0 when none is known. */
    public int getAmountRaised() {
        // Truncates toward zero, so "125.75" gives 125; a string that is not a number throws
        // NumberFormatException.
        return amountRaised == null ? 0 : (int) Double.parseDouble(amountRaised);
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    @Override
    public int compareTo(ParticipantInfo other) {
        // Arguments are swapped to sort highest first. Integer.compare avoids the overflow a
        // subtraction could give. Equal amounts compare as 0, so a stable sort keeps their
        // existing order.
        return Integer.compare(other.getAmountRaised(), getAmountRaised());
    }
}
