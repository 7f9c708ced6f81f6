/*
 * Plain template record. TeamChallengeLoader parses the enum fields with valueOf, so the names the
 * service sends must match these constants exactly, in upper case.
 */
package com.solrotia.android.communicator.domain;

/** A message template of the event; "<BADGE>" in it stands for a badge's title. */
public class Message {
    public enum Channel { EMAIL, SMS }

    public enum Purpose { ENCOURAGE, CONGRATULATE }

    public enum Trigger { NONE }

    public Channel channel;
    public Purpose purpose;
    public Trigger trigger;
    public String subject;
    public String body;
}
