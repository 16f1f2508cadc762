import java.util.Random;

/**
 * Form table of the four horses, shown before a bet race (MenuScreen2 state 22) and used for the
 * payout. times has 20 entries, as MenuScreen2 draws them: [0..11] three columns of four, one per
 * earlier race, holding each horse's time in that race in seconds; [12..14] the bottom row, the
 * winning time of each of those races; [15..18] each horse's odds (x to 1), drawn as 1 when below
 * 1; [19] is unused. The host sends the whole array to the client (80 bytes), so it stays null
 * until it is built or received, and the race scene clears it after settling the bet.
 */
public final class Standings {

    public static float[] times;

    public Standings() {
    }

    /**
     * Builds a new table. Each horse has a usual time and runs each earlier race within a few
     * seconds of it. Its share of the win chance grows with the seconds it gained on the slowest
     * horse over the three races, and its odds are the fair odds for that chance, so the fastest
     * horse gets the shortest odds and four equal horses get 3 to 1 each.
     */
    public void generate() {
        Random random = Config.sharedRandom;
        float[] table = new float[20];
        float[] total = new float[4];
        float slowest = 0;
        for (int horse = 0; horse < 4; horse++) {
            // Usual time is 60..71 s and each race adds 0..7 s, so a race time is 60..78 s and a
            // three-race total 180..234 s.
            int usual = 60 + random.nextInt(12);
            for (int race = 0; race < 3; race++) {
                float time = usual + random.nextInt(8);
                table[race * 4 + horse] = time;
                total[horse] += time;
            }
            if (total[horse] > slowest) {
                slowest = total[horse];
            }
        }
        for (int race = 0; race < 3; race++) {
            float best = table[race * 4];
            for (int horse = 1; horse < 4; horse++) {
                if (table[race * 4 + horse] < best) {
                    best = table[race * 4 + horse];
                }
            }
            table[12 + race] = best;
        }
        // Every horse keeps a base weight of 6, so even the slowest has a chance.
        float sum = 0;
        for (int horse = 0; horse < 4; horse++) {
            // Weight is the seconds gained on the slowest total, plus 6. Example: totals 200, 195,
            // 210, 205 give weights 16, 21, 6, 11, sum 54.
            total[horse] = slowest - total[horse] + 6;
            sum += total[horse];
        }
        for (int horse = 0; horse < 4; horse++) {
            // Odds (sum - w) / w make 1 / (1 + odds) equal w / sum, so the four chances add to 1.
            // The weights above give 38/16, 33/21, 48/6 and 43/11.
            table[15 + horse] = (sum - total[horse]) / total[horse];
        }
        // Set only once the table is complete, because a non-null times is taken as a finished
        // table.
        times = table;
    }
}
