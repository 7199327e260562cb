/*
 * Turns a picked number into a call to RiderNotesController.noteChoice. Each instance binds one
 * note's owner, id, text, index, redraw callback and voice flag, so the handler gets them together
 * with the choice.
 */
package com.obtalor.riderchat;

import java.util.function.IntConsumer;

public final class RiderNoteChoice implements IntConsumer {
    public final RiderNotesController notes;
    public final String owner;
    public final long id;
    public final String text;
    public final int index;
    public final Runnable redraw;
    public final boolean voice;

    public RiderNoteChoice(RiderNotesController notes, String owner, long id,
            String text, int index, Runnable redraw, boolean voice) {
        this.notes = notes;
        this.owner = owner;
        this.id = id;
        this.text = text;
        this.index = index;
        this.redraw = redraw;
        this.voice = voice;
    }

    @Override
    public final void accept(int choice) {
        // The choice goes last, after the seven bound values in field order, and every call on one
        // instance reuses the same bound values.
        RiderNotesController.noteChoice(this.notes, this.owner, this.id, this.text, this.index, this.redraw, this.voice, choice);
    }
}
