/*
 * Tests the lobby, MainActivity, and gives GameTest its helpers: launching a phone, clicking by
 * label, draining the main looper, reading a room, and creating or joining one. The in-process
 * database posts every callback to the main looper, so each helper that acts idles before it reads
 * results. Started activities are recorded for the whole application and drained by started().
 * Tests therefore read the Game intents once, and a later drain sees only newer ones.
 */
package com.selriza.guessnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A phone: the app as the launcher starts it, from the manifest's MAIN/LAUNCHER activity. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails at once if the manifest's launcher entry is not MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may match, so an ambiguous label fails the test instead of clicking the
        // wrong view.
        assertEquals(1, found.size());
        return found.get(0);
    }

    static void idle() {
        // Runs only what is due now without moving the clock, so delayed work such as the turn
        // timer keeps waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Room room(String id) {
        // A one-slot array lets the listener hand back its result; the slot stays null when no
        // room exists at the path.
        Room[] room = new Room[1];
        FirebaseDatabase.getInstance().getReference("rooms").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                room[0] = snapshot.getValue(Room.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return room[0];
    }

    /** Host presses create; returns the room id that its popup shows. */
    static String createRoom(MainActivity host) {
        button(host, "Create a room").performClick();
        idle();
        // The new room's id is read from the popup that the click opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.roomNumberTxt)).getText().toString();
    }

    /** The one Game that the phones opened with this server extra; started intents are app-wide. */
    static Intent opened(boolean server) {
        Intent game = null;
        for (Intent intent : started()) {
            assertEquals(Game.class.getName(), intent.getComponent().getClassName());
            // A missing extra gives !server, which never equals server, so only an intent that
            // states the wanted flag counts; assertNull fails on a second one.
            if (intent.getBooleanExtra("server", !server) == server) {
                assertNull(game);
                game = intent;
            }
        }
        return game;
    }

    static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Each call pops an intent, so this empties the record for later calls.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    /** Guest presses join, types the room number and presses the popup's join button. */
    static Dialog joinRoom(MainActivity guest, String id) {
        button(guest, "Join a room").performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.roomNumberTxt)).setText(id);
        popup.findViewById(R.id.roomNumberBtn).performClick();
        idle();
        return popup;
    }

    @Test
    public void startsOnTheLobbyWithItsThreeButtons() {
        MainActivity lobby = launch();
        for (String text : new String[] {"Create a room", "Join a room", "Quit"}) {
            assertTrue(button(lobby, text) instanceof Button);
        }
    }

    @Test
    public void createRoomWaitsForAGuestThenOpensGameAsHost() {
        MainActivity host = launch();
        String closed = createRoom(host);
        assertTrue(closed.matches("[1-9][0-9]{3}"));
        Room waiting = room(closed);
        assertFalse(waiting.status);
        // The concatenation is empty only if all three fields are empty strings; a null field
        // would add "null".
        assertEquals("", waiting.numC + waiting.numS + waiting.role);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.closeBtn).performClick();
        idle();
        assertFalse(popup.isShowing());
        // Closing the popup deleted the waiting room.
        assertNull(room(closed));

        String id = createRoom(host);
        popup = ShadowDialog.getLatestDialog();
        joinRoom(launch(), id);
        assertEquals(id, opened(true).getStringExtra("roomId"));
        assertFalse(popup.isShowing());

        // Every turn writes status true again: a host still listening would open Game again.
        FirebaseDatabase.getInstance().getReference("rooms").child(id).setValue(new Room(id, true, "", "1234", "C"));
        idle();
        // opened() already drained both Game intents, so anything started here came from the write
        // above.
        assertTrue(started().isEmpty());
    }

    @Test
    public void joinRoomOpensGameAsGuestForAnExistingRoomOnly() {
        MainActivity guest = launch();
        // 0999 has a leading zero, which a created id doesn't have.
        Dialog popup = joinRoom(guest, "0999");
        assertEquals("Invalid room number !", ShadowToast.getTextOfLatestToast());
        assertTrue(started().isEmpty());
        assertTrue(popup.isShowing());

        String id = createRoom(launch());
        popup = joinRoom(guest, id);
        assertEquals(id, opened(false).getStringExtra("roomId"));
        assertFalse(popup.isShowing());
        // Joining sets the room's status to true.
        assertTrue(room(id).status);
    }

    @Test
    public void quitFinishesAndExits() {
        MainActivity lobby = launch();
        int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        // checkExit records the status and throws, so System.exit can't end the test JVM;
        // checkPermission allows the rest, so the old manager can be put back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit refused in tests");
            }
        });
        try {
            // The refusal surfaces out of the click.
            assertThrows(RuntimeException.class, () -> button(lobby, "Quit").performClick());
        } finally {
            System.setSecurityManager(before);
        }
        // The throw stops the handler at exit, so isFinishing being true means finish ran before
        // exit.
        assertTrue(lobby.isFinishing());
        assertEquals(0, exit[0]);
    }
}
