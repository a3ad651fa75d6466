package store.aslynx.survival.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Iterative flood-fill. The traversal is bounded in two ways:
 *
 * <ul>
 *   <li>{@code maxNodes} caps how many nodes are visited (the cost ceiling),
 *   </li>
 *   <li>{@code maxResults} caps how many matched nodes are returned.</li>
 * </ul>
 *
 * <p>Because the result list is truncated once the result cap or node cap is
 * reached, the flag {@code truncated} tells the caller whether the fill was
 * actually complete.
 */
public final class FloodFill {

    private FloodFill() {}

    /** Outcome of a bounded flood-fill. */
    public record Result<T>(List<T> matches, int visited, boolean truncated) {}

    /**
     * Collects up to {@code maxResults} nodes connected to (and including)
     * {@code origin} that satisfy {@code accept}, exploring at most {@code
     * maxNodes} nodes via {@code neighbours}.
     */
    public static <T> Result<T> collect(T origin,
                                        int maxNodes,
                                        int maxResults,
                                        Function<T, List<T>> neighbours,
                                        Predicate<T> accept) {
        // The origin counts as a match. A null origin, or one that fails accept, gives an empty
        // result with visited 0 and truncated false.
        List<T> matches = new ArrayList<>();
        if (origin == null) {
            return new Result<>(matches, 0, false);
        }

        Set<T> seen = new HashSet<>();
        Deque<T> queue = new ArrayDeque<>();
        int visited = 0;
        boolean truncated = false;

        if (!accept.test(origin)) {
            return new Result<>(matches, 0, false);
        }
        seen.add(origin);
        queue.add(origin);

        while (!queue.isEmpty()) {
            // A cap of zero or less disables that cap.
            if (maxNodes > 0 && visited >= maxNodes) {
                truncated = true;
                break;
            }
            T node = queue.poll();
            // The node is counted as visited before the result cap is checked. That node is still
            // counted when the result cap then stops the loop.
            visited++;

            // Truncation is only flagged once another accepted node is waiting. If exactly
            // maxResults nodes match and the queue then empties, truncated stays false.
            if (maxResults > 0 && matches.size() >= maxResults) {
                truncated = true;
                break;
            }
            matches.add(node);

            for (T next : neighbours.apply(node)) {
                if (next == null || seen.contains(next)) {
                    continue;
                }
                // A neighbour is marked seen even when accept rejects it, so each node is tested
                // by accept at most once.
                seen.add(next);
                if (accept.test(next)) {
                    queue.add(next);
                }
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the result list.
        return new Result<>(List.copyOf(matches), visited, truncated);
    }
}
