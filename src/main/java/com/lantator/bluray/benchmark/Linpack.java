package com.lantator.bluray.benchmark;

/**
 * Simple floating point benchmark: repeatedly factors and solves a small
 * linear system by DAXPY based Gaussian elimination within a time limit.
 */
public class Linpack {

	private static double abs(double d)	{
		return (d >= 0)? d : - d;
	}

	/*
	 * daxpy() computes Y = Y + MULTIPLIER * X elementwise, where
	 * MULTIPLIER is a scalar, and X and Y are N-vectors.
	 */
	private static void multiplyAdd(int N, double multiplier, double[] x, int x_offset, double[] y, int y_offset) {
		if(N <= 0) {
			return;
		}

		if(multiplier == 0) {
			return;
		}

		for(int i = 0; i < N; i++) {
			y[i + y_offset] += multiplier * x[i + x_offset];
		}
	}

	/*
	 * matgen() fills a 5 by 5 block of the matrix with pseudo-random
	 * values in the range [-2, 2) and stores the column sums in y.
	 * Returns the largest generated value.
	 */
	private static double generateMatrix(double[][] x_2D, double[] y) {
		int i, j;
		int x = 1325;
		final int n = 5;
		double norma = 0;

		for (i = 0; i < n; i++) {
			for (j = 0; j < n; j++) {
				// The seed is fixed, so every call rebuilds the same matrix and every round does
				// identical work.
				x = (3125 * x) % 65536;
				// With a 16-bit state x in [0, 65536), (x - 32768) / 16384 falls in [-2, 2).
				x_2D[j][i] = (x - 32768.0) / 16384.0;
				norma = (x_2D[j][i] > norma)? x_2D[j][i] : norma;
			}
		}

		for (i = 0; i < n; i++) {
			y[i] = 0.0;
		}

		for (i = 0; i < n; i++) {
			for (j = 0; j < n; j++) {
				y[j] += x_2D[i][j];
			}
		}

		return norma;
	}

	private static double startTime = -1;

	private static double elapsedSeconds() {
		// Only the first call sets the start time, and later calls measure from that point; the
		// returned value is ignored here.
		if(startTime == -1) {
			startTime = System.currentTimeMillis();
		}

		double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;

		return elapsedTime;
	}

	public final static int runBenchmark(int millis) {
		// The arrays are sized 200 but only the top-left 5x5 block is used, so n must stay at or
		// below 200.
		double[][] a = new double[200][201];
		double[] b = new double[200];
		double[] x = new double[200];
		int[] ipvt = new int[200];

		int result = 0;
		long start = System.currentTimeMillis();
		// Repeat until the time is up
		while((start + millis) > System.currentTimeMillis()) {
			// The counter grows before the work, so an expired deadline still counts the round it
			// starts.
			result++;
			// Generate matrix a and right-hand side b
			generateMatrix(a, b);

			elapsedSeconds();

			int n = 5;
			int i, j, k, l, N;

			// Factor a by Gaussian elimination with partial pivoting
			for(k = 0; k < n - 1; k++) {
				// a[k] is treated as column k, so the pivot search runs down that array.
				double[] a_k = a[k];
				int kp1 = k + 1;
				N = n - k;

				// find l = pivot index, the element with the largest absolute value
				if(N <= 0) {
					i = -1;
				}
				else if(N == 1) {
					i = 0;
				}
				else {
					// start at first index
					i = 0;
					// This starts the pivot search at the diagonal; an entry replaces it only if
					// strictly larger, so ties keep the lower index.
					double dmin = abs(a_k[k]);
					// read through all the next
					for (j = 1; j < N; j++) {
						double ds;
						if((ds = abs(a_k[j + k])) > dmin) {
							dmin = ds;
							// store index
							i = j;
						}
					}
				}

				l = i + k;
				ipvt[k] = l;

				// A zero pivot skips elimination for this column, and the back solve would then
				// divide by zero, giving infinity or NaN but no exception.
				if(a_k[l] == 0.0) {
					continue;
				}

				if(l != k) {
					double t = a_k[l];
					a_k[l] = a_k[k];
					a_k[k] = t;
				}

				// Compute multipliers
				double t = - 1.0 / a_k[k];

				// Scale the rest of column k
				int Nx = n - kp1;
				if(Nx > 0) {
					for(i = 0; i < Nx; i++) {
						a_k[i + kp1] = a_k[i + kp1] * t;
					}
				}

				// Row elimination with column indexing
				for(j = kp1; j < n; j++) {
					double[] a_j = a[j];
					// The multiplier is read before the swap so the row exchange matches the one
					// done on column k.
					t = a_j[l];
					if(l != k) {
						a_j[l] = a_j[k];
						a_j[k] = t;
					}

					// a[j] = a[j] + t * a[k]
					multiplyAdd(n - kp1, t, a_k, kp1, a_j, kp1);
				}
			}

			// The last column has nothing below it, so it pivots on itself.
			ipvt[n - 1] = n - 1;

			/* solve a * x = b, first solve l * y = b */
			for (k = 0; k < n - 1; k++) {
				l = ipvt[k];
				double t = b[l];
				if (l != k) {
					b[l] = b[k];
					b[k] = t;
				}
				multiplyAdd(n - (k + 1), t, a[k], k + 1, b, k + 1);
			}

			// now solve U * x = y
			for (k = 0; k < n; k++) {
				int tKValue = n - (k + 1);
				// This divides by the diagonal element, which is nonzero unless a zero pivot was
				// skipped earlier.
				b[tKValue] /= a[tKValue][tKValue];
				multiplyAdd(tKValue, -b[tKValue], a[tKValue], 0, b, 0);
			}

			elapsedSeconds();

			// keep the solution and repeat the computation
			for (i = 0; i < n; i++) {
				x[i] = b[i];
			}

			// The matrix is rebuilt because factoring overwrote it; the residual b - Ax is
			// computed but never read.
			generateMatrix(a, b);

			for (i = 0; i < n; i++) {
				b[i] = -b[i];
			}

			// b = b + x * a
			for (i = 0; i < n; i++) {
				for (j = 0; j < n; j++) {
					b[j] += x[i] * a[i][j];
				}
			}
		}

		return result;
	}
}
