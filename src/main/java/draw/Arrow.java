/*
 * Models one edge of a graph drawing between two nodes: its bend height, colours, line style and a
 * label placed relative to the edge, saved as one line of text. calculateArrow is the shared
 * geometry step. From the two node centers and radii it returns six values for a straight line or
 * eleven for a circular arc, and paint, the hit tests, the label placement methods and
 * toFigObjects all start from that array. Label boxes come from calculateLabelRect through
 * getLabelPosition and are then shifted by labelX and labelY. Methods taking a mouse position
 * update the fields and report whether anything changed.
 */
package draw;

import static java.lang.Math.PI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Public mutable fields hold the edge state; node positions and radii are not fields, so every
 * geometry method takes them as arguments.
 */
public final class Arrow {

	/**
	 * Only toString and fromString read or write from and to; drawing receives node positions as
	 * arguments instead.
	 */
	public int from; //number
	public int to; //number
	
	/**
	 * Serialized last so it may contain spaces; its pixel width in the settings font sets the
	 * width of the label box.
	 */
	public String label="ε"; //string
	
	/**
	 * Signed bend distance in pixels from the edge midpoint: zero gives a straight line, any other
	 * value an arc whose bend point lies that far along the direction 90 degrees past the edge
	 * angle, on the opposite side when negative.
	 */
	public int height=0;
	public int color=Settings.BLUE;
	public int labelColor=Settings.BLUE;
	public int lineStyle=Settings.SOLID_LINE;
	/**
	 * Not written by toString, so fromString leaves it unchanged; toFigObjects copies it to the
	 * exported line or arc.
	 */
	public int thickness=1;

	/**
	 * Pixel offset added to every label corner after the box is placed next to the bend point;
	 * setNewLabelPosition moves it by the drag distance.
	 */
	public int labelX=0;
	public int labelY=0;
	/**
	 * Rotation of the label box in radians relative to the edge normal, so the box turns with the
	 * edge when a node moves; the absolute angle is the normal angle plus this value.
	 */
	public float labelAngle=0;

	/**
	 * Writes the ten fields fromString reads, in the same order, separated by single spaces.
	 */
	public String toString() {
		return from + " " + to + " " + height + " " + color + " " + labelColor + " " + lineStyle + " " + labelX + " " + labelY + " " + labelAngle + " " + label;
	}

	public void fromString(String str) {
		// A limit of ten keeps everything after the ninth separator as the label, so 1 2 0 3 3 0 5
		// 5 0.0 a b gives the label a b. A missing or non-numeric field throws, and the fields
		// parsed before it keep their new values.
		String[] temp = str.split("\\s", 10);
		from = Integer.parseInt(temp[0]);
		to = Integer.parseInt(temp[1]);
		height = Integer.parseInt(temp[2]);
		color = Integer.parseInt(temp[3]);
		labelColor = Integer.parseInt(temp[4]);
		lineStyle = Integer.parseInt(temp[5]);
		labelX = Integer.parseInt(temp[6]);
		labelY = Integer.parseInt(temp[7]);
		labelAngle = Float.parseFloat(temp[8]);
		label = temp[9];
	}



	// returns the center of the circle that passes through the 3 given points as {center_x,center_y},
	// or null when the points don't define a single circle
	static double[] getCircleCenter(double[] coord1, double[] coord2, double[] coord3) {
		//three points on the circle
		double x1 = coord1[0];
		double y1 = coord1[1];
		double x2 = coord2[0];
		double y2 = coord2[1];
		double x3 = coord3[0];
		double y3 = coord3[1];
		
		//the center lies on the perpendicular bisectors of the chords:
		// 2(x2-x1)x + 2(y2-y1)y = (x2*x2 - x1*x1 + y2*y2 - y1*y1)
		double a1 = 2 * (x2 - x1);
		double b1 = 2 * (y2 - y1);
		double c1 = x2 * x2 - x1 * x1 + y2 * y2 - y1 * y1;
		// 2(x3-x1)x + 2(y3-y1)y = (x3*x3 - x1*x1 + y3*y3 - y1*y1)
		double a2 = 2 * (x3 - x1);
		double b2 = 2 * (y3 - y1);
		double c2 = x3 * x3 - x1 * x1 + y3 * y3 - y1 * y1;

		//third chord, only used to detect coinciding points
		double a3 = 2 * (x3 - x2);
		double b3 = 2 * (y3 - y2);

		double x;
		double y;

		// points 1 and 2 coincide
		if (a1 == 0 && b1 == 0)
			return null;
		// points 1 and 3 coincide
		if (a2 == 0 && b2 == 0)
			return null;
		// points 2 and 3 coincide
		if (a3 == 0 && b3 == 0)
			return null;
		// the points are collinear
		if (b1 * a2 - b2 * a1 == 0)
			return null;

		// constraints are usable: continue
		if (a1 != 0) {
			// Cramer's rule. Example: points (0,0), (2,0), (0,2) give 4x = 4 and 4y = 4, a
			// determinant of -16, y = -16 / -16 = 1 and x = (4 - 0) / 4 = 1, so the center is
			// (1,1).
			y = (c1 * a2 - c2 * a1) / (b1 * a2 - b2 * a1);
			x = (c1 - b1 * y) / a1;
		} else {
			// a1 is zero here, so b1 is not (the coincidence test passed) and a2 is not (the
			// determinant b1*a2 is non-zero); the first equation then gives y alone.
			y = c1 / b1;
			x = (c2 - b2 * y) / a2;
		}

		return new double[] { x, y };

	}

