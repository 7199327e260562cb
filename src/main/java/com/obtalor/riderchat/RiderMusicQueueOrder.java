/*
 * Reshuffles a queue with the active track pinned first, and makes sure the waiting order changes.
 */
package com.obtalor.riderchat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class RiderMusicQueueOrder {
    private RiderMusicQueueOrder() {}

    static List<String> shuffle(List<String> current, String activeKey, Random random) {
        List<String> waiting = new ArrayList<>(current);
        boolean removedActive = waiting.remove(activeKey);
        // Returns null when fewer than two tracks wait, for example [a, b] with a active.
        if (waiting.size() < 2) return null;

        List<String> beforeShuffle = new ArrayList<>(waiting);
        Collections.shuffle(waiting, random);
        // An unchanged shuffle is rotated, so [x, y, z] becomes [z, x, y].
        if (waiting.equals(beforeShuffle)) Collections.rotate(waiting, 1);

        List<String> result = new ArrayList<>(current.size());
        if (removedActive) result.add(activeKey);
        result.addAll(waiting);
        return result;
    }
}
