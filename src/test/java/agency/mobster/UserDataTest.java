/*
 * Checks the user data builder returned by Mobster.newUserData. Each setter adds one parameter,
 * and send issues a single GET to ud/app that carries the app id. One test reads every parameter
 * back from that request; the other shows that send makes no request while no app id is set.
 */
package agency.mobster;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;

import java.util.GregorianCalendar;

/** J2: user data goes to the stand-in as one GET with the parameters set. */
public class UserDataTest extends AdTestBase {

    @Test
    public void sendReachesTheServerWithTheParametersSet() throws Exception {
        Mobster.newUserData(activity).setSex(Mobster.UserDataSender.FEMALE)
                .setBirthDate(new GregorianCalendar(1990, 4, 17).getTime()).setAge(30)
                .setInterests("music", "sport").setCountry("DE").setCity("Berlin").setLanguage("de").send();

        Uri request = hit("ud/app");
        assertEquals("app-7", request.getQueryParameter("appid"));
        // FEMALE is sent as 1.
        assertEquals("1", request.getQueryParameter("sex"));
        // GregorianCalendar counts months from 0, so month 4 is May and the date goes out as
        // 1990-05-17.
        assertEquals("1990-05-17", request.getQueryParameter("bdate"));
        assertEquals("30", request.getQueryParameter("age"));
        // Multiple interests are joined with commas.
        assertEquals("music,sport", request.getQueryParameter("interests"));
        assertEquals("DE", request.getQueryParameter("country"));
        assertEquals("Berlin", request.getQueryParameter("city"));
        assertEquals("de", request.getQueryParameter("lang"));
    }

    @Test
    public void nothingIsSentWithoutAnAppId() throws Exception {
        // appId is cleared directly, so the first send runs with no id at all.
        Mobster.appId = null;
        Mobster.newUserData(activity).setAge(30).send();
        Mobster.init(activity, "app-8");
        Mobster.newUserData(activity).setAge(31).send();

        assertEquals("31", hit("ud/app").getQueryParameter("age"));
        // The wait gives a stray first send time to arrive; the count then shows that only the age
        // 31 request reached the server.
        Thread.sleep(300);
        assertEquals(1, server.requests("ud/app").size());
    }
}
