package com.ximalaya.ting.android.opensdk.player.service;

import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The player's play list: the tracks, the current index and the play mode, which decides where
 * playback goes when a sound completes or the user skips.
 */
public class XmPlayListControl {

    public enum PlayMode {
        /** Plays the current sound once and stops. */
        PLAY_MODEL_SINGLE,
        /** Repeats the current sound. */
        PLAY_MODEL_SINGLE_LOOP,
        /** Plays the list in order and stops after the last sound. */
        PLAY_MODEL_LIST,
        /** Plays the list in order, from the last sound back to the first. */
        PLAY_MODEL_LIST_LOOP,
        /** Plays a random other sound of the list. */
        PLAY_MODEL_RANDOM
    }

    private final List<Track> mPlayList = new ArrayList<Track>();
    /**
     * -1 means no current sound; the methods here keep it either -1 or a valid index.
     */
    private int mCurrentIndex = -1;
    private PlayMode mPlayMode = PlayMode.PLAY_MODEL_LIST;
    private final Random mRandom = new Random();

    /** Copies tracks (null means none); index becomes current, -1 when it is out of range. */
    public void setPlayList(List<Track> tracks, int index) {
        mPlayList.clear();
        if (tracks != null)
            mPlayList.addAll(tracks);
        // Out of range is not clamped: 3 tracks with index 5 give -1, not 2.
        mCurrentIndex = index >= 0 && index < mPlayList.size() ? index : -1;
    }

    /** The list itself; callers that change it keep the current index valid. */
    public List<Track> getPlayList() {
        return mPlayList;
    }

    public int getPlayListSize() {
        return mPlayList.size();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /** False (nothing changes) when index is out of range. */
    public boolean setCurrentIndex(int index) {
        if (index < 0 || index >= mPlayList.size())
            return false;
        mCurrentIndex = index;
        return true;
    }

    /** Null when index is out of range. */
    public Track getTrack(int index) {
        return index >= 0 && index < mPlayList.size() ? mPlayList.get(index) : null;
    }

    public Track getCurrentTrack() {
        return getTrack(mCurrentIndex);
    }

    public void setPlayMode(PlayMode mode) {
        if (mode != null)
            mPlayMode = mode;
    }

    /**
     * The index to play next, or -1 for none. At completion (auto) the mode decides: single
     * stops, single loop repeats, list goes on and stops at the end, list loop wraps, random
     * picks another sound. A user skip (not auto) moves on in order in the single and list
     * modes, and wraps or picks at random like completion in the others.
     */
    public int getNextIndex(boolean auto) {
        int size = mPlayList.size();
        if (size == 0)
            return -1;
        switch (mPlayMode) {
            case PLAY_MODEL_SINGLE:
                // Completion in single mode stops; a user skip falls through to list order below.
                if (auto)
                    return -1;
                break;
            case PLAY_MODEL_SINGLE_LOOP:
                if (auto)
                    return mCurrentIndex;
                break;
            case PLAY_MODEL_LIST_LOOP:
                // With 4 tracks, current 3 wraps to 0; with no current sound (-1) this gives 0.
                return (mCurrentIndex + 1) % size;
            case PLAY_MODEL_RANDOM:
                return randomIndex();
            default:
                break;
        }
        // Also reached with no current sound (-1), giving index 0.
        return mCurrentIndex + 1 < size ? mCurrentIndex + 1 : -1;
    }

    /** The index a user skip back goes to, or -1 for none. */
    public int getPreIndex() {
        int size = mPlayList.size();
        if (size == 0)
            return -1;
        if (mPlayMode == PlayMode.PLAY_MODEL_LIST_LOOP)
            return (mCurrentIndex - 1 + size) % size;
        if (mPlayMode == PlayMode.PLAY_MODEL_RANDOM)
            return randomIndex();
        // From index 0, or with no current sound, there is no previous sound in these modes.
        return mCurrentIndex > 0 ? mCurrentIndex - 1 : -1;
    }

    /** A random index other than the current one (the current one when it is the only one). */
    private int randomIndex() {
        int size = mPlayList.size();
        // Callers have already ruled out an empty list; nextInt(0) would throw. With no current
        // sound, any index may be picked.
        if (mCurrentIndex < 0)
            return mRandom.nextInt(size);
        if (size == 1)
            return 0;
        // Draws among the size - 1 other slots and steps over the current one, so each other index
        // is equally likely: with 4 tracks and current 1, draws 0, 1 and 2 give 0, 2 and 3.
        int index = mRandom.nextInt(size - 1);
        return index >= mCurrentIndex ? index + 1 : index;
    }

    /** Reverses the list; the current sound stays current. */
    public void permute() {
        Collections.reverse(mPlayList);
        if (mCurrentIndex >= 0)
            mCurrentIndex = mPlayList.size() - 1 - mCurrentIndex;
    }

    /** Adds tracks at the start (front) or the end, keeping the current sound current. */
    public void addTracks(List<Track> tracks, boolean front) {
        if (tracks == null || tracks.isEmpty())
            return;
        if (front) {
            mPlayList.addAll(0, tracks);
            if (mCurrentIndex >= 0)
                mCurrentIndex += tracks.size();
        } else {
            mPlayList.addAll(tracks);
        }
    }

    /**
     * Removes the track at index. The current index follows its sound; when the current sound
     * itself goes, the index stays (the next sound moves into it), within the new size.
     */
    public void removeByIndex(int index) {
        if (index < 0 || index >= mPlayList.size())
            return;
        mPlayList.remove(index);
        // Removing 0 with current 1 gives current 0, still the same sound. Removing the last track
        // while it is current moves back one (size 3, current 2, remove 2 gives 1), and removing
        // the only track gives -1.
        if (index < mCurrentIndex || mCurrentIndex >= mPlayList.size())
            mCurrentIndex--;
    }

    public void reset() {
        mPlayList.clear();
        mCurrentIndex = -1;
    }
}
