/*
 * Holds one decoded barcode's four view-space corners, its display number and its selection flag.
 * The constructor caches the corners' bounding box, which IsPointWithin uses as its hit test.
 * GetCentroid gives the label position.
 */
package com.honeywell.plugins.ar;

import android.graphics.Point;

import com.honeywell.barcode.HSMDecodeResult;

public class ARFrame {
	public Point tl;
	public Point tr;
	public Point bl;
	public Point br;
	public int number = 00;
	public Boolean selected = false;

	private float minX = 0;
	private float maxX = 0;
	private float minY = 0;
	private float maxY = 0;
	HSMDecodeResult result;

	public ARFrame(HSMDecodeResult res, Point tl, Point tr, Point bl, Point br, int num) {
		result = res;
		this.tl = tl;
		this.tr = tr;
		this.bl = bl;
		this.br = br;
		number = num;

		minX = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
		maxX = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
		minY = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
		maxY = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);

	}

	public Boolean IsPointWithin(int x, int y) {
		return pointInPoly2(new Point[] { tl, tr, bl, br }, x, y);

	}

	private boolean pointInPoly2(Point[] points, float x, float y) {
		// Tests the axis-aligned bounding box, not the quadrilateral, so on a rotated frame a
		// point outside an edge but inside the box counts as within. The points argument is not
		// read.
		return (x >= minX && x <= maxX && y >= minY && y <= maxY);
	}

	public Point GetCentroid() {
		Point point = new Point();

		// Integer division truncates, e.g. x values 10, 20, 10, 21 sum to 61 and give 15.
		point.x = (tl.x + tr.x + bl.x + br.x) / 4;
		point.y = (tl.y + tr.y + bl.y + br.y) / 4;

		return point;
	}
}