	//draws an arc that passes through coord1, then1, and coord2
	static void drawArc(Graphics g, double[] coord1, double[] then1, double[] coord2) {

		// The center array is used directly, so the three points must define a circle; paint calls
		// this only for an arc whose start and end angles differ.
		double[] center = getCircleCenter(coord1, then1, coord2);
		// Angles from getAngle grow from +x toward +y, which turns clockwise on screen because y
		// points down.
		double start_ = Arrow.getAngle(center[0], center[1], coord1[0], coord1[1]);
		double then_ = Arrow.getAngle(center[0], center[1], then1[0], then1[1]);
		double end_ = Arrow.getAngle(center[0], center[1], coord2[0], coord2[1]);
		double endAngle = end_;

		// Measuring the bend and end from the start and wrapping into 0..2π shows the direction of
		// travel: if the end lies farther than the bend, the arc runs in increasing screen angle.
		then_ = then_ - start_;
		end_ = end_ - start_;

		while (then_ < 0)
			then_ = then_ + 2 * PI;
		while (then_ > 2 * PI)
			then_ = then_ - 2 * PI;
		while (end_ < 0)
			end_ = end_ + 2 * PI;
		while (end_ > 2 * PI)
			end_ = end_ - 2 * PI;

		// The radius is the center's distance from the first point; Graphics.drawArc takes the
		// bounding square of the whole circle, side 2r around the center.
		double radius = Math.sqrt((center[0] - coord1[0]) * (center[0] - coord1[0])
				+ (center[1] - coord1[1]) * (center[1] - coord1[1]));

		int start_x = 0, start_y = 0;
		int end_x = (int) Math.round(radius * 2), end_y = (int) Math.round(radius * 2);

		int begin;
		int finish;

		// Graphics.drawArc counts degrees counterclockwise on screen, so a screen angle a maps to
		// 360 - a. Here the sweep starts at the end point and runs end_ degrees back to the start.
		// Example: start at screen 0, bend at 90 (below the center), end at 180 gives begin 180
		// and a 180 degree sweep through 270, the bottom.
		if (end_ > then_) {
			finish = (int) Math.round(end_ * 180 / PI);
			begin = (int) Math.round(360 - endAngle * 180 / PI);

		} else {
			// Decreasing order: begin at the start point and sweep 360 minus end_ degrees.
			// Example: start 0, bend 270, end 180 gives begin 360 and a sweep of 180 through 90,
			// the top.
			finish = (int) Math.round(2 * 180 - 180 / PI * end_);
			begin = (int) Math.round(2 * 180 - 180 / PI * start_);
		}
		g.drawArc((int) Math.round(center[0] - radius), (int) Math.round(center[1] - radius),
				end_x, end_y,
				begin, finish);
	}

	/**
	 * Draws the edge as a line or arc, a filled arrow head at the end point, and the label box
	 * with its text. Nodes no more than twice NODE_RADIUS apart get no line and no head, and an
	 * arc with equal start and end angles gets neither, but the label is drawn in every case.
	 */
	public void paint(Graphics g, int fromX, int fromY, int toX, int toY, int fromRadius, int toRadius) {
		/*LINE
				coordsCount == 6
		midpoint - coords[0] , coords[1]
		start - coords[2] , coords[3]
		end - coords[4] , coords[5]

		ARC
				coordsCount == 11
		bend - coords[0] , coords[1]
		start - coords[2] , coords[3]
		end - coords[4] , coords[5]
		center - coords[6] , coords[7]
		radius - coords[8]
		start and end angle - coords[9] , coords[10]*/

		double[] coords = calculateArrow(fromX, fromY, toX, toY, fromRadius, toRadius,height);

		double coord_x = coords[0]; //the bend of the arrow
		double coord_y = coords[1];

		double coord1_x = coords[2]; //start
		double coord1_y = coords[3];
		double coord2_x = coords[4]; //end
		double coord2_y = coords[5];

		double center_x = 0; //the center of the circle with this arc
		double center_y = 0;

		//General info
		double radius = 0; //radius of the circle with the arc
		double start_angle = 0;
		double end_angle = 0;
		double angle;

		if (coords.length > 6) {

			center_x = coords[6];
			center_y = coords[7];

			radius = coords[8];
			start_angle = coords[9];
			end_angle = coords[10];
		}

		double theta = 0;


			if (coords.length == 6) {
				// Edge angle minus 90 degrees; the arrow head step adds the 90 degrees back, so
				// for a line theta ends up as the edge direction.
				theta = getAngle(fromX, fromY, toX, toY) - PI / 2;// when you make your picture, keep in mind that the y-axis has been inverted (=/=regular math lessons)

				double h = toX - fromX;
				double v = toY - fromY;
				double length = Math.sqrt(h * h + v * v);
				//Line
				g.setColor(Settings.getColor(color));
				if (length > 2 * Settings.NODE_RADIUS)
					g.drawLine((int) Math.round(coord1_x), (int) Math.round(coord1_y), (int) Math.round(coord2_x),
							(int) Math.round(coord2_y));

			} else {
				//Arc
				g.setColor(Settings.getColor(color));
				if (start_angle != end_angle) {
					drawArc(g, new double[] { coord1_x, coord1_y }, new double[] { coord_x, coord_y },
							new double[] { coord2_x, coord2_y });
				}
				theta = getMidAngle(start_angle, end_angle, (height < 0));
			}

			//Arrow
			int length = 10;// in pixels
			// 18 degrees on each side gives a head 36 degrees wide.
			double x_arrow_angle = Math.PI / 10;// half arrow open angle

			boolean existence = true;
			double x_arrow_tip = 0; // point on the edge behind the arrow tip
			double y_arrow_tip = 0;

			// The head is aimed from a reference point 10 pixels behind the tip; for a line that
			// point lies straight back along the edge direction.
			if (coords.length == 6) {
				double h = toX - fromX;
				double v = toY - fromY;
				double length2 = Math.sqrt(h * h + v * v);

				if (length2 <= 2 * Settings.NODE_RADIUS)
					existence = false;
				else {

					//calculate the end point of the angle bisector
					angle = theta;
					theta = theta + Math.PI / 2;
					x_arrow_tip = coord2_x - length * Math.cos(theta);
					y_arrow_tip = coord2_y - length * Math.sin(theta);
				}

			} else {
				double distance = 0;
				if (start_angle == end_angle)
					existence = false;
				else {
					angle = end_angle;
					// Central angle of a 10 pixel chord: for a radius of 50, 2*asin(0.1) is about
					// 0.2 radians. calculateArrow trims the end toward larger angles for positive
					// height, so the arc arrives from larger angles then and from smaller ones
					// otherwise; stepping that way finds the point 10 pixels before the tip.
					distance = 2 * Math.asin(length / 2 / radius);
					if (height > 0)
						angle = angle + distance;
					else
						angle = angle - distance;

					x_arrow_tip = center_x + radius * Math.cos(angle);
					y_arrow_tip = center_y + radius * Math.sin(angle);
				}

			}
			if (existence == true) {
				// Direction from the tip back to the reference point; the two barbs lie 10 pixels
				// along it, turned by plus and minus 18 degrees, and the filled triangle joins
				// them to the tip.
				double arrow_tip_angle = Arrow.getAngle(coord2_x, coord2_y, x_arrow_tip, y_arrow_tip);

				double right_tip_x = coord2_x + length * Math.cos(arrow_tip_angle + x_arrow_angle);
				double right_tip_y = coord2_y + length * Math.sin(arrow_tip_angle + x_arrow_angle);
				double left_tip_x = coord2_x + length * Math.cos(arrow_tip_angle - x_arrow_angle);
				double left_tip_y = coord2_y + length * Math.sin(arrow_tip_angle - x_arrow_angle);

				g.fillPolygon(new int[] { (int) Math.round(coord2_x), (int) Math.round(right_tip_x),
								(int) Math.round(left_tip_x) }, new int[] { (int) Math.round(coord2_y),
								(int) Math.round(right_tip_y), (int) Math.round(left_tip_y) },
						3);
			}

			//LABEL
			double[][] corners = getLabelPosition(coords, fromX, fromY, toX, toY, labelAngle, labelX, labelY);
			// getLabelPosition receives the node centers, not the trimmed ends, because it needs
			// the edge direction and the loop test; only its first four rows are corners.
			g.setColor(Settings.getColor(labelColor));
			g.drawPolygon(new int[] { (int) Math.round(corners[0][0]), (int) Math.round(corners[1][0]),
							(int) Math.round(corners[2][0]), (int) Math.round(corners[3][0]) },
					new int[] { (int) Math.round(corners[0][1]), (int) Math.round(corners[1][1]),
							(int) Math.round(corners[2][1]), (int) Math.round(corners[3][1]) },
					4);

			// mark the first side of the label box
			g.setColor(Color.RED);
			g.drawLine((int) Math.round(corners[0][0]), (int) Math.round(corners[0][1]), (int) Math.round(corners[1][0]),
					(int) Math.round(corners[1][1]));
			g.setColor(Color.BLACK);
			g.setFont(new Font(Settings.FONT, Font.PLAIN, Settings.FONT_SIZE));
			double actualLength = Figure.getFontMetrics(new Font(Settings.FONT, Font.PLAIN, Settings.FONT_SIZE)).stringWidth(this.label);

			// The text is centered on the mean of the four corners: shifted left by half its
			// measured width, and down by half the font size because drawString places the
			// baseline.
			double min_x = (corners[0][0] + corners[1][0] + corners[2][0] + corners[3][0]) / 4 - actualLength / 2;
			double min_y = (corners[0][1] + corners[1][1] + corners[2][1] + corners[3][1]) / 4 + Settings.FONT_SIZE / 2;

			g.drawString(this.label, (int) Math.round(min_x), (int) Math.round(min_y));

	}






