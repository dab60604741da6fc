/*
 * Drives the applet end to end: open writes an HTML page of default params plus overrides and four
 * solid-colour PNG files into a temporary folder, redirects standard output, and has AppletHost
 * build and start the applet. Tests then send mouse events straight to the applet and read results
 * back by painting it offscreen, where one pixel's colour names the file shown, or from captured
 * output and the host's status label. close restores standard output and disposes the host after
 * each test, and tests that reopen a page call it themselves in between.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens pages through the host stand-in and acts on the applet as a user does. Frames are 100x40,
 * file k filled with COLORS[k]; the applet is 100x55, its strip at y 40..54, 18 pixels of drag per
 * frame with 4 frames, the right arrow at x 71..86 and the play button at x 87..99.
 */
class A3dclickTest {

	/**
	 * Index k is both the file number in f0k.png and the colour frame() looks for, so the two stay
	 * in step and this must hold at least the four entries open writes.
	 */
	static final Color[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	static final int STRIP = 47;

	@TempDir Path dir;
	AppletHost host;
	A3dclick applet;
	/**
	 * File number open skips when writing images, so that file is absent; -1 writes all four. Must
	 * be set before open.
	 */
	int missingFile = -1;
	/**
	 * Collects everything printed once open redirects System.out, including the host's
	 * showDocument lines; stdout keeps the real stream for close.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;

	A3dclick open(String... overrides) throws Exception {
		// Copying into a LinkedHashMap lets overrides replace a default in place or append after
		// the defaults, in page order.
		Map<String,String> params = new LinkedHashMap<>(Map.of("framenum", "4", "basefile", "f", "ext", ".png",
				"tempo", "0;5", "3D", "0", "bloc", "1", "text", "T "));
		// Overrides come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < overrides.length; i += 2) params.put(overrides[i], overrides[i + 1]);
		// numzones is derived rather than passed: keys starting with zone are counted, so zone0
		// and zone1 give 2, while lzone0 does not start with zone and is not counted.
		params.put("numzones", "" + params.keySet().stream().filter(k -> k.startsWith("zone")).count());
		StringBuilder page = new StringBuilder("<applet code=\"A3dclick.class\" width=100 height=55>\n");
		params.forEach((k, v) -> page.append("<param name=\"" + k + "\" value=\"" + v + "\">\n"));
		Files.writeString(dir.resolve("page.html"), page + "</applet>");
		for (int k = 0; k < 4; k++) {
			if (k == missingFile) continue;
			BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(COLORS[k]);
			g.fillRect(0, 0, 100, 40);
			Path file = dir.resolve("f0" + k + ".png");
			ImageIO.write(image, "png", file.toFile());
			new ImageIcon(file.toUri().toURL()); // loads it into the toolkit's cache, which the host's getImage shares
		}
		// Redirected after the images are written and before the host calls init and start, so
		// anything the applet prints lands in out.
		System.setOut(new PrintStream(out, true));
		host = AppletHost.open(dir.resolve("page.html"));
		return applet = (A3dclick) host.applet;
	}

	@AfterEach
	void close() {
		System.setOut(stdout);
		if (host != null) host.dispose();
	}

	/**
	 * Calls paint directly on a 100x55 image, the tag's size, so results do not depend on whether
	 * the window has been drawn yet.
	 */
	BufferedImage painted() {
		BufferedImage image = new BufferedImage(100, 55, BufferedImage.TYPE_INT_RGB);
		applet.paint(image.getGraphics());
		return image;
	}

	/** The number of the file shown, or -1 when none is. */
	int frame() {
		// Pixel (1,1) lies inside the 100x40 frame area; any colour outside COLORS, such as a
		// white background, gives -1.
		int rgb = painted().getRGB(1, 1);
		for (int k = 0; k < COLORS.length; k++) if (COLORS[k].getRGB() == rgb) return k;
		return -1;
	}

	int frameAfterChange(int from) throws InterruptedException {
		// Polls every 5 ms for up to 10 seconds and returns from unchanged on timeout, which the
		// callers' assertions then reject.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
			if (frame() != from) return frame();
		return from;
	}

	void mouse(int id, int x, int y) {
		// dispatchEvent runs the applet's listeners on the calling thread before returning, so a
		// test can read the frame right after.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	void click(int x, int y) { mouse(MouseEvent.MOUSE_CLICKED, x, y); }

	/**
	 * Press then one drag with no release, so later MOUSE_DRAGGED events continue the same drag
	 * from the press point.
	 */
	void drag(int from, int to, int y) {
		mouse(MouseEvent.MOUSE_PRESSED, from, y);
		mouse(MouseEvent.MOUSE_DRAGGED, to, y);
	}

	int cursor() { return applet.getCursor().getType(); }

	@Test
	void opensThePageSizedToTheTag() throws Exception {
		open();
		assertTrue(applet.isShowing());
		assertEquals(new java.awt.Dimension(100, 55), applet.getSize());
		assertEquals("T ", applet.getParameter("TEXT"));
	}

	@Test
	void paintsFrameStripKnobAndCrossedPlayButton() throws Exception {
		open();
		BufferedImage image = painted();
		assertEquals(COLORS[0].getRGB(), image.getRGB(50, 20));
		// Expected before any input: strip grey at mid-strip, the knob's gray at x 18, and red on
		// the play button.
		assertEquals(new Color(220, 220, 220).getRGB(), image.getRGB(50, STRIP));
		assertEquals(Color.gray.getRGB(), image.getRGB(18, STRIP));
		assertEquals(Color.red.getRGB(), image.getRGB(92, 46));
		click(80, STRIP);
		click(80, STRIP);
		image = painted();
		assertEquals(COLORS[2].getRGB(), image.getRGB(50, 20));
		// After two right-arrow clicks the knob is expected at x 48 and x 18 returns to strip
		// grey.
		assertEquals(Color.gray.getRGB(), image.getRGB(14 + 29 + 5, STRIP));
		assertEquals(new Color(220, 220, 220).getRGB(), image.getRGB(18, STRIP));
	}

	@Test
	void frameNotLoadedShowsPleaseWaitOnWhite() throws Exception {
		missingFile = 1;
		open();
		click(80, STRIP);
		assertEquals(Color.white.getRGB(), painted().getRGB(1, 1));
	}

	@Test
	void with3DLoadsTheFilesInReverse() throws Exception {
		open("3D", "1");
		assertEquals(3, frame());
		click(80, STRIP);
		assertEquals(2, frame());
	}

	@Test
	void arrowsStepTheFrame() throws Exception {
		open();
		click(80, STRIP);
		assertEquals(1, frame());
		click(5, STRIP);
		assertEquals(0, frame());
	}

	@Test
	void arrowsStopOrWrapAtTheEndsAndTheGapOnlyRepaints() throws Exception {
		open();
		click(5, STRIP);
		assertEquals(0, frame());
		// x 40 lies between the arrows, so the click changes no frame.
		click(40, STRIP);
		assertEquals(0, frame());
		close();
		// With bloc 0 both ends wrap: left from 0 gives 3, right from 3 gives 0.
		open("bloc", "0");
		click(5, STRIP);
		assertEquals(3, frame());
		click(80, STRIP);
		assertEquals(0, frame());
	}

	@Test
	void draggingScrubs() throws Exception {
		open();
		drag(20, 39, STRIP);
		assertEquals(1, frame());
	}

	@Test
	void dragStepsPerWidthLessArrowsOverFramesBackLeftward() throws Exception {
		open();
		// 18 pixels of drag stays on frame 0; reaching 39, 19 pixels from the press, steps once;
		// back to 20 returns to 0.
		drag(20, 38, STRIP);
		assertEquals(0, frame());
		mouse(MouseEvent.MOUSE_DRAGGED, 39, STRIP);
		assertEquals(1, frame());
		mouse(MouseEvent.MOUSE_DRAGGED, 20, STRIP);
		assertEquals(0, frame());
	}

	@Test
	void dragStopsOrWrapsAtTheEndsAndIsIgnoredOffTheDragArea() throws Exception {
		open();
		drag(40, 20, STRIP);
		assertEquals(0, frame());
		// y 20 is above the strip and x 88 lies on the play button, so neither press starts a
		// scrub and the later drag to 20 still leaves frame 0.
		drag(20, 60, 20);
		drag(88, 99, STRIP);
		mouse(MouseEvent.MOUSE_DRAGGED, 20, STRIP);
		assertEquals(0, frame());
		close();
		open("bloc", "0");
		drag(40, 20, STRIP);
		assertEquals(3, frame());
	}

	@Test
	void autoplayStepsByItself() throws Exception {
		open("tempo", "1;1");
		assertNotEquals(0, frameAfterChange(0));
	}

	@Test
	void playButtonTogglesAutoplay() throws Exception {
		open("tempo", "0;1");
		synchronized (applet) { // the timer steps only while no handler or paint holds the applet
			click(95, STRIP);
			// Sleeping while the lock is held shows the toggle alone leaves frame 0 shown, even
			// with tempo 0;1.
			Thread.sleep(300);
			assertEquals(0, frame());
		}
		assertNotEquals(Color.red.getRGB(), painted().getRGB(92, 46));
		assertNotEquals(0, frameAfterChange(0));
		click(95, STRIP);
		assertEquals(Color.red.getRGB(), painted().getRGB(92, 46));
	}

	@Test
	void autoplayTurnsBackOrWrapsAtTheEnd() throws Exception {
		for (String bloc : new String[] { "1", "0" }) {
			open("tempo", "0;1", "bloc", bloc);
			// Three right-arrow clicks reach file 3 before play starts; bloc 1 expects a turn back
			// to 2, bloc 0 a wrap to 0.
			for (int i = 0; i < 3; i++) click(80, STRIP);
			click(95, STRIP);
			assertEquals(bloc.equals("1") ? 2 : 0, frameAfterChange(3));
			close();
		}
	}

	@Test
	void clickInAZoneShowsItsLink() throws Exception {
		open("zone0", "10;10;20;20;-1;0", "lzone0", "next.html");
		click(15, 15);
		// The relative link resolves against the page's folder, and a last zone field of 0 is
		// expected to print target _self.
		assertEquals(dir.resolve("next.html").toUri().toURL() + " _self", out.toString().trim());
	}

	@Test
	void zoneLiveOnlyOnItsFrameCountedByFileIn3D() throws Exception {
		// Frame field 1 keeps the zone silent on frame 0 until one step; in 3D field 3 matches the
		// first file shown.
		open("zone0", "10;10;20;20;1;0", "lzone0", "a.html");
		click(15, 15);
		assertEquals("", out.toString());
		click(80, STRIP);
		click(15, 15);
		assertTrue(out.toString().contains("a.html"));
		close();
		out.reset();
		open("3D", "1", "zone0", "10;10;20;20;3;0", "lzone0", "a.html");
		click(15, 15);
		assertTrue(out.toString().contains("a.html"));
	}

	@Test
	void absoluteLinkInNewWindowAndMalformedLinkOpensNothing() throws Exception {
		open("zone0", "10;10;20;20;-1;1", "lzone0", "http://example.test/a", "zone1", "40;10;20;20;-1;0", "lzone1", "x y http://");
		click(15, 15);
		click(45, 15);
		// Only zone0's line is expected: the malformed link in zone1 prints nothing.
		assertEquals("http://example.test/a _blank", out.toString().trim());
	}

	@Test
	void hoverShowsStatusAndCursors() throws Exception {
		open("zone0", "10;10;20;20;-1;0", "lzone0", "a.html");
		mouse(MouseEvent.MOUSE_ENTERED, 50, 20);
		assertEquals("T (3D Animation by www.animation-maker.example)", host.status.getText());
		assertEquals(Cursor.DEFAULT_CURSOR, cursor());
		mouse(MouseEvent.MOUSE_MOVED, 15, 15);
		assertEquals(Cursor.HAND_CURSOR, cursor());
		// The strip drag area is expected to show the move cursor, the play button and zones the
		// hand cursor.
		mouse(MouseEvent.MOUSE_MOVED, 40, STRIP);
		assertEquals(Cursor.MOVE_CURSOR, cursor());
		mouse(MouseEvent.MOUSE_MOVED, 95, STRIP);
		assertEquals(Cursor.HAND_CURSOR, cursor());
		mouse(MouseEvent.MOUSE_EXITED, 0, 0);
		assertEquals(Cursor.DEFAULT_CURSOR, cursor());
		assertEquals("", host.status.getText());
	}
}
