// Part of the stand-ins for the highscore services (the server and the phone's built-in one):
// each name's best score, in memory.
package highscores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BestScores {
    private final Map<String, Integer> best = new HashMap<>();

    /** Keeps the name's best score; returns the name's rank, 1 for the best. */
    public synchronized int submit(String name, int score) {
        int own = best.merge(name, score, Math::max);
        int rank = 1;
        for (int other : best.values()) {
            if (other > own) {
                rank++;
            }
        }
        return rank;
    }

    /** The top four names with their best scores, best first. */
    public synchronized List<Map.Entry<String, Integer>> top() {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(best.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        return new ArrayList<>(entries.subList(0, Math.min(4, entries.size())));
    }
}