	/**
	 * Turns the label to the next orientation, in increasing angle, among the four screen axes and
	 * the four directions across and along the edge, wrapping to the smallest when none is larger.
	 * Returns false when that orientation matches the current one within EPSILON.
	 */
	public boolean changeLabelAngle(int xAt, int yAt, int xDest, int yDest){

		double from_to_theta = PI / 2;
		if (xAt == xDest && yAt == yDest)
			// this is a loop
		{
			if (height < 0)
				from_to_theta = -PI / 2;
		} else {
			// angle perpendicular to the edge
			from_to_theta = getAngle(xAt, yAt, xDest, yDest) - PI / 2;
		
		}
		// Absolute current angle: the edge normal plus the stored relative angle.
		double previousAngle = from_to_theta + labelAngle;

		// the current label angle followed by the candidate angles
		double[] angles = new double[] { previousAngle + EPSILON, 0, PI / 2, PI, -PI / 2, from_to_theta,
				from_to_theta + PI / 2, from_to_theta + PI, from_to_theta - PI / 2 };

		// All nine are wrapped into 0..2π; the EPSILON added to the current angle keeps a
		// candidate equal to it from counting as the next one.
		for (int i = 0; i < angles.length; i++) {
			while (angles[i] < 0)
				angles[i] = angles[i] + 2 * PI;
			while (angles[i] > 2 * PI)
				angles[i] = angles[i] - 2 * PI;
		}

		//bubble sort of the candidates
		for (int c = 1; c < angles.length - 1; c++)
			for (int d = 1; d < angles.length - c; d++) {
				// Both bounds start at index 1, so only the eight candidates are sorted and the
				// current angle stays at index 0.
				if (angles[d] > angles[d + 1]) {
					double swap = angles[d];
					angles[d] = angles[d + 1];
					angles[d + 1] = swap;
				}
			}

		// The smallest candidate is the default for when none exceeds the current angle, which
		// wraps the cycle through zero. Example: edge from (0,0) to (100,0) with labelAngle 0:
		// normal -π/2, current 3π/2, sorted candidates 0,0,π/2,π/2,π,π,3π/2,3π/2; none is larger,
		// so 0 is chosen and labelAngle becomes π/2.
		double nearestNextAngle = angles[1];
		for (int i = 1; i < angles.length; i++)
			if (angles[0] < angles[i]) {
				nearestNextAngle = angles[i];
				break;
			}
		double change;

		//only change the label if the new angle is different enough from the previous one
		change = previousAngle - nearestNextAngle;
		// Wrapped to -π..π so a jump such as 2π against 0 counts as no change.
		while (change < -PI)
			change = change + 2 * PI;
		while (change > PI)
			change = change - 2 * PI;

		if (Math.abs(change) > EPSILON) {
			this.labelAngle = (float) (nearestNextAngle - from_to_theta);
			return true;
		} else
			return false;

	}
	/**
	 * Snaps the label to whichever option from calculateLabelOptions at the bend point has its
	 * angle closest to angle, and stores it relative to the edge normal. Returns true only when
	 * the new absolute angle differs from the current one by more than 0.01 radians after wrapping
	 * to -π..π.
	 */
	public boolean setLabelAngle(double angle, boolean clock_wise,int xAt, int yAt, int xDest, int yDest,int fromRadius,int toRadius) {

		double labelPositionWidth = Figure.getFontMetrics(new Font(Settings.FONT, Font.PLAIN, Settings.FONT_SIZE)).stringWidth(this.label);
		double[] coords = calculateArrow(xAt,yAt,xDest,yDest,fromRadius,toRadius,height);
		double coord_x = coords[0];
		double coord_y = coords[1];
		double from_to_theta = PI / 2;
		if (xAt == xDest && yAt == yDest)
		// this is a loop
		{
			if (height < 0)
				from_to_theta = -PI / 2;
		} else {
			// angle perpendicular to the edge
			from_to_theta = getAngle(xAt, yAt, xDest, yDest) - PI / 2;
		}

		// Only element 0 of the chosen row, the option's absolute angle, is read here.
		double[] preferredLabel = this.getPreferredLabelAngle(angle, clock_wise, coord_x, coord_y, from_to_theta,
				labelPositionWidth);
		double previousAngle = from_to_theta + labelAngle;
		double change = preferredLabel[0] - previousAngle;
		while (change < -PI)
			change = change + 2 * PI;
		while (change > PI)
			change = change - 2 * PI;

		if (change > 0.01 || change < -0.01) {
			labelAngle = (float) (preferredLabel[0] - from_to_theta);
			return true;
		}
		return false;

	}
	/**
	 * Returns the option row, its angle first and then four corners, whose angle is closest to
	 * keepAngle by getAngleBetween. The first option is always taken on the first pass, so the
	 * result is never null, and a tie keeps the earlier option.
	 */
	double[] getPreferredLabelAngle(double keepAngle, boolean keepSide, double x, double y, double setAngle, //
			double labelPositionWidth)
	{
		double bestDiff = Double.MAX_VALUE; // smallest angle difference found so far
		double[] bestShape = null; // the corners of the best shape of the label
		double[][] rectOptions;

		rectOptions = calculateLabelOptions(labelPositionWidth, Settings.FONT_SIZE, x, y, setAngle);

		for (int i = 0; i < rectOptions.length; i++)
		// all the options for the label
		{
			double diff = getAngleBetween(keepAngle, rectOptions[i][0]);
			if (bestDiff == Double.MAX_VALUE || bestDiff > diff) {
				bestDiff = diff;
				bestShape = rectOptions[i];
			}
		}
		return bestShape;
	}
	/**
	 * Places the label box with calculateLabelRect next to the bend point (the midpoint for a
	 * straight edge), on the side of the edge normal, turned by labelPositionAngle and shifted by
	 * the pixel offsets. Returns four corners in order around the box, then a row holding the
	 * absolute angle and 3π/2 minus it. The coordinate pairs are node centers; equal centers mark
	 * a loop, whose normal is π/2, or -π/2 for negative height.
	 */
	double[][] getLabelPosition(double[] coords, double coord1_x,
			double coord1_y, double coord2_x, double coord2_y,
			double labelPositionAngle, double labelPositionX0, double labelPositionY0) {

	

		double coord_x = coords[0]; //the bend of the arrow
		double coord_y = coords[1];

		double start_angle = 0;
		double end_angle = 0;
		if (coords.length > 6) {

			start_angle = coords[9];
			end_angle = coords[10];
		}

		double other; // another angle
		double from_to_theta = PI / 2;

		if (coord1_x == coord2_x && coord1_y == coord2_y) 
		{
			if (height < 0)
				from_to_theta = -PI / 2;
		} 
		else 
		{
			// angle perpendicular to the edge
			from_to_theta = getAngle(coord1_x, coord1_y, coord2_x, coord2_y) - PI / 2;
			
		}
		double labelPositionWidth = Figure.getFontMetrics(new Font(Settings.FONT, Font.PLAIN, Settings.FONT_SIZE)).stringWidth(this.label);

		double[] corners = calculateLabelRect(labelPositionWidth, Settings.FONT_SIZE, coord_x, coord_y, from_to_theta,
				labelPositionAngle);

		// Only the corners get the offsets; the angle in corners[0] passes through unchanged.
		double[] corner0 = new double[] { corners[1] + labelPositionX0, corners[2] + labelPositionY0 };
		double[] corner1 = new double[] { corners[3] + labelPositionX0, corners[4] + labelPositionY0 };
		double[] corner2 = new double[] { corners[5] + labelPositionX0, corners[6] + labelPositionY0 };
		double[] corner3 = new double[] { corners[7] + labelPositionX0, corners[8] + labelPositionY0 };

		other = corners[0]; // angle of the label
		other = 3 * PI / 2 - other;
		double[] other1 = new double[] { corners[0], other };

		return new double[][] { corner0, corner1, corner2, corner3, other1 };

	}
	/**
	 * Angle halfway along an arc, wrapped into 0..2π: from start_angle in increasing angle when
	 * clock_wise is true, otherwise from end_angle in increasing angle. Example in degrees: start
	 * 300, end 40 with clock_wise gives a sweep of -260 + 360 = 100 and a middle of 350; without
	 * it, a sweep of 260 and a middle of 40 + 130 = 170.
	 */
	static double getMidAngle(double start_angle, double end_angle, boolean clock_wise) {
		double angle = 0;

		if (clock_wise)
			angle = end_angle - start_angle;
		else
			angle = start_angle - end_angle;

		while (angle < 0)
			angle = angle + 2 * PI;
		while (angle > 2 * PI)
			angle = angle - 2 * PI;
		if (clock_wise)
			angle = start_angle + angle / 2;
		else
			angle = end_angle + angle / 2;
		while (angle < 0)
			angle = angle + 2 * PI;
		while (angle > 2 * PI)
			angle = angle - 2 * PI;
		return angle;
	}
	/**
	 * Rebuilds the label box from the current fields as paint does, offsets included, and tests
	 * the mouse point against its four corners.
	 */
	public boolean isMouseOverLabel(int xAt,int yAt,int xDest,int yDest,int fromRadius,int toRadius,int mouseX,int mouseY){
		double labelPositionWidth = Figure.getFontMetrics(new Font(Settings.FONT, Font.PLAIN, Settings.FONT_SIZE)).stringWidth(this.label);
		double[] points = calculateArrow(xAt,yAt,xDest,yDest, fromRadius, toRadius, height);
		double[][] coords = getLabelPosition(points,xAt,yAt,xDest, yDest, this.labelAngle, this.labelX, this.labelY);
		return isInsideRect(coords[0],coords[1],coords[2],coords[3], new double[] { mouseX, mouseY });
	}
	/**
	 * Shifts the label offsets by the drag distance; always reports a change, even for a zero
	 * move.
	 */
	public boolean setNewLabelPosition(int prevX,int prevY,int newX,int newY){
		labelX+=newX-prevX;
		labelY+=newY-prevY;
		return true;
	}
	/**
	 * Smallest gap between two angles around the circle, at most π for finite input: both directed
	 * differences are wrapped into 0..2π and the smaller is kept. Example: 0.1 against 6.2 gives
	 * 0.1 - 6.2 + 2π ≈ 0.183 and 6.1, so about 0.183.
	 */
	static double getAngleBetween(double keepAngle, double rectAngle) {
		double diff = keepAngle - rectAngle;
		double diff2 = rectAngle - keepAngle;

		while (diff < 0)
			diff = diff + 2 * PI;
		while (diff > 2 * PI)
			diff = diff - 2 * PI;
		while (diff2 < 0)
			diff2 = diff2 + 2 * PI;
		while (diff2 > 2 * PI)
			diff2 = diff2 - 2 * PI;
		if (diff < diff2)
			return diff;
		else
			return diff2;
	}
	// the two possible label rectangles (angle and four corners each) on either side of the given point
	static double[][] calculateLabelOptions(double labelWidth, double labelHeight, double x, double y,
			double labelAngle)
	{
		double diagonal = Math.sqrt(labelWidth * labelWidth + labelHeight * labelHeight);

		// Moving the center half the label height along labelAngle puts the near side c1-c2
		// through (x,y), with the height axis along labelAngle and the width across it; theta is
		// the angle between the height axis and the half diagonal.
		x += labelHeight / 2 * Math.cos(labelAngle);
		y += labelHeight / 2 * Math.sin(labelAngle);

		double theta = Math.atan(labelWidth / labelHeight);
		double c1X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle + (PI - theta)));
		double c1Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle + (PI - theta)));
		double c2X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle + (PI + theta)));
		double c2Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle + (PI + theta)));
		double c3X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle - theta));
		double c3Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle - theta));
		double c4X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle + theta));
		double c4Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle + theta));
		double[] alternate1 = new double[] { labelAngle, c1X_, c1Y_, c2X_, c2Y_, c3X_, c3Y_, c4X_, c4Y_ };

		// The second option uses the same center with the angle turned by π;
		// getPreferredLabelAngle compares only these angles.
		labelAngle = labelAngle + PI;

		c3X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle - theta));
		c3Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle - theta));
		c4X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle + theta));
		c4Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle + theta));
		c1X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle + (PI - theta)));
		c1Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle + (PI - theta)));
		c2X_ = x
				+ (diagonal / 2 * Math.cos(labelAngle + (PI + theta)));
		c2Y_ = y
				+ (diagonal / 2 * Math.sin(labelAngle + (PI + theta)));
		double[] alternate2 = new double[] { labelAngle, c1X_, c1Y_, c2X_, c2Y_, c3X_, c3Y_, c4X_, c4Y_ };

		return new double[][] { alternate1, alternate2 };
	}
	// the label rectangle (angle and four corners) next to the given point, rotated by labelAngle
	static double[] calculateLabelRect(double labelWidth, double labelHeight, double x, double y,
			double sideAngle, double labelAngle)
	{
		double diagonal = Math.sqrt(labelWidth * labelWidth + labelHeight * labelHeight);
		double extra_margin = 1; //the margin between the edge and the rectangle

		// This works as in calculateLabelOptions, plus a 1 pixel margin. Corners are listed in
		// order around the box; with labelAngle 0, c1-c2 is the width side facing the point, which
		// becomes corner0-corner1 and is marked red in paint.
		x += (labelHeight / 2 + extra_margin) * Math.cos(sideAngle);
		y += (labelHeight / 2 + extra_margin) * Math.sin(sideAngle);

		// Example: width 30, height 40, point (0,0), both angles 0: the center moves to (21,0),
		// the half diagonal is 25 and cos theta is 0.8, giving corners (1,15), (1,-15), (41,-15),
		// (41,15), a box one pixel from the point, 40 deep and 30 wide.
		double theta = Math.atan(labelWidth / labelHeight);
		double c1X_ = x
				+ (diagonal / 2 * Math.cos(sideAngle + (PI - theta) + labelAngle));
		double c1Y_ = y
				+ (diagonal / 2 * Math.sin(sideAngle + (PI - theta) + labelAngle));
		double c2X_ = x
				+ (diagonal / 2 * Math.cos(sideAngle + (PI + theta) + labelAngle));
		double c2Y_ = y
				+ (diagonal / 2 * Math.sin(sideAngle + (PI + theta) + labelAngle));
		double c3X_ = x
				+ (diagonal / 2 * Math.cos(sideAngle - theta + labelAngle));
		double c3Y_ = y
				+ (diagonal / 2 * Math.sin(sideAngle - theta + labelAngle));
		double c4X_ = x
				+ (diagonal / 2 * Math.cos(sideAngle + theta + labelAngle));
		double c4Y_ = y
				+ (diagonal / 2 * Math.sin(sideAngle + theta + labelAngle));

		// Element 0 is the absolute orientation. labelAngle turns the box about the shifted
		// center, whose position depends only on sideAngle and the label height.
		return new double[] { sideAngle + labelAngle, c1X_, c1Y_, c2X_, c2Y_, c3X_, c3Y_, c4X_, c4Y_ };
	}

	//returns the bend point, start and end of the arrow; for an arc also its center, radius and start and end angle
	static double[] calculateArrow(double x1, double y1, double x2, double y2, double fromRadius, double toRadius,
			double offset) {
		// midpoint between the two nodes
		double x_coord = (x1 + x2) / 2;
		double y_coord = (y1 + y2) / 2;

		// Zero offset gives a straight segment between the node borders: each end moves in from
		// its node center by NODE_RADIUS plus that node's extra radius. Example: with 20 on both
		// sides, centers (0,0) and (100,0) give start (20,0) and end (80,0).
		if (offset == 0) 
		{
			double line_center_x = x_coord;
			double line_center_y = y_coord;

			double angle_rad = Arrow.getAngle(x1, y1, x2, y2);

			double line_src_x = x1 + (Settings.NODE_RADIUS + fromRadius) * Math.cos(angle_rad);
			double line_src_y = y1 + (Settings.NODE_RADIUS + fromRadius) * Math.sin(angle_rad);
			double line_dst_x = x2 - (Settings.NODE_RADIUS + toRadius) * Math.cos(angle_rad);
			double line_dst_y = y2 - (Settings.NODE_RADIUS + toRadius) * Math.sin(angle_rad);
			return new double[] { line_center_x, line_center_y, line_src_x, line_src_y, line_dst_x, line_dst_y };
		} 
		else
		{
			// For a loop getAngle would divide zero by zero, so theta is fixed at π, or -π for
			// negative offset; both put the bend offset pixels toward -y from the node center,
			// which is toward +y when offset is negative.
			double theta = PI;
			if (x1 == x2 && y1 == y2) {
				// this is a loop
				if (offset < 0)
					theta = -PI;
			} else {
				theta = Arrow.getAngle(x1, y1, x2, y2);
			}
			// the bend point of the arc
			double coord_x = x_coord + offset * Math.cos(theta + PI / 2);
			double coord_y = y_coord + offset * Math.sin(theta + PI / 2);

			double slope1 = x2 - x1;
			double slope2 = y2 - y1;

			double halfChord = Math.sqrt(slope1 * slope1 + slope2 * slope2) / 2;
			double absOffset = offset > 0 ? offset : -offset;
			// Radius of the circle through both node centers and the bend, from r = (c² + s²)/(2s)
			// with half chord c and height s. Example: centers (0,0) and (100,0), offset 25: c =
			// 50, r = (2500 + 625)/50 = 62.5, centerDistance 37.5, center (50,-37.5), bend
			// (50,25). For a loop c is 0 and r is half the offset.
			double radius = (halfChord * halfChord + absOffset * absOffset) / (2 * absOffset);
			// signed distance from the midpoint to the center of the circle
			double centerDistance = offset > 0 ? radius - offset : -offset - radius;

			double center_x = x_coord + centerDistance * Math.cos(theta - PI / 2);
			double center_y = y_coord + centerDistance * Math.sin(theta - PI / 2);

			// Central angle whose chord equals the node's border distance; moving an end by it
			// along the circle places that end that far, in a straight line, from the node center.
			double arrow_open_angle = 2 * Math.asin((Settings.NODE_RADIUS + fromRadius) / 2 / radius);// ->in radians
			double arrow_open_angle2 = 2 * Math.asin((Settings.NODE_RADIUS + toRadius) / 2 / radius);
			double theta2 = getAngle(center_x, center_y, x1, y1);

			theta = getAngle(center_x, center_y, x2, y2);

			double coord1_x = 0, coord1_y = 0, coord2_x = 0, coord2_y = 0, angle = 0;

			// Sweep between the nodes: for positive offset the arc runs from the start toward
			// decreasing angle, for negative toward increasing. Wrapping into (0, 2π] gives a
			// loop, whose two angles match, a full circle.
			if (offset > 0)
				angle = (theta2 - theta);
			else
				angle = (theta - theta2);
			while (angle > 2 * PI)
				angle = angle - 2 * PI;
			while (angle <= 0)
				angle = angle + 2 * PI;

			// Only an arc longer than both cuts together is trimmed. Otherwise both returned
			// angles become the middle of the arc and the start and end points stay (0,0); equal
			// angles make paint, isMouseOver and toFigObjects skip the curve.
			if (angle > arrow_open_angle + arrow_open_angle2) {
				if (offset > 0) {

					// start
					theta2 = theta2 - arrow_open_angle;

					while (theta2 < 0)
						theta2 = theta2 + 2 * PI;

					// end
					theta = theta + arrow_open_angle2;

					while (theta > 2 * PI)
						theta = theta - 2 * PI;
				} else {
					theta2 = theta2 + arrow_open_angle;

					while (theta2 > 2 * PI)
						theta2 = theta2 - 2 * PI;

					theta = theta - arrow_open_angle2;

					while (theta < 0)
						theta = theta + 2 * PI;
				}

				coord1_x = center_x + radius * Math.cos(theta2);
				coord1_y = center_y + radius * Math.sin(theta2);
				coord2_x = center_x + radius * Math.cos(theta);
				coord2_y = center_y + radius * Math.sin(theta);
			} else {
				theta = getMidAngle(theta2, theta, offset < 0);
				theta2 = theta;
			}
			return new double[] { coord_x, coord_y, coord1_x, coord1_y, coord2_x, coord2_y, center_x, center_y,
					radius, theta2, theta };

		}

	}
	/**
	 * Direction from the first point to the second in 0..2π, from the arc cosine of the x share,
	 * mirrored when v is negative; with y pointing down it turns clockwise on screen. Example:
	 * (0,0) to (0,-5) gives acos(0) = π/2, mirrored to 3π/2. Equal points give 0/0, so NaN.
	 */
	static double getAngle(double x0, double y0, double x1, double y1) {
		double h = x1 - x0;
		double v = y1 - y0;
		double res = Math.acos(h / Math.sqrt(h * h + v * v));
		if (v < 0)
			res = 2 * PI - res;
		return res;
	}

	static double getDistance(double x0, double y0, double x1, double y1) {
		double h = x0 - x1;
		double v = y0 - y1;
		return Math.sqrt(h * h + v * v);
	}
	/**
	 * Converts the edge into export objects: element 0 is a Line or Arc carrying this edge's
	 * colour, style and thickness, element 1 a Text for the label. Element 0 stays null in the
	 * cases where paint draws no curve.
	 */
	public Object[] toFigObjects(int fromX,int fromY, int toX, int toY, int fromRadius, int toRadius)
	{
		double theta = PI/2; 
		Object[] objects = new Object[2];

		double[] coords = calculateArrow( fromX, fromY,toX, toY, fromRadius, toRadius,this.height);

		if (coords.length == 6) {
			double h = toX - fromX;
			double v = toY - fromY;
			double length = Math.sqrt(h * h + v * v);

			if (length > 2 * Settings.NODE_RADIUS)
			{

				double coord1_x = coords[2]; //start
						double coord1_y = coords[3];
								double coord2_x = coords[4]; //end
										double coord2_y = coords[5];

										Line line = new Line((int) coord1_x, (int) coord1_y, (int) coord2_x, (int) coord2_y);
										line.pen_color = this.color;
										line.line_style = this.lineStyle;
										line.thickness = this.thickness;
										objects[0] = line;

						}
		} else {
			if (coords[9] != coords[10]) {
				Arc arc = new Arc();
				arc.center_x=(float)coords[6];
						arc.center_y=(float)coords[7];

								// The arc is given by its center and three points, in the order
								// start, bend, end.
								arc.x1=(int)coords[2];
										arc.y1=(int)coords[3];

												arc.x2=(int)coords[0];
														arc.y2=(int)coords[1];

																arc.x3=(int)coords[4];
																		arc.y3=(int)coords[5];
																		// Counterclockwise on the screen (y grows downward) is direction 1.
																		if ((arc.x2 - arc.x1) * (arc.y3 - arc.y2) - (arc.y2 - arc.y1) * (arc.x3 - arc.x2) < 0)
																			arc.direction = 1;

																				// Only the forward end gets a head, matching the
																				// head paint draws at the end point.
																				arc.forward_arrow=1;
																						arc.backward_arrow=0;
																								arc.pen_color=this.color;
																										arc.line_style=this.lineStyle;
																												arc.line_thickness=thickness;
																														
																														objects[0]=arc;
							}
		}

		//LABEL
		if (fromX == toX && fromY == toY) {
			// this is a loop
			if (height < 0)
				theta = -PI / 2;
		} else {
			// angle perpendicular to the edge
			theta = getAngle(fromX, fromY, toX, toY) - PI / 2;
		}

		// Same box paint draws; the text is anchored at the second corner, pos[1], and takes its
		// angle from pos[4][1].
		double[][] pos = getLabelPosition(coords, fromX, fromY, toX, toY, labelAngle, labelX, labelY);

		{
			
			double actualLength = Figure.getFontMetrics(new Font(Settings.FONT, Font.PLAIN, Settings.FONT_SIZE)).stringWidth(this.label);

			// Backslashes are doubled first so the escapes written next for ε and ∑ keep a single
			// backslash. The pattern matches one backslash and its replacement writes two; each
			// symbol becomes a backslash, u and four hex digits.
			String str = this.label.replaceAll("\\\\", "\\\\\\\\");// single backslash character needs to be escaped
			str = str.replaceAll("ε", "\\\\u03b5");
			str = str.replaceAll("∑", "\\\\u2211");

			Text text = new Text((int)Math.round(pos[1][0]), (int)Math.round(pos[1][1]),str, Settings.FONT_SIZE,
					(int) actualLength, 0);
			text.angle=(float)pos[4][1];
			text.color=labelColor;
			objects[1]=text;
		}
		return objects;

	}

	/**
	 * Tolerance in radians for changeLabelAngle and in pixels for the axis-aligned tests in
	 * isInsideRect.
	 */
	static double EPSILON=.0001;
	/**
	 * Tests a point against a rectangle whose corners are given in order around it; points on an
	 * edge count as inside. If side 0-1 is vertical or horizontal within EPSILON, the point is
	 * checked against the ranges spanned by corner0 with corner1 and with corner3. Example:
	 * corners (0,0), (10,0), (10,5), (0,5) accept x in 0..10 and y in 0..5.
	 */
	static boolean isInsideRect(double[] corner0, double[] corner1, double[] corner2, double[] corner3, double[] node) {
		if (Math.abs(corner0[0] - corner1[0]) < EPSILON) {
			if (node[0] < corner0[0] && node[0] < corner3[0])
				return false;
			if (node[0] > corner0[0] && node[0] > corner3[0])
				return false;
			if (node[1] < corner0[1] && node[1] < corner1[1])
				return false;
			if (node[1] > corner0[1] && node[1] > corner1[1])
				return false;
			return true;
		} else if (Math.abs(corner0[1] - corner1[1]) < EPSILON)
		
		{
			if (node[0] < corner0[0] && node[0] < corner1[0])
				return false;
			if (node[0] > corner0[0] && node[0] > corner1[0])
				return false;
			if (node[1] < corner0[1] && node[1] < corner3[1])
				return false;
			if (node[1] > corner0[1] && node[1] > corner3[1])
				return false;
			return true;
		}
		// rotated rectangle: the point is inside when its intercepts along both side directions
		// lie between the intercepts of the opposite sides

		double slope1 = (corner1[1] - corner0[1]) / (corner1[0] - corner0[0]);
		double slope2 = (corner3[1] - corner0[1]) / (corner3[0] - corner0[0]);

		double intercept1_0 = corner0[1] - slope1 * corner0[0];
		double intercept1_1 = corner3[1] - slope1 * corner3[0];
		double intercept2_0 = corner0[1] - slope2 * corner0[0];
		double intercept2_1 = corner1[1] - slope2 * corner1[0];

		double probe_intercept1 = node[1] - slope1 * node[0];
		double probe_intercept2 = node[1] - slope2 * node[0];

		if (probe_intercept1 < intercept1_0 && probe_intercept1 < intercept1_1)
			return false;
		if (probe_intercept1 > intercept1_0 && probe_intercept1 > intercept1_1)
			return false;
		if (probe_intercept2 < intercept2_0 && probe_intercept2 < intercept2_1)
			return false;
		if (probe_intercept2 > intercept2_0 && probe_intercept2 > intercept2_1)
			return false;
		return true;

	}
	/**
	 * Pixel tolerance around a line or arc for isMouseOver.
	 */
	static int SENSITIVE_GAP=2;
	/**
	 * Hit test for the edge curve. A straight edge uses a band 2*SENSITIVE_GAP wide between the
	 * node centers, not the trimmed ends. An arc needs the point within SENSITIVE_GAP of its
	 * circle and on the stretch from start to end that holds the bend; a collapsed arc never hits.
	 */
	public boolean isMouseOver(int fromX,int fromY,int toX,int toY,int fromRadius,int toRadius,int mouseX, int mouseY){
		double[] mouse = { mouseX, mouseY };

		double[] coords =calculateArrow(fromX,fromY,toX,toY,fromRadius,toRadius,height);
		if (coords.length == 6) {
			double[] corner0 = new double[2];
			double[] corner1 = new double[2];
			double[] corner2 = new double[2];
			double[] corner3 = new double[2];
			double angle =  getAngle(fromX,fromY,toX,toY);

			double length = getDistance(fromX,fromY,toX,toY);

			// corner1 and corner2 are reached by the full edge vector, so the band ends at the
			// target center; corner0 and corner3 flank the source center.
			double x_comp = length * Math.cos(angle);
			double y_comp = length * Math.sin(angle);

			// thin rectangle of width 2 * SENSITIVE_GAP around the line between the node centers
			double up_x_comp = SENSITIVE_GAP * Math.cos(angle + PI / 2);
			double up_y_comp = SENSITIVE_GAP * Math.sin(angle + PI / 2);

			corner0[0] = fromX + up_x_comp;
			corner0[1] = fromY + up_y_comp;
			corner1[0] = fromX + up_x_comp + x_comp;
			corner1[1] = fromY + up_y_comp + y_comp;
			corner2[0] = fromX - up_x_comp + x_comp;
			corner2[1] = fromY - up_y_comp + y_comp;
			corner3[0] = fromX - up_x_comp;
			corner3[1] = fromY - up_y_comp;

			return isInsideRect(corner0, corner1, corner2, corner3, mouse);

		} else {
			double coord_x = coords[0];
			double coord_y = coords[1];

			double coord1_x = coords[2];
			double coord1_y = coords[3];

			double coord2_x = coords[4];
			double coord2_y = coords[5];

			double center_x = coords[6];
			double center_y = coords[7];

			double radius = coords[8];
			if (coords[9] == coords[10])
				return false;
			else {
				// the mouse has to be within SENSITIVE_GAP of the circle

				double distance = getDistance(mouseX, mouseY, center_x, center_y);
				if (distance - radius > SENSITIVE_GAP || radius - distance > SENSITIVE_GAP)
					return false;
				else
					return isWithinArc(new double[] { center_x, center_y }, // center
							new double[] { coord1_x, coord1_y }, // start
							new double[] { coord_x, coord_y }, // goal
							new double[] { coord2_x, coord2_y }, // end
							new double[] { mouseX, mouseY }); // user input coordinates
			}

		}

	}
	/**
	 * Decides whether user lies on the arc from start to end that passes through goal, using only
	 * angles about center; the distance from center is not checked. Angles are taken relative to
	 * start and wrapped into 0..2π, so the arc through goal is the range either below or above
	 * end. Example: start 0, end π, goal π/2: a point at π/4 passes and one at 3π/2 fails.
	 */
	static boolean isWithinArc(double[] center, double[] start, double[] goal,
			double[] end, double[] user) {
		double mouse_angle = getAngle(center[0], center[1], user[0], user[1]);
		double goal_angle = getAngle(center[0], center[1], goal[0], goal[1]);
		double start_angle = getAngle(center[0], center[1], start[0], start[1]);
		double end_angle = getAngle(center[0], center[1], end[0], end[1]);

		mouse_angle -= start_angle;
		end_angle -= start_angle;
		goal_angle -= start_angle;

		while (mouse_angle < 0)
			mouse_angle = mouse_angle + 2 * PI;
		while (mouse_angle > 2 * PI)
			mouse_angle = mouse_angle - 2 * PI;
		while (end_angle < 0)
			end_angle = end_angle + 2 * PI;
		while (end_angle > 2 * PI)
			end_angle = end_angle - 2 * PI;
		while (goal_angle < 0)
			goal_angle = goal_angle + 2 * PI;
		while (goal_angle > 2 * PI)
			goal_angle = goal_angle - 2 * PI;

		// the user point is on the same side of the end as the goal point
		if (mouse_angle < end_angle && goal_angle < end_angle)
			return true;
		if (mouse_angle > end_angle && goal_angle > end_angle)
			return true;
		else
			return false;
	}
	
	//Sets the height of the arrow from the mouse position; returns whether it changed
	public boolean setNewHeight(double fromX,double fromY,double toX,double toY,double fromRadius,double toRadius,double mouseX,double mouseY){
		
		// Signed bend height to store. For a loop it is the mouse's distance from the node center,
		// so a dragged loop never gets a negative height.
		double distance=0;
		//Figure out the height/distance from mouse from arrow
			if((fromX==toX&&fromY==toY)){
				 //this is a loop

				distance = getDistance(fromX, fromY, mouseX, mouseY);
				// Within NODE_RADIUS plus one grid step of the node center, the loop keeps its
				// height.
				int loopThreshold=Settings.NODE_RADIUS + Settings.GRID_SIZE;
				if (distance < loopThreshold&& distance > -loopThreshold)
					return false;

			} else {
				double[] coord1 = {fromX,fromY};
				double[] coord2 = {mouseX,mouseY};
				double[] coord3 = {toX,toY};
				
				// There is no circle when the mouse is on the line through both nodes or on a node
				// center, and then the height stays.
				double[] coords = getCircleCenter(coord1, coord2, coord3);
				if(coords==null)//no circle through these points
					return false;
				double center_x = coords[0];
				double center_y = coords[1];
				double hor_mid=(fromX+toX)/2;
				double ver_mid=(fromY+toY)/2;
				// Edge normal, the same direction calculateArrow uses to move the bend for
				// positive height, so a top found along +theta gets a positive sign.
				double theta =  getAngle(fromX, fromY, toX, toY)+Math.PI/2;
				
				//calculate the 2 possible tops of the arc, perpendicular to the edge
				double distanceToCenter=getDistance(center_x,center_y,fromX,fromY);//the radius of the circle
				
				// The circle meets the normal through its center at two tops. The one on the arc
				// through the mouse is the bend, and its distance from the chord midpoint is the
				// height, negated for the -theta top. Example: centers (0,0) and (100,0), mouse
				// (50,25): the center is (50,-37.5) and the radius 62.5, the +theta top (50,25)
				// lies on the arc, so the height is 25.
				double coord00_x=center_x + distanceToCenter * Math.cos(theta);
				double coord00_y=center_y + distanceToCenter * Math.sin(theta);

				double coord01_x=center_x - distanceToCenter * Math.cos(theta);
				double coord01_y=center_y - distanceToCenter * Math.sin(theta);


				double[] coord00 = {coord00_x,coord00_y};
				double[] coord01 = {coord01_x,coord01_y};

				if (isWithinArc(coords, coord1,coord2,coord3, coord00))
					distance= getDistance(coord00_x,coord00_y,hor_mid,ver_mid);
				else
					distance= -getDistance(coord01_x,coord01_y,hor_mid,ver_mid);
			}
		
		// Integer division rounds a positive height to the nearest grid multiple; with a step of
		// 10, 27.8 becomes (27 + 5)/10*10 = 30.
		if(Settings.USE_GRID)
			distance=((int)distance+Settings.GRID_SIZE/2)/Settings.GRID_SIZE*Settings.GRID_SIZE;
		
			// Compared as an integer, so moves under a pixel, or within one grid step, report no
			// change.
			if(this.height!=(int)distance){
				this.height=(int)distance;
				return true;
			}
			else return false;
		}


}
