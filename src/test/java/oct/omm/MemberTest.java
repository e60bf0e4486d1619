/*
 * Integration tests for members against a live pool: values of each attribute type, required and
 * single-unique constraints, renaming, passwords, migration, raw bytes and images, and the
 * registered-user limit. Each test builds its own attributes, organizations and members under
 * fresh names from unique, so tests share no rows. All work starts from the admin session; login
 * opens a second session as a member to check what that member may do for itself. Values are set
 * with a trailing flag, and the read-backs after a true call also expect the values set earlier
 * with false.
 */
package oct.omm;

import static oct.omm.SessionTest.admin;
import static oct.omm.SessionTest.unique;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsAuthorization;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsUtil;

/** Issue 3: members, their values, passwords, names, images and the licence limit. */
public class MemberTest {

    /** A new attribute of the given type and constraint; returns its name. */
    static String att(OmsSession s, int type, int constraint) throws OmsException {
        // The name comes from unique, so attributes made by earlier runs or other tests never
        // collide.
        String name = unique("a");
        new OmsAttribDef(s).create(name, type, constraint);
        return name;
    }

    /** A new organization holding the given attributes (the first one required if asked). */
    static OmsOrganization org(OmsSession s, int type, boolean firstRequired, String... atts) throws OmsException {
        String name = unique("m");
        new OmsOrganization(s).create(name, type);
        OmsOrganization org = new OmsOrganization(s, name);
        // Only index 0 can be made required, and only when firstRequired is set; every other
        // attribute is optional.
        for (int i = 0; i < atts.length; i++)
            org.addAttribute(new OmsAttribDef(s, atts[i]), 0, null, firstRequired && i == 0);
        // The organization is loaded again after the additions instead of returning org, so
        // callers get an object read after its attributes were added.
        return new OmsOrganization(s, name);
    }

    /**
     * Connects through the "OmmPool" pool; the caller owns the session and disconnects it when it
     * matters.
     */
    static OmsSession login(String org, String user, String pw) throws OmsException {
        OmsSession s = new OmsSession();
        s.connect("OmmPool", org, user, pw);
        return s;
    }

