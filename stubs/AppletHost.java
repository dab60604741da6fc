/*
 * Stand-in for the applet's host (a browser's Java plug-in or an applet viewer), which current
 * JDKs no longer ship. It reads a page's first applet tag and its params, creates the applet,
 * hands it an AppletStub and AppletContext, sizes it to the tag, calls init and start, and shows
 * it in a window with a status line under it; closing the window calls stop and destroy. With no
 * browser here, showDocument prints the URL and the target on standard output.
 * Usage: java AppletHost page.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletStub, AppletContext {

	final Applet applet;
	final Label status = new Label();
	private final URL page, folder;
	private final Map<String,String> params = new HashMap<>();

	public static void main(String[] args) throws Exception {
		open(Path.of(args[0])).addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				((AppletHost) e.getWindow()).applet.stop();
				((AppletHost) e.getWindow()).applet.destroy();
				System.exit(0);
			}
		});
	}

	static AppletHost open(Path file) throws Exception {
		AppletHost host = new AppletHost(file);
		host.setVisible(true);
		return host;
	}

	private AppletHost(Path file) throws Exception {
		super(file.getFileName().toString());
		page = file.toAbsolutePath().toUri().toURL();
		folder = new URL(page, ".");
		Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(Files.readString(file));
		tag.find();
		Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
		while (param.find()) params.put(attribute(param.group(1), "name").toLowerCase(), attribute(param.group(1), "value"));

		applet = (Applet) Class.forName(attribute(tag.group(1), "code").replaceFirst("\\.class$", "")).getConstructor().newInstance();
		applet.setStub(this);
		Dimension size = new Dimension(Integer.parseInt(attribute(tag.group(1), "width")), Integer.parseInt(attribute(tag.group(1), "height")));
		applet.setPreferredSize(size);
		applet.setSize(size);
		add(applet, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		applet.init();
		applet.start();
		pack();
	}

	private static String attribute(String attributes, String name) {
		Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attributes);
		if (!m.find()) return null;
		return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return page; }
	public URL getCodeBase() { return folder; }
	public String getParameter(String name) { return params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	// AppletContext
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
	public void showStatus(String text) { status.setText(text); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
