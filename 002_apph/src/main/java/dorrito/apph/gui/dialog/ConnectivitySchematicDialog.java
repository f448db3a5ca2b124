/*
 * Shows a non-modal, always-on-top window with a wiring diagram of the current device's front
 * panel, drawn over a background picture and redrawn five times a second. showDialog starts a
 * Swing timer. Each tick re-reads the measurement type, the phase-shifter mode and the device
 * family, then picks one of four renderers through process_20G or process_6000. Each renderer
 * stretches orig to the label's current size, draws cables as rounded bars and then device boxes,
 * and stores the result in the image field, which the label's paintComponent paints. Closing the
 * window stops the timer.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * is20G, isAdditive and isAdditiveTunable are first read at construction and then rewritten on
 * each tick. orig and image are replaced whole and never edited in place; every renderer draws
 * into a fresh image.
 */
public class ConnectivitySchematicDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private static final boolean TOGGLE_XCORR = false;
	
	/**
	 * Its current width and height set the size of every rendered frame, so the diagram follows
	 * any resizing of the dialog.
	 */
	private final JLabel schematicLabel;
	private Timer timer;
	private BufferedImage orig;
	/**
	 * Last rendered frame; it is null until the first timer tick.
	 */
	private BufferedImage image;
	private boolean is20G = ConnectionManager.getCurrentDevice().isAPPH20GFamily();
	private boolean isAdditive = ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.RPHN_MEASUREMENT;
	private boolean isAdditiveTunable = CalibManager.phaseshiftMode == CalibManager.PhaseShifter.ANALOG_TUNE;
	
	public ConnectivitySchematicDialog(JFrame parent) {
		super(parent, "Connectivity Schematic", true);
		// Runs before the size is chosen below, so an invalid device has already switched is20G to
		// true and gets the 1200 by 640 window.
		refreshBackgroundImage();
		setLayout(new MigLayout("insets 10", "", ""));
		schematicLabel = new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics graphics) {
				// image was already scaled to the label when it was built, so it is placed at the
				// top-left corner with no transform.
				super.paintComponent(graphics);
				Graphics2D g = (Graphics2D) graphics;
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.drawImage(image, 0, 0, null);
			}
		};
		// grow and push let the label take all the space the dialog offers, and that size is what
		// getDimensions and the 6000 renderers read.
		add(schematicLabel, "center, grow, push");
		
		int width = (is20G) ? 1200 : 800;
		int height = (is20G) ? 640 : 600;
		setSize(width, height);
		setResizable(true);
		setAlwaysOnTop(true);
		// This overrides the true passed to super, so setVisible in showDialog returns at once and
		// the timer gets started.
		setModal(false);
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// DISPOSE_ON_CLOSE leads to windowClosed, where stopping the timer ends the
				// redraws; timer is still null if showDialog was never called.
				if (timer != null)
					timer.stop();
			}
		});
	}

	private void refreshBackgroundImage() {
		try {
			// A valid device keeps is20G as it stands, whether from field initialisation or from
			// the last tick.
			is20G = (ConnectionManager.getCurrentDevice().isValid()) ? is20G : true;
			if (is20G)
				orig = ImageIO.read(OEMManager.getSchematicsFileFrontpanel20G());
			else
				orig = ImageIO.read(OEMManager.getSchematicsFileFrontpanel6000());
		} catch (IOException e) {
			// If the read throws, orig keeps its previous value, which is null on the first load.
			Log.exception(e);
		}
	}
	
	public void showDialog() {
		// Making the dialog visible validates it, so the label is laid out and has a size before
		// the first tick renders against it.
		setVisible(true);
		// A Swing timer fires on the event dispatch thread, so ticks and paintComponent never
		// overlap and can share the fields without locking.
		timer = new Timer(200, new ActionListener() {
			boolean toggle = true;
			@Override
			public void actionPerformed(ActionEvent e) {
				isAdditive = ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.RPHN_MEASUREMENT;
				isAdditiveTunable = CalibManager.phaseshiftMode == CalibManager.PhaseShifter.ANALOG_TUNE;
				// These flags are re-read on each tick. orig is reloaded when the family
				// changes, so the background matches the layout. An invalid device
				// counts as the 20G family.
				boolean was20G = is20G;
				is20G = (ConnectionManager.getCurrentDevice().isValid()) ? ConnectionManager.getCurrentDevice().isAPPH20GFamily() : true;
				if (is20G != was20G)
					refreshBackgroundImage();
				if (is20G)
					image = process_20G(orig);
				else
					image = process_6000(orig);
				schematicLabel.repaint();
			}
		});
		timer.start();
	}
	
	/**
	 * Cable colours for the 20G renderers: red for RF paths and green for tune lines.
	 */
	private static final Color green = new Color(0f, .5f, 0f);
	private static final Color red = new Color(.8f, 0f, 0f);
	
	/**
	 * Draws the additive layout. The oscillator feeds a splitter: one output goes to the mixer RF
	 * input and the other goes through the DUT. The DUT output feeds shifter 1 or, when c.xCorr()
	 * is true, a second splitter feeding both shifters. Each shifter output runs to its mixer ref
	 * input.
	 */
	private BufferedImage processAdditive_20G(BufferedImage original) {
		Config c = ConfigManager.getConfig();
		int[] dim = getDimensions();
		int w = dim[0], h = dim[1], hD = dim[2], b = dim[3];
		BufferedImage img = new BufferedImage(w, hD, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// The background fills the w by hD image. Positions below are fractions of w and of h, and
		// h is 93% of hD, so they stay fixed relative to the picture at any size.
		g.drawImage(original, 0, 0, w, hD, null);
		
		// MIXER REF POINTS
		Point pM_ref1 = new Point((int) (0.475*w), (int) (0.445*h)); // mixer ref input 1
		Point pM_ref2 = new Point((int) (0.584*w), (int) (0.445*h)); // mixer ref input 2
		Point pM_tune1 = new Point((int) (0.475*w), (int) (0.242*h)); // mixer ref tune input 1
		Point pM_tune2 = new Point((int) (0.584*w), (int) (0.242*h)); // mixer ref tune input 2
		
		Point pM_RF = new Point((int) (0.69*w), (int) (0.445*h)); // mixer RF input
		
		// DEVICES
		Rectangle rOsc = new Rectangle((int) (0.8*w), (int) (0.75*h), (int) (0.15*w), (int) (0.2*h));
		// All four boxes share the row from 0.75h to 0.95h. pDUT_in uses rOsc.y, which equals
		// rDUT.y because both are 0.75h.
		Rectangle rDUT = new Rectangle((int) (0.68*w), (int) (0.75*h), (int) (0.1*w), (int) (0.2*h));
		Rectangle rShift1 = new Rectangle((int) (0.3*w), (int) (0.75*h), (int) (0.1*w), (int) (0.2*h));
		Rectangle rShift2 = new Rectangle((int) (0.5*w), (int) (0.75*h), (int) (0.1*w), (int) (0.2*h));
		
		Point pOsc_RF = new Point((int) (rOsc.x + 0.25*rOsc.width), rOsc.y); // osc out
		Point pDUT_in = new Point((int) (rDUT.x + 0.5*rDUT.width), rOsc.y); // DUT in
		Point pDUT_out = new Point((int) (rDUT.x + 0.5*rDUT.width), rDUT.y + rDUT.height); // DUT out
		Point pR1_out = new Point((int) (rShift1.x + 0.75*rShift1.width), rShift1.y); // shift 1 out
		Point pR1_in = new Point((int) (rShift1.x + 0.75*rShift1.width), rShift1.y + rShift1.height); // shift 1 in
		Point pR1_tune = new Point((int) (rShift1.x + 0.25*rShift1.width), rShift1.y); // shift 1 tune
		Point pR2_out = new Point((int) (rShift2.x + 0.75*rShift2.width), rShift2.y); // shift 2 out
		Point pR2_in = new Point((int) (rShift2.x + 0.75*rShift2.width), rShift2.y + rShift2.height); // shift 2 in
		Point pR2_tune = new Point((int) (rShift2.x + 0.25*rShift2.width), rShift2.y); // shift 2 tune

		// Splitter squares are 4% of w on a side, centred on their given point. The input sits mid
		// right edge, and the outputs sit on the left edge at a quarter and three quarters of the
		// height, where drawSplitter's arms end. rSplit2 is centred at y = h, just below the
		// device row.
		int wSplit = (int) (0.04*w);
		Rectangle rSplit1 = new Rectangle((int) (0.79*w - wSplit/2), (int) (0.67*h - wSplit/2), wSplit, wSplit);
		Point pSplit1_in = new Point(rSplit1.x+rSplit1.width, rSplit1.y+(int)(1/2f*rSplit1.height));
		Point pSplit1_out1 = new Point(rSplit1.x, rSplit1.y+(int)(1/4f*rSplit1.height));
		Point pSplit1_out2 = new Point(rSplit1.x, rSplit1.y+(int)(3/4f*rSplit1.height));
		Rectangle rSplit2 = new Rectangle((int) (0.64*w - wSplit/2), h - wSplit/2, wSplit, wSplit);
		Point pSplit2_in = new Point(rSplit2.x+rSplit2.width, rSplit2.y+(int)(1/2f*rSplit2.height));
		Point pSplit2_out1 = new Point(rSplit2.x, rSplit2.y+(int)(1/4f*rSplit2.height));
		Point pSplit2_out2 = new Point(rSplit2.x, rSplit2.y+(int)(3/4f*rSplit2.height));
		
		// BEGIN DRAWING LINES
		drawVL(g, red, pOsc_RF, pSplit1_in, b);
		// drawVL(a, b) followed by drawHL(b, a) draws an L from a to b's height, then across to b,
		// with the corner at (a.x, b.y). The rounded ends overlap there, so the bend has no gap.
		drawHL(g, red, pSplit1_in, pOsc_RF, b);
		// Three segments: from splitter output 1 across to the DUT's column, up to the mixer's
		// height, then across to the mixer RF input.
		Point p1 = new Point(pDUT_in.x, pSplit1_out1.y);
		drawHL(g, red, pSplit1_out1, p1, b);
		drawVL(g, red, p1, pM_RF, b);
		drawHL(g, red, pM_RF, p1, b);
		drawHL(g, red, pSplit1_out2, pDUT_in, b);
		drawVL(g, red, pDUT_in, pSplit1_out2, b);
		drawVL(g, red, pDUT_out, pSplit2_in, b);
		drawHL(g, red, pSplit2_in, pDUT_out, b);
		drawVL(g, red, pR1_out, pM_ref1, b);
		drawHL(g, red, pM_ref1, pR1_out, b);
		// Tune cables appear only in analog-tune mode. The drawShifter calls below pass a null
		// tune point otherwise, which also drops the Tune caption.
		if (isAdditiveTunable) {
			drawVL(g, green, pR1_tune, pM_tune1, b);
			drawHL(g, green, pM_tune1, pR1_tune, b);
		}
		
		// Without c.xCorr(), a single L runs from the splitter-2 input point straight to shifter
		// 1's input, and no second splitter box is drawn.
		if (c.xCorr()) {
			drawHL(g, red, pSplit2_out2, pR1_in, b);
			drawVL(g, red, pR1_in, pSplit2_out2, b);
			drawHL(g, red, pSplit2_out1, pR2_in, b);
			drawVL(g, red, pR2_in, pSplit2_out1, b);
			drawVL(g, red, pR2_out, pM_ref2, b);
			drawHL(g, red, pM_ref2, pR2_out, b);
			if (isAdditiveTunable) {
				drawVL(g, green, pR2_tune, pM_tune2, b);
				drawHL(g, green, pM_tune2, pR2_tune, b);
			}
		} else {
			drawHL(g, red, pSplit2_in, pR1_in, b);
			drawVL(g, red, pR1_in, pSplit2_in, b);
		}
		
		// DEVICES
		drawRef(g, "Oscillator", rOsc, pOsc_RF, null, b);
		// Boxes are filled after the cables so they cover the cable ends that run into them; the
		// DUT box gets no port captions.
		drawRef(g, "DUT", rDUT, null, null, b);
		drawShifter(g, "Shifter 1", rShift1, pR1_in, pR1_out, (isAdditiveTunable) ? pR1_tune : null, b);
		if (c.xCorr())
			drawShifter(g, "Shifter 2", rShift2, pR2_in, pR2_out, (isAdditiveTunable) ? pR2_tune : null, b);
		
		drawSplitter(g, "", rSplit1, b);
		
		if (c.xCorr())
			drawSplitter(g, "", rSplit2, b);
		
		g.dispose();
		return img;
	}
	
	/**width, height, drawing height, border width*/
	private int[] getDimensions() {
		// Fits the largest 2:1 area into the label: height limits it when the label is more than
		// twice as wide as tall, otherwise width does. For a 1180 by 600 label, 590 is not above
		// 600, so w = 1180, hD = 590, h = (int) 548.7 = 548 and b = (int) max(5.48, 9.44) = 9.
		int dX = schematicLabel.getWidth();
		int dY = schematicLabel.getHeight();
		int w = (dX/2 > dY) ? 2*dY : dX;
		int hD = (dX/2 > dY) ? dY : dX/2;
		int h = (int) (0.93*hD);
		int b = (int) Math.max(0.01*h, 0.008*w);
		return new int[] {w, h, hD, b};
	}
	
	/**
	 * Draws the phase-noise layout. The DUT always connects to the mixer RF input. Reference boxes
	 * and their cables appear only for a valid device whose first reference type is external, and
	 * REF 2 only when c.xCorr() is true.
	 */
	private BufferedImage processPhaseNoise_20G(BufferedImage original) {
		Config c = ConfigManager.getConfig();
		int[] dim = getDimensions();
		int w = dim[0], h = dim[1], hD = dim[2], b = dim[3];
		BufferedImage img = new BufferedImage(w, hD, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(original, 0, 0, w, hD, null);
		
		// MIXER REF POINTS
		Point pM_ref1 = new Point((int) (0.475*w), (int) (0.445*h)); // mixer ref input 1
		Point pM_ref2 = new Point((int) (0.584*w), (int) (0.445*h)); // mixer ref input 2
		Point pM_tune1 = new Point((int) (0.475*w), (int) (0.242*h)); // mixer ref tune input 1
		Point pM_tune2 = new Point((int) (0.584*w), (int) (0.242*h)); // mixer ref tune input 2
		
		Point pM_RF = new Point((int) (0.69*w), (int) (0.445*h)); // mixer RF input
		
		// DEVICES
		Rectangle rDut = new Rectangle((int) (0.7*w), (int) (0.75*h), (int) (0.2*w), (int) (0.2*h));
		Rectangle rRef1 = new Rectangle((int) (0.1*w), (int) (0.75*h), (int) (0.2*w), (int) (0.2*h));
		Rectangle rRef2 = new Rectangle((int) (0.4*w), (int) (0.75*h), (int) (0.2*w), (int) (0.2*h));
		
		Point pDUT_RF = new Point((int) (rDut.x + 0.25*rDut.width), rDut.y); // DUT in
		Point pR1_RF = new Point((int) (rRef1.x + 0.75*rRef1.width), rRef1.y); // ref1 in
		Point pR1_tune = new Point((int) (rRef1.x + 0.25*rRef1.width), rRef1.y); // ref1 tune in
		Point pR2_RF = new Point((int) (rRef2.x + 0.75*rRef2.width), rRef2.y); // ref2 in
		Point pR2_tune = new Point((int) (rRef2.x + 0.25*rRef2.width), rRef2.y); // ref2 tune in

		// BEGIN DRAWING LINES
		
		boolean validDevice = ConnectionManager.getCurrentDevice().isValid();
		drawVL(g, red, pDUT_RF, pM_RF, b);
		drawHL(g, red, pM_RF, pDUT_RF, b);
		
		Point p1;
		
		if (validDevice && c.phn.references[0].type.isExternal()) {
			drawVL(g, red, pR1_RF, pM_ref1, b);
			drawHL(g, red, pM_ref1, pR1_RF, b);
			// The tune cable bends at a point that mixB places part-way to the mixer tune input,
			// giving four segments: up, across, up, across. With w = 1180 and h = 548, pR1_tune =
			// (177, 411) and pM_tune1 = (560, 132) give p1 = (487, 187).
			p1 = mixB(pR1_tune, pM_tune1, 0.81, 0.8);
			drawVL(g, green, pR1_tune, p1, b);
			drawHL(g, green, p1, pR1_tune, b);
			drawVL(g, green, p1, pM_tune1, b);
			drawHL(g, green, pM_tune1, p1, b);
			
			if (c.xCorr()) {
				drawVL(g, red, pR2_RF, pM_ref2, b);
				drawHL(g, red, pM_ref2, pR2_RF, b);
				// Different fractions put REF 2's bend at a different place from REF 1's.
				p1 = mixB(pR2_tune, pM_tune2, 0.55, 0.3);
				drawVL(g, green, pR2_tune, p1, b);
				drawHL(g, green, p1, pR2_tune, b);
				drawVL(g, green, p1, pM_tune2, b);
				drawHL(g, green, pM_tune2, p1, b);
			}
		}
		
		// DEVICES
		drawRef(g, "DUT", rDut, pDUT_RF, null, b);
		// Same condition as for the cables above, so each box appears only where its cables were
		// drawn.
		if (validDevice && c.phn.references[0].type.isExternal()) {
			drawRef(g, "REF 1", rRef1, pR1_RF, pR1_tune, b);
			if (c.xCorr())
				drawRef(g, "REF 2", rRef2, pR2_RF, pR2_tune, b);
		}
		
		g.dispose();
		return img;
	}
	
	private BufferedImage process_20G(BufferedImage original) {
		if (isAdditive) {
			return processAdditive_20G(original);
		} else {
			return processPhaseNoise_20G(original);
		}
	}
	
	/**
	 * Blends each axis separately: x moves fraction a and y moves fraction b of the way from p1 to
	 * p2, so 0 keeps p1's coordinate and 1 takes p2's. Results are truncated to int.
	 */
	private Point mixB(Point p1, Point p2, double a, double b) {
		return new Point((int) ((1-a)*p1.x + a*p2.x), (int) ((1-b)*p1.y + b*p2.y));
	}

	private BufferedImage process_6000(BufferedImage original) {
		if (isAdditive) {
			return processAdditive_6000(original);
		} else {
			return processPhaseNoise_6000(original);
		}
	}
	
	/**
	 * Fills the whole label, not a 2:1 area, with a blurred grey copy of the background and a
	 * 40-point bold notice in the company colour.
	 */
	private BufferedImage processAdditive_6000(BufferedImage original) {
		int w = schematicLabel.getWidth();
		int h = schematicLabel.getHeight();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(blurImage(original), 0, 0, w, h, null);
		g.setColor(OEMManager.getCompanyColor());
		g.setFont(g.getFont().deriveFont(40f).deriveFont(Font.BOLD));
		String s = "coming soon";
		// x centres the text by subtracting half its width from the middle; the y value is the
		// baseline, at three quarters of the height.
		g.drawString(s, w/2 - g.getFontMetrics().stringWidth(s)/2, h*3/4);
		g.dispose();
		return img;
	}
	
	/**
	 * A 5 by 5 box blur whose 25 weights of 1/25 sum to 1, so flat areas keep their brightness.
	 * ConvolveOp's default edge rule fills a 2-pixel border with zeros. The result is then
	 * brightened and turned grey in place.
	 */
	private BufferedImage blurImage(BufferedImage original) {
		float c = 1/25f;
		Kernel kernel = new Kernel(5, 5, new float[] {c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c});
		BufferedImageOp opBlur = new ConvolveOp(kernel);
		BufferedImageOp opBW = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
		// For 8-bit components each colour value becomes 1.2v + 15, clamped: 100 gives 135, and
		// 220 gives 279, clamped to 255.
		BufferedImageOp opBright = new RescaleOp(1.2f, 15f, null);
		// A null destination makes a new image, so original stays untouched for later ticks.
		BufferedImage blurred = opBlur.filter(original, null);
		opBright.filter(blurred, blurred);
		opBW.filter(blurred, blurred);
		return blurred;
	}

	/**
	 * Draws at full label size, with cables given as a start point and a signed length. An
	 * internal first reference adds two blue links. An external one adds REF 1 with red RF and
	 * green tune cables, and REF 2 as well when c.xCorr() is true.
	 */
	private BufferedImage processPhaseNoise_6000(BufferedImage original) {
		Config c = ConfigManager.getConfig();
		int w = schematicLabel.getWidth();
		int h = schematicLabel.getHeight();
		// For a 780 by 560 label this is max(8.4, 9.36), truncated to 9.
		int b = (int) (Math.max(0.015*h, 0.012*w));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(original, 0, 0, w, h, null);
		
		Point pRefOut1 = new Point((int) (0.378*w), (int) (0.340*h));  // dRef1 out
		Point pRefIn1 = new Point((int) (0.500*w), (int) (0.340*h));   // dRef1 in
		Point pRefOut2 = new Point((int) (0.378*w), (int) (0.530*h));  // dRef2 out
		Point pRefIn2 = new Point((int) (0.500*w), (int) (0.530*h));   // dRef2 in
		
		Point pTune1 = new Point((int) (0.622*w), (int) (0.340*h));    // rfBox1 tune in
		Point pTune2 = new Point((int) (0.622*w), (int) (0.530*h));    // rfBox2 tune in
		Point pRF = new Point((int) (0.744*w), (int) (0.434*h));       // rfBox RF in
		

		Rectangle rDut = new Rectangle((int) (0.70*w), (int) (0.75*h), (int) (0.20*w), (int) (0.20*h));
		Rectangle rRef1 = new Rectangle((int) (0.10*w), (int) (0.75*h), (int) (0.20*w), (int) (0.20*h));
		Rectangle rRef2 = new Rectangle((int) (0.40*w), (int) (0.75*h), (int) (0.20*w), (int) (0.20*h));
		
		
		Point pDUTRF = new Point((int) (rDut.x+0.25*rDut.width), rDut.y); // DUT in
		Point pRef1RF = new Point((int) (rRef1.x+0.25*rRef1.width), rRef1.y); // ref1 in
		Point pRef1Tune = new Point((int) (rRef1.x+0.75*rRef1.width), rRef1.y); // ref1 tune in
		Point pRef2RF = new Point((int) (rRef2.x+0.25*rRef2.width), rRef2.y); // ref2 in
		Point pRef2Tune = new Point((int) (rRef2.x+0.75*rRef2.width), rRef2.y); // ref2 tune in

		// BEGIN DRAWING LINES
		Point p1, p2;
		Color green = new Color(0f, 0.5f, 0f);
		if (c.phn.references[0].type.isInternal()) {
			drawHLine(g, Color.blue, pRefOut1, pRefIn1.x-pRefOut1.x, b);
			drawHLine(g, Color.blue, pRefOut2, pRefIn2.x-pRefOut2.x, b);
		}
		
		// The DUT box is filled before its cable, so the cable's rounded end lies over the box's
		// top edge.
		drawRef(g, "DUT", rDut, pDUTRF, null, b);
		drawVLine(g, Color.red, pRF, pDUTRF.y-pRF.y, b);
		
		if (c.phn.references[0].type.isExternal()) {
			drawRef(g, "REF 1", rRef1, pRef1RF, pRef1Tune, b);
			// The RF cable bends 4% of h above the ref input row: up from the REF 1 port, across,
			// then a negative-length segment from the input up to the bend.
			p1 = new Point(pRef1RF.x, (int) (pRefIn1.y-0.04*h));
			p2 = new Point(pRefIn1.x, (int) (pRefIn1.y-0.04*h));
			drawVLine(g, Color.red, pRef1RF, p1.y-pRef1RF.y, b);
			drawHLine(g, Color.red, p1, p2.x-p1.x, b);
			drawVLine(g, Color.red, pRefIn1, p2.y-pRefIn1.y, b);
			
			// Tune cables bend 4% of h below the tune row instead.
			p1 = new Point(pRef1Tune.x, (int) (pTune1.y+0.04*h));
			p2 = new Point(pTune1.x, (int) (pTune1.y+0.04*h));
			drawVLine(g, green, pRef1Tune, p1.y-pRef1Tune.y, b);
			drawHLine(g, green, p1, p2.x-p1.x, b);
			drawVLine(g, green, pTune1, p2.y-pTune1.y, b);
			
			if (c.xCorr()) {
				drawRef(g, "REF 2", rRef2, pRef2RF, pRef2Tune, b);
				// REF 2's RF cable bends below its input row rather than above.
				p1 = new Point(pRef2RF.x, (int) (pRefIn2.y+0.04*h));
				p2 = new Point(pRefIn2.x, (int) (pRefIn2.y+0.04*h));
				drawVLine(g, Color.red, pRef2RF, p1.y-pRef2RF.y, b);
				drawHLine(g, Color.red, p1, p2.x-p1.x, b);
				drawVLine(g, Color.red, pRefIn2, p2.y-pRefIn2.y, b);
				
				p1 = new Point(pRef2Tune.x, (int) (pTune2.y+0.04*h));
				p2 = new Point(pTune2.x, (int) (pTune2.y+0.04*h));
				drawVLine(g, green, pRef2Tune, p1.y-pRef2Tune.y, b);
				drawHLine(g, green, p1, p2.x-p1.x, b);
				drawVLine(g, green, pTune2, p2.y-pTune2.y, b);
			}
		}
		
		g.dispose();
		return img;
	}

	/**
	 * Fills a bar of thickness width along p's row for a signed length, extended by width/2 at
	 * each end with round caps so joined segments overlap. For p = (100, 50), length -40 and width
	 * 8, the bar spans x 56 to 104 and y 46 to 54.
	 */
	public void drawHLine(Graphics2D g, Color col, Point p, int length, int width) {
		g.setColor(col);
		if (length >= 0) {
			g.fill(new RoundRectangle2D.Float(
					p.x - width/2, p.y - width/2, length+width, width, width, width));
		} else {
			g.fill(new RoundRectangle2D.Float(
					p.x + length- width/2, p.y - width/2, -length+width, width, width, width));
		}
	}
	
	/**
	 * Column version of drawHLine; a negative length runs upward from p.
	 */
	public void drawVLine(Graphics2D g, Color col, Point p, int length, int width) {
		g.setColor(col);
		if (length >= 0) {
			g.fill(new RoundRectangle2D.Float(
					p.x - width/2, p.y - width/2, width, length+width, width, width));
		} else {
			g.fill(new RoundRectangle2D.Float(
					p.x - width/2, p.y + length- width/2, width, -length+width, width, width));
		}
	}
	
	/**
	 * The length is pTo.x minus pFrom.x; pTo's y is ignored, so the bar stays on pFrom's row.
	 */
	public void drawHL(Graphics2D g, Color col, Point pFrom, Point pTo, int width) {
		int length = pTo.x - pFrom.x;
		g.setColor(col);
		if (length >= 0) {
			g.fill(new RoundRectangle2D.Float(
					pFrom.x - width/2, pFrom.y - width/2, length+width, width, width, width));
		} else {
			g.fill(new RoundRectangle2D.Float(
					pFrom.x + length - width/2, pFrom.y - width/2, -length+width, width, width, width));
		}
	}
	
	/**
	 * Runs along p's column to pTo's row, ignoring pTo.x.
	 */
	public void drawVL(Graphics2D g, Color col, Point p, Point pTo, int width) {
		int length = pTo.y - p.y;
		g.setColor(col);
		if (length >= 0) {
			g.fill(new RoundRectangle2D.Float(
					p.x - width/2, p.y - width/2, width, length+width, width, width));
		} else {
			g.fill(new RoundRectangle2D.Float(
					p.x - width/2, p.y + length - width/2, width, -length+width, width, width));
		}
	}
	
	/**
	 * Draws a black rounded box with a grey inset 2 pixels in, then the name centred in a bold
	 * font of 3b pixels. Blue RF and Tune captions at 2b go under their top-edge ports, and a null
	 * point skips its caption.
	 */
	public void drawRef(Graphics2D g, String name, Rectangle rDev, Point pRF, Point pTune, int b) {
		// DRAW REF
		g.setColor(Color.black);
		g.fill(new RoundRectangle2D.Float(rDev.x, rDev.y, rDev.width, rDev.height, 10.0f, 10.0f));
		g.setColor(Color.gray);
		g.fill(new RoundRectangle2D.Float(rDev.x + 2, rDev.y + 2, rDev.width - 4, rDev.height - 4, 10.0f, 10.0f));
		g.setColor(Color.black);
		g.setFont(new Font(null, Font.BOLD, (int) (b*3.0)));
		
		FontMetrics fm = g.getFontMetrics();
		// Offset from the centre to a baseline that centres the text vertically: ascent 20 and
		// descent 6 give -13 + 20 = 7.
		int fontDelta = -(fm.getAscent() + fm.getDescent())/2 + fm.getAscent();
		String s = name;
		g.drawString(s, rDev.x+rDev.width/2 - fm.stringWidth(s)/2, rDev.y+rDev.height/2 + fontDelta);
		g.setFont(new Font(null, Font.BOLD, (int) (b*2.0)));
		fm = g.getFontMetrics();
		fontDelta = -(fm.getAscent() + fm.getDescent())/2 + fm.getAscent();
		
		if (pRF != null) {
			s = "RF";
			g.setColor(Color.blue);
			// Three times fontDelta below the port puts the caption inside the box, under the
			// cable end.
			g.drawString(s, pRF.x - fm.stringWidth(s)/2, pRF.y + 3*fontDelta);
		}
		if (pTune != null) {
			s = "Tune";
			g.setColor(Color.blue);
			g.drawString(s, pTune.x - fm.stringWidth(s)/2, pTune.y + 3*fontDelta);
		}
	}
	
	/**
	 * Same box as drawRef with a 2.7b name. In sits just above a bottom-edge port, while Out and
	 * Tune sit under top-edge ports.
	 */
	public void drawShifter(Graphics2D g, String name, Rectangle rDev, Point pRFin, Point pRFout, Point pTune, int b) {
		// DRAW SHIFTER
		g.setColor(Color.black);
		g.fill(new RoundRectangle2D.Float(rDev.x, rDev.y, rDev.width, rDev.height, 10.0f, 10.0f));
		g.setColor(Color.gray);
		g.fill(new RoundRectangle2D.Float(rDev.x + 2, rDev.y + 2, rDev.width - 4, rDev.height - 4, 10.0f, 10.0f));
		g.setColor(Color.black);
		g.setFont(new Font(null, Font.BOLD, (int) (b*2.7)));
		
		FontMetrics fm = g.getFontMetrics();
		int fontDelta = -(fm.getAscent() + fm.getDescent())/2 + fm.getAscent();
		String s = name;
		g.drawString(s, rDev.x+rDev.width/2 - fm.stringWidth(s)/2, rDev.y+rDev.height/2 + fontDelta);
		g.setFont(new Font(null, Font.BOLD, (int) (b*2.0)));
		fm = g.getFontMetrics();
		fontDelta = -(fm.getAscent() + fm.getDescent())/2 + fm.getAscent();
		
		if (pRFin != null) {
			s = "In";
			g.setColor(Color.blue);
			g.drawString(s, pRFin.x - fm.stringWidth(s)/2, pRFin.y - 1*fontDelta);
		}
		if (pRFout != null) {
			s = "Out";
			g.setColor(Color.blue);
			g.drawString(s, pRFout.x - fm.stringWidth(s)/2, pRFout.y + 3*fontDelta);
		}
		if (pTune != null) {
			s = "Tune";
			g.setColor(Color.blue);
			g.drawString(s, pTune.x - fm.stringWidth(s)/2, pTune.y + 3*fontDelta);
		}
	}
	
	/**
	 * Draws a square with a fixed 2-pixel frame and a 3-pixel round stroke. A stem runs in from
	 * the right edge, two diagonals go to a quarter of the height above and below centre, and arms
	 * run out to the left edge. A Power Splitter caption sits above the box.
	 */
	public void drawSplitter(Graphics2D g, String name, Rectangle rS, int b) {
		int border = 2;
		int bI = 3;
		g.setColor(Color.black);
		g.fillRect(rS.x, rS.y, rS.width, rS.height);
		g.setColor(Color.gray);
		g.fillRect(rS.x+border, rS.y+border, rS.width-2*border, rS.height-2*border);
		g.setColor(Color.black);
		
		int r = rS.width/2 - border;
		int oX = rS.width/6;
		int oY = rS.height/4;
		
		Point pS = new Point(rS.x+rS.width/2, rS.y+rS.height/2);
		
		// The stroke stays set on g afterwards; later fills ignore it.
		g.setStroke(new BasicStroke(bI, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(pS.x+oX, pS.y, pS.x+r, pS.y);
		g.drawLine(pS.x+oX, pS.y, pS.x-oX, pS.y-oY);
		g.drawLine(pS.x+oX, pS.y, pS.x-oX, pS.y+oY);
		g.drawLine(pS.x-r, pS.y-oY, pS.x-oX, pS.y-oY);
		g.drawLine(pS.x-r, pS.y+oY, pS.x-oX, pS.y+oY);
		
		g.setFont(new Font(null, Font.BOLD, (int) (b*1.3)));
		FontMetrics fm = g.getFontMetrics();
		int fontDelta = -(fm.getAscent() + fm.getDescent())/2 + fm.getAscent();
		String s = "Power Splitter";
		g.drawString(s, rS.x+rS.width/2 - fm.stringWidth(s)/2, rS.y-fontDelta/2);
	}
	
	/**
	 * Marks each point with a red dot 4 pixels across, centred on it.
	 */
	public void drawPoints(Graphics2D g, Point... points) {
		g.setColor(Color.red);
		for (Point p : points) {
			g.fillOval(p.x-2, p.y-2, 4, 4);
		}
	}
}
