// Stand-in for the phone's melody player: play() prints which melody played instead of sounding it.
package com.siemens.mp.game;

public class Melody {
    private final int number;

    public Melody(int number) {
        this.number = number;
    }

    public void play() {
        System.out.println("Melody " + number + " played");
    }
}
