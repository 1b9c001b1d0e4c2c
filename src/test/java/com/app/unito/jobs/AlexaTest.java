/*
 * Drives the Alexa screen end to end under Robolectric. Each test links a WaterSystem to the Cloud
 * over BleLink, launches the home activity into the shared `home` field and taps through the
 * screen. `alexa` opens the screen, `credentials` fills the address and password and presses Done,
 * and `done` and `await` advance the looper and real time until a condition holds or the test
 * fails. Cloud.mails gives the code mailed to an address, and Cloud.passwords records the password
 * that was set.
 */
package com.app.unito.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.fragment.AlexaFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Alexa account of a home, its user name from the cloud and its password set with a mailed code. */
@RunWith(RobolectricTestRunner.class)
public class AlexaTest {

    /**
     * Mails and passwords are looked up in the cloud under this address.
     */
    private static final String ADDRESS = "ann@home.example";
    private Activity home;

    @Test
    public void aMailedCodeSetsThePasswordAndTheNameComesBackFromTheCloud() {
        wifiBoardWithItsHome();
        alexa();
        // No password has been set yet, so the cloud has no user name to fill in.
        assertEquals("", field(R.id.tilUsername).getText().toString());
        credentials(ADDRESS, "Secret12");
        assertTrue(Cloud.mails.containsKey(ADDRESS));
        // The code the cloud mailed is typed back, and Done submits it with the credentials.
        field(R.id.tilCode).setText(Cloud.mails.get(ADDRESS));
        done(() -> Screens.dialog() != null);
        assertEquals(home.getString(R.string.alert_passwordset_success), Screens.message());
        assertEquals("Secret12", Cloud.passwords.get(ADDRESS));

        ((android.app.AlertDialog) Screens.dialog()).getButton(BUTTON_NEUTRAL).performClick();
        // The success alert is closed first; reopening the screen makes it ask the cloud again, so
        // the name can only come from there.
        Screens.run(Duration.ofSeconds(1));
        alexa();
        assertEquals(ADDRESS, field(R.id.tilUsername).getText().toString());
    }

    @Test
    public void badCredentialsAreHeldBackAndAWrongCodeSetsNothing() {
        wifiBoardWithItsHome();
        alexa();
        field(R.id.tilUsername).setText("ann.home.example");
        field(R.id.tilUserPassword).setText("Secret12");
        // The condition always holds, so this only lets the form's own checks run; no request is
        // waited for.
        done(() -> true);
        // An address without "@" is refused with the invalid-email error.
        assertEquals(home.getString(R.string.error_invalidemail), layout(R.id.tilUsername).getError());
        field(R.id.tilUsername).setText(ADDRESS);
        // Only the first letter's case differs from the accepted Secret12, yet this password is
        // refused.
        field(R.id.tilUserPassword).setText("secret12");
        done(() -> true);
        assertEquals(home.getString(R.string.error_invalidpassword), layout(R.id.tilUserPassword).getError());
        // Neither refused form made the cloud mail a code.
        assertTrue(Cloud.mails.isEmpty());

        credentials(ADDRESS, "Secret12");
        // Picks a code sure to differ from the mailed one: 111111 if the mail held 000000,
        // otherwise 000000.
        field(R.id.tilCode).setText("000000".equals(Cloud.mails.get(ADDRESS)) ? "111111" : "000000");
        done(() -> Screens.dialog() != null);
        assertEquals(home.getString(R.string.alert_passwordset_fail), Screens.message());
        // A wrong code leaves no password stored for any address.
        assertTrue(Cloud.passwords.isEmpty());
    }

    @Test
    public void inHubModeTheScreenSendsNothingAndDoesNotHang() {
        // This system is reached through its hub, and on this screen nothing is sent to the cloud.
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        home = Screens.launch();
        Screens.connectionSetup(home);
        Screens.connectHub(home, ws.hubName);
        alexa();
        assertTrue(Screens.top(home) instanceof AlexaFragment);
        assertNull(Screens.dialog());
        credentials(ADDRESS, "Secret12");
        // No progress dialog is left waiting after Done.
        assertNull(Screens.dialog());
        assertTrue(Cloud.mails.isEmpty());
    }

    /** A type-40 board whose home the phone registered when it set up the board's Wi-Fi. */
    private void wifiBoardWithItsHome() {
        WaterSystem ws = new WaterSystem();
        ws.name = "UNITOWsInf40";
        // The board has no hub name.
        ws.hubName = null;
        BleLink.install(Cloud.start(ws));
        Screens.remember(ws);
        // Hub token and serial go into preferences before launch so the started app reads them.
        Unito.getInstance().getSharedPreferences().edit().putString("HUB_TOKEN", ws.hubToken).putString("HUB_SERIAL_ID", ws.hubSerial).apply();
        home = Screens.launch();
        Screens.registerHome(ws, null);
        Screens.connectionSetup(home);
    }

    /** Opens the Alexa screen and waits for its user-name lookup. */
    private void alexa() {
        Screens.tap(home, R.id.rl_alexa);
        // Half a second lets the screen start its lookup before `await` waits for its dialog to
        // close.
        Screens.run(Duration.ofMillis(500));
        await(() -> Screens.dialog() == null);
    }

    /** Address and password, Done, and the screen asks for the mailed code. */
    private void credentials(String address, String password) {
        field(R.id.tilUsername).setText(address);
        field(R.id.tilUserPassword).setText(password);
        done(() -> Screens.dialog() == null);
    }

    private void done(BooleanSupplier until) {
        Screens.run(Duration.ofSeconds(1));   // taps within a second of the last one are not taken
        Screens.tap(home, R.id.btnDone);
        // A short run lets the tap's handlers post their work before the wait starts.
        Screens.run(Duration.ofMillis(100));
        await(until);
    }

    private EditText field(int id) {
        return layout(id).getEditText();
    }

    private TextInputLayout layout(int id) {
        return home.findViewById(id);
    }

    /** Runs the app until the condition holds, giving the request's timer and the cloud real time. */
    private static void await(BooleanSupplier condition) {
        // After 1.1 s of real sleep, up to 100 rounds each advance the looper 200 ms and sleep 30
        // ms. A condition still false after about 4.1 s of real time and 20 s of looper time fails
        // the final assertion.
        Screens.sleep(1100);
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Screens.run(Duration.ofMillis(200));
            Screens.sleep(30);
        }
        Screens.run(Duration.ofMillis(200));
        assertTrue(condition.getAsBoolean());
    }
}
