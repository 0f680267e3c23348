/*
 * Holds mission profiles as static state and keeps them in an RMS record store. loadProfiles reads
 * every record into a byte array and hands the arrays to deserialize, which fills headerValues
 * from record 0 and rebuilds missions from the rest; saveProfiles does the reverse through
 * serialize. Each Mission carries stats, objects and rank progress, set from GameMap tables by
 * reset, and tryLevelUp and computeBonus read and advance that progress. Both directions must walk
 * the fields in the same order with the same array sizes, or the length and check tests reject the
 * record.
 */
import javax.microedition.rms.RecordStore;

public class Mission {
    /**
     * loadProfiles sizes this to 5, and deserialize fills slots 0 to missionCount - 1, so the
     * store can hold at most five mission records.
     */
    public static Mission[] missions;
    public static int missionCount = 0;
    /**
     * Five ints written as record 0 on save and read back on load; the header test rejects any
     * record 0 that is not exactly 20 bytes.
     */
    public static int[] headerValues = new int[5];
    public static int currentIndex = -1;
    public static int[] headerLimits = new int[5];

    /**
     * Built when the class is first initialized, so static setup already runs the full
     * constructor, map load included.
     */
    public static Mission defaultMission = new Mission();

    public static Mission current = null;

    public String name;
    public int difficulty = 0;
    public int level = 1;
    public short[][] map;
    public int[] scores = new int[12];
    public int[] progress = new int[2];

    public int[] stats = new int[GameMap.statTable[0].length];
    public int health;
    public int[][] objects;

    public int flags = 0;

    /**
     * Points are the rank, progress[1], times 2 for v == 0 (stats 0..2) or times 5 otherwise
     * (stats 3..8), minus what those stats already gained over statTable row 2. With rank 4, v == 0
     * and gains 1,0,2 the result is 8 - 3 = 5.
     */
    public int computeBonus(int v) {
        int points = progress[1] * (v == 0 ? 2 : 5);
        int spent = 0;
        for (int stat = (v == 0 ? 0 : 3); stat < (v == 0 ? 0 : 3) + (v == 0 ? 3 : 6); stat++) {
            // A stat below its row 2 value gives a negative gain, so it adds points back.
            int gain = stats[stat] - GameMap.statTable[2][stat];
            spent += gain;
        }
        points -= spent;
        return points;
    }

    /**
     * Keeps raising the rank, progress[1], while progress reaches the next threshold, so one large
     * gain can add several ranks. Returns true if at least one rank was gained.
     */
    public boolean tryLevelUp() {
        int threshold;
        boolean gained = false;
        // The whole threshold is recomputed on each pass from the new rank: from rank 0 with
        // progress 1200 the passes test 500 (rank 1), 1000 (rank 2), then 1500, which ends the
        // loop and returns true.
        do {
            threshold = 0;
            int rank;
            // Each rank costs 500 times (rank / 6 + 1): ranks 0..5 cost 500 each, 6..11 cost
            // 1000, and so on. The line after the loop adds the cost of the next rank.
            for (rank = 0; rank < progress[1]; ++rank) {
                threshold += 500 * (rank / 6 + 1);
            }
            threshold += 500 * (rank / 6 + 1);
            if (progress[0] >= threshold) {
                ++progress[1];
                gained = true;
            }
        } while (progress[0] >= threshold);

        return gained;
    }

