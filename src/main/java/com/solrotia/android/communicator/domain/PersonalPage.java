/*
 * Plain holder of text and media links, kept on each Event as personalPage.
 */
package com.solrotia.android.communicator.domain;

/** The user's personal fundraising page. */
public class PersonalPage {
    public String title;
    public String body;
    public String photoUrl;
    public String photoCaption;
    public String videoUrl;
}
