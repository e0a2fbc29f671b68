/*
 * Record stored under rooms; its public fields and empty constructor let Firebase read it back
 * through getValue(Room.class).
 */
package com.selriza.guessnumber;

public class Room {
    public String id;
    public boolean status;
    public String role;
    public String numC ;
    public String numS ;

    public Room(String id, boolean status, String numC, String numS,String role) {
        this.id = id;
        this.status = status;
        this.numC = numC;
        this.numS = numS;
        this.role = role;
    }

    public Room() {
    }
}
