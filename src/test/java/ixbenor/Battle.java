/*
 * run() builds a Robocode home, starts an engine, listens to the battle's events and returns a
 * Result. The listener gathers the sorted results, the console output per robot, warning and error
 * lines, and the distance the bot travelled, summed from its per-turn positions. Results are
 * stored in one-element arrays, because the anonymous listener can only assign through an
 * effectively final reference. The engine is closed even when the battle throws.
 */
package ixbenor;

// Test-side helper: a real headless Robocode battle of ixbenor.Bot, for JUnit tests (run) and for
// `mvn -q test-compile exec:exec` (main). Needs the JVM flags in the pom. Home: target/robocode-home.

import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.IRobotSnapshot;

public final class Battle {
    public static final String BOT = "ixbenor.Bot*"; // development version's name in results and output
    /**
     * The path is made absolute before it is handed to the engine.
     */
    static final Path HOME = Paths.get("target/robocode-home").toAbsolutePath();

    /** Results by score (place = index + 1, not getRank()), console output per robot, engine warnings/errors,
     *  and how far ixbenor.Bot drove. */
    public record Result(BattleResults[] results, Map<String, String> output, String messages, double travelled) {
        /**
         * Empty when the bot printed nothing.
         */
        public String botOutput() { return output.getOrDefault(BOT, ""); }
        public String table() {
            StringBuilder sb = new StringBuilder("rank name                      score  bullet survival firsts\n");
            // Places are counted from the sorted order, starting at 1.
            int i = 0;
            for (BattleResults r : results) sb.append(String.format("%-4d %-24s %6d %7d %8d %6d%n", ++i,
                    r.getTeamLeaderName(), r.getScore(), r.getBulletDamage(), r.getSurvival(), r.getFirsts()));
            return sb.toString();
        }
    }

    /** ixbenor.Bot against comma-separated opponents, e.g. "sample.Walls,sample.SpinBot". */
    public static Result run(String opponents, int rounds) throws Exception {
        String robots = BOT + "," + opponents;
        // The home is prepared before the engine is built on it.
        setUpHome();
        RobocodeEngine engine = new RobocodeEngine(HOME.toFile());
        try {
            RobotSpecification[] specs = engine.getLocalRepository(robots);
            // The engine returns only the robots it found. "sample.Walls,sample.SpinBot" needs 3
            // specifications including the bot, and getting fewer stops the test.
            if (specs.length != robots.split(",").length) throw new IllegalStateException("robots not found: " + robots);
            Map<String, String> output = new LinkedHashMap<>();
            StringBuilder messages = new StringBuilder();
            BattleResults[][] results = {new BattleResults[0]};
            // The last position starts as NaN. hypot with NaN is NaN, which fails the step test,
            // so the first position adds no distance.
            double[] path = {0, Double.NaN, Double.NaN}; // distance, last x, last y
            engine.addBattleListener(new BattleAdaptor() {
                public void onBattleCompleted(BattleCompletedEvent e) { results[0] = e.getSortedResults(); }
                public void onBattleMessage(BattleMessageEvent e) {
                    // Only lines starting with "Warning" are kept, and assertNoFault expects none.
                    e.getMessage().lines().filter(l -> l.startsWith("Warning")).forEach(l -> messages.append(l + "\n"));
                }
                public void onBattleError(BattleErrorEvent e) { messages.append("ERROR: " + e.getError() + "\n"); }
                public void onTurnEnded(TurnEndedEvent e) {
                    for (IRobotSnapshot r : e.getTurnSnapshot().getRobots()) {
                        if (r.getOutputStreamSnapshot() != null)
                            output.merge(r.getName(), r.getOutputStreamSnapshot(), String::concat);
                        if (!r.getName().equals(BOT)) continue;
                        double step = Math.hypot(r.getX() - path[1], r.getY() - path[2]);
                        // A robot moves at most 8 per turn. The 0.001 allows for rounding, and
                        // anything larger is a move to a new start position.
                        if (step <= 8.001) path[0] += step; // larger steps are round starts
                        path[1] = r.getX();
                        path[2] = r.getY();
                    }
                }
            });
            // The true argument makes the call wait until the battle ends.
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), specs), true);
            return new Result(results[0], output, messages.toString(), path[0]);
        } finally {
            engine.close();
        }
    }

    // robots/ixbenor: a fresh copy of target/classes/ixbenor; robots/sample: unzipped once from the samples jar
    private static void setUpHome() throws Exception {
        Path robots = Files.createDirectories(HOME.resolve("robots")), own = robots.resolve("ixbenor");
        Path classes = Paths.get("target/classes/ixbenor");
        // Reverse order deletes files before their directories.
        if (Files.exists(own)) try (var s = Files.walk(own)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        if (Files.exists(classes)) try (var s = Files.walk(classes)) {
            // Files.walk lists a directory before its contents, and the root itself comes first,
            // becoming the copy's root, so every target directory exists before its files are
            // copied.
            for (Path p : (Iterable<Path>) s::iterator) Files.copy(p, own.resolve(classes.relativize(p).toString()));
        }
        // The samples are unpacked only once per home.
        if (Files.exists(robots.resolve("sample"))) return;
        // The jar is found through the location of a sample class on the classpath.
        var jar = Class.forName("sample.SittingDuck").getProtectionDomain().getCodeSource().getLocation();
        try (ZipInputStream zip = new ZipInputStream(jar.openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().startsWith("sample/")) continue;
                Files.createDirectories(robots.resolve(e.getName()).getParent());
                // This copies the bytes of the current zip entry only.
                Files.copy(zip, robots.resolve(e.getName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // args: opponents (default sample.SittingDuck), rounds (default 3)
    public static void main(String[] args) throws Exception {
        // The first argument is the opponents and the second is the number of rounds.
        Result r = run(args.length > 0 ? args[0] : "sample.SittingDuck", args.length > 1 ? Integer.parseInt(args[1]) : 3);
        System.out.print(r.table());
        System.out.print(r.messages() + "--- " + BOT + " output\n" + r.botOutput());
    }
}
