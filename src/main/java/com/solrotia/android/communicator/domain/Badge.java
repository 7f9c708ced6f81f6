/*
 * Plain holder for one badge that TeamChallengeLoader parses from the team-challenge service's
 * JSON.
 */
package com.solrotia.android.communicator.domain;

/** A team-challenge badge; level 0 means not yet earned. */
public class Badge {
    public String type;
    public int level;
    public String title;
    public String description;
    public String imageUrl;
}
