/*
 * Describes one layout as a display duration plus its list of blocks, and carries both across
 * Android Parcel boundaries through CREATOR.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Layout implements Parcelable {
    private int duration;
    private List<Block> blocks;

    public Layout(int duration, List<Block> blocks) {
        this.duration = duration;
        this.blocks = blocks;
    }

    /**
     * Reads duration, then blocks, in the exact order writeToParcel writes them; changing one
     * order without the other corrupts the restored object.
     */
    protected Layout(Parcel in) {
        duration = in.readInt();
        blocks = in.createTypedArrayList(Block.CREATOR);
    }

    public static final Creator<Layout> CREATOR = new Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel in) {
            return new Layout(in);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };

    public List<Block> getBlocks() {
        return blocks;
    }

    public int getDuration() {
        return duration;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(duration);
        // writeTypedList on a null list writes a marker that createTypedArrayList reads back as
        // null, so a null block list survives the round trip.
        dest.writeTypedList(blocks);
    }
}
