/*
 * Draws a startup screen as a single shared canvas: a black background, a centred logo image, and
 * a two-line text banner, plus an optional one-line message along the bottom edge. init must run
 * before show or paint, because the display and the static width and height are filled in there.
 * splashDrawn limits the logo and banner drawing to the first paint after show; later paints only
 * touch the message strip. showMessage depends on getInstance having already created the instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * SplashCanvas: Zobrazuje uvodni okno aplikace
 */
public class SplashCanvas extends Canvas {

	private static Display display;
	public static int width;
	public static int height;

	private static SplashCanvas instance;
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private static int fontHeight = font.getHeight();

	private static boolean messageVisible;
	private static boolean splashDrawn;
	private static String message;

	public static SplashCanvas getInstance() {
		if (instance == null)
			instance = new SplashCanvas();

		return instance;
	}

	public void init(Display d) {
		display = d;
		width = getWidth();
		height = getHeight();
	}

	/*
	 * Nastav okno jako aktivni
	 */
	public void show() {
		messageVisible = false;
		splashDrawn = false;
		display.setCurrent(this);
	}

	/*
	 * Vykresleni okna
	 */
	protected void paint(Graphics g) {
		int logoHeight;

		// Logo
		if (!splashDrawn) {
			g.setFont(font);

			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);

			// If the logo image cannot be loaded, the banner starts at the screen's vertical
			// middle.
			logoHeight = height / 2;

			try {
				Image img = Image.createImage("/logo.png");
				g.drawImage(img, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);

				// With an image, the banner sits a quarter of the leftover height down: a
				// 320-pixel screen with a 160-pixel image gives 40, so the first line's baseline
				// is at 40 plus one font height.
				logoHeight = (height - img.getHeight()) / 4;
			} catch (Exception x) {
			}

			g.setColor(0xFFFF00);
			g.drawString("ACME-APPS.example", width / 2, logoHeight + fontHeight,
					Graphics.HCENTER | Graphics.BASELINE);

			int mw = font.stringWidth("acme");
			int cw = font.stringWidth("works");
			int iw = font.stringWidth(".example");
			int w = mw + cw + iw;
			// The three coloured pieces are measured together so that they are centred as a unit:
			// on a 240-pixel screen with a combined width of 120, drawing starts at 60.
			int xstart = (width - w) / 2;

			// The second line's baseline is two and a half font heights below the banner's start.
			int h = logoHeight + fontHeight * 5 / 2;

			g.setColor(0x44a9ff);
			g.drawString("acme", xstart, h, Graphics.BASELINE | Graphics.LEFT);

			g.setColor(0xff0000);
			g.drawString("works", xstart + mw, h, Graphics.BASELINE
					| Graphics.LEFT);

			g.setColor(0xffffff);
			g.drawString(".example", xstart + mw + cw, h, Graphics.BASELINE
					| Graphics.LEFT);

			splashDrawn = true;
		}
		if (messageVisible) {
			g.setColor(0x000000);
			g.fillRect(0, height - fontHeight, width, fontHeight);
			g.setColor(0x808080);
			g.drawString(message, width / 2, height - fontHeight,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/*
	 * Prekresli okno (volano casovacem SplashTask)
	 */
	static void onTimer(SplashCanvas canvas) {
		// Requests a full repaint, which after the first paint redraws only the message strip when
		// one is visible.
		canvas.repaint();
	}

	/*
	 * Zobraz kratkou zpravu
	 */
	public static void showMessage(String s) {
		messageVisible = true;
		message = s;
		// Only the bottom strip, one font height tall, is invalidated.
		instance.repaint(0, height - fontHeight, width, fontHeight);
		// The paint is forced to happen now, while messageVisible is still true; the flag is
		// cleared right after, so later repaints leave the message untouched.
		instance.serviceRepaints();
		messageVisible = false;
	}
}
