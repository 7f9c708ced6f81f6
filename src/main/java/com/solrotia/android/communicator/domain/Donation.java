/*
 * Plain data holder with public fields and no logic of its own.
 */
package com.solrotia.android.communicator.domain;

/** A gift to the user; amount in whole dollars, date in milliseconds. */
public class Donation {
    public String donorName;
    public String email;
    public int amount;
    public String message;
    public int status;
    public long date;
}
