/*
 * Drives two Game activities, host and guest, after they meet in a room through MainActivityTest's
 * lobby helpers. All of them share the in-process database. Setup counts every data source given
 * to a MediaPlayer as a beep and keeps the shadow of the newest player, so tests can check how
 * many beeps played and that the last one was released. Each step goes through enter, which types
 * into a field, clicks a button and idles the main looper so posted database callbacks run before
 * assertions. The timer tests move the looper's clock forward with idleFor.
 */
package com.selriza.guessnumber;

import static com.selriza.guessnumber.MainActivityTest.createRoom;
import static com.selriza.guessnumber.MainActivityTest.idle;
import static com.selriza.guessnumber.MainActivityTest.joinRoom;
import static com.selriza.guessnumber.MainActivityTest.launch;
import static com.selriza.guessnumber.MainActivityTest.room;
import static com.selriza.guessnumber.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Raised by the media info provider each time a MediaPlayer gets a data source, so it counts
     * the app's beeps across the whole test.
     */
    private int beeps;
    /**
     * Set by the create listener to the newest player; its state END means the player was
     * released.
     */
    private ShadowMediaPlayer lastBeep;
    private String id;
    private ActivityController<Game> hostPhone, guestPhone;
    private Game host, guest;

    /** Two phones meet in a room through the lobby; each opens the Game that its lobby started. */
    @Before
    public void openBothPhones() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps++;
            return new ShadowMediaPlayer.MediaInfo();
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastBeep = shadow);
        id = createRoom(launch());
        joinRoom(launch(), id);
        // Both lobbies started a Game. started() drains these intents app-wide, and the server
        // extra, false when missing, tells the host's intent from the guest's.
        for (Intent intent : started()) {
            ActivityController<Game> phone = Robolectric.buildActivity(Game.class, intent).setup();
            if (intent.getBooleanExtra("server", false)) {
                hostPhone = phone;
            } else {
                guestPhone = phone;
            }
        }
        host = hostPhone.get();
        guest = guestPhone.get();
        idle();
    }

    /**
     * Idles after the click so the database callbacks it caused, which are posted to the main
     * looper, have run before the caller asserts.
     */
    private static void enter(Game phone, int field, int button, String text) {
        ((TextView) phone.findViewById(field)).setText(text);
        phone.findViewById(button).performClick();
        idle();
    }

    /**
     * The host sets its number first, so the host holds the first turn in every test that calls
     * this.
     */
    private void setSecrets() {
        enter(host, R.id.myNumberTxt, R.id.myNumberBtn, "1234");
        enter(guest, R.id.myNumberTxt, R.id.myNumberBtn, "5678");
    }

    private static boolean shown(Game phone, int view) {
        return phone.findViewById(view).getVisibility() == View.VISIBLE;
    }

    private static boolean canGuess(Game phone) {
        return phone.findViewById(R.id.guessNumberTxt).isEnabled() && phone.findViewById(R.id.guessNumberBtn).isEnabled();
    }

    private static String text(Dialog popup, int view) {
        return ((TextView) popup.findViewById(view)).getText().toString();
    }

    @Test
    public void setSecretChecksItThenWaitsForTheFriend() {
        // A leading zero is refused, and the phone stays on the entry screen.
        enter(host, R.id.myNumberTxt, R.id.myNumberBtn, "0123");
        assertEquals("Incorrect number (See game rules) !", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(host, R.id.enterMyNumber));

        enter(host, R.id.myNumberTxt, R.id.myNumberBtn, "1234");
        assertFalse(shown(host, R.id.enterMyNumber));
        assertTrue(shown(host, R.id.waitFriend));
        assertEquals("1234", room(id).numS);
        // The guest's write fills numC and leaves the host's numS in place.
        enter(guest, R.id.myNumberTxt, R.id.myNumberBtn, "5678");
        assertEquals("5678", room(id).numC);
        assertEquals("1234", room(id).numS);
    }

    @Test
    public void firstToSetTheirNumberGuessesFirst() {
        setSecrets();
        for (Game phone : new Game[] {host, guest}) {
            assertTrue(shown(phone, R.id.guessNumber));
            assertFalse(shown(phone, R.id.waitFriend));
        }
        assertEquals("Your turn !", ShadowToast.getTextOfLatestToast());
        // One beep marks the first turn once both secrets are in; moving the clock a second then
        // lets that player be released.
        assertEquals(1, beeps);
        assertTrue(canGuess(host));
        assertFalse(canGuess(guest));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, lastBeep.getState());
    }

    @Test
    public void aPhoneThatLeavesNoLongerPlays() {
        setSecrets();
        // The host is destroyed during its own turn. Thirty seconds is enough for timer beeps and
        // a pass, yet the count stays at the one turn beep and the guest never gets the turn.
        hostPhone.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, beeps);
        assertFalse(canGuess(guest));

        // Calling setup again makes a fresh room, but beeps is not reset, so the 2 below is one
        // turn beep per round and nothing more.
        openBothPhones();
        setSecrets();
        guestPhone.destroy();
        // The miss passes the turn to the destroyed guest, which leaves the host unable to guess.
        enter(host, R.id.guessNumberTxt, R.id.guessNumberBtn, "5687");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, beeps);
        assertFalse(canGuess(host));
    }

    @Test
    public void aMissIsScoredOnTheGuessersListAndPassesTheTurn() {
        setSecrets();
        enter(host, R.id.guessNumberTxt, R.id.guessNumberBtn, "12");
        assertEquals("Incorrect number !", ShadowToast.getTextOfLatestToast());

        // Against the guest's 5678, the digits 5 and 6 are in place (2 I), and 8 and 7 are present
        // elsewhere (2 N).
        enter(host, R.id.guessNumberTxt, R.id.guessNumberBtn, "5687");
        assertEquals("", ((TextView) host.findViewById(R.id.guessNumberTxt)).getText().toString());
        ListView list = host.findViewById(R.id.numbersList);
        assertEquals("5687  :  2 I - 2 N", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(0, ((ListView) guest.findViewById(R.id.numbersList)).getCount());
        assertFalse(canGuess(host));
        assertTrue(canGuess(guest));
        assertEquals("Your turn!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRightGuessWinsAndTheOtherPhoneLoses() {
        setSecrets();
        enter(host, R.id.guessNumberTxt, R.id.guessNumberBtn, "5687");
        ((TextView) guest.findViewById(R.id.guessNumberTxt)).setText("1234");
        // There is no idle before this read: the winner's popup exists right after the click,
        // while the host's popup appears only once idle runs the posted work.
        guest.findViewById(R.id.guessNumberBtn).performClick();
        Dialog won = ShadowDialog.getLatestDialog();
        assertEquals("1234", text(won, R.id.num));
        idle();
        Dialog lost = ShadowDialog.getLatestDialog();
        assertEquals("Your friend number is : 5678", text(lost, R.id.num));

        // Closing the loser's popup removes the room and finishes the host; the winner finishes
        // when its own popup is closed.
        lost.findViewById(R.id.closeBtn).performClick();
        idle();
        assertNull(room(id));
        assertTrue(host.isFinishing());
        won.findViewById(R.id.closeBtn).performClick();
        assertTrue(guest.isFinishing());
    }

    @Test
    public void rulesShowThePhonesOwnNumber() {
        setSecrets();
        for (Game phone : new Game[] {host, guest}) {
            phone.findViewById(R.id.rulesBtn).performClick();
            Dialog rules = ShadowDialog.getLatestDialog();
            assertEquals("Your number is : " + (phone == host ? "1234" : "5678"), text(rules, R.id.myNum));
            rules.findViewById(R.id.closeBtn).performClick();
            assertFalse(rules.isShowing());
        }
    }

    @Test
    public void turnTimerCountsDownBeepsAndPassesTheTurn() {
        setSecrets();
        ProgressBar bar = host.findViewById(R.id.progressBar);
        // Twenty of the host's 30 seconds pass. A progress of 33 fits the 10 seconds left out of
        // 30, and a second beep has played by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(33, bar.getProgress());
        assertEquals(2, beeps);
        // The last 10 seconds add 10 beeps. The turn then passes to the guest, and the host's bar
        // is full again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(12, beeps);
        assertFalse(canGuess(host));
        assertEquals(100, bar.getProgress());
        assertTrue(canGuess(guest));
    }

    @Test
    public void numbersAreCheckedAndGuessesScored() {
        // The rejected cases show that test_num needs four digits, no leading zero and no repeated
        // digit.
        assertTrue(host.test_num("1234"));
        for (String bad : new String[] {"123", "12345", "0123", "1123", "1231"}) {
            assertFalse(bad, host.test_num(bad));
        }

        // verify_guess(guess, secret) is true for an exact match, and each miss adds a row to the
        // host's list.
        assertTrue(host.verify_guess("1234", "1234"));
        String[] misses = {"1235", "4321", "1243", "5678"};
        for (String miss : misses) {
            assertFalse(host.verify_guess(miss, "1234"));
        }
        ListView list = host.findViewById(R.id.numbersList);
        // There are four rows for four misses, so the right guess added none.
        assertEquals(4, list.getCount());
        String[] rows = {"1235  :  3 I - 0 N", "4321  :  0 I - 4 N", "1243  :  2 I - 2 N", "5678  :  0 I - 0 N"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], list.getItemAtPosition(i));
        }
    }
}
