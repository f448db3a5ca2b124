package dorrito.apph.gui.component;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * An APSlider with two thumbs over the same points. The lower thumb is the slider value, the
 * upper one is value + extent. A change of either thumb fires the usual change event.
 */
public class APRangeSlider extends APSlider {

	private static final long serialVersionUID = 8731562239745123590L;

	public APRangeSlider() {
		super();
	}

	@Override
	public void updateUI() {
		setUI(new RangeSliderUI(this));
		updateLabelUIs();
	}

	/**
	 * Orders the points by rising value, keeping each label with its value.
	 */
	public void sortPoints() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++)
			order.add(i);
		order.sort((a, b) -> Double.compare(values.get(a), values.get(b)));
		List<Double> v = new ArrayList<Double>();
		List<String> l = new ArrayList<String>();
		for (int i : order) {
			v.add(values.get(i));
			l.add(labels.get(i));
		}
		values.clear();
		values.addAll(v);
		labels.clear();
		labels.addAll(l);
		refreshLabels();
	}

	public void setLowerValueDouble(double value) {
		setLowerValue(indexOf(value));
	}

	public void setUpperValueDouble(double value) {
		setUpperValue(indexOf(value));
	}

	public double getLowerValueDouble() {
		return valueAt(getValue());
	}

	public double getUpperValueDouble() {
		return valueAt(getValue() + getExtent());
	}

	/**
	 * Moves the lower thumb and keeps the upper one; it cannot pass the upper thumb.
	 */
	private void setLowerValue(int lower) {
		int upper = getValue() + getExtent();
		lower = Math.max(getMinimum(), Math.min(lower, upper));
		getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	/**
	 * Moves the upper thumb and keeps the lower one; it cannot pass the lower thumb.
	 */
	private void setUpperValue(int upper) {
		int lower = getValue();
		upper = Math.min(getMaximum(), Math.max(upper, lower));
		getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	/**
	 * Paints a second thumb at value + extent and the selected range between the thumbs, and lets
	 * the mouse drag whichever thumb it grabbed.
	 */
	private static class RangeSliderUI extends BasicSliderUI {

		private Rectangle upperThumbRect = new Rectangle();
		private boolean lowerDragging;
		private boolean upperDragging;

		RangeSliderUI(JSlider slider) {
			super(slider);
		}

		private APRangeSlider range() {
			return (APRangeSlider) slider;
		}

		@Override
		protected void calculateThumbSize() {
			super.calculateThumbSize();
			upperThumbRect.setSize(thumbRect.width, thumbRect.height);
		}

		@Override
		protected void calculateThumbLocation() {
			super.calculateThumbLocation();
			int upper = slider.getValue() + slider.getExtent();
			if (slider.getOrientation() == JSlider.HORIZONTAL) {
				upperThumbRect.x = xPositionForValue(upper) - upperThumbRect.width / 2;
				upperThumbRect.y = thumbRect.y;
			} else {
				upperThumbRect.x = thumbRect.x;
				upperThumbRect.y = yPositionForValue(upper) - upperThumbRect.height / 2;
			}
		}

		@Override
		public void paintTrack(Graphics g) {
			super.paintTrack(g);
			Rectangle r = trackRect;
			g.setColor(slider.getForeground());
			if (slider.getOrientation() == JSlider.HORIZONTAL) {
				int x0 = thumbRect.x + thumbRect.width / 2;
				int x1 = upperThumbRect.x + upperThumbRect.width / 2;
				g.fillRect(x0, r.y + r.height / 2 - 1, x1 - x0, 3);
			} else {
				int y0 = upperThumbRect.y + upperThumbRect.height / 2;
				int y1 = thumbRect.y + thumbRect.height / 2;
				g.fillRect(r.x + r.width / 2 - 1, y0, 3, y1 - y0);
			}
		}

		@Override
		public void paint(Graphics g, javax.swing.JComponent c) {
			super.paint(g, c);
			Rectangle lower = thumbRect;
			thumbRect = upperThumbRect;
			paintThumb(g);
			thumbRect = lower;
		}

		@Override
		protected TrackListener createTrackListener(JSlider slider) {
			return new RangeTrackListener();
		}

		private class RangeTrackListener extends TrackListener {

			@Override
			public void mousePressed(MouseEvent e) {
				if (!slider.isEnabled())
					return;
				slider.requestFocus();
				// The upper thumb lies on top and is tested first. Two thumbs together on the last
				// point can only move left, so there the lower thumb is taken.
				upperDragging = upperThumbRect.contains(e.getX(), e.getY());
				lowerDragging = !upperDragging && thumbRect.contains(e.getX(), e.getY());
				if (upperDragging && slider.getExtent() == 0 && slider.getValue() == slider.getMaximum()) {
					upperDragging = false;
					lowerDragging = true;
				}
				slider.setValueIsAdjusting(lowerDragging || upperDragging);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!lowerDragging && !upperDragging)
					return;
				int value = slider.getOrientation() == JSlider.HORIZONTAL ? valueForXPosition(e.getX()) : valueForYPosition(e.getY());
				if (lowerDragging)
					range().setLowerValue(value);
				else
					range().setUpperValue(value);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				lowerDragging = false;
				upperDragging = false;
				slider.setValueIsAdjusting(false);
				slider.repaint();
			}
		}
	}

}
