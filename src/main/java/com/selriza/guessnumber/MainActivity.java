/*
 * Pairs two devices through entries under the rooms node before handing each one to Game. The
 * host's createRoom writes a room with a random four-digit id and status false, then waits. A
 * guest's joinRoom finds that waiting room, opens Game as client and sets status to true; the
 * host's listener sees that change and opens Game as server. The roomId and server extras tell
 * Game which room and which side it plays.
 */
package com.selriza.guessnumber;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    private Dialog dialog;
    private DatabaseReference db;
    private String roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dialog = new Dialog(this);
        db = FirebaseDatabase.getInstance().getReference("rooms");

    }

    public void joinRoom(View v){
        dialog.setContentView(R.layout.popup_client);

        EditText roomNumberTxt = dialog.findViewById(R.id.roomNumberTxt);
        Button roomNumberBtn = dialog.findViewById(R.id.roomNumberBtn);
        TextView closeBtn = dialog.findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        roomNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads all rooms once to check that the typed number exists and waits for a guest.
                db.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String room = roomNumberTxt.getText().toString();

                        // Only a room that exists with status false can be joined; a number with
                        // no room, or one whose status is already true, shows the error toast.
                        if (snapshot.child(room).exists() && !snapshot.child(room).getValue(Room.class).status){

                            Intent intent = new Intent(MainActivity.this,Game.class);
                            intent.putExtra("roomId",room);
                            intent.putExtra("server",false);

                            startActivity(intent);
                            dialog.dismiss();

                            // Writing status true with empty secrets and no role is the signal the
                            // host's listener waits for; Game fills in the secrets later.
                            Room r = new Room(room,true,"","","");
                            db.child(room).setValue(r);
                        }else{

                            Toast.makeText(MainActivity.this,"Invalid room number !",Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    public void createRoom(View v){
        // nextInt(9000) returns 0 to 8999, so ids run from 1000 to 9999; if an id is already in
        // use, setValue replaces that room.
        roomId = String.valueOf((new Random()).nextInt(9000)+1000);
        Room room = new Room(roomId,false,"","","");
        db.child(roomId).setValue(room);
        dialog.setContentView(R.layout.popup_server);
        dialog.setCancelable(false);

        TextView roomNumberTxt = dialog.findViewById(R.id.roomNumberTxt);
        roomNumberTxt.setText(roomId);

        // Listens on the whole rooms node but reacts only when this room's status turns true, and
        // removes itself on the first match so Game opens once.
        ValueEventListener waitGuest = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.child(roomId).exists()){
                    Room r = snapshot.child(roomId).getValue(Room.class);

                    if (r.status){
                        Intent intent = new Intent(MainActivity.this,Game.class);
                        intent.putExtra("roomId",roomId);
                        intent.putExtra("server",true);
                        startActivity(intent);
                        dialog.dismiss();

                        db.removeEventListener(this);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        db.addValueEventListener(waitGuest);

        TextView closeBtn = dialog.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling deletes the waiting room and stops listening, so no guest can join it
                // afterwards.
                dialog.dismiss();
                db.child(roomId).removeValue();
                db.removeEventListener(waitGuest);
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    public void Quit(View v){
        // System.exit ends the whole process after this activity finishes.
        finish();
        System.exit(0);
    }
}
