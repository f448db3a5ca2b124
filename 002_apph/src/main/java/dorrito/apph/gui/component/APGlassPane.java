/*
 * Draws a semi-transparent overlay telling the user that no device is connected. Clicking anywhere
 * on it opens the device connection dialog. paintComponent first fills the clipped area with the
 * panel background at 75% opacity. It then restores the original composite and draws a centred,
 * fully opaque rounded box holding the message.
 */
package dorrito.apph.gui.component;

import dorrito.apph.conn.ConnectionManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class APGlassPane extends JPanel implements MouseListener
{
    private static final long serialVersionUID = 4982399042209916038L;

    public APGlassPane()
    {
        this.addMouseListener(this);
    }

    @Override
	public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle clip = g.getClipBounds();

        AlphaComposite alpha = AlphaComposite.SrcOver.derive(0.75f);
        Composite composite = g2.getComposite();
        g2.setComposite(alpha);
        g2.setColor( getBackground() );
        g2.fillRect(clip.x, clip.y, clip.width, clip.height);
        // The original composite is restored here so that the message box and text below are drawn
        // opaque.
        g2.setComposite(composite);
        String message = "No device connected. Click here to show the connection dialog.";
        g2.setFont(g2.getFont().deriveFont(25f).deriveFont(Font.BOLD));
        FontMetrics fm = g2.getFontMetrics();

        int textborder_w = 30;
        int textborder_h = 20;
        int rounding = 8;

        // The box is centred with padding on each side; for example, a panel 800 wide and text 600
        // wide give x = 100 - 30 = 70 and w = 660.
        int x = (getWidth()  - fm.stringWidth(message))/2 - textborder_w;
        // Vertical centring uses only the font ascent, while the box height uses the full line
        // height.
        int y = (getHeight() - fm.getAscent())/2 - textborder_h;
        int w = fm.stringWidth(message) + 2*textborder_w;
        int h = fm.getHeight() + 2*textborder_h;
        g2.setColor(new Color(1f,0.9f,0.9f));
        g2.fillRoundRect(x, y, w, h, rounding ,rounding);
        g2.setColor(Color.DARK_GRAY);
        g2.drawRoundRect(x, y, w, h, rounding ,rounding);
        // The baseline sits one padding plus one ascent below the box top, so the text starts
        // inside the padding.
        g2.drawString(message, x + textborder_w, y + textborder_h + fm.getAscent());
    }


    @Override
	public void mouseClicked(MouseEvent me)
    {
        // Only complete clicks react; the other mouse callbacks are empty.
        ConnectionManager.userSelectDevice();
    }

    @Override
	public void mousePressed(MouseEvent me) {}

    @Override
	public void mouseReleased(MouseEvent me) {}

    @Override
	public void mouseEntered(MouseEvent me) {}

    @Override
	public void mouseExited(MouseEvent me) {}
}
