/*
 * Mutable pair of double coordinates with public fields.
 */
package com.testin.itestin.util;

public class Point {
	public double x;
	public double y;
}
