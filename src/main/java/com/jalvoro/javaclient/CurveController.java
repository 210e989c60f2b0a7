/*
 * Turns mouse gestures on a 256x256 grid into edits of a ToneCurve's 17 control-point slots, then
 * has the curve rebuild its lookup table. points aliases the curve's own array, so writes here are
 * read directly by interpolate. A drag needs EDIT_BEGIN first, then any number of EDIT_CHANGE
 * calls, then EDIT_FINALIZE.
 */
package com.jalvoro.javaclient;

public class CurveController {
	static final public int EDIT_BEGIN = 1;
	static final public int EDIT_FINALIZE = 2;
	static final public int EDIT_CHANGE = 3;
	static final public int EDIT_END = 4;

	int[][][] points;
	/**
	 * x limits of the nearest active neighbours, taken at EDIT_BEGIN; a dragged point stays active
	 * only strictly between them.
	 */
	int leftBound;
	int rightBound;
	/**
	 * Slot being dragged, or -1 when none; EDIT_CHANGE does nothing while it is -1.
	 */
	int selected = -1;
	ToneCurve curve;

	public CurveController() {
		rightBound = -1;
		leftBound = -1;

		curve = new ToneCurve();
		curve.init();
		points = curve.points;
	}

	public char[] getTable(int channel) {
		return curve.table(channel);
	}

	public char[] getCoarseTable(int channel) {
		return curve.coarseTable(channel);
	}

	public int[][] getPoints(int channel) {
		return curve.points(channel);
	}

	public void resetChannel(int channel) {
		curve.resetChannel(channel);
	}

	/**
	 * Copies coords row by row, using the first row's length for every row, so coords may have at
	 * most 17 rows of at most two entries; null leaves the curve untouched.
	 */
	public void setPoints(int channel, int coords[][]) {
		if (coords == null) {
			return;
		}

		for (int i = 0; i < coords.length; i++) {
			for (int j = 0; j < coords[0].length; j++) {
				points[channel][i][j] = coords[i][j];
			}
		}

		// update curve
		curve.interpolate(channel);
	}

	public void applyEdit(int channel, int mouseEvent, int x, int y) {
		int tmp;
		int closest = 0;
		int dist = 1000000;

		if (y < 0) {
			y = 0;
		}
		if (y > 255)
			y = 255;
		if (x < 0) {
			x = 0;
		}
		if (x > 255)
			x = 255;

		for (int i = 0; i < 17; i++) {
			if (points[channel][i][0] != -1) {
				if (Math.abs(x - points[channel][i][0]) < dist) {
					dist = Math.abs(x - points[channel][i][0]);
					closest = i;
				}
			}
		}

		// a new selection is defined by the closest point on the closest
		// multiple of 16.
		if (dist > 8) {
			// For example x=100 gives 108/16 = slot 6, which may be an inactive slot.
			closest = (x + 8) / 16;
		}

		switch (mouseEvent) {
		case EDIT_BEGIN: // setup selection parameters
			leftBound = -1;
			for (tmp = closest - 1; tmp >= 0; --tmp) {
				if (points[channel][tmp][0] != -1) {
					leftBound = points[channel][tmp][0];
					break;
				}
			}

			rightBound = 256;
			for (tmp = closest + 1; tmp < 17; ++tmp) {
				if (points[channel][tmp][0] != -1) {
					rightBound = points[channel][tmp][0];
					break;
				}
			}

			selected = closest;
			points[channel][selected][0] = x;
			points[channel][selected][1] = 255 - y;

			// rebuild the lookup table
			curve.interpolate(channel);

			break;
		case EDIT_FINALIZE: // finish manipulations
			selected = -1;
			break;
		case EDIT_CHANGE: // move the point
			if (selected == -1) {
				return;
			}

			// mark the point as deactivated, then re-activate if conditions
			// are met.
			points[channel][selected][0] = -1;

			// Outside the bounds the point stays deactivated, so dragging past a neighbour removes
			// it until the cursor comes back in range.
			if (x > leftBound && x < rightBound) {
				// activate a point on the new location
				tmp = (x + 8) / 16;
				// A free slot near the new x takes the point; if another point holds it, the old
				// slot is reused.
				if (points[channel][tmp][0] == -1) {
					selected = tmp;
				}
				points[channel][selected][0] = x;
				points[channel][selected][1] = 255 - y;
			}

			// rebuild the lookup table
			curve.interpolate(channel);

			break;
		case EDIT_END:
			break;
		}
	}
}