    /**
     * Restores stats from the difficulty row, rebuilds objects, and sets rank and progress to the
     * exact total needed for the start rank.
     */
    public void reset() {
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = GameMap.statTable[difficulty][i];
        }
        // Health is twenty per point of stats[0]: a stats[0] of 5 gives 100.
        health = stats[0] * 20;
        // Rows 0 to 5 start as (0, -1); rows 6 and 7 are set further down, and rows 1 and 4 are
        // then overwritten.
        objects = new int[8][2];
        for (int i = 0; i < 6; ++i) {
            objects[i][0] = 0;
            objects[i][1] = -1;
        }
        flags |= 0x1000;
        objects[1][0] = GameMap.objectTable[0][1];
        // The second column is half of stats[1] less the objectTable row 1 value: stats[1] 10 and
        // a table value of 3 give 2.
        objects[1][1] = stats[1] / 2 - GameMap.objectTable[1][1];
        if (difficulty == 0) {
            flags |= 0x20000;
            objects[4][0] = GameMap.objectTable[0][4];
            objects[4][1] = stats[1] / 2 - GameMap.objectTable[1][4];
        }
        objects[6][1] = -1;
        objects[6][0] = -1;
        objects[7][0] = stats[1] / 2;
        // Row 7's second column steps with stats[1]: 15 or more gives 200, 10 to 14 gives 150,
        // anything lower gives 0.
        if (stats[1] >= 15) {
            objects[7][1] = 200;
        } else if (stats[1] >= 10) {
            objects[7][1] = 150;
        } else {
            objects[7][1] = 0;
        }

