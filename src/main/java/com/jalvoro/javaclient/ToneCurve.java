/*
 * Holds five channels of tone curves, each with 17 control-point slots of (x, y), where x = -1
 * marks an unused slot, and a 256-entry lookup table. interpolate rebuilds a channel's table by
 * fitting a cubic between each neighbouring pair of active points. It steps each cubic by forward
 * differences. coarseTable derives a reduced table from the full one. init must run first because
 * it allocates every array.
 */
package com.jalvoro.javaclient;

public class ToneCurve {
	public int points[][][];
	public char tables[][];
	public char coarseTables[][];

	public static int round(double x) {
		return (int) (x + 0.5);
	}

	public static int clamp(double t, int min, int max) {
		return (int) (t > max ? max : t < min ? min : t);
	}

	public static int clampByte(double d) {
		return clamp(d, 0, 255);
	}

	public void init() {
		points = new int[5][][];
		tables = new char[5][];
		coarseTables = new char[5][];
		for (int i = 0; i < 5; ++i) {
			points[i] = new int[17][2];
			tables[i] = new char[256];
			coarseTables[i] = new char[256];
		}
		
		for (int i = 0; i < 5; ++i) {
			resetChannel(i);
		}
	}

	public char[] table(int channel) {
		return tables[channel];
	}
	
	public char[] coarseTable(int channel) {
		for (int i = 0; i < 256; i += 8) {
			// Samples every eighth entry and divides by 8, e.g. tables[64]=200 gives coarse[8]=25;
			// only the first 32 entries are written.
			coarseTables[channel][i / 8]=(char) (tables[channel][i] / 8);
		}
		
		return coarseTables[channel];
	}

	public int[][] points(int channel) {
		return points[channel];
	}

	public void resetChannel(int channel) {
		for (int i = 0; i < 256; ++i) {
			tables[channel][i]=(char)i;
		}
		
		for (int i = 0; i < 17; ++i) {
			points[channel][i][0] = -1;
			points[channel][i][1] = -1;
		}

		points[channel][0][0] = 0;
		points[channel][0][1] = 0;
		points[channel][16][0] = 255;
		points[channel][16][1] = 255;
	}

	public void interpolate(int channel) {
		int i = 0;
		int ix[] = new int[17];
		
		// Active slots are gathered in slot order, not sorted by x.
		for (int j = 0; j < 17; ++j) {
			if (points[channel][j][0] != -1) {
				ix[i++] = j;
			}
		}
		
		if (i != 0) {
			// Below the first point and from the last point on, the table is flat at that point's
			// y.
			for (int j = 0; j < points[channel][ix[0]][0]; ++j) {
				tables[channel][j]=(char)points[channel][ix[0]][1];
			}
			
			for (int j = points[channel][ix[i -1]][0]; j < 256; ++j) {
				tables[channel][j]=(char)points[channel][ix[i -1]][1];
			}
		}

		for (int j = 0; j < i -1; ++j) {
			// The outer controls are the neighbouring points, with the end point repeated where
			// none exists; after a reset the single segment uses slots 0, 0, 16, 16.
			fitSegment(channel, (j == 0) ? ix[j] : ix[j -1], ix[j],
					ix[j +1], (j == i -2) ? ix[i -1] : ix[j +2]);
		}

		
		// Written last so every control point lands exactly, even where stepping rounded past it.
		for (int j = 0; j < i; ++j) {
			int x = (int) points[channel][ix[j]][0];
			int y= (int) points[channel][ix[j]][1]; 
			tables[channel][x]=(char)y;
		}
	}
	
	/**
	 * The last row picks the second control at t=0 and the column sums pick the third at t=1, so
	 * each segment runs between its two middle points.
	 */
	private static double[][] hermiteBasis = {
		{-0.5,  1.5, -1.5,  0.5},
		{ 1.0, -2.5,  2.0, -0.5},
		{-0.5,	0.0,  0.5,  0.0},
		{ 0.0,  1.0,  0.0,  0.0}
	};

	private void multiply(double[][] a, double[][] b, double[][] c) {
		for (int i=0;i<4;i++)
		for (int j=0;j<4;j++) {
			c[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + 
				a[i][2] * b[2][j] + a[i][3] * b[3][j];
		}
	}
	
	private void fitSegment(int channel, int p0, int p1, int p2, int p3){
		double[][] controlMat = new double[4][4];
		double[][] hermiteMat = new double[4][4]; 
		double[][] tempMat = new double[4][4];
		double[][] coeffMat = new double[4][4];
		double t = 0.001;
		
		for (int i=0;i<4;i++) {
			controlMat[i][2]=0;
			controlMat[i][3]=0;
		}

		for (int i = 0; i < 2; i++) {
			controlMat[0][i] = points[channel][p0][i];
			controlMat[1][i] = points[channel][p1][i];
			controlMat[2][i] = points[channel][p2][i];
			controlMat[3][i] = points[channel][p3][i];
		}

		// Rows give the start value and the first, second and third forward differences of
		// a*t^3+b*t^2+c*t+d for step t.
		hermiteMat[0][0] = 0;    hermiteMat[0][1] = 0;    hermiteMat[0][2] = 0;    hermiteMat[0][3] = 1;        
		hermiteMat[1][0] = t*t*t;  hermiteMat[1][1] = t*t;    hermiteMat[1][2] = t;      hermiteMat[1][3] = 0;
		hermiteMat[2][0] = 6*(t*t*t); hermiteMat[2][1] = 2*(t*t);  hermiteMat[2][2] = 0;      hermiteMat[2][3] = 0;
		hermiteMat[3][0] = 6*(t*t*t); hermiteMat[3][1] = 0;    hermiteMat[3][2] = 0;      hermiteMat[3][3] = 0;

		multiply(hermiteBasis, controlMat, tempMat);
		multiply(hermiteMat, tempMat, coeffMat);

		double xt = coeffMat[0][0];
		double xpt = coeffMat[1][0];
		double xpp = coeffMat[2][0];
		double xppp = coeffMat[3][0];
		double yt  = coeffMat[0][1];
		double ypt = coeffMat[1][1];
		double ypp = coeffMat[2][1];
		double yppp = coeffMat[3][1];
		
		int sx, sy;
		sx = clamp(xt, 0, 255);
		sy = clamp(yt, 0, 255);
		tables[channel][sx]=(char)sy;
		
		// 1000 steps of 0.001 cover t from 0 to 1, each adding the next difference instead of
		// evaluating the cubic.
		for (int i=0;i<1000;i++) {
			xt += xpt;
			xpt += xpp;
			xpp += xppp;

			yt += ypt;
			ypt += ypp;
			ypp += yppp;

			int dx = clampByte(round(xt));
			int dy = clampByte(round(yt));

			if (sx != dx || sy != dy){ // only write when the rasterized point moved
				tables[channel][dx]= (char)dy;
			}
			
			sx = dx;
			sy = dy;
		}
	}	
}
