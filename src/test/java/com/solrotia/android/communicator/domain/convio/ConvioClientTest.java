/*
 * Checks ConvioClient end to end against the ConvioStandIn HTTPS server, whose data file supplies
 * the users, events and gifts that the assertions expect. Each test builds a client from a
 * username and password and then lists events, loads one in full, or writes page text or a photo
 * and reads it back through a fresh login. There is one server for the whole JVM, so data a test
 * changes stays changed for later tests.
 */
package com.solrotia.android.communicator.domain.convio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solrotia.android.communicator.domain.Event;
import com.solrotia.android.communicator.domain.ParticipantInfo;
import com.solrotia.android.communicator.stubs.AppTestRunner;
import com.solrotia.android.communicator.stubs.ConvioStandIn;
import com.solrotia.android.communicator.util.Skin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;

@RunWith(AppTestRunner.class)
public class ConvioClientTest {
    private ConvioStandIn standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Returns the same running server on every call, so groupUpdates and edited pages carry
        // over between tests; the group test therefore counts from its own starting size.
        standIn = ConvioStandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Only frId is set before loading, so every other field the assertions read must come from the
     * server; each call logs in again with a new client.
     */
    private Event load(String username, String password, int frId) throws Exception {
        Event event = new TeamraiserEvent();
        event.frId = frId;
        return new ConvioClient(context, username, password).loadEvent(event);
    }

    @Test
    public void listsTheUsersEventsWithUserNameAndAnalyticsId() throws Exception {
        ConvioClient client = new ConvioClient(context, "taylor", "walk2026");
        List<Event> events = client.getEvents();
        assertEquals(2, events.size());
        assertEquals(501, events.get(0).frId);
        assertEquals("Cardio Crew", events.get(0).teamName);
        assertEquals(502, events.get(1).id);
        assertEquals(1001, events.get(1).supporterId);
        assertTrue(new ConvioClient(context, "sam", "cheer2026").getEvents().isEmpty());
        assertEquals("taylor", client.getUsername());
        assertEquals("8e924025a26c584ad4ac6365116e09b852ae6b7016da4c0851e269348d93c228",
                client.getAnalyticsId());
    }

    @Test
    public void loadsTheCaptainsEventInFull() throws Exception {
        Event event = load("taylor", "walk2026", 501);
        assertEquals("Taylor J Reed", event.participantName);
        assertEquals(2, event.donations.size());
        assertEquals("Ana Lopez", event.donations.get(0).donorName);
        assertEquals(25, event.donations.get(1).amount);
        assertEquals(12599, event.personalRaised);
        assertEquals(100000, event.personalGoal);
        assertEquals(12599 + 34000 + 8050, event.teamRaised);
        assertEquals(500000, event.teamGoal);
        assertEquals(8, event.recruitingGoal);
        assertEquals(4, event.teamSize);
        assertEquals("Taylor walks for hearts", event.personalPage.title);
        // No photo is stored for this registration, and the client reports that as an empty string
        // rather than null.
        assertEquals("", event.personalPage.photoUrl);
        assertTrue(event.teamPageUrl.contains("team_id=71"));
        ParticipantInfo self = event.getSelf();
        assertTrue(self.isCaptain);
        assertEquals("taylor.reed@example.org", self.email);
        ParticipantInfo jordan = event.getTeamMember(1002);
        assertFalse(jordan.isCaptain);
        assertEquals(340, jordan.getAmountRaised());
        assertEquals("jordan.park@example.org", jordan.email);
        assertEquals(0, event.getTeamMember(1004).getAmountRaised());
    }

    @Test
    public void aPlainMembersTeamCarriesNoEmails() throws Exception {
        Event event = load("jordan", "jog2026", 501);
        assertEquals(4, event.teamMembers.size());
        for (ParticipantInfo member : event.teamMembers) {
            assertNull(member.email);
        }
    }

    @Test
    public void aWrongPasswordFailsWithConviosMessage() throws Exception {
        try {
            load("taylor", "wrong", 501);
            fail();
        } catch (IOException e) {
            // The message holds the server's errorResponse text followed by its code in
            // parentheses, here code 202 from the failed login.
            assertEquals("Convio Error: Invalid user name or password (202)", e.getMessage());
        }
    }

    @Test
    public void updatesThePersonalPage() throws Exception {
        ConvioClient client = new ConvioClient(context, "morgan", "stride2026");
        Event event = new TeamraiserEvent();
        event.frId = 501;
        event = client.loadEvent(event);
        event.personalPage.title = "Morgan & friends";
        event.personalPage.body = "New page text";
        client.updatePersonalPage(event);
        // Reloading through a new login reads the page back from the server, not from the edited
        // local object.
        Event reloaded = load("morgan", "stride2026", 501);
        assertEquals("Morgan & friends", reloaded.personalPage.title);
        assertEquals("New page text", reloaded.personalPage.body);
    }

    @Test
    public void uploadsAPersonalPhoto() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, (byte) 0xFF, (byte) 0xD9};
        Event event = new TeamraiserEvent();
        event.frId = 501;
        new ConvioClient(context, "casey", "pace2026").uploadPersonalPhoto(event, photo);
        Event reloaded = load("casey", "pace2026", 501);
        // The path is built from the event id, the uploader's consId taken from the session, and
        // the file name that the client sent in the multipart part.
        assertEquals("https://localhost:8443/photos/501/1004/image.jpg", reloaded.personalPage.photoUrl);
        try (InputStream in = new URL(reloaded.personalPage.photoUrl).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void addsTheUserToTheSkinsGroupAtMostOnceAMonth() throws Exception {
        // Skin keeps its settings in a private static Properties, reached here by reflection; the
        // finally block puts back "0" because the change would otherwise outlive this test.
        Properties skin = ReflectionHelpers.getStaticField(Skin.class, "settings");
        skin.setProperty("convioGroupId", "42");
        try {
            int before = standIn.groupUpdates.size();
            ConvioClient client = new ConvioClient(context, "riley", "solo2026");
            List<Event> events = client.getEvents();
            assertEquals(1, events.size());
            assertEquals("", events.get(0).teamName);
            // A second load in the same run must not add the user to the group again, so the count
            // grows by exactly one.
            client.getEvents();
            assertEquals(before + 1, standIn.groupUpdates.size());
            assertEquals("1005:42", standIn.groupUpdates.get(before));
        } finally {
            skin.setProperty("convioGroupId", "0");
        }
    }
}
