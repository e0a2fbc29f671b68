/*
 * Runs one match of a two-player code-guessing game whose shared state lives in a Firebase
 * Realtime Database room node. Each device first submits a secret four-digit number. After that,
 * the room's role field passes the turn: sendRole rewrites the room with role set to the other
 * side and locks local input, and the room listener then unlocks input and starts a 30-second
 * timer on the device whose turn it is. A correct guess writes status false, which shows the win
 * dialog locally and the lose dialog on the other device.
 */
package com.selriza.guessnumber;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class Game extends AppCompatActivity {

    private LinearLayout enterMyNumberLayout,waitingFriendLayout,guessNumberLayout;
    private EditText myNumber,guessNumber;
    private Button myNumberValidate,guessNumberValidate;
    private DatabaseReference db;
    private ListView numbersList;
    private ArrayAdapter arrayAdapter;
    private ArrayList<String> arrayList ;
    private String roomId;
    /**
     * These hold the client's and the server's secret numbers; every room snapshot overwrites
     * both, so sendRole writes back the pair last seen.
     */
    private String numC = "",numS = "";
    /**
     * True on the device that created the room; it decides which number is ours and which role
     * value means our turn.
     */
    private Boolean server;
    /**
     * Set once the match ends so that the room listener ignores any later writes.
     */
    private Boolean gameOver = false;
    private CountDownTimer cdt;
    private ValueEventListener roomListener;
    /**
     * Remaining turn time in milliseconds; each tick updates it and stop_timer resets it to 30000,
     * so every turn starts with the full 30 seconds.
     */
    private long dur = 30*1000;
    private ProgressBar progressBar;
    private Dialog dialog ;
    private TextView rulesBtn,closeBtn,myNumView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        enterMyNumberLayout = findViewById(R.id.enterMyNumber);
        waitingFriendLayout = findViewById(R.id.waitFriend);
        guessNumberLayout = findViewById(R.id.guessNumber);
        progressBar = findViewById(R.id.progressBar);
        arrayList = new ArrayList<>();
        dialog = new Dialog(this);

        rulesBtn = findViewById(R.id.rulesBtn);
        rulesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.setContentView(R.layout.popup_rules);
                myNumView = dialog.findViewById(R.id.myNum);

                String num = "";
                // The rules popup reminds the player of their own secret, unlike lose and win,
                // which show the opponent's.
                if (server){
                    num = numS;
                }else{
                    num=numC;
                }

                myNumView.setText("Your number is : "+num);

                closeBtn = dialog.findViewById(R.id.closeBtn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });

        roomId = getIntent().getStringExtra("roomId");
        server = getIntent().getBooleanExtra("server",false);

        db = FirebaseDatabase.getInstance().getReference("rooms").child(roomId);

        numbersList = findViewById(R.id.numbersList);
        arrayAdapter = new ArrayAdapter(this,R.layout.list_view_row,arrayList);
        numbersList.setAdapter(arrayAdapter);

        myNumber = findViewById(R.id.myNumberTxt);
        myNumberValidate = findViewById(R.id.myNumberBtn);

        guessNumber = findViewById(R.id.guessNumberTxt);
        guessNumberValidate = findViewById(R.id.guessNumberBtn);

        myNumberValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String myNum = myNumber.getText().toString();

                if (test_num(myNum)){

                    enterMyNumberLayout.setVisibility(View.GONE);
                    waitingFriendLayout.setVisibility(View.VISIBLE);

                    // Whoever submits second hands the first turn to the other. If the server
                    // submits first, it writes role C while numC is still empty, so nothing
                    // starts; when the client then submits, it writes role S with both numbers
                    // set, and the server's listener starts its turn.
                    if (server)
                        numS = myNum;
                    else
                        numC = myNum;

                    sendRole();

                }else{
                    Toast.makeText(Game.this,"Incorrect number (See game rules) !",Toast.LENGTH_LONG).show();
                }

            }
        });


        // Fires on both devices for every write to the room. Once gameOver is set, it ignores all
        // changes. onDestroy removes it.
        roomListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (!gameOver){
                    if (snapshot.exists()){
                        Room r = snapshot.getValue(Room.class);

                        numC = r.numC;
                        numS = r.numS;

                        // The guessing panel appears only once both secrets are in the room.
                        if (!numC.equals("") && !numS.equals("")){

                            guessNumberLayout.setVisibility(View.VISIBLE);
                            waitingFriendLayout.setVisibility(View.GONE);

                        }

                        // Here status false means the match has ended; the device that did not
                        // guess right still has gameOver unset, so it deletes the room and shows
                        // the lose dialog.
                        if (!r.status) {
                            gameOver = true;
                            db.removeValue();
                            lose();
                        }

                        // Role S is the server's turn and role C the client's, and a turn starts
                        // only once both secrets exist.
                        if (r.role.equals("S") && !numC.equals("") && !numS.equals("") && server){
                            Toast.makeText(Game.this,"Your turn !",Toast.LENGTH_LONG).show();
                            bip_role();
                            start_timer();
                            guessNumberValidate.setEnabled(true);
                            guessNumber.setEnabled(true);
                        }

                        if (r.role.equals("C") && !numS.equals("") && !numC.equals("") && !server){
                            Toast.makeText(Game.this,"Your turn!",Toast.LENGTH_SHORT).show();
                            bip_role();
                            start_timer();
                            guessNumberValidate.setEnabled(true);
                            guessNumber.setEnabled(true);
                        }

                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        db.addValueEventListener(roomListener);

        guessNumberValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String guessNum = guessNumber.getText().toString();

                // A valid guess ends our turn: the timer stops and input locks before the result
                // is checked.
                if (test_num(guessNum)){

                    guessNumber.setText("");
                    stop_timer();

                    if (server){
                        // The server guesses the client's number and the client guesses the
                        // server's. A hit writes status false so the opponent's listener runs
                        // lose; a miss logs the score and passes the turn.
                        if (verify_guess(guessNum, numC)){

                            Room room = new Room(roomId,false,numC,numS,"");
                            db.setValue(room);
                            gameOver = true;
                            win();
                        }else{
                            sendRole();
                        }
                    }else{
                        if (verify_guess(guessNum, numS)){

                            Room room = new Room(roomId,false,numC,numS,"");
                            db.setValue(room);
                            gameOver = true;
                            win();
                        }else{
                            sendRole();
                        }
                    }

                }else {
                    Toast.makeText(Game.this, "Incorrect number !", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A device that left the game no longer acts on the room or passes turns.
        db.removeEventListener(roomListener);
        // cdt is still null if no turn was ever started on this device.
        if (cdt != null)
            cdt.cancel();
    }

    boolean verify_guess(String num1, String num2){

        if (num1.equals(num2)){
            return true;
        }else{

            int score_I = 0;

            for (int i = 0;i<4;i++){
                if (num1.substring(i,i+1).equals(num2.substring(i,i+1))){
                    score_I++;
                }
            }

            int score_N = 0;

            // Counts every matching pair with different positions; when both numbers passed
            // test_num, each digit matches at most one place, so N is at most 4 minus I.
            for (int i =0;i<4;i++){
                for (int j=0;j<4;j++){
                    if (i!=j && num1.substring(i,i+1).equals(num2.substring(j,j+1))){
                        score_N++;
                    }
                }
            }

            String result = num1 + "  :  " + score_I + " I" + " - " + score_N + " N";

            arrayList.add(result);
            arrayAdapter.notifyDataSetChanged();

            return false;
        }

    }

    /**
     * Accepts exactly four characters with no leading '0' and no repeated character; for example,
     * 1023 passes, while 0123 and 1123 fail.
     */
    boolean test_num(String num){

        if (num.length()!=4){
            return false;
        }

        if (num.substring(0,1).equals("0")){
            return false;
        }

        for (int i =0;i<4;i++){
            for (int j =i+1;j<4;j++){
                if (num.substring(i,i+1).equals(num.substring(j,j+1))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts down from dur in one-second ticks. Progress is the remaining milliseconds divided by
     * 300, so 30000 shows 100 and 9000 shows 30. With 10 seconds or less left, each tick also
     * beeps. When time runs out, the turn passes to the other side without a guess.
     */
    public void start_timer(){

        cdt = new CountDownTimer(dur,1000) {
            @Override
            public void onTick(long l) {

                dur = l;

                if (dur <=10000){
                    progressBar.setProgress(Math.round(dur/300));
                    bip_role();
                }else{
                    progressBar.setProgress(Math.round(dur/300));
                }
            }

            @Override
            public void onFinish() {
                sendRole();
                stop_timer();
            }
        }.start();

    }

    /**
     * Needs start_timer to have run, since cdt is cancelled without a null check. It locks input
     * and restores the full bar and duration for the next turn.
     */
    public void stop_timer(){
        cdt.cancel();
        guessNumberValidate.setEnabled(false);
        guessNumber.setEnabled(false);
        progressBar.setProgress(100);
        dur = 30000;
    }

    /**
     * A non-cancellable dialog reveals the opponent's secret; closing it deletes the room and
     * finishes the activity.
     */
    public void lose(){
        dialog.setContentView(R.layout.popup_lose);
        dialog.setCancelable(false);

        closeBtn = dialog.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.removeValue();
                dialog.dismiss();
                finish();
            }
        });

        myNumView = dialog.findViewById(R.id.num);

        String num = "";
        if (server){
            num = numC;
        }else{
            num=numS;
        }

        myNumView.setText("Your friend number is : "+num);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Shows the opponent's secret; the loser's device deletes the room when its listener sees
     * status false.
     */
    public void win(){
        dialog.setContentView(R.layout.popup_winner);
        dialog.setCancelable(false);

        closeBtn = dialog.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        myNumView = dialog.findViewById(R.id.num);

        String num = "";
        if (server){
            num = numC;
        }else{
            num=numS;
        }

        myNumView.setText(num);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    /**
     * Each beep gets its own MediaPlayer, released when its playback completes, so overlapping
     * beeps never share a player.
     */
    public void bip_role(){
        MediaPlayer bipMp = MediaPlayer.create(Game.this,R.raw.bip);
        bipMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        bipMp.start();
    }

    /**
     * Hands the turn to the opponent by rewriting the whole room with status true, both known
     * secrets and the other side's role. Local input then stays locked until the listener grants a
     * turn again.
     */
    public void sendRole(){
        String role = "";

        if (server){
            role = "C";
        }else{
            role = "S";
        }

        Room room = new Room(roomId,true,numC,numS,role);
        db.setValue(room);
        guessNumberValidate.setEnabled(false);
        guessNumber.setEnabled(false);
    }
}
