package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the gamma curve of the video settings: control points, the 256-entry table drawn through them, the editing and the presets
class ToneCurveTest {

    static int[][][] presets;

    @BeforeAll
    static void settings() {
        AppContext.initialize();
        presets = AppContext.getInstance().getPreferences().getPointTable();
    }

    static char[] table(int[][] points) {
        CurveController curve = new CurveController();
        curve.setPoints(0, points);
        return curve.getTable(0);
    }

    @Test
    void theDefaultCurveLeavesEveryLevel() {
        char[] table = table(presets[0]);
        for (int i = 0; i < 256; i++)
            assertTrue(Math.abs(table[i] - i) <= 1, "level " + i + " -> " + (int) table[i]);
    }

    @Test
    void aPresetCurvePassesThroughItsPointsAndHoldsBeyondThem() {
        for (int p = 1; p <= 10; p++) {
            int[][] points = presets[p];
            char[] table = table(points);
            int first = -1;
            int last = -1;
            for (int[] point : points) {
                if (point[0] == -1)
                    continue;
                assertEquals(point[1], table[point[0]], "preset " + p + " at " + point[0]);
                if (first < 0)
                    first = point[0];
                last = point[0];
            }
            int low = points[indexOf(points, first)][1];
            int high = points[indexOf(points, last)][1];
            for (int i = 0; i < first; i++)
                assertEquals(low, table[i], "preset " + p + " below its first point");
            for (int i = last; i < 256; i++)
                assertEquals(high, table[i], "preset " + p + " above its last point");
        }
    }

    static int indexOf(int[][] points, int x) {
        for (int i = 0; i < points.length; i++) {
            if (points[i][0] == x)
                return i;
        }
        return -1;
    }

    @Test
    void aClickAddsAPointInTheNearestSlotAndADragMovesIt() {
        CurveController curve = new CurveController();
        curve.setPoints(0, presets[0]);
        // panel coordinates: y grows downwards, the level is 255 - y
        curve.applyEdit(0, CurveController.EDIT_BEGIN, 100, 55);
        assertArrayEquals(new int[] { 100, 200 }, curve.getPoints(0)[(100 + 8) / 16]);
        assertEquals(200, curve.getTable(0)[100]);

        curve.applyEdit(0, CurveController.EDIT_CHANGE, 120, 35);
        curve.applyEdit(0, CurveController.EDIT_FINALIZE, 120, 35);
        assertArrayEquals(new int[] { -1, 200 }, curve.getPoints(0)[(100 + 8) / 16]);
        assertArrayEquals(new int[] { 120, 220 }, curve.getPoints(0)[(120 + 8) / 16]);
        assertEquals(220, curve.getTable(0)[120]);
        // the ends stay where they were
        assertEquals(0, curve.getTable(0)[0]);
        assertEquals(255, curve.getTable(0)[255]);
    }

    @Test
    void aPointDraggedPastItsNeighbourIsDropped() {
        CurveController curve = new CurveController();
        curve.setPoints(0, presets[1]);
        // preset 1 has points at 0, 133 and 218: take the middle one and drag it beyond 218
        curve.applyEdit(0, CurveController.EDIT_BEGIN, 133, 149);
        curve.applyEdit(0, CurveController.EDIT_CHANGE, 230, 149);
        java.util.List<Integer> xs = new java.util.ArrayList<Integer>();
        for (int[] point : curve.getPoints(0)) {
            if (point[0] != -1)
                xs.add(point[0]);
        }
        assertEquals(java.util.Arrays.asList(0, 218), xs);
    }
}