        // initial rank
        progress[1] = GameMap.startLevels[difficulty];
        // initial progress
        progress[0] = 0;
        // Same per-rank cost as tryLevelUp, so progress lands exactly on the current rank's
        // threshold.
        for (int i = 0; i < progress[1]; ++i) {
            // For start rank 7 this adds six costs of 500 and one of 1000, so progress starts at
            // 4000.
            progress[0] += 500 * (i / 6 + 1);
        }
    }

    /**
     * The map comes from the mission.bin resource under GameCanvas.imagePath; reset then fills
     * stats, objects and progress from the difficulty row.
     */
    public Mission(String name, int difficulty) {
        this.difficulty = difficulty;
        this.name = name;

        map = GameMap.loadMap(GameCanvas.imagePath + "mission.bin");
        reset();
    }

    public Mission(String name) {
        this(name, 0);
    }

    public Mission() {
        // Default profile: the fixed name shown here, with difficulty 0.
        this("\u0411\u043e\u0435\u0446");
    }

    /**
     * Record 0 holds the header ints. Record i+1 holds mission i as 4-byte ints: name length, name
     * chars, scores, stats, objects, progress, map, flags, health, difficulty, level, then a
     * check word. deserialize reads the fields in this same order.
     */
    public static byte[][] serialize() {
        byte[][] data;
        int i1, i2, i3, i4, i5;
        char[] c1;
        int wordSum = 0;

        // One record for the header plus one per mission, in missions order from slot 0.
        data = new byte[1 + missionCount][];

        // serialize data in header: headerValues[]
        data[0] = new byte[headerValues.length * 4];
        // i2 starts at -4, so each pre-increment gives byte offsets 0, 4, 8 and so on.
        for (i1 = 0, i2 = -4; i1 < headerValues.length; ++i1) {
            GameMap.writeInt(data[0], i2 += 4, headerValues[i1]);
        }

        for (i1 = 0; i1 < missionCount; ++i1) {
            wordSum = 0;

            // i3 counts the ints of the fixed fields and takes every row of objects and map to be
            // as long as row 0; the nested write loops must match this count for the record to be
            // filled exactly.
            i3 = missions[i1].scores.length
                    + missions[i1].stats.length
                    + missions[i1].objects.length * missions[i1].objects[0].length
                    + missions[i1].progress.length
                    + missions[i1].map.length * missions[i1].map[0].length
                    + 1 // flags
                    + 1 // health
                    + 1 // difficulty
                    + 1 // level
            ;

            c1 = missions[i1].name.toCharArray();

            // Each int takes 4 bytes: one for the name length, one per char, i3 for the fields and
            // one for the check word, so a 3-char name with i3 of 50 needs 220 bytes.
            data[i1 + 1] = new byte[(1 + c1.length + i3 + 1) * 4];

            // The name length goes at offset 0, then each char follows as a whole int.
            for (i2 = -4, GameMap.writeInt(data[i1 + 1], i2 += 4, c1.length), i4 = 0; c1 != null && i4 < c1.length; ++i4) {
                GameMap.writeInt(data[i1 + 1], i2 += 4, c1[i4]);
            }
            for (i4 = 0; missions[i1].scores != null && i4 < missions[i1].scores.length; ++i4) {
                GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].scores[i4]);
            }
            for (i4 = 0; missions[i1].stats != null && i4 < missions[i1].stats.length; ++i4) {
                GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].stats[i4]);
            }
            for (i4 = 0; missions[i1].objects != null && i4 < missions[i1].objects.length; ++i4) {
                for (i5 = 0; i5 < missions[i1].objects[i4].length; ++i5) {
                    GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].objects[i4][i5]);
                }
            }
            for (i4 = 0; missions[i1].progress != null && i4 < missions[i1].progress.length; ++i4) {
                GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].progress[i4]);
            }
            for (i4 = 0; missions[i1].map != null && i4 < missions[i1].map.length; ++i4) {
                for (i5 = 0; i5 < missions[i1].map[i4].length; ++i5) {
                    GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].map[i4][i5]);
                }
            }
            GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].flags);
            GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].health);
            GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].difficulty);
            GameMap.writeInt(data[i1 + 1], i2 += 4, missions[i1].level);

            // fill in check value
            for (i3 = 0, wordSum = 2; i3 < data[i1 + 1].length - 4; ++i3) {
                wordSum += data[i1 + 1][i3] * i3;
            }
            // i2 has reached the last 4 bytes here; only the low 16 bits of the sum are stored.
            GameMap.writeInt(data[i1 + 1], i2 += 4, wordSum & 0xffff);
        }

        return data;
    }

    public static void deserialize(byte data[][]) throws Exception {
        int i1, i2, i3, i4, i5;
        char[] c1;
        int wordSum = 0;

        // A null array, or one with no header record, throws here or on the next line;
        // loadProfiles catches it and sets missionCount back to 0.
        missionCount = data.length - 1;

        // deserialize data in header: headerValues[]
        if (headerValues.length * 4 != data[0].length) {
            throw new Exception("wrong profile : parameters");
        }

        for (i1 = 0, i2 = -4; i1 < headerValues.length; ++i1) {
            headerValues[i1] = GameMap.readInt(data[0], i2 += 4);
        }

        for (i1 = 0; i1 < missionCount; ++i1) {
            // Each mission starts as a fresh default Mission, so array sizes come from the current
            // tables and the length test below rejects records written with other sizes; missions
            // must already have missionCount slots.
            missions[i1] = new Mission();

            // check value
            for (i3 = 0, wordSum = 2; i3 < data[i1 + 1].length - 4; ++i3) {
                wordSum += data[i1 + 1][i3] * i3;
            }
            // On a mismatch, missions read earlier stay in missions, but loadProfiles resets
            // missionCount to 0.
            if ((GameMap.readInt(data[i1 + 1], (i3 = data[i1 + 1].length - 4)) & 0xffff) != (wordSum & 0xffff)) {
                throw new Exception("wrong profile : crc or version");
            }

            i3 = missions[i1].scores.length
                    + missions[i1].stats.length
                    + missions[i1].objects.length * missions[i1].objects[0].length
                    + missions[i1].progress.length
                    + missions[i1].map.length * missions[i1].map[0].length
                    + 1 // flags
                    + 1 // health
                    + 1 // difficulty
                    + 1 // level
            ;

            // The name length is read from offset 0 and i2 restarts there, so the reads that
            // follow step through the record as serialize wrote it.
            c1 = new char[GameMap.readInt(data[i1 + 1], i2 = 0)];

            if ((1 + c1.length + i3 + 1) * 4 != data[i1 + 1].length) {
                throw new Exception("wrong profile : length");
            }

            for (i4 = 0; i4 < c1.length; ++i4) {
                c1[i4] = (char) GameMap.readInt(data[i1 + 1], i2 += 4);
            }
            missions[i1].name = new String(c1);

            for (i4 = 0; missions[i1].scores != null && i4 < missions[i1].scores.length; ++i4) {
                missions[i1].scores[i4] = GameMap.readInt(data[i1 + 1], i2 += 4);
            }
            for (i4 = 0; missions[i1].stats != null && i4 < missions[i1].stats.length; ++i4) {
                missions[i1].stats[i4] = GameMap.readInt(data[i1 + 1], i2 += 4);
            }
            for (i4 = 0; missions[i1].objects != null && i4 < missions[i1].objects.length; ++i4) {
                for (i5 = 0; i5 < missions[i1].objects[i4].length; ++i5) {
                    missions[i1].objects[i4][i5] = GameMap.readInt(data[i1 + 1], i2 += 4);
                }
            }
            for (i4 = 0; missions[i1].progress != null && i4 < missions[i1].progress.length; ++i4) {
                missions[i1].progress[i4] = GameMap.readInt(data[i1 + 1], i2 += 4);
            }
            for (i4 = 0; missions[i1].map != null && i4 < missions[i1].map.length; ++i4) {
                for (i5 = 0; i5 < missions[i1].map[i4].length; ++i5) {
                    // Map cells were written from shorts, so the cast restores them.
                    missions[i1].map[i4][i5] = (short) GameMap.readInt(data[i1 + 1], i2 += 4);
                }
            }
            missions[i1].flags = GameMap.readInt(data[i1 + 1], i2 += 4);
            missions[i1].health = GameMap.readInt(data[i1 + 1], i2 += 4);
            missions[i1].difficulty = GameMap.readInt(data[i1 + 1], i2 += 4);
            missions[i1].level = GameMap.readInt(data[i1 + 1], i2 += 4);
        }
    }

    /**
     * currentIndex must name a loaded slot, 0 to missionCount - 1; the default of -1 makes this
     * access throw.
     */
    public static void loadAndSelect() {
        loadProfiles();
        current = missions[currentIndex];
    }

    static public void loadProfiles() {
        // Each call drops the previous missions and starts from five empty slots.
        missions = new Mission[5];

        RecordStore rs;
        byte[][] gameProfileData = null;

        try {
            rs = RecordStore.openRecordStore("9Rota", true);
            gameProfileData = new byte[rs.getNumRecords()][];

            for (int i1 = 0; i1 < gameProfileData.length; i1++) {
                // Record ids start at 1, so slot i1 reads id i1 + 1.
                gameProfileData[i1] = rs.getRecord(1 + i1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // If the store cannot be opened, gameProfileData stays null and deserialize fails too;
            // a new empty store gives a zero-length array, which also fails on the missing header,
            // so both paths end with missionCount 0.
            missionCount = 0;
            System.out.println("can`t read profile");
        }

        try {
            deserialize(gameProfileData);
        } catch (Exception e) {
            missionCount = 0;
            System.out.println("can`t import profile");
        }

    }

    static public void saveProfiles() {
        RecordStore rs = null;
        byte[][] gameProfileData;

        gameProfileData = Mission.serialize();

        try {
            // The records are written over the stored ones, so a write that fails leaves the rest
            // of the store readable. Only a store with more records than are written now is
            // deleted first and rebuilt from scratch, as record ids are never reused.
            rs = RecordStore.openRecordStore("9Rota", true);
            int stored = rs.getNumRecords();
            rs.closeRecordStore();
            if (stored > gameProfileData.length) {
                RecordStore.deleteRecordStore("9Rota");
            }
        } catch (Exception e) {
        }

        try {
            rs = RecordStore.openRecordStore("9Rota", true);
            for (int i1 = 0; i1 < gameProfileData.length; i1++) {
                // Indexes past the current record count are appended, and the others overwrite id
                // i1 + 1 in place.
                if (i1 > rs.getNumRecords() - 1) {
                    rs.addRecord(gameProfileData[i1], 0, gameProfileData[i1].length);
                } else {
                    rs.setRecord(i1 + 1, gameProfileData[i1], 0, gameProfileData[i1].length);
                }
            }
            while (rs.getNumRecords() > 6) {
                rs.deleteRecord(6 + 1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("can`t write profile");
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }
}