    /**
     * Four types with mixed constraints; the integer is the one made required, because org is
     * called with firstRequired true.
     */
    @Test
    public void valuesOfEveryTypeAndRequiredAttribute() throws Exception {
        OmsSession s = admin();
        String i = att(s, OmsAttribDef.OMS_INT, OmsAttribDef.OMS_SINGLE_UNIQUE);
        String f = att(s, OmsAttribDef.OMS_FLOAT, OmsAttribDef.OMS_SINGLE);
        String t = att(s, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_MULTIPLE);
        String d = att(s, OmsAttribDef.OMS_DATE, OmsAttribDef.OMS_SINGLE_UNIQUE);
        OmsOrganization org = org(s, 0, true, i, f, t, d);
        OmsMember m = new OmsMember(s);
        m.create(org, "ann", "pw");
        // Whole seconds only, so the date read back can be compared with assertEquals.
        java.util.Date when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 14:05:30");
        m.setIntAttrib(i, 7, false);
        m.setFloatAttrib(f, 2.5, false);
        m.addValueToList(t, "red;blue");
        m.setDateAttrib(d, when, true);

        OmsMember back = new OmsMember(s, org, "ann");
        assertEquals(7, back.getIntValue(i));
        assertEquals(2.5, back.getFloatValue(f), 0);
        assertEquals(2, back.getValListByAttrib(t).size());
        assertTrue(back.getTrimmedStringValue(t).contains("blue"));
        assertEquals(when, back.getDateValue(d));

        // a member setting its own values must give the required one
        OmsSession ann = login(org.getName(), "ann", "pw");
        // A session opened as the member itself, so the required check runs for a member editing
        // its own values rather than for the admin.
        OmsMember self = new OmsMember(ann, new OmsOrganization(ann, org.getName()), "ann");
        self.setValListByAttrib(i, null, false);
        try {
            self.setFloatAttrib(f, 1.5, true);
            fail("required attribute left out was accepted");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(i));
        }
        self.setIntAttrib(i, 8, true);
        assertEquals(8, new OmsMember(s, org, "ann").getIntValue(i));
    }

    @Test
    public void duplicateUniqueValueIsRefusedAndPoolStaysUsable() throws Exception {
        OmsSession s = admin();
        String code = att(s, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE_UNIQUE);
        String day = att(s, OmsAttribDef.OMS_DATE, OmsAttribDef.OMS_SINGLE_UNIQUE);
        OmsOrganization org = org(s, 0, false, code, day);
        new OmsMember(s).create(org, "one", "pw");
        new OmsMember(s).create(org, "two", "pw");
        // A fixed instant shared by both members so the date attribute collides on the last round.
        java.util.Date when = new java.util.Date(1700000000000L);
        OmsMember one = new OmsMember(s, org, "one");
        one.setStringAttrib(code, "O'X1", false);
        one.setDateAttrib(day, when, true);
        OmsMember two = new OmsMember(s, org, "two");
        // Three refusals in a row check the pool still works after failed writes: rounds 0 and 1
        // repeat the quoted string "O'X1", round 2 passes the string "X2" and fails on the date
        // equal to one's.
        for (int k = 0; k < 3; k++) {
            try {
                two.setStringAttrib(code, k < 2 ? "O'X1" : "X2", false);
                two.setDateAttrib(day, k < 2 ? new java.util.Date(1600000000000L) : when, true);
                fail("duplicate single-unique value accepted");
            } catch (OmsException expected) {
            }
        }
        // A date no other member holds; the check below shows "X2", set with false in round 2,
        // survived the refused date write and is stored with this call.
        two.setDateAttrib(day, new java.util.Date(1600000000000L), true);
        assertEquals("X2", new OmsMember(s, new OmsOrganization(s, org.getName()), "two").getStringValue(code));
    }

    @Test
    public void refusedUniqueUpdateKeepsTheMembersValues() throws Exception {
        OmsSession s = admin();
        String i = att(s, OmsAttribDef.OMS_INT, OmsAttribDef.OMS_SINGLE);
        String f = att(s, OmsAttribDef.OMS_FLOAT, OmsAttribDef.OMS_SINGLE);
        String code = att(s, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE_UNIQUE);
        OmsOrganization org = org(s, 0, false, i, f, code);
        new OmsMember(s).create(org, "al", "pw");
        new OmsMember(s).create(org, "bo", "pw");
        // al takes "A1" first, so bo's later attempt to use it is the duplicate.
        new OmsMember(s, org, "al").setStringAttrib(code, "A1", true);
        OmsMember bo = new OmsMember(s, org, "bo");
        bo.setIntAttrib(i, 5, false);
        bo.setFloatAttrib(f, 1.5, false);
        bo.setStringAttrib(code, "B1", true);
        // The refused update must leave the int, float and code bo already had, checked after a
        // fresh load.
        try {
            new OmsMember(s, org, "bo").setStringAttrib(code, "A1", true);
            fail("duplicate single-unique value accepted");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Single Unique"));
        }
        OmsMember back = new OmsMember(s, org, "bo");
        assertEquals(5, back.getIntValue(i));
        assertEquals(1.5, back.getFloatValue(f), 0);
        assertEquals("B1", back.getStringValue(code));
        // After the refusal bo can still be written normally.
        back.setIntAttrib(i, 6, true);
        assertEquals(6, new OmsMember(s, org, "bo").getIntValue(i));
    }

    @Test
    public void renamePasswordsAndInactive() throws Exception {
        OmsSession s = admin();
        OmsOrganization org = org(s, 0, false);
        OmsMember m = new OmsMember(s);
        // create returns the member id, which must survive the rename unchanged.
        int id = m.create(org, "carl", "p1");
        m.setNewName("carl2");
        assertEquals(id, OmsMember.getIdByName(s, org.getId(), "carl2"));
        // Changing the password needs the old one; the login right after proves "p2" works.
        m.setPassword("p1", "p2");
        login(org.getName(), "carl2", "p2").disconnect();
        // The same change made through OmsAuthorization, once from the admin session and once from
        // the member's own session.
        OmsAuthorization.setPassword(s, m, "p2", "p3");
        OmsSession carl = login(org.getName(), "carl2", "p3");
        OmsAuthorization.setPassword(carl, new OmsMember(carl, new OmsOrganization(carl, org.getName()), "carl2"), "p3", "p4");
        login(org.getName(), "carl2", "p4").disconnect();
        // The returned temporary password works for login as is.
        String temp = m.setGetTempPassword();
        login(org.getName(), "carl2", temp).disconnect();
        assertFalse(m.isInactive());
        m.setInactive();
        assertTrue(m.isInactive());

        // issue 29: made without a password, the word null is no password and an empty old one sets it
        OmsMember dee = new OmsMember(s);
        // A member made with a null password: the literal word "null" must not log in, and
        // setPassword with an empty old password sets the first real one.
        dee.create(org, "dee", null);
        try {
            login(org.getName(), "dee", "null");
            fail("the word null logged in");
        } catch (OmsException expected) {
        }
        dee.setPassword("", "d1");
        login(org.getName(), "dee", "d1").disconnect();
    }

    @Test
    public void lookupsMigrateAndDelete() throws Exception {
        OmsSession s = admin();
        String city = att(s, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        String pic = att(s, OmsAttribDef.OMS_RAW, OmsAttribDef.OMS_SINGLE);
        // Both organizations are built with the same two attributes, and the checks after the move
        // read them through the target.
        OmsOrganization from = org(s, 0, false, city, pic);
        OmsOrganization to = org(s, 0, false, city, pic);
        OmsMember m = new OmsMember(s);
        int id = m.create(from, "dora", "pw");
        m.setStringAttrib(city, "Rome", true);
        m.setRaw(pic, new byte[] {1, 2, 3});
        assertEquals("dora", OmsMember.getNameById(s, id));
        assertEquals(id, OmsMember.getIdByName(s, from.getId(), "dora"));

        // The member keeps its id, so it is loaded again by id; getIdByName gives -1 for a name
        // the organization no longer holds.
        m.migrate(to);
        OmsMember moved = new OmsMember(s, id);
        assertEquals(to.getId(), moved.getOrgId());
        assertEquals("Rome", moved.getStringValue(city));
        assertArrayEquals(new byte[] {1, 2, 3}, moved.getRaw(pic));
        assertEquals(-1, OmsMember.getIdByName(s, from.getId(), "dora"));

        moved.delete();
        assertEquals(-1, OmsMember.getIdByName(s, to.getId(), "dora"));
    }

    @Test
    public void rawValuesAndImages() throws Exception {
        OmsSession s = admin();
        String raw = att(s, OmsAttribDef.OMS_RAW, OmsAttribDef.OMS_SINGLE);
        String pic = att(s, OmsAttribDef.OMS_RAW, OmsAttribDef.OMS_SINGLE);
        OmsOrganization org = org(s, 0, false, raw, pic);
        OmsMember m = new OmsMember(s);
        m.create(org, "eve", "pw");
        // Zero, 0xff, quote, backslash and line-feed bytes, all of which must round-trip
        // unchanged.
        byte[] bytes = {0, 1, (byte) 0xff, '\'', '\\', 10};
        m.setRaw(raw, bytes);
        assertArrayEquals(bytes, m.getRaw(raw));

        // Random pixels from a fixed seed compress poorly, so the PNG is large and the same on
        // every run.
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(3);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                img.setRGB(x, y, r.nextInt());
        File png = new File("target", unique("img") + ".png");
        ImageIO.write(img, "png", png);
        byte[] file = Files.readAllBytes(png.toPath());
        // The image must be larger than 65536 bytes so the stored file is not a small one.
        assertTrue(file.length > 65536);
        m.setImage(pic, png.getPath());
        assertArrayEquals(file, new OmsMember(s, org, "eve").getRaw(pic));
        new OmsMember(s).create(org, "fay", "pw");
        try {
            // A member with no image gives OmsNotFoundException rather than an empty name.
            new OmsMember(s, org, "fay").getImage(pic);
            fail("image of a member without one was found");
        } catch (OmsNotFoundException expected) {
        }
        String name = m.getImage(pic);
        // getImage returns a file name that is resolved under the IMAGE_DIR setting of "omm" and
        // must hold the same bytes as the source file.
        assertArrayEquals(file, Files.readAllBytes(new File(OmsUtil.getPropKey("omm", "IMAGE_DIR"), name).toPath()));
    }

    @Test
    public void licenceLimitsActiveMembersOfType0Only() throws Exception {
        OmsSession s = admin();
        OmsOrganization limited = org(s, 0, false);
        OmsOrganization free = org(s, 1, false);
        OmsMember first = new OmsMember(s);
        first.create(limited, "u0", "pw");
        // Starting at 1 because u0 is already made above: this fills the limited organization with
        // MAX_REG_USER members in total.
        for (int k = 1; k < OmsSession.MAX_REG_USER; k++)
            new OmsMember(s).create(limited, "u" + k, "pw");
        // MAX_REG_USER + 1 members in the type 1 organization, one past the limit, all accepted.
        for (int k = 0; k <= OmsSession.MAX_REG_USER; k++)
            new OmsMember(s).create(free, "u" + k, "pw");
        // One more active member in the type 0 organization is refused, with the count 50 in the
        // message.
        try {
            new OmsMember(s).create(limited, "extra", "pw");
            fail("member past the licence limit was created");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(
                "maximum number of registered users (50) allowed in the software license"));
        }
        // An inactive member no longer counts, so exactly one slot opens: extra fits and extra2 is
        // refused again.
        first.setInactive();
        new OmsMember(s).create(limited, "extra", "pw");
        try {
            new OmsMember(s).create(limited, "extra2", "pw");
            fail("member past the licence limit was created");
        } catch (OmsException expected) {
        }
    }

    /** Issue 31, find 17: a member gets a temporary password for itself only; the super user for anyone. */
    @Test
    public void temporaryPasswordOfAnotherMemberOnlyForTheSuperUser() throws Exception {
        // tara may not get tom's temporary password, and the refusal leaves tom's password "po"
        // working; tara gets her own, and the admin gets tom's.
        OmsSession s = admin();
        OmsOrganization org = org(s, 0, false);
        new OmsMember(s).create(org, "tara", "pt");
        new OmsMember(s).create(org, "tom", "po");
        OmsSession tara = login(org.getName(), "tara", "pt");
        OmsOrganization seen = new OmsOrganization(tara, org.getName());
        try {
            new OmsMember(tara, seen, "tom").setGetTempPassword();
            fail("a member got another member's temporary password");
        } catch (OmsException expected) {
        }
        login(org.getName(), "tom", "po").disconnect();
        String own = new OmsMember(tara, seen, "tara").setGetTempPassword();
        tara.disconnect();
        login(org.getName(), "tara", own).disconnect();
        login(org.getName(), "tom", new OmsMember(s, org, "tom").setGetTempPassword()).disconnect();
    }
}
